/*
 * Shows a modal update prompt driven by the `AppUpdates` state flow, and shows nothing while that
 * state is not visible or audio is active. The dialog reads release, busy, progress, ready and
 * message from that state and routes each button to check, download, install, cancel or dismiss
 * based on the current stage. A pending auto-install request is consumed when the download is
 * ready and the activity is resumed. The colour scheme follows the app's appearance setting.
 */
package cc.draravan.nativeapp

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import cc.draravan.nativeapp.ui.draravanColors

@Composable
fun AppUpdateDialog(
    updates: AppUpdates,
    activity: MainActivity,
    audioActive: Boolean,
) {
    val state by updates.state.collectAsState()
    // Returning here also removes the `LaunchedEffect` below from composition, so no auto-install
    // can start while audio plays or the dialog is hidden.
    if (!state.visible || audioActive) return

    // Only request package installation once the Activity is actually resumed.
    LaunchedEffect(state.ready) {
        // The effect re-runs only when ready changes or it re-enters composition. If the activity
        // is not resumed at that moment, nothing happens, and the user must press the install
        // button.
        if (state.ready && updates.autoInstallRequested &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            updates.consumeAutoInstall()
            updates.install(activity)
        }
    }

    val model by activity.model.appearance.collectAsState()
    // "dark" and "light" force a scheme; any other value follows the device setting.
    val dark = when (model) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
    MaterialTheme(colorScheme = draravanColors(dark)) {
        AlertDialog(
            onDismissRequest = { if (!state.busy) updates.dismiss() },
            modifier = Modifier.testTag("app-update-dialog"),
            title = { Text(state.release?.let { "发现新版本 ${it.name}" } ?: "检查更新") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    state.release?.let { release ->
                        Text(release.notes.ifBlank { "改进体验并修复已知问题" })
                        // Bytes are converted to binary megabytes with one decimal, e.g. 15728640
                        // bytes gives 15.0 MB.
                        Text("下载大小：%.1f MB".format(release.bytes / 1024.0 / 1024.0))
                        Text("覆盖安装会保留账号和聊天记录，请勿卸载旧版。安装需要系统确认。")
                    }
                    if (state.busy) {
                        // Progress is a 0..1 fraction and the label truncates it, e.g. 0.456 shows
                        // 45%. A null progress gives an indeterminate bar instead.
                        state.progress?.let {
                            LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth())
                            Text("${(it * 100).toInt()}%")
                        } ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    if (state.message.isNotBlank()) Text(state.message)
                }
            },
            confirmButton = {
                if (!state.busy) {
                    // Ready takes precedence over download, and download over a forced re-check.
                    // The button is hidden while busy, so no second action can overlap a running
                    // one.
                    TextButton(onClick = {
                        if (state.ready) updates.install(activity)
                        else if (state.release != null) updates.download()
                        else updates.check(true)
                    }, modifier = Modifier.testTag("app-update-confirm")) {
                        Text(if (state.ready) "安装更新" else if (state.release != null) "下载并安装" else "重新检查")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    if (state.busy) updates.cancel() else updates.dismiss()
                }) { Text(if (state.busy) "取消下载" else "稍后") }
            },
        )
    }
}
