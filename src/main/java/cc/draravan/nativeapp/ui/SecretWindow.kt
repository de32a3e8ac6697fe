/*
 * Holds FLAG_SECURE on the host activity's window while any SecretWindow is composed. The map
 * counts users per window and remembers whether the flag was set before them, so the last disposal
 * clears it only if this code set it.
 */
package cc.draravan.nativeapp.ui

import android.app.Activity
import android.content.ContextWrapper
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import java.util.WeakHashMap

// Per window: number of active SecretWindow users and whether FLAG_SECURE was already set before them
private val protectedWindows = WeakHashMap<Window, Pair<Int, Boolean>>()

@Composable
fun SecretWindow() {
    val context = LocalContext.current
    DisposableEffect(context) {
        var baseContext = context
        // Unwraps ContextWrapper layers down to the Activity; if there is none, window stays null
        // and the effect does nothing.
        while (baseContext !is Activity && baseContext is ContextWrapper) {
            baseContext = baseContext.baseContext
        }
        val window = (baseContext as? Activity)?.window
        if (window != null) {
            val record = protectedWindows[window]
            val refs = (record?.first ?: 0) + 1
            // Only the first user samples the flag; later users inherit that value, since by then
            // this code has set the flag.
            val was = record?.second ?: ((window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0)
            protectedWindows[window] = refs to was
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        onDispose {
            if (window != null) {
                val record = protectedWindows[window]
                // Example: two users give a count of 2; the first disposal stores 1, and the
                // second removes the entry.
                if (record != null && record.first > 1) {
                    protectedWindows[window] = (record.first - 1) to record.second
                } else {
                    protectedWindows.remove(window)
                    if (record != null && !record.second) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                }
            }
        }
    }
}
