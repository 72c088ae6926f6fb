/*
 * Launches MainActivity through the compose rule and checks three things: starting the application
 * starts IrcConnectionService; that service goes to the foreground with a "wIRC" notification
 * whose tap intent leads back to MainActivity; and the main screen shows its title, add button,
 * empty-list hint and server message area.
 */
package com.minefen.ircwindows

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.minefen.ircwindows.irc.IrcConnectionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun appStartsItsServiceAndShowsTheMainScreen() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertTrue(app is IrcWindowsApp)
        // The shadow application records each service the app starts. Its intent is fed to
        // Robolectric's service builder, so that create and startCommand run the service's real
        // lifecycle with the same extras the app sent.
        val started = shadowOf(app).nextStartedService
        assertEquals(IrcConnectionService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(IrcConnectionService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(IrcConnectionService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("wIRC", shadowOf(notification).contentTitle)
        // The notification's PendingIntent is unwrapped through its shadow to the saved Intent,
        // whose component must be MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)

        // The store has no saved servers here, so the screen shows the hint that points at the add
        // button.
        compose.onNodeWithText("wIRC").assertExists()
        compose.onNodeWithText("+ Add Server").assertExists()
        compose.onNodeWithText("No saved servers yet. Tap \"+ Add Server\" to set one up.").assertExists()
        compose.onNodeWithText("Server messages").assertExists()
    }
}
