/*
 * Identifies a buffer by server id plus a buffer name.
 */
package com.minefen.ircwindows.data

data class BufferKey(val serverId: String, val name: String)
