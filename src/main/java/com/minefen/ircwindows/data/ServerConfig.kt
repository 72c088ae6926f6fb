/*
 * Connection settings for one server; port defaults to 6667 with TLS off.
 */
package com.minefen.ircwindows.data

data class ServerConfig(
    val id: String,
    val label: String,
    val host: String,
    val port: Int = 6667,
    val useTls: Boolean = false,
    val nick: String,
    val autoJoinChannels: List<String> = emptyList(),
    val saslUser: String? = null,
    val saslPass: String? = null,
    val onConnectCommands: List<String> = emptyList()
)
