/*
 * Extension helpers on Compose Color that convert it to other color models and back: HCT for tone
 * shifts and dislike checks, colormath HSL for saturation matching, a hex string, and a tonal
 * palette. A composable animates toward the color. The functions share no state apart from the
 * default spring used by animate.
 */
package com.materialkolor.ktx

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.github.ajalt.colormath.model.HSL
import com.materialkolor.contrast.Contrast
import com.materialkolor.dislike.DislikeAnalyzer
import com.materialkolor.internal.toColormathColor
import com.materialkolor.internal.toComposeColor
import com.materialkolor.palettes.TonalPalette
import com.materialkolor.utils.ColorUtils
import kotlin.math.roundToInt

/**
 * Created once at file level, so every animate call that keeps the default spec reuses this
 * spring.
 */
internal val defaultColorSpring: SpringSpec<Color> = spring()

/**
 * Transparent always counts as not light; any other color is light when its luminance exceeds 0.5.
 */
public fun Color.isLight(): Boolean = this != Color.Transparent &&
    ColorUtils.calculateLuminance(this.toArgb()) > 0.5

public fun Color.lighten(ratio: Float = 1f): Color {
  val hct = toHct()
  val lightened = Contrast.lighter(hct.tone, ratio.toDouble())
  // A result at or below -1.0 is treated as having no usable tone, so the original color is
  // returned unchanged.
  return if (lightened > -1.0) {
    hct.withTone(lightened).toColor()
  } else {
    this
  }
}

public fun Color.darken(ratio: Float = 1.1f): Color {
  val hct = toHct()
  val darkened = Contrast.darker(hct.tone, ratio.toDouble())
  return if (darkened > -1.0) {
    hct.withTone(darkened).toColor()
  } else {
    this
  }
}

/**
 * Returns whether the color is disliked.
 */
public fun Color.isDisliked(): Boolean = DislikeAnalyzer.isDisliked(toHct())


/**
 * If the color is disliked, returns an adjusted color that is likable; otherwise returns the
 * color unchanged.
 */
public fun Color.fixIfDisliked(): Color = DislikeAnalyzer.fixIfDisliked(toHct()).toColor()

public fun Color.toHex(
  includePrefix: Boolean = true,
  prefix: String = "#",
  alwaysIncludeAlpha: Boolean = false,
): String = buildString {
  // Channels are scaled to 0–255 and rounded, so 0.5 becomes 128 because 127.5 rounds up.
  val a = (alpha * 255).roundToInt()
  val r = (red * 255).roundToInt()
  val g = (green * 255).roundToInt()
  val b = (blue * 255).roundToInt()

  if (includePrefix) append(prefix)
  // Alpha is written first, and only when the color is not fully opaque or alwaysIncludeAlpha is
  // set. For example, Color(1f, 0.5f, 0f) gives "#FF8000", and at half alpha it gives "#80FF8000".
  if (alwaysIncludeAlpha || a < 255) append(a.format())
  append(r.format())
  append(g.format())
  append(b.format())
}.uppercase()

@Composable
public fun Color.animate(
  animationSpec: AnimationSpec<Color> = defaultColorSpring,
  label: String = "",
  finishedListener: ((Color) -> Unit)? = null,
): State<Color> = animateColorAsState(
  targetValue = this,
  animationSpec = animationSpec,
  label = label,
  finishedListener = finishedListener
)

/**
 * Produces lowercase hex padded to two digits, so 10 becomes "0a"; toHex uppercases the result
 * afterwards.
 */
public fun Int.format(): String = toString(16).padStart(2, '0')

public fun Color.matchSaturation(other: Color): Color {
  val hslToChange = this.toColormathColor().toHSL()
  val source = other.toColormathColor().toHSL()
  // This keeps this color's hue and lightness. Only saturation comes from other.
  val dest = HSL(hslToChange.h, source.s, hslToChange.l)
  return dest.toComposeColor()
}

public fun Color.toTonalPalette(): TonalPalette = TonalPalette.from(this)
