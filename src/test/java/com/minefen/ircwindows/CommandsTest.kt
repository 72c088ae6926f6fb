/*
 * Checks slash commands and plain text typed into ChannelWindowActivity, against an IRC server
 * that a second client, IrcPeer, is also on. Setup: the peer joins a uniquely named channel, the
 * app connects with that channel in autoJoin, and peer.expect blocks until the peer sees the app's
 * JOIN. Each test therefore starts with the app in the channel. Tests check the raw lines the peer
 * receives, the text the window shows, and buffer contents through waitForLine and waitForMain.
 */
package com.minefen.ircwindows

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.minefen.ircwindows.data.BufferKey
import com.minefen.ircwindows.irc.ConnectionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CommandsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val peer = IrcPeer()
    /**
     * unique names keep these tests apart from other clients and channels on the same server.
     */
    private val channel = unique("#cmd")
    private val server = serverConfig(unique("me"), autoJoin = listOf(channel))

    @Before fun connect() {
        peer.join(channel)
        ConnectionManager.connect(server)
        // Blocks until the join has been relayed to the peer, so the window opens on a joined
        // channel.
        peer.expect("JOIN :$channel")
    }

    @After fun disconnect() {
        ConnectionManager.disconnectAll()
        peer.close()
    }

    private fun window(name: String = channel) = ActivityScenario.launch<ChannelWindowActivity>(
        Intent(ApplicationProvider.getApplicationContext<Context>(), ChannelWindowActivity::class.java)
            .putExtra("server_id", server.id).putExtra("channel_name", name))

    private fun type(text: String) = typeAndSend(compose, text)

    /**
     * Polls for up to 10 s; matching on a substring ignores the time prefix of each row.
     */
    private fun shown(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun finishing(scenario: ActivityScenario<ChannelWindowActivity>): Boolean {
        var finishing = false
        // The activity is read on its own thread through onActivity.
        scenario.onActivity { finishing = it.isFinishing }
        return finishing
    }

    @Test fun textActionsAndMessagesGoOutAndShow() {
        window().use {
            type("hello all")
            // The relayed line begins with the sender prefix, so only its end is fixed.
            assertTrue(peer.expect("PRIVMSG $channel").endsWith(":hello all"))
            shown("<${server.nick}> hello all")
            type("/me waves")
            assertTrue(peer.expect("PRIVMSG $channel").endsWith(":\u0001ACTION waves\u0001"))
            shown("* ${server.nick} waves")
            type("/msg ${peer.nick} hi there")
            assertTrue(peer.expect("PRIVMSG ${peer.nick}").endsWith(":hi there"))
            // A /msg lands in the target's own buffer, keyed by server id and nick.
            waitForLine(BufferKey(server.id, peer.nick), "hi there")
            type("/msg NickServ identify secret")
            // A message to NickServ is echoed in the main buffer as "-> *NickServ* text".
            waitForMain("-> *NickServ* identify secret")
            type("/msg ${peer.nick}")
        }
        window(peer.nick).use {
            // A window named after a nick is titled "PM: nick".
            compose.onNodeWithText("PM: ${peer.nick}").assertExists()
            type("direct")
            assertTrue(peer.expect("PRIVMSG").endsWith("PRIVMSG ${peer.nick} :direct"))
            type("/quit gone fishing")
            // The peer receives the quit reason in quotes. After /quit the manager holds no
            // connection for this server.
            assertTrue(peer.expect(":${server.nick}!").endsWith("QUIT :\"gone fishing\""))
            assertNull(ConnectionManager.connectionFor(server.id))
        }
    }

    @Test fun joinOpensAWindowAndPartCloseExitCloseIt() {
        val other = unique("#other")
        window().use { scenario ->
            type("/join $other")
            // /join makes a buffer for the channel with a "joined" line, and starts a new window
            // for it.
            waitForLine(BufferKey(server.id, other), "${server.nick} joined $other")
            var opened: Intent? = null
            scenario.onActivity { opened = shadowOf(it).nextStartedActivity }
            assertEquals(other, opened!!.getStringExtra("channel_name"))
            // With both flags, each channel window opens as its own document task.
            assertEquals(Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT, opened!!.flags)
            type("/part $other")
            waitForLine(BufferKey(server.id, other), "${server.nick} left $other")
            // Parting another channel leaves this window open.
            assertFalse(finishing(scenario))
            type("/part")
            // /part without a channel parts this window's channel with the reason "leaving" and
            // finishes the activity.
            assertTrue(peer.expect(":${server.nick}!").endsWith("PART $channel :leaving"))
            assertTrue(finishing(scenario))
        }
        // /close and /exit act like /part. Each round rejoins the channel first, because the
        // previous round left it.
        for (command in listOf("/close", "/exit")) {
            ConnectionManager.connectionFor(server.id)!!.joinChannel(channel)
            peer.expect("JOIN :$channel")
            window().use { scenario ->
                type(command)
                assertTrue(peer.expect(":${server.nick}!").endsWith("PART $channel :leaving"))
                assertTrue(finishing(scenario))
            }
        }
    }

    @Test fun nickChangeIsFollowedAndOtherCommandsGoRaw() {
        window().use {
            val newNick = unique("new")
            type("/nick $newNick")
            // The main buffer confirms the new nick. The next message is relayed from it and shown
            // with it.
            waitForMain("You are now known as $newNick")
            type("still here")
            assertTrue(peer.expect("PRIVMSG $channel").startsWith(":$newNick!"))
            shown("<$newNick> still here")
            // /topic and /notice have no special handling: the text after the slash goes out as a
            // raw line.
            type("/topic $channel :fresh topic")
            assertTrue(peer.expect("TOPIC").endsWith("TOPIC $channel :fresh topic"))
            type("/notice ${peer.nick} :psst")
            assertTrue(peer.expect("NOTICE").endsWith("NOTICE ${peer.nick} :psst"))
        }
    }
}
