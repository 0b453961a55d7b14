package com.lanraro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreSyncTest {
    @Test
    fun reopenedStoreKeepsItsClipsFromSnapshotAndLog() {
        val store = ClipboardStore(app)
        repeat(70) { store.save(Clip(text = "clip $it", source = "Clipboard")) }
        store.delete(store.clips().first())
        store.paused = true
        val reopened = ClipboardStore(app)
        assertEquals(store.deviceID, reopened.deviceID)
        assertEquals(store.clips(), reopened.clips())
        assertTrue(reopened.clips().first { it.text == "clip 0" }.deleted)
        assertTrue(reopened.paused)
    }

    @Test
    fun clipsReachAnotherInstallOfTheLibraryOnlySealed() {
        val account = signIn()
        val store = ClipboardStore.get(app)
        store.save(Clip(text = "first secret text", source = "Clipboard"))
        store.save(Clip(text = "second secret text", source = "Clipboard"))
        store.sync()
        val library = java.security.MessageDigest.getInstance("SHA-256").digest(decode64(store.pairing!!.key))
            .joinToString("") { "%02x".format(it) }
        val held = account.authorized("/api/sync/$library/records?after=0").toString()
        assertEquals(2, org.json.JSONObject(held).getJSONArray("records").length())
        assertFalse(held.contains("secret"))
        val code = store.pairing!!.code()
        val email = account.identity!!.email

        store.wipe()
        account.signOut()
        account.signIn(email, "correct horse")
        assertNotEquals(code, store.pairing!!.code())
        store.pairing = Pairing.parse(code)
        store.sync()
        assertEquals(setOf("first secret text", "second secret text"), store.clips().map { it.text }.toSet())
        assertEquals(store.clips(), ClipboardStore(app).clips())
    }

    @Test
    fun wrongPasswordIsRefusedAndDeletionForgetsTheAccount() {
        val account = signIn()
        val email = account.identity!!.email
        account.signOut()
        val refused = assertThrows(TransferHttpFailure::class.java) { account.signIn(email, "wrong") }
        assertEquals("Wrong password for this account", refused.message)
        assertNull(account.identity)

        account.signIn(email, "correct horse")
        val owner = account.identity!!.id
        val access = account.fileTransferAccess(owner, false)
        assertThrows(TransferHttpFailure::class.java) { account.deleteAccount("wrong") }
        account.deleteAccount("correct horse")
        assertNull(account.identity)
        assertNull(ClipboardStore.get(app).pairing)
        assertThrows(IllegalStateException::class.java) { FileTransferClient.revokeAll(access) }
    }

    @Test
    fun refusedTokenIsRefreshedOnce() {
        val account = signIn()
        app.getSharedPreferences("account", 0).edit().putString("access", "stale").commit()
        assertEquals(emptyList<TransferItem>(), FileTransferClient(app, account, ClipboardStore.get(app)).list())
        assertNotEquals("stale", account.fileTransferAccess(account.identity!!.id, false))
    }
}
