/*
 * Builds the app's Material 3 theme from a single dark flag. draravanColors picks one of two fixed
 * color schemes, and the private text helper turns a size and line height in sp into a sans-serif
 * TextStyle. DraravanTheme wraps content in MaterialTheme with that scheme, a rounded-corner shape
 * set and a typography scale built from text. Every value is fixed here, so a change reaches every
 * screen under this theme.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Roles not named here keep the defaults of darkColorScheme or lightColorScheme. surfaceTint is
 * transparent in both, so tonal elevation does not tint surfaces with the primary color. In each
 * mode tertiary repeats the secondary pair, so tertiary components look like secondary ones.
 * Adding a role to one branch only makes the two modes drift apart.
 */
fun draravanColors(dark: Boolean): ColorScheme = if (dark) darkColorScheme(
    primary = Color(0xFFA6BEFF),
    onPrimary = Color(0xFF142A56),
    primaryContainer = Color(0xFF253654),
    onPrimaryContainer = Color(0xFFE0E8FF),
    secondary = Color(0xFFC3C5CA),
    onSecondary = Color(0xFF202226),
    secondaryContainer = Color(0xFF303237),
    onSecondaryContainer = Color(0xFFF2F3F5),
    tertiary = Color(0xFFC3C5CA),
    tertiaryContainer = Color(0xFF303237),
    background = Color(0xFF080A0D),
    onBackground = Color(0xFFF2F3F5),
    surface = Color(0xFF101216),
    onSurface = Color(0xFFF2F3F5),
    surfaceVariant = Color(0xFF26282D),
    onSurfaceVariant = Color(0xFFB7BAC1),
    surfaceTint = Color.Transparent,
    outline = Color(0xFF9498A2),
    outlineVariant = Color(0xFF35383F),
    surfaceContainer = Color(0xFF171A20),
    surfaceContainerHigh = Color(0xFF26282D),
    surfaceContainerHighest = Color(0xFF303237),
    surfaceContainerLow = Color(0xFF191B1E)
) else lightColorScheme(
    primary = Color(0xFF2856B6),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE3ECFF),
    onPrimaryContainer = Color(0xFF183669),
    secondary = Color(0xFF494C53),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE9EAEE),
    onSecondaryContainer = Color(0xFF202226),
    tertiary = Color(0xFF494C53),
    tertiaryContainer = Color(0xFFE9EAEE),
    background = Color(0xFFF7F8FA),
    onBackground = Color(0xFF202226),
    surface = Color.White,
    onSurface = Color(0xFF202226),
    surfaceVariant = Color(0xFFE9EAEE),
    onSurfaceVariant = Color(0xFF5D616A),
    surfaceTint = Color.Transparent,
    outline = Color(0xFF717680),
    outlineVariant = Color(0xFFE3E6EC),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFF2F2F7),
    surfaceContainerHighest = Color(0xFFE3E5E9),
    surfaceContainerLow = Color(0xFFF5F6F8)
)

/**
 * Every style shares zero letter spacing and includeFontPadding = false, which drops the extra
 * platform font padding so the given line height sets the vertical size. Weight defaults to
 * Normal; for example text(16, 24) yields a 16sp font on a 24sp line.
 */
private fun text(size: Int, line: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = line.sp,
    letterSpacing = 0.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

/**
 * The scheme is rebuilt from dark on each call, so flipping the flag recolors the whole tree.
 * Corner radii rise from 10 dp at extraSmall to 28 dp at extraLarge. Headline, title and
 * labelLarge use Medium weight, and the other styles use Normal.
 */
@Composable
fun DraravanTheme(dark: Boolean, content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = draravanColors(dark),
    shapes = Shapes(
        extraSmall = RoundedCornerShape(10.dp),
        small = RoundedCornerShape(14.dp),
        medium = RoundedCornerShape(18.dp),
        large = RoundedCornerShape(24.dp),
        extraLarge = RoundedCornerShape(28.dp)
    ),
    typography = Typography(
        headlineLarge = text(28, 36, FontWeight.Medium),
        headlineMedium = text(24, 32, FontWeight.Medium),
        headlineSmall = text(22, 30, FontWeight.Medium),
        titleLarge = text(18, 24, FontWeight.Medium),
        titleMedium = text(16, 24, FontWeight.Medium),
        titleSmall = text(14, 20, FontWeight.Medium),
        bodyLarge = text(16, 24),
        bodyMedium = text(14, 21),
        bodySmall = text(12, 18),
        labelLarge = text(14, 20, FontWeight.Medium),
        labelMedium = text(12, 18),
        labelSmall = text(11, 16)
    ),
    content = content
)
