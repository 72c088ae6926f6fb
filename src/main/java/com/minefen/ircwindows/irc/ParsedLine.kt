package com.minefen.ircwindows.irc

/** One parsed IRC protocol line. */
data class ParsedLine(val prefix: String?, val command: String, val params: List<String>)
