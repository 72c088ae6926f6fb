/*
 * One nick in a channel's user list, with op and voice flags.
 */
package com.minefen.ircwindows.data

data class ChannelUser(
    val nick: String,
    val isOp: Boolean = false,
    val isVoice: Boolean = false
)
