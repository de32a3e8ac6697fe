/*
 * Handles a tap on a chat media message through an object usable as a () -> Unit. Each call checks
 * the batch-selection flag first; if it is set, the message is toggled in the selection, otherwise
 * media is opened through display when the message is neither busy nor being removed.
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

/**
 * Unlike the MutableState fields, which are read when the tap happens, busy is captured once when
 * the object is constructed, so its value is whatever it was then.
 */
internal class ChatMediaDisplayTapAction(
    private val message: NativeMessage,
    private val busy: Boolean,
    private val batchSelecting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val batchBusy: MutableState<Boolean>,
    private val batchSelection: MutableState<Set<String>>,
    private val snackbar: SnackbarHostState,
    private val removingIds: MutableState<Set<String>>,
    private val mediaOpenJob: MutableState<Job?>,
    private val model: AppModel,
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
        // Selection takes priority over opening. Returning here means a tap in batch mode never
        // starts media, even when busy is false.
        if (batchSelecting.value) {
            scope.toggleBatch(batchBusy, batchSelection, snackbar, message)
            return
        }
        // Only open media when idle and the message is not being removed
        if (!busy && !removingIds.value.contains(message.chatUiKey)) {
            // Everything display needs is forwarded unchanged, the message last; this class itself
            // leaves the playback and gallery state untouched.
            display(
                scope,
                mediaOpenJob,
                model,
                owner,
                draftAccount,
                openedVideoRevisions,
                displaying,
                playing,
                player,
                video,
                videoMessageId,
                galleryId,
                error,
                permissionSettings,
                message,
            )
        }
    }
}
