package com.minefen.ircwindows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.minefen.ircwindows.data.ChannelBuffer
import com.minefen.ircwindows.data.ChannelUser
import com.minefen.ircwindows.data.WindowDisplaySettings
import com.minefen.ircwindows.irc.mircPalette
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.floor

// mIRC colour index paired with its colour.
private val mircSwatches: List<Pair<Int, Color>> = mircPalette.mapIndexed { index, color -> index to color }

/**
 * Ten nick colours, picked by nick hash modulo the list size.
 */
private val nickColorPalette = listOf(
    Color(0xFFFF6B6B),
    Color(0xFF4ECDC4),
    Color(0xFFFFD93D),
    Color(0xFF95E1D3),
    Color(0xFFF38181),
    Color(0xFFAA96DA),
    Color(0xFFFCBAD3),
    Color(0xFFA8D8EA),
    Color(0xFFFFAAA5),
    Color(0xFF88D8B0)
)

// Channel window: header with toggles, message list, optional user list and the input line.
@Composable
fun ChannelScreen(
    channelName: String,
    buffer: ChannelBuffer?,
    displaySettings: WindowDisplaySettings,
    ownNick: String?,
    onSend: (String) -> Unit,
    onKick: (String) -> Unit,
    onBan: (String) -> Unit,
    onOp: (String) -> Unit,
    onDeop: (String) -> Unit,
    onAlphaChange: (Float) -> Unit,
    onTextColorChange: (Int) -> Unit,
    onFontSizeChange: (Float) -> Unit,
    onShowUserListChange: (Boolean) -> Unit,
    onNickColorsToggle: (Boolean) -> Unit,
    onMentionHighlightColorChange: (Int) -> Unit,
    onShowImagePreviewsChange: (Boolean) -> Unit
) {
    // Input and history index are kept as state objects so the helper functions can read and
    // update them outside this lambda.
    val inputState = remember { mutableStateOf(TextFieldValue("")) }
    var input by inputState
    var showSettings by remember { mutableStateOf(false) }
    var contextMenuUser by remember { mutableStateOf<ChannelUser?>(null) }
    var showColorPicker by remember { mutableStateOf(false) }
    // Holds completion progress between consecutive Tab presses. It stays null until the first
    // completion.
    val tabState = remember { mutableStateOf<TabCompletionState?>(null) }

    val history = remember { mutableStateListOf<String>() }
    val historyIndexState = remember { mutableStateOf(-1) }
    var historyIndex by historyIndexState
    var draftBeforeHistory by remember { mutableStateOf("") }

    val inputFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current

    // textColorMircIndex must be a valid index into mircPalette, or this lookup throws.
    val textColor = mircPalette[displaySettings.textColorMircIndex]
    // backgroundAlpha sets how see-through the window is over what lies behind it.
    val bgColor = Color.Black.copy(alpha = displaySettings.backgroundAlpha)
    val listState = rememberLazyListState()
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    // Keyed on message count, so this runs once per added or removed message and scrolls to the
    // newest. The size check skips an empty or missing buffer, which has no item to scroll to.
    LaunchedEffect(buffer?.messages?.size) {
        if ((buffer?.messages?.size ?: 0) > 0) {
            listState.animateScrollToItem((buffer!!.messages.size - 1).coerceAtLeast(0))
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // A tap anywhere in the window focuses the input line and raises the soft
                // keyboard. indication = null suppresses the ripple over the whole window.
                inputFocusRequester.requestFocus()
                keyboardController?.show()
            }
            .background(bgColor)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = channelName,
                    color = textColor,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    IconButton(
                        onClick = { onShowUserListChange(!displaySettings.showUserList) },
                        modifier = Modifier.size(28.dp)
                    ) {
                        Icon(Icons.Default.Person, "Toggle user list", modifier = Modifier.size(16.dp), tint = textColor)
                    }
                    IconButton(
                        onClick = { showSettings = !showSettings },
                        modifier = Modifier.size(28.dp)
                    ) {
                        Icon(Icons.Default.Settings, "Window settings", modifier = Modifier.size(16.dp), tint = textColor)
                    }
                }
            }

            if (showSettings) {
                WindowSettingsPanel(
                    displaySettings = displaySettings,
                    textColor = textColor,
                    onAlphaChange = onAlphaChange,
                    onTextColorChange = onTextColorChange,
                    onFontSizeChange = onFontSizeChange,
                    onNickColorsToggle = onNickColorsToggle,
                    onMentionHighlightColorChange = onMentionHighlightColorChange,
                    onShowImagePreviewsChange = onShowImagePreviewsChange
                )
            }

            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                ) {
                    val density = LocalDensity.current
                    val measurer = rememberTextMeasurer()
                    val lineHeightPx = remember(displaySettings.fontSize) {
                        // "Mg" is measured because it has both a tall capital and a descender, so
                        // the height covers a full line. It is remeasured only when fontSize
                        // changes.
                        measurer.measure("Mg", TextStyle(fontSize = displaySettings.fontSize.sp, fontFamily = FontFamily.Monospace)).size.height
                    }
                    val rowHeightDp = with(density) { lineHeightPx.toDp() }
                    // Snap the message list height to a whole number of text lines.
                    val fittingHeightDp = if (rowHeightDp > 0.dp) {
                        // The height is rounded down to whole lines, e.g. maxHeight 500dp with
                        // 18dp rows gives 27 rows = 486dp. The Spacer below takes the leftover
                        // 14dp. Checking for a zero row height avoids dividing by zero.
                        floor(maxHeight / rowHeightDp).toInt() * rowHeightDp
                    } else maxHeight

                    Column(modifier = Modifier.fillMaxSize()) {
                        LazyColumn(
                            modifier = Modifier
                                .height(fittingHeightDp)
                                .padding(horizontal = 6.dp),
                            state = listState
                        ) {
                            items(buffer?.messages ?: emptyList()) { msg ->
                                Text(
                                    text = msg.toString(),
                                    color = textColor,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                        // This fills the space left over after snapping the list to whole lines,
                        // so the list stays at the top.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }

                // The user list is hidden when the buffer has no users, even if showUserList is
                // on.
                if (displaySettings.showUserList && buffer?.users?.isNotEmpty() == true) {
                    LazyColumn(
                        modifier = Modifier
                            .width(140.dp)
                            .fillMaxHeight()
                            .padding(4.dp)
                    ) {
                        // The check above guarantees that buffer is non-null here.
                        items(buffer!!.users) { user ->
                            val colorIdx = if (displaySettings.nickColorsEnabled) {
                                (nickColorHash(user.nick) % nickColorPalette.size)
                            } else 0
                            Text(
                                text = user.nick,
                                color = nickColorPalette[colorIdx],
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 32.dp, max = 40.dp)
                        .padding(vertical = 2.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    BasicTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(inputFocusRequester)
                            .onPreviewKeyEvent { event ->
                                var handled = false
                                // Ctrl+K opens the colour picker, Ctrl+B and Ctrl+I insert bold and italic codes.
                                if (event.type == KeyEventType.KeyDown && event.isCtrlPressed) {
                                    when (event.key) {
                                        // Other Ctrl combinations leave handled false, so the text
                                        // field still receives them.
                                        Key.K -> { showColorPicker = true; handled = true }
                                        Key.B -> { insertControlChar(inputState, '\u0002'); handled = true }
                                        Key.I -> { insertControlChar(inputState, '\u001D'); handled = true }
                                    }
                                } else if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isCtrlPressed) {
                                    // Hardware Enter and the IME Send action share
                                    // sendCurrentInput, so both record history the same way.
                                    sendCurrentInput(onSend, inputState, history, historyIndexState)
                                    handled = true
                                } else if (event.type == KeyEventType.KeyDown && event.key == Key.Tab && !event.isCtrlPressed) {
                                    // Tab is consumed only when a completion happened. Otherwise
                                    // it goes on to the default handling, such as moving focus.
                                    handled = tryTabComplete(buffer, inputState, tabState)
                                } else if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                                    if (history.isNotEmpty()) {
                                        // The draft is saved only when leaving the live line
                                        // (index -1). Later Up presses must not overwrite it with
                                        // a recalled entry.
                                        if (historyIndex == -1) draftBeforeHistory = input.text
                                        // Index 0 is the newest entry and history.size - 1 the
                                        // oldest, so with history [a, b, c] the first Up shows c,
                                        // the next b, then a. Further Up presses stay on a.
                                        historyIndex = (historyIndex + 1).coerceAtMost(history.size - 1)
                                        val entry = history[history.size - 1 - historyIndex]
                                        // The cursor goes to the end of the recalled line so
                                        // typing continues from there.
                                        input = TextFieldValue(entry, TextRange(entry.length))
                                        handled = true
                                    }
                                } else if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                                    // Down does nothing, and lets the field handle the key, unless
                                    // history is being browsed.
                                    if (historyIndex != -1) {
                                        historyIndex -= 1
                                        // Stepping below 0 leaves history and puts back the text
                                        // that was being typed before the first Up.
                                        if (historyIndex < 0) {
                                            input = TextFieldValue(draftBeforeHistory, TextRange(draftBeforeHistory.length))
                                        } else {
                                            val entry = history[history.size - 1 - historyIndex]
                                            input = TextFieldValue(entry, TextRange(entry.length))
                                        }
                                        handled = true
                                    }
                                }
                                // Returning true stops the key from reaching the text field, so
                                // Enter, Tab and the arrows do not also edit the text.
                                handled
                            },
                        textStyle = TextStyle(color = textColor, fontSize = displaySettings.fontSize.sp, fontFamily = FontFamily.Monospace),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { sendCurrentInput(onSend, inputState, history, historyIndexState) }),
                        singleLine = true,
                        cursorBrush = SolidColor(textColor)
                    )
                }
            }
        }

        // Every action also clears contextMenuUser, so the menu closes after a single action or on
        // dismiss.
        contextMenuUser?.let { user ->
            OpActionMenu(
                user = user,
                onDismiss = { contextMenuUser = null },
                onKick = { onKick(user.nick); contextMenuUser = null },
                onBan = { onBan(user.nick); contextMenuUser = null },
                onOp = { onOp(user.nick); contextMenuUser = null },
                onDeop = { onDeop(user.nick); contextMenuUser = null }
            )
        }

        // The picked code is inserted first and the dialog is closed afterwards. Dismissing the
        // dialog leaves the input unchanged.
        if (showColorPicker) {
            MircColorPickerDialog(
                onDismiss = { showColorPicker = false },
                onPick = { fg: Int, bg: Int? ->
                    insertColorCode(inputState, fg, bg)
                    showColorPicker = false
                }
            )
        }
    }
}
