/*
 * Renders an AI answer in Compose: AIResponseFormatting splits the text into blocks drawn by kind,
 * and its inline output becomes an AnnotatedString through inline. The same urls list reaches
 * every inline call, so citation links resolve against it. AIAssistantResponseActions is a
 * separate row of buttons with its own menu and feedback state, reporting choices through its
 * callbacks.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.domain.AIResponseFormatting

/**
 * An AI answer with its markdown-like blocks laid out: headings, lists, quotes, code, tables and
 * paragraphs whose inline spans are styled; [n] markers link to the n-th of urls.
 */
@Composable
fun AIResponseText(text: String, urls: List<String> = emptyList(), modifier: Modifier = Modifier) {
    // Blocks are stacked with a fixed 6dp gap whatever their kind.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Kinds not matched below fall to a plain styled Text; code blocks skip inline parsing so
        // they show as written, and table cells join with "  |  " into one line per row.
        AIResponseFormatting.blocks(text).forEach { block ->
            when (block.kind) {
                "heading" -> Text(inline(block.text, urls), style = MaterialTheme.typography.titleMedium)
                "list" -> Row { Text("${block.marker} "); Text(inline(block.text, urls)) }
                "quote" -> Text(inline(block.text, urls), Modifier.padding(start = 8.dp), color = MutedText)
                "code" -> Text(
                    block.text,
                    Modifier.background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
                "table" -> Column { block.rows.forEach { row -> Text(inline(row.joinToString("  |  "), urls)) } }
                "divider" -> HorizontalDivider()
                else -> Text(inline(block.text, urls))
            }
        }
    }
}

/**
 * The plain text is appended first, then each span's style is laid over its start..end range of
 * that text.
 */
private fun inline(source: String, urls: List<String>): AnnotatedString {
    val value = AIResponseFormatting.inline(source, urls)
    return buildAnnotatedString {
        append(value.text)
        // Span kinds other than the four below are ignored, leaving that range unstyled.
        value.spans.forEach { span ->
            when (span.kind) {
                "bold" -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), span.start, span.end)
                "italic" -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), span.start, span.end)
                "code" -> addStyle(SpanStyle(fontFamily = FontFamily.Monospace), span.start, span.end)
                "link" -> span.url?.let {
                    // A link span without a url gets neither this style nor a link annotation.
                    addStyle(SpanStyle(color = Accent, textDecoration = TextDecoration.Underline), span.start, span.end)
                    // The annotation makes the range open the url when tapped.
                    addLink(LinkAnnotation.Url(it), span.start, span.end)
                }
            }
        }
    }
}

/**
 * The actions under an assistant answer: copy, ask a follow-up about it, and under "more" a
 * longer or shorter rewrite, reading aloud and feedback on the job (only for answers with a job).
 */
@Composable
fun AIAssistantResponseActions(
    text: String,
    jobId: String,
    busy: Boolean,
    onAsk: () -> Unit,
    onInstruction: (String) -> Unit,
    onReadAloud: () -> Unit,
    onFeedback: (String) -> Unit,
) {
    val context = LocalContext.current
    // Whether the more menu is open; every item closes it before acting.
    var more by remember { mutableStateOf(false) }
    // Keyed on jobId, so a new job clears the chosen reason and offers feedback again.
    var feedback by remember(jobId) { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Copy needs non-blank text; ask and the rewrite items are disabled while busy, but more
        // and read aloud are not.
        TextButton({ copy(context, text) }, enabled = text.isNotBlank(), content = copyLabel)
        TextButton(onAsk, enabled = !busy, content = askLabel)
        Box {
            TextButton({ more = true }, content = moreLabel)
            DropdownMenu(more, { more = false }) {
                DropdownMenuItem(refineLabel, { more = false; onInstruction("请把这段回答写得更详细一点") }, enabled = !busy)
                DropdownMenuItem(shortenLabel, { more = false; onInstruction("请把这段回答改得更简短一些") }, enabled = !busy)
                DropdownMenuItem(readAloudLabel, { more = false; onReadAloud() })
                // Feedback shows only for answers with a job and until a reason is chosen;
                // choosing stores it before calling onFeedback, which hides these items.
                if (jobId.isNotBlank() && feedback.isBlank()) {
                    // Each pair is the reason code passed to onFeedback and its label.
                    listOf("incorrect" to "反馈：内容不准确", "unhelpful" to "反馈：没有帮助", "unsafe" to "反馈：内容不安全").forEach { (reason, label) ->
                        DropdownMenuItem({ Text(label) }, { more = false; feedback = reason; onFeedback(reason) })
                    }
                }
            }
        }
    }
    // Emitted after the row once a reason is chosen, until jobId changes.
    if (feedback.isNotBlank()) Text("已提交反馈，谢谢", style = MaterialTheme.typography.labelSmall, color = MutedText)
}
