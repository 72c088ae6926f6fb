package com.minefen.ircwindows.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.minefen.ircwindows.data.ChannelBuffer
import com.minefen.ircwindows.data.ChannelUser

private lateinit var nickColorPalette: List<Color>
private fun readInput(input: MutableState<TextFieldValue>): TextFieldValue = input.value
private fun writeInput(input: MutableState<TextFieldValue>, value: TextFieldValue) { input.value = value }
private fun readShowSettings(showSettings: MutableState<Boolean>): Boolean = showSettings.value
private fun writeShowSettings(showSettings: MutableState<Boolean>, value: Boolean) { showSettings.value = value }
private fun readContextMenuUser(contextMenuUser: MutableState<ChannelUser?>): ChannelUser? = contextMenuUser.value
private fun writeContextMenuUser(contextMenuUser: MutableState<ChannelUser?>, value: ChannelUser?) { contextMenuUser.value = value }
private fun readShowColorPicker(showColorPicker: MutableState<Boolean>): Boolean = showColorPicker.value
private fun writeShowColorPicker(showColorPicker: MutableState<Boolean>, value: Boolean) { showColorPicker.value = value }
private fun readTabState(tabState: MutableState<TabCompletionState?>): TabCompletionState? = tabState.value
private fun writeTabState(tabState: MutableState<TabCompletionState?>, value: TabCompletionState?) { tabState.value = value }
private fun readHistoryIndex(historyIndex: MutableState<Int>): Int = historyIndex.value
private fun writeHistoryIndex(historyIndex: MutableState<Int>, value: Int) { historyIndex.value = value }
private fun readDraftBeforeHistory(draftBeforeHistory: MutableState<String>): String = draftBeforeHistory.value
private fun writeDraftBeforeHistory(draftBeforeHistory: MutableState<String>, value: String) { draftBeforeHistory.value = value }
private fun insertControlChar(input: MutableState<TextFieldValue>, c: Char) {
    val text = readInput(input).text
    val sel = readInput(input).selection
    val newText = text.substring(0, sel.start) + c + text.substring(sel.end)
    val newCursor = sel.start + 1
    writeInput(input, TextFieldValue(newText, TextRange(newCursor)))
}

// Insert an IRC color control code at the caret: ^C + fg (+ ",bg"),
// digits zero-padded to two.
private fun insertColorCode(input: MutableState<TextFieldValue>, fg: Int, bg: Int?) {
    // Two-digit padding stops following text digits from joining the color number. For example, fg
    // 4 with bg 1 gives ^C04,01.
    val code = "\u0003" + fg.toString().padStart(2, '0') +
        (if (bg != null) "," + bg.toString().padStart(2, '0') else "")
    val text = readInput(input).text
    val sel = readInput(input).selection
    val newText = text.substring(0, sel.start) + code + text.substring(sel.end)
    val newCursor = sel.start + code.length
    writeInput(input, TextFieldValue(newText, TextRange(newCursor)))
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
    val text = readInput(input).text
    val cursor = readInput(input).selection.start

    val existing = readTabState(tabState)
    // Cycling happens only while the text and caret are exactly as the last completion left them.
    // Any edit or caret move starts a fresh lookup.
    if (existing != null && text == existing.textAfter && cursor == existing.cursorAfter) {
        // Matches are never empty here, since state is stored only after a non-empty match list.
        // With 3 matches, index 2 wraps to 0.
        val nextIndex = (existing.index + 1) % existing.matches.size
        val completion = existing.matches[nextIndex] + " "
        // This replaces everything from wordStart to cursorAfter, which is the previous completion
        // and its trailing space.
        val newText = text.substring(0, existing.wordStart) + completion +
            text.substring(existing.cursorAfter)
        val newCursor = existing.wordStart + completion.length
        writeInput(input, TextFieldValue(text = newText, selection = TextRange(newCursor)))
        writeTabState(tabState, existing.copy(
            index = nextIndex,
            textAfter = newText,
            cursorAfter = newCursor
        ))
        return true
    }

    var wordStart = cursor
    // The word runs back to the nearest whitespace. At the start of a word the partial is empty,
    // so every nick matches.
    while (wordStart > 0 && !text[wordStart - 1].isWhitespace()) wordStart--
    val partial = text.substring(wordStart, cursor)

    val users = buffer?.users ?: emptyList()
    val matches = users
        .map { it.nick }
        .filter { it.startsWith(partial, ignoreCase = true) }
    if (matches.isEmpty()) {
        // Clearing the state makes the next Tab rescan instead of cycling stale matches.
        writeTabState(tabState, null)
        return false
    }

    val completion = matches[0] + " "
    val newText = text.substring(0, wordStart) + completion + text.substring(cursor)
    val newCursor = wordStart + completion.length
    writeInput(input, TextFieldValue(text = newText, selection = TextRange(newCursor)))
    writeTabState(tabState, TabCompletionState(
        wordStart = wordStart,
        matches = matches,
        index = 0,
        textAfter = newText,
        cursorAfter = newCursor
    ))
    return true
}

private fun recordHistory(
    history: SnapshotStateList<String>,
    historyIndex: MutableState<Int>,
    text: String
) {
    // A message identical to the newest entry is not stored again.
    if (history.isEmpty() || history.last() != text) history.add(text)
    writeHistoryIndex(historyIndex, -1)
}

private fun sendCurrentInput(
    onSend: (String) -> Unit,
    input: MutableState<TextFieldValue>,
    history: SnapshotStateList<String>,
    historyIndex: MutableState<Int>
) {
    // Blank input is neither sent nor recorded in history.
    if (readInput(input).text.isBlank()) return
    recordHistory(history, historyIndex, readInput(input).text)
    onSend(readInput(input).text)
    writeInput(input, TextFieldValue(""))
}

/**
 * Whole-word, case-insensitive check for the user's own nick anywhere in
 * [text].
 */
internal fun isMention(ownNick: String?, text: String): Boolean {
    val nick = ownNick
    if (nick.isNullOrBlank()) return false
    // Escaping keeps nick characters such as [ or | literal rather than regex syntax.
    val pattern = Regex("(?i)\\b" + Regex.escape(nick) + "\\b")
    return pattern.containsMatchIn(text)
}

/** Deterministic per-nick color cycled from the nick text. */
internal fun colorForNick(nick: String): Color =
    nickColorPalette[(nick.hashCode() and Int.MAX_VALUE) % nickColorPalette.size]
