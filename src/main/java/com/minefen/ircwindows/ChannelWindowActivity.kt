/*
 * Shows one IRC channel or private conversation in its own window, picked by two intent extras,
 * and routes what the user types back to ConnectionManager. The buffer and own-nick maps are
 * shared ConnectionManager state flows that are read during composition, so the screen redraws
 * when they change. Display settings flow from WindowPrefsRepository into a local MutableStateFlow
 * that is started before setContent. Input is sent either as a plain message or as a parsed slash
 * command. Moderation actions and settings changes go out through callbacks passed to
 * ChannelScreen.
 */
package com.minefen.ircwindows

import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import com.minefen.ircwindows.data.BufferKey
import com.minefen.ircwindows.data.WindowDisplaySettings
import com.minefen.ircwindows.data.WindowPrefsRepository
import com.minefen.ircwindows.data.isChannelName
import com.minefen.ircwindows.data.storageId
import com.minefen.ircwindows.irc.ConnectionManager
import com.minefen.ircwindows.irc.IrcConnectionService
import com.minefen.ircwindows.ui.ChannelScreen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Per-channel window.
 *
 * Intent extras:
 *   EXTRA_SERVER_ID   — account id
 *   EXTRA_CHANNEL_NAME — channel name or nick of a private conversation
 */
class ChannelWindowActivity : ComponentActivity() {

    /**
     * The JOIN branch below uses these keys to build the intent for the next window, so any code
     * that launches this activity has to use the same keys.
     */
    companion object {
        const val EXTRA_SERVER_ID    = "server_id"
        const val EXTRA_CHANNEL_NAME = "channel_name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both extras are required, so if either is missing the activity finishes and returns
        // before it builds any UI.
        val serverId    = intent.getStringExtra(EXTRA_SERVER_ID)    ?: run { finish(); return }
        val channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME) ?: run { finish(); return }

        val bufferKey  = BufferKey(serverId, channelName)
        // When isChannelName accepts the name, for example "#android", the title is left
        // unchanged; a nick such as "alice" becomes "PM: alice". The same title is used for the
        // task description and for the screen header.
        val windowTitle = if (isChannelName(channelName)) channelName else "PM: $channelName"

        // Set task description so the OS window has a proper title
        setTaskDescription(ActivityManager.TaskDescription(windowTitle))

        // The repository is built on the application context, so it holds no reference to this
        // activity.
        val prefsRepo = WindowPrefsRepository(applicationContext)

        // Collect window display settings reactively
        val displaySettingsFlow = MutableStateFlow(WindowDisplaySettings())
        // This collector runs in lifecycleScope, so it is cancelled when the activity is
        // destroyed. Until its first emission, the screen renders the default
        // WindowDisplaySettings.
        lifecycleScope.launch {
            prefsRepo.settingsFor(bufferKey.storageId()).collect { settings ->
                displaySettingsFlow.value = settings
            }
        }

        setContent {

            val allBuffers by ConnectionManager.buffers.collectAsState()
            // This is null when ConnectionManager has no buffer for the key yet, and ChannelScreen
            // is passed that null.
            val buffer = allBuffers[bufferKey]

            val displaySettings by displaySettingsFlow.collectAsState()
            val ownNickMap by ConnectionManager.ownNicksFlow.collectAsState()
            // This is null when no own nick is known for this server.
            val ownNick = ownNickMap[serverId]

            // The screen receives windowTitle, not the raw name. Each settings callback writes
            // through the repository in a coroutine, and the new value reaches displaySettings
            // only through the collector above. The ban mask for "bob" is "bob!*@*".
            ChannelScreen(
                channelName     = windowTitle,
                buffer          = buffer,
                displaySettings = displaySettings,
                ownNick         = ownNick,
                onSend          = { text ->
                    if (text.startsWith("/")) {
                        // Locale.ROOT: Turkish-locale devices would otherwise upcase 'i' to
                        // 'İ' and make /me (and similar) dispatch fail.
                        val cmdBody = text.substring(1)
                        // Tracing "/join  #kotlin ": cmdBody is "join  #kotlin ", spaceIdx is 4,
                        // command is "JOIN", rawArgs is " #kotlin " and args is "#kotlin". For
                        // "/quit", spaceIdx is -1, so rawArgs is empty.
                        val spaceIdx = cmdBody.indexOf(' ')
                        val command = (if (spaceIdx >= 0) cmdBody.substring(0, spaceIdx) else cmdBody)
                            .uppercase(Locale.ROOT)
                        val rawArgs = if (spaceIdx >= 0) cmdBody.substring(spaceIdx + 1) else ""
                        val args = rawArgs.trim()
                        when (command) {
                            "EXIT", "PART", "CLOSE" -> {
                                // In #a, "/part" targets #a and closes the window, while "/part
                                // #b" parts #b and leaves this window open.
                                val target = args.ifBlank { channelName }
                                // connectionFor only looks up an existing connection, so this
                                // no-ops when there is none.
                                ConnectionManager.connectionFor(serverId)?.partChannel(target, "leaving")
                                // The target is compared with ==, so only an identical spelling of
                                // the channel name closes the window.
                                if (args.isBlank() || target == channelName) finish()
                            }
                            "JOIN" -> {
                                // The new window is started right after the JOIN is sent, without
                                // waiting for the server to confirm, and it receives args as its
                                // channel name.
                                ConnectionManager.sendRaw(serverId, "JOIN $args")
                                // Launch a new window for the joined channel.
                                startActivity(
                                    Intent(this@ChannelWindowActivity, ChannelWindowActivity::class.java).apply {
                                        putExtra(EXTRA_SERVER_ID, serverId)
                                        putExtra(EXTRA_CHANNEL_NAME, args)
                                        // MULTIPLE_TASK + NEW_DOCUMENT: open the channel in its own
                                        // task instead of reusing an existing one.
                                        flags = Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                                    }
                                )
                            }
                            "NICK"  -> ConnectionManager.sendRaw(serverId, "NICK $args")
                            "MSG"   -> {
                                // "/msg bob hi there" splits into target "bob" and text "hi
                                // there". When args has no space, nothing is sent.
                                val si = args.indexOf(' ')
                                if (si >= 0) {
                                    ConnectionManager.sendChannelMessage(serverId, args.substring(0, si), args.substring(si + 1))
                                }
                            }
                            "ME"    -> ConnectionManager.sendChannelAction(serverId, channelName, args)
                            "WHOIS" -> ConnectionManager.whois(serverId, args)
                            "QUIT"  -> {
                                // This test uses the untrimmed rawArgs, so "/quit" followed only
                                // by spaces still exits the app. A non-blank message is passed on
                                // exactly as typed.
                                if (rawArgs.isBlank()) {
                                    // No quit message -> terminate the app entirely.
                                    ConnectionManager.disconnectAll()
                                    // The connections are closed and the service is stopped before
                                    // exitProcess, because nothing after that call runs.
                                    stopService(Intent(this@ChannelWindowActivity, IrcConnectionService::class.java))
                                    exitProcess(0)
                                } else {
                                    // With a quit message, only this server's connection quits.
                                    ConnectionManager.disconnect(serverId, rawArgs)
                                }
                            }
                            else    -> ConnectionManager.sendRaw(serverId, "$command $args".trim())
                        }
                    } else {
                        // Any text that does not start with a slash is sent to this window's
                        // channel or nick.
                        ConnectionManager.sendChannelMessage(serverId, channelName, text)
                    }
                },
                onKick = { nick ->
                    ConnectionManager.connectionFor(serverId)?.kick(channelName, nick)
                },
                onBan = { nick ->
                    ConnectionManager.connectionFor(serverId)?.ban(channelName, "$nick!*@*")
                },
                onOp = { nick ->
                    ConnectionManager.connectionFor(serverId)?.setMode(channelName, "+o", nick)
                },
                onDeop = { nick ->
                    ConnectionManager.connectionFor(serverId)?.setMode(channelName, "-o", nick)
                },
                onAlphaChange = { alpha ->
                    lifecycleScope.launch { prefsRepo.setAlpha(bufferKey.storageId(), alpha) }
                },
                onTextColorChange = { index ->
                    lifecycleScope.launch { prefsRepo.setTextColorMircIndex(bufferKey.storageId(), index) }
                },
                onFontSizeChange = { size ->
                    lifecycleScope.launch { prefsRepo.setFontSize(bufferKey.storageId(), size) }
                },
                onShowUserListChange = { show ->
                    lifecycleScope.launch { prefsRepo.setShowUserList(bufferKey.storageId(), show) }
                },
                onNickColorsToggle = { enabled ->
                    lifecycleScope.launch { prefsRepo.setNickColorsEnabled(bufferKey.storageId(), enabled) }
                },
                onMentionHighlightColorChange = { colorArgb ->
                    lifecycleScope.launch { prefsRepo.setMentionHighlightColor(bufferKey.storageId(), colorArgb) }
                },
                onShowImagePreviewsChange = { show ->
                    lifecycleScope.launch { prefsRepo.setShowImagePreviews(bufferKey.storageId(), show) }
                }
            )
        }
    }
}
