/*
 * Stores each chat buffer's message history as a JSON array in its own file under the app's
 * private "history" folder, one file per server id and buffer name. saveMessages turns each
 * IrcMessage into a JSONObject with toJson and rewrites the whole file. loadMessages reads the
 * file back through fromJson. A missing file, or any failure while parsing, yields an empty list
 * instead of an error.
 */
package com.minefen.ircwindows.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class MessageHistoryRepository(private val context: Context) {

    private fun fileFor(key: BufferKey): File {
        // The folder is created on first use, so both loading and saving can call this before
        // anything has been written.
        val dir = File(context.filesDir, "history")
        if (!dir.exists()) dir.mkdirs()
        // Every character outside ASCII letters and digits becomes an underscore, so "#android"
        // gives the file "<serverId>__\_android.json".
        val safeChannel = key.name.replace(Regex("[^a-zA-Z0-9]"), "_")
        return File(dir, "${key.serverId}__$safeChannel.json")
    }

    fun loadMessages(key: BufferKey): List<IrcMessage> {
        val file = fileFor(key)
        if (!file.exists()) return emptyList()
        return try {
            // One unreadable entry makes the whole buffer load as empty, not just that entry.
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        } catch (_: Exception) { emptyList() }
    }

    fun saveMessages(key: BufferKey, messages: List<IrcMessage>) {
        val arr = JSONArray()
        // Only the newest 500 messages are kept, so with 600 messages only the last 500 are
        // written. The file is then overwritten in full.
        messages.takeLast(500).forEach { arr.put(toJson(it)) }
        fileFor(key).writeText(arr.toString())
    }

    private fun toJson(m: IrcMessage) = JSONObject().apply {
        put("timestampMillis", m.timestampMillis)
        // The kind is stored by enum name, and a name that no longer matches a MessageKind loads
        // back as SYSTEM.
        put("kind", m.kind.name)
        put("sender", m.sender ?: JSONObject.NULL)
        put("rawText", m.rawText)
        put("target", m.target ?: JSONObject.NULL)
    }

// JSONObject.NULL values read back as the string "null"
private fun fromJson(o: JSONObject) = IrcMessage(
    timestampMillis = o.optLong("timestampMillis"),
    kind = try { MessageKind.valueOf(o.optString("kind", MessageKind.SYSTEM.name)) } catch (_: Exception) { MessageKind.SYSTEM },
    sender = o.optString("sender", null).takeIf { it != "null" },
    rawText = o.optString("rawText"),
    target = o.optString("target", null).takeIf { it != "null" }
)
}
