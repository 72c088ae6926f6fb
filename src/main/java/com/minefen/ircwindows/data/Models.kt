/*
 * Small helpers that classify IRC target names, nicks and message prefixes, plus the fixed key for
 * the main buffer.
 */
package com.minefen.ircwindows.data

fun isChannelName(name: String): Boolean = name.isNotEmpty() && name[0] in "#&+!"

val MAIN_BUFFER_KEY = BufferKey("wirc-main", "main")

private val KNOWN_SERVICE_NICKS = setOf("nickserv", "chanserv", "global", "alis", "q", "x")

fun isServiceNick(nick: String): Boolean {
    val lower = nick.lowercase()
    return lower in KNOWN_SERVICE_NICKS || lower.endsWith("serv")
}

fun isServiceOrServerPrefix(prefix: String?): Boolean {
    // A prefix with no '!' in it, such as a bare server name, counts as server or service.
    if (prefix == null || '!' !in prefix) return true
    return isServiceNick(prefix.substringBefore('!'))
}
