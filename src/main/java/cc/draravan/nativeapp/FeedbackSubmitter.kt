/*
 * Checks the inputs, posts feedback on an AI job, then shows a notice.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.data.obj

private class FeedbackSubmitter(
    private val id: String,
    private val reason: String,
    private val model: AppModel,
) {
    suspend operator fun invoke() {
        // id must be exactly 64 lowercase hex characters and reason one of three values, or
        // IllegalArgumentException is thrown before any request.
        require("[a-f0-9]{64}".toRegex().matches(id)); require(reason in setOf("incorrect", "unsafe", "unhelpful"))
        model.api.request(
            path = "/api/ai/jobs/$id/feedback", method = "POST",
            body = obj("reason" to reason),
        )
        model.state.value = model.state.value.copy(notice = "反馈已提交")
    }
}
