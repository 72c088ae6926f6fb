/*
 * Runs the main window: a list of servers saved in ServerRepository, each shown as a card that can
 * connect through ConnectionManager, join channels and open them, plus a scrolling view of the
 * main buffer's server messages below the list. MainScreen owns all screen state and passes plain
 * values and callbacks down to ServerCard and ServerEditDialog, which change nothing themselves.
 * The server list is reread from the repository after every save or delete. Connected servers,
 * typed channel names and opened windows live only in remembered Compose state keyed by server id.
 */
package com.minefen.ircwindows

import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.minefen.ircwindows.data.ServerRepository
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.minefen.ircwindows.data.IrcMessage
import com.minefen.ircwindows.data.MAIN_BUFFER_KEY
import com.minefen.ircwindows.data.MessageKind
import com.minefen.ircwindows.data.ServerConfig
import com.minefen.ircwindows.irc.ConnectionManager
import com.minefen.ircwindows.ui.colorForNick
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set a stable task description for the main window
        // Labels this task in recents so it stays distinct from the channel windows, which run as
        // separate document tasks.
        setTaskDescription(ActivityManager.TaskDescription("wIRC - Main"))

        // One repository, built from the application context, serves the whole screen for this
        // activity instance.
        val repo = ServerRepository(applicationContext)

        setContent {
            MaterialTheme(colorScheme = neutralDarkScheme) {
                Surface {
                    // Each open request launches ChannelWindowActivity with the server id and
                    // channel name as extras; NEW_DOCUMENT together with MULTIPLE_TASK makes
                    // Android create a new task every time, so opening the same channel twice
                    // gives two separate windows.
                    MainScreen(
                        repo = repo,
                        onOpenChannel = { serverId, channelName ->
                            // Launch per-channel Activity
                            val intent = Intent(this, ChannelWindowActivity::class.java)
                            intent.putExtra(ChannelWindowActivity.EXTRA_SERVER_ID, serverId)
                            intent.putExtra(ChannelWindowActivity.EXTRA_CHANNEL_NAME, channelName)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            startActivity(intent)
                        }
                    )
                }
            }
        }
    }
}

/**
 * A black-and-white dark scheme: white primary, secondary and outline on a black background and
 * surface, with the other colour roles left at darkColorScheme defaults.
 */
private val neutralDarkScheme: ColorScheme = darkColorScheme(
    primary = Color.White,
    onPrimary = Color.Black,
    secondary = Color.White,
    onSecondary = Color.Black,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color.Black,
    onSurface = Color.White,
    outline = Color.White,
)

/**
 * Shared by every server-message row; the output has no date, so lines from different days show
 * only their hour and minute.
 */
private val serverMessageTimeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

@Composable
fun MainScreen(repo: ServerRepository, onOpenChannel: (serverId: String, channel: String) -> Unit) {
    // Read once when MainScreen first composes; only the save and delete handlers below reload it,
    // so repository changes made elsewhere appear only after one of those runs.
    var servers by remember { mutableStateOf(repo.loadAll()) }
    var showAddDialog by remember { mutableStateOf(false) }
    var editingServer by remember { mutableStateOf<ServerConfig?>(null) }
    // Ids whose Connect button was pressed in this screen; nothing from ConnectionManager updates
    // it, so it follows the buttons rather than the connection, and Delete is the only action that
    // removes an id.
    var connectedIds by remember { mutableStateOf(emptySet<String>()) }
    // Text typed into each card's join field, by server id; a missing entry means an empty field.
    var channelInputs by remember { mutableStateOf(emptyMap<String, String>()) }
    // Channels opened per server id, in the order first joined and without repeats; they drive
    // each card's reopen buttons.
    var openedChannels by remember { mutableStateOf(emptyMap<String, List<String>>()) }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("wIRC", style = MaterialTheme.typography.headlineSmall)
            // Clearing editingServer first makes the dialog open in add mode even after an earlier
            // edit.
            Button(onClick = { editingServer = null; showAddDialog = true }) { Text("+ Add Server") }
        }
        Spacer(Modifier.height(16.dp))

        if (servers.isEmpty()) {
            Text("No saved servers yet. Tap \"+ Add Server\" to set one up.")
        }

        // This list and the server-message box both take weight 1f, so they share the height left
        // under the header equally.
        LazyColumn(Modifier.weight(1f)) {
            // Connect marks the server connected as soon as connect is called, not on
            // registration; the connection sends the on-connect commands on 001. Delete removes
            // the stored entry, disconnects, and reloads the list from the repository.
            items(servers) { server ->
                ServerCard(
                    server = server,
                    isConnected = connectedIds.contains(server.id),
                    channelInput = channelInputs[server.id] ?: "",
                    openedChannels = openedChannels[server.id] ?: emptyList(),
                    onChannelInputChange = { channelInputs = channelInputs + (server.id to it) },
                    onConnect = {
                        ConnectionManager.connect(server)
                        connectedIds = connectedIds + server.id
                    },
                    onEdit = { editingServer = server; showAddDialog = true },
                    onDelete = {
                        repo.remove(server.id)
                        ConnectionManager.disconnect(server.id)
                        connectedIds = connectedIds - server.id
                        servers = repo.loadAll()
                    },
                    onJoinAndOpen = { input ->
                        val chan = input.trim()
                        if (chan.isNotEmpty()) {
                            // A bare name gets a '#' prefix, so "kotlin" becomes "#kotlin", while
                            // "#kotlin" and "&local" stay as typed.
                            val full = if (chan.startsWith("#") || chan.startsWith("&")) chan else "#$chan"
                            // If no connection exists for this id the join is skipped, but the
                            // channel is still recorded and its window still opens.
                            ConnectionManager.connectionFor(server.id)?.joinChannel(full)
                            val current = openedChannels[server.id] ?: emptyList()
                            // Joining the same channel again opens another window without adding a
                            // second reopen button.
                            if (!current.contains(full)) {
                                openedChannels = openedChannels + (server.id to current + full)
                            }
                            // Clears the field after a submit; blank input skips the whole block
                            // and leaves the field as it was.
                            channelInputs = channelInputs + (server.id to "")
                            onOpenChannel(server.id, full)
                        }
                    },
                    onReopenWindow = { chan -> onOpenChannel(server.id, chan) },
                )
            }
        }

        // Collecting the buffers flow recomposes this screen whenever any buffer changes, not only
        // the main one.
        val buffers by ConnectionManager.buffers.collectAsState()
        // Until the main buffer exists the box simply shows no lines.
        val mainMessages = buffers[MAIN_BUFFER_KEY]?.messages ?: emptyList<IrcMessage>()

        Spacer(Modifier.height(8.dp))
        Text("Server messages", style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(4.dp))
        ServerMessagesBox(mainMessages, Modifier.weight(1f))
    }

    // The dialog leaves composition when hidden, so its remembered fields start fresh from
    // editingServer on each opening; onSave closes it only after the repository write and reload.
    if (showAddDialog) {
        ServerEditDialog(
            existing = editingServer,
            onDismiss = { showAddDialog = false },
            onSave = { cfg ->
                repo.upsert(cfg)
                servers = repo.loadAll()
                showAddDialog = false
            },
        )
    }
}

/** Text colour of a "Server messages" line, by the kind of message it is. */
private fun msgTypeColor(kind: MessageKind): Color = when (kind) {
    // The when is used as a value with no else branch, so every MessageKind needs a colour here
    // and a new kind won't compile until it gets one.
    MessageKind.CHAT, MessageKind.ACTION -> Color.White
    MessageKind.NOTICE -> Color(0xFFFFB74D)
    MessageKind.JOIN -> Color(0xFF81C784)
    MessageKind.PART, MessageKind.QUIT, MessageKind.KICK -> Color(0xFFE57373)
    MessageKind.MODE, MessageKind.TOPIC, MessageKind.NICK -> Color(0xFF64B5F6)
    MessageKind.SYSTEM -> Color(0xFFBDBDBD)
}

@Composable
private fun ServerMessagesBox(messages: List<IrcMessage>, modifier: Modifier = Modifier) {
    val listState = rememberLazyListState()
    // Keep the newest server message in view.
    LaunchedEffect(messages.lastOrNull()) {
        // The guard avoids asking for index -1 when the list is empty.
        if (messages.isNotEmpty()) {
            listState.scrollToItem(messages.size - 1)
        }
    }
    Box(
        modifier
            .fillMaxWidth()
            .border(1.dp, Color.White)
            .padding(6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Lets the user select and copy text across several rows of the log.
        SelectionContainer {
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                items(messages) { msg ->
                    val time = remember(msg.timestampMillis) { serverMessageTimeFormat.format(Date(msg.timestampMillis)) }
                    // A null sender marks a line with no author, shown as time and text only.
                    val isSystem = msg.sender == null
                    val annotated = buildAnnotatedString {
                        // A line is built as grey time, then the bold sender in its nick colour,
                        // then the text in its kind colour, e.g. "[09:30] <nick> hello".
                        withStyle(SpanStyle(color = Color.Gray)) { append("[$time] ") }
                        if (!isSystem) {
                            // This branch runs only when sender is non-null; the fallback just
                            // satisfies the nullable type.
                            withStyle(SpanStyle(color = colorForNick(msg.sender ?: ""), fontWeight = FontWeight.Bold)) {
                                append("<${msg.sender}> ")
                            }
                        }
                        withStyle(SpanStyle(color = msgTypeColor(msg.kind))) { append(msg.rawText) }
                    }
                    Text(
                        annotated,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 1.dp)
                    )
                }
            }
        }
    }
}

/**
 * Stateless card for one server: every value comes from MainScreen and every action goes back
 * through a callback. It shows Connect until isConnected is true, then the join field and one
 * reopen button per opened channel.
 */
@Composable
private fun ServerCard(
    server: ServerConfig,
    isConnected: Boolean,
    channelInput: String,
    openedChannels: List<String>,
    onChannelInputChange: (String) -> Unit,
    onConnect: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onJoinAndOpen: (String) -> Unit,
    onReopenWindow: (String) -> Unit,
) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text(server.label, style = MaterialTheme.typography.titleMedium)
                    // Port 6697 with TLS and nick "me" reads as the host followed by ":6697 (TLS)
                    // ·  nick: me".
                    Text("${server.host}:${server.port}" + (if (server.useTls) " (TLS)" else "") + "  ·  nick: ${server.nick}", style = MaterialTheme.typography.bodySmall)
                    if (server.onConnectCommands.isNotEmpty()) {
                        // Shows only how many commands are saved, never their text.
                        Text("${server.onConnectCommands.size} on-connect command(s) saved", style = MaterialTheme.typography.bodySmall)
                    }
                }
                Row {
                    TextButton(onClick = onEdit) { Text("Edit") }
                    TextButton(onClick = onDelete) { Text("Delete") }
                }
            }
            Spacer(Modifier.height(8.dp))
            if (!isConnected) {
                Button(onClick = onConnect) { Text("Connect") }
            } else {
                Text("Connected", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(4.dp))
                Row {
                    OutlinedTextField(
                        value = channelInput,
                        onValueChange = onChannelInputChange,
                        modifier = Modifier.weight(1f),
                        label = { Text("Join channel (e.g. #kotlin)") },
                    )
                    Spacer(Modifier.width(8.dp))
                    // The click lambda captures channelInput when it is built; keying remember on
                    // the text rebuilds it after each edit, so Join sends what is currently typed.
                    Button(onClick = remember(onJoinAndOpen, channelInput) { { onJoinAndOpen(channelInput) } }) { Text("Join & Open") }
                }
                if (openedChannels.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text("Windows:", style = MaterialTheme.typography.labelSmall)
                    // Each button calls onReopenWindow, which starts another window for that
                    // channel rather than bringing an existing one forward.
                    openedChannels.forEach { chan ->
                        TextButton(onClick = remember(onReopenWindow, chan) { { onReopenWindow(chan) } }) { Text("Privmsg window: $chan") }
                    }
                }
            }
        }
    }
}

@Composable
private fun ServerEditDialog(existing: ServerConfig?, onDismiss: () -> Unit, onSave: (ServerConfig) -> Unit) {
    // These are remembered without keys, so they take their start values from existing once per
    // dialog opening and ignore later changes to it.
    var label by remember { mutableStateOf(existing?.label ?: "") }
    var host by remember { mutableStateOf(existing?.host ?: "") }
    // Port is edited as text; the 6667 default applies only when adding a server.
    var port by remember { mutableStateOf((existing?.port ?: 6667).toString()) }
    var useTls by remember { mutableStateOf(existing?.useTls ?: false) }
    var nick by remember { mutableStateOf(existing?.nick ?: "") }
    // Lists become editable strings, channels joined by ", " and commands one per line, matching
    // how Save splits them back.
    var autoJoin by remember { mutableStateOf(existing?.autoJoinChannels?.joinToString(", ") ?: "") }
    var onConnectCommands by remember { mutableStateOf(existing?.onConnectCommands?.joinToString("\n") ?: "") }

    val focusManager = LocalFocusManager.current

    // Save builds the ServerConfig: the existing id is kept or a new UUID made, a blank label
    // falls back to the host and then "Server", a port that isn't a number becomes 6667, auto-join
    // text is split on commas with blanks dropped (" #a, ,#b" gives [#a, #b]), and commands keep
    // each trimmed non-blank line. Save stays disabled while the host is blank, and the dialog
    // does not close itself; the onSave caller does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing == null) "Add Server" else "Edit Server") },
        text = {
            Column(
                Modifier.onPreviewKeyEvent {
                    // Catches hardware Enter before any field sees it: Enter clears focus and
                    // Shift+Enter moves to the next field. Only KeyDown is consumed, and this also
                    // stops Enter from adding a new line in the multi-line commands box.
                    if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) {
                        if (it.isShiftPressed) {
                            focusManager.moveFocus(FocusDirection.Next)
                        } else {
                            focusManager.clearFocus()
                        }
                        true
                    } else false
                }
            ) {
                OutlinedTextField(value = label, onValueChange = { label = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Label (optional)") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next))
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(value = host, onValueChange = { host = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Server address") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next))
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(value = port, onValueChange = { port = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Port (6667 / 6697)") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next))
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = useTls, onCheckedChange = { useTls = it })
                    Text("Use TLS")
                }
                OutlinedTextField(value = nick, onValueChange = { nick = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Preferred nick") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next))
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(value = autoJoin, onValueChange = { autoJoin = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Auto-join channels (comma separated)") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next))
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = onConnectCommands,
                    onValueChange = { onConnectCommands = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("On-connect commands (optional)") },
                    placeholder = { Text("One raw IRC command per line, e.g. NS IDENTIFY nick pass / PRIVMSG NickServ :IDENTIFY nick pass") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    minLines = 3,
                )
                Text(
                    "Saved (encrypted) and sent automatically every time you connect, right after registering and before auto-join.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val cfg = ServerConfig(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        label = label.ifBlank { host }.ifBlank { "Server" },
                        host = host.trim(),
                        port = port.trim().toIntOrNull() ?: 6667,
                        useTls = useTls,
                        nick = nick.trim(),
                        autoJoinChannels = autoJoin.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                        onConnectCommands = onConnectCommands.lines().map { it.trim() }.filter { it.isNotEmpty() },
                    )
                    onSave(cfg)
                },
                enabled = host.isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
