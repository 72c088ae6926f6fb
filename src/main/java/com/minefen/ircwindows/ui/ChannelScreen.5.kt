package com.minefen.ircwindows.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Click handler with a no-op long click, so long presses are swallowed.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    this.then(
        Modifier.combinedClickable(
            onLongClick = {},
            onClick = onClick
        )
    )

/**
 * No swatch starts out selected. onPick gets the tapped color as an Int.
 */
@Composable
private fun MentionColorPickerDialog(
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit
) {
    // The only button is Cancel, which just dismisses. A color is chosen by tapping a swatch.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Mention color") },
        text = {
            val pick = remember(onPick, onDismiss) {
                { rgb: Int ->
                    onPick(rgb)
                    // Picking a swatch also closes the dialog, but only after onPick has received
                    // the color.
                    onDismiss()
                }
            }
            FlowSwatchGrid(selected = null, onSelect = pick)
        }
    )
}
