/*
 * Stores a fold's bounds and whether the fold runs vertically.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.ui.geometry.Rect

data class WindowFold(
  val bounds: Rect,
  val vertical: Boolean
)
