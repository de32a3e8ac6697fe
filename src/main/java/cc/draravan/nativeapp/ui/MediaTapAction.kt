/*
 * Handles a tap on a message bubble that may carry media. Batch mode is checked first and only
 * toggles membership. Next, a message with a failed-send status is retried through the model. Only
 * otherwise, and only for media that is not busy, does display run, with the scope, job holder,
 * lifecycle owner, account and playback, video, gallery, error and permission states passed
 * straight through.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.LifecycleOwner
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.domain.ChatMediaFileLease
import cc.draravan.nativeapp.domain.NativeMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MediaTapAction(
    private val message: NativeMessage,
    private val model: AppModel,
    private val media: Boolean,
    private val busy: Boolean,
    private val batchSelecting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val batchBusy: MutableState<Boolean>,
    private val batchSelection: MutableState<Set<String>>,
    private val snackbar: SnackbarHostState,
    private val mediaOpenJob: MutableState<Job?>,
    private val owner: LifecycleOwner,
    private val draftAccount: String,
    private val openedVideoRevisions: SnapshotStateMap<String, Int>,
    private val displaying: MutableState<Boolean>,
    private val playing: MutableState<String?>,
    private val player: MutableState<MediaPlayback?>,
    private val video: MutableState<ChatMediaFileLease?>,
    private val videoMessageId: MutableState<String?>,
    private val galleryId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val permissionSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (batchSelecting.value) {
            scope.toggleBatch(batchBusy, batchSelection, snackbar, message)
            return
        }
        // A tap on a message whose send failed retries it
        if (message.status.startsWith("发送失败")) {
            model.retry(message)
        } else if (media && !busy) {
            display(scope, mediaOpenJob, model, owner, draftAccount, openedVideoRevisions, displaying, playing, player, video, videoMessageId, galleryId, error, permissionSettings, message)
        }
    }
}
