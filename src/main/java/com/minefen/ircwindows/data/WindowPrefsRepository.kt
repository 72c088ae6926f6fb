/*
 * Keeps per-window display settings in a preferences DataStore, with one key per setting per
 * buffer id. settingsFor turns each snapshot of the store into a WindowDisplaySettings and fills
 * in defaults for unset keys, while each setter writes a single key. Since all of them use the
 * same store, a write appears as a new emission from any settingsFor flow for that buffer id.
 */
package com.minefen.ircwindows.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class WindowPrefsRepository(private val context: Context) {

    // Each setting is stored under its own key, suffixed with the buffer's id.
    internal fun alphaKey(bufferKeyId: String) = floatPreferencesKey("alpha_${bufferKeyId}")
    /**
     * Renaming any key string here orphans values already stored under the old name, so readers
     * silently fall back to the default.
     */
    internal fun textColorMircIndexKey(bufferKeyId: String) = intPreferencesKey("textcolormircindex_${bufferKeyId}")
    internal fun fontSizeKey(bufferKeyId: String) = floatPreferencesKey("fontsize_${bufferKeyId}")
    internal fun showUserListKey(bufferKeyId: String) = booleanPreferencesKey("showuserlist_${bufferKeyId}")
    internal fun mentionColorKey(bufferKeyId: String) = intPreferencesKey("mentioncolor_${bufferKeyId}")
    internal fun nickColorsEnabledKey(bufferKeyId: String) = booleanPreferencesKey("nickcolors_${bufferKeyId}")
    internal fun showImagePreviewsKey(bufferKeyId: String) = booleanPreferencesKey("showimagepreviews_${bufferKeyId}")

    /**
     * Every emission reads each key afresh, so an unset key yields its default. A buffer never
     * edited gets alpha 0.85, font size 14, user list shown, nick colors on and image previews
     * off. After setFontSize(id, 18f), the next emission carries 18 and keeps the other defaults.
     */
    fun settingsFor(bufferKeyId: String): Flow<WindowDisplaySettings> = context.windowPrefsStore.data.map { prefs ->
        WindowDisplaySettings(
            backgroundAlpha = prefs[alphaKey(bufferKeyId)] ?: 0.85f,
            textColorMircIndex = prefs[textColorMircIndexKey(bufferKeyId)] ?: 0,
            fontSize = prefs[fontSizeKey(bufferKeyId)] ?: 14f,
            showUserList = prefs[showUserListKey(bufferKeyId)] ?: true,
            mentionHighlightColorArgb = prefs[mentionColorKey(bufferKeyId)] ?: 0x40FFA500,
            nickColorsEnabled = prefs[nickColorsEnabledKey(bufferKeyId)] ?: true,
            showImagePreviews = prefs[showImagePreviewsKey(bufferKeyId)] ?: false,
        )
    }

    /**
     * Each setter writes only its own key inside one DataStore edit, leaving other settings and
     * other buffers unchanged, and stores the value as given with no range check.
     */
    suspend fun setAlpha(bufferKeyId: String, alpha: Float) {
        context.windowPrefsStore.edit { it[alphaKey(bufferKeyId)] = alpha }
    }

    suspend fun setTextColorMircIndex(bufferKeyId: String, index: Int) {
        context.windowPrefsStore.edit { it[textColorMircIndexKey(bufferKeyId)] = index }
    }

    suspend fun setFontSize(bufferKeyId: String, fontSize: Float) {
        context.windowPrefsStore.edit { it[fontSizeKey(bufferKeyId)] = fontSize }
    }

    suspend fun setShowUserList(bufferKeyId: String, show: Boolean) {
        context.windowPrefsStore.edit { it[showUserListKey(bufferKeyId)] = show }
    }

    suspend fun setMentionHighlightColor(bufferKeyId: String, colorArgb: Int) {
        context.windowPrefsStore.edit { it[mentionColorKey(bufferKeyId)] = colorArgb }
    }

    suspend fun setNickColorsEnabled(bufferKeyId: String, enabled: Boolean) {
        context.windowPrefsStore.edit { it[nickColorsEnabledKey(bufferKeyId)] = enabled }
    }

    suspend fun setShowImagePreviews(bufferKeyId: String, show: Boolean) {
        context.windowPrefsStore.edit { it[showImagePreviewsKey(bufferKeyId)] = show }
    }
}
