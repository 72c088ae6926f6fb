/*
 * Drives the server list of MainActivity through Compose and checks both the cards shown and what
 * ServerRepository reads back. addServer fills the add form one field at a time, as a user would.
 * The tests add, edit, delete and restart, and the last one inspects the preferences file to see
 * that no entered value is stored as plain text.
 */
package com.minefen.ircwindows

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.minefen.ircwindows.data.ServerRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class ServersTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun addServer(host: String, nick: String, label: String = "", port: String? = null,
                          autoJoin: String = "", commands: String = "", tls: Boolean = false) {
        compose.onNodeWithText("+ Add Server").performClick()
        compose.onNodeWithText("Add Server").assertExists()
        // Save is disabled while the form is still empty.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        if (label.isNotEmpty()) compose.onNodeWithText("Label (optional)").performTextInput(label)
        compose.onNodeWithText("Server address").performTextInput(host)
        // The field is cleared first so that the typed port replaces whatever it holds.
        if (port != null) compose.onNodeWithText("Port (6667 / 6697)").run { performTextClearance(); performTextInput(port) }
        // onNode needs exactly one match, so this relies on the TLS switch being the form's single
        // toggleable node.
        if (tls) compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Preferred nick").performTextInput(nick)
        if (autoJoin.isNotEmpty()) compose.onNodeWithText("Auto-join channels (comma separated)").performTextInput(autoJoin)
        if (commands.isNotEmpty()) compose.onNodeWithText("On-connect commands (optional)").performTextInput(commands)
        compose.onNodeWithText("Save").performClick()
    }

    @Test fun addAppliesTheFallbacksAndShowsTheCard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The port "abc" is not a number, the channel list has blanks and spaces, and the
            // commands include empty and whitespace-only lines, so every fallback is exercised.
            addServer("irc.example.org", "bob", port = "abc", autoJoin = " #a, ,#b", commands = "MODE bob +i\n\n  \nAWAY :x", tls = true)
            compose.onNodeWithText("irc.example.org").assertExists()
            compose.onNodeWithText("irc.example.org:6667 (TLS)  ·  nick: bob").assertExists()
            compose.onNodeWithText("2 on-connect command(s) saved").assertExists()
            // single fails unless exactly one server is stored, so storage starts empty for each
            // test.
            val saved = ServerRepository(context).loadAll().single()
            // Channels are trimmed and empty entries dropped, turning " #a, ,#b" into #a and #b.
            // Blank command lines are dropped the same way, leaving two commands.
            assertEquals(listOf("#a", "#b"), saved.autoJoinChannels)
            assertEquals(listOf("MODE bob +i", "AWAY :x"), saved.onConnectCommands)
        }
    }

    @Test fun editReplacesTheServerInPlace() {
        ActivityScenario.launch(MainActivity::class.java).use {
            addServer("one.example.org", "ann", label = "One", autoJoin = "#a,#b", commands = "CMD1\nCMD2")
            addServer("two.example.org", "ben", label = "Two")
            compose.onAllNodesWithText("Edit")[0].performClick()
            compose.onNodeWithText("Edit Server").assertExists()
            // The edit form shows the stored channels joined with ", " and the commands one per
            // line.
            compose.onNodeWithText("#a, #b").assertExists()
            compose.onNodeWithText("CMD1\nCMD2").assertExists()
            compose.onNodeWithText("Label (optional)").run { performTextClearance(); performTextInput("First") }
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithText("First").assertExists()
            // The edited server keeps its place ahead of Two instead of being added a second time.
            assertEquals(listOf("First", "Two"), ServerRepository(context).loadAll().map { it.label })
            assertEquals(listOf("#a", "#b"), ServerRepository(context).loadAll()[0].autoJoinChannels)
        }
    }

    @Test fun deleteRemovesTheServer() {
        ActivityScenario.launch(MainActivity::class.java).use {
            addServer("gone.example.org", "cid", label = "Gone")
            compose.onNodeWithText("Delete").performClick()
            compose.onNodeWithText("Gone").assertDoesNotExist()
            compose.onNodeWithText("No saved servers yet. Tap \"+ Add Server\" to set one up.").assertExists()
            assertEquals(emptyList<Any>(), ServerRepository(context).loadAll())
        }
    }

    @Test fun serversSurviveARestartAndAreStoredEncrypted() {
        ActivityScenario.launch(MainActivity::class.java).use { addServer("secret-host.example.org", "secretnick", label = "Kept") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Kept").assertExists()
        }
        val file = File(context.filesDir.parentFile, "shared_prefs/servers_encrypted.xml")
        // The file may be written after the screen closes, so the test waits until it exists and
        // is not empty.
        compose.waitUntil(5_000) { file.isFile && file.length() > 0 }
        val stored = file.readText()
        // None of the typed host, nick or label appears anywhere in the stored file.
        assertFalse(stored.contains("secret-host") || stored.contains("secretnick") || stored.contains("Kept"))
    }
}
