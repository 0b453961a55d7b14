package com.lanraro.app

/**
 * Decides whether a captured file is treated as an image.
 */
object FileCaptureKind {
    /** File extensions that always count as documents, whatever the MIME type says. */
    private val documents = setOf(
        "pdf", "doc", "docx", "rtf",
        "xls", "xlsx", "ppt", "pptx", "odt", "ods",
        "odp", "txt", "csv", "epub", "zip", "rar",
        "7z", "tar", "gz",
    )

    /**
     * Image, in precedence order: the provider's MIME when it means
     * something, else the client's declared MIME, else [probe].
     * A document extension rules out an image before any of these.
     */
    fun isImage(providerMime: String?, declaredMime: String?, name: String?, probe: () -> Boolean): Boolean {
        val ext = name?.substringAfterLast('.', "")?.lowercase()
        if (ext in documents) return false
        val mime = providerMime.specific() ?: declaredMime.specific()

        return mime?.startsWith("image/") ?: probe.invoke()
    }

    private fun String?.specific(): String? =
        this?.lowercase()?.takeIf { it != "application/octet-stream" && it != "*/*" }
}
