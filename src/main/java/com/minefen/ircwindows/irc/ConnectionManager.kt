package com.minefen.ircwindows.irc

import android.content.Context
import com.minefen.ircwindows.data.BufferKey
import com.minefen.ircwindows.data.ChannelBuffer
import com.minefen.ircwindows.data.ChannelUser
import com.minefen.ircwindows.data.IrcMessage
import com.minefen.ircwindows.data.MAIN_BUFFER_KEY
import com.minefen.ircwindows.data.MessageHistoryRepository
import com.minefen.ircwindows.data.MessageKind
import com.minefen.ircwindows.data.ServerConfig
import com.minefen.ircwindows.data.isChannelName
import com.minefen.ircwindows.data.isServiceNick
import com.minefen.ircwindows.data.isServiceOrServerPrefix
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Process-wide holder of all live IRC connections + the in-RAM channel buffers fed by them.
 * The UI observes [buffers] and sends through [sendChannelMessage] / [sendChannelAction] / [sendRaw].
 *
 * Message history is persisted per-buffer to disk via [MessageHistoryRepository] — the
 * "Main" status buffer lives at [MAIN_BUFFER_KEY] like any other buffer.
 *
 * All buffer mutations run single-threaded on [bufferOps]' consumer coroutine (see [enqueue]),
 * while [buffers]/[statuses]/[ownNicksFlow] are public read-only snapshot flows, updated only
 * via `_x.update {}` — atomic read-modify-write on the flow's current immutable value.
 */
object ConnectionManager {
    /**
     * SupervisorJob keeps one failed child coroutine, such as a connection's, from cancelling the
     * scope and every other connection with it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val connections = ConcurrentHashMap<String, IrcConnection>()

    // serverId -> current nick on that server
    private val ownNicks = ConcurrentHashMap<String, String>()

    private val _buffers = MutableStateFlow<Map<BufferKey, ChannelBuffer>>(emptyMap())
    val buffers: StateFlow<Map<BufferKey, ChannelBuffer>> = _buffers

    private val _statuses = MutableStateFlow<Map<String, String>>(emptyMap()) // serverId -> status
    val statuses: StateFlow<Map<String, String>> = _statuses

    // serverId -> own nick, observable by the UI
    private val _ownNicks = MutableStateFlow<Map<String, String>>(emptyMap())

    // Pending manual WHOIS requests keyed by lowercased target nick, with the time they were sent.
    // While one is in flight, numeric replies about that nick are shown as [whois] output.
    private class PendingWhois(val nick: String, val sentAtMillis: Long, var headerShown: Boolean)
    /**
     * A plain HashMap is enough because it is only read or written inside ops run by the bufferOps
     * consumer, never directly from a caller's thread.
     */
    private val pendingWhois = HashMap<String, MutableMap<String, PendingWhois>>() // serverId -> (lowercased target -> pending)

    // All buffer mutations are marshalled onto ONE consumer coroutine (this channel's consumer),
    // so the read-modify-writes in addMessage()/updateUsers() never race.
    private val bufferOps = Channel<() -> Unit>(capacity = Channel.UNLIMITED)

    init {
        // Dispatchers.IO: addMessage() writes history to disk via MessageHistoryRepository.
        scope.launch(Dispatchers.IO) {
            for (op in bufferOps) {
                // One failing op is logged and skipped. Letting it escape would end this loop, and
                // no later buffer update would ever be applied.
                try { op() } catch (e: Exception) { e.printStackTrace() }
            }
        }
    }

    // Emits a newly-created QUERY buffer's key the first time a message lands in it that
    // didn't already have a buffer.
    private val _newQueryBuffers = MutableSharedFlow<BufferKey>(extraBufferCapacity = 16)
    val newQueryBuffers: SharedFlow<BufferKey> = _newQueryBuffers

    // This client's own nick on each server.
    val ownNicksFlow: StateFlow<Map<String, String>> = _ownNicks

    /**
     * The channel is UNLIMITED, so trySend never suspends and only fails once the channel is
     * closed. That makes this callable from connection callbacks and UI threads alike.
     */
    private fun enqueue(op: () -> Unit) { bufferOps.trySend(op) }

    private var historyRepo: MessageHistoryRepository? = null

    fun init(context: Context) {
        // Only the first call creates the repository and seeds Main; later calls are no-ops, even
        // with a different Context.
        if (historyRepo != null) return
        historyRepo = MessageHistoryRepository(context.applicationContext)
        // Seed the "Main" status buffer from disk, so prior session's status-window
        // messages survive a restart like channel buffers do.
        enqueue { ensureBuffer(MAIN_BUFFER_KEY) }
    }

    private fun setOwnNick(serverId: String, nick: String) {
        ownNicks[serverId] = nick
        _ownNicks.update { it + (serverId to nick) }
    }

    fun connect(config: ServerConfig) {
        // A second connect for the same id is ignored, including any changed config, until
        // disconnectAll clears the entry.
        if (connections.containsKey(config.id)) return // already connected (or connecting)
        // The nick is recorded before connecting so that local echoes in
        // sendChannelMessage/sendChannelAction have a nick to show from the start.
        setOwnNick(config.id, config.nick)
        val conn = IrcConnection(
            config = config,
            scope = scope,
            onLine = { line -> enqueue { handleLine(config.id, line) } },
            onStatus = { s ->
                _statuses.update { it + (config.id to s) }
                enqueue { addMainLine(MessageKind.SYSTEM, null, "[${config.label}] $s") }
            },
        )
        connections[config.id] = conn
        conn.connect()
    }

    fun disconnectAll() {
        connections.values.forEach { it.disconnect() }
        // Only connections are dropped; ownNicks, statuses and buffers keep their last values.
        connections.clear()
    }

    /** Drops one server's connection (QUIT is sent); its buffers keep their last values. */
    fun disconnect(serverId: String, reason: String = "leaving") {
        connections.remove(serverId)?.disconnect(reason)
    }

    fun connectionFor(serverId: String): IrcConnection? = connections[serverId]

    /**
     * Outbound text to a channel or private conversation, echoed locally. [target] is the
     * raw IRC channel name (e.g. `#foo`) or raw nick the buffer's [BufferKey] carries.
     */
    fun sendChannelMessage(serverId: String, target: String, text: String) {
        connectionFor(serverId)?.sendMessage(target, text)
        // The echo depends only on a known own nick, not on a live connection. It is skipped
        // entirely when no nick was ever set for this server.
        val nick = ownNicks[serverId] ?: return
        val msg = IrcMessage(System.currentTimeMillis(), MessageKind.CHAT, nick, text)
        enqueue { addOutgoing(serverId, target, msg, "-> *$target* $text") }
    }

    /** Same idea as the chat case above, but sends the message as a CTCP /ME action. */
    fun sendChannelAction(serverId: String, target: String, action: String) {
        connectionFor(serverId)?.sendMessage(target, "\u0001ACTION $action\u0001")
        val nick = ownNicks[serverId] ?: return
        val msg = IrcMessage(System.currentTimeMillis(), MessageKind.ACTION, nick, action)
        enqueue { addOutgoing(serverId, target, msg, "-> *$target* * $nick $action") }
    }

    /**
     * Routes a locally-sent message into the right buffer — a channel or an ordinary query
     * gets it in its own buffer, while a service nick target (see [isServiceNick]) is
     * echoed into "Main" instead.
     */
    private fun addOutgoing(serverId: String, target: String, msg: IrcMessage, mainText: String) {
        // A channel name always gets its own buffer, even if the service-nick check would also
        // match it.
        if (!isChannelName(target) && isServiceNick(target)) {
            addMainLine(MessageKind.SYSTEM, null, mainText)
        } else {
            addMessage(BufferKey(serverId, target), msg)
        }
    }

    fun sendRaw(serverId: String, raw: String) { connectionFor(serverId)?.send(raw) }

    /**
     * Manual WHOIS — echoes the usage/not-connected line into the "Main" buffer.
     *
     * The nicks to look up are the comma-separated list in the *last* whitespace-separated
     * token of [args]; [args] itself is passed through verbatim.
     */
    fun whois(serverId: String, args: String) {
        val label = connectionFor(serverId)?.config?.label
        // Example: args "alice,bob" gives nicks [alice, bob]; args "-x alice" gives [alice]. For
        // blank args the split yields [""], which the filter empties, so the usage line is shown.
        val nicksToken = args.trim().split(Regex("\\s+")).lastOrNull()
        val nicks = nicksToken?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()
        val errorText = if (nicks.isEmpty()) "[whois] Usage: /whois <nick>"
            else "[whois] Not connected to this server"
        // The usage error wins over not-connected when both apply.
        if (nicks.isEmpty() || label == null) {
            enqueue { addMainLine(MessageKind.SYSTEM, null, errorText) }
            return
        }
        // Register each listed nick as pending and print the header before the WHOIS goes out,
        // so the replies are recognised as solicited.
        enqueue {
            // This op is queued ahead of any reply. Replies arrive through onLine -> enqueue after
            // the send below, so FIFO order guarantees the pending entries exist before their
            // numerics are handled.
            val now = System.currentTimeMillis()
            val map = pendingWhois.getOrPut(serverId) { HashMap() }
            for (nick in nicks) {
                // Re-issuing WHOIS for a nick replaces its entry, which resets the timeout and
                // lets the header print again.
                map[nick.lowercase()] = PendingWhois(nick, now, false)
            }
            // Only the first nick's header is printed now. The other listed nicks get theirs when
            // their first reply arrives, via handleWhoisLine.
            showWhoisHeader(serverId, map.getValue(nicks.first().lowercase()))
        }
        sendRaw(serverId, "WHOIS ${args.trim()}")
    }

    /** Writes the "WHOIS <nick> (<label>)" fence line for [pending], once per request. */
    private fun showWhoisHeader(serverId: String, pending: PendingWhois) {
        // The headerShown flag limits each pending request to one header, however many replies or
        // notices it gets.
        if (pending.headerShown) return
        pending.headerShown = true
        val label = connectionFor(serverId)?.config?.label ?: serverId
        addMainLine(MessageKind.SYSTEM, null, "\u0002===== WHOIS ${pending.nick} ($label) =====\u0002")
    }

    /** Live (not-yet-timed-out) pending WHOIS map for [serverId], lazily evicting stale entries. */
    private fun livePendingWhois(serverId: String): MutableMap<String, PendingWhois>? {
        val map = pendingWhois[serverId] ?: return null
        val cutoff = System.currentTimeMillis() - WHOIS_TIMEOUT_MS
        // Entries are evicted lazily, on each lookup, once they are older than WHOIS_TIMEOUT_MS.
        // Removing from values removes the map entries too.
        map.values.removeAll { it.sentAtMillis < cutoff }
        return map
    }

    private const val WHOIS_TIMEOUT_MS = 60_000L
    private const val WHOIS_NOTICE_WINDOW_MS = 10_000L

    /** Whether [line] is a WHOIS reply: a known WHOIS numeric, or any other numeric about a
     * nick with a live manual WHOIS pending. */
    private fun isWhoisNumeric(serverId: String, line: ParsedLine): Boolean {
        if (line.command in WHOIS_NUMERICS) return true
        if (!line.command.all { it.isDigit() }) return false
        val pending = livePendingWhois(serverId)
        if (pending.isNullOrEmpty()) return false
        val target = line.params.getOrNull(1) ?: return false
        // Some servers put the literal "WHOIS" in param 1; that matches whenever any live request
        // exists.
        return pending.containsKey(target.lowercase()) || target.equals("WHOIS", ignoreCase = true)
    }

    /** The most recently sent live pending WHOIS for [serverId], if it was sent within the
     * notice window; a service/server NOTICE arriving then is treated as part of that WHOIS. */
    private fun whoisAwaitingNotice(serverId: String): PendingWhois? {
        val map = livePendingWhois(serverId) ?: return null
        val recent = map.values.maxByOrNull { it.sentAtMillis } ?: return null
        // Example: a WHOIS sent at t and a notice at t+12s is outside the 10s window, so the
        // notice is shown untagged.
        if (System.currentTimeMillis() - recent.sentAtMillis > WHOIS_NOTICE_WINDOW_MS) return null
        return recent
    }

    /** Ensures a buffer exists for [key] — seeded from disk history the first time — without
     * adding a message. */
    private fun ensureBuffer(key: BufferKey) {
        // History is loaded from disk only the first time a key appears in this process.
        if (key in _buffers.value) return
        val seeded = historyRepo?.loadMessages(key) ?: emptyList()
        _buffers.update { cur -> cur + (key to ChannelBuffer(key, seeded)) }
    }

    private fun addMessage(key: BufferKey, msg: IrcMessage) {
        // isNew has to be read before ensureBuffer, which creates the buffer.
        val isNew = key !in _buffers.value
        ensureBuffer(key)
        _buffers.update { cur ->
            val buf = cur.getOrElse(key) { ChannelBuffer(key) }
            // Each buffer is capped at 500 messages; the 501st message drops the oldest.
            cur + (key to buf.copy(messages = (buf.messages + msg).takeLast(MESSAGE_HISTORY_CAP)))
        }
        // Persist the full updated list every time — always ≤500 entries (takeLast above).
        historyRepo?.saveMessages(key, _buffers.value[key]?.messages ?: emptyList())
        // Announce query buffers created by this message.
        if (isNew && key != MAIN_BUFFER_KEY && !isChannelName(key.name)) {
            // tryEmit never blocks the consumer. The key is lost if there is no collector or the
            // 16-slot buffer is full.
            _newQueryBuffers.tryEmit(key)
        }
    }

    private fun addMainLine(kind: MessageKind, nick: String?, text: String) =
        addMessage(MAIN_BUFFER_KEY, IrcMessage(System.currentTimeMillis(), kind, nick, text))

    private fun updateUsers(key: BufferKey, transform: (List<ChannelUser>) -> List<ChannelUser>) {
        // ensureBuffer must run before the update below. If the getOrElse fallback created the
        // buffer first, ensureBuffer would later see the key and skip loading history.
        ensureBuffer(key)
        _buffers.update { cur ->
            val buf = cur.getOrElse(key) { ChannelBuffer(key) }
            cur + (key to buf.copy(users = transform(buf.users)))
        }
    }

    private fun handleWhoisLine(serverId: String, line: ParsedLine) {
        val target = line.params.getOrNull(1) ?: return
        val pending = livePendingWhois(serverId)
        // Prefer this reply's own nick; when the server puts the literal "WHOIS" in param 1,
        // fall back to the most recently sent request.
        val request: PendingWhois? = pending?.get(target.lowercase())
            ?: if (target.equals("WHOIS", ignoreCase = true)) pending?.values?.maxByOrNull { it.sentAtMillis } else null
        if (request != null) {
            showWhoisHeader(serverId, request)
        } else if (line.command in WHOIS_NUMERICS && line.command != "318") {
            // Unrequested WHOIS reply: register it so its header is shown once.
            val fallback = PendingWhois(target, System.currentTimeMillis(), false)
            // Registering the unrequested nick lets its later non-listed numerics match
            // isWhoisNumeric until 318 or the timeout. A stray 318 is excluded so it leaves no
            // entry behind.
            pendingWhois.getOrPut(serverId) { HashMap() }[target.lowercase()] = fallback
            showWhoisHeader(serverId, fallback)
        }
        // 318 ends the request. The line itself is still printed below after the entries are
        // removed.
        if (line.command == "318") {
            // 318 may carry a comma-separated list for multi-target WHOIS.
            target.split(',').forEach { pending?.remove(it.lowercase()) }
        }
        // The output format is the same for requested and unrequested replies.
        addMainLine(MessageKind.SYSTEM, null, "[whois] ${formatWhoisLine(line)}")
    }

    private fun formatWhoisLine(line: ParsedLine): String {
        val p = line.params
        val nick = p.getOrNull(1) ?: ""
        return when (line.command) {
            "311" -> "${nick} is ${p.getOrNull(2)}@${p.getOrNull(3)} (${p.lastOrNull() ?: ""})"
            "301" -> "${nick} is away: ${p.lastOrNull() ?: ""}"
            "319" -> "${nick} is on channels: ${p.lastOrNull() ?: ""}"
            "312" -> "${nick} is on ${p.getOrNull(2)} (${p.lastOrNull() ?: ""})"
            "317" -> {
                // 317 params: <me> <nick> <idle seconds> <signon epoch seconds> ...
                val idleSecs = p.getOrNull(2)?.toLongOrNull()
                val signon = p.getOrNull(3)?.toLongOrNull()
                buildString {
                    append("${nick} has been idle ${if (idleSecs != null) formatDuration(idleSecs) else "?"}")
                    // Signon is in epoch seconds, so it is multiplied by 1000 for Date, then
                    // formatted in the device's default time zone and locale.
                    if (signon != null) append(", signed on ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(signon * 1000))}")
                }
            }
            "330" -> "${nick} ${p.lastOrNull() ?: "is logged in as"} ${p.getOrNull(2) ?: ""}".trim()
            "318" -> "End of WHOIS for ${nick}"
            else -> p.drop(1).joinToString(" ")
        }
    }

    private fun formatDuration(totalSecs: Long): String {
        // Example: 90061s gives "1d 1h 1m 1s", 3600s gives "1h 0m 0s", and 59s gives "59s". Higher
        // units are shown only from the first non-zero one.
        val d = totalSecs / 86400; val h = (totalSecs % 86400) / 3600
        val m = (totalSecs % 3600) / 60; val s = totalSecs % 60
        return buildString {
            if (d > 0) append("${d}d ")
            if (d > 0 || h > 0) append("${h}h ")
            if (d > 0 || h > 0 || m > 0) append("${m}m ")
            append("${s}s")
        }
    }

    private fun handleLine(serverId: String, line: ParsedLine) {
        val now = System.currentTimeMillis()
        // When the prefix has no nick form, the whole prefix (e.g. a server name) stands in. The
        // value is null only when there is no prefix.
        val nick = nickFromPrefix(line.prefix) ?: line.prefix
        when (line.command) {
            "PING", "PONG", "CAP" -> { /* transport noise, not shown */ }
            "JOIN" -> {
                val channel = line.params.getOrNull(0) ?: return
                addMessage(BufferKey(serverId, channel), IrcMessage(now, MessageKind.JOIN, nick, "$nick joined $channel"))
                nick?.let { n -> updateUsers(BufferKey(serverId, channel)) { it + ChannelUser(n) } }
            }
            "PART" -> {
                val channel = line.params.getOrNull(0) ?: return
                addMessage(BufferKey(serverId, channel), IrcMessage(now, MessageKind.PART, nick, "$nick left $channel"))
                nick?.let { n -> updateUsers(BufferKey(serverId, channel)) { it.filterNot { u -> u.nick == n } } }
            }
            "QUIT" -> {
                // QUIT posts no message; it only removes the nick from every user list on this
                // server.
                _buffers.update { map ->
                    map.mapValues { (k, buf) ->
                        if (k.serverId == serverId && nick != null && buf.users.any { it.nick == nick }) {
                            buf.copy(users = buf.users.filterNot { it.nick == nick })
                        } else buf
                    }
                }
            }
            "NICK" -> {
                val newNick = line.params.getOrNull(0) ?: return
                if (nick == null) return
                // Rename the user in every buffer on this server that lists this nick, then add
                // a "X is now known as Y" message to each affected buffer.
                val affectedKeys = _buffers.value.filterKeys { it.serverId == serverId }
                    .filterValues { buf -> buf.users.any { it.nick == nick } }.keys
                _buffers.update { map ->
                    map.mapValues { (k, buf) ->
                        if (k.serverId != serverId || buf.users.none { it.nick == nick }) return@mapValues buf
                        buf.copy(users = buf.users.map { u -> if (u.nick == nick) u.copy(nick = newNick) else u })
                    }
                }
                for (key in affectedKeys) {
                    addMessage(key, IrcMessage(now,
                        MessageKind.SYSTEM, null, "$nick is now known as $newNick"))
                }
                // If our own nick changed, also post to "Main" and update the ownNicks map.
                if (ownNicks[serverId] == nick) {
                    setOwnNick(serverId, newNick)
                    addMainLine(MessageKind.NICK, null, "You are now known as $newNick")
                }
            }
            "KICK" -> {
                val channel = line.params.getOrNull(0) ?: return
                val who = line.params.getOrNull(1) ?: return
                val reason = line.params.getOrNull(2) ?: ""
                addMessage(BufferKey(serverId, channel), IrcMessage(now, MessageKind.KICK, nick, "$who was kicked by $nick ($reason)", who))
                updateUsers(BufferKey(serverId, channel)) { it.filterNot { u -> u.nick == who } }
            }
            "MODE" -> {
                val channel = line.params.getOrNull(0) ?: return
                val modeStr = line.params.getOrNull(1) ?: ""
                val targetNick = line.params.getOrNull(2)
                if (!isChannelName(channel)) {
                    addMainLine(MessageKind.MODE, nick, "$nick sets mode $modeStr on $channel")
                } else {
                    addMessage(BufferKey(serverId, channel), IrcMessage(now, MessageKind.MODE, nick, "$nick sets mode $modeStr ${targetNick ?: ""}".trim()))
                    // Only a lone +o/-o/+v/-v with one target updates the flags. Combined mode
                    // strings are shown but leave the flags unchanged.
                    if (targetNick != null && (modeStr == "+o" || modeStr == "-o" || modeStr == "+v" || modeStr == "-v")) {
                        updateUsers(BufferKey(serverId, channel)) { users ->
                            users.map { u ->
                                if (u.nick == targetNick) when (modeStr) {
                                    "+o" -> u.copy(isOp = true)
                                    "+v" -> u.copy(isVoice = true)
                                    "-o" -> u.copy(isOp = false)
                                    "-v" -> u.copy(isVoice = false)
                                    else -> u
                                } else u
                            }
                        }
                    }
                }
            }
            "TOPIC" -> {
                val channel = line.params.getOrNull(0) ?: return
                val topic = line.params.getOrNull(1) ?: ""
                val key = BufferKey(serverId, channel)
                // Seeding first keeps history from being skipped, for the same reason as in
                // updateUsers.
                ensureBuffer(key)
                _buffers.update { cur ->
                    val buf = cur.getOrElse(key) { ChannelBuffer(key) }
                    cur + (key to buf.copy(topic = topic))
                }
                addMessage(key, IrcMessage(now, MessageKind.TOPIC, nick, "$nick changed topic: $topic"))
            }
            "PRIVMSG" -> {
                val target = line.params.getOrNull(0) ?: return
                val text = line.params.getOrNull(1) ?: return
                val isCtcp = text.length > 1 && text.startsWith('\u0001') && text.endsWith('\u0001')
                val isAction = isCtcp && text.startsWith("\u0001ACTION")
                val body = if (isAction) text.removePrefix("\u0001ACTION ").removeSuffix("\u0001") else text
                // Non-ACTION CTCP requests must not open a query buffer; they are shown in Main.
                if (isChannelName(target)) {
                    addMessage(BufferKey(serverId, target), IrcMessage(now, if (isAction) MessageKind.ACTION else MessageKind.CHAT, nick, body))
                } else if (!isServiceOrServerPrefix(line.prefix) && (!isCtcp || isAction)) {
                    // PM from a real user: file under the nick.
                    val key = BufferKey(serverId, nick ?: target)
                    addMessage(key, IrcMessage(now, if (isAction) MessageKind.ACTION else MessageKind.CHAT, nick, body))
                } else {
                    // Server / service PMs and CTCP requests go to Main.
                    val shown = if (isCtcp && !isAction) "[CTCP ${text.trim('\u0001')} from $nick]" else body
                    addMainLine(MessageKind.CHAT, nick, shown)
                }
            }
            "NOTICE" -> {
                val target = line.params.getOrNull(0) ?: return
                val text = line.params.getOrNull(1) ?: return
                if (isChannelName(target)) {
                    addMessage(BufferKey(serverId, target), IrcMessage(now, MessageKind.NOTICE, nick, text))
                } else if (isServiceOrServerPrefix(line.prefix)) {
                    // A service/server notice arriving shortly after a manual WHOIS is shown
                    // tagged and framed as part of that WHOIS.
                    val pending = whoisAwaitingNotice(serverId)
                    if (pending != null) showWhoisHeader(serverId, pending)
                    val tag = if (pending != null) "[whois] " else ""
                    addMainLine(MessageKind.NOTICE, nick, "$tag-${nick ?: "server"}- $text")
                } else {
                    addMessage(BufferKey(serverId, nick ?: target), IrcMessage(now, MessageKind.NOTICE, nick, text))
                }
            }
            "INVITE" -> {
                // INVITE params are <invited nick> <channel>, so the channel is param 1.
                val channel = line.params.getOrNull(1) ?: return
                addMainLine(MessageKind.SYSTEM, nick, "$nick invited you to $channel")
            }
            "ERROR" -> addMainLine(MessageKind.SYSTEM, null, "ERROR: ${line.params.joinToString(" ")}")
            "353" -> { // NAMES reply: <me> <type> <channel> <names>
                val channel = line.params.getOrNull(2) ?: return
                val tokens = line.params.getOrNull(3) ?: return
                // Only the @ and + prefixes are recognised. Example: "@alice +bob carol" gives
                // alice as op, bob as voiced and carol as plain.
                val users = tokens.split(" ").filter { it.isNotBlank() }.map { token ->
                    when {
                        token.startsWith("@") -> ChannelUser(token.removePrefix("@"), isOp = true)
                        token.startsWith("+") -> ChannelUser(token.removePrefix("+"), isVoice = true)
                        else -> ChannelUser(token)
                    }
                }
                // A nick already listed (such as our own, added by its JOIN) keeps its place and
                // takes the flags that the reply gives it.
                updateUsers(BufferKey(serverId, channel)) { cur ->
                    (cur + users).associateBy { it.nick }.values.toList()
                }
            }
            else -> {
                if (isWhoisNumeric(serverId, line)) {
                    handleWhoisLine(serverId, line)
                } else if (line.command !in CHANNEL_ONLY_NUMERICS) {
                    // Remaining numeric replies and other commands go to Main.
                    if (line.command.all { it.isDigit() }) addMainLine(MessageKind.SYSTEM, line.prefix, line.params.drop(1).joinToString(" "))
                    else addMainLine(MessageKind.SYSTEM, nick, "${line.command} ${line.params.joinToString(" ")}".trim())
                }
            }
        }
    }
}

// Maximum entries kept in a buffer's message history.
private const val MESSAGE_HISTORY_CAP = 500

// WHOIS-reply numerics.
private val WHOIS_NUMERICS: Set<String> = setOf(
    "275","276","301","307","310","311","312","313",
    "317","318","319","320","330","335","338","378","379","671"
)

// Numerics that only concern channels (topic and names list).
private val CHANNEL_ONLY_NUMERICS: Set<String> = setOf(
    "332", "333", "353", "366"
)
