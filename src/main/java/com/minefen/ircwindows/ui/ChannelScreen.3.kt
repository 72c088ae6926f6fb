package com.minefen.ircwindows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lets the user pick an mIRC text color first and then, optionally, a background color.
 */
@Composable
private fun MircColorPickerDialog(
    onDismiss: () -> Unit,
    onPick: (Int?, Int?) -> Unit,
) {
    // Null until a swatch is tapped; OK and "Background..." stay disabled while it is null, so
    // onPick never gets a null text color.
    var selectedFg by remember { mutableStateOf<Int?>(null) }
    // Stays null if the user confirms without picking a background, and is passed to onPick as
    // null.
    var selectedBg by remember { mutableStateOf<Int?>(null) }
    // Only ever flips from false to true, so the text color cannot be changed once the background
    // stage opens.
    var pickingBg by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (pickingBg) "Background (optional)" else "Text color") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                val selected = if (pickingBg) selectedBg else selectedFg
                // A tapped swatch sets the color that is currently being picked
                val selectFg = remember { { code: Int? -> if (pickingBg) selectedBg = code else selectedFg = code } }
                // The remembered lambda stays correct because it reads the state-backed variables
                // at tap time rather than capturing their values.
                FlowSwatchGrid(selected = selected, onSelect = selectFg)
                Spacer(Modifier.height(8.dp))
                if (!pickingBg) {
                    val switchToBg = remember { { pickingBg = true } }
                    TextButton(onClick = switchToBg, enabled = selectedFg != null) { Text("Background...") }
                }
            }
        },
        confirmButton = {
            val mircPickAction = remember(onPick) {
                { onPick(selectedFg, selectedBg) }
            }
            TextButton(onClick = mircPickAction, enabled = selectedFg != null) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
