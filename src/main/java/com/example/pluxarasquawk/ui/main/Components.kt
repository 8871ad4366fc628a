/*
 * Shared Compose pieces and text helpers for the squawk feed screen: a brand header, badges,
 * pills, attribution links, an empty state, and the time, impact and country helpers they use.
 * BrandHeader only reads FeedUiState and ReaderUiState to pick a status color, a status label and
 * the reader button's icon. Its one interaction goes out through onReaderClick. Every time helper
 * goes through parseInstant and formats in MARKET_ZONE, returning a fixed fallback string when
 * input is missing or unparsable. Links are filtered twice: externalHttpUrlOrNull decides whether
 * a link is drawn, and openExternal checks the scheme again before launching an ACTION_VIEW
 * intent.
 */
package com.example.pluxarasquawk.ui.main

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.pluxarasquawk.theme.CriticalImpact
import com.example.pluxarasquawk.theme.DeepNavy
import com.example.pluxarasquawk.theme.ElectricCyan
import com.example.pluxarasquawk.theme.HighImpact
import com.example.pluxarasquawk.theme.Hairline
import com.example.pluxarasquawk.theme.Ink
import com.example.pluxarasquawk.theme.InkFaint
import com.example.pluxarasquawk.theme.InkMuted
import com.example.pluxarasquawk.theme.MediumImpact
import com.example.pluxarasquawk.theme.Navy
import com.example.pluxarasquawk.theme.Positive
import com.example.pluxarasquawk.theme.SignalBlue
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Market and event times are always shown in this zone, whatever the device zone is, so a story
 * reads the same clock everywhere; it is internal so other files in the module can share it.
 */
internal val MARKET_ZONE: ZoneId = ZoneId.of("America/New_York")
/**
 * Locale.US keeps digits and day and month names the same on every device; the quoted 'ET' is
 * literal text, not a zone lookup.
 */
private val MARKET_TIME_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm:ss 'ET'", Locale.US)
private val EVENT_DATE_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)

/**
 * Stateless top bar: the brand mark and title on the left, a live status line under the title, and
 * a reader toggle on the right.
 */
@Composable
fun BrandHeader(
    feedState: FeedUiState,
    readerState: ReaderUiState,
    modifier: Modifier = Modifier,
    onReaderClick: () -> Unit,
) {
    Surface(
        color = DeepNavy.copy(alpha = 0.97f),
        shadowElevation = 8.dp,
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp)
                .padding(horizontal = 14.dp),
        ) {
            PluxaraMark(modifier = Modifier.size(42.dp))
            Spacer(Modifier.width(10.dp))
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "PLUXARA",
                        color = Ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.2.sp,
                    )
                    Text(
                        " / SQUAWK",
                        color = ElectricCyan,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.8.sp,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checks run in order, so loading wins over an error and an error wins over a
                    // delay; with error set and delayedSeconds 30, the dot is CriticalImpact, not
                    // MediumImpact.
                    val dotColor = when {
                        feedState.initialLoading -> InkFaint
                        feedState.error != null -> CriticalImpact
                        feedState.delayedSeconds > 0 -> MediumImpact
                        else -> Positive
                    }
                    StatusDot(color = dotColor)
                    Spacer(Modifier.width(5.dp))
                    // Follows the same order as the dot, but splits errors by whether cached items
                    // exist: an error with zero items reads OFFLINE, and with items it reads
                    // RECONNECTING · CACHED; delayedSeconds 150 gives "DELAYED 2m 30s" through
                    // shortDelay.
                    val status = when {
                        feedState.initialLoading -> "CONNECTING"
                        feedState.error != null && feedState.items.isEmpty() -> "OFFLINE"
                        feedState.error != null -> "RECONNECTING · CACHED"
                        feedState.delayedSeconds > 0 -> "DELAYED ${shortDelay(feedState.delayedSeconds)}"
                        else -> "LIVE FEED"
                    }
                    Text(status, color = InkMuted, style = MaterialTheme.typography.labelSmall)
                    // The story count is added only when items is non-empty, so an offline or
                    // still-loading feed shows no "0 stories".
                    if (feedState.items.isNotEmpty()) {
                        Text(
                            "  •  ${feedState.items.size} stories",
                            color = InkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // Fill and border brighten only while readerState.active is true; the icon tint below
            // follows the same flag.
            Surface(
                color = if (readerState.active) ElectricCyan.copy(alpha = 0.14f) else Navy,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(
                    1.dp,
                    if (readerState.active) ElectricCyan.copy(alpha = 0.60f) else Hairline,
                ),
            ) {
                // The icon and label come from the raw state string: "running" shows Pause,
                // "paused" or "stopped" shows PlayArrow, and any other value shows GraphicEq;
                // "stopped" and unknown states both get the "Start" description.
                IconButton(onClick = onReaderClick, modifier = Modifier.size(44.dp)) {
                    Icon(
                        imageVector = when (readerState.state) {
                            "running" -> Icons.Outlined.Pause
                            "paused", "stopped" -> Icons.Outlined.PlayArrow
                            else -> Icons.Outlined.GraphicEq
                        },
                        contentDescription = when (readerState.state) {
                            "running" -> "Pause headline reader"
                            "paused" -> "Resume headline reader"
                            else -> "Start headline reader"
                        },
                        tint = if (readerState.active) ElectricCyan else InkMuted,
                    )
                }
            }
        }
    }
}

/**
 * Every coordinate is a fraction of the canvas size, so the logo scales with whatever size the
 * caller passes, such as 42.dp in BrandHeader.
 */
@Composable
fun PluxaraMark(modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Brush.linearGradient(listOf(Navy, DeepNavy))),
    ) {
        // Stroke widths and the corner radius scale with width only, so a non-square canvas keeps
        // line thickness tied to its width.
        val w = size.width
        drawRoundRect(
            brush = Brush.linearGradient(
                listOf(SignalBlue.copy(alpha = 0.38f), Color.Transparent),
            ),
            cornerRadius = CornerRadius(w * 0.24f, w * 0.24f),
        )
        // Open outline: a left stem up from 76% height, a bar across the top, a cubic bowl curving
        // back to 58% height, then left to 43% width and down to the bottom again.
        val letter = Path().apply {
            moveTo(size.width * 0.31f, size.height * 0.76f)
            lineTo(size.width * 0.31f, size.height * 0.25f)
            lineTo(size.width * 0.57f, size.height * 0.25f)
            cubicTo(
                size.width * 0.80f, size.height * 0.25f,
                size.width * 0.82f, size.height * 0.56f,
                size.width * 0.58f, size.height * 0.58f,
            )
            lineTo(size.width * 0.43f, size.height * 0.58f)
            lineTo(size.width * 0.43f, size.height * 0.76f)
        }
        drawPath(
            path = letter,
            brush = Brush.linearGradient(listOf(ElectricCyan, SignalBlue)),
            style = Stroke(width = w * 0.105f, cap = StrokeCap.Square),
        )
        // Two short horizontal strokes to the left of the stem, at 40% and 54% height; the lower
        // one starts further left, so it is longer.
        drawLine(
            ElectricCyan,
            Offset(size.width * 0.13f, size.height * 0.40f),
            Offset(size.width * 0.29f, size.height * 0.40f),
            strokeWidth = w * 0.055f,
            cap = StrokeCap.Round,
        )
        drawLine(
            SignalBlue,
            Offset(size.width * 0.08f, size.height * 0.54f),
            Offset(size.width * 0.29f, size.height * 0.54f),
            strokeWidth = w * 0.055f,
            cap = StrokeCap.Round,
        )
        // Small translucent dot near the top-right corner, sized from width like the strokes.
        drawCircle(
            ElectricCyan.copy(alpha = 0.75f),
            radius = w * 0.035f,
            center = Offset(size.width * 0.87f, size.height * 0.19f),
        )
    }
}

/**
 * The title column takes all remaining width through weight(1f), so trailing content sits flush at
 * the right edge; an eyebrow, when given, is uppercased above the title.
 */
@Composable
fun SectionHeading(
    title: String,
    eyebrow: String? = null,
    trailing: @Composable (() -> Unit)? = null,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            if (eyebrow != null) {
                Text(
                    eyebrow.uppercase(),
                    color = ElectricCyan,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(2.dp))
            }
            Text(title, color = Ink, style = MaterialTheme.typography.headlineSmall)
        }
        trailing?.invoke()
    }
}

/**
 * Color and word both come from the same impact thresholds. Value 4 with prefix "US" reads "US
 * HIGH"; a null prefix is dropped by listOfNotNull, so no leading space appears.
 */
@Composable
fun ImpactBadge(value: Int, prefix: String? = null, compact: Boolean = false) {
    val color = impactColor(value)
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(color.copy(alpha = 0.13f))
            .border(1.dp, color.copy(alpha = 0.42f), RoundedCornerShape(7.dp))
            .padding(
                horizontal = if (compact) 6.dp else 8.dp,
                vertical = 4.dp,
            ),
    ) {
        Text(
            text = listOfNotNull(prefix, impactName(value)).joinToString(" ").uppercase(),
            color = color,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/**
 * Single line with ellipsis; accent switches the text, fill and border to the SignalBlue family.
 */
@Composable
fun TagPill(text: String, accent: Boolean = false) {
    Text(
        text = text,
        color = if (accent) Color(0xFF9EC6FF) else InkMuted,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (accent) SignalBlue.copy(alpha = 0.18f) else Navy)
            .border(
                1.dp,
                if (accent) SignalBlue.copy(alpha = 0.45f) else Hairline.copy(alpha = 0.80f),
                RoundedCornerShape(6.dp),
            )
            .padding(horizontal = 7.dp, vertical = 3.dp),
    )
}

/**
 * Renders nothing when the source is blank and neither URL is an http or https link.
 */
@Composable
fun OfficialSourceAttribution(
    source: String?,
    sourceUrl: String?,
    calendarUrl: String? = null,
    modifier: Modifier = Modifier,
) {
    // The source name is trimmed and treated as absent when empty; both URLs must pass
    // externalHttpUrlOrNull, so other schemes are dropped here rather than shown as dead links.
    val cleanSource = source?.trim()?.takeIf(String::isNotEmpty)
    val sourceHref = externalHttpUrlOrNull(sourceUrl)
    val calendarHref = externalHttpUrlOrNull(calendarUrl)
    if (cleanSource == null && sourceHref == null && calendarHref == null) return
    val context = LocalContext.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        modifier = modifier.fillMaxWidth(),
    ) {
        // A named source gets a "SOURCE" label and is clickable only if sourceHref exists; weight
        // with fill = false lets a long name shrink and ellipsize instead of pushing the calendar
        // link off the row.
        if (cleanSource != null) {
            Text("SOURCE", color = InkFaint, style = MaterialTheme.typography.labelSmall)
            AttributionLink(
                label = cleanSource,
                url = sourceHref,
                onOpen = { openExternal(context, it) },
                modifier = Modifier.weight(1f, fill = false),
            )
        } else {
            // With no name but a valid URL, a generic "Source" link is shown.
            if (sourceHref != null) {
                AttributionLink(
                    label = "Source",
                    url = sourceHref,
                    onOpen = { openExternal(context, it) },
                    modifier = Modifier.weight(1f, fill = false),
                )
            } else {
                // With neither name nor source URL, this spacer pushes a calendar link to the
                // right edge.
                Spacer(Modifier.weight(1f))
            }
        }
        if (calendarHref != null) {
            AttributionLink(
                label = "Calendar",
                url = calendarHref,
                onOpen = { openExternal(context, it) },
            )
        }
    }
}

/**
 * Click handling and the open-in-new icon are attached only when url is non-null, so a plain label
 * stays inert and is drawn in InkMuted instead of ElectricCyan.
 */
@Composable
private fun AttributionLink(
    label: String,
    url: String?,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .then(
                if (url != null) Modifier.clickable { onOpen(url) } else Modifier,
            )
            .padding(horizontal = 3.dp, vertical = 3.dp),
    ) {
        Text(
            label,
            color = if (url != null) ElectricCyan else InkMuted,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (url != null) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.OpenInNew,
                contentDescription = "Open $label source",
                tint = ElectricCyan,
                modifier = Modifier.size(12.dp),
            )
        }
    }
}

/**
 * Fixed 7.dp circle; callers set the color, as BrandHeader does from feed state.
 */
@Composable
fun StatusDot(color: Color, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(7.dp)
            .clip(CircleShape)
            .background(color),
    )
}

/**
 * The empty bordered circle above the text is purely decorative; the Surface has no content.
 */
@Composable
fun EmptyState(title: String, detail: String, modifier: Modifier = Modifier) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp, vertical = 50.dp),
    ) {
        Surface(
            modifier = Modifier.size(58.dp),
            shape = CircleShape,
            color = ElectricCyan.copy(alpha = 0.08f),
            border = BorderStroke(1.dp, ElectricCyan.copy(alpha = 0.25f)),
        ) {}
        Spacer(Modifier.height(14.dp))
        Text(title, color = Ink, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            detail,
            color = InkMuted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Thresholds use >=, so values above 5 stay Critical, and anything below 3, including zero and
 * negatives, falls to InkFaint.
 */
fun impactColor(value: Int): Color = when {
    value >= 5 -> CriticalImpact
    value >= 4 -> HighImpact
    value >= 3 -> MediumImpact
    else -> InkFaint
}

/**
 * Uses the same cutoffs as impactColor, so a badge's word and color always match.
 */
fun impactName(value: Int): String = when {
    value >= 5 -> "Critical"
    value >= 4 -> "High"
    value >= 3 -> "Medium"
    else -> "Normal"
}

/**
 * 45 gives "45s", 120 gives "2m", and 150 gives "2m 30s"; whole minutes drop the seconds part.
 */
fun shortDelay(seconds: Int): String = when {
    seconds < 60 -> "${seconds}s"
    seconds % 60 == 0 -> "${seconds / 60}m"
    else -> "${seconds / 60}m ${seconds % 60}s"
}

/**
 * Null or blank input returns null. If Instant.parse throws, it falls back to ZonedDateTime.parse,
 * the broader zoned ISO form; a failure there is swallowed by runCatching and also yields null.
 */
fun parseInstant(value: String?): Instant? = value?.takeIf { it.isNotBlank() }?.let {
    try {
        Instant.parse(it)
    } catch (_: DateTimeParseException) {
        runCatching { ZonedDateTime.parse(it).toInstant() }.getOrNull()
    }
}

/**
 * Unparsable input shows the "--:--:--" placeholder instead of throwing.
 */
fun marketTime(value: String?): String =
    parseInstant(value)?.atZone(MARKET_ZONE)?.format(MARKET_TIME_FORMAT) ?: "--:--:--"

/**
 * Same parse and zone path as marketTime, but shows a weekday and date, or "Date pending" when
 * there is no usable time.
 */
fun eventDate(value: String?): String =
    parseInstant(value)?.atZone(MARKET_ZONE)?.format(EVENT_DATE_FORMAT) ?: "Date pending"

/**
 * A missing or unparsable time reads "now". Future times clamp to zero and read "0s ago". Units
 * truncate: 5400 seconds gives "1h ago", not 1.5h.
 */
fun ageLabel(value: String?, now: Instant = Instant.now()): String {
    val then = parseInstant(value) ?: return "now"
    val seconds = Duration.between(then, now).seconds.coerceAtLeast(0)
    return when {
        seconds < 60 -> "${seconds}s ago"
        seconds < 3600 -> "${seconds / 60}m ago"
        seconds < 86_400 -> "${seconds / 3600}h ago"
        else -> "${seconds / 86_400}d ago"
    }
}

/**
 * The sign of delta picks the direction: positive means the target is still ahead. Within 60
 * seconds either side, it gives "Due now" or "Released". Otherwise, delta -9000 gives absSeconds
 * 9000, which is "2h 30m", so the result is "2h 30m ago". An unparsable target gives an empty
 * string.
 */
fun countdownLabel(value: String?, now: Instant = Instant.now()): String {
    val target = parseInstant(value) ?: return ""
    val delta = Duration.between(now, target).seconds
    if (kotlin.math.abs(delta) < 60) return if (delta >= 0) "Due now" else "Released"
    val absSeconds = kotlin.math.abs(delta)
    val text = when {
        absSeconds < 3600 -> "${absSeconds / 60}m"
        absSeconds < 86_400 -> "${absSeconds / 3600}h ${(absSeconds % 3600) / 60}m"
        else -> "${absSeconds / 86_400}d ${(absSeconds % 86_400) / 3600}h"
    }
    return if (delta < 0) "$text ago" else "in $text"
}

/**
 * Each uppercase letter is shifted into the regional indicator block, so "US" becomes U+1F1FA
 * U+1F1F8, which platforms render as one flag. Codes with any non A–Z character fall back to the
 * globe.
 */
fun countryFlag(country: String?): String {
    val code = countryCode(country) ?: return "🌐"
    if (!code.all { it in 'A'..'Z' }) return "🌐"
    // Regional indicator symbols start at U+1F1E6 for 'A'.
    val base = 0x1F1E6 - 'A'.code
    return code.map { String(Character.toChars(base + it.code)) }.joinToString("")
}

/**
 * Known names and aliases map to fixed codes, with "uk" going to GB. Any other input is uppercased
 * and kept only if it is exactly two characters: "de" gives "DE" and "Spain" gives null.
 */
fun countryCode(country: String?): String? =
    when (country?.trim()?.lowercase()) {
        "united states", "us", "usa" -> "US"
        "united kingdom", "uk" -> "GB"
        "eu", "euro area", "eurozone" -> "EU"
        "canada" -> "CA"
        "japan" -> "JP"
        "australia" -> "AU"
        "china" -> "CN"
        "germany" -> "DE"
        "france" -> "FR"
        else -> country?.trim()?.uppercase()?.takeIf { it.length == 2 }
    }

/**
 * Returns false, without throwing, for an unparsable URL, any scheme other than lowercase http or
 * https, or no app able to handle VIEW. FLAG_ACTIVITY_NEW_TASK lets the launch work when context
 * is not an Activity.
 */
fun openExternal(context: Context, rawUrl: String): Boolean {
    val uri = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return false
    if (uri.scheme != "https" && uri.scheme != "http") return false
    return try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

/**
 * Returns the trimmed original string, not a rebuilt one. Blank input and non-http schemes both
 * return null, so callers can treat null as "show no link".
 */
private fun externalHttpUrlOrNull(rawUrl: String?): String? {
    val clean = rawUrl?.trim()?.takeIf(String::isNotEmpty) ?: return null
    val uri = runCatching { Uri.parse(clean) }.getOrNull() ?: return null
    return clean.takeIf { uri.scheme == "https" || uri.scheme == "http" }
}

/**
 * Centered wave glyph tinted electric cyan.
 */
internal val WaveGlyph: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // The null contentDescription makes screen readers skip this icon as decoration.
        Icon(
            imageVector = Icons.Outlined.GraphicEq,
            contentDescription = null,
            tint = ElectricCyan
        )
    }
}
