package com.lanraro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    @Test
    fun sealOpensOnlyWithItsKeyAndContext() {
        val key = randomKey()
        assertEquals(32, decode64(key).size)
        for (secret in listOf(key, "typed recovery phrase")) {
            val sealed = VaultCrypto.seal("plain words".toByteArray(), secret, "clip:1")
            assertFalse(String(decode64(sealed)).contains("plain words"))
            assertEquals("plain words", String(VaultCrypto.open(sealed, secret, "clip:1")))
            assertThrows(Exception::class.java) { VaultCrypto.open(sealed, randomKey(), "clip:1") }
            assertThrows(Exception::class.java) { VaultCrypto.open(sealed, secret, "clip:2") }
        }
    }

    @Test
    fun lockedClipOpensWithTheRecoveryKeyOnly() {
        val clip = Clip(text = "bank pin: open sesame", source = "Clipboard", deviceID = "phone")
        val sealed = LockedClipCrypto.seal(clip, "my recovery key")
        assertTrue(sealed.isVault)
        assertEquals(clip.id, sealed.id)
        assertFalse(sealed.json().toString().contains("sesame"))
        val opened = LockedClipCrypto.open(sealed, "my recovery key")
        assertEquals("bank pin: open sesame", opened.text)
        assertTrue(opened.isVault)
        assertThrows(Exception::class.java) { LockedClipCrypto.open(sealed, "other key") }
    }

    @Test
    fun pairingCodeRoundTripsAndRejectsMalformedCodes() {
        val pairing = Pairing(randomKey())
        assertEquals(pairing, Pairing.parse(pairing.code()))
        for (code in listOf("", "LANRARO-", "LANRARO-abc", pairing.code().drop(1), pairing.code() + "AA")) {
            assertThrows(IllegalArgumentException::class.java) { Pairing.parse(code) }
        }
    }
}
