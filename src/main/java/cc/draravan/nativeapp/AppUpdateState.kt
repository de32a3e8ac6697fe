/*
 * Holds the update dialog's state: visibility, release, progress, readiness and message.
 */
package cc.draravan.nativeapp

internal data class AppUpdateState(
    val visible: Boolean = false,
    val release: AppRelease? = null,
    val busy: Boolean = false,
    val progress: Float? = null,
    val ready: Boolean = false,
    val message: String = ""
)
