/*
 * Categories of message, persisted by enum constant name.
 */
package com.minefen.ircwindows.data

enum class MessageKind {
    CHAT, ACTION, JOIN, PART, QUIT, KICK, MODE, NOTICE, NICK, TOPIC, SYSTEM
}
