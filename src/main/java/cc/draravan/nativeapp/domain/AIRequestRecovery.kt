package cc.draravan.nativeapp.domain

/** Decides whether a failed AI request's pending state should be cleared. */
object AIRequestRecovery {
    fun clearsPending(status: Int, code: String): Boolean {
        // 429 clears pending only for quota or busy codes.
        if (status == 429) return code in setOf("ai_quota_exceeded", "ai_trial_exhausted", "ai_budget_exceeded", "ai_busy")
        return status in 400..499 && status !in setOf(408, 409, 425, 429)
    }
}
