/*
 * Click callback that opens the given url, catching any exception from open and showing a fixed
 * error message through the error state instead.
 */
package cc.draravan.nativeapp.ui

internal class OpenSourceAction(
    private val scope: androidx.compose.foundation.lazy.LazyItemScope,
    private val context: android.content.Context,
    private val url: String,
    private val imageErrorState: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        runCatching { open(context, url) }
            .onFailure { imageErrorState.value = "暂时无法打开来源" }
    }
}
