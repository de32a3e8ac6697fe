/*
 * Turns window size, optional fold geometry, font scale and a rail flag into an AdaptivePlan of
 * pane rectangles. plan first replaces non-finite or non-positive inputs, clamps the fold with
 * foldWithinWindow and reserves a 72-wide rail when there is room. It then tries a list/detail
 * split. If either pane would fall below its minimum width, it falls back to one pane capped at
 * 720 and centred. A horizontal fold confines every pane to the taller side and sets tabletop.
 */
package cc.draravan.nativeapp.domain

object AdaptiveLayoutPolicy {
    /** Clamps fold geometry to the window bounds; null when it lies outside or spans the whole window. */
    fun foldWithinWindow(fold: FoldRegion?, width: Float, height: Float): FoldRegion? {
        if (fold == null || !fold.start.isFinite() || !fold.end.isFinite() || fold.end < fold.start) {
            return null
        }
        val bounds = if (fold.vertical) width else height
        if (!bounds.isFinite() || bounds <= 0f || fold.end <= 0f || fold.start >= bounds) {
            return null
        }
        val start = fold.start.coerceAtLeast(0f)
        val end = fold.end.coerceAtMost(bounds)
        return if (start == 0f && end == bounds) null else FoldRegion(start, end, fold.vertical)
    }

    fun plan(
        width: Float,
        height: Float,
        listDetail: Boolean,
        fold: FoldRegion? = null,
        fontScale: Float = 1f,
        navigationRail: Boolean = true
    ): AdaptivePlan {
        val safeWidth = width.takeIf { it.isFinite() && it > 0f } ?: 1f
        val safeHeight = height.takeIf { it.isFinite() && it > 0f } ?: 1f
        val safeFontScale = fontScale.takeIf { it.isFinite() && it > 0f } ?: 1f
        val clampedFold = foldWithinWindow(fold, safeWidth, safeHeight)
        val hinge = clampedFold
            ?.takeIf { !it.vertical }
        // Panes go below a horizontal hinge only when the space under it is strictly taller. For
        // example, height 800 with hinge 300..320 gives topInset 320 and usableHeight 480, while a
        // tie keeps the panes above with height hinge.start.
        val topInset = if (hinge != null && hinge.start < safeHeight - hinge.end) hinge.end else 0f
        val usableHeight = hinge?.let { if (topInset == 0f) it.start else safeHeight - topInset } ?: safeHeight
        val verticalHinge = clampedFold?.takeIf { it.vertical }
        val railWidth = if (navigationRail && safeWidth >= 640f && usableHeight >= 300f) {
            // The rail is dropped when a vertical fold would cut through it.
            if (verticalHinge != null && verticalHinge.start < 72f) 0f else 72f
        } else {
            0f
        }
        val rail = if (railWidth > 0f) PaneRect(0f, topInset, railWidth, usableHeight) else null
        val scale = (safeFontScale - 1f).coerceAtLeast(0f)
        // Font scales above 1 widen both minimums by 40 per unit, so scale 1.5 gives 260 for the
        // list and 300 for detail; scales below 1 change nothing.
        val minList = 240f + scale * 40f
        val minDetail = 280f + scale * 40f

        if (listDetail && rail != null) {
            val listStart = verticalHinge?.start
                ?: (railWidth + ((safeWidth - railWidth) * 0.38f).coerceIn(260f, 360f))
            val detailStart = verticalHinge?.end?.coerceAtLeast(listStart + 8f) ?: (listStart + 1f)
            val listWidth = listStart - railWidth
            val detailWidth = safeWidth - detailStart
            if (listWidth >= minList && detailWidth >= minDetail) {
                return AdaptivePlan(
                    main = PaneRect(detailStart, topInset, detailWidth, usableHeight),
                    list = PaneRect(railWidth, topInset, listWidth, usableHeight),
                    rail = rail,
                    tabletop = hinge != null
                )
            }
        }

        var contentLeft = railWidth
        var contentWidth = safeWidth - railWidth
        if (verticalHinge != null) {
            val left = verticalHinge.start - railWidth
            val right = safeWidth - verticalHinge.end
            // A vertical fold leaves the single pane on whichever side is wider, and the right
            // side wins ties.
            if (right >= left) {
                contentLeft = verticalHinge.end
                contentWidth = right
            } else {
                contentWidth = left
            }
        }
        val capped = contentWidth.coerceAtMost(720f)
        val singlePane = PaneRect(
            contentLeft + (contentWidth - capped) / 2f,
            topInset, capped, usableHeight
        )
        return AdaptivePlan(
            main = singlePane,
            list = null,
            rail = rail,
            tabletop = hinge != null
        )
    }
}
