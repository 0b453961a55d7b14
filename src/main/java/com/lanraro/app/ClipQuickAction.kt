/*
 * Maps a clip to the text each copy action should put on the clipboard, or to null when the action
 * doesn't apply. The text-based actions work only on clips without an image; SCREENSHOT_TEXT works
 * only on image clips that have indexedText. cleanLink parses the URL, keeps its scheme,
 * authority, path and fragment, and rebuilds the query without tracking parameters.
 */
package com.lanraro.app

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/** Quick-action copy transforms: plain copy, [cleanLink] (strip tracking query params),
 *  UPPERCASE/lowercase, and screenshot text for image clips.
 */
enum class ClipQuickAction(val label: String) {
    PLAIN("Copy as plain text"),
    CLEAN_LINK("Copy clean link"),
    UPPERCASE("Copy UPPERCASE"),
    LOWERCASE("Copy lowercase"),
    SCREENSHOT_TEXT("Copy screenshot text");

    /**
     * A null result marks the action as unavailable for this clip.
     */
    fun text(clip: Clip): String? = when (this) {
        PLAIN -> clip.text.takeIf { clip.image == null && it.isNotEmpty() }
        // Empty text needs no separate check; it has no scheme, so cleanLink returns null.
        CLEAN_LINK -> if (clip.image == null) cleanLink(clip.text) else null
        UPPERCASE -> clip.text.takeIf { clip.image == null && it.isNotEmpty() }?.uppercase()
        LOWERCASE -> clip.text.takeIf { clip.image == null && it.isNotEmpty() }?.lowercase()
        SCREENSHOT_TEXT -> clip.indexedText?.takeIf { clip.image != null && it.isNotEmpty() }
    }

    /**
     * A malformed URI or a bad percent-escape in a parameter name is caught here and yields null.
     */
    private fun cleanLink(text: String): String? = try {
        val uri = URI(text.trim())
        val scheme = uri.scheme?.lowercase()
        if (scheme !in listOf("http", "https") || uri.host == null) null
        else {
            val drop = setOf("fbclid", "gclid", "dclid", "msclkid", "mc_cid", "mc_eid", "igshid")
            val kept = uri.rawQuery?.split('&')
                ?.filter { param ->
                    val name = URLDecoder.decode(param.substringBefore('='), "UTF-8").lowercase()
                    !name.startsWith("utm_") && name !in drop
                }
                ?.joinToString("&")
                ?.takeIf { it.isNotEmpty() }
            buildString {
                // Raw components keep the original percent-encoding, and the scheme keeps its
                // original case.
                append(uri.scheme).append("://").append(uri.rawAuthority).append(uri.rawPath ?: "")
                kept?.let { append("?").append(it) }
                uri.rawFragment?.let { append("#").append(it) }
            }
        }
    } catch (_: Exception) { null }
}
