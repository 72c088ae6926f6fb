/*
 * When invoked, starts a view intent for the stored URL string using the held context.
 */
package com.minefen.ircwindows.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenUrlAction(
    private val context: Context,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
