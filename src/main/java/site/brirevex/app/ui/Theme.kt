/*
 * Defines the app's dark navy and gold palette and a theme composable that applies it. The palette
 * values feed a private dark colour scheme, and WrTheme pairs that scheme with a partial
 * typography inside a MaterialTheme, which composables inside it read.
 */
package site.brirevex.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Navy + gold palette.
val gold = Color(0xFFD4B36A)
/**
 * Lighter gold, used as the scheme's secondary colour.
 */
val gold2 = Color(0xFFF0D392)
/**
 * Main text colour, used for onBackground, onSurface and most typography styles.
 */
val ink = Color(0xFFE8DFC8)
val muted = Color(0xFFB7AD96)
val navy = Color(0xFF0C1018)
val panel = Color(0xFF141A26)
val sidebar = Color(0xFF10141C)
/**
 * Gold with alpha 0x38 (56 of 255, about 22% opacity), so it tints whatever lies beneath it.
 */
val line = Color(0x38D4B36A)

/**
 * Roles not set here keep the dark-scheme defaults; onPrimary is a near-black for content drawn on
 * gold.
 */
private val colors = darkColorScheme(
  primary = gold, onPrimary = Color(0xFF1A1408), secondary = gold2,
  background = navy, onBackground = ink,
  surface = panel, onSurface = ink,
  surfaceVariant = sidebar, onSurfaceVariant = muted,
  error = Color(0xFFE07A6A),
)

@Composable
fun WrTheme(content: @Composable () -> Unit) {
  // Each style sets its own colour, so text using it stays ink or muted even inside containers
  // that set another content colour. Styles not listed keep Material defaults.
  MaterialTheme(
    colorScheme = colors,
    typography = Typography(
      headlineLarge = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold, fontSize = 32.sp, color = ink),
      headlineMedium = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold, fontSize = 24.sp, color = ink),
      titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 20.sp, color = ink),
      titleMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 16.sp, color = ink),
      bodyMedium = TextStyle(fontSize = 14.sp, color = ink),
      labelSmall = TextStyle(fontSize = 11.sp, letterSpacing = 1.2.sp, color = muted),
    ),
    content = content,
  )
}
