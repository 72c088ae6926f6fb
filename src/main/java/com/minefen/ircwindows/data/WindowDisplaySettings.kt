package com.minefen.ircwindows.data

/**
 * Per-window (buffer) presentation settings.
 */
data class WindowDisplaySettings(
    val backgroundAlpha: Float = 0.85f,
    /** Index into the mIRC color palette. */
    val textColorMircIndex: Int = 0,
    val fontSize: Float = 14f,
    val showUserList: Boolean = true,
    val mentionHighlightColorArgb: Int = 0x40FF_A500,
    /**
     * When true, nicknames in messages/lines render in a stable per-user color instead of
     * the uniform [textColorMircIndex].
     */
    val nickColorsEnabled: Boolean = true,
    /**
     * When true, recognised image URLs in messages get an inline thumbnail preview.
     * Off by default.
     */
    val showImagePreviews: Boolean = false,
)
