/*
 * Connects the app to a real IRC server or a ScriptedServer and checks how incoming lines change
 * ConnectionManager.buffers and the Compose windows. Each test connects, then waits through the
 * polling helpers until the app has caught up. It then asserts on the shared buffers and the UI,
 * with IrcPeer users acting as the other people. Names come from unique because all tests share
 * one process-wide state.
 */
package com.minefen.ircwindows

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.minefen.ircwindows.data.BufferKey
import com.minefen.ircwindows.data.ChannelUser
import com.minefen.ircwindows.data.MAIN_BUFFER_KEY
import com.minefen.ircwindows.data.MessageKind
import com.minefen.ircwindows.irc.ConnectionManager
import com.minefen.ircwindows.irc.IrcConnectionService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class EventsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * ConnectionManager is one object for the whole JVM, so each test's connections are dropped
     * before the next test connects.
     */
    @After fun disconnect() = ConnectionManager.disconnectAll()

    /**
     * Gives an empty list while the buffer does not exist yet, so waitFor conditions can poll
     * before the join is handled instead of failing on null.
     */
    private fun users(key: BufferKey) = ConnectionManager.buffers.value[key]?.users ?: emptyList()

    @Test fun channelEventsUpdateTheWindow() {
        val channel = unique("#ev")
        IrcPeer().use { op -> IrcPeer().use { bob -> IrcPeer().use { carol ->
            op.join(channel)
            val server = serverConfig(unique("me"), autoJoin = listOf(channel))
            val at = BufferKey(server.id, channel)
            ConnectionManager.connect(server)
            op.expect("JOIN :$channel")
            waitFor(what = "names") { users(at).map { it.nick }.toSet() == setOf(server.nick, op.nick) }
            assertEquals(ChannelUser(op.nick, isOp = true), users(at).first { it.nick == op.nick })
            ActivityScenario.launch<ChannelWindowActivity>(Intent(ApplicationProvider.getApplicationContext(),
                    ChannelWindowActivity::class.java).putExtra("server_id", server.id).putExtra("channel_name", channel)).use {
                bob.join(channel)
                waitForLine(at, "${bob.nick} joined $channel")
                // Each pair is bob's expected (isOp, isVoice) after that mode: -o gives false to
                // false and +v gives false to true. Each step therefore sets or clears one flag
                // alone.
                for ((mode, flags) in listOf("+o" to (true to false), "-o" to (false to false), "+v" to (false to true), "-v" to (false to false))) {
                    op.send("MODE $channel $mode ${bob.nick}")
                    waitForLine(at, "${op.nick} sets mode $mode ${bob.nick}")
                    waitFor(what = mode) { users(at).first { it.nick == bob.nick }.let { it.isOp to it.isVoice } == flags }
                }
                op.send("TOPIC $channel :new topic")
                waitForLine(at, "${op.nick} changed topic: new topic")
                assertEquals("new topic", ConnectionManager.buffers.value[at]!!.topic)
                bob.send("NICK ${bob.nick}x")
                waitForLine(at, "${bob.nick} is now known as ${bob.nick}x")
                // Waits until the window, not just the buffer, shows the new nick.
                compose.waitUntil(10_000) { compose.onAllNodesWithText("${bob.nick}x").fetchSemanticsNodes().isNotEmpty() }
                op.send("KICK $channel ${bob.nick}x :bye")
                waitForLine(at, "${bob.nick}x was kicked by ${op.nick} (bye)")
                carol.join(channel)
                carol.send("PART $channel :later")
                waitForLine(at, "${carol.nick} left $channel")
                carol.join(channel)
                carol.send("QUIT :done")
                // After PART carol is already out of the user list, so the second join line is
                // what shows that the rejoin, and with it the QUIT after it, was handled.
                waitFor(what = "quit") { users(at).none { it.nick == carol.nick } && texts(at).count { "${carol.nick} joined" in it } == 2 }
                assertEquals(setOf(server.nick, op.nick), users(at).map { it.nick }.toSet())
                // Of carol's lines other than joins only the PART is kept, so the QUIT adds no
                // line to this channel.
                assertEquals(listOf(MessageKind.PART), ConnectionManager.buffers.value[at]!!.messages.filter { carol.nick in it.rawText && it.kind != MessageKind.JOIN }.map { it.kind })
                compose.waitUntil(10_000) { compose.onAllNodesWithText("${bob.nick}x").fetchSemanticsNodes().isEmpty() }
            }
        } } }
    }

    @Test fun aPrivateMessageOpensItsOwnWindow() {
        // Built through Robolectric so that shadowOf(service) can report the activities this
        // service starts.
        val service = Robolectric.buildService(IrcConnectionService::class.java).create().get()
        IrcPeer().use { peer ->
            val server = serverConfig(unique("me"))
            ConnectionManager.connect(server)
            waitForMain("Welcome to the Internet Relay Network ${server.nick}")
            peer.send("PRIVMSG ${server.nick} :\u0001TIME\u0001")
            peer.send("NOTICE ${server.nick} :a notice")
            peer.send("PRIVMSG ${server.nick} :psst")
            waitForMain("[CTCP TIME from ${peer.nick}]")
            var window: Intent? = null
            // The main looper is idled on every poll so that work queued on it can run before the
            // shadow is asked again.
            waitFor(what = "a window") { shadowOf(Looper.getMainLooper()).idle(); window = shadowOf(service).nextStartedActivity; window != null }
            assertEquals(peer.nick, window!!.getStringExtra("channel_name"))
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT, window!!.flags)
            // One window in all, although the peer sent a CTCP request, a notice and a message.
            assertNull(shadowOf(service).nextStartedActivity)
            ActivityScenario.launch<ChannelWindowActivity>(window!!.setFlags(0)).use {
                compose.onNodeWithText("PM: ${peer.nick}").assertExists()
                compose.waitUntil(10_000) { compose.onAllNodesWithText("<${peer.nick}> psst", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            }
            // The CTCP request is reported in Main instead, while the notice and the message are
            // kept in the peer's buffer in arrival order.
            assertEquals(listOf("a notice", "psst"), texts(BufferKey(server.id, peer.nick)))
        }
    }

    @Test fun linesAreRoutedByCommand() {
        ScriptedServer().use { scripted ->
            val (server, link) = scripted.connectClient()
            link.use {
                val chan = BufferKey(server.id, "#c")
                // Lines are sent in order with ERROR last, so once that line shows up in Main the
                // whole script has been handled.
                for (line in listOf(":srv 001 me :Welcome", ":me!m@h JOIN :#c", ":srv 353 me = #c :@me +bob carol", ":srv 366 me #c :End",
                        ":srv 332 me #c :old topic", ":bob!b@h MODE #c +ov carol bob", ":srv MODE me :+i", ":srv NOTICE me :server says",
                        ":NickServ!s@services PRIVMSG me :identify first", ":NickServ!s@services NOTICE me :you are known",
                        ":bob!b@h INVITE me :#d", ":bob!b@h NOTICE #c :channel notice", ":srv 421 me FOO :Unknown command",
                        ":bob!b@h WALLOPS :hello ops", "ERROR :Closing link")) link.send(line)
                waitForMain("ERROR: Closing link")
                assertEquals(listOf(ChannelUser("me", isOp = true), ChannelUser("bob", isVoice = true), ChannelUser("carol")),
                    ConnectionManager.buffers.value[chan]!!.users)
                assertEquals(listOf("me joined #c", "bob sets mode +ov carol", "channel notice"), texts(chan))
                val main = texts(MAIN_BUFFER_KEY).dropWhile { it != "Welcome" }
                assertEquals(listOf("Welcome", "srv sets mode +i on me", "-srv- server says", "identify first", "-NickServ- you are known",
                    "bob invited you to #d", "FOO Unknown command", "WALLOPS hello ops", "ERROR: Closing link"), main)
                // The 332 topic reply and the 366 end-of-names reply give no line in Main.
                assertFalse(texts(MAIN_BUFFER_KEY).any { "old topic" in it || "End" == it })
            }
        }
    }
}
