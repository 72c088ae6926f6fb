package com.minefen.ircwindows.irc

/** Splits a raw IRC line into prefix, command and params. Returns null for blank lines. */
fun parseIrcLine(line: String): ParsedLine? {
    if (line.isBlank()) return null
    var rest = line
    var prefix: String? = null

    if (rest.startsWith(":")) {
        val spaceIdx = rest.indexOf(' ')
        // A prefix with no following space leaves no command, so the line is rejected.
        if (spaceIdx == -1) return null
        prefix = rest.substring(1, spaceIdx)
        rest = rest.substring(spaceIdx + 1)
    }

    // Only the first " :" starts the trailing param, which may hold spaces and later " :"
    // sequences.
    val trailingSplit = rest.indexOf(" :")
    val paramsStr: String
    val trailing: String?
    if (trailingSplit != -1) {
        paramsStr = rest.substring(0, trailingSplit)
        trailing = rest.substring(trailingSplit + 2)
    } else {
        paramsStr = rest
        trailing = null
    }

    val parts = paramsStr.split(" ").filter { it.isNotEmpty() }
    if (parts.isEmpty()) return null
    val command = parts[0].uppercase()
    val params = parts.drop(1).toMutableList()
    if (trailing != null) params.add(trailing)

    return ParsedLine(prefix, command, params)
}

/** Extracts the nick portion of an IRC prefix, e.g. "nick!ident@host" -> "nick". */
fun nickFromPrefix(prefix: String?): String? {
    if (prefix == null) return null
    val bangIdx = prefix.indexOf('!')
    // A prefix without '!', such as a server name, is returned whole.
    return if (bangIdx != -1) prefix.substring(0, bangIdx) else prefix
}
