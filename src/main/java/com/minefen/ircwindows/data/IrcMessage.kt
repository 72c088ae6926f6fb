/*
 * One buffer line: epoch-millis time, kind, optional sender, text, target.
 */
package com.minefen.ircwindows.data

data class IrcMessage(
    val timestampMillis: Long,
    val kind: MessageKind,
    val sender: String?,
    val rawText: String,
    val target: String? = null
)
