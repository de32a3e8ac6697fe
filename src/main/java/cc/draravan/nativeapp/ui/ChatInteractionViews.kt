/*
 * Supplies the chat screen's interactive pieces. These are a check for which confirmed deletions
 * have left the message list, a voice-capture status line chosen by phase, an entrance
 * fade-and-slide modifier, a rounded text composer, and pinch, pan and double-tap zoom for images.
 * The image gestures hold no state of their own. They read zoom and pan through lambdas on every
 * event and report new values through update, so the caller owns both values and must feed the
 * updated ones back for the next event to build on.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.draravan.nativeapp.domain.ChatMessagePolicy
import cc.draravan.nativeapp.domain.NativeMessage

import kotlinx.coroutines.flow.StateFlow

/**
 * Returns, in their previous order, the messages whose deletion key is confirmed and no longer
 * present in current. For example, with previous keys a, b, c, confirmed {b, c} and current keys
 * a, c, the result is [b]. Previous entries sharing a key are all returned.
 */
internal fun confirmedChatUiRemovals(
    previous: List<NativeMessage>,
    current: List<NativeMessage>,
    confirmed: Set<String>
): List<NativeMessage> {
    // Both early exits skip building the key set when nothing could qualify.
    if (confirmed.isEmpty()) return emptyList()
    val previousConfirmed = previous.filter { ChatMessagePolicy.deletionKey(it) in confirmed }
    if (previousConfirmed.isEmpty()) return emptyList()
    // A hash set keeps membership checks constant-time, so the whole pass is linear in the two
    // list sizes.
    val currentKeys = current.asSequence()
        .map(ChatMessagePolicy::deletionKey)
        .toHashSet()
    return previousConfirmed.filterNot { ChatMessagePolicy.deletionKey(it) in currentKeys }
}

/**
 * Collecting as state makes each emitted state recompose the stateless overload below.
 */
@Composable
fun ChatVoiceCaptureFeedback(states: StateFlow<ChatVoiceUiState>) {
    ChatVoiceCaptureFeedback(state = states.collectAsState().value)
}

/**
 * Shows exactly one status element per phase, and Idle draws nothing. The caller's modifier goes
 * only on the outer element, while the duration text and level bar inside Recording start from a
 * fresh Modifier.
 */
@Composable
fun ChatVoiceCaptureFeedback(state: ChatVoiceUiState, modifier: Modifier = Modifier) {
    when (state.phase) {
        ChatVoicePhase.Preparing -> Text(
            "正在准备麦克风…",
            modifier = modifier.testTag("chat-recording-preparing"),
            style = MaterialTheme.typography.labelSmall
        )
        ChatVoicePhase.Recording -> Row(
            modifier = modifier.testTag("chat-recording-ready"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                ChatVoiceFeedbackPolicy.durationText(state.durationMs),
                modifier = Modifier.testTag("chat-recording-duration"),
                style = MaterialTheme.typography.labelSmall
            )
            // The lambda reads inputLevel when the bar draws, and the indicator treats progress as
            // a 0 to 1 fraction.
            LinearProgressIndicator(
                progress = { state.inputLevel },
                modifier = Modifier
                    .width(72.dp)
                    .height(3.dp)
                    .testTag("chat-recording-level")
            )
        }
        ChatVoicePhase.Finishing -> Text(
            "正在结束录音…",
            modifier = modifier.testTag("chat-recording-finishing"),
            style = MaterialTheme.typography.labelSmall
        )
        ChatVoicePhase.Limiting -> Text(
            "正在保存上限录音…",
            modifier = modifier.testTag("chat-recording-limiting"),
            style = MaterialTheme.typography.labelSmall
        )
        // Unlike the other text phases, Limited also includes the formatted duration.
        ChatVoicePhase.Limited -> Text(
            "已达上限 · ${ChatVoiceFeedbackPolicy.durationText(state.durationMs)} · 待发送",
            modifier = modifier.testTag("chat-recording-limited"),
            style = MaterialTheme.typography.labelSmall
        )
        ChatVoicePhase.Idle -> Unit
    }
}

@Composable
internal fun chatEntranceModifier(identity: String, enter: Boolean): Modifier {
    // Keyed on identity only, so a new item starts hidden when enter is true. Flipping enter later
    // for the same identity keeps the current value, and the effect continues from there.
    val reveal = remember(identity) { Animatable(if (enter) 0f else 1f) }
    LaunchedEffect(identity, enter) {
        // With enter, the entrance runs from the current value to 1 over 180 ms. Otherwise it
        // jumps straight to 1, so the content is shown with no motion.
        if (enter) reveal.animateTo(1f, tween(180)) else reveal.snapTo(1f)
    }
    // Reading reveal inside the layer block lets each animation frame update the layer without
    // recomposing. At 0.5, alpha is 0.5 and the content sits 5 dp below its place.
    return Modifier.graphicsLayer {
        alpha = reveal.value
        translationY = 10.dp.toPx() * (1f - reveal.value)
    }
}

/**
 * Stateless composer whose text lives with the caller. editable gates the tools toggle and the
 * text field, while enabled gates only the send button.
 */
@Composable
fun ChatTextComposer(
    value: String,
    onChange: (String) -> Unit,
    onSend: () -> Unit,
    label: String,
    sendLabel: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    editable: Boolean = true,
    toolsExpanded: Boolean = false,
    onToggleTools: () -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = onToggleTools,
            modifier = Modifier.size(44.dp),
            enabled = editable
        ) {
            Icon(
                if (toolsExpanded) Icons.Outlined.Close else Icons.Outlined.Add,
                contentDescription = if (toolsExpanded) "收起聊天工具" else "展开聊天工具"
            )
        }
        // The field takes the remaining width and is capped at five lines and 136 dp of height.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .weight(1f)
                .heightIn(max = 136.dp)
                .padding(vertical = 12.dp)
                .testTag("chat-input"),
            enabled = editable,
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp
            ),
            maxLines = 5,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder shows while the text is blank, including whitespace only,
                    // and sits beneath the inner field in the same box.
                    if (value.isBlank()) Text(
                        label,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    inner()
                }
            }
        )
        // The circle colour and icon tint both follow enabled, so a disabled send button looks
        // muted.
        IconButton(
            onClick = onSend,
            modifier = Modifier
                .padding(start = 8.dp)
                .size(48.dp)
                .testTag("chat-send")
                .clip(CircleShape)
                .background(
                    if (enabled) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.surfaceContainerHigh
                ),
            enabled = enabled
        ) {
            Icon(
                Icons.Outlined.ArrowUpward,
                contentDescription = sendLabel,
                tint = if (enabled) MaterialTheme.colorScheme.onPrimary
                else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Both pointerInput blocks are keyed on identity, so gesture handling restarts when the shown
 * image changes. On double tap, the offset is minus the tap's distance from the centre times
 * (nextZoom − 1), which keeps the tapped point under the finger. A tap 50 px right of centre at 3x
 * gives −100, and returning to 1x gives offset 0.
 */
internal fun Modifier.chatImageGestures(
    identity: String,
    zoom: () -> Float,
    pan: () -> Offset,
    update: (Float, Offset) -> Unit
): Modifier = pointerInput(identity) {
    // Multi-touch zooms around the centroid; a single finger only pans once zoomed in and past touch slop.
    awaitEachGesture {
        // Not requiring an unconsumed down lets the gesture start even when another handler
        // already took the press.
        awaitFirstDown(requireUnconsumed = false)
        // Pan is summed before activation, so when a single finger first crosses touch slop the
        // whole movement so far is applied at once.
        var accumulated = Offset.Zero
        var active = false
        do {
            val event = awaitPointerEvent()
            if (event.changes.none { it.pressed }) break
            val rawPan = event.calculatePan()
            accumulated += rawPan
            val multiTouch = event.changes.count { it.pressed } > 1
            // At fit zoom a single finger never activates, and its moves stay unconsumed for
            // enclosing scrollers.
            val panning = zoom() > 1.01f &&
                (active || accumulated.getDistance() > viewConfiguration.touchSlop)
            if (multiTouch || panning) {
                val before = zoom()
                // A non-finite product keeps the previous zoom, and the result is clamped to 1..5.
                // For example, 2 × 1.5 gives 3, and 4 × 1.5 gives 6, which clamps to 5.
                val nextZoom = (before * event.calculateZoom())
                    .takeIf(Float::isFinite)
                    ?.coerceIn(1f, 5f) ?: before
                // The centroid is taken from the previous pointer positions, which matches the
                // frame the zoom and pan deltas start from.
                val center = event.calculateCentroid(useCurrent = false)
                val anchor = Offset(size.width / 2f, size.height / 2f)
                val centroidDelta = center - anchor
                val adjusted = if (active || multiTouch) rawPan else accumulated
                // Scaling the offset around the centroid keeps the content under the fingers
                // fixed. For example, with pan 0, a centroid 100 px right of centre and zoom going
                // from 1 to 2, the result is (0 − 100) × 2 + 100 = −100 plus the pan delta.
                val nextOffset =
                    (pan() - centroidDelta) * (nextZoom / before) + centroidDelta + adjusted
                update(
                    nextZoom,
                    Offset(
                        ChatInteractionPolicy.boundedPan(nextOffset.x, size.width, nextZoom),
                        ChatInteractionPolicy.boundedPan(nextOffset.y, size.height, nextZoom)
                    )
                )
                // Only moved changes are consumed, so stationary fingers stay visible to other
                // handlers. Once active is set, later events apply only each event's own pan
                // instead of the accumulated total.
                event.changes.forEach { change -> if (change.positionChanged()) change.consume() }
                active = true
            }
        } while (event.changes.any { it.pressed })
    }
}.pointerInput(identity) {
    // Double tap toggles between fit and 3x zoom centred on the tapped point.
    detectTapGestures(onDoubleTap = { point ->
        val nextZoom = if (zoom() > 1.01f) 1f else 3f
        val focus = point - Offset(size.width / 2f, size.height / 2f)
        val scaledFocus = focus * (nextZoom - 1f)
        update(
            nextZoom,
            Offset(
                ChatInteractionPolicy.boundedPan(-scaledFocus.x, size.width, nextZoom),
                ChatInteractionPolicy.boundedPan(-scaledFocus.y, size.height, nextZoom)
            )
        )
    })
}
