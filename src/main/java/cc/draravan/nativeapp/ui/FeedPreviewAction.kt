/*
 * Click handler that reads the image field of p through str and writes it into the preview state
 * for its observers.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

internal class FeedPreviewAction(
    private val p: JSONObject,
    private val preview: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        preview.value = str(p, "image")
    }
}
