/*
 * A flow collector that passes each emitted set of visible ids to the translation controller, with
 * a flag that is true only when the screen is resumed and its window has focus.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.WindowInfo

import cc.draravan.nativeapp.domain.ChatTranslationController

import kotlinx.coroutines.flow.FlowCollector

internal class TranslationVisibilityReporter<T>(
  private val translation: ChatTranslationController,
  private val windowInfo: WindowInfo,
  private val resumed: MutableState<Boolean>,
) : FlowCollector<Set<String>> {
  override suspend fun emit(value: Set<String>) {
    translation.setVisible(value, resumed.value && windowInfo.isWindowFocused)
  }

}
