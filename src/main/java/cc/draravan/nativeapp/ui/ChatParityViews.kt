package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatUploadProgress
import cc.draravan.nativeapp.domain.NativeMessage

/**
 * Expects an ISO-8601 instant, shown in the device zone; unparseable input yields an empty label.
 */
fun chatDateLabel(value: String): String = runCatching {
    java.time.Instant.parse(value).atZone(java.time.ZoneId.systemDefault())
        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy年M月d日"))
}.getOrDefault("")

fun chatTimeLabel(value: String): String = runCatching {
    java.time.Instant.parse(value).atZone(java.time.ZoneId.systemDefault())
        .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault("")

@Composable
fun ChatUploadStatus(progress: ChatUploadProgress) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            progress.phase + if (progress.total > 0 && progress.sent < progress.total) {
                " · ${(progress.sent * 100 / progress.total).coerceIn(0, 100)}%"
            } else "",
            style = MaterialTheme.typography.labelSmall
        )
        // A null fraction gives an indeterminate bar.
        progress.fraction?.let { LinearProgressIndicator({ it }, Modifier.fillMaxWidth()) }
            ?: LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

@Composable
fun chatDeletionModifier(removing: Boolean): Modifier {
    val progress by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (removing) 1f else 0f,
        animationSpec = androidx.compose.animation.core.tween(550),
        label = "message-removal"
    )
    // While the animation runs back to 0 the effect stays applied; it is dropped only once idle at
    // 0.
    if (!removing && progress == 0f) return Modifier
    return Modifier.graphicsLayer {
        // DstOut has to erase only this content, which needs an offscreen layer; otherwise the
        // squares would punch through to whatever is drawn behind.
        compositingStrategy = androidx.compose.ui.graphics.CompositingStrategy.Offscreen
        alpha = 1f - progress * 0.3f
    }.drawWithContent {
        drawContent()
        if (progress <= 0f) return@drawWithContent
        val cell = 7.dp.toPx()
        // The extra row and column cover a partial cell at the bottom and right edges.
        for (y in 0..(size.height / cell).toInt() + 1) {
            for (x in 0..(size.width / cell).toInt() + 1) {
                // Hash the cell position to a pseudo-random threshold so cells dissolve at different times.
                val delay = ((x * 73856093) xor (y * 19349663) and 1023) / 1024f
                // Each delay lies in 0..1023/1024 and the factor 8 makes a cell grow over one
                // eighth of the animation, so at progress 0.5 a cell with delay 0.25 is full,
                // while one with delay 0.9 reaches only 0.8 at the end.
                val cellProgress = ((progress - delay) * 8).coerceIn(0f, 1f)
                if (cellProgress <= 0f) continue
                drawRect(
                    Color.Black,
                    Offset(x * cell, y * cell),
                    Size(cell * cellProgress, cell * cellProgress),
                    blendMode = androidx.compose.ui.graphics.BlendMode.DstOut
                )
            }
        }
    }
}

@Composable
fun ChatSearchDialog(
    messages: List<NativeMessage>,
    loading: Boolean,
    loadEarlier: () -> Unit,
    open: (String) -> Unit,
    dismiss: () -> Unit
) {
    var text by rememberSaveable { mutableStateOf("") }
    val matches = remember(messages, text) {
        // A blank query matches nothing, and results come in reverse list order.
        if (text.isBlank()) emptyList() else messages.asReversed().filter {
            str(it.payload, "text").contains(text, ignoreCase = true)
        }
    }
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            SearchSurfaceTail(text, { text = it }, loading, matches, loadEarlier, open, dismiss)
        }
    }
}
