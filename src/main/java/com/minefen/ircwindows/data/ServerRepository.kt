/*
 * Keeps the full list of server configs as one JSON array string under a single key in encrypted
 * shared preferences. upsert and remove each load the whole list, change it in memory and write it
 * back through saveAll. loadAll turns a missing key, or any parse failure, into an empty list.
 */
package com.minefen.ircwindows.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

class ServerRepository(context: Context) {

    /**
     * Preference names are encrypted with AES256-SIV and values with AES256-GCM. The master key
     * comes from the Android keystore, so stored SASL passwords are not readable as plain text in
     * the preferences file.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "servers_encrypted",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    companion object {
        private const val SERVERS_KEY = "servers_json"
    }

    fun loadAll(): List<ServerConfig> {
        // No stored key means no servers have been saved yet.
        val json = prefs.getString(SERVERS_KEY, null) ?: return emptyList()
        return try {
            // getString throws when id, label, host or nick is missing, which makes the whole list
            // load as empty.
            val arr = JSONArray(json)
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Replaces the entire stored list, and keeps the order it is given.
     */
    fun saveAll(servers: List<ServerConfig>) {
        val arr = JSONArray()
        servers.forEach { arr.put(toJson(it)) }
        // apply() updates the in-memory values at once and writes to disk later.
        prefs.edit().putString(SERVERS_KEY, arr.toString()).apply()
    }

    fun upsert(server: ServerConfig) {
        val current = loadAll().toMutableList()
        val idx = current.indexOfFirst { it.id == server.id }
        // An existing id is replaced in place, so its position is kept. A new id is added at the
        // end.
        if (idx >= 0) current[idx] = server else current.add(server)
        saveAll(current)
    }

    fun remove(serverId: String) {
        // If the id is not found, the same list is simply written back unchanged.
        val kept = loadAll().filterNot { it.id == serverId }
        saveAll(kept)
    }

    private fun toJson(s: ServerConfig) = JSONObject().apply {
        put("id", s.id)
        put("label", s.label)
        put("host", s.host)
        put("port", s.port)
        put("useTls", s.useTls)
        put("nick", s.nick)
        put("autoJoinChannels", JSONArray(s.autoJoinChannels))
        // Storing JSONObject.NULL keeps the key present when there is no SASL user or password.
        put("saslUser", s.saslUser ?: JSONObject.NULL)
        put("saslPass", s.saslPass ?: JSONObject.NULL)
        put("onConnectCommands", JSONArray(s.onConnectCommands))
    }

    private fun JSONObject.fromJsonStrArray(key: String): List<String> {
        // Arrays missing from older saved entries read as empty lists.
        val arr = optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }

    // JSONObject.NULL values read back as the string "null"
    private fun fromJson(o: JSONObject) = ServerConfig(
        id = o.getString("id"),
        label = o.getString("label"),
        host = o.getString("host"),
        port = o.optInt("port", 6667),
        useTls = o.optBoolean("useTls", false),
        nick = o.getString("nick"),
        autoJoinChannels = o.fromJsonStrArray("autoJoinChannels"),
        saslUser = o.optString("saslUser", null).takeIf { it != "null" },
        saslPass = o.optString("saslPass", null).takeIf { it != "null" },
        onConnectCommands = o.fromJsonStrArray("onConnectCommands")
    )
}
