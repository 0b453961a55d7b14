package com.lanraro.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)
    private val store get() = ClipboardStore.get(app)

    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("copied", text))

    private fun start(intent: Intent = Intent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().windowFocusChanged(true)

    /** The user leaves for another app and comes back: the window gets focus after the resume. */
    private fun ActivityController<MainActivity>.comeBack() = windowFocusChanged(false).pause().resume().windowFocusChanged(true)

    private fun choose(label: String) {
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        dialog.clickOnItem(dialog.items.indexOfFirst { it.toString() == label })
    }

    private fun answer(value: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(value)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun capturesCopiedAndSharedTextsButNoCredentials() {
        copy("meeting at noon")
        val controller = start()
        val activity = controller.get()
        assertTrue(activity.shows("meeting at noon"))
        // Copied in the other window of a split screen: the app gets focus back without a resume.
        copy("call the dentist")
        controller.windowFocusChanged(false).windowFocusChanged(true)
        assertTrue(activity.shows("call the dentist"))
        copy("key AKIAIOSFODNN7EXAMPLE for the bucket")
        controller.comeBack()
        assertTrue(activity.shows("Not saved: this looks like a provider key"))
        store.paused = true
        copy("while paused")
        controller.comeBack()
        clipboard.clearPrimaryClip()
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared while paused"))
        store.paused = false
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared note"))
        assertEquals(listOf("meeting at noon", "call the dentist", "shared note"), store.clips().map { it.text })
        assertEquals(store.deviceID, store.clips().first().deviceID)
    }

    @Test
    fun searchFindsWordsKindsIncomingDatesAndTypos() {
        store.save(Clip(text = "quarterly report draft", source = "Clipboard", deviceID = store.deviceID))
        store.save(Clip(text = "https://example.com/page", source = "Clipboard", deviceID = store.deviceID))
        store.save(Clip(text = "dinner recipe", source = "Clipboard", deviceID = "laptop", created = 1_577_000_000.0))
        val activity = start().get()
        val search = activity.window.decorView.tree().filterIsInstance<EditText>().single()
        fun found(query: String): List<String> {
            search.setText(query)
            return store.clips().map { it.text }.filter { activity.shows(it) }
        }
        assertEquals(listOf("quarterly report draft"), found("REPORT"))
        assertEquals(listOf("https://example.com/page"), found("type:link"))
        assertEquals(listOf("dinner recipe"), found("is:incoming"))
        assertEquals(listOf("quarterly report draft", "https://example.com/page"), found("after:2021-01-01"))
        assertEquals(listOf("dinner recipe"), found("recipa"))
        assertEquals(emptyList<String>(), found("nothing-like-this"))
        assertTrue(activity.shows("No clips match this search"))
    }

    @Test
    fun quickActionCopiesACleanLink() {
        store.save(Clip(text = "https://example.com/a?utm_source=mail&id=7", source = "Clipboard"))
        val activity = start().get()
        activity.tap("https://example.com/a?utm_source=mail&id=7")
        choose("Copy clean link")
        assertEquals("https://example.com/a?id=7", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun lockedClipOpensWithTheRecoveryKeyOnly() {
        store.save(Clip(text = "door code 2468", source = "Clipboard"))
        val controller = start()
        val activity = controller.get()
        activity.tap("door code 2468")
        choose("Lock in vault")
        answer("")
        assertTrue(activity.shows("Enter the recovery key first"))
        activity.tap("door code 2468")
        choose("Lock in vault")
        answer("blue sky key")
        assertTrue(store.clips().single().isVault)
        assertFalse(activity.shows("door code 2468"))
        activity.tap("Locked in vault")
        choose("Open")
        answer("wrong key")
        assertTrue(activity.shows("Wrong recovery key"))
        activity.tap("Locked in vault")
        choose("Open")
        answer("blue sky key")
        val opened = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("door code 2468", shadowOf(opened).message)
        opened.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val copied = clipboard.primaryClip!!
        assertEquals("door code 2468", copied.getItemAt(0).text)
        assertTrue(copied.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        controller.comeBack()
        assertEquals(1, store.clips().size)
    }

    @Test
    fun filesTabListsCardsAndSavesUnderASafeName() {
        val account = signIn()
        val source = File(app.cacheDir, "minutes:final.txt").apply { writeText("the agenda") }
        FileTransferClient(app, account, store).upload(Uri.fromFile(source)) {}
        val activity = start().get()
        activity.tap("Files")
        waitFor { activity.shows("minutes:final.txt") }
        assertTrue(activity.shows("0.0 MB · Private"))
        activity.window.decorView.tree().filterIsInstance<EditText>().single().setText("agenda")
        assertTrue(activity.shows("minutes:final.txt"))
        activity.tap("•••")
        choose("Save file")
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("minutes_final.txt", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val target = File(app.cacheDir, "saved.txt").apply { writeText("an older and longer file") }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        waitFor { target.readText() == "the agenda" }
    }

    @Test
    fun deleteAccountIsEnabledOnlyByDeleteAndAPassword() {
        val account = signIn()
        val activity = start().get()
        activity.tap("Settings")
        choose("Delete account")
        val form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        val typed = form.getChildAt(0) as EditText
        val password = form.getChildAt(1) as EditText
        val confirm = form.getChildAt(2) as Button
        typed.setText("DELETE")
        assertFalse(confirm.isEnabled)
        password.setText("correct horse")
        assertTrue(confirm.isEnabled)
        typed.setText("delete")
        assertFalse(confirm.isEnabled)
        typed.setText("DELETE")
        confirm.performClick()
        waitFor { activity.shows("Account deleted") }
        assertEquals(null, account.identity)
    }
}
