package com.minefen.ircwindows

import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.minefen.ircwindows.data.ServerRepository

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set a stable task description for the main window
        val td = ActivityManager.TaskDescription("wIRC - Main")
        // Labels this task in recents so it stays distinct from the channel windows, which run as
        // separate document tasks.
        setTaskDescription(td)

        val repo = ServerRepository(applicationContext)

        setContent {
            MaterialTheme(colorScheme = neutralDarkScheme) {
                Surface {
                    // Each channel opens as its own task; with MULTIPLE_TASK, opening the same
                    // channel twice gives a second window instead of reusing the first.
                    MainScreen(
                        repo = repo,
                        onOpenChannel = { serverId, channelName ->
                            // Launch per-channel Activity
                            val intent = Intent(this, ChannelWindowActivity::class.java)
                            intent.putExtra("server_id", serverId)
                            intent.putExtra("channel_name", channelName)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            startActivity(intent)
                        }
                    )
                }
            }
        }
    }
}
