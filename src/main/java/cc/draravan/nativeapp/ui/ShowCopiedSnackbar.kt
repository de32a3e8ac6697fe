/*
 * Suspend action that shows a short snackbar with a fixed message; showSnackbar suspends until the
 * snackbar is dismissed or times out.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

internal class ShowCopiedSnackbar(
    private val snackbar: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbar.showSnackbar("已复制", duration = SnackbarDuration.Short)
    }
}
