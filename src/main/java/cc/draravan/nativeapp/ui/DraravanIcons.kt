/*
 * Builds a fixed set of 24×24 outline icons as Compose ImageVectors. Each public property holds a
 * lazy delegate that, on first read, passes a PathBuilder block to icon(), which turns it into one
 * stroked path with round caps and joins and no fill. Later reads return the cached vector.
 * feedRing is a PathBuilder extension that the Feed glyph calls four times to draw identical rings
 * at different centres.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/** Outline vector glyphs. */
object DraravanIcons {
    /**
     * Two subpaths. The first has no close(), so only its drawn segments appear. The second ends
     * back at its start (10, 7), and close() joins that seam.
     */
    val Chat: ImageVector by lazy {
        icon("DraravanChat") {
            moveTo(8f, 4f); lineTo(5f, 4f); curveTo(3.3f, 4f, 2f, 5.3f, 2f, 7f); lineTo(2f, 14f)
            curveTo(2f, 15.7f, 3.3f, 17f, 5f, 17f); lineTo(5f, 20f); lineTo(8f, 17f)
            moveTo(10f, 7f); lineTo(19f, 7f); curveTo(20.7f, 7f, 22f, 8.3f, 22f, 10f); lineTo(22f, 16f)
            curveTo(22f, 17.7f, 20.7f, 19f, 19f, 19f); lineTo(19f, 22f); lineTo(15f, 19f); lineTo(10f, 19f)
            curveTo(8.3f, 19f, 7f, 17.7f, 7f, 16f); lineTo(7f, 10f); curveTo(7f, 8.3f, 8.3f, 7f, 10f, 7f); close()
        }
    }
    val Contacts: ImageVector by lazy {
        icon("DraravanContacts") {
            // Two cubics with handles offset about 4/3 of the radius approximate a circle. Here
            // 12.3 − 7 = 5.3 ≈ 4/3 × 4, giving a radius-4 circle centred at (9, 7).
            moveTo(13f, 7f); curveTo(13f, 12.3f, 5f, 12.3f, 5f, 7f); curveTo(5f, 1.7f, 13f, 1.7f, 13f, 7f); close()
            moveTo(2f, 21f); lineTo(2f, 19f); curveTo(2f, 12.3f, 16f, 12.3f, 16f, 19f); lineTo(16f, 21f); close()
            moveTo(17f, 4f); curveTo(22f, 4f, 22f, 11f, 17f, 11f)
            moveTo(19f, 14f); curveTo(22f, 15f, 23f, 17f, 22f, 21f)
        }
    }
    val Feed: ImageVector by lazy {
        icon("DraravanFeed") { feedRing(6.5f, 6.5f); feedRing(17.5f, 6.5f); feedRing(6.5f, 17.5f); feedRing(17.5f, 17.5f) }
    }
    val AI: ImageVector by lazy {
        icon("DraravanAI") {
            // Four cubics join (12,2), (22,12), (12,22) and (2,12), each bowing toward the centre,
            // so the outline is a four-pointed star rather than a diamond.
            moveTo(12f, 2f); curveTo(14f, 9f, 15f, 10f, 22f, 12f); curveTo(15f, 14f, 14f, 15f, 12f, 22f)
            curveTo(10f, 15f, 9f, 14f, 2f, 12f); curveTo(9f, 10f, 10f, 9f, 12f, 2f); close()
        }
    }
    val Profile: ImageVector by lazy {
        icon("DraravanProfile") {
            // Control points 25.3 and −1.3 sit 13.3 from the centre (12, 12), which is 4/3 × 10.
            // This approximates a radius-10 circle spanning 2 to 22 on both axes.
            moveTo(22f, 12f); curveTo(22f, 25.3f, 2f, 25.3f, 2f, 12f); curveTo(2f, -1.3f, 22f, -1.3f, 22f, 12f); close()
            moveTo(15f, 9f); curveTo(15f, 13f, 9f, 13f, 9f, 9f); curveTo(9f, 5f, 15f, 5f, 15f, 9f); close()
            moveTo(5f, 19f); curveTo(6f, 13f, 18f, 13f, 19f, 19f)
        }
    }
    val Add: ImageVector by lazy { icon("DraravanAdd") { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) } }
    /**
     * The lens is a radius-7.5 circle at (10.5, 10.5), since 20.5 − 10.5 = 10 = 4/3 × 7.5. The
     * handle then runs from (16, 16) to (22, 22).
     */
    val Search: ImageVector by lazy { icon("DraravanSearch") { moveTo(18f, 10.5f); curveTo(18f, 20.5f, 3f, 20.5f, 3f, 10.5f); curveTo(3f, .5f, 18f, .5f, 18f, 10.5f); close(); moveTo(16f, 16f); lineTo(22f, 22f) } }
    val Wallet: ImageVector by lazy {
        icon("DraravanWallet") {
            moveTo(20f, 7f); lineTo(5f, 7f); curveTo(1f, 7f, 1f, 3f, 5f, 3f); lineTo(18f, 3f); lineTo(18f, 7f)
            moveTo(3f, 5f); lineTo(3f, 19f); quadTo(3f, 21f, 5f, 21f); lineTo(20f, 21f); lineTo(20f, 16f)
            moveTo(20f, 7f); lineTo(20f, 11f); moveTo(22f, 11f); lineTo(17f, 11f); quadTo(14f, 11f, 14f, 13.5f); quadTo(14f, 16f, 17f, 16f); lineTo(22f, 16f); close()
            // A 0.1-long segment whose round caps widen it into a dot about 1.7 across.
            moveTo(17f, 13.5f); lineTo(17.1f, 13.5f)
        }
    }
    val Meeting: ImageVector by lazy {
        icon("DraravanMeeting") {
            // Five separate vertical strokes of lengths 4, 12, 18, 10 and 4.
            moveTo(3f, 10f); lineTo(3f, 14f); moveTo(7.5f, 6f); lineTo(7.5f, 18f); moveTo(12f, 3f); lineTo(12f, 21f)
            moveTo(16.5f, 7f); lineTo(16.5f, 17f); moveTo(21f, 10f); lineTo(21f, 14f)
        }
    }
    val Shield: ImageVector by lazy {
        icon("DraravanShield") {
            moveTo(12f, 2f); lineTo(21f, 6f); lineTo(20f, 14f); curveTo(19f, 18f, 16f, 21f, 12f, 23f)
            // close() returns to (12, 2) before a second, open subpath draws a check mark.
            curveTo(8f, 21f, 5f, 18f, 4f, 14f); lineTo(3f, 6f); close(); moveTo(9f, 12f); lineTo(11f, 14f); lineTo(16f, 9f)
        }
    }
    val Bell: ImageVector by lazy {
        icon("DraravanBell") { moveTo(5f, 16f); lineTo(6f, 8f); curveTo(6f, 1f, 18f, 1f, 18f, 8f); lineTo(19f, 16f); lineTo(21f, 18f); lineTo(3f, 18f); close(); moveTo(9f, 21f); curveTo(10f, 23f, 14f, 23f, 15f, 21f) }
    }
    val Document: ImageVector by lazy {
        icon("DraravanDocument") { moveTo(5f, 2f); lineTo(14f, 2f); lineTo(20f, 8f); lineTo(20f, 22f); lineTo(5f, 22f); close(); moveTo(14f, 2f); lineTo(14f, 8f); lineTo(20f, 8f); moveTo(9f, 12f); lineTo(16f, 12f); moveTo(9f, 16f); lineTo(16f, 16f) }
    }
    val Diamond: ImageVector by lazy { icon("DraravanDiamond") { moveTo(12f, 2f); lineTo(22f, 12f); lineTo(12f, 22f); lineTo(2f, 12f); close() } }
    val Edit: ImageVector by lazy { icon("DraravanEdit") { moveTo(15f, 4f); lineTo(20f, 9f); moveTo(6f, 13f); lineTo(17f, 2f); lineTo(22f, 7f); lineTo(11f, 18f); lineTo(5f, 19f); close(); moveTo(12f, 3f); lineTo(4f, 3f); quadTo(2f, 3f, 2f, 5f); lineTo(2f, 20f); quadTo(2f, 22f, 4f, 22f); lineTo(19f, 22f); quadTo(21f, 22f, 21f, 20f); lineTo(21f, 13f) } }
    val Chevron: ImageVector by lazy { icon("DraravanChevron") { moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f) } }
    val Back: ImageVector by lazy { icon("DraravanBack") { moveTo(14f, 4f); lineTo(6f, 12f); lineTo(14f, 20f) } }

    /**
     * Width and height in dp match the viewport units, so one path unit renders as one dp at
     * default size. The whole block becomes a single path, so every subpath shares one black
     * 1.7-wide stroke. With no fill, closed shapes stay hollow.
     */
    private fun icon(name: String, block: PathBuilder.() -> Unit) = ImageVector.Builder(name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .addPath(
            PathBuilder().apply(block).nodes,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.7f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
        .build()

    private fun PathBuilder.feedRing(x: Float, y: Float) {
        // Draws a radius-3.5 ring around (x, y), since 4.67 ≈ 4/3 × 3.5. For x = 6.5 the ring
        // spans 3 to 10, so rings at 6.5 and 17.5 leave a 4-unit gap.
        moveTo(x + 3.5f, y); curveTo(x + 3.5f, y + 4.67f, x - 3.5f, y + 4.67f, x - 3.5f, y)
        curveTo(x - 3.5f, y - 4.67f, x + 3.5f, y - 4.67f, x + 3.5f, y); close()
    }
}
