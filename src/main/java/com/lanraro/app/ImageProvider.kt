/*
 * Serves PNG bytes to other apps through content URIs, opened read-only. A URI whose first path
 * segment is "vault" is answered from a single in-memory slot that vaultCopy fills and that
 * expires after a minute. Any other URI is looked up by its last segment among the stored
 * clipboard clips, and the clip's image is decoded. openFile checks and loads the bytes up front,
 * then streams them through a pipe on a background thread.
 */
package com.lanraro.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import java.io.FileNotFoundException
import java.util.UUID
import java.util.concurrent.Executors

class ImageProvider : ContentProvider() {

    /**
     * Runs the pipe writers so openFile can return the read end before the write finishes.
     */
    private val io = Executors.newCachedThreadPool()

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        // With no projection requested, callers get the display name and size columns.
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(cols)
        // Every row reports the name "clipboard.png" and null for every other column, size
        // included.
        val row = cols.map { col ->
            when (col) {
                OpenableColumns.DISPLAY_NAME -> "clipboard.png"
                else -> null
            }
        }
        cursor.addRow(row.toTypedArray())
        return cursor
    }

    override fun getType(uri: Uri): String = "image/png"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw FileNotFoundException("Read only")
        val id = uri.lastPathSegment ?: throw FileNotFoundException()
        // Path layouts are /vault/<id> for the temporary slot and /<anything>/<id> for a stored
        // clip.
        val bytes = if (uri.pathSegments.firstOrNull() == "vault") {
            vaultBytes(id) ?: throw FileNotFoundException()
        } else {
            val clip = ClipboardStore.get(context!!).clips().firstOrNull { it.id == id } ?: throw FileNotFoundException()
            clip.image?.let { decode64(it) } ?: throw FileNotFoundException()
        }

        // A pipe is used so the bytes never touch disk; the writer blocks until the reader drains
        // them, which is why it runs on io.
        val pipe = ParcelFileDescriptor.createPipe()
        io.execute {
            try {
                ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { out ->
                    out.write(bytes)
                }
            } catch (e: Exception) {
                // Write errors are ignored
            }
        }
        return pipe[0]
    }

    companion object {
        /**
         * Only one vault image can be served at a time: each vaultCopy replaces the token, so
         * earlier vault URIs stop resolving.
         */
        private var token: String? = null
        private var bytes: ByteArray? = null
        private var expires = 0L

        @Synchronized
        fun vaultCopy(context: Context, content: ByteArray): Uri {
            val id = UUID.randomUUID().toString()
            token = id
            bytes = content
            // elapsedRealtime is used for expiry because it does not jump when the wall clock is
            // changed.
            expires = SystemClock.elapsedRealtime() + 60_000
            Handler(Looper.getMainLooper()).postDelayed({
                synchronized(Companion) {
                    // The token check keeps a delayed clear from an older copy from wiping a newer
                    // one that replaced it.
                    if (token == id) {
                        bytes = null
                        token = null
                    }
                }
            }, 60_000)
            // The authority is the package name plus ".images", which must match this provider's
            // declared authority.
            return Uri.parse("content://" + context.packageName + ".images/vault/$id")
        }

        @Synchronized
        private fun vaultBytes(id: String): ByteArray? =
            if (token == id && SystemClock.elapsedRealtime() < expires) bytes else null
    }
}
