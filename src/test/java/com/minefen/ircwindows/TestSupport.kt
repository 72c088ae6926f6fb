/*
 * Shared helpers for the tests: connection settings, unique names, polling waits on
 * ConnectionManager buffers, and socket ends that act as a peer user or as a scripted server. A
 * test builds a ServerConfig with serverConfig and connects it. It then blocks in waitFor,
 * waitForLine or LineLink.expect until the app or the other end has caught up, since all traffic
 * runs on other threads.
 */
package com.minefen.ircwindows

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.minefen.ircwindows.data.BufferKey
import com.minefen.ircwindows.data.MAIN_BUFFER_KEY
import com.minefen.ircwindows.data.ServerConfig
import com.minefen.ircwindows.irc.ConnectionManager
import java.io.Closeable
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

// The local ngircd that tools/setup.sh starts; the build passes its address as settings.
val ircHost: String = System.getProperty("irc.host", "localhost")
/**
 * The build can pass irc.host, irc.port and irc.tlsPort, and without them these defaults are used.
 * A port that is not a number throws when these properties are first loaded.
 */
val ircPort: Int = System.getProperty("irc.port", "16667").toInt()
val ircTlsPort: Int = System.getProperty("irc.tlsPort", "16697").toInt()

/**
 * Seeded from the clock so that runs against the same server start at different numbers. When the
 * seconds count ends in 1234, the seed is 123400 and the first unique("me") is "me123401".
 */
private val serial = AtomicInteger((System.currentTimeMillis() / 1000 % 10_000).toInt() * 100)

/** A name no other test (or earlier run on the same server) uses. */
fun unique(base: String) = "$base${serial.incrementAndGet()}"

fun serverConfig(nick: String, port: Int = ircPort, tls: Boolean = false, autoJoin: List<String> = emptyList(),
                 commands: List<String> = emptyList()) =
    ServerConfig(id = unique("srv"), label = unique("Net"), host = ircHost, port = port, useTls = tls, nick = nick,
                 autoJoinChannels = autoJoin, onConnectCommands = commands)

/** Polls [condition] until it holds, failing after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // The condition is tried once before the deadline is checked, and an exception thrown by the
    // condition ends the wait at once.
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun texts(key: BufferKey): List<String> = ConnectionManager.buffers.value[key]?.messages?.map { it.rawText } ?: emptyList()

fun waitForLine(key: BufferKey, part: String, timeoutMs: Long = 10_000): String {
    waitFor(timeoutMs, "\"$part\" in ${key.name}") { texts(key).any { part in it } }
    return texts(key).first { part in it }
}

fun waitForMain(part: String, timeoutMs: Long = 10_000) = waitForLine(MAIN_BUFFER_KEY, part, timeoutMs)

/** One end of a line-based IRC link: it collects what it reads and answers PING itself. */
open class LineLink(private val socket: Socket) : Closeable {
    val lines = LinkedBlockingQueue<String>()
    private val out = socket.getOutputStream()

    init {
        thread(isDaemon = true) {
            runCatching {
                socket.getInputStream().bufferedReader().forEachLine { line ->
                    if (line.startsWith("PING ")) send("PONG " + line.substring(5)) else lines.add(line)
                }
            }
        }
    }

    fun send(line: String) = synchronized(out) { out.write("$line\r\n".toByteArray()); out.flush() }

    /** Waits for and takes the next line that contains [part], dropping the lines before it. */
    fun expect(part: String, timeoutMs: Long = 10_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Once the deadline has passed, poll no longer waits: it returns a queued line if
            // there is one, otherwise null, which raises the timeout.
            val line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("timed out waiting for a line with \"$part\"")
            if (part in line) return line
        }
    }

    override fun close() = socket.close()
}

/** Another user on the local ngircd, driven by the test. */
class IrcPeer(val nick: String = unique("peer")) : LineLink(Socket(ircHost, ircPort)) {
    init {
        send("NICK $nick")
        send("USER $nick 0 * :$nick")
        // Blocks until the welcome reply, so the peer is registered before the constructor
        // returns.
        expect(" 001 ")
    }

    /**
     * Waiting for the end of the NAMES reply means the join has taken effect before the test goes
     * on.
     */
    fun join(channel: String) { send("JOIN $channel"); expect(" 366 ") }
}

/** A scripted IRC server on a free loopback port, for lines that a real server will not send. */
class ScriptedServer : Closeable {
    private val server = ServerSocket(0)
    val port get() = server.localPort
    /**
     * soTimeout makes accept throw SocketTimeoutException when no client connects in time.
     */
    fun accept(timeoutMs: Int = 10_000): LineLink { server.soTimeout = timeoutMs; return LineLink(server.accept()) }
    override fun close() = server.close()

    /** Connects a server (nick "me") here; returns it and its link, the registration lines read. */
    fun connectClient(): Pair<ServerConfig, LineLink> {
        val server = serverConfig("me", port = port)
        ConnectionManager.connect(server)
        // Taking the USER line consumes the registration lines, so the test's first send comes
        // after them.
        return server to accept().also { it.expect("USER me") }
    }
}

/** Types [text] into a channel window's input line and presses Enter. */
@OptIn(ExperimentalTestApi::class)
fun typeAndSend(compose: ComposeTestRule, text: String) {
    val input = compose.onNode(hasSetTextAction())
    input.performTextInput(text)
    input.performKeyInput { pressKey(Key.Enter) }
}
