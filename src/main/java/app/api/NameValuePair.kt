/*
 * Holds one request parameter, with equality and hashing on both name and value. A null value is
 * allowed, and execute writes it as JSON null.
 */
package app.api

data class NameValuePair(val name: String, val value: String?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NameValuePair) return false

        if (name != other.name) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "BasicNameValuePair(name=$name, value=$value)"
}
