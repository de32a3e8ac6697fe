/*
 * Gives any composable a rounded frosted-glass look by chaining a shadow, a clip, a gradient fill
 * and a gradient border that all share one shape. Light or dark palettes are chosen from the
 * current theme's background brightness.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.draravanGlass(radius: Dp = 36.dp, elevated: Boolean = true): Modifier {
    val shape = RoundedCornerShape(radius)
    // Luminance runs from 0 for black to 1 for white, so a black background (0) picks the dark
    // palettes and a white one (1) picks the light ones.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val fill = if (dark) listOf(Color(0xE6444850), Color(0xD923252B), Color(0xEE16181D)) else listOf(Color(0xFAFFFFFF), Color(0xDCEDF1F7), Color(0xF5FFFFFF))
    val border = if (dark) listOf(Color(0x88FFFFFF), Color(0x16FFFFFF), Color(0x44FFFFFF)) else listOf(Color.White, Color(0x66939DAF), Color(0xDDFFFFFF))
    // The shadow comes first with clip = false so it spreads outside the rounded shape. The clip
    // then keeps the fill inside the corners, and the border is drawn last on top; elevated picks
    // 16.dp or 3.dp of shadow.
    return this
        .shadow(if (elevated) 16.dp else 3.dp, shape, clip = false, ambientColor = Color(0x253C506C), spotColor = Color(0x353C506C))
        .clip(shape)
        .background(Brush.verticalGradient(fill))
        .border(1.dp, Brush.linearGradient(border), shape)
}
