/*
 * Exposes a preferences DataStore named "window_prefs" on any Context, and builds storage keys
 * from a BufferKey's serverId and name.
 */
package com.minefen.ircwindows.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate is top-level so a process keeps one DataStore for this file name.
 */
val Context.windowPrefsStore: DataStore<Preferences> by preferencesDataStore(name = "window_prefs")

/** Buffer identifier used as a storage key: "<serverId>__<name>". */
fun BufferKey.storageId(): String = "${serverId}__${name}"
