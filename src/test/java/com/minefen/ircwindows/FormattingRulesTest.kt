/*
 * Checks the text rules directly, with no connection: how mIRC control codes turn into spans of an
 * AnnotatedString, which URLs are annotated or picked out as images, and when a line counts as a
 * mention of a nick.
 */
package com.minefen.ircwindows

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.minefen.ircwindows.irc.extractImageUrls
import com.minefen.ircwindows.irc.mircPalette
import com.minefen.ircwindows.irc.parseMircToAnnotatedString
import com.minefen.ircwindows.ui.isMention
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FormattingRulesTest {
    private val base = Color.White
    /**
     * Returns the span that starts at index and throws NoSuchElementException if none starts
     * there.
     */
    private fun AnnotatedString.styleAt(index: Int): SpanStyle = spanStyles.first { it.start == index }.item

    @Test fun controlCodesToggleStylesAndResetClearsThem() {
        // Each control pair wraps one letter. Letters 0 to 5 are bold, underlined, italic,
        // reversed colour 4, colour 4 on 1, and plain text after the reset code.
        val s = parseMircToAnnotatedString("\u0002b\u0002\u001Fu\u001F\u001Di\u001D\u000304\u0016r\u0016\u000304,01c\u000Fn", base)
        assertEquals("buircn", s.text)
        assertEquals(FontWeight.Bold, s.styleAt(0).fontWeight)
        assertEquals(TextDecoration.Underline, s.styleAt(1).textDecoration)
        assertEquals(FontStyle.Italic, s.styleAt(2).fontStyle)
        // Reverse swaps the colours; the missing background is the window's black.
        assertEquals(Color.Black to mircPalette[4], s.styleAt(3).color to s.styleAt(3).background)
        assertEquals(mircPalette[4] to mircPalette[1], s.styleAt(4).color to s.styleAt(4).background)
        assertEquals(SpanStyle(color = base, fontWeight = FontWeight.Normal, fontStyle = FontStyle.Normal,
            background = Color.Unspecified, textDecoration = TextDecoration.None), s.styleAt(5))
    }

    @Test fun colourCodesReadAtMostTwoDigits() {
        // 42 is read as two digits and, being past the palette, gives its last entry. In "123"
        // only "12" is taken as the colour and "3" stays as text.
        assertEquals(mircPalette[15], parseMircToAnnotatedString("\u000342x", base).styleAt(0).color)
        parseMircToAnnotatedString("\u0003123", base).let { assertEquals("3", it.text); assertEquals(mircPalette[12], it.styleAt(0).color) }
        // A comma with no digit after it stays as text and sets no background. A bare colour code
        // then resets the colour to base.
        parseMircToAnnotatedString("\u00034,x", base).let { assertEquals(",x", it.text); assertEquals(Color.Unspecified, it.styleAt(0).background) }
        parseMircToAnnotatedString("\u00034a\u0003b", base).let { assertEquals(base, it.styleAt(1).color) }
    }

    @Test fun linksAreAnnotatedAndImageUrlsFound() {
        val s = parseMircToAnnotatedString("see \u0002http://a.org/x\u0002 now", base)
        assertEquals(listOf("http://a.org/x"), s.getStringAnnotations("URL", 4, 4).map { it.item })
        assertTrue(s.getStringAnnotations("URL", 0, 3).isEmpty())
        // Extensions match in any case and may be followed by a query or fragment, but they must
        // end the path, so .txt and a path segment named png are skipped.
        assertEquals(listOf("http://x.org/p.PNG?s=1", "https://z.org/r.jpg#f"),
            extractImageUrls("a http://x.org/p.PNG?s=1 https://y.org/q.txt https://z.org/r.jpg#f http://w.org/png"))
    }

    @Test fun mentionIsAWholeWordInAnyCase() {
        assertTrue(isMention("Bob", "hi bob!"))
        assertFalse(isMention("bob", "bobby is here"))
        assertTrue(isMention("a|b", "ping a|b now"))
        assertFalse(isMention("a|b", "just a here"))
        assertFalse(isMention(null, "bob"))
    }
}
