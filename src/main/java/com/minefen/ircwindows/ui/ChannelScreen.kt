/*
 * Draws one IRC channel window in Jetpack Compose: a header with user-list and settings toggles,
 * an optional settings panel, a message list snapped to whole text lines, an optional nick list
 * and a single-line input. ChannelScreen owns all transient UI state (input text, command history,
 * tab-completion cycle, open dialogs) as remembered state. The top-level helpers receive that
 * state as MutableState so key handlers can edit it in place. Display settings flow in through
 * WindowDisplaySettings, and every change goes back out through callbacks, so the caller must pass
 * updated settings for a change to show. Each message row is built from the raw IRC text with mIRC
 * formatting, a mention highlight and optional image thumbnails.
 */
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
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.minefen.ircwindows.data.IrcMessage
import com.minefen.ircwindows.data.MessageKind
import com.minefen.ircwindows.irc.extractImageUrls
import com.minefen.ircwindows.irc.parseMircToAnnotatedString
import java.net.URL
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.floor
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.foundation.border
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch

// mIRC colour index paired with its colour.
private val mircSwatches: List<Pair<Int, Color>> = mircPalette.mapIndexed { index, color -> index to color }

/**
 * Ten fixed nick colours, used by both the nick list and colorForNick; indexes into it are always
 * taken modulo its size.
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
    // Kept as a MutableState object rather than only a delegate so insertControlChar,
    // insertColorCode, tryTabComplete and sendCurrentInput can write the field's text and caret
    // directly.
    val inputState = remember { mutableStateOf(TextFieldValue("")) }
    var input by inputState
    var showSettings by remember { mutableStateOf(false) }
    var contextMenuUser by remember { mutableStateOf<ChannelUser?>(null) }
    var showColorPicker by remember { mutableStateOf(false) }
    // Null means no completion cycle is active; tryTabComplete stores the last completion here so
    // a following Tab can cycle.
    val tabState = remember { mutableStateOf<TabCompletionState?>(null) }

    // Sent lines, oldest first. historyIndex counts back from the newest entry: -1 means not
    // browsing, 0 is the last line sent.
    val history = remember { mutableStateListOf<String>() }
    val historyIndexState = remember { mutableStateOf(-1) }
    var historyIndex by historyIndexState
    // Holds whatever was typed before the first Up press, so pressing Down past the newest entry
    // restores it.
    var draftBeforeHistory by remember { mutableStateOf("") }

    val inputFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current

    // textColorMircIndex must be a valid index into mircPalette, or this lookup throws.
    val textColor = mircPalette[displaySettings.textColorMircIndex]
    val bgColor = Color.Black.copy(alpha = displaySettings.backgroundAlpha)
    val listState = rememberLazyListState()
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    // Keyed on the message count, so it re-runs and scrolls to the last row whenever a message is
    // added or removed. The size check makes the non-null assertion below hold.
    LaunchedEffect(buffer?.messages?.size) {
        if ((buffer?.messages?.size ?: 0) > 0) {
            listState.animateScrollToItem((buffer!!.messages.size - 1).coerceAtLeast(0))
        }
    }

    // Tapping any empty area of the window focuses the input and raises the soft keyboard. Child
    // clickables, such as nicks and header buttons, handle their own taps first.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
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
                // Header buttons: the person icon asks the caller to flip showUserList, and the
                // gear toggles the local settings panel.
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
                    // Measures a sample string at the current font size to get one rendered line
                    // height in pixels. It is recomputed only when fontSize changes.
                    val lineHeightPx = remember(displaySettings.fontSize) {
                        measurer.measure("Mg", TextStyle(fontSize = displaySettings.fontSize.sp, fontFamily = FontFamily.Monospace)).size.height
                    }
                    val rowHeightDp = with(density) { lineHeightPx.toDp() }
                    // Snap the message list height to a whole number of text lines.
                    val fittingHeightDp = if (rowHeightDp > 0.dp) {
                        // Example: with maxHeight 500dp and a 18dp row, floor(27.7) = 27 lines
                        // gives a 486dp list, so no line is cut off at the bottom.
                        floor(maxHeight / rowHeightDp).toInt() * rowHeightDp
                    } else maxHeight

                    Column(modifier = Modifier.fillMaxSize()) {
                        LazyColumn(
                            modifier = Modifier
                                .height(fittingHeightDp)
                                .padding(horizontal = 6.dp),
                            state = listState
                        ) {
                            // A null buffer renders an empty list. Each row is laid out by
                            // MessageRow with the shared time formatter.
                            items(buffer?.messages ?: emptyList()) { msg ->
                                MessageRow(msg, ownNick, displaySettings, textColor, timeFormat)
                            }
                        }
                        // Absorbs the leftover height below the snapped list so the list stays at
                        // the top.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }

                // The nick list appears only when enabled and the buffer has users; this check is
                // what keeps the non-null assertion below from throwing.
                if (displaySettings.showUserList && buffer?.users?.isNotEmpty() == true) {
                    LazyColumn(
                        modifier = Modifier
                            .width(140.dp)
                            .fillMaxHeight()
                            .padding(4.dp)
                    ) {
                        // When nick colours are off, every nick uses index 0 of nickColorPalette,
                        // not textColor as MessageRow does for senders.
                        items(buffer!!.users) { user ->
                            val colorIdx = if (displaySettings.nickColorsEnabled) {
                                (nickColorHash(user.nick) % nickColorPalette.size)
                            } else 0
                            Text(
                                text = user.nick,
                                color = nickColorPalette[colorIdx],
                                fontFamily = FontFamily.Monospace,
                                modifier = Modifier.clickable { contextMenuUser = user }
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
                    // Enter and the soft keyboard's Send action both go through sendCurrentInput.
                    // Key handling runs in onPreviewKeyEvent so it sees keys before the field
                    // inserts them. Returning true consumes the event.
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
                                    // Other Ctrl combinations are left unhandled and reach the
                                    // field. Ctrl+Enter and Ctrl+Tab fall through the branches
                                    // below for the same reason.
                                    when (event.key) {
                                        Key.K -> { showColorPicker = true; handled = true }
                                        Key.B -> { insertControlChar(inputState, '\u0002'); handled = true }
                                        Key.I -> { insertControlChar(inputState, '\u001D'); handled = true }
                                    }
                                } else if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isCtrlPressed) {
                                    sendCurrentInput(onSend, inputState, history, historyIndexState)
                                    handled = true
                                } else if (event.type == KeyEventType.KeyDown && event.key == Key.Tab && !event.isCtrlPressed) {
                                    // When there is no completion, tryTabComplete returns false,
                                    // so the Tab event is not consumed and keeps its default
                                    // handling.
                                    handled = tryTabComplete(buffer, inputState, tabState)
                                } else if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                                    // Example with history [a, b, c]: the first Up saves the draft
                                    // and shows c (index 0), then b, then a. Further presses stay
                                    // on a because the index is capped at size - 1.
                                    if (history.isNotEmpty()) {
                                        if (historyIndex == -1) draftBeforeHistory = input.text
                                        historyIndex = (historyIndex + 1).coerceAtMost(history.size - 1)
                                        val entry = history[history.size - 1 - historyIndex]
                                        input = TextFieldValue(entry, TextRange(entry.length))
                                        handled = true
                                    }
                                } else if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                                    // Only acts while browsing. Stepping below index 0 returns to
                                    // the saved draft with the caret at its end.
                                    if (historyIndex != -1) {
                                        historyIndex -= 1
                                        if (historyIndex < 0) {
                                            input = TextFieldValue(draftBeforeHistory, TextRange(draftBeforeHistory.length))
                                        } else {
                                            val entry = history[history.size - 1 - historyIndex]
                                            input = TextFieldValue(entry, TextRange(entry.length))
                                        }
                                        handled = true
                                    }
                                }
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

        // A non-null contextMenuUser shows the operator menu. Every action and the dismiss reset
        // it to null, which closes the menu.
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

        // Picking a colour inserts a mIRC colour code at the caret. Cancelling, or having no
        // foreground colour, inserts nothing.
        if (showColorPicker) {
            MircColorPickerDialog(
                onDismiss = { showColorPicker = false },
                onPick = { fg: Int?, bg: Int? ->
                    if (fg != null) insertColorCode(inputState, fg, bg)
                    showColorPicker = false
                }
            )
        }
    }
}

/**
 * Replaces the current selection (or inserts at the caret when collapsed) with c and leaves the
 * caret just after it. For example, "ab" with the caret at 1 becomes "a" + c + "b" with the caret
 * at 2.
 */
private fun insertControlChar(input: MutableState<TextFieldValue>, c: Char) {
    val text = input.value.text
    val sel = input.value.selection
    val newText = text.substring(0, sel.start) + c + text.substring(sel.end)
    val newCursor = sel.start + 1
    input.value = TextFieldValue(newText, TextRange(newCursor))
}

// Insert an IRC color control code at the caret: ^C + fg (+ ",bg"),
// digits zero-padded to two.
private fun insertColorCode(input: MutableState<TextFieldValue>, fg: Int, bg: Int?) {
    // Example: fg 4 and bg 1 give the control char + "04,01", six characters, and the caret moves
    // six places. The padding keeps a digit typed next from being read as part of the colour
    // number.
    val code = "\u0003" + fg.toString().padStart(2, '0') +
        (if (bg != null) "," + bg.toString().padStart(2, '0') else "")
    val text = input.value.text
    val sel = input.value.selection
    val newText = text.substring(0, sel.start) + code + text.substring(sel.end)
    val newCursor = sel.start + code.length
    input.value = TextFieldValue(newText, TextRange(newCursor))
}

/**
 * Tab-completes the nick word ending at the caret from the channel user list.
 * A repeated Tab while the text is still as we last left it cycles through
 * every match instead of re-resolving the same first hit.
 */
private fun tryTabComplete(
    buffer: ChannelBuffer?,
    input: MutableState<TextFieldValue>,
    tabState: MutableState<TabCompletionState?>
): Boolean {
    val text = input.value.text
    val cursor = input.value.selection.start

    val existing = tabState.value
    // Cycling applies only if the text and caret are exactly as the last completion left them; any
    // edit or caret move starts a fresh lookup. Stored states always have at least one match, so
    // the modulo is never by zero.
    if (existing != null && text == existing.textAfter && cursor == existing.cursorAfter) {
        val nextIndex = (existing.index + 1) % existing.matches.size
        val completion = existing.matches[nextIndex] + " "
        // Example: "hi jo" completed to "hi john " (caret 8). With matches [john, Joe], the next
        // Tab swaps the span from wordStart 3 up to caret 8 and gives "hi Joe " with the caret at
        // 7.
        val newText = text.substring(0, existing.wordStart) + completion +
            text.substring(existing.cursorAfter)
        val newCursor = existing.wordStart + completion.length
        input.value = TextFieldValue(text = newText, selection = TextRange(newCursor))
        tabState.value = existing.copy(
            index = nextIndex,
            textAfter = newText,
            cursorAfter = newCursor
        )
        return true
    }

    var wordStart = cursor
    // Walks back from the caret to the previous whitespace or the start of the text. The partial
    // word is the text between there and the caret; text after the caret is kept.
    while (wordStart > 0 && !text[wordStart - 1].isWhitespace()) wordStart--
    val partial = text.substring(wordStart, cursor)

    val users = buffer?.users ?: emptyList()
    // Matching is a case-insensitive prefix test in user-list order. An empty partial matches
    // every nick.
    val matches = users
        .map { it.nick }
        .filter { it.startsWith(partial, ignoreCase = true) }
    if (matches.isEmpty()) {
        tabState.value = null
        return false
    }

    // The first match is inserted with a trailing space, and the state needed to cycle to the
    // others is recorded.
    val completion = matches[0] + " "
    val newText = text.substring(0, wordStart) + completion + text.substring(cursor)
    val newCursor = wordStart + completion.length
    input.value = TextFieldValue(text = newText, selection = TextRange(newCursor))
    tabState.value = TabCompletionState(
        wordStart = wordStart,
        matches = matches,
        index = 0,
        textAfter = newText,
        cursorAfter = newCursor
    )
    return true
}

private fun recordHistory(
    history: SnapshotStateList<String>,
    historyIndex: MutableState<Int>,
    text: String
) {
    // Skips only an exact repeat of the most recent entry; older duplicates stay. Sending always
    // leaves history browsing mode.
    if (history.isEmpty() || history.last() != text) history.add(text)
    historyIndex.value = -1
}

private fun sendCurrentInput(
    onSend: (String) -> Unit,
    input: MutableState<TextFieldValue>,
    history: SnapshotStateList<String>,
    historyIndex: MutableState<Int>
) {
    // Blank input is neither sent nor recorded. Otherwise the text is recorded, passed to onSend
    // unchanged (including any surrounding spaces), and the field is cleared.
    if (input.value.text.isBlank()) return
    recordHistory(history, historyIndex, input.value.text)
    onSend(input.value.text)
    input.value = TextFieldValue("")
}

/**
 * Whole-word, case-insensitive check for the user's own nick anywhere in
 * [text].
 */
internal fun isMention(ownNick: String?, text: String): Boolean {
    // Null or blank nicks never match.
    if (ownNick.isNullOrBlank()) return false
    // The nick is escaped so regex metacharacters in it are matched literally. With \b on both
    // sides, "Alice" matches "hey alice, hi" but not "alicebot".
    val pattern = Regex("(?i)\\b" + Regex.escape(ownNick) + "\\b")
    return pattern.containsMatchIn(text)
}

/** Deterministic per-nick color cycled from the nick text. */
internal fun colorForNick(nick: String): Color =
    nickColorPalette[nickColorHash(nick) % nickColorPalette.size]

/** Non-negative hash of the nick text; the same nick always gives the same value. */
internal fun nickColorHash(nick: String): Int = nick.hashCode() and Int.MAX_VALUE

/**
 * Lets the user pick an mIRC text color first and then, optionally, a background color.
 */
@Composable
private fun MircColorPickerDialog(
    onDismiss: () -> Unit,
    onPick: (Int?, Int?) -> Unit,
) {
    // Separate foreground and background picks. pickingBg switches the shared swatch grid from the
    // first stage to the second.
    var selectedFg by remember { mutableStateOf<Int?>(null) }
    var selectedBg by remember { mutableStateOf<Int?>(null) }
    var pickingBg by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (pickingBg) "Background (optional)" else "Text color") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                val selected = if (pickingBg) selectedBg else selectedFg
                // A tapped swatch sets the color that is currently being picked
                val selectColor = remember { { code: Int? -> if (pickingBg) selectedBg = code else selectedFg = code } }
                FlowSwatchGrid(selected = selected, onSelect = selectColor)
                Spacer(Modifier.height(8.dp))
                if (!pickingBg) {
                    val switchToBg = remember { { pickingBg = true } }
                    // The background stage can be entered only after a text colour is chosen.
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

/**
 * Grid of mIRC colour swatches, four per row. Tapping a swatch reports its index.
 */
@Composable
private fun FlowSwatchGrid(
    selected: Int?,
    onSelect: (Int) -> Unit
) {
    val swatchSize = 36.dp
    val swatchPadding = 2.dp
    val perRow = 4
    Column {
        // Swatches keep their mircPalette index, so a tap reports the mIRC colour number. The last
        // row may be shorter than four.
        mircSwatches.chunked(perRow).forEach { row ->
            Row {
                row.forEach { (idx, col) ->
                    val isSel = (selected == idx)
                    // Selected gets a 3dp black border; unselected a 1dp black border
                    val borderWidth = if (isSel) 3.dp else 1.dp
                    // Each swatch's click lambda is remembered per callback and index, so it is
                    // only rebuilt when either changes.
                    Box(
                        modifier = Modifier
                            .padding(swatchPadding)
                            .size(swatchSize)
                            .background(col)
                            .border(borderWidth, Color.Black)
                            .clickableNoRipple(onClick = remember(onSelect, idx) { { onSelect(idx) } })
                    )
                }
            }
        }
    }
}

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
 * No swatch starts out selected. onPick gets the tapped swatch's colour as an ARGB Int.
 */
@Composable
private fun MentionColorPickerDialog(
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit
) {
    // Cancel is the only button. Tapping a swatch converts its palette colour to ARGB, reports it
    // and then closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Mention color") },
        text = {
            val pick = remember(onPick, onDismiss) {
                { index: Int ->
                    onPick(mircSwatches[index].second.toArgb())
                    onDismiss()
                }
            }
            FlowSwatchGrid(selected = null, onSelect = pick)
        }
    )
}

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
    // Local to the panel, so closing the panel also drops an open mention colour dialog.
    var showMentionColorPicker by remember { mutableStateOf(false) }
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
        // Alpha goes straight to the caller. 0 makes the black window background fully transparent
        // and 1 fully opaque.
        Slider(
            value = displaySettings.backgroundAlpha,
            onValueChange = onAlphaChange,
            valueRange = 0f..1f,
            colors = sliderColors,
        )
        Spacer(Modifier.height(4.dp))
        // Font size slider
        Text("Font size", color = textColor, style = MaterialTheme.typography.bodySmall)
        // Font size in sp, from 10 to 24. A change also re-measures the line height that snaps the
        // message list.
        Slider(
            value = displaySettings.fontSize,
            onValueChange = onFontSizeChange,
            valueRange = 10f..24f,
            colors = sliderColors,
        )
        Spacer(Modifier.height(4.dp))
        // Text color grid
        Text("Text color:", color = textColor, style = MaterialTheme.typography.bodySmall)
        // Reports the tapped mIRC palette index. The current text colour index is shown as
        // selected.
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
            // Shows the current mention highlight colour; tapping it opens
            // MentionColorPickerDialog.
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
            // The picked ARGB value goes straight to the caller. The dialog closes itself through
            // onDismiss.
            MentionColorPickerDialog(
                onDismiss = { showMentionColorPicker = false },
                onPick = onMentionHighlightColorChange,
            )
        }
    }
}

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
    // Picks one action or Cancel. The callbacks from ChannelScreen run the IRC action and close
    // this dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(user.nick) },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        text = {
            Column {
                TextButton(onClick = onKick) { Text("Kick") }
                TextButton(onClick = onBan) { Text("Ban") }
                // Only one of op or deop is offered, chosen by the user's isOp flag.
                if (user.isOp) {
                    TextButton(onClick = onDeop) { Text("Deop (-o)") }
                } else {
                    TextButton(onClick = onOp) { Text("Op (+o)") }
                }
            }
        }
    )
}

/**
 * One message row: "[HH:mm] ", the sender ("<nick> ", or "* nick " for an action; none for a line
 * without a sender) and the body with its mIRC codes and tappable links, behind a highlight when it
 * mentions the own nick, with a thumbnail for each image URL when previews are on.
 */
@Composable
private fun MessageRow(
    msg: IrcMessage,
    ownNick: String?,
    displaySettings: WindowDisplaySettings,
    textColor: Color,
    timeFormat: SimpleDateFormat
) {
    val context = LocalContext.current
    val sender = msg.sender
    // A sender is tinted by its nick only when nick colours are on; otherwise it uses the window
    // text colour.
    val senderColor = if (sender != null && displaySettings.nickColorsEnabled) colorForNick(sender) else textColor
    val row = buildAnnotatedString {
        // Example result: "[14:05] <alice> hello", or "[14:05] * alice waves" for an action. The
        // formatter comes from ChannelScreen and is shared by every row.
        append("[${timeFormat.format(Date(msg.timestampMillis))}] ")
        if (sender != null) {
            withStyle(SpanStyle(color = senderColor)) {
                append(if (msg.kind == MessageKind.ACTION) "* $sender " else "<$sender> ")
            }
        }
        append(parseMircToAnnotatedString(msg.rawText, textColor))
    }
    // The mention test runs on the raw text, control codes included, not on the parsed string.
    // Rows without a mention get a transparent background.
    val highlight = if (isMention(ownNick, msg.rawText)) Color(displaySettings.mentionHighlightColorArgb) else Color.Transparent
    Column(modifier = Modifier.fillMaxWidth().background(highlight)) {
        // The click handler receives the built string, so tap offsets line up with the timestamp
        // and sender prefix as well as the body.
        ClickableText(
            text = row,
            style = TextStyle(color = textColor, fontSize = displaySettings.fontSize.sp, fontFamily = FontFamily.Monospace),
            onClick = BodyLinkClickHandler(row, context)
        )
        if (displaySettings.showImagePreviews) {
            // One thumbnail per image URL found in the raw text, stacked under the message.
            extractImageUrls(msg.rawText).forEach { url -> ImagePreview(url) }
        }
    }
}

/** A thumbnail of the image at [url], loaded in the background; tapping it opens the URL. */
@Composable
private fun ImagePreview(url: String) {
    val context = LocalContext.current
    // Starts as null and reloads whenever url changes. The download and decode run on the IO
    // dispatcher to keep them off the main thread.
    val image by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            // Any exception, or a stream that does not decode to a bitmap, yields null.
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
        }
    }
    // Nothing is drawn while loading or after a failed load. A loaded image is 96dp tall, and
    // tapping it opens the URL.
    image?.let {
        Image(
            bitmap = it,
            contentDescription = url,
            modifier = Modifier.height(96.dp).clickable(onClick = OpenUrlAction(context, url))
        )
    }
}
