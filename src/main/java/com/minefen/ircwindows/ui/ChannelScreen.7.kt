package com.minefen.ircwindows.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.minefen.ircwindows.data.ChannelUser

// Operator actions for a channel user; offers deop or op depending on the user's current status.
@Composable
private fun OpActionMenu(
    user: ChannelUser,
    onDismiss: () -> Unit,
    onKick: () -> Unit,
    onBan: () -> Unit,
    onOp: () -> Unit,
    onDeop: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(user.nick) },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // The confirm slot holds Cancel; it shares onDismiss with tapping outside, so
                // neither runs an action.
                Text("Cancel")
            }
        },
        text = {
            Column {
                // These buttons call only their own callback, never onDismiss, so the caller must
                // hide the dialog after acting.
                TextButton(onClick = onKick) { Text("Kick") }
                TextButton(onClick = onBan) { Text("Ban") }
                if (user.isOp) {
                    TextButton(onClick = onDeop) { Text("Deop (-o)") }
                } else {
                    TextButton(onClick = onOp) { Text("Op (+o)") }
                }
            }
        }
    )
}
