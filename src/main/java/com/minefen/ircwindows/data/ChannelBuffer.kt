/*
 * One buffer's messages, user list and topic, all defaulting empty.
 */
package com.minefen.ircwindows.data

data class ChannelBuffer(
    val key: BufferKey,
    val messages: List<IrcMessage> = emptyList(),
    val users: List<ChannelUser> = emptyList(),
    val topic: String = ""
)
