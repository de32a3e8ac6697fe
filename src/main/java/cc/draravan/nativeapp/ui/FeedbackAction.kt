/*
 * Feedback callback that passes the chosen reason to the model's feedbackAI, together with the
 * "jobId" read from the source object.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

internal class FeedbackAction(
    private val model: AppModel,
    private val source: JSONObject,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        model.feedbackAI(source.str("jobId"), reason)
    }
}
