/*
 * Draws the brand logo with a short entry animation, and the membership badge icon; both are
 * fixed-size images with test tags. On the logo's first composition progress is 0. A
 * LaunchedEffect then sets the entered flag, so animateFloatAsState eases progress to 1 over 320
 * ms. The graphics layer derives the logo's fade, scale and shadow from that one value.
 */
package cc.draravan.nativeapp.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.R

@Composable
fun BrandLogo(size: Dp = 96.dp) {
    var entered by remember { mutableStateOf(false) }
    val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()
    // With system animators disabled the logo starts fully shown.
    val progress by animateFloatAsState(
        targetValue = if (!entered && animatorsEnabled) 0f else 1f,
        animationSpec = tween(durationMillis = 320),
        label = "brand-entry",
    )
    // Runs once after the first composition; without it the target stays 0, so the logo would
    // remain faded and slightly shrunk while animators are enabled.
    LaunchedEffect(Unit) { entered = true }
    val logo = painterResource(R.drawable.draravan_logo)
    Image(
        painter = logo,
        contentDescription = "DRARAVAN 标志",
        modifier =
        Modifier
            .size(size)
            .testTag("square-brand-logo")
            .graphicsLayer {
                // Progress 0 gives alpha 0.75 and scale 0.96, and progress 1 gives full opacity
                // and size, so the logo is never invisible, even mid-animation.
                alpha = 0.75f + 0.25f * progress
                scaleX = 0.96f + 0.04f * progress
                scaleY = scaleX
                // The corner radius is 21% of the size, about 20 dp at the default 96 dp; this
                // layer shape only outlines the shadow, so the clip below repeats it to round the
                // image itself.
                shape = RoundedCornerShape(size * 0.21f)
                shadowElevation = 8.dp.toPx() * progress
                ambientShadowColor = Color(0xFFB6C8E8)
                spotShadowColor = Color(0xFFB6C8E8)
            }
            .clip(RoundedCornerShape(size * 0.21f)),
    )
}

@Composable
fun MembershipBadge(size: Dp = 18.dp) {
    // An unspecified tint keeps the drawable's own colours instead of the content colour Icon
    // would otherwise apply.
    Icon(
        painter = painterResource(R.drawable.membership_v),
        contentDescription = "会员标识",
        modifier =
        Modifier
            .size(size)
            .testTag("membership-badge"),
        tint = Color.Unspecified,
    )
}
