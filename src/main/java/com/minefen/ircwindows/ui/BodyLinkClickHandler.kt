package com.minefen.ircwindows.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.text.AnnotatedString

// Opens the "URL" annotation found at the clicked character offset, if any.
internal class BodyLinkClickHandler(
    private val bodyAnnotated: AnnotatedString,
    private val context: Context,
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        // Start and end both equal the offset, so only annotations covering that character match;
        // overlapping links open the first.
        val url = bodyAnnotated.getStringAnnotations("URL", offset, offset).firstOrNull()
        if (url != null) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.item)))
        }
    }
}
