/*
 * Finds the folds in the current window and maps the first usable one into the local area of a
 * single-pane layout. windowFolds yields fold rectangles in window pixels, either from
 * LocalFoldOverride or from WindowInfoTracker. foldInWindow converts them to a FoldRegion in dp,
 * relative to a given origin. AdaptiveSinglePane ties the two together: it measures its own
 * position in the window, passes the fold to AdaptiveLayoutPolicy.plan and places the content in
 * the resulting main area, capped at 520 dp wide and centred.
 */
package cc.draravan.nativeapp.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import cc.draravan.nativeapp.domain.AdaptiveLayoutPolicy
import cc.draravan.nativeapp.domain.FoldRegion
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** 覆盖窗口折叠信息；为 null 时读取 WindowInfoTracker。 */
val LocalFoldOverride = compositionLocalOf<List<WindowFold>?> { null }

/** 列表/详情布局标志，默认 false。 */
val LocalListDetail = compositionLocalOf { false }

/**
 * Follows the baseContext chain of ContextWrapper; returns null when the chain ends at a context
 * that is neither an Activity nor a wrapper.
 */
private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/** 当前窗口中分隔内容的折叠（窗口像素坐标）。 */
@Composable
fun windowFolds(): List<WindowFold> {
    // A non-null override is returned as is, so the tracker is never consulted.
    LocalFoldOverride.current?.let { return it }
    val context = LocalContext.current
    // Keyed on context so the same flow survives recomposition and collection is not restarted
    // each time.
    val flow = remember(context) {
        val activity = context.activity()
        if (activity != null) {
            WindowInfoTracker.getOrCreate(context).windowLayoutInfo(activity).map { info ->
                info.displayFeatures
                    .filterIsInstance<FoldingFeature>()
                    // 仅保留分隔内容、完全遮挡或半开的折叠
                    .filter {
                        it.isSeparating ||
                            it.occlusionType == FoldingFeature.OcclusionType.FULL ||
                            it.state == FoldingFeature.State.HALF_OPENED
                    }
                    .map { feature ->
                        WindowFold(
                            Rect(
                                feature.bounds.left.toFloat(),
                                feature.bounds.top.toFloat(),
                                feature.bounds.right.toFloat(),
                                feature.bounds.bottom.toFloat(),
                            ),
                            feature.orientation == FoldingFeature.Orientation.VERTICAL,
                        )
                    }
            }
        } else {
            // Without an Activity, no layout info can be requested, so a single empty list is
            // emitted.
            flowOf(emptyList<WindowFold>())
        }
    }
    // Starts as an empty list and is collected only while the lifecycle is active.
    val folds by flow.collectAsStateWithLifecycle(emptyList())
    return folds
}

/**
 * 把窗口像素坐标中的折叠换算为以 [origin] 为原点的 dp 区域；
 * 取第一个与 [widthDp] x [heightDp] 区域相交的有效折叠，没有则返回 null。
 */
fun foldInWindow(
    folds: List<WindowFold>,
    origin: Offset,
    density: Float,
    widthDp: Float,
    heightDp: Float,
): FoldRegion? {
    // A zero, negative or non-finite density or origin would make every dp conversion meaningless,
    // so no fold is reported.
    if (!density.isFinite() || density <= 0f) return null
    if (!origin.x.isFinite() || !origin.y.isFinite()) return null
    for (fold in folds) {
        val bounds = fold.bounds
        val region: FoldRegion? = run {
            // A malformed fold is skipped and the loop moves on to the next one.
            if (!listOf(bounds.left, bounds.top, bounds.right, bounds.bottom).all { it.isFinite() }) return@run null
            if (bounds.right < bounds.left || bounds.bottom < bounds.top) return@run null
            // For a vertical fold, overlap is tested along y, while its x span becomes the region.
            // For example, with origin (0,100), density 2 and bounds x 800..840, y 0..2000, start
            // is -100 and end is 1900.
            val start = if (fold.vertical) bounds.top - origin.y else bounds.left - origin.x
            val end = if (fold.vertical) bounds.bottom - origin.y else bounds.right - origin.x
            val extentPx = (if (fold.vertical) heightDp else widthDp) * density
            // With heightDp 900 the extent is 1800 px; -100 < 1800 and 1900 > 0, so the fold
            // overlaps.
            if (end <= 0f || start >= extentPx) return@run null
            // Continuing the example: from = 800/2 = 400 dp, to = 840/2 = 420 dp.
            val from = ((if (fold.vertical) bounds.left - origin.x else bounds.top - origin.y)) / density
            val to = ((if (fold.vertical) bounds.right - origin.x else bounds.bottom - origin.y)) / density
            AdaptiveLayoutPolicy.foldWithinWindow(FoldRegion(from, to, fold.vertical), widthDp, heightDp)
        }
        // Returns the first fold that yields a region; later folds are ignored.
        if (region != null) return region
    }
    return null
}

/** 把 [content] 按折叠约束版心化放入 Box。 */
@Composable
fun AdaptiveSinglePane(content: @Composable (Modifier) -> Unit) {
    val folds = windowFolds()
    val density = LocalDensity.current
    // Stays Offset.Zero on the first pass; the positioning callback then stores the real window
    // position, and content that reads it is laid out again.
    var origin by remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))
            .onGloballyPositioned { origin = it.positionInWindow() },
    ) {
        // Dp values of the inset-padded box, used directly as plain dp numbers.
        val wPt = maxWidth.value; val hPt = maxHeight.value
        val fold = foldInWindow(folds, origin, density.density, wPt, hPt)
        val main = AdaptiveLayoutPolicy.plan(
            width = wPt, height = hPt, listDetail = false,
            fold = fold, fontScale = density.fontScale,
        ).main
        // For example, main.x 0 and width 800 give w 520 and x = 0 + (800 - 520)/2 = 140, centring
        // the capped pane.
        val w = main.width.coerceAtMost(520f)
        val x = main.x + (main.width - w) / 2f
        content(
            Modifier
                .offset { IntOffset(x = x.dp.roundToPx(), y = main.y.dp.roundToPx()) }
                .size(w.dp, main.height.dp),
        )
    }
}
