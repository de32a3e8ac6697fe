/*
 * Applies one photo edit to a bitmap from a gesture given as points in the 0..1 range, scaled to
 * pixels first. The crop tool cuts the rectangle spanned by the first and last points. The other
 * tools stroke the whole point path: one paints it in the given colour, the other fills the stroke
 * area with coarse blocks taken from a heavily downscaled copy. Drawing happens on a copy, and
 * that copy is recycled if drawing throws.
 */
package cc.draravan.nativeapp.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import androidx.compose.ui.geometry.Offset
import kotlin.math.max
import kotlin.math.min

object ChatPhotoRaster {
    fun apply(
        source: Bitmap,
        tool: String,
        points: List<Offset>,
        brush: Float,
        color: Int,
    ): Bitmap {
        // Empty or non-finite points, a brush outside 1% to 20% of the width, or an unknown tool
        // throw IllegalArgumentException.
        require(points.isNotEmpty())
        require(points.all { it.x.isFinite() && it.y.isFinite() })
        require(brush in 0.01f..0.20f)
        require(tool in setOf("裁剪", "涂鸦", "马赛克"))
        // Clamps before scaling, e.g. (0.5, 1.3) on a 400×300 bitmap becomes (200, 300).
        val pixelPoints = points.map {
            Offset(
                it.x.coerceIn(0f, 1f) * source.width,
                it.y.coerceIn(0f, 1f) * source.height,
            )
        }
        if (tool == "裁剪") {
            val firstPoint = pixelPoints.first()
            val lastPoint = pixelPoints.last()
            // Left and top stop at the last pixel, and right and bottom stay at least one past
            // them, so width and height are positive. E.g. points (0.9, 0.1) and (0.1, 0.8) on
            // 400×300 give a 320×210 crop from (40, 30).
            val left = min(firstPoint.x, lastPoint.x).toInt().coerceIn(0, source.width - 1)
            val top = min(firstPoint.y, lastPoint.y).toInt().coerceIn(0, source.height - 1)
            val right = max(firstPoint.x, lastPoint.x).toInt().coerceIn(left + 1, source.width)
            val bottom = max(firstPoint.y, lastPoint.y).toInt().coerceIn(top + 1, source.height)
            // Either side under 24 pixels throws, with the message as the error text.
            require(right - left >= 24 && bottom - top >= 24) { "裁剪区域太小，请重新选择" }
            var cropped: Bitmap
            cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top)
            // createBitmap can return the source itself when the region covers all of it, so a
            // mutable copy keeps the result separate from the caller's bitmap.
            if (cropped === source) cropped = source.copy(Bitmap.Config.ARGB_8888, true)
            return cropped
        }
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        // Stays false until drawing ends, so the finally block recycles the copy if anything
        // throws.
        var success = false
        val canvas = Canvas(result)
        val path = Path()
        path.moveTo(pixelPoints.first().x, pixelPoints.first().y)
        pixelPoints.drop(1).forEach { path.lineTo(it.x, it.y) }
        // A lone point gets a one-pixel segment so the round cap still leaves a dot.
        if (pixelPoints.size == 1) path.lineTo(pixelPoints.first().x + 1f, pixelPoints.first().y + 1f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // Stroke width follows bitmap width, e.g. brush 0.05 on 400 px gives 20 px.
            strokeWidth = source.width * brush
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            this.color = color
        }
        try {
            if (tool == "马赛克") {
                // Draw a heavily downscaled copy back at full size, unfiltered, clipped to the stroke area.
                val clip = Path(); paint.getFillPath(path, clip)
                // Each side is divided by 35 with a floor of 1, e.g. 400×300 becomes 11×8, giving
                // blocks of about 35 pixels when stretched back.
                val mosaic = Bitmap.createScaledBitmap(
                    source,
                    max(1, source.width / 35),
                    max(1, source.height / 35),
                    false,
                )
                try {
                    canvas.save()
                    canvas.clipPath(clip)
                    canvas.drawBitmap(
                        mosaic,
                        null,
                        Rect(0, 0, source.width, source.height),
                        Paint().apply { isFilterBitmap = false },
                    )
                    canvas.restore()
                } finally {
                    // A 1×1 source can come back unscaled as the same object, and recycling it
                    // would destroy the caller's bitmap.
                    if (mosaic !== source) mosaic.recycle()
                }
            } else {
                canvas.drawPath(path, paint)
            }
            success = true
            return result
        } finally {
            if (!success) result.recycle()
        }
    }
}
