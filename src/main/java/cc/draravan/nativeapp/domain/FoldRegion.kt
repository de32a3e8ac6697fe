package cc.draravan.nativeapp.domain

/**
 * No ordering between start and end is enforced here.
 */
data class FoldRegion(val start: Float, val end: Float, val vertical: Boolean)
