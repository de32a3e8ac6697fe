/*
 * Renders the community feature's Compose pieces: a sync trigger tied to the lifecycle, a colored
 * title badge, a promotion card that can be dismissed, and a dialog for reporting promotions or
 * taking down posts. CommunitySync calls communitySync again each time the screen reaches STARTED
 * for a non-blank account. The promotion card shows the first promotion in state whose id is not
 * in a per-account dismissed set. Its report button opens CommunityReviewDialog, and a successful
 * submit dismisses that promotion. The dialog keeps its form in remembered MutableState holders
 * and passes them to submitCommunityReview, which runs on the dialog's coroutine scope.
 */
package cc.draravan.nativeapp.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.str
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun CommunitySync(model: AppModel, accountID: String) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect is keyed on accountID and lifecycle, so switching accounts cancels the running
    // loop and starts a new one. repeatOnLifecycle cancels the block when the lifecycle drops
    // below STARTED and relaunches it on return, so sync runs only while the screen is started.
    LaunchedEffect(accountID, lifecycle) {
        // A blank account id starts no sync, but the effect restarts if the id later becomes
        // non-blank.
        if (accountID.isBlank()) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            communitySync(model)
        }
    }
}

@Composable
fun CommunityTitleBadge(title: JSONObject?) {
    // The return inside ifBlank exits the composable, so a blank label draws nothing. Known tones
    // map to fixed colors ("orange" and "gold" share one), and any other tone falls back to the
    // theme primary. One color tints both the text and, at 10% alpha, the pill background.
    val label = str(title, "label").ifBlank { return }
    val color = when (str(title, "tone")) {
        "orange", "gold" -> Color(0xFFB78225)
        "violet" -> Color(0xFF896BC4)
        "green" -> Color(0xFF26836A)
        else -> MaterialTheme.colorScheme.primary
    }
    Text(
        label,
        color = color,
        fontSize = 12.sp,
        modifier = Modifier
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.10f))
            .padding(horizontal = 10.dp, vertical = 4.dp))
}

@Composable
fun CommunityPromotionSlot(model: AppModel, state: JSONObject, accountID: String) {
    // Both states are keyed on accountID, so dismissals and an open report dialog reset when the
    // account changes. Dismissals live only in composition memory.
    val dismissed = remember(accountID) { mutableStateOf(setOf<String>()) }
    val reviewing = remember(accountID) { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // This picks the first promotion, in list order, that has not been dismissed, and renders
    // nothing when none is left. For example, ids [a, b] with a dismissed shows b.
    val promotion = list(state, "promotions")
        .firstOrNull { str(it, "id") !in dismissed.value } ?: return
    val id = str(promotion, "id")
    val rawCta = str(promotion, "ctaUrl")
    // A single leading slash marks a path relative to the app host, so the fixed base is put in
    // front. A "//" prefix is left as is; it parses with no scheme and so fails the https check
    // below, which hides the button.
    val ctaUrl = if (rawCta.startsWith("/") && !rawCta.startsWith("//")) "https://app.example$rawCta" else rawCta
    val ctaUri = Uri.parse(ctaUrl)
    Column(
        Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${if (str(promotion, "type") == "advertisement") "广告" else "推广 · 会议"} · ${str(promotion, "organizer")}",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp)
            // Adding the id triggers recomposition, and the lookup above moves on to the next
            // promotion.
            TextButton(onClick = { dismissed.value = dismissed.value + id }) { Icon(Icons.Rounded.Close, "关闭") }
        }
        if (str(promotion, "image").isNotBlank()) {
            val image = str(promotion, "image")
            // Relative image paths get the same base host as the link, and absolute URLs pass
            // through unchanged.
            AsyncImage(
                model = if (image.startsWith("/")) "https://app.example".trimEnd('/') + image else image,
                contentDescription = "推广图片",
                modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp).clip(RoundedCornerShape(12.dp)))
        }
        Text(str(promotion, "title"), style = MaterialTheme.typography.titleMedium)
        Text(str(promotion, "description"), style = MaterialTheme.typography.bodyMedium)
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // Only plain https links without embedded credentials are opened
            if (ctaUrl.isNotBlank() && ctaUri.scheme == "https" && ctaUri.userInfo == null) {
                // runCatching swallows any exception thrown by open, so a bad link cannot crash
                // the click handler.
                TextButton(onClick = { runCatching { open(context, ctaUrl) } }) { Text(str(promotion, "ctaLabel").ifBlank { "了解详情" }) }
            }
            TextButton(onClick = { reviewing.value = id }) { Text("举报") }
        }
        Text("统一展示的推广，不依据私人聊天内容投放。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
    // This id is the one captured when report was tapped. On success the reported promotion is
    // also dismissed and the dialog closed.
    reviewing.value?.let { id ->
        CommunityReviewDialog(model, id, promotion = true, close = { reviewing.value = null }) {
            dismissed.value = dismissed.value + id; reviewing.value = null
        }
    }
}

/**
 * The dialog has two modes. With promotion true it is a user report that needs only a category.
 * Otherwise it is a takedown that also needs a non-blank reason of at most 500 characters. Outside
 * taps and the cancel button do nothing while a submit is in progress.
 */
@Composable
fun CommunityReviewDialog(
    model: AppModel,
    id: String,
    promotion: Boolean,
    close: () -> Unit,
    done: () -> Unit
) {
    // The raw MutableState holders are kept next to the delegated vars because
    // submitCommunityReview takes the holders themselves and can read and write them from its
    // coroutine.
    val categoryState = remember { mutableStateOf("spam") }
    val reasonState = remember { mutableStateOf("") }
    val submittingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf("") }
    var category by categoryState
    var reason by reasonState
    val submitting by submittingState
    val error by errorState
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!submitting) close() },
        title = { Text(if (promotion) "举报广告" else "审核下架动态") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!promotion) Text("下架后四端不可见，后台保留证据并可复核恢复。")
                listOf(
                    "spam" to "垃圾广告",
                    "fraud" to "诈骗",
                    "sexual" to "色情内容",
                    "violence" to "暴力内容",
                    "other" to "其他"
                ).forEach { (value, label) ->
                    TextButton(onClick = { category = value }, modifier = Modifier.fillMaxWidth()) {
                        Text((if (category == value) "✓ " else "") + label)
                    }
                }
                // take(500) silently cuts off typed or pasted text past 500 characters instead of
                // rejecting it.
                if (!promotion) OutlinedTextField(reason, { reason = it.take(500) }, label = { Text("审核理由（必填）") }, minLines = 2)
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(enabled = !submitting && (promotion || reason.isNotBlank()), onClick = {
                scope.launch {
                    submitCommunityReview(model, id, promotion, done, submittingState, errorState, categoryState, reasonState)
                }
            }) { Text(if (submitting) "提交中…" else if (promotion) "提交举报" else "确认下架") }
        }, dismissButton = { TextButton(onClick = close, enabled = !submitting) { Text("取消") } })
}

/**
 * These are ready-made composable lambdas in the RowScope shape that TextButton content expects,
 * so they can be passed directly as button labels.
 */
private val communityCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

private val reportAdLabel: @Composable RowScope.() -> Unit = { Text("举报广告") }

private val cancelActionLabel: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * This one has no RowScope receiver, which matches slots such as AlertDialog's title.
 */
private val reviewNoteTitle: @Composable () -> Unit = { Text("审核说明") }
