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
val Gold = Color(0xFFD4B36A)
val Gold2 = Color(0xFFF0D392)
val Ink = Color(0xFFE8DFC8)
val Muted = Color(0xFFB7AD96)
val Navy = Color(0xFF0C1018)
val Panel = Color(0xFF141A26)
val Sidebar = Color(0xFF10141C)
/**
 * Gold at alpha 0x38, which is 56 of 255, or about 22% opacity.
 */
val Line = Color(0x38D4B36A)

/**
 * Only a dark scheme exists, so the look ignores the system theme. onPrimary is near-black so it
 * reads on gold.
 */
private val colors = darkColorScheme(
  primary = Gold, onPrimary = Color(0xFF1A1408), secondary = Gold2,
  background = Navy, onBackground = Ink,
  surface = Panel, onSurface = Ink,
  surfaceVariant = Sidebar, onSurfaceVariant = Muted,
  error = Color(0xFFE07A6A),
)

@Composable
fun WrTheme(content: @Composable () -> Unit) {
  // Each style sets its own colour, so text using it stays Ink or Muted even inside containers
  // that set another content colour. Styles not listed keep Material defaults.
  MaterialTheme(
    colorScheme = colors,
    typography = Typography(
      headlineLarge = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold, fontSize = 32.sp, color = Ink),
      headlineMedium = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold, fontSize = 24.sp, color = Ink),
      titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 20.sp, color = Ink),
      titleMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 16.sp, color = Ink),
      bodyMedium = TextStyle(fontSize = 14.sp, color = Ink),
      labelSmall = TextStyle(fontSize = 11.sp, letterSpacing = 1.2.sp, color = Muted),
    ),
    content = content,
  )
}
