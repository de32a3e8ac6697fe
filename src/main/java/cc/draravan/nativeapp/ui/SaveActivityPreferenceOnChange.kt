/*
 * Callback for a sharing toggle that passes each new value to saveActivityPreference, together
 * with the captured scope, model, draft account and state holders. The MutableState holders are
 * passed as the same objects, so any writes that function makes are seen by composables reading
 * them.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState

import cc.draravan.nativeapp.AppModel

import kotlinx.coroutines.CoroutineScope

internal class SaveActivityPreferenceOnChange(
    private val scope: CoroutineScope,
    private val activityPreferenceReady: MutableState<Boolean>,
    private val activityPreferenceSaving: MutableState<Boolean>,
    private val model: AppModel,
    private val draftAccount: String,
    private val shareActivity: MutableState<Boolean>,
    private val activityPreferenceNotice: MutableState<String>,
) : (Boolean) -> Unit {
    /**
     * shareActivity goes in as shownShared and activityPreferenceReady as prefReady; shared is the
     * value the toggle just reported.
     */
    override fun invoke(shared: Boolean) {
        saveActivityPreference(
            scope = scope,
            prefReady = activityPreferenceReady,
            saving = activityPreferenceSaving,
            model = model,
            draftAccount = draftAccount,
            shownShared = shareActivity,
            notice = activityPreferenceNotice,
            shared = shared,
        )
    }
}
