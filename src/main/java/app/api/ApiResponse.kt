/*
 * Holds one HTTP reply: its status code, OkHttp body and content type.
 */
package app.api

import okhttp3.ResponseBody

class ApiResponse(val code: Int, val body: ResponseBody, val contentType: String)
