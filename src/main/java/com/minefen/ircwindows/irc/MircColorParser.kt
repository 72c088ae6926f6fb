/*
 * Turns mIRC-formatted chat text into a Compose AnnotatedString and pulls image links out of raw
 * text. parseMircToAnnotatedString walks the string once, holding toggle flags and optional
 * foreground and background colors. Each control character first flushes the pending run of plain
 * text with the style in effect before it, then changes that state, so the control characters
 * themselves never reach the output. Color codes index mircPalette through readColorDigits. After
 * styling, http and https links in the visible text get an underline tint and a "URL" string
 * annotation so callers can look them up by offset.
 */
package com.minefen.ircwindows.irc

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * Sixteen entries, indexed 0 through 15; readColorDigits clamps every index into that range, so
 * palette lookups stay in bounds.
 */
val mircPalette: List<Color> = listOf(
    Color(0xFFFFFFFF), Color(0xFF000000), Color(0xFF00007F), Color(0xFF009300),
    Color(0xFFFF0000), Color(0xFF7F0000), Color(0xFF9C009C), Color(0xFFFC7F00),
    Color(0xFFFFFF00), Color(0xFF00FC00), Color(0xFF00939C), Color(0xFF00FFFF),
    Color(0xFF0000FC), Color(0xFFFF00FF), Color(0xFF7F7F7F), Color(0xFFD2D2D2)
)

private val urlRegex = Regex("https?://\\S+")
private val urlColor = Color(0xFF4EA1FF)
private val imageUrlRegex = Regex("https?://[^\\s]+")
private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

/** Extracts direct image URLs from raw IRC text. */
fun extractImageUrls(text: String): List<String> = imageUrlRegex.findAll(text)
    .map { it.value }
    .filter { url ->
        val ext = url.substringBefore('?').substringBefore('#').substringAfterLast('.', "").lowercase()
        // Query and fragment are cut off before taking the extension, so "a.png?x=1" counts, while
        // a URL with no dot yields an empty extension and is dropped; the match ignores case.
        ext in imageExtensions
    }
    .toList()

fun parseMircToAnnotatedString(raw: String, baseColor: Color): AnnotatedString {
    val builder = AnnotatedString.Builder()
    var bold = false
    var underline = false
    var italic = false
    var reverse = false
    var fg: Color? = null
    var bg: Color? = null
    // Index in raw where the text not yet appended begins; every control branch moves it past the
    // code it consumed.
    var runStart = 0

    fun currentStyle(): SpanStyle {
        // Reverse swaps foreground and background. A missing foreground falls back to baseColor
        // and a missing background to the window's black, so reversed text stays readable.
        val effectiveFg = if (reverse) bg ?: Color.Black else fg ?: baseColor
        val effectiveBg = if (reverse) fg ?: baseColor else bg
        return SpanStyle(
            color = effectiveFg,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
            background = effectiveBg ?: Color.Unspecified,
            textDecoration = if (underline) TextDecoration.Underline else TextDecoration.None
        )
    }

    fun flush(endExclusive: Int) {
        if (endExclusive > runStart) {
            // pushStyle returns the stack depth and pop(pushed) returns to it, so this run's style
            // never spills into the next run, even if append throws.
            val pushed = builder.pushStyle(currentStyle())
            try {
                builder.append(raw.substring(runStart, endExclusive))
            } finally {
                builder.pop(pushed)
            }
        }
    }

    var i = 0
    while (i < raw.length) {
        val c = raw[i]
        when (c) {
            '\u0002' -> { // bold
                flush(i); bold = !bold; i++; runStart = i
            }
            '\u001F' -> { // underline
                flush(i); underline = !underline; i++; runStart = i
            }
            '\u001D' -> { // italic
                flush(i); italic = !italic; i++; runStart = i
            }
            '\u0016' -> { // reverse
                flush(i); reverse = !reverse; i++; runStart = i
            }
            '\u000F' -> { // reset
                flush(i); bold = false; underline = false; italic = false; reverse = false
                fg = null; bg = null; i++; runStart = i
            }
            '\u0003' -> { // color
                flush(i)
                i++
                val (fgIdx, fgEnd) = readColorDigits(raw, i)
                i = fgEnd
                if (fgIdx == null) {
                    // A bare color code with no digits clears both colors but leaves bold, italic,
                    // underline and reverse as they were.
                    fg = null; bg = null
                } else {
                    fg = mircPalette[fgIdx]
                    if (i < raw.length && raw[i] == ',') {
                        val (bgIdx, bgEnd) = readColorDigits(raw, i + 1)
                        if (bgIdx != null) {
                            bg = mircPalette[bgIdx]
                            i = bgEnd
                        }
                    }
                }
                runStart = i
            }
            else -> i++
        }
    }
    flush(raw.length)
    val parsed = builder.toAnnotatedString()

    // Overlay a clickable URL annotation + tint onto any http/https links found.
    val matches = urlRegex.findAll(parsed.text).toList()
    if (matches.isEmpty()) return parsed
    // Matches come from parsed.text, which has the control codes removed, so their ranges line up
    // with the built string; the link style is added on top of the existing run styles.
    val linkable = AnnotatedString.Builder(parsed)
    for (m in matches) {
        val start = m.range.first
        val end = m.range.last + 1
        linkable.addStyle(
            SpanStyle(color = urlColor, textDecoration = TextDecoration.Underline),
            start, end
        )
        linkable.addStringAnnotation("URL", m.value, start, end)
    }
    return linkable.toAnnotatedString()
}

/** Reads up to 2 digits starting at [startIdx]; returns (colorIndex or null, endIdx). */
private fun readColorDigits(raw: String, startIdx: Int): Pair<Int?, Int> {
    var idx = startIdx
    var num = ""
    while (idx < raw.length && num.length < 2 && raw[idx].isDigit()) {
        num += raw[idx]
        idx++
    }
    // With no digits the returned index is unchanged, so the caller consumes nothing.
    if (num.isEmpty()) return null to startIdx
    // At most two digits are read, so "123" gives 12 and leaves '3' as text; larger values such as
    // "99" clamp to 15.
    return num.toInt().coerceIn(0, 15) to idx
}
