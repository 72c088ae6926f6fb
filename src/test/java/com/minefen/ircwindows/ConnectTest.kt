/*
 * Tests connecting through MainActivity and ConnectionManager: registration with the configured
 * commands and auto-join, TLS, answering PING and CTCP, reconnecting with a doubling delay,
 * replacing an earlier socket, WHOIS output, "Join & Open", and QUIT when a server is deleted.
 * Most tests use a real IRC server with IrcPeer as another user. The back-off test points at a
 * port with nothing listening, and two tests use ScriptedServer to send exact raw lines. Results
 * are read from the main buffer through waitForMain and texts, or from the lines the peer
 * receives.
 */
package com.minefen.ircwindows

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.minefen.ircwindows.data.BufferKey
import com.minefen.ircwindows.data.MAIN_BUFFER_KEY
import com.minefen.ircwindows.data.ServerConfig
import com.minefen.ircwindows.data.ServerRepository
import com.minefen.ircwindows.irc.ConnectionManager
import com.minefen.ircwindows.irc.IrcConnection
import com.minefen.ircwindows.ui.colorForNick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@RunWith(AndroidJUnit4::class)
class ConnectTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * ConnectionManager is shared by the whole process, so every connection is ended after each
     * test.
     */
    @After fun disconnect() = ConnectionManager.disconnectAll()

    private fun launchWith(server: ServerConfig): ActivityScenario<MainActivity> {
        // The server is stored before launch, so MainActivity lists it with its Connect button.
        ServerRepository(context).upsert(server)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Returns the AnnotatedString of the first node containing part, so its spans can be checked,
     * not only its text.
     */
    private fun serverMessage(part: String): androidx.compose.ui.text.AnnotatedString {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(part, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(part, substring = true).fetchSemanticsNodes().first()
            .config.getOrNull(SemanticsProperties.Text)!!.first()
    }

    @Test fun connectRegistersSendsTheCommandsOnceThenJoins() {
        IrcPeer().use { peer ->
            val channel = unique("#auto")
            peer.join(channel)
            val nick = unique("me")
            // The configured commands go out after registration, in list order.
            val server = serverConfig(nick, autoJoin = listOf(channel),
                commands = listOf("PRIVMSG ${peer.nick} :first", "PRIVMSG ${peer.nick} :second"))
            launchWith(server).use {
                compose.onNodeWithText("Connect").performClick()
                // expect returns the peer's lines one after another, which pins the order: first,
                // second, then the JOIN.
                assertTrue(peer.expect(":$nick!").endsWith("PRIVMSG ${peer.nick} :first"))
                assertTrue(peer.expect(":$nick!").endsWith("PRIVMSG ${peer.nick} :second"))
                assertTrue(peer.expect(":$nick!").endsWith("JOIN :$channel"))
                compose.onNodeWithText("Connected").assertExists()
                compose.onNodeWithText("Join & Open").assertExists()

                // Status lines carry the server label in brackets.
                waitForMain("[${server.label}] Connecting to $ircHost:$ircPort...")
                waitForMain("[${server.label}] Connected, registering...")
                waitForMain("Welcome to the Internet Relay Network $nick")
                // The newest line is in view: "[HH:mm] <nick> text", the sender in its nick colour.
                peer.send("PRIVMSG $nick :\u0001PING 42\u0001")
                val shown = serverMessage("[CTCP PING 42 from ${peer.nick}]")
                // A CTCP PING shows in the main buffer as a message from the peer, with the usual
                // time prefix.
                assertTrue(shown.text, Regex("\\[\\d\\d:\\d\\d] <${peer.nick}> \\[CTCP PING 42 from ${peer.nick}]").matches(shown.text))
                assertEquals(colorForNick(peer.nick), shown.spanStyles.first { it.start == shown.text.indexOf('<') }.item.color)
                // Half a second leaves time for a repeat to arrive; the first command must not
                // show up again in the peer's lines.
                Thread.sleep(500)
                assertTrue(peer.lines.none { it.endsWith(":first") })
            }
        }
    }

    @Test fun connectsOverTlsWithTheHostNameVerified() {
        val nick = unique("tls")
        // The welcome line arrives only if the connection to the TLS port succeeds.
        launchWith(serverConfig(nick, port = ircTlsPort, tls = true)).use {
            compose.onNodeWithText("Connect").performClick()
            waitForMain("Welcome to the Internet Relay Network $nick")
        }
    }

    @Test fun answersPingAndVersionThenReconnectsAndRejoinsAfterADrop() {
        IrcPeer().use { peer ->
            val channel = unique("#auto")
            val joined = unique("#later")
            peer.join(channel)
            peer.join(joined)
            val nick = unique("me")
            val server = serverConfig(nick, autoJoin = listOf(channel))
            ConnectionManager.connect(server)
            peer.expect("JOIN :$channel")
            // This channel is joined on the live connection and is not in autoJoin, yet it must be
            // rejoined after the drop as well.
            ConnectionManager.connectionFor(server.id)!!.joinChannel(joined)
            peer.expect("JOIN :$joined")

            // Silent past the server's PingTimeout and PongTimeout (5 s each): only PONG keeps it.
            Thread.sleep(12_000)
            peer.send("PRIVMSG $nick :\u0001VERSION\u0001")
            assertTrue(peer.expect("NOTICE ${peer.nick} :").contains("\u0001VERSION "))
            // No reconnect happened during the silence, so the link stayed up.
            assertTrue(texts(MAIN_BUFFER_KEY).none { it.startsWith("[${server.label}] Reconnecting") })

            // The peer becomes an operator (reply 381) so that it can KILL the app's connection.
            peer.send("OPER wircop wircop")
            peer.expect(" 381 ")
            peer.send("KILL $nick :dropped by the test")
            // The first reconnect waits 2 s. After it, both the auto-join channel and the later
            // join are joined again.
            waitForMain("[${server.label}] Reconnecting in 2s...")
            peer.expect("JOIN :$channel")
            peer.expect("JOIN :$joined")
        }
    }

    @Test fun backOffDoublesWhileTheServerIsUnreachable() {
        // Opening a socket and closing it at once gives a free port with nothing listening, so
        // every connect attempt fails.
        val port = ServerSocket(0).use { it.localPort }
        val server = serverConfig(unique("me"), port = port)
        ConnectionManager.connect(server)
        waitForMain("[${server.label}] Connection error")
        waitForMain("[${server.label}] Reconnecting in 2s...")
        // The delay doubles from 2 s to 4 s. The 5 s timeout covers the 2 s wait plus the failed
        // attempt.
        waitForMain("[${server.label}] Reconnecting in 4s...", timeoutMs = 5_000)
    }

    @Test fun connectingAgainEndsTheEarlierSocketAndKeepsTheNewOne() {
        ScriptedServer().use { scripted ->
            val conn = IrcConnection(serverConfig("me", port = scripted.port), CoroutineScope(Dispatchers.IO), {}, {})
            conn.connect()
            // "USER me" shows that registration began on the first accepted socket.
            val first = scripted.accept().apply { expect("USER me") }
            // A second connect on the same object opens a new socket.
            conn.connect()
            scripted.accept().use { second ->
                second.expect("USER me")
                // The server ends the first link: that must not close the second one.
                first.close()
                Thread.sleep(500)
                // Answering a PING shows the second link still reads and writes after the first
                // one closed.
                second.send("PING :still")
                second.expect("PONG :still")
            }
            conn.disconnect()
        }
    }

    @Test fun whoisFromAChannelWindowShowsTheRepliesInServerMessages() {
        IrcPeer().use { peer ->
            val channel = unique("#w")
            peer.join(channel)
            val server = serverConfig(unique("me"))
            ConnectionManager.connect(server)
            waitForMain("Welcome to the Internet Relay Network ${server.nick}")
            val intent = Intent(context, ChannelWindowActivity::class.java)
                .putExtra("server_id", server.id).putExtra("channel_name", channel)
            ActivityScenario.launch<ChannelWindowActivity>(intent).use {
                typeInWindow("/whois ${peer.nick}")
                // waitForMain returns the whole line; the header is wrapped in bold codes.
                val header = waitForMain("===== WHOIS ${peer.nick} (${server.label}) =====")
                assertEquals("\u0002===== WHOIS ${peer.nick} (${server.label}) =====\u0002", header)
                // The peer connects from the local machine, so its host is 127.0.0.1.
                waitForMain("[whois] ${peer.nick} is ~${peer.nick}@127.0.0.1 (${peer.nick})")
                waitForMain("[whois] ${peer.nick} is on irc.wirc.test (")
                waitForMain("[whois] ${peer.nick} is on channels: @$channel")
                waitForMain("[whois] ${peer.nick} has been idle ")
                waitForMain("[whois] End of WHOIS for ${peer.nick}")
                // /whois with no nick prints its usage line.
                typeInWindow("/whois")
                waitForMain("[whois] Usage: /whois <nick>")
            }
            val offline = Intent(context, ChannelWindowActivity::class.java)
                .putExtra("server_id", unique("nowhere")).putExtra("channel_name", channel)
            ActivityScenario.launch<ChannelWindowActivity>(offline).use {
                // The main buffer can hold this line from earlier runs, so the test compares
                // counts instead of looking for the text.
                val before = texts(MAIN_BUFFER_KEY).count { it == "[whois] Not connected to this server" }
                typeInWindow("/whois ${peer.nick}")
                waitFor(what = "not connected") { texts(MAIN_BUFFER_KEY).count { it == "[whois] Not connected to this server" } > before }
            }
        }
    }

    @Test fun whoisRepliesAreFormatted() {
        ScriptedServer().use { scripted ->
            val (server, link) = scripted.connectClient()
            link.use {
                // A welcome reply first, then a WHOIS started through the manager.
                link.send(":srv 001 me :Welcome")
                ConnectionManager.whois(server.id, "bob")
                link.expect("WHOIS bob")
                // Raw replies: 311 user, 312 server, 317 idle (one with a sign-on time of 0), 330
                // account, 318 end.
                for (line in listOf(":srv 311 me bob ~b example.org * :Bob B", ":srv 312 me bob srv :Test server",
                        ":srv 317 me bob 90061 0 :seconds idle, signon time", ":srv 317 me bob 3600 :seconds idle",
                        ":srv 317 me bob 59 :seconds idle", ":srv 330 me bob bobby :is logged in as", ":srv 318 me bob :End"))
                    link.send(line)
                waitForMain("[whois] End of WHOIS for bob")
                // Sign-on 0 is the epoch, formatted in the local zone and locale with this
                // pattern, so the check holds on any machine.
                val signon = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(0))
                val shown = texts(MAIN_BUFFER_KEY).takeLast(7)
                // 90061 s = 86400 + 3600 + 60 + 1 gives "1d 1h 1m 1s", and 3600 gives "1h 0m 0s".
                // The output starts at the largest non-zero unit and then lists every smaller one,
                // so 59 gives only "59s".
                assertEquals(listOf("[whois] bob is ~b@example.org (Bob B)", "[whois] bob is on srv (Test server)",
                    "[whois] bob has been idle 1d 1h 1m 1s, signed on $signon", "[whois] bob has been idle 1h 0m 0s",
                    "[whois] bob has been idle 59s", "[whois] bob is logged in as bobby", "[whois] End of WHOIS for bob"), shown)
            }
        }
    }

    @Test fun joinAndOpenJoinsListsTheWindowOnceAndOpensIt() {
        val server = serverConfig(unique("me"))
        val name = unique("kotlin")
        launchWith(server).use { scenario ->
            compose.onNodeWithText("Connect").performClick()
            waitForMain("Welcome to the Internet Relay Network ${server.nick}")
            // Removes and returns the last activity started from MainActivity, or null if there is
            // none.
            val started = { var i: Intent? = null; scenario.onActivity { i = shadowOf(it).nextStartedActivity }; i }
            compose.onNodeWithText("Join & Open").performClick()
            // With the channel field empty, nothing is joined or opened.
            assertNull(started())

            // The name is typed without '#'; the join and the window use "#name".
            compose.onNodeWithText("Join channel (e.g. #kotlin)").performTextInput(name)
            compose.onNodeWithText("Join & Open").performClick()
            waitForLine(BufferKey(server.id, "#$name"), "${server.nick} joined #$name")
            // The field is cleared after the join.
            compose.onNodeWithText(name).assertDoesNotExist()
            val window = started()!!
            assertEquals(ChannelWindowActivity::class.java.name, window.component?.className)
            assertEquals(server.id, window.getStringExtra("server_id"))
            assertEquals("#$name", window.getStringExtra("channel_name"))
            assertEquals(Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK, window.flags)

            // Joining the same channel again, this time with '#', must not list its window twice.
            compose.onNodeWithText("Join channel (e.g. #kotlin)").performTextInput("#$name")
            compose.onNodeWithText("Join & Open").performClick()
            assertEquals(1, compose.onAllNodesWithText("Privmsg window: #$name").fetchSemanticsNodes().size)
            // Removes the intent from the second join, so the next check sees only the list tap.
            started()
            compose.onNodeWithText("Privmsg window: #$name").performScrollTo().performClick()
            assertEquals("#$name", started()!!.getStringExtra("channel_name"))
            // The recorded intent, with its flags cleared, is launched in this scenario and shows
            // the channel name.
            ActivityScenario.launch<ChannelWindowActivity>(window.setFlags(0)).use {
                compose.onNodeWithText("#$name").assertExists()
            }
        }
    }

    @Test fun deletingAConnectedServerSendsQuit() {
        IrcPeer().use { peer ->
            val channel = unique("#q")
            peer.join(channel)
            val server = serverConfig(unique("me"), autoJoin = listOf(channel))
            launchWith(server).use {
                compose.onNodeWithText("Connect").performClick()
                peer.expect("JOIN :$channel")
                compose.onNodeWithText("Delete").performClick()
                // Deleting a connected server sends QUIT with "leaving", drops its connection, and
                // removes it from the list.
                assertTrue(peer.expect(":${server.nick}!").endsWith("QUIT :\"leaving\""))
                assertNull(ConnectionManager.connectionFor(server.id))
                compose.onNodeWithText(server.label).assertDoesNotExist()
            }
        }
    }

    private fun typeInWindow(text: String) = typeAndSend(compose, text)
}
