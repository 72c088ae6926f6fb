/*
 * Asserts nothing and fails only if starting the service or MainActivity throws, and its output is
 * the printed tree.
 */
package com.minefen.ircwindows

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.minefen.ircwindows.irc.IrcConnectionService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host (README: the start command). Robolectric creates IrcWindowsApp from
 * the manifest; as Android would, this starts the service that the app asked for and opens the
 * launcher activity, then prints the main screen.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // nextStartedService is the intent the app sent while being created. startCommand(0, 1)
        // delivers it with no flags and start id 1, as the system would after onCreate.
        Robolectric.buildService(IrcConnectionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        ActivityScenario.launch(MainActivity::class.java).use {
            // maxDepth Int.MAX_VALUE prints the whole semantics tree rather than its top levels.
            println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        }
    }
}
