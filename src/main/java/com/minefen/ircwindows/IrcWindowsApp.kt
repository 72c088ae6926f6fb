/*
 * Sets up ConnectionManager with this Application, then starts IrcConnectionService in the
 * foreground, each time the app process is created.
 */
package com.minefen.ircwindows

import android.app.Application
import android.content.Intent
import com.minefen.ircwindows.irc.ConnectionManager
import com.minefen.ircwindows.irc.IrcConnectionService

class IrcWindowsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ConnectionManager.init(this)

        // Start foreground service
        val intent = Intent(this, IrcConnectionService::class.java)
        startForegroundService(intent)
    }
}
