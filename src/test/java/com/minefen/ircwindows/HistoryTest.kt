/*
 * Checks that MessageHistoryRepository carries every buffer across restarts. A saved history is
 * loaded into its channel on join, an unreadable file counts as empty, and a fresh repository
 * reads back exactly what the live buffers hold. A save also keeps only the latest 500 messages.
 */
package com.minefen.ircwindows

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.minefen.ircwindows.data.BufferKey
import com.minefen.ircwindows.data.IrcMessage
import com.minefen.ircwindows.data.MAIN_BUFFER_KEY
import com.minefen.ircwindows.data.MessageHistoryRepository
import com.minefen.ircwindows.data.MessageKind
import com.minefen.ircwindows.irc.ConnectionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** One test: the app of this JVM's first test is the one whose ConnectionManager keeps the history. */
@RunWith(AndroidJUnit4::class)
class HistoryTest {
    @After fun disconnect() = ConnectionManager.disconnectAll()

    @Test fun everyBufferIsSavedAndComesBackAfterARestart() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val server = serverConfig(unique("me"))
        val kept = BufferKey(server.id, unique("#kept"))
        val garbled = BufferKey(server.id, unique("#garbled"))
        // What an earlier run of the app left: a history, and a file that cannot be read.
        val before = IrcMessage(1_000, MessageKind.CHAT, "old", "from before")
        MessageHistoryRepository(context).saveMessages(kept, listOf(before))
        // The name is the server id, two underscores, then the channel name with # turned into _,
        // so this is the file the garbled buffer loads from.
        File(context.filesDir, "history/${server.id}__${garbled.name.replace("#", "_")}.json").writeText("{ not json")

        IrcPeer().use { peer ->
            peer.join(kept.name)
            ConnectionManager.connect(server.copy(autoJoinChannels = listOf(kept.name, garbled.name)))
            peer.expect("JOIN :${kept.name}")
            peer.send("PRIVMSG ${kept.name} :\u0002new\u0002 line")
            // The stored raw text keeps the bold control codes as they were sent.
            waitForLine(kept, "\u0002new\u0002 line")
            waitForLine(garbled, "${server.nick} joined ${garbled.name}")
        }
        val buffers = ConnectionManager.buffers.value
        assertEquals(before, buffers[kept]!!.messages.first())
        // The unreadable file yields no history, so the app's own join line is the single message.
        assertEquals(1, buffers[garbled]!!.messages.size)

        // A restarted app reads every buffer, Main included, back from the same files.
        val restarted = MessageHistoryRepository(context)
        for (key in listOf(kept, garbled, MAIN_BUFFER_KEY)) assertEquals(buffers[key]!!.messages, restarted.loadMessages(key))

        val many = (1..501).map { IrcMessage(it.toLong(), MessageKind.CHAT, null, "m$it") }
        restarted.saveMessages(kept, many)
        // Saving 501 messages keeps the latest 500, m2 to m501, and the first is dropped.
        assertEquals(many.drop(1), restarted.loadMessages(kept))
    }
}
