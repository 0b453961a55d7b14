package com.lanraro.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

/** Serves downloaded file cards as content://<package>.files/<id>/<name>; staged files are removed after a day. */
class TransferFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    private fun file(uri: Uri): File {
        val id = uri.pathSegments.firstOrNull()?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
            ?: throw FileNotFoundException()
        return File(directory(context!!), id).takeIf { it.isFile } ?: throw FileNotFoundException()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val file = file(uri)
        return MatrixCursor(cols).apply {
            addRow(cols.map<String, Any?> { col ->
                when (col) {
                    OpenableColumns.DISPLAY_NAME -> uri.lastPathSegment
                    OpenableColumns.SIZE -> file.length()
                    else -> null
                }
            }.toTypedArray())
        }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase())
            ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw FileNotFoundException("Read only")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        private fun directory(context: Context) = File(context.filesDir, "staged").apply { mkdirs() }

        /** Moves [file] into app-private storage and gives its content URI. */
        fun stage(context: Context, file: File, name: String): Uri {
            val directory = directory(context)
            directory.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60_000 }?.forEach { it.delete() }
            val id = UUID.randomUUID().toString()
            val target = File(directory, id)
            if (!file.renameTo(target)) file.copyTo(target)
            target.setLastModified(System.currentTimeMillis())
            return Uri.Builder().scheme("content").authority(context.packageName + ".files")
                .appendPath(id).appendPath(name.substringAfterLast('/')).build()
        }
    }
}
