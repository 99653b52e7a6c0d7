package site.brirevex.app.data

/** Error carrying a human-readable message. */
class ApiException(message: String) : Exception(message)
