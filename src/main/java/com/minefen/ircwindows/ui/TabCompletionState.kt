package com.minefen.ircwindows.ui

/**
 * Snapshot of an in-progress TAB-completion cycle.
 */
internal data class TabCompletionState(
    /** Character index in the pre-completion text where the word being completed starts. */
    val wordStart: Int,
    /** Completion candidates for the word. */
    val matches: List<String>,
    /** Index into [matches] of the currently inserted word. */
    val index: Int,
    /** Text of the field immediately after the most recent TAB-completion insertion. */
    val textAfter: String,
    /** Cursor position immediately after the most recent TAB-completion insertion. */
    val cursorAfter: Int
)
