/*
 * Holds the pane rectangles chosen by AdaptiveLayoutPolicy.plan; a non-null list marks two-pane
 * mode.
 */
package cc.draravan.nativeapp.domain

data class AdaptivePlan(
    val main: PaneRect,
    val list: PaneRect? = null,
    val rail: PaneRect? = null,
    val tabletop: Boolean = false
) {
    val twoPane: Boolean get() = list != null
}
