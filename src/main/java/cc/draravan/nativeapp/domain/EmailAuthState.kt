package cc.draravan.nativeapp.domain

data class EmailAuthState(val purpose: String = "registration", val revision: Long = 0,
                          val configLoaded: Boolean = false, val available: Boolean = false, val legalVersion: String = "", val email: String = "",
                          val challengeId: String = "", val expiresAt: Long = 0, val resendAt: Long = 0, val maskedTarget: String = "",
                          val message: String = "", val error: String = "", val submissionFingerprint: String = "", val submissionKey: String = "") {
    /**
     * Rounds up: 1500 ms left gives 2 seconds; a past resendAt gives 0.
     */
    fun resendSeconds(now: Long = System.currentTimeMillis()) = ((resendAt - now + 999).coerceAtLeast(0) / 1000).toInt()
    /**
     * Needs a challenge, the normalized email, six digits and now before expiresAt.
     */
    fun proofValid(target: String, code: String, now: Long = System.currentTimeMillis()) = challengeId.isNotBlank() && email == normalizeEmail(target) && code.matches(Regex("[0-9]{6}")) && now < expiresAt
}
