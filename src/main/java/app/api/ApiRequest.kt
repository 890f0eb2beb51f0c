package app.api

/**
 * One request as ApiClient builds it. params is a list of NameValuePair or null.
 */
class ApiRequest(val method: String, val path: String, val params: Any?)
