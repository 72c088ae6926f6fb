package com.minefen.ircwindows.irc

// Maximum entries kept in a buffer's message history.
private const val MESSAGE_HISTORY_CAP = 500

// Notice window for WHOIS replies, in milliseconds.
private const val WHOIS_NOTICE_WINDOW_MS = 10_000L

// Timeout for a pending WHOIS, in milliseconds.
private const val WHOIS_PENDING_TIMEOUT_MS = 60_000L

// WHOIS-reply numerics.
private val WHOIS_NUMERICS: Set<String> = setOf(
    "275","276","301","307","310","311","312","313",
    "317","318","319","320","330","335","338","378","379","671"
)

// Numerics that only concern channels (topic and names list).
private val CHANNEL_ONLY_NUMERICS: Set<String> = setOf(
    "332", "333", "353", "366"
)
