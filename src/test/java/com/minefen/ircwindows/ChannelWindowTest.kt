/*
 * Drives ChannelWindowActivity against a ScriptedServer. Before each test a client is connected
 * and the server-side LineLink is kept. Each test opens a window by server id and channel name,
 * pushes raw IRC lines with link.send, and reads what the client sent with link.expect. The tests
 * check how message rows are rendered (time prefix, nick colour, mIRC bold and colour, links,
 * image previews), the user list's operator menu, per-window display settings kept in
 * WindowPrefsRepository, and the input box (sending, history, nick completion, formatting keys).
 * The teardown ends every ConnectionManager connection before closing the scripted server, so no
 * connection outlives its test.
 */
package com.minefen.ircwindows

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.minefen.ircwindows.data.BufferKey
import com.minefen.ircwindows.data.ServerConfig
import com.minefen.ircwindows.data.WindowDisplaySettings
import com.minefen.ircwindows.data.WindowPrefsRepository
import com.minefen.ircwindows.data.storageId
import com.minefen.ircwindows.irc.ConnectionManager
import com.minefen.ircwindows.irc.mircPalette
import com.minefen.ircwindows.ui.BodyLinkClickHandler
import com.minefen.ircwindows.ui.colorForNick
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ChannelWindowTest {
    /**
     * This rule hosts no activity. Each test launches its own ChannelWindowActivity through
     * ActivityScenario, and the rule finds that window's compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for every test, so each test gets its own scripted server.
     */
    private val scripted = ScriptedServer()
    /**
     * Set in connect before any test body runs. Its id picks the window in open() and is part of
     * every stored-settings key.
     */
    private lateinit var server: ServerConfig
    /**
     * The server-side end of the client's connection: send pushes a raw line to the client, expect
     * returns a line the client sent.
     */
    private lateinit var link: LineLink
    /**
     * The only node that takes text input is the message box. This is a getter, so every use
     * searches the tree again.
     */
    private val input get() = compose.onNode(hasSetTextAction())

    @Before fun connect() {
        // connectClient returns the config and the link as a pair, which is destructured into the
        // two fields.
        scripted.connectClient().let { (server, link) -> this.server = server; this.link = link }
    }

    @After fun disconnect() {
        // ConnectionManager is called as a single shared object, so connections left open here
        // would carry over into the next test.
        ConnectionManager.disconnectAll()
        scripted.close()
    }

    /**
     * The server_id and channel_name extras choose the window. The default "#chan" is the channel
     * the scripted lines below are addressed to. Every caller closes the scenario with use.
     */
    private fun open(channel: String = "#chan") = ActivityScenario.launch<ChannelWindowActivity>(
        Intent(context, ChannelWindowActivity::class.java).putExtra("server_id", server.id).putExtra("channel_name", channel))

    private fun node(text: String): SemanticsNodeInteraction {
        // A collection keeps the nodes of its first look, so each try makes a new one.
        val nodes = { compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true) }
        // Server lines are handled off the UI thread and rendered later, so this polls for up to
        // 10 s. Substring matching finds rows that also carry a "[HH:mm] " prefix, and the
        // unmerged tree exposes each row's own Text.
        compose.waitUntil(10_000) { nodes().fetchSemanticsNodes().isNotEmpty() }
        return nodes()[0]
    }

    private fun startedIntent(scenario: ActivityScenario<ChannelWindowActivity>): Intent? {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns from the shadow's queue. A second call
        // therefore sees only activities started after the first.
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    /** The colour swatches: clickable nodes with no text, label or toggle (in the panel, then the mention colour). */
    private fun swatches(inDialog: Boolean = false) = compose.onAllNodes(hasClickAction() and
        SemanticsMatcher("bare") { it.config.none { (key, _) -> key in listOf(SemanticsProperties.Text,
            SemanticsProperties.ContentDescription, SemanticsProperties.ToggleableState, SemanticsProperties.EditableText) } } and
        (if (inDialog) hasAnyAncestor(isDialog()) else SemanticsMatcher("any") { true }))

    // Robolectric's screen is short: the lower part of the settings panel lies below its edge.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    @Test fun messagesShowAsRowsWithFormattingLinksAndImagePreviews() {
        // Port 0 lets the OS pick a free port, which is read back from http.address for the URL.
        // The server binds to the same host name the IRC tests use.
        val http = HttpServer.create(InetSocketAddress(ircHost, 0), 0)
        // A 4×4 RGB image encoded as PNG in memory gives the preview something decodable. The
        // handler sends it with its exact byte length.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        http.createContext("/cat.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        http.start()
        val image = "http://$ircHost:${http.address.port}/cat.png"
        // Previews are stored per window under the storage id of (server id, "#chan"), the window
        // that open() shows next. runBlocking waits for the write before launch, so the window
        // reads the stored value.
        runBlocking { WindowPrefsRepository(context).setShowImagePreviews(BufferKey(server.id, "#chan").storageId(), true) }
        open().use { scenario ->
            link.send(":srv 353 me = #chan :me bob")
            link.send(":bob!b@h PRIVMSG #chan :\u0002bold\u0002 \u000304red\u0003 see https://example.org/page")
            // A CTCP ACTION, expected as the row "* bob waves".
            link.send(":bob!b@h PRIVMSG #chan :\u0001ACTION waves\u0001")
            // After this nick change the message with the image URL comes from bobby.
            link.send(":bob!b@h NICK :bobby")
            link.send(":bobby!b@h PRIVMSG #chan :look $image")

            val row = node("<bob> bold red see https://example.org/page")
            // The row's first Text is an AnnotatedString. The following asserts find each span by
            // the offset where its text starts.
            val text = row.fetchSemanticsNode().config[SemanticsProperties.Text].first()
            // \d\d:\d\d accepts any time, so the check passes whenever the test runs.
            assertTrue(text.text, Regex("""\[\d\d:\d\d] <bob> bold red see https://example\.org/page""").matches(text.text))
            // "[HH:mm] " is 8 characters, so the sender span starts at 8 and must have
            // colorForNick("bob").
            assertEquals(colorForNick("bob"), text.spanStyles.first { it.start == text.text.indexOf("<bob>") }.item.color)
            assertEquals(FontWeight.Bold, text.spanStyles.first { it.start == text.text.indexOf("bold") }.item.fontWeight)
            assertEquals(mircPalette[4], text.spanStyles.first { it.start == text.text.indexOf("red") }.item.color)
            node("* bob waves")
            assertTrue(Regex("""\[\d\d:\d\d] bob is now known as bobby""").matches(
                node("bob is now known as bobby").fetchSemanticsNode().config[SemanticsProperties.Text].first().text))

            // Robolectric's text layout maps every tap to the end of the text, so the row's link is
            // followed here through the handler that a tap reaches, on the row's own text.
            val link = text.text.indexOf("https://")
            // Links are drawn in this fixed blue.
            assertEquals(Color(0xFF4EA1FF), text.spanStyles.first { it.start == link }.item.color)
            scenario.onActivity { BodyLinkClickHandler(text, it)(link + 3) }
            val opened = startedIntent(scenario)!!
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://example.org/page", opened.dataString)

            // The preview's content description is its URL. Waiting for that exact value covers
            // the download from the local HTTP server.
            compose.waitUntil(10_000) { compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(image))).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription(image).performClick()
            // Tapping the preview opens the same URL.
            assertEquals(image, startedIntent(scenario)!!.dataString)
        }
        // Called after use has closed the scenario; 0 means stop at once.
        http.stop(0)
    }

    @Test fun userListOpensTheOperatorMenu() {
        open().use {
            // The names reply marks me with @ (operator) and bob with + (voice); carol has
            // neither.
            link.send(":srv 353 me = #chan :@me +bob carol")
            // carol is the last name in the reply, so once her entry shows, the list is complete.
            node("carol")
            // Each entry is the nick to tap, the menu item, and the exact line the client must
            // send. The ban mask is nick!*@* and the kick has an empty reason.
            for ((nick, action, sent) in listOf(Triple("bob", "Kick", "KICK #chan bob :"), Triple("bob", "Ban", "MODE #chan +b bob!*@*"),
                    Triple("bob", "Op (+o)", "MODE #chan +o bob"), Triple("me", "Deop (-o)", "MODE #chan -o me"))) {
                compose.onNodeWithText(nick).performClick()
                compose.onNodeWithText(action).performClick()
                // expect is given the command word, e.g. "KICK", and returns the whole line. The
                // menu must then be gone before the next round.
                assertEquals(sent, link.expect(sent.substringBefore(' ')))
                compose.onNodeWithText(action).assertDoesNotExist()
            }
            // carol's menu has no Deop item: she has no @ mark, and no server line changed her
            // state. Cancel closes the menu.
            compose.onNodeWithText("carol").performClick()
            compose.onNodeWithText("Deop (-o)").assertDoesNotExist()
            compose.onNodeWithText("Cancel").performClick()
            compose.onNodeWithText("Kick").assertDoesNotExist()

            // The entry does not vanish at once, so the test polls for up to 5 s.
            compose.onNodeWithContentDescription("Toggle user list").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("carol").fetchSemanticsNodes().isEmpty() }
        }
        // The names reply was for #chan only, so the window of another channel has no carol.
        open("#empty").use { compose.onNodeWithText("carol").assertDoesNotExist() }
    }

    @Test fun windowSettingsAreKeptPerWindow() {
        // The repository is read directly to see what the panel stored.
        val repo = WindowPrefsRepository(context)
        // The mention colour expected from the dialog's swatch 4, as ARGB.
        val red = mircPalette[4].toArgb()
        open("#one").use {
            compose.onNodeWithContentDescription("Window settings").performClick()
            val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            // Slider 0 is set to 0.5 and slider 1 to 20, stored as backgroundAlpha and fontSize.
            sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
            // Swatch 8 in the panel gives textColorMircIndex = 8.
            swatches()[8].tap()
            // Toggle 0 goes from on to off (nickColorsEnabled = false), and the reopened window
            // checks that it stays off. Toggle 1 turns image previews on.
            compose.onAllNodes(isToggleable())[0].tap()
            compose.onAllNodes(isToggleable())[1].tap()
            // The swatch after the panel's palette is the mention colour. It opens the "Mention
            // color" dialog, and picking a swatch there closes it.
            swatches()[16].tap()
            compose.onNodeWithText("Mention color").assertExists()
            swatches(inDialog = true)[4].performClick()
            compose.onNodeWithText("Mention color").assertDoesNotExist()
            // Hiding the user list is stored as showUserList = false.
            compose.onNodeWithContentDescription("Toggle user list").performClick()
            // Each field set above; the stored value must equal this object, so every other field
            // must keep its default.
            val expected = WindowDisplaySettings(backgroundAlpha = 0.5f, textColorMircIndex = 8, fontSize = 20f, showUserList = false,
                mentionHighlightColorArgb = red, nickColorsEnabled = false, showImagePreviews = true)
            // DataStore runs each edit on the main thread, which the wait keeps idling.
            waitFor(what = "stored settings") { compose.waitForIdle(); runBlocking { repo.settingsFor(BufferKey(server.id, "#one").storageId()).first() } == expected }
        }
        // Opening the same channel again must load the stored values into the panel.
        open("#one").use {
            compose.onNodeWithContentDescription("Window settings").performClick()
            val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            // The panel can show defaults before the stored values load, so this waits for alpha
            // 0.5. After that the font size and toggle can be read directly.
            compose.waitUntil(5_000) { sliders[0].fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current == 0.5f }
            assertEquals(20f, sliders[1].fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current)
            compose.onAllNodes(isToggleable())[0].assertIsOff()
        }
        // Settings are keyed by channel, so "#two" still has all defaults.
        assertEquals(WindowDisplaySettings(), runBlocking { repo.settingsFor(BufferKey(server.id, "#two").storageId()).first() })
    }

    @Test fun inputSendsKeepsHistoryCompletesNicksAndInsertsCodes() {
        open().use {
            // alice and alfred both start with "al", which the completion below cycles through.
            link.send(":srv 353 me = #chan :alice alfred bob")
            node("alfred")
            // typeAndSend types the text and sends it. The box must be empty afterwards.
            typeAndSend(compose, "hello")
            assertEquals("PRIVMSG #chan :hello", link.expect("PRIVMSG"))
            input.assertTextEquals("")
            input.performTextInput("second")
            // The IME action sends as well.
            input.performImeAction()
            assertEquals("PRIVMSG #chan :second", link.expect("PRIVMSG"))
            // A blank message is not sent: the next PRIVMSG is "third". The box is cleared by hand
            // before "third" is typed.
            typeAndSend(compose, "   ")
            input.performTextClearance()
            typeAndSend(compose, "third")
            assertEquals("PRIVMSG #chan :third", link.expect("PRIVMSG"))

            input.performTextInput("draft")
            // Up goes from the newest sent line to the oldest and stays on "hello" at the end.
            // Down comes back, and going past the newest restores the unsent "draft". The blank
            // message is not in the history.
            val walk = listOf(Key.DirectionUp to "third", Key.DirectionUp to "second", Key.DirectionUp to "hello",
                Key.DirectionUp to "hello", Key.DirectionDown to "second", Key.DirectionDown to "third", Key.DirectionDown to "draft")
            for ((key, shown) in walk) {
                input.performKeyInput { pressKey(key) }
                input.assertTextEquals(shown)
            }
            input.performTextClearance()
            input.performTextInput("hi al")
            // Tab completes "al" with the matching nicks in list order plus a space, going round
            // alice, alfred, alice.
            for (shown in listOf("hi alice ", "hi alfred ", "hi alice ")) {
                input.performKeyInput { pressKey(Key.Tab) }
                input.assertTextEquals(shown)
            }
            input.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.B); pressKey(Key.I) } }
            input.assertTextEquals("hi alice \u0002\u001D")
            for (background in listOf(false, true)) {
                input.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.K) } }
                swatches(inDialog = true)[4].performClick()
                if (background) {
                    compose.onNodeWithText("Background...").performClick()
                    swatches(inDialog = true)[1].performClick()
                }
                compose.onNodeWithText("OK").performClick()
            }
            input.assertTextEquals("hi alice \u0002\u001D\u000304\u000304,01")
        }
    }
}
