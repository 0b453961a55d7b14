package com.lanraro.app

import android.content.Context
import java.io.File
import org.json.JSONObject

/** The indexed contents of a file card and what became of the indexing. */
data class TransferSearch(val text: String, val status: String) {
    fun json(): JSONObject = JSONObject().put("text", text).put("status", status)

    companion object {
        private const val LIMIT = 32 * 1024
        private val textFiles = setOf(
            "txt", "md", "csv", "tsv", "json", "log", "yaml", "yml", "xml", "kt", "swift", "py", "js", "cs"
        )

        /** The text cut to 32 KB, never inside a surrogate pair. */
        fun bounded(text: String): String {
            if (text.length <= LIMIT) return text
            return text.substring(0, if (Character.isLowSurrogate(text[LIMIT])) LIMIT - 1 else LIMIT)
        }

        fun extract(context: Context, file: File, name: String, active: () -> Unit): TransferSearch {
            if (name.substringAfterLast('.', "").lowercase() !in textFiles) {
                return TransferSearch("", "This format cannot be indexed")
            }
            val bytes = java.io.ByteArrayOutputStream()
            file.inputStream().use { input ->
                val buffer = ByteArray(8_192)
                while (bytes.size() <= LIMIT * 4) {
                    active()
                    val count = input.read(buffer)
                    if (count < 0) break
                    bytes.write(buffer, 0, count)
                }
            }
            val text = bytes.toByteArray().decodeToString()
            val kept = bounded(text)
            return TransferSearch(kept, if (kept.length < text.length) "Contents indexed · first 32 KB" else "Contents indexed")
        }
    }
}
