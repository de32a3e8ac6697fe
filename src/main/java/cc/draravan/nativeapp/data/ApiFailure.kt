package cc.draravan.nativeapp.data

/** A refused API request: the HTTP status, the server's error code and request id, and the text to show. */
class ApiFailure(val status: Int, val code: String, val requestId: String, message: String) : Exception(message)
