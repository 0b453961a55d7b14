package com.lanraro.app

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

fun randomKey(): String = encode64(ByteArray(32).also(SecureRandom()::nextBytes))

fun encode64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

fun decode64(text: String): ByteArray = Base64.getDecoder().decode(text)

/**
 * AES-256-GCM sealing with the context string as associated data. A key that is a
 * [randomKey] is used as it is; any other text (a typed recovery key) is stretched with
 * PBKDF2 and a random salt that travels in front of the sealed bytes.
 */
object VaultCrypto {
    fun seal(plain: ByteArray, key: String, context: String): String {
        val salt = if (raw(key) != null) ByteArray(0) else ByteArray(16).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret(key, salt))
        cipher.updateAAD(context.toByteArray())
        return encode64(salt + cipher.iv + cipher.doFinal(plain))
    }

    fun open(sealed: String, key: String, context: String): ByteArray {
        val bytes = decode64(sealed)
        val salt = bytes.copyOfRange(0, if (raw(key) != null) 0 else 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secret(key, salt), GCMParameterSpec(128, bytes, salt.size, 12))
        cipher.updateAAD(context.toByteArray())
        return cipher.doFinal(bytes, salt.size + 12, bytes.size - salt.size - 12)
    }

    private fun raw(key: String) = runCatching { decode64(key) }.getOrNull()?.takeIf { it.size == 32 }

    private fun secret(key: String, salt: ByteArray) = SecretKeySpec(
        raw(key) ?: SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(key.toCharArray(), salt, 120_000, 256)).encoded,
        "AES"
    )
}
