package com.lanraro.app

import java.util.Base64

/** The library that a user's devices share: file metadata and synced clips are sealed with [key]. */
data class Pairing(val key: String) {
    /** The code another device enters to join this library. */
    fun code(): String = PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(decode64(key))

    companion object {
        private const val PREFIX = "LANRARO-"

        fun parse(code: String): Pairing {
            val text = code.trim()
            require(text.startsWith(PREFIX)) { "Not a lanraRo pairing code" }
            val bytes = runCatching { Base64.getUrlDecoder().decode(text.removePrefix(PREFIX)) }.getOrNull()
            require(bytes?.size == 32) { "Not a lanraRo pairing code" }
            return Pairing(encode64(bytes))
        }
    }
}
