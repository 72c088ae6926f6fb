package com.minefen.ircwindows.irc

import com.minefen.ircwindows.data.ServerConfig

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.Socket
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class IrcConnection(
    val config: ServerConfig,
    private val scope: CoroutineScope,
    private val onLine: (ParsedLine) -> Unit,
    private val onStatus: (String) -> Unit
) {
    private var socket: Socket? = null
    private var writer: PrintWriter? = null
    private var readJob: Job? = null
    // One line at a time, in the order sent: on-connect commands must go out before the JOINs.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val writeDispatcher = Dispatchers.IO.limitedParallelism(1)
    private var backoffMillis = 2000L
    private var wantConnected = false

    // Channels the user has joined. Stored so we can re-JOIN after a reconnect.
    private val joinedChannels = CopyOnWriteArraySet<String>()

    fun connect() {
        wantConnected = true
        // Cancel any earlier loop so calling connect() twice never leaves two sockets reading at
        // once.
        readJob?.cancel()
        val previous = readJob
        readJob = scope.launch(Dispatchers.IO) {
            // Cancel does not unblock a read: closing the earlier socket does, and that loop ends
            // before this one opens its own, so its finally never closes the new socket.
            if (previous != null) { closeSocketQuietly(); previous.join() }
            while (wantConnected && isActive) {
                try {
                    onStatus("Connecting to ${config.host}:${config.port}...")
                    val newSocket: Socket = if (config.useTls) {
                        (SSLSocketFactory.getDefault().createSocket(config.host, config.port) as SSLSocket).also { ssl ->
                            val params = ssl.sslParameters
                            // Plain SSLSocketFactory sockets skip hostname checks; "HTTPS" makes
                            // the handshake verify the certificate matches config.host.
                            params.endpointIdentificationAlgorithm = "HTTPS"
                            ssl.sslParameters = params
                            // Handshake before any write so TLS failures land in the catch and
                            // trigger a reconnect.
                            ssl.startHandshake()
                        }
                    } else {
                            Socket(config.host, config.port)
                        }
                    socket = newSocket
                    // Autoflush is on, so each println goes out as one line right away.
                    val w = PrintWriter(OutputStreamWriter(newSocket.getOutputStream(), Charsets.UTF_8), true)
                    writer = w
                    if (!config.saslUser.isNullOrBlank()) {
                        // The SASL capability is requested before NICK/USER, and only when a SASL
                        // user is set.
                        w.println("CAP REQ :sasl")
                    }
                    w.println("NICK ${config.nick}")
                    w.println("USER ${config.nick} 0 * :${config.nick}")
                    // Backoff resets only after the socket is open and registration lines are
                    // written.
                    backoffMillis = 2000L
                    onStatus("Connected, registering...")
                    val reader = BufferedReader(InputStreamReader(newSocket.getInputStream(), Charsets.UTF_8))
                    while (isActive) {
                        // A null from readLine means the server closed the stream; break so
                        // finally closes the socket and the loop retries.
                        val line = reader.readLine() ?: break
                        handleRawLine(line)
                    }
                } catch (e: Exception) {
                    onStatus("Connection error: ${e.message}")
                } finally {
                    // Clears writer too, so send() calls during the gap are silently dropped.
                    closeSocketQuietly()
                }
                if (wantConnected) {
                    onStatus("Reconnecting in ${backoffMillis / 1000}s...")
                    delay(backoffMillis)
                    // Delays go 2s, 4s, 8s, 16s, 32s, then stay at 60s.
                    backoffMillis = (backoffMillis * 2).coerceAtMost(60_000L)
                }
            }
        }
    }

    private fun handleRawLine(line: String) {
        // our super basic PING handler, our connection will be dropped w/o this
        if (line.startsWith("PING")) {
            // With no space after PING, substringAfter returns the whole line.
            val token = line.substringAfter("PING ")
            // respond immediately with a PONG
            send("PONG $token")
            return
        }
        val parsed = parseIrcLine(line) ?: return

        // CTCP VERSION reply. Only VERSION is answered.
        if (parsed.command == "PRIVMSG") {
            val body = parsed.params.getOrNull(1)
            if (body != null && body.startsWith("\u0001") && body.endsWith("\u0001") && body.length > 1) {
                val payload = body.removePrefix("\u0001").removeSuffix("\u0001")
                // Locale.ROOT keeps the uppercase mapping the same on every device locale.
                val ctcpCommand = payload.substringBefore(' ').uppercase(Locale.ROOT)
                when (ctcpCommand) {
                    "VERSION" -> {
                        // With no nick in the prefix, the request is dropped and never reaches
                        // onLine.
                        val replyNick = nickFromPrefix(parsed.prefix) ?: return
                        send("NOTICE $replyNick :\u0001VERSION It's an irc client, fucko!\u0001")
                        return
                    }
                }
                // Any other CTCP request is passed on like a regular message
            }
        }

        // Auto-perform only on 001 (registration complete) so we never JOIN
        // before the server is ready. Commands run first, then channels.
        if (parsed.command == "001") {
            for (cmd in config.onConnectCommands) {
                if (cmd.isNotBlank()) send(cmd)
            }
            // A channel both configured and joined before the reconnect is JOINed once.
            val merged = (config.autoJoinChannels + joinedChannels).distinct()
            for (channel in merged) joinChannel(channel)
        }

        // PINGs and answered VERSION requests return earlier and never get here.
        onLine(parsed)
    }

    fun send(raw: String) {
        scope.launch(writeDispatcher) { writer?.println(raw) }
    }

    fun sendMessage(target: String, text: String) {
        send("PRIVMSG $target :$text")
    }

    fun joinChannel(channel: String) {
        // Recorded before sending, so the channel is rejoined on reconnect even if this send is
        // dropped.
        joinedChannels.add(channel)
        send("JOIN $channel")
    }

    fun partChannel(channel: String, reason: String = "") {
        joinedChannels.remove(channel)
        send("PART $channel :$reason")
    }

    // Moderation ops. Reason sent as the trailing param so spaces
    // survive the trip.
    fun kick(channel: String, nick: String, reason: String = "") {
        send("KICK $channel $nick :$reason")
    }

    // `modeChange` is the flag string straight — callers pass "+o"
    // / "-v" etc. A single target only.
    fun setMode(channel: String, modeChange: String, nick: String) {
        send("MODE $channel $modeChange $nick")
    }

    fun ban(channel: String, mask: String) {
        send("MODE $channel +b $mask")
    }

    fun disconnect(reason: String = "leaving") {
        // Cleared first so the read loop stops retrying once the socket closes.
        wantConnected = false
        // On the writer's dispatcher, so lines sent before it go out ahead of the QUIT.
        scope.launch(writeDispatcher) {
            try { writer?.println("QUIT :$reason") } catch (_: Exception) {}
            readJob?.cancel()
            closeSocketQuietly()
        }
    }

    private fun closeSocketQuietly() {
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        writer = null
    }
}
