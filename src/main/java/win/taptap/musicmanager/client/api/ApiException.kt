package win.taptap.musicmanager.client.api

/** A failed server call: HTTP status, the server's error code and message, and its request id. */
class ApiException(
    val status: Int,
    val code: String,
    message: String,
    val requestId: String? = null,
) : Exception(message)
