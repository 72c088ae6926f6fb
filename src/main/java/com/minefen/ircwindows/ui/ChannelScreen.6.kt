package com.minefen.ircwindows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.minefen.ircwindows.data.WindowDisplaySettings

/**
 * Window display settings panel: background transparency and font size sliders, text colour
 * swatches, nick colour and image preview toggles, and a mention highlight colour swatch that
 * opens a colour picker dialog when tapped.
 */
@Composable
private fun WindowSettingsPanel(
    displaySettings: WindowDisplaySettings,
    textColor: Color,
    onAlphaChange: (Float) -> Unit,
    onTextColorChange: (Int) -> Unit,
    onFontSizeChange: (Float) -> Unit,
    onNickColorsToggle: (Boolean) -> Unit,
    onMentionHighlightColorChange: (Int) -> Unit,
    onShowImagePreviewsChange: (Boolean) -> Unit,
) {
    // Kept only while this panel stays in composition, so the picker starts closed each time the
    // panel is shown again.
    var showMentionColorPicker by remember { mutableStateOf(false) }
    // One set of colours is shared by both sliders. The inactive track at 30% alpha still shows on
    // a transparent background.
    val sliderColors = SliderDefaults.colors(
        thumbColor = Color.White,
        activeTrackColor = Color.White,
        inactiveTrackColor = Color.White.copy(alpha = 0.3f),
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color.Black)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Background transparency slider
        Text("Background transparency", color = textColor, style = MaterialTheme.typography.bodySmall)
        // onValueChange fires on every drag step, so onAlphaChange gets many calls per gesture. 0
        // makes the background fully transparent and 1 fully opaque.
        Slider(
            value = displaySettings.backgroundAlpha,
            onValueChange = onAlphaChange,
            valueRange = 0f..1f,
            colors = sliderColors,
        )
        Spacer(Modifier.height(4.dp))
        // Font size slider
        Text("Font size", color = textColor, style = MaterialTheme.typography.bodySmall)
        // There are no steps, so fractional sizes such as 13.7 reach onFontSizeChange unrounded.
        Slider(
            value = displaySettings.fontSize,
            onValueChange = onFontSizeChange,
            valueRange = 10f..24f,
            colors = sliderColors,
        )
        Spacer(Modifier.height(4.dp))
        // Text color grid
        Text("Text color:", color = textColor, style = MaterialTheme.typography.bodySmall)
        // The grid works on the colour index, not an ARGB value, so onTextColorChange receives
        // that index.
        FlowSwatchGrid(displaySettings.textColorMircIndex, onTextColorChange)
        Spacer(Modifier.height(4.dp))
        // Nick colors toggle
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("Nick colors", color = textColor, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(8.dp))
            Switch(
                checked = displaySettings.nickColorsEnabled,
                onCheckedChange = onNickColorsToggle,
            )
        }
        Spacer(Modifier.height(4.dp))
        // Mention highlight color
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("Mention highlight color:", color = textColor, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(8.dp))
            // The stored ARGB int is drawn as it is, so a colour with low alpha shows as faint
            // against the panel. The white border keeps the swatch visible.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .background(Color(displaySettings.mentionHighlightColorArgb))
                    .border(1.dp, Color.White)
                    .clickableNoRipple { showMentionColorPicker = true },
            )
        }
        Spacer(Modifier.height(4.dp))
        // Image preview toggle
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("Show image previews", color = textColor, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(8.dp))
            Switch(
                checked = displaySettings.showImagePreviews,
                onCheckedChange = onShowImagePreviewsChange,
            )
        }
        // Mention color picker dialog
        if (showMentionColorPicker) {
            // Picking forwards the colour without clearing showMentionColorPicker, so only
            // onDismiss hides this dialog.
            MentionColorPickerDialog(
                onDismiss = { showMentionColorPicker = false },
                onPick = onMentionHighlightColorChange,
            )
        }
    }
}
