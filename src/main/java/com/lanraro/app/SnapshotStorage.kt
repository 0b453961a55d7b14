/*
 * Stores a StoredSnapshot as encrypted JSON, either as a whole file replaced through AtomicFile or
 * as delta entries appended to a log that replayLog folds into a snapshot in memory. Both paths
 * stream JSON through ChunkOutput, which wraps a fresh random content key under the caller's key
 * and then seals the byte stream as AES-GCM frames of up to 256 KiB, ending with an empty
 * authenticated final frame. ChunkInput reverses this, checking frame order, file identity and
 * completeness through the associated data. read also accepts a layout with no magic: a 12-byte IV
 * followed by one GCM ciphertext of the whole JSON. writeValue and readValue convert between
 * org.json trees and the streaming JsonWriter and JsonReader.
 */
package com.lanraro.app

import android.util.AtomicFile
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state; every call builds its own streams and ciphers, so calls share only the files and
 * keys passed in.
 */
internal object SnapshotStorage {
    /**
     * The JSON goes into AtomicFile's pending write, and the target file is replaced only by
     * finishWrite, so an exception anywhere leaves the earlier snapshot readable.
     */
    fun write(file: AtomicFile, key: SecretKey, snapshot: StoredSnapshot) {
        val output = file.startWrite()
        try {
            // Closing the JsonWriter reaches ChunkOutput.close, which seals the last frames and
            // flushes but does not close output, so finishWrite still gets an open stream.
            JsonWriter(BufferedWriter(OutputStreamWriter(ChunkOutput(output, key), Charsets.UTF_8), 65536)).use {
                it.beginObject()
                it.name("cursor").value(snapshot.cursor)
                it.name("deviceID").value(snapshot.deviceID)
                it.name("paused").value(snapshot.paused)
                // A null pairing is written as JSON null, and readSnapshot then leaves the default
                // in place.
                it.name("pairing").value(snapshot.pairing?.code())
                it.name("lastSynced").value(snapshot.lastSynced)
                it.name("revisions").beginObject()
                snapshot.revisions.forEach { (key, value) -> it.name(key).value(value) }
                it.endObject()
                it.name("clips").beginArray()
                // Records are stored under the key "clips", which readSnapshot reads back.
                snapshot.records.forEach { clip -> writeValue(it, clip.json()) }
                it.endArray()
                it.name("pending").beginArray()
                snapshot.pending.forEach { request -> writeValue(it, request) }
                it.endArray()
                it.endObject()
            }
            file.finishWrite(output)
        } catch (error: Throwable) {
            file.failWrite(output)
            throw error
        }
    }

    /**
     * Chooses the layout by its leading bytes: the framed format starts with magic, and anything
     * else is treated as a single-ciphertext envelope.
     */
    fun read(file: AtomicFile, key: SecretKey): StoredSnapshot {
        val input = file.openRead().buffered()
        input.use { stream ->
            stream.mark(magic.size)
            val prefix = ByteArray(magic.size)
            val count = stream.read(prefix)
            stream.reset()
            // A file shorter than the magic, or one with a different prefix, falls through to the
            // single-ciphertext path.
            if (count == magic.size && prefix.contentEquals(magic)) {
                // Consumes the magic so that ChunkInput starts at the file ID.
                DataInputStream(stream).readFully(prefix)
                ChunkInput(stream, key).let { decrypted ->
                    JsonReader(InputStreamReader(decrypted, Charsets.UTF_8)).use {
                        // readSnapshot's end-of-document check drains ChunkInput through its final
                        // frame; requireComplete then confirms that frame was authenticated before
                        // the snapshot is returned.
                        return readSnapshot(it).also { decrypted.requireComplete() }
                    }
                }
            }

            // This layout is a 12-byte IV followed by the ciphertext and its 16-byte tag, so 28
            // bytes is the size of an empty plaintext.
            val envelope = stream.readBytes()
            require(envelope.size >= 28) { "Incomplete encrypted snapshot" }
            val decryption = Cipher.getInstance("AES/GCM/NoPadding")
            decryption.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, envelope, 0, 12))
            val bytes = decryption.doFinal(envelope, 12, envelope.size - 12)
            JsonReader(InputStreamReader(ByteArrayInputStream(bytes), Charsets.UTF_8)).use {
                return readSnapshot(it)
            }
        }
    }

    /**
     * Each call appends one self-contained envelope tagged with deltaMagic, with its own file ID
     * and content key, so entries can be read back one after another.
     */
    fun appendDelta(log: File, key: SecretKey, delta: SnapshotDelta) {
        FileOutputStream(log, true).use { output ->
            JsonWriter(BufferedWriter(OutputStreamWriter(
                ChunkOutput(output, key, deltaMagic),
                Charsets.UTF_8
            ), 65536)).use { writer ->
                writer.beginObject()
                writer.name("cursor").value(delta.cursor)
                writer.name("deviceID").value(delta.deviceID)
                writer.name("paused").value(delta.paused)
                writer.name("pairing").value(delta.pairing?.code())
                writer.name("lastSynced").value(delta.lastSynced)
                writer.name("revisions").beginObject()
                delta.revisions.forEach { (key, value) -> writer.name(key).value(value) }
                writer.endObject()
                // Pending is written before upserts and removes, but applyDelta matches keys by
                // name, so field order does not matter.
                writer.name("pending").beginArray()
                delta.pending.forEach { request -> writeValue(writer, request) }
                writer.endArray()
                writer.name("upserts").beginArray()
                delta.upserts.forEach { clip -> writeValue(writer, clip.json()) }
                writer.endArray()
                writer.name("removes").beginArray()
                delta.removes.forEach(writer::value)
                writer.endArray()
                writer.endObject()
            }
            // ChunkOutput has flushed but left the FileOutputStream open, so the descriptor is
            // still valid and sync forces the appended entry to disk before returning.
            output.fd.sync()
        }
    }

    /**
     * Mutates snapshot in place and returns how many log entries were applied; a missing, empty or
     * unopenable log yields 0.
     */
    fun replayLog(log: File, key: SecretKey, snapshot: StoredSnapshot): Int {
        if (!log.exists() || log.length() == 0L) return 0
        val input = try {
            log.inputStream().buffered()
        } catch (_: Exception) {
            return 0
        }
        var applied = 0
        try {
            input.use { stream ->
                while (true) {
                    val prefix = ByteArray(deltaMagic.size)
                    var read = 0
                    // A single read may return fewer bytes than asked, so this keeps reading until
                    // the tag is full or the stream ends.
                    while (read < prefix.size) {
                        val count = stream.read(prefix, read, prefix.size - read)
                        if (count < 0) break
                        read += count
                    }
                    // Zero bytes means the log ended exactly on an entry boundary.
                    if (read == 0) return applied
                    // A cut-off tag or unrecognized bytes end replay quietly, keeping the entries
                    // already applied.
                    if (read < prefix.size || !prefix.contentEquals(deltaMagic)) return applied

                    // Because ChunkInput is not standalone, it neither demands EOF after the final
                    // frame nor closes stream. It never reads past that frame, so the stream is
                    // left at the next entry.
                    val framed = ChunkInput(stream, key, deltaMagic, standalone = false)
                    // An entry is applied only once its final frame has been authenticated.
                    JsonReader(InputStreamReader(framed, Charsets.UTF_8)).use {
                        applyDelta(it, snapshot)
                    }
                    // Counted only after applyDelta has committed the entry.
                    applied += 1
                }
            }
        } catch (_: Exception) {
            // Replay stops at the first unreadable entry; earlier entries stay applied.
            return applied
        }
    }

    /**
     * Reads into locals seeded from the snapshot, so absent scalar keys keep their current values.
     * revisions and pending stay null unless present; when present, they replace the whole
     * collection rather than merging into it.
     */
    private fun applyDelta(reader: JsonReader, snapshot: StoredSnapshot) {
        val upserts = mutableListOf<Clip>()
        val removes = mutableListOf<String>()
        var revisions: Map<String, Long>? = null
        var pending: MutableList<JSONObject>? = null
        var cursor = snapshot.cursor
        var deviceID = snapshot.deviceID
        var paused = snapshot.paused
        var pairing = snapshot.pairing
        var lastSynced = snapshot.lastSynced
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "cursor" -> cursor = reader.nextLong()
                "deviceID" -> deviceID = reader.nextString()
                "paused" -> paused = reader.nextBoolean()
                "pairing" -> pairing = if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    Pairing.parse(reader.nextString())
                }
                "lastSynced" -> lastSynced = if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    reader.nextDouble()
                }
                "revisions" -> revisions = linkedMapOf<String, Long>().also { values ->
                    reader.beginObject()
                    while (reader.hasNext()) values[reader.nextName()] = reader.nextLong()
                    reader.endObject()
                }
                "pending" -> pending = mutableListOf<JSONObject>().also { values ->
                    reader.beginArray()
                    while (reader.hasNext()) values += readValue(reader) as JSONObject
                    reader.endArray()
                }
                "upserts" -> {
                    reader.beginArray()
                    while (reader.hasNext()) upserts += Clip.parse(readValue(reader) as JSONObject)
                    reader.endArray()
                }
                "removes" -> {
                    reader.beginArray()
                    while (reader.hasNext()) removes += reader.nextString()
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Peeking for the end of the document drains the entry's frames through the final one, so
        // a bad frame throws here, before anything is committed.
        require(reader.peek() == JsonToken.END_DOCUMENT && deviceID.isNotEmpty()) {
            "Invalid journal entry"
        }
        // Commit only after the whole entry has been read and validated.
        snapshot.cursor = cursor
        snapshot.deviceID = deviceID
        snapshot.paused = paused
        snapshot.pairing = pairing
        snapshot.lastSynced = lastSynced
        revisions?.let {
            snapshot.revisions.clear()
            snapshot.revisions.putAll(it)
        }
        pending?.let {
            snapshot.pending.clear()
            snapshot.pending += it
        }
        // Removes run before upserts, so an id listed in both ends up present with the upserted
        // clip.
        if (removes.isNotEmpty()) {
            val removed = removes.toSet()
            snapshot.records.removeAll { it.id in removed }
        }
        // Replacing means removing and then appending, so an updated clip moves to the end:
        // records [a, b, c] with an upsert of b become [a, c, b'].
        upserts.forEach {
            snapshot.records.removeAll { existing -> existing.id == it.id }
            snapshot.records += it
        }
    }

    /**
     * Starts from StoredSnapshot defaults, so missing keys keep those values and unknown keys are
     * skipped.
     */
    private fun readSnapshot(reader: JsonReader): StoredSnapshot {
        val snapshot = StoredSnapshot()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "cursor" -> snapshot.cursor = reader.nextLong()
                "deviceID" -> snapshot.deviceID = reader.nextString()
                "paused" -> snapshot.paused = reader.nextBoolean()
                "pairing" -> if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                } else {
                    snapshot.pairing = Pairing.parse(reader.nextString())
                }
                "lastSynced" -> if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                } else {
                    snapshot.lastSynced = reader.nextDouble()
                }
                "revisions" -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        snapshot.revisions[reader.nextName()] = reader.nextLong()
                    }
                    reader.endObject()
                }
                "pending" -> {
                    reader.beginArray()
                    // The cast throws if a pending element is not an object, which fails the whole
                    // read.
                    while (reader.hasNext()) snapshot.pending += readValue(reader) as JSONObject
                    reader.endArray()
                }
                "clips" -> {
                    reader.beginArray()
                    while (reader.hasNext()) snapshot.records += Clip.parse(readValue(reader) as JSONObject)
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Rejects trailing JSON after the top-level object and a missing or empty deviceID.
        require(reader.peek() == JsonToken.END_DOCUMENT && snapshot.deviceID.isNotEmpty()) {
            "Invalid snapshot"
        }
        return snapshot
    }

    /**
     * Walks an org.json tree recursively. JSONObject.NULL and Kotlin null both become JSON null,
     * and any other type throws.
     */
    private fun writeValue(writer: JsonWriter, value: Any?) {
        when {
            value === JSONObject.NULL || value == null -> writer.nullValue()
            value is String -> writer.value(value)
            value is Boolean -> writer.value(value)
            value is Number -> writer.value(value)
            value is JSONObject -> {
                writer.beginObject()
                value.keys().forEach { key ->
                    writer.name(key)
                    writeValue(writer, value.get(key))
                }
                writer.endObject()
            }
            value is JSONArray -> {
                writer.beginArray()
                for (index in 0 until value.length()) writeValue(writer, value.get(index))
                writer.endArray()
            }
            else -> error("Unsupported snapshot value")
        }
    }

    /**
     * Inverse of writeValue. It returns JSONObject.NULL for null because JSONObject.put with a
     * null value removes the key instead of storing it.
     */
    private fun readValue(reader: JsonReader): Any = when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> JSONObject().also { value ->
            reader.beginObject()
            while (reader.hasNext()) value.put(reader.nextName(), readValue(reader))
            reader.endObject()
        }
        JsonToken.BEGIN_ARRAY -> JSONArray().also { value ->
            reader.beginArray()
            while (reader.hasNext()) value.put(readValue(reader))
            reader.endArray()
        }
        JsonToken.STRING -> reader.nextString()
        JsonToken.NUMBER -> {
            // Numbers that parse as Long stay Long, and everything else becomes Double: "42" gives
            // 42L, "1.5" gives 1.5, "1e3" gives 1000.0.
            val value = reader.nextString()
            value.toLongOrNull() ?: value.toDouble()
        }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        JsonToken.NULL -> {
            reader.nextNull()
            JSONObject.NULL
        }
        else -> error("Invalid snapshot value")
    }

    /**
     * Expects the caller to have consumed kind already. The stream holds a 16-byte file ID, a
     * 12-byte IV and a 48-byte wrapped content key, followed by frames. Each frame is a flag byte,
     * a 4-byte length, a 12-byte IV and the sealed bytes.
     */
    private class ChunkInput(
        input: InputStream,
        private val key: SecretKey,
        private val kind: ByteArray = magic,
        private val standalone: Boolean = true
    ) : InputStream() {
        private val input = DataInputStream(input)
        /**
         * Property initializers run before init, so the file ID is read ahead of the IV, in the
         * order ChunkOutput writes them.
         */
        private val fileID = ByteArray(16).also(this.input::readFully)
        private val contentKey: SecretKey
        private var buffer = ByteArray(0)
        private var position = 0
        private var index = 0L
        private var finished = false

        init {
            val iv = ByteArray(12).also(this.input::readFully)
            val wrapped = ByteArray(48).also(this.input::readFully)
            val initialization = Cipher.getInstance("AES/GCM/NoPadding")
            initialization.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            // Binding kind and fileID to the wrapped key means a snapshot header fails to open
            // when read as a delta entry, and the reverse.
            initialization.updateAAD(kind + fileID)
            // 48 bytes is the 32-byte content key plus the 16-byte GCM tag.
            contentKey = SecretKeySpec(initialization.doFinal(wrapped), "AES")
        }

        /**
         * Returns true while decrypted bytes remain, loads the next frame when the buffer is
         * spent, and returns false once the final frame has been processed.
         */
        private fun ready(): Boolean {
            if (position < buffer.size) return true
            if (finished) return false
            val final = this.input.readUnsignedByte().also { require(it in 0..1) } == 1
            val length = this.input.readInt()
            // length includes the 16-byte tag, so a data frame carries at most chunkBytes
            // plaintext bytes and a final frame carries none.
            require(length in 16..(chunkBytes + 16) && (!final || length == 16)) {
                "Invalid encrypted frame"
            }
            val iv = ByteArray(12).also(this.input::readFully)
            val sealed = ByteArray(length).also(this.input::readFully)
            val decryption = Cipher.getInstance("AES/GCM/NoPadding")
            decryption.init(Cipher.DECRYPT_MODE, contentKey, GCMParameterSpec(128, iv))
            // Putting the frame index and final flag into the associated data means a frame
            // decrypts only at its own position; dropping, reordering or relabelling frames fails
            // doFinal.
            decryption.updateAAD(aad(kind, fileID, index++, final))
            buffer = decryption.doFinal(sealed)
            position = 0
            if (final) {
                // A standalone envelope must end right after its final frame; any
                // further bytes are rejected.
                if (standalone) require(this.input.read() == -1) { "Trailing snapshot data" }
                finished = true
                return false
            }
            // A non-empty data frame guarantees that read returns at least one byte whenever ready
            // is true.
            require(buffer.isNotEmpty()) { "Empty data frame" }
            return true
        }

        fun requireComplete() = require(finished) { "Missing authenticated final frame" }

        /**
         * The mask maps a signed byte to 0..255, so -1 can only mean end of stream.
         */
        override fun read() = if (ready()) buffer[position++].toInt() and 0xff else -1

        override fun read(destination: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (!ready()) return -1
            val count = minOf(length, buffer.size - position)
            buffer.copyInto(destination, offset, position, position + count)
            position += count
            return count
        }

        override fun close() {
            // When not standalone, the shared log stream stays open for the next entry.
            if (standalone) input.close()
        }
    }

    /**
     * Each instance writes one envelope: the header in init, full data frames as the buffer fills,
     * and the remainder plus the empty final frame on close.
     */
    private class ChunkOutput(
        output: OutputStream,
        private val key: SecretKey,
        private val kind: ByteArray = magic
    ) : OutputStream() {
        private val output = DataOutputStream(output)
        /**
         * A fresh file ID and content key per envelope keep frames from one envelope from
         * authenticating in another.
         */
        private val fileID = ByteArray(16).also(SecureRandom()::nextBytes)
        private val contentKey = ByteArray(32).also(SecureRandom()::nextBytes)
            .let { SecretKeySpec(it, "AES") }
        private val buffer = ByteArray(chunkBytes)
        private var used = 0
        private var index = 0L
        private var finished = false

        init {
            this.output.write(kind)
            this.output.write(fileID)
            val initialization = Cipher.getInstance("AES/GCM/NoPadding")
            initialization.init(Cipher.ENCRYPT_MODE, key)
            initialization.updateAAD(kind + fileID)
            // The provider generates a random IV at init; ChunkInput reads it back as 12 bytes.
            this.output.write(initialization.iv)
            // The 32-byte content key is sealed to 48 bytes, the size ChunkInput reads.
            this.output.write(initialization.doFinal(contentKey.encoded))
        }

        override fun write(value: Int) {
            buffer[used++] = value.toByte()
            // A full buffer is sealed at once as a non-final frame, so it never holds more than
            // chunkBytes.
            if (used == buffer.size) emit(false)
        }

        override fun write(source: ByteArray, offset: Int, length: Int) {
            check(!finished)
            var start = offset
            var remaining = length
            // Copies in pieces that fit the buffer: with 262,000 bytes used and 1,000 written, 144
            // bytes fill and emit a frame, then 856 start the next one.
            while (remaining > 0) {
                val count = minOf(buffer.size - used, remaining)
                source.copyInto(buffer, used, start, start + count)
                used += count
                remaining -= count
                if (used == buffer.size) emit(false)
                start += count
            }
        }

        /**
         * Each frame gets its own cipher and random IV under the content key.
         */
        private fun emit(final: Boolean) {
            val encryption = Cipher.getInstance("AES/GCM/NoPadding")
            encryption.init(Cipher.ENCRYPT_MODE, contentKey)
            encryption.updateAAD(aad(kind, fileID, index++, final))
            // The final frame encrypts zero bytes, so its sealed size is exactly the 16-byte tag;
            // data frames are used + 16 bytes.
            val sealed = encryption.doFinal(buffer, 0, if (final) 0 else used)
            // writeBoolean emits one byte, 1 or 0, which matches the 0..1 check in ChunkInput.
            output.writeBoolean(final)
            output.writeInt(sealed.size)
            output.write(encryption.iv)
            output.write(sealed)
            used = 0
        }

        override fun flush() = output.flush()

        /**
         * Repeated calls do nothing. The wrapped stream is flushed but not closed, so the caller
         * can still sync or finish it.
         */
        override fun close() {
            if (finished) return
            if (used > 0) emit(false)
            // Authenticate clean EOF; an absent or altered final marker is invalid.
            emit(final = true)
            output.flush()
            finished = true
        }
    }

    /**
     * For 8-byte kinds this is 33 bytes: kind, file ID, a big-endian 8-byte index and one flag
     * byte.
     */
    private fun aad(kind: ByteArray, fileID: ByteArray, index: Long, final: Boolean) =
        ByteBuffer.allocate(kind.size + fileID.size + 9)
            .put(kind).put(fileID).putLong(index)
            .put(if (final) 1 else 0).array()

    /**
     * 262,144 bytes of plaintext per data frame.
     */
    private const val chunkBytes = 256 * 1024
    /**
     * Eight-byte ASCII tags: one opens a snapshot file, the other opens each log entry, and each
     * also goes into the associated data.
     */
    private val magic = "ICLPV002".toByteArray(Charsets.US_ASCII)
    private val deltaMagic = "ICLPD001".toByteArray(Charsets.US_ASCII)
}
