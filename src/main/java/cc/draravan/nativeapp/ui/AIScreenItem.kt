/*
 * Renders one chat message from items inside a lazy list. Assistant messages go through
 * AIResponseText with their citation URLs and get a row of actions; any other role is plain text.
 * When the message has a non-null searched flag, a label says whether web search ran. A button
 * then follows for each citation whose URL passes AIWebCitations.safeURL. Action objects are
 * remembered, keyed on the message and the shared mutable states, so recompositions reuse them.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.AIWebCitations
import org.json.JSONObject

internal class AIScreenItem(
    private val items: List<JSONObject>,
    private val state: AppState,
    private val prompt: MutableState<String>,
    private val action: MutableState<String>,
    private val readAloud: (String) -> Unit,
    private val model: AppModel,
    private val context: Context,
    private val imageError: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        val sources = m.optJSONArray("sources")
        // Keeps only the entries of sources that are JSON objects, and a missing array gives an
        // empty list; for example, an array of three with one string entry yields two citations.
        val citations = (0 until (sources?.length() ?: 0)).mapNotNull { idx -> sources?.optJSONObject(idx) }
        val modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainer, RoundedCornerShape(16.dp)).padding(16.dp)
        if (str(m, "role") == "assistant") AIResponseText(str(m, "text"), citations.map { str(it, "url") }, modifier)
        else Text(str(m, "text"), modifier)
        // Each action is remembered with its inputs as keys, so a new message or state object
        // builds a fresh callback instead of reusing a stale one.
        if (str(m, "role") == "assistant") AIAssistantResponseActions(str(m, "text"), str(m, "jobId"), state.aiBusy, remember(prompt, m, action) { AIPromptAboutAnswerAction(m, prompt, action) }, remember(prompt, m, action) { AIPromptInstructionAction(m, prompt, action) }, remember(readAloud, m) { ReadAloudAction(readAloud, m) }, remember(model, m) { FeedbackAction(model, m) })
        // Checking has and isNull together means a missing or JSON null searched field hides both
        // the label and every citation button; only an explicit value shows them.
        if (m.has("searched") && !m.isNull("searched")) {
            Text(
                if (m.optBoolean("searched")) "已联网检索 · 点击编号核对来源" else "本次未进行联网检索",
                style = MaterialTheme.typography.labelSmall
            )
            citations.forEachIndexed { citationIndex, source ->
                // Only sources whose URL passes the safety check get a citation button
                val safeURL = AIWebCitations.safeURL(str(source, "url"))
                if (safeURL != null) {
                    // The key includes the validated URL, so each citation button keeps its own
                    // open action across recompositions.
                    val onClick = remember(
                        scope,
                        context,
                        safeURL
                    ) { OpenSourceAction(scope, context, safeURL, imageError) }
                    TextButton(onClick) { SourceTitleText(citationIndex, source)(this) }
                }
            }
        }
    }
}
