/*
 * Suspend loader that returns, unchanged, the Result of loading the draft account's chat activity
 * preference from the model.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel

import kotlinx.coroutines.CoroutineScope

internal class LoadDraftActivityPreference(
    private val model: AppModel,
    private val draftAccount: String,
) {
    suspend operator fun CoroutineScope.invoke(): Result<Boolean> =
        model.chatActivityPreferences.load(draftAccount)
}
