package com.lanraro.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

/** The target of a file shared into the app: an image becomes an image clip, any other file a file card. */
class FileTransferActivity : Activity() {
    /**
     * One worker thread runs reading, upload and download in order. onDestroy interrupts it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var root: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 24, 20, 24)
        }
        setContentView(root)
        root.addView(TextView(this).apply { text = "Send to lanraRo"; textSize = 24f })
        status = TextView(this).apply { text = "Reading the shared file…" }
        root.addView(status)
        root.addView(Button(this).apply {
            text = "Done"
            setOnClickListener { finish() }
        })
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            ?: run { status.text = "Nothing was shared"; return }
        worker.execute {
            try {
                // isImage and the decode query the content provider, so they stay off the main
                // thread.
                if (isImage(this, uri, intent.type)) {
                    val store = ClipboardStore.get(this)
                    if (!store.paused) store.save(imageClip(this, uri, "Shared"))
                    main.post { status.text = if (store.paused) "History is paused" else "Image saved to your clipboard history" }
                } else main.post { upload(uri) }
            } catch (error: Exception) {
                // isDestroyed keeps posted results from touching views after the activity has
                // gone.
                main.post { if (!isDestroyed) status.text = error.message ?: "Could not read the shared file" }
            }
        }
    }

    private fun upload(uri: Uri) = worker.execute {
        try {
            val client = FileTransferClient(applicationContext, UserAccount.get(this), ClipboardStore.get(this))
            val id = client.upload(uri, null, TransferProgress(this))
            val item = client.list().first { it.id == id }
            main.post { if (!isDestroyed) renderFile(client, item) }
        } catch (error: Exception) {
            main.post { if (!isDestroyed) status.text = error.message ?: "Could not send file" }
        }
    }

    fun progress(fraction: Double) {
        // fraction runs 0 to 1 and toInt truncates: 0.456 shows "45%".
        main.post { if (!isDestroyed) status.text = "${(fraction * 100).toInt()}%" }
    }

    private fun renderFile(client: FileTransferClient, item: TransferItem) {
        status.text = "Sent as a file card"
        root.addView(TextView(this).apply { text = item.name; textSize = 18f })
        root.addView(TextView(this).apply { text = item.storageLabel })
        root.addView(Button(this).apply {
            text = "Preview"
            setOnClickListener {
                worker.execute {
                    try {
                        val file = client.download(item, false, TransferProgress(this@FileTransferActivity))
                        val uri = TransferFileProvider.stage(applicationContext, file, item.name)
                        main.post {
                            startActivity(Intent(this@FileTransferActivity, FilePreviewActivity::class.java).setData(uri)
                                .putExtra("name", item.name).putExtra("owner", UserAccount.get(this@FileTransferActivity).identity?.id))
                        }
                    } catch (error: Exception) {
                        main.post { if (!isDestroyed) status.text = error.message ?: "Could not download the file" }
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        worker.shutdownNow()
        // Drops posted results so none run after destruction.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private fun bounds(context: Context, uri: Uri) = BitmapFactory.Options().apply {
            // Only the size is read. outWidth stays 0 when the stream is not an image.
            inJustDecodeBounds = true
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, this) }
        }

        /** [FileCaptureKind.isImage] from the provider's type, [declaredMime], the display name and a bounds probe. */
        fun isImage(context: Context, uri: Uri, declaredMime: String?): Boolean {
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
            return FileCaptureKind.isImage(context.contentResolver.getType(uri), declaredMime, name) {
                // Any failure while probing counts as not an image.
                runCatching { bounds(context, uri).outWidth > 0 }.getOrDefault(false)
            }
        }

        /** An image as a PNG clip, decoded with a larger sample size until it fits [ImageScale]. */
        fun imageClip(context: Context, uri: Uri, source: String): Clip {
            val bounds = bounds(context, uri)
            // A null sample size means no decode is tried and the error below is thrown.
            var sample: Int? = ImageScale.sampleSize(bounds.outWidth, bounds.outHeight)
            while (sample != null) {
                // inSampleSize decodes each side at 1/sample: 4000×3000 at 4 becomes 1000×750.
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                val bitmap = runCatching {
                    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
                }.getOrNull()
                // A failed decode (null or caught exception) moves on to the next sample size,
                // like one that is still too large.
                if (bitmap != null && ImageScale.fits(bitmap.width, bitmap.height)) {
                    // PNG is lossless; the quality argument does not change the output.
                    val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                    // The pixels are freed as soon as the PNG bytes exist.
                    bitmap.recycle()
                    val store = ClipboardStore.get(context)
                    return Clip(text = "", image = encode64(png), source = source, deviceName = store.deviceName, deviceID = store.deviceID)
                }
                bitmap?.recycle()
                sample = ImageScale.nextSampleSize(sample, bounds.outWidth, bounds.outHeight)
            }
            error("This image could not be read")
        }
    }
}
