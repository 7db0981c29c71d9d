/*
 * Builds the app's navigation chrome: the tab lists, a bottom bar, an in-map switch and drop-down
 * for the map-led destinations, two segmented hubs, and the report wizard's step row and event
 * tiles. The string lists drive all of it. Each composable loops over a list, compares each entry
 * with the caller's selected value to style it, and hands the tapped entry or index back through
 * onPick, so selection state stays with the caller except inside the two hubs. Icons are built
 * once into NAV_ICONS and looked up by tab name. BottomNav and InteractiveSwitch also write their
 * on-screen bounds into TourTargets.rects under string keys.
 */
package net.cydaria.wx

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** All top-level destinations of the app. */
val NAV_TABS = listOf(
    "Map", "My Weather", "Severe", "Alerts", "Places", "Report", "More"
)

// The map-led destinations that the in-map switch swaps between.
val INTERACTIVE = listOf("Map", "My Weather", "Severe")

/**
 * Bottom-bar tabs in display order. "Interactive" is not one of NAV_TABS; it stands for the whole
 * INTERACTIVE group. Every entry must also be a key of NAV_ICONS, because BottomNav looks icons up
 * with getValue, which throws for a missing key.
 */
val NAV_BAR = listOf("Interactive", "Alerts", "Places", "Report", "More")

// Colours shared by the bottom bar and the in-map controls.
private val NavInk = Color(0xFFE4EAF0)     // unselected text in the drop-down menu
private val NavMuted = Color(0xFF93A1B0)   // unselected labels
private val NavSel = Color(0xFF16344D)     // selected-pill fill
private val NavSelInk = Color(0xFFBFE0F6)  // selected-pill text
private val NavRed = Color(0xFFE5484D)     // Severe fills and the alert badge
private val NavSevere = Color(0xFFE58A88)  // Severe as text

// Builds a 24dp stroke-only icon from one or more SVG path strings.
private fun strokeIcon(
    name: String,
    vararg paths: String,
): ImageVector {
    // Viewport and default size are both 24, so path coordinates map one to one onto dp.
    val b = ImageVector.Builder( name, 24.dp, 24.dp, 24f, 24f)
    // Each path string becomes its own stroked path in the same vector. No fill is set, so only
    // outlines are drawn. The black stroke is replaced by the tint when the vector is shown
    // through Icon with a tint.
    for (d in paths) {
        b.addPath(
            pathData = addPathNodes( d),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
    }
    return b.build()
}

/**
 * Built once when the file's top-level values are first initialised, not on each recomposition.
 */
private val NAV_ICONS: Map<String, ImageVector> = mapOf(
    "Interactive" to strokeIcon(
        "map",
        "M9 4L3 6v14l6-2 6 2 6-2V4l-6 2-6-2z", "M9 4v14M15 6v14"
    ),
    "Severe" to strokeIcon(
        "severe",
        "M12 3l10 18H2L12 3z", "M12 10v5M12 18v0.5"
    ),
    "Alerts" to strokeIcon(
        "alerts",
        "M6 8a6 6 0 0 1 12 0c0 7 3 9 3 9H3s3-2 3-9", "M10.3 21a1.9 1.9 0 0 0 3.4 0"
    ),
    "Places" to strokeIcon(
        "places",
        "M12 21s7-6.2 7-12a7 7 0 0 0-14 0c0 5.8 7 12 7 12z", "M14.5 9a2.5 2.5 0 1 1-5 0a2.5 2.5 0 1 1 5 0"
    ),
    "Report" to strokeIcon(
        "report",
        "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0", "M12 7v10M7 12h10"
    ),
    "More" to strokeIcon(
        "more",
        "M4 7h16M4 12h16M4 17h16"
    )
)

/** The weather event types a user can report. */
val REPORT_TYPES = listOf(
    "Thunderstorm", "Hail", "Damaging wind", "Heavy rain / flooding",
    "Tornado / funnel", "Lightning", "Showers only"
)

/**
 * Correction reports, each as (type, label, description).
 */
val REPORT_FIX = listOf(
    Triple(
        "Clear here - radar shows rain", "Dry here, but the app or radar said rain",
        "Rain was on the radar or an alert said it was coming, but none fell here"
    ),
    Triple(
        "Nothing developed", "Storm alert, but no storm formed",
        "We warned a storm might form nearby, but none did"
    )
)

/**
 * The bottom navigation bar. "Interactive" stands for all map-led destinations; Alerts carries a
 * badge with the number of places on alert.
 */
@Composable
fun BottomNav(
    selected: String,
    alertCount: Int,
    /** Fades the tabs to a lower opacity. */
    dimmed: Boolean,
    /** Uses a translucent instead of an opaque background. */
    translucent: Boolean = false,
    /** Fades the whole bar out. */
    hidden: Boolean = false,
    /** Called when the hidden bar is tapped. */
    onMenu: ((() -> Unit)?) = null,
    onPick: (String) -> Unit,
) {
    // Each animation runs over 600 ms whenever its flag changes. For example, dimmed going true
    // moves fade from 1 to 0.35. fade is applied per tab, so the bar background stays opaque while
    // the tabs dim.
    val fade by animateFloatAsState(if (dimmed) 0.35f else 1f, tween(600), label = "navFade")
    // hide is applied to the whole Box, so the background fades together with the tabs.
    val hide by animateFloatAsState(if (hidden) 0f else 1f, tween(600), label = "navHide")
    // A Box is used so the tap overlay declared after the Row can stack over it at the same size.
    Box(Modifier.fillMaxWidth().alpha(hide), contentAlignment = Alignment.TopStart) {
        // The background comes before navigationBarsPadding, so the colour extends under the
        // system navigation bar while the tabs sit above it.
        Row(
            Modifier.fillMaxWidth()
                .background(if (translucent) Color(0x8C000000) else Color(0xFF000000))
                .navigationBarsPadding()
                .padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            for (t in NAV_BAR) {
                // The Interactive tab counts as selected for any INTERACTIVE destination. For
                // example, selected = "Severe" highlights Interactive.
                val sel = t == selected || (t == "Interactive" && selected in INTERACTIVE)
                // The icon tint and the label share this colour, so both change together on
                // selection.
                val fg =
                    if (sel && t == "Severe") Color(0xFFFFB4A9) else
                        if (sel) NavSelInk else if (t == "Severe") NavSevere else NavMuted
                // For example, alertCount 3 gives "Alerts, 3 of my places on alert". Zero or a
                // negative count falls back to the plain tab name.
                val spoken = if (t == "Alerts" && alertCount > 0) "Alerts, $alertCount of my places on alert" else t
                // weight(1f) gives every tab an equal share of the row. Bounds are recorded as
                // "tab:" plus the tab name, before alpha and clip are applied. The spoken text is
                // attached here, and the icon passes a null description so it adds none of its
                // own.
                Column(
                    Modifier.weight(1f)
                        .onGloballyPositioned { TourTargets.rects["tab:$t"] = it.boundsInRoot() }
                        .alpha(fade)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (sel) (if (t == "Severe") NavRed.copy(alpha = 0.18f) else NavSel) else Color.Transparent)
                        .semantics(mergeDescendants = false) { contentDescription = spoken }
                        .padding(0.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The 56 dp minimum height keeps a full-height touch target. For the map tab,
                    // onPick receives "Interactive", not a specific destination, so the caller
                    // decides which one to show.
                    TextButton(
                        onClick = { onPick(t) },
                        modifier =
                            Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Box {
                                Icon(
                                    NAV_ICONS.getValue(t),
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = fg
                                )
                                // Count badge on the Alerts icon, capped at "9+".
                                if (t == "Alerts" && alertCount > 0) {
                                    // The offset moves the badge 9 dp right and 5 dp up so it sits
                                    // over the icon's top-right corner instead of covering its
                                    // centre.
                                    Box(
                                        Modifier.align(Alignment.TopEnd).offset(9.dp, (-5).dp)
                                            .clip(RoundedCornerShape(9.dp))
                                            .background(NavRed)
                                            .padding(horizontal = 5.dp, vertical = 1.dp),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        // For example, 4 shows "4" and 12 shows "9+", which keeps
                                        // the badge narrow.
                                        Text(
                                            text = if (alertCount > 9) "9+" else "$alertCount",
                                            color = Color.White,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(3.dp))
                            // Overflow is Clip with a single line, so a label too wide for its tab
                            // is cut at the edge instead of wrapping or ending in an ellipsis.
                            Text(
                                text = t,
                                color = fg,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Clip,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
        // While hidden, a full-size overlay takes taps and opens the menu.
        if (hidden) {
            // remember keeps the same interaction source across recompositions while the bar stays
            // hidden. The null indication passed below means taps show no ripple.
            val s = remember { MutableInteractionSource() }
            // Declared after the Row, so it is drawn above it and gets taps first, which blocks
            // the faded tabs. matchParentSize takes the Row's size without changing the Box's
            // measured size. If onMenu is null, taps are absorbed and nothing happens.
            Box(
                Modifier.matchParentSize()
                    .clickable(
                        s,
                        null
                    ) { onMenu?.invoke() }
                    .semantics(
                        mergeDescendants = false
                    ) { contentDescription = "Show the menu" }
            )
        }
    }
}

/**
 * The in-map switch between the [INTERACTIVE] destinations.
 */
@Composable
fun InteractiveSwitch(
    selected: String,
    /** Draws translucently below the status bar and display cutout instead of on an opaque bar. */
    overStatusBar: Boolean = false,
    /** Fades the switch out; once fully faded nothing is drawn. */
    hidden: Boolean = false,
    onPick: (String) -> Unit
) {
    // Runs over 600 ms in both directions. While fading out, the switch is still composed and
    // still takes taps.
    val fade by animateFloatAsState(if (hidden) 0f else 1f, tween(600), label = "switchFade")
    // Only after the fade reaches exactly zero does the switch leave composition, so it then takes
    // no space and no taps. Showing it again recomposes it and fades back in from zero.
    if (hidden && fade == 0f) return
    // In the overlay case the switch is inset below the display cutout and the status bar, so it
    // never sits under system UI. It also draws no bar background of its own.
    val barModifier = if (overStatusBar) {
        Modifier.fillMaxWidth().alpha(fade).windowInsetsPadding(WindowInsets.displayCutout)
            .statusBarsPadding()
    } else {
        Modifier.fillMaxWidth().alpha(fade).background(Color(0xFF000000))
    }
    Row(
        barModifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Bounds are recorded under "switch". The translucent fill and border are used over the
        // status bar, and opaque ones otherwise.
        Row(
            Modifier.onGloballyPositioned { TourTargets.rects["switch"] = it.boundsInRoot() }
                .clip(RoundedCornerShape(14.dp))
                .background(if (overStatusBar) Color(0x66000000) else Color(0xFF0B0D10))
                .border(
                    1.dp,
                    if (overStatusBar) Color(0x33FFFFFF) else Color(0xFF1F262E),
                    RoundedCornerShape(14.dp)
                )
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Unlike BottomNav, selection here is an exact match, so selected values outside
            // INTERACTIVE leave every segment unselected.
            for (t in INTERACTIVE) {
                val sel = t == selected
                val sev = t == "Severe"
                Box(
                    Modifier.clip(RoundedCornerShape(10.dp))
                        .background(
                            if (sel) {
                                // Severe uses a tinted red fill when selected, and the other
                                // destinations use NavSel.
                                if (sev) NavRed.copy(alpha = 0.22f) else NavSel
                            } else Color.Transparent
                        )
                        .clickable { onPick(t) }
                        .semantics(mergeDescendants = false) {
                            // For example, "Map, selected" for the current segment, or just
                            // "Severe" otherwise.
                            contentDescription = t + (if (sel) ", selected" else "")
                        }
                        .padding(horizontal = 16.dp, vertical = 9.dp)
                ) {
                    Text(
                        t,
                        color = if (sel && sev) Color(0xFFFFB4A9) else if (sel) NavSelInk else NavMuted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/** A drop-down list of the [INTERACTIVE] destinations. */
@Composable
fun InteractiveMenu(selected: String, modifier: Modifier, onPick: (String) -> Unit) {
    // The caller's modifier comes first, so its placement and size apply before the 200 dp minimum
    // width, clip and border.
    Column(
        modifier.widthIn(min = 200.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF0B0D10))
            .border(1.dp, Color(0xFF1F262E), RoundedCornerShape(16.dp))
            .padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each row is one INTERACTIVE destination. A tap reports its name and leaves closing the
        // menu to the caller.
        for (t in INTERACTIVE) {
            val sel = t == selected
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(if (sel) NavSel else Color.Transparent)
                    .clickable { onPick(t) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The selected row uses NavSelInk. Among unselected rows, Severe keeps its warning
                // colour and the rest use NavInk.
                Text(
                    t,
                    color = if (sel) NavSelInk else if (t == "Severe") NavSevere else NavInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

// Report hub: a two-segment control switching between the report form and the reported list.
@Composable
fun ReportHub(report: @Composable () -> Unit, reported: @Composable () -> Unit) {
    // rememberSaveable keeps the chosen segment across recreation such as rotation. It starts at
    // 0, the report form.
    var p by rememberSaveable { mutableIntStateOf(0) }
    Column(
        Modifier.fillMaxSize().underBars(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Segmented reports the tapped index, which is written straight into p and triggers
        // recomposition.
        Segmented(listOf("Report weather", "Reported weather"), p) { p = it }
        // weight(1f) gives the active page all the height left under the control. Any index other
        // than 0 shows the reported list.
        Box(
            Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) { if (p == 0) report() else reported() }
    }
}

/*
 * More hub: settings alone, or with approvals enabled a two-segment control between settings and
 * sign-up approvals.
 */
@Composable
fun MoreHub(approvalsEnabled: Boolean, settings: @Composable () -> Unit, approvals: @Composable () -> Unit) {
    // With approvals off, settings fill the hub with no control above them, and no segment state
    // is remembered.
    if (!approvalsEnabled) {
        settings()
        return
    }
    // This state exists only while approvals are enabled, so turning them off and on again starts
    // back at settings.
    var p by rememberSaveable { mutableIntStateOf(0) }
    Column(
        Modifier.fillMaxSize().underBars(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Index 0 is App Settings and index 1 is Sign-up approvals, matching the branch below.
        Segmented(listOf("App Settings", "Sign-up approvals"), p) { p = it }
        Box(
            Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The hub sits below the bars already; its pages pin to the control instead.
            CompositionLocalProvider(LocalTopInset provides 0.dp) { if (p == 0) settings() else approvals() }
        }
    }
}

// A segmented control; reports the index of the tapped segment.
@Composable
private fun Segmented(
    labels: List<String>,
    selected: Int,
    onPick: (Int) -> Unit
) {
    // Colours come from the current palette, so the control follows whatever palette is provided
    // above it.
    val c = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(12.dp)).background(c.surfaceAlt).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Labels are shown in list order, and their position is the index passed to onPick. A
        // selected value outside the list's range leaves every segment unselected.
        labels.forEachIndexed { i, l ->
            val sel = i == selected
            // weight(1f) makes all segments equal width whatever their text. The 44 dp minimum
            // height keeps each one easy to tap.
            TextButton(
                onClick = { onPick(i) },
                modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                shape = RoundedCornerShape(9.dp),
                colors = ButtonDefaults.textButtonColors(
                    containerColor = if (sel) osdBlue else Color.Transparent,
                    contentColor = if (sel) Color.White else c.muted
                )
            ) { Text(l, fontWeight = FontWeight.SemiBold, maxLines = 1) }
        }
    }
}

// Display label for a report type; correction types map to their label, others stay as they are.
fun reportLabel(type: String): String =
    when (type) {
        "Nothing arrived" -> REPORT_FIX[0].second
        else -> REPORT_FIX.firstOrNull { it.first == type }?.second ?: type
    }

// Step indicator of the report wizard; tapping a step reports its number.
@Composable
fun ReportSteps(
    step: Int, /* 1..3: What / Where / Details */
    onPick: (Int) -> Unit
) {
    // Uses the same palette lookup as Segmented, so the two controls share surface and text
    // colours.
    val c = LocalPalette.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The labels fix the wizard at three steps. Step numbers are 1-based, one more than the
        // list index.
        listOf("1 What", "2 Where", "3 Details").forEachIndexed { i, t ->
            val s = i + 1
            // A step outside 1..3 leaves no step highlighted.
            val here = s == step
            // Each step reports its number when tapped, so the caller decides whether jumping is
            // allowed. For example, with step 2, step 1 uses ink as already passed, step 2 is
            // filled, and step 3 is muted.
            TextButton(
                onClick = { onPick(s) },
                modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.textButtonColors(
                    containerColor = if (here) osdBlue else c.surfaceAlt,
                    contentColor = if (here) Color.White else if (s < step) c.ink else c.muted
                )
            ) { Text(t, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
        }
    }
}

/**
 * A grid of selectable event tiles. [labels] overrides the shown title per type; when [notes] has
 * entries, tiles go one per row and show the note under the title, otherwise two per row.
 */
@Composable
fun EventTiles(
    types: List<String>,
    selected: String,
    labels: Map<String, String> = emptyMap(),
    notes: Map<String, String> = emptyMap(),
    /** Draws unselected tile borders in the muted colour instead of the outline colour. */
    emphasized: Boolean = false,
    onPick: (String) -> Unit
) {
    // The palette supplies the surface, outline, muted and ink colours used below.
    val c = LocalPalette.current
    // Any non-empty notes map switches every tile to full width, even tiles whose type has no
    // note.
    val cols = if (notes.isEmpty()) 2 else 1
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // chunked splits types into rows of cols entries. For example, 7 types in two columns give
        // three full rows and a last row of one. An empty list draws nothing.
        types.chunked(cols).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Selection is an exact match on the type string, so at most the tiles equal to
                // selected are highlighted.
                for (t in row) {
                    val sel = t == selected
                    // Tiles share their row by weight and are at least 64 dp tall. The selected
                    // tile gets a tinted fill and a 2 dp border. The clickable is marked with the
                    // Button role for accessibility services.
                    Box(
                        Modifier.weight(1f)
                            .heightIn(min = 64.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (sel) osdBlue.copy(alpha = 0.22f) else c.surface)
                            .border(
                                width = if (sel) 2.dp else 1.dp,
                                color = if (sel) osdBlue else if (emphasized) c.muted else c.outline,
                                shape =
                                    RoundedCornerShape(
                                        14.dp
                                    )
                            )
                            .clickable(role = Role.Button) { onPick(t) }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The label for a type wins when present. Otherwise the raw type
                            // string is shown.
                            Text(
                                labels[t] ?: t,
                                color = c.ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            // The note line appears only for types present in notes, in the muted
                            // colour under the title.
                            notes[t]?.let {
                                Text(
                                    it,
                                    color = c.muted,
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp
                                )
                            }
                        }
                    }
                }
                // Keeps a short last row's tiles at the same width as full rows.
                if (row.size < cols) Spacer(Modifier.weight(1f))
            }
        }
    }
}
