package com.lanraro.app

import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.OpenableColumns
import android.widget.ListView
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FileTransferTest {
    private fun file(name: String, size: Int) = File(app.cacheDir, name).apply { writeBytes(Random.nextBytes(size)) }

    private fun client() = FileTransferClient(app, signIn(), ClipboardStore.get(app))

    @Test
    fun multiChunkUploadIsListedAndDownloadedByteForByte() {
        val client = client()
        val source = file("holiday.bin", FileTransferClient.CHUNK + 1_000_000)
        val id = client.upload(Uri.fromFile(source)) {}
        val item = client.list().single()
        assertEquals(id, item.id)
        assertEquals("holiday.bin", item.name)
        assertEquals(2, item.chunks)
        assertArrayEquals(source.readBytes(), client.download(item) {}.readBytes())
    }

    @Test
    fun interruptedUploadResumesWithTheMissingChunksOnly() {
        val client = client()
        val source = file("video.bin", FileTransferClient.CHUNK + 10)
        assertThrows(CancellationException::class.java) {
            client.upload(Uri.fromFile(source)) { if (it > 0) client.cancel() }
        }
        val resumed = FileTransferClient(app, UserAccount.get(app), ClipboardStore.get(app))
        val progress = mutableListOf<Double>()
        resumed.upload(Uri.fromFile(source)) { progress += it }
        assertEquals(listOf(0.5, 1.0), progress)
        assertEquals(1, resumed.list().size)
    }

    @Test
    fun shareLinkIsReplacedAndRevoked() {
        val client = client()
        client.upload(Uri.fromFile(file("notes.txt", 100))) {}
        val first = client.share(client.list().single())
        val second = client.share(client.list().single())
        assertNotEquals(first, second)
        assertTrue(second.startsWith("https://files.example/share/#"))
        val shared = client.list().single()
        assertTrue(shared.shared && shared.linkSummary.isNotEmpty())
        client.revoke(shared)
        assertFalse(client.list().single().shared)
    }

    @Test
    fun collectionOfAClipAndAFileIsSharedThenRevoked() {
        val client = client()
        ClipboardStore.get(app).save(Clip(text = "trip plan", source = "Clipboard"))
        client.upload(Uri.fromFile(file("tickets.pdf", 100))) {}
        val activity = Robolectric.buildActivity(CollectionActivity::class.java).setup().get()
        val list = activity.window.decorView.tree().filterIsInstance<ListView>().single()
        waitFor { list.adapter != null }
        assertEquals(2, list.adapter.count)
        repeat(2) { list.performItemClick(list, it, 0) }
        activity.tap("Create encrypted link")
        waitFor { activity.shows("https://files.example/collection/#") }
        activity.tap("Revoke link")
        waitFor { activity.shows("Link revoked") }
        assertFalse(activity.shows("https://files.example/collection/#"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sharedImageBecomesAnImageClipServedToOtherApps() {
        val image = File(app.cacheDir, "photo").apply {
            outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val activity = Robolectric.buildActivity(FileTransferActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))).setup().get()
        waitFor { activity.shows("Image saved to your clipboard history") }
        val clip = ClipboardStore.get(app).clips().single()
        // The host's pipe can be read before its writer has written: read again until the whole image is there.
        var png = ByteArray(0)
        waitFor {
            png = app.contentResolver.openInputStream(Uri.parse("content://com.lanraro.app.images/${clip.id}"))!!.use { it.readBytes() }
            png.contentEquals(decode64(clip.image!!))
        }
        assertEquals(30, BitmapFactory.decodeByteArray(png, 0, png.size).width)
    }

    @Test
    fun sharedFileBecomesACardThatPreviews() {
        signIn()
        val source = file("readme.txt", 0).apply { writeText("hello from a shared file") }
        val activity = Robolectric.buildActivity(FileTransferActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(source))).setup().get()
        waitFor { activity.window.decorView.find("Preview").isNotEmpty() }
        activity.window.decorView.find("Preview").single().performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FilePreviewActivity::class.java.name, started.component!!.className)
        val uri = started.data!!
        assertEquals("com.lanraro.app.files", uri.authority)
        assertEquals("text/plain", app.contentResolver.getType(uri))
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("readme.txt", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(source.length(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        val preview = Robolectric.buildActivity(FilePreviewActivity::class.java, started).setup().get()
        waitFor { !preview.shows("Preparing preview") }
        assertTrue(preview.shows("Text preview"))
        assertTrue(preview.shows("hello from a shared file"))
    }

    @Test
    fun fileSentToAnotherDeviceIsReceivedThereByteForByte() {
        val account = signIn()
        val label = app.getSharedPreferences("device-label", 0)
        label.edit().putString("name", "Office laptop").commit()
        val laptop = FileTransferClient(app, account, ClipboardStore.get(app)).apply { devices() }
        // A second device of the same library: a store of its own, without the first device's files.
        app.filesDir.listFiles { it -> it.name.startsWith("clips.") }!!.forEach { it.renameTo(File(app.cacheDir, it.name)) }
        val phoneStore = ClipboardStore(app).apply { pairing = ClipboardStore.get(app).pairing }
        label.edit().putString("name", "Phone B").commit()
        val phone = FileTransferClient(app, account, phoneStore)
        val source = file("boarding.pdf", 5_000)
        phone.upload(Uri.fromFile(source)) {}
        phone.send(phone.list().single(), phone.devices().single())
        assertEquals("Sent to Office laptop: Waiting for device confirmation", phone.list().single().deliveryNote)
        val incoming = laptop.list().single()
        assertEquals("Phone B", incoming.incomingFrom)
        assertEquals("From Phone B · Waiting for device confirmation", incoming.deliveryNote)
        assertArrayEquals(source.readBytes(), laptop.download(incoming, true) {}.readBytes())
        assertEquals("downloaded", laptop.list().single().incomingState)
        assertEquals("Sent to Office laptop: Downloaded · ready to save or open", phone.list().single().deliveryNote)
    }
}
