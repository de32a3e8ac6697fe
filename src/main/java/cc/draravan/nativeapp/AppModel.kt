package cc.draravan.nativeapp

/**
 * Error codes from the server that mean the current session is over.
 */
internal val expiredSessionCodes =
    setOf("authentication_required", "session_replaced", "invalid_session", "session_expired")
