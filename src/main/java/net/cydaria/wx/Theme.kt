/*
 * Defines the app's flat dark and light palettes, their translucent glass variants, and the
 * Compose helpers that draw with whichever palette is active. OsdTheme picks a palette from
 * ThemeChoice, swaps in its glass sibling when glass is on, maps it onto a Material3 color scheme
 * and shapes, and publishes it through LocalPalette. Every other helper reads LocalPalette (and
 * LocalHaze or LocalTopInset) at call time, so outside OsdTheme it sees only the dark fallback.
 * The modifiers branch on the palette's glass flag: flat fills and borders off-glass, clipped
 * translucent layers with sheen and rim brushes on-glass.
 */
package net.cydaria.wx

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeChild

/** The default palette; also the fallback of [LocalPalette]. */
val DarkPalette = Palette(
    true,
    Color(0xFF000000), Color(0xFF0B0D10), Color(0xFF151A20),
    Color(0xFFE4EAF0), Color(0xFF93A1B0), Color(0xFF3A8FD6),
    Color(0xFF8CC4F2), Color(0xFF1F262E), Color(0xFFFFB869),
    Color(0xFF16344D), Color(0xFFBFE0F6),
)

/**
 * Light counterpart of DarkPalette with the dark flag false. OsdTheme selects it for the "light"
 * mode or when the system is not in dark theme, and GlassLight is copied from it.
 */
val LightPalette = Palette(
    false,
    Color(0xFFEEF1F4), Color(0xFFFFFFFF), Color(0xFFE3E8EE),
    Color(0xFF15202B), Color(0xFF5B6876), Color(0xFF1F6FB2),
    Color(0xFF1A5E99), Color(0xFFD5DBE2), Color(0xFFB3261E),
    Color(0xFFDCEBF7), Color(0xFF14456E),
)

/**
 * Liquid glass variants: the same palette with a transparent background, translucent
 * surfaces, outline and selection fill, and the glass flag set.
 */
val GlassLight = LightPalette.copy(
    glass = true,
    bg = Color.Transparent, surface = Color(0x85FFFFFF), surfaceAlt = Color(0xA6FFFFFF),
    outline = Color(0x4215202B), selFill = Color(0xB3DCEBF7),
    glow = Color(0xF5F4F8FC), sheet = Color.White,
)

/**
 * Copied from DarkPalette, so every field not named here, such as ink, accent and error, keeps the
 * dark value. OsdTheme uses it when glass is on and the chosen palette is dark.
 */
val GlassDark = DarkPalette.copy(
    glass = true,
    bg = Color.Transparent, surface = Color(0x8018222E), surfaceAlt = Color(0x40000000),
    outline = Color(0x38FFFFFF), selFill = Color(0xB316344D),
    glow = Color(0xF2121A24), sheet = Color(0xFF0F151C),
)

/**
 * Subtle per-screen wash drawn behind glass content: a vertical gradient bed in the
 * palette's brightness plus a few soft radial glows.
 */
fun Modifier.glassWash(p: Palette): Modifier = this.drawBehind {
    // w and h are the drawn area in pixels. The longer side s sizes every glow radius, so the
    // glows scale with the screen in either orientation. On a 1080×2400 area s is 2400, so the
    // first glow's radius is 1488.
    val w = size.width; val h = size.height
    val s = maxOf(w, h)
    // The gradient bed fills the whole area first, so the glows below blend over an opaque base
    // rather than over the glass palettes' transparent bg.
    drawRect(Brush.verticalGradient(if (p.dark) listOf(Color(0xFF0B1522), Color(0xFF08101A))
                                    else listOf(Color(0xFFEAF1F8), Color(0xFFE2EBF4))))
    // Four glows sit near the edges: top-left, right side, bottom-right and left. Their centres
    // are fractions of w and h, so with w = 1080 the third glow is centred at x = 918.
    if (p.dark) {
        glow(Color(0x8C1F6FB2), .05f * w, 0f, s * .62f)
        glow(Color(0x4D3A8FD6), w * 1f, h * .22f, s * .5f)
        glow(Color(0x5210788A), w * .85f, h * 1f, s * .55f)
        glow(Color(0x3D1F5AA0), 0f, h * .8f, s * .45f)
    } else {
        glow(Color(0x611F6FB2), .05f * w, 0f, s * .62f)
        glow(Color(0x5C5AA8EA), w * 1f, h * .2f, s * .5f)
        glow(Color(0x381C96A0), w * .85f, h * 1f, s * .55f)
        glow(Color(0x381F6FB2), 0f, h * .82f, s * .45f)
    }
}
/**
 * Each glow fills the whole rect with a radial gradient from c to the same color at zero alpha.
 * Past radius r it paints nothing visible, and overlapping glows stack by alpha blending.
 */
private fun DrawScope.glow(c: Color, cx: Float, cy: Float, r: Float) =
    drawRect(Brush.radialGradient(listOf(c, c.copy(alpha = 0f)), Offset(cx, cy), r))

/** Opaque top-bar fill so bars read solid. */
fun glassBar(p: Palette): Color = if (p.dark) Color(0xFF000000) else Color(0xFFDCE8F4)

/** White gloss outline — bright at the top, fading towards the bottom edge. */
fun glassRim(p: Palette): Brush = Brush.verticalGradient(
    listOf(Color.White.copy(alpha = if (p.dark) .34f else .98f),
           Color.White.copy(alpha = if (p.dark) .1f else .55f),
           Color.White.copy(alpha = if (p.dark) .05f else .35f)),
)

/** Top specular glaze painted over glass surfaces. */
fun glassSheen(p: Palette): Brush = Brush.verticalGradient(
    0f to Color.White.copy(alpha = if (p.dark) .08f else .45f),
    .45f to Color.White.copy(alpha = 0f),
)

/**
 * A static local: a new provided palette recomposes the whole subtree under the provider instead
 * of tracking each reader, which suits a value that only changes on a theme switch.
 */
val LocalPalette = staticCompositionLocalOf { DarkPalette }

/** The haze state that under-bar surfaces blur (null = plain fill). */
val LocalHaze = compositionLocalOf<HazeState?> { null }

/** Height of the static top chrome (status bar + top bar); 0 by default. */
val LocalTopInset = compositionLocalOf { 0.dp }

// Accessors the existing screens call. They follow the active palette, and being
// @Composable let screens that read them recompose automatically on a theme switch.
val osdNavy: Color @Composable get() = LocalPalette.current.bg
val osdDeep: Color @Composable get() = LocalPalette.current.surface
val osdBlue: Color @Composable get() = LocalPalette.current.accent
val osdLight: Color @Composable get() = LocalPalette.current.accentText
val osdSlate: Color @Composable get() = LocalPalette.current.muted
val osdAlt: Color @Composable get() = LocalPalette.current.surfaceAlt
val osdInk: Color @Composable get() = LocalPalette.current.ink
val osdOutline: Color @Composable get() = LocalPalette.current.outline
val osdError: Color @Composable get() = LocalPalette.current.error

/** Wires the active palette into Material3 + [LocalPalette]. Wrap the app in this. */
@Composable
fun OsdTheme(content: @Composable () -> Unit) {
    // mode is read by delegation and glass through .value, both during composition. A change to
    // either recomposes OsdTheme. Any mode other than "light" or "dark" falls through to the
    // system setting.
    val choice by ThemeChoice.mode
    var p = when (choice) {
        "light" -> LightPalette
        "dark" -> DarkPalette
        else -> if (isSystemInDarkTheme()) DarkPalette else LightPalette
    }
    // "Liquid glass" flips the palette to its translucent sibling (Light→GlassLight,
    // Dark→GlassDark) so the colors keep their theme hue.
    if (ThemeChoice.glass.value) p = if (p.dark) GlassDark else GlassLight
    // Material3 needs an on-color for each role. Dark uses mutedText for text on secondary, while
    // light uses white. The other roles mirror palette fields one to one, so screens reading
    // MaterialTheme.colorScheme and screens reading LocalPalette agree.
    val scheme = if (p.dark) {
        darkColorScheme(
            primary = p.accent, onPrimary = Color.White,
            secondary = p.muted, onSecondary = p.mutedText,
            background = p.bg, onBackground = p.ink,
            surface = p.surface, onSurface = p.ink,
            surfaceVariant = p.surfaceAlt, onSurfaceVariant = p.muted,
            outline = p.outline, error = p.error,
        )
    } else {
        lightColorScheme(
            primary = p.accent, onPrimary = Color.White,
            secondary = p.muted, onSecondary = Color.White,
            background = p.bg, onBackground = p.ink,
            surface = p.surface, onSurface = p.ink,
            surfaceVariant = p.surfaceAlt, onSurfaceVariant = p.muted,
            outline = p.outline, error = p.error,
        )
    }
    // Glass: drive M3's surface-container roles from the palette's sheet color (the
    // highest one from surfaceAlt), tint the secondary container with the accent and
    // drop the surface tint.
    val colorScheme = if (!p.glass) scheme else scheme.copy(
        secondaryContainer = p.accent.copy(alpha = .20f),
        onSecondaryContainer = p.ink,
        outlineVariant = p.outline.copy(alpha = .6f * p.outline.alpha),
        surfaceContainerLow = p.sheet,
        surfaceContainer = p.sheet,
        surfaceContainerHigh = p.sheet,
        surfaceContainerHighest = p.surfaceAlt,
        surfaceContainerLowest = p.sheet,
        surfaceBright = p.sheet,
        surfaceDim = p.sheet,
        surfaceTint = Color.Transparent,
    )
    // Glass palettes get rounder M3 shapes; the others keep the default shapes.
    val shapes = if (!p.glass) androidx.compose.material3.MaterialTheme.shapes else
        androidx.compose.material3.Shapes(
            extraSmall = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
            small = androidx.compose.foundation.shape.RoundedCornerShape(50),
            medium = androidx.compose.foundation.shape.RoundedCornerShape(24.dp),
            large = androidx.compose.foundation.shape.RoundedCornerShape(28.dp),
            extraLarge = androidx.compose.foundation.shape.RoundedCornerShape(32.dp),
        )
    // Off glass, shapes was read from the enclosing MaterialTheme before this call, so the outer
    // theme's shapes, or the M3 defaults, pass through unchanged. Content runs inside both
    // providers, so it sees the palette and the scheme together.
    androidx.compose.runtime.CompositionLocalProvider(LocalPalette provides p) {
        androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, shapes = shapes) { content() }
    }
}

/** Faint lift + colored edge for the currently-picked row. Works on light surfaces too. */
@Composable
fun Modifier.picked(flag: Boolean): Modifier {
    // Unpicked rows get the receiver back unchanged, so callers can chain picked(flag) without a
    // check.
    if (!flag) return this
    // The color is read here during composition because the drawBehind lambda runs in the draw
    // phase, where composable getters can't be called.
    val c = osdBlue
    return this
        .clip(RoundedCornerShape(if (LocalPalette.current.glass) 12.dp else 6.dp))
        .background(c.copy(alpha = 0.14f))
        .drawBehind { drawRect(color = c, size = Size(3.dp.toPx(), size.height)) }
}

/** Filter chips that read as picked without mutating shared defaults. */
@Composable
fun pickedChipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    selectedContainerColor = osdBlue.copy(alpha = 0.18f),
    selectedLabelColor = osdInk,
    selectedLeadingIconColor = osdBlue,
)

/**
 * A surface panel that adapts: flat fill + optional 1dp [border] outside liquid glass, or — in
 * liquid glass — a translucent surface clipped to rounded corners of radius [r], with a vertical
 * specular glaze and a gloss rim (per [glassRim]). A distinct, visible [border] color tints the
 * top of the rim and the face of the panel.
 */
@Composable
fun Modifier.panel(border: Color? = null, r: Dp = 24.dp): Modifier {
    // Reading the palette here ties every caller to LocalPalette, so a theme switch rebuilds the
    // modifier chain with the new colors.
    val p = LocalPalette.current
    // Flat D/L: surface fill, plus a 1dp outline when a border color is given.
    if (!p.glass) {
        // Off glass, r is ignored and the outline is square-cornered, since neither background nor
        // border gets a shape here.
        val bg = background(p.surface)
        return if (border != null) bg.border(1.dp, border) else bg
    }
    val shape = RoundedCornerShape(r)
    // Only a border that differs from the outline and is clearly visible tints the glass;
    // otherwise the plain gloss rim is used.
    val keepBorder = border != null && border != p.outline && border.alpha > .2f
    // The tinted rim keeps the border color strong only in the top 22%. It then hands over to the
    // same white alphas that glassRim(p) uses at its middle and bottom, so tinted and plain panels
    // look alike lower down.
    val rim = if (keepBorder) {
        Brush.verticalGradient(colorStops = arrayOf(
            0f to border.copy(alpha = .95f),
            .22f to border.copy(alpha = .30f),
            .45f to Color.White.copy(alpha = if (p.dark) .1f else .55f),
            1f to Color.White.copy(alpha = if (p.dark) .05f else .35f)))
    } else glassRim(p)
    // clip comes first so the surface, sheen and wash are all cut to the rounded shape. The layers
    // paint in chain order: fill, then sheen, then the optional wash.
    var m = clip(shape)
        .background(p.surface)
        .background(glassSheen(p))
    // A tinting border also washes the face, fading out by 40% of the height.
    if (keepBorder) m = m.background(Brush.verticalGradient(colorStops = arrayOf(
        0f to border.copy(alpha = .2f),
        .4f to border.copy(alpha = 0f))))
    // The border is added last and drawn with the same shape as the clip. A tinting rim is 1.25dp
    // wide; the plain one is 1dp.
    return m.border(width = if (keepBorder) 1.25.dp else 1.dp,
                    brush = rim, shape = shape)
}

/** Bezel rim + sheen for custom glass shapes. No-op outside glass. */
@Composable
fun Modifier.glassRim(r: Dp = 24.dp): Modifier {
    val p = LocalPalette.current
    // Off glass the receiver comes back untouched, with no clip, sheen or outline.
    if (!p.glass) return this
    val shape = RoundedCornerShape(r)
    // Unlike panel, this adds no surface fill, only sheen and rim, so the caller's own background
    // or shape content shows through.
    return clip(shape).background(glassSheen(p)).border(1.dp, glassRim(p), shape)
}

/**
 * The capsule around the bottom-bar items: blurred glass over the content when there's a
 * haze state and glass is on, otherwise a [panel].
 */
@Composable
fun Modifier.glassBarPanel(): Modifier {
    val haze = LocalHaze.current
    val p = LocalPalette.current
    // Both branches apply the same padding first, so the capsule keeps its inset whether or not
    // blur is used. Without a haze state, or outside glass, it falls back to a 26dp panel.
    if (haze == null || !p.glass) return padding(horizontal = 10.dp, vertical = 4.dp).panel(r = 26.dp)
    val shape = RoundedCornerShape(26.dp)
    // clip precedes hazeChild so the blurred region is the rounded capsule. The blur draws content
    // registered with the same HazeState, tinted per style, and fallbackTint is the fill used
    // where the library can't blur. Sheen and rim are then layered on top as in panel.
    return padding(horizontal = 10.dp, vertical = 4.dp).clip(shape)
        .hazeChild(
            haze,
            HazeStyle(
                backgroundColor = Color(if (p.dark) 0xFF0B1522 else 0xFFEAF1F8),
                tint = HazeTint(Color(if (p.dark) 0x8018222EL else 0x8CFFFFFFL)),
                blurRadius = 24.dp,
                noiseFactor = 0.04f,
                fallbackTint = HazeTint(Color(if (p.dark) 0xE618222E else 0xE6F4F8FC)),
            ),
        )
        .background(glassSheen(p))
        .border(1.dp, glassRim(p), shape)
}

/** Pin content below the static top chrome (status bar + top bar) given by [LocalTopInset]. */
@Composable
fun Modifier.underBars(): Modifier = padding(top = LocalTopInset.current)

/** Shape of small count/status badges: a pill in glass mode, square corners otherwise. */
@Composable fun badgeShape(): androidx.compose.ui.graphics.Shape =
    if (LocalPalette.current.glass) androidx.compose.foundation.shape.RoundedCornerShape(50)
    else androidx.compose.foundation.shape.RoundedCornerShape(0.dp)

/**
 * Outlined control that adapts to either world. In liquid glass, shape-less buttons become
 * pills and buttons with an explicit [shape] get 18dp rounded corners, both with a translucent
 * face and a thin gloss outline. Off-glass it is a stock [OutlinedButton] with the M3 outlined
 * shape unless the caller passes a shape.
 */
@Composable
fun GlassOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: androidx.compose.ui.graphics.Shape? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    val p = LocalPalette.current
    // Off glass, the caller's shape wins, else M3's outlined shape. Colors and border stay at the
    // OutlinedButton defaults.
    if (!p.glass) {
        val baseShape = shape ?: ButtonDefaults.outlinedShape
        OutlinedButton(onClick, modifier, enabled, shape = baseShape, contentPadding = contentPadding, content = content)
        return
    }
    // In glass the caller's shape value itself is never used. A non-null shape only selects 18dp
    // corners instead of a pill, since RoundedCornerShape(50) means 50 percent corners.
    val glassShape = if (shape != null) androidx.compose.foundation.shape.RoundedCornerShape(18.dp)
                     else androidx.compose.foundation.shape.RoundedCornerShape(50)
    // The face is white at low alpha over whatever lies beneath, with accentText as the content
    // color. The border reuses the gloss rim brush that panels use.
    OutlinedButton(onClick, modifier, enabled,
        shape = glassShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White.copy(alpha = if (p.dark) .10f else .58f),
            contentColor = p.accentText),
        border = androidx.compose.foundation.BorderStroke(1.dp, glassRim(p)),
        contentPadding = contentPadding, content = content)
}
