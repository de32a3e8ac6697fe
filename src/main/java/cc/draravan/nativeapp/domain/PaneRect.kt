/*
 * Immutable rectangle for a pane, given as float x, y, width and height.
 */
package cc.draravan.nativeapp.domain

data class PaneRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
