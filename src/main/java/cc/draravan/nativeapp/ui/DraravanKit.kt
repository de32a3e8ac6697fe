/*
 * Shared Compose building blocks for the app's screens, plus a few platform helpers. Most
 * composables are thin wrappers over Material 3 controls that fix shapes, colours, padding and
 * spacing, so screens look alike without repeating those settings. None of them hold state except
 * Avatar's remembered image model; callers own every value and get changes back through callbacks.
 * The platform helpers copy text to the clipboard, open a URL in another app, and turn a picked
 * image into a JPEG data URL. That data URL has the "data:" form that Avatar decodes, so the same
 * string can be stored and later rendered.
 */
package cc.draravan.nativeapp.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.PersistableBundle
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppState
import coil.compose.AsyncImage
import java.io.ByteArrayOutputStream

// The shared UI kit of the app's screens.

/** Space the root leaves free at the bottom for its tab bar. */
val LocalRootBottomSpace = compositionLocalOf { 0.dp }

val Accent = Color(0xFF2F6BFF)
/**
 * Grey used for secondary text in rows, for empty-list messages and for trailing icons.
 */
val MutedText = Color(0xFF8A8F98)

/**
 * Every field made here gets the same 16 dp rounded outline; the other arguments pass straight
 * through to OutlinedTextField.
 */
@Composable
fun DraravanField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    minLines: Int = 1,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) = OutlinedTextField(
    value, onValueChange, modifier, enabled, label = label, placeholder = placeholder, leadingIcon = leading,
    trailingIcon = trailing, singleLine = singleLine, minLines = minLines, visualTransformation = visualTransformation,
    keyboardOptions = keyboardOptions, keyboardActions = keyboardActions, shape = RoundedCornerShape(16.dp),
)

@Composable
fun PrimaryButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    Button(onClick, modifier, enabled, content = content)

/**
 * Shows the saving text while either the app state is loading or the caller reports an upload in
 * progress, and the save text otherwise.
 */
@Composable
fun SaveProfileLabel(state: AppState, uploading: Boolean) =
    Text(if (state.loading || uploading) "正在保存…" else "保存资料")

/** A round avatar from a data URL or an image URL; a blank one shows a person glyph. */
@Composable
fun Avatar(url: String, size: Int = 40) {
    // For a data URL, only the part after the first comma is Base64-decoded, and the bytes become
    // the image model. A decode failure gives null, which shows the person glyph, as a blank URL
    // does. Keying remember on url means the decoding reruns only when the URL changes.
    val model = remember(url) { if (url.startsWith("data:")) runCatching { Base64.decode(url.substringAfter(','), Base64.DEFAULT) }.getOrNull() else url.ifBlank { null } }
    Box(Modifier.size(size.dp).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
        // The glyph takes 60% of the avatar, so the default size of 40 gives a 24 dp icon.
        if (model == null) Icon(Icons.Outlined.Person, null, Modifier.size((size * 0.6f).dp), tint = MaterialTheme.colorScheme.onSecondaryContainer)
        else AsyncImage(model, null, Modifier.size(size.dp), contentScale = ContentScale.Crop)
    }
}

/** A rounded card that groups settings rows. */
@Composable
fun Group(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surfaceContainer), content = content)

/**
 * Builds a tappable settings row: icon, title with optional detail, optional value, and a chevron
 * at the end.
 */
@Composable
fun RowItem(title: String, icon: ImageVector, onClick: () -> Unit, detail: String = "", value: String = "") =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        // The weight makes the title column take the free width, which pushes the value and the
        // chevron to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title)
            // The detail line and the value text are each left out when their string is empty, so
            // an empty default never leaves a blank gap.
            if (detail.isNotEmpty()) Text(detail, color = MutedText, style = MaterialTheme.typography.bodySmall)
        }
        if (value.isNotEmpty()) Text(value, color = MutedText, style = MaterialTheme.typography.bodySmall)
        TrailingIcon(Icons.Rounded.ChevronRight)
    }

/** A centred, muted message for an empty list. */
@Composable
fun Empty(text: String) =
    Text(text, Modifier.fillMaxWidth().padding(32.dp), color = MutedText, textAlign = TextAlign.Center)

/**
 * The 50 dp start inset equals RowItem's 16 dp padding plus its 22 dp icon plus its 12 dp spacing,
 * so the line starts under the row titles rather than under the icons.
 */
@Composable
fun SettingsDivider() = HorizontalDivider(Modifier.padding(start = 50.dp), color = MaterialTheme.colorScheme.outlineVariant)

@Composable
fun SettingSwitch(title: String, detail: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(detail, color = MutedText, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked, onChange, enabled = enabled)
    }

@Composable
fun TrailingIcon(icon: ImageVector) = Icon(icon, null, Modifier.size(20.dp), tint = MutedText)

@Composable
fun LabeledCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String) =
    Row(Modifier.clickable { onCheckedChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheckedChange)
        Text(label)
    }

/** A round call control with its label under it. */
@Composable
fun ControlButton(icon: ImageVector, label: String, danger: Boolean = false, active: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) =
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val colors = MaterialTheme.colorScheme
        FilledIconButton(
            onClick, Modifier.size(64.dp), enabled,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = when { danger -> colors.error; active -> colors.primary; else -> colors.surfaceVariant },
                contentColor = when { danger -> colors.onError; active -> colors.onPrimary; else -> colors.onSurfaceVariant },
            ),
        ) { Icon(icon, label, Modifier.size(28.dp)) }
        Text(label, style = MaterialTheme.typography.labelMedium)
    }

@Composable
fun CallSessionNotice() = Text("端到端加密语音", Modifier.padding(horizontal = 12.dp, vertical = 6.dp), style = MaterialTheme.typography.labelMedium)

@Composable
fun MinimizedGlyph() = Icon(Icons.Rounded.KeyboardArrowDown, null)

fun copy(context: Context, text: String, sensitive: Boolean = false) {
    // The clip label is a fixed name; only the text is what gets pasted.
    val clip = ClipData.newPlainText("DRARAVAN", text)
    // Sensitive text (a recovery key) is kept out of the clipboard preview.
    if (sensitive) clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
    // When no clipboard service is returned, the safe call makes the copy do nothing.
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the viewer.
 */
fun open(context: Context, url: String) =
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/** Reads a picked image as a JPEG data URL, its longer side at most 1600 px; it blocks, so callers run it off the main thread. */
fun readImage(context: Context, uri: Uri): String {
    // A stream that cannot be decoded into a bitmap ends in error(), which throws
    // IllegalStateException with the message shown to callers.
    val source = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) } ?: error("无法读取图片")
    // The scale is capped at 1 so small images are never enlarged; a 4000 x 3000 photo gives 1600
    // / 4000 = 0.4 and becomes 1600 x 1200.
    val scale = minOf(1f, 1600f / maxOf(source.width, source.height))
    val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(source, (source.width * scale).toInt(), (source.height * scale).toInt(), true) else source
    val output = ByteArrayOutputStream()
    // JPEG quality is 88 on the 0 to 100 scale.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)
    // NO_WRAP keeps the Base64 text on one line, so the data URL has no line breaks inside it.
    return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
}
