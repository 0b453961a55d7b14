/*
 * Implements an end-to-end encrypted file transfer client over HTTPS: uploads are split into 4 MiB
 * chunks, AES-GCM encrypted with a per-file key, and resumable through a sealed local journal,
 * while downloads re-verify each chunk against its SHA-256 hash. The per-file key is sealed with
 * the library key from the store pairing, and names, receipts, delivery states and search text are
 * sealed with VaultCrypto under context strings that tie each blob to its file and device. Every
 * network call goes through request, which checks cancellation and that the signed-in account and
 * pairing still match the ones captured at construction. A caller first lists items, then
 * downloads, sends, shares or reports on them, and cancel may be called from another thread to
 * abort the current connection.
 */
package com.lanraro.app

import android.content.Context
import android.provider.OpenableColumns
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

internal class FileTransferClient(private val context: android.content.Context, private val account: UserAccount, private val store: ClipboardStore) {
    /**
     * Captured once; construction fails when no account is signed in, and ensureActive later
     * compares the live identity against this value so that a mid-transfer account switch aborts
     * the work.
     */
    private val owner = account.identity?.id ?: error("Sign in through Settings to transfer files")
    /**
     * The library key seals per-file keys, device metadata and upload journals; like owner, it is
     * compared again before and after every request.
     */
    private val libraryKey = store.pairing?.key ?: error("Sign in through Settings to transfer files")
    /**
     * Holds the connection in flight so cancel, called from another thread, can disconnect it and
     * unblock a read; request clears it in its finally block.
     */
    @Volatile private var connection: HttpsURLConnection? = null
    @Volatile private var cancelled = false

    /**
     * Sets the flag before disconnecting, so the request that fails from the disconnect sees the
     * flag in ensureActive and reports a cancellation rather than a network error.
     */
    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }

    /**
     * A cleanup call skips the cancellation check but never the account check, so cleanup traffic
     * can still run after cancel but never under a different account.
     */
    private fun ensureActive(cleanup: Boolean = false) {
        if (cancelled && !cleanup) throw CancellationException("Transfer cancelled")
        check(account.identity?.id == owner && store.pairing?.key == libraryKey) { "The signed-in account changed. Reopen Files." }
    }

    /**
     * Makes at most two attempts: a 401 on the first attempt drops that connection and retries
     * with fileTransferAccess asked for the second-attempt token, and a 401 on the second attempt
     * is thrown like any other error status.
     */
    private fun request(path: String = "", method: String = "GET", body: ByteArray? = null, cleanup: Boolean = false): ByteArray {
        repeat(2) { attempt ->
            ensureActive(cleanup)
            val next = URL("${ProjectConfiguration.server}/api/transfers$path").openConnection() as HttpsURLConnection
            connection = next
            try {
                next.connectTimeout = 15_000
                next.readTimeout = 60_000
                next.requestMethod = method
                next.instanceFollowRedirects = false
                // attempt is 0 on the first pass and 1 on the retry, so only the retry passes true
                // to fileTransferAccess.
                next.setRequestProperty("Authorization", "Bearer ${account.fileTransferAccess(owner, attempt == 1)}")
                next.setRequestProperty("Content-Type", "application/octet-stream")
                next.setRequestProperty("X-lanraRo-Features", "files-v2")
                if (body != null) {
                    next.doOutput = true
                    // Fixed-length streaming sends the exact body size up front instead of
                    // buffering the whole body inside the connection; encrypted chunks can reach
                    // about 4 MiB.
                    next.setFixedLengthStreamingMode(body.size)
                    next.outputStream.use { it.write(body) }
                }
                val status = next.responseCode
                if (status == 401 && attempt == 0) return@repeat
                val bytes = (if (status in 200..299) next.inputStream else next.errorStream)?.use {
                    // Both success and error bodies are capped at 32 MiB, so a runaway response
                    // fails with an exception rather than exhausting memory.
                    limitedRead(it, 32 * 1024 * 1024)
                } ?: ByteArray(0)
                // Checked again after the body is read, because cancel or an account switch may
                // have happened while the response was arriving.
                ensureActive(cleanup)
                if (status !in 200..299) {
                    // Uses the server's JSON error field when one is present; an empty or non-JSON
                    // error body falls back to the generic message.
                    val message = runCatching { JSONObject(bytes.decodeToString()).optString("error", "Transfer failed. Try again.") }.getOrDefault("Transfer failed. Try again.")
                    throw TransferHttpFailure(status, message)
                }
                return bytes
            } finally {
                next.disconnect()
                connection = null
            }
        }
        error("Sign in again to transfer files")
    }

    /**
     * Reads in 64 KiB blocks and checks the running total before each write, so the buffer never
     * grows past the limit; with a limit of 32 MiB, a block that would bring the total to 32 MiB
     * plus one byte fails before it is stored.
     */
    private fun limitedRead(input: java.io.InputStream, limit: Int): ByteArray {
        val data = ByteArrayOutputStream()
        val buffer = ByteArray(65_536)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            require(data.size() + count <= limit) { "Transfer response is too large" }
            data.write(buffer, 0, count)
        }
        return data.toByteArray()
    }

    /**
     * Sends a JSON body as UTF-8 bytes and parses the reply as a JSON object; an empty or
     * non-object reply throws from the JSONObject constructor.
     */
    private fun json(path: String = "", method: String = "GET", body: JSONObject? = null): JSONObject {
        val response = request(path, method, body?.toString()?.toByteArray())
        return JSONObject(response.decodeToString())
    }

    private fun deviceName(): String = store.deviceName

    /**
     * Trims the name and keeps its first 64 characters, rejecting a blank result; resetting
     * lastDeviceSync makes the following registerDevice bypass its 15-minute throttle and upload
     * the new name at once.
     */
    fun renameDevice(name: String) {
        val device = name.trim().take(64).also { require(it.isNotBlank()) }
        context.getSharedPreferences("device-label", Context.MODE_PRIVATE).edit().putString("name", device).apply()
        lastDeviceSync = 0
        registerDevice()
    }

    /**
     * Time of the last successful registration in epoch milliseconds; 0 means registration is due.
     */
    private var lastDeviceSync = 0L

    /**
     * Throttled to once every 15 minutes per client instance. The name and platform are sealed
     * with the library key under a context bound to this device id, and the timestamp advances
     * only after the POST succeeds, so a failed registration is retried on the next call.
     */
    private fun registerDevice() {
        if (System.currentTimeMillis() - lastDeviceSync < 15 * 60_000) return
        val id = store.deviceID
        val metadata = JSONObject().put("name", deviceName()).put("platform", "Android")
        val encrypted = VaultCrypto.seal(metadata.toString().toByteArray(), libraryKey, "transfer-device:$id")
        json("/devices", "POST", JSONObject().put("", id).put("metadata", encrypted))
        lastDeviceSync = System.currentTimeMillis()
    }

    /**
     * Registers this device first, then returns the other devices from the server. Rows that fail
     * to decrypt or parse are dropped silently, and this device's own row is skipped.
     */
    fun devices(): List<TransferDevice> {
        registerDevice()
        val rows = json("/devices").getJSONArray("devices")
        return buildList {
            for (index in 0 until rows.length()) runCatching {
                val row = rows.getJSONObject(index)
                val id = row.getString("")
                if (id == store.deviceID) return@runCatching
                val metadata = JSONObject(VaultCrypto.open(row.getString("metadata"), libraryKey, "transfer-device:$id").decodeToString())
                add(TransferDevice(id, metadata.getString("name"), metadata.getString("platform"), row.getLong("seen")))
            }
        }
    }

    /**
     * The recipient name and sender name are sealed with the file's key under a context that names
     * both the file and the target device; list opens this blob with the same context to build its
     * delivery lines.
     */
    fun send(item: TransferItem, device: TransferDevice) {
        val metadata = JSONObject().put("name", device.name).put("sender", deviceName())
        val encrypted = VaultCrypto.seal(
            metadata.toString().toByteArray(),
            item.key,
            "file-send:${item.id}:${device.id}"
        )
        json("/${item.id}/send", "POST", JSONObject().put("deviceId", device.id).put("metadata", encrypted))
    }

    /**
     * When no local copy is given, the file is downloaded to a temporary file, which the finally
     * block deletes; a caller-supplied file is never deleted.
     */
    fun index(item: TransferItem, localFile: File? = null) {
        val source = localFile ?: download(item) {}
        try {
            var result = try {
                // The callback lets extraction stop at each checkpoint when the transfer is
                // cancelled or the account changes.
                TransferSearch.extract(context, source, item.name) { ensureActive() }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                TransferSearch("", "Contents could not be indexed; retry from the file menu")
            }
            var bytes = result.json().toString().toByteArray()
            // Halves the text by code point until the JSON is at most 35,000 bytes, which never
            // splits a surrogate pair. For example, 90,000 code points of ASCII become 45,000,
            // then 22,500, and the second JSON fits.
            while (bytes.size > 35_000) {
                val shorterText = result.text.let { it.substring(0, it.offsetByCodePoints(0, it.codePointCount(0, it.length) / 2)) }
                result = result.copy(
                    text = shorterText,
                    status = "Contents indexed · first 32 KB / 100 PDF pages"
                )
                bytes = result.json().toString().toByteArray()
            }
            val encrypted = VaultCrypto.seal(bytes, item.key, "file-search:${item.id}")
            json("/${item.id}/search", "POST", JSONObject().put("metadata", encrypted))
        } finally {
            if (localFile == null) source.delete()
        }
    }

    /**
     * Device registration is best effort here, so listing still works offline from the device
     * endpoint. The monotonic checkpoint is taken before the fetch, and FileTransferCache.save
     * receives it together with the decrypted items.
     */
    fun list(): List<TransferItem> {
        runCatching { registerDevice() }
        ensureActive()
        val checkpoint = System.nanoTime()
        val files = json().getJSONArray("files")
        val items = buildList {
            for (index in 0 until files.length()) {
                ensureActive()
                val row = files.getJSONObject(index)
                val id = row.getString("")
                val sealedKey = row.getString("wrappedKey")
                // The wrapped key is a JSON-quoted string sealed with the library key; JSONTokener
                // removes the quotes. A row that fails here or in the checks below throws and
                // aborts the whole list.
                val fileKey = org.json.JSONTokener(VaultCrypto.open(sealedKey, libraryKey, "file-key:$id").decodeToString()).nextValue() as String
                val metadata = JSONObject(VaultCrypto.open(row.getString("metadata"), fileKey, "file-meta:$id").decodeToString())
                val fileSize = row.getLong("size")
                val fileChunks = row.getInt("chunks")
                // Checks that the size is between 1 byte and 100 MiB, that the chunk count equals
                // the size divided by CHUNK and rounded up, and that the sealed size matches the
                // plain one. For example, 9 MiB needs 3 chunks.
                require(fileSize in 1..FileTransferClient.MAX_SIZE && fileChunks == ((fileSize + FileTransferClient.CHUNK - 1) / FileTransferClient.CHUNK).toInt() && metadata.getLong("size") == fileSize) { "Invalid file metadata" }
                val chunkHashes = metadata.optJSONArray("chunkHashes")?.let { hashes -> List(hashes.length()) { hashes.getString(it) } }
                // Hashes are optional, but when present there must be one per chunk and each must
                // decode to 32 bytes, the length of a SHA-256 digest.
                if (chunkHashes != null) require(chunkHashes.size == fileChunks && chunkHashes.all { decode64(it).size == 32 }) { "Invalid file integrity metadata" }
                var receiptCaption: String? = null
                var receiptTime = 0L
                val receivedDeviceIDs = mutableSetOf<String>()
                row.optJSONArray("receipts")?.let { receipts ->
                    for (receiptIndex in 0 until receipts.length()) {
                        val receipt = receipts.getJSONObject(receiptIndex)
                        val receivedAt = receipt.getLong("receivedAt")
                        // A receipt whose caption cannot be opened is skipped entirely, so its
                        // device is neither counted as received nor used for the caption; among
                        // valid receipts, the one with the largest receivedAt supplies the caption
                        // and time.
                        val caption = runCatching {
                            val deviceID = receipt.getString("deviceId")
                            org.json.JSONTokener(VaultCrypto.open(receipt.getString("metadata"), fileKey, "file-receipt:$id:$deviceID").decodeToString()).nextValue() as String
                        }.getOrNull() ?: continue
                        receivedDeviceIDs += receipt.getString("deviceId")
                        if (receivedAt > receiptTime) {
                            receiptTime = receivedAt
                            receiptCaption = caption
                        }
                    }
                }
                // Missing search metadata or metadata that cannot be opened both give a null
                // search rather than failing the item.
                val search = runCatching {
                    val encrypted = row.optString("searchMetadata").ifEmpty { return@runCatching null }
                    val plain = JSONObject(VaultCrypto.open(encrypted, fileKey, "file-search:$id").decodeToString())
                    TransferSearch(TransferSearch.bounded(plain.getString("text")), plain.getString("status"))
                }.getOrNull()
                val destinations = mutableListOf<String>()
                var deliveryNote: String? = null
                var incomingSender: String? = null
                var incomingState: String? = null
                row.optJSONArray("deliveries")?.let { deliveries ->
                    for (delivery in 0 until deliveries.length()) {
                        // Each delivery is decoded on its own, and one that cannot be opened is
                        // skipped without affecting the others.
                        runCatching {
                            val item = deliveries.getJSONObject(delivery)
                            val deviceID = item.getString("deviceId")
                            val sender = JSONObject(VaultCrypto.open(item.getString("metadata"), fileKey, "file-send:$id:$deviceID").decodeToString())
                            // The last matching state that is not older than the delivery wins.
                            var deliveryState: JSONObject? = null
                            row.optJSONArray("deliveryStates")?.let { states ->
                                for (stateIndex in 0 until states.length()) {
                                    val candidate = states.getJSONObject(stateIndex)
                                    // States older than the send time are ignored, so a state left
                                    // over from an earlier send to the same device cannot describe
                                    // a newer delivery.
                                    if (candidate.getString("deviceId") == deviceID && candidate.getLong("updated") >= item.getLong("sentAt")) {
                                        deliveryState = runCatching { JSONObject(VaultCrypto.open(candidate.getString("metadata"), fileKey, "file-state:$id:$deviceID").decodeToString()) }.getOrNull()
                                    }
                                }
                            }
                            val state = deliveryState?.optString("state")
                            val status = when (state) {
                                "downloading" -> "Downloading · ${deliveryState?.optInt("progress")?.coerceIn(0, 100)}%"
                                "downloaded" -> "Downloaded · ready to save or open"
                                "saved" -> "Saved"
                                "failed" -> "Download failed · retry available"
                                else -> if (deviceID in receivedDeviceIDs) "Downloaded" else "Waiting for device confirmation"
                            }
                            destinations += "${sender.getString("name")}: $status"
                            // A delivery addressed to this device becomes the incoming note and
                            // state, and that note replaces the outgoing summary for the row.
                            if (deviceID == store.deviceID) {
                                incomingSender = sender.getString("sender")
                                deliveryNote = "From ${incomingSender} · " + status
                                incomingState = state
                            }
                        }
                    }
                }
                val name = metadata.getString("name")
                val expires = row.getLong("expires")
                val shared = row.optInt("shared") == 1
                val created = row.optLong("created")
                // The summary of outgoing destinations is used only when no delivery targets this
                // device.
                if (deliveryNote == null && destinations.isNotEmpty()) deliveryNote = "Sent to ${destinations.joinToString()}"
                val kept = row.optInt("kept") == 1
                val shareExpires = row.optLong("shareExpires")

                add(TransferItem(
                    id,
                    name,
                    fileSize,
                    fileChunks,
                    fileKey,
                    expires,
                    shared,
                    created,
                    chunkHashes,
                    receiptCaption,
                    receiptTime,
                    search,
                    destinations,
                    incomingSender,
                    deliveryNote,
                    kept,
                    shareExpires,
                    incomingState
                ))
            }
        }
        // Caching is best effort; a failure to save never hides the freshly listed items.
        runCatching { FileTransferCache.save(context, owner, libraryKey, items, checkpoint) }
        return items
    }

    /**
     * Copies the content into a private spool file first, so hashing, resuming and uploading all
     * read a stable local copy; the spool is deleted whether the upload succeeds or fails.
     */
    fun upload(uri: android.net.Uri, attemptStarted: ((String) -> Unit)? = null, onProgress: (Double) -> Unit): String {
        ensureActive()
        var fileName = "file"
        // A file URI takes its name from the path, and DISPLAY_NAME from the content resolver,
        // when it has a value, overrides it.
        if (uri.scheme == "file") fileName = File(uri.path ?: fileName).name
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) fileName = it.getString(0) ?: fileName }
        val spool = File.createTempFile("upload-", ".tmp", File(context.cacheDir, "transfers").apply { mkdirs() })
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                spool.outputStream().use { output ->
                    val copy = ByteArray(65_536)
                    var total = 0L
                    while (true) {
                        ensureActive()
                        val count = input.read(copy)
                        if (count < 0) break
                        total += count
                        // The limit is enforced while copying, so an oversized stream stops after
                        // just over 100 MiB rather than filling the cache.
                        require(total <= FileTransferClient.MAX_SIZE) { "Files can be up to 100 MB" }
                        output.write(copy, 0, count)
                    }
                }
            } ?: error("Could not read the selected file")
            return uploadFile(spool, fileName, attemptStarted, onProgress)
        } finally { spool.delete() }
    }

    /**
     * Base64 of the SHA-256 digest; chunk hashes in this form are stored in metadata and compared
     * during upload and download.
     */
    private fun digest(bytes: ByteArray) = encode64(MessageDigest.getInstance("SHA-256").digest(bytes))

    /**
     * Hashes every chunk first, then derives a fingerprint from the library key, name, size and
     * hashes that names the resume journal, so a retry of the same file under the same library
     * finds the same file id and key and uploads only the missing chunks.
     */
    private fun uploadFile(file: File, fileName: String, attemptStarted: ((String) -> Unit)?, onProgress: (Double) -> Unit): String {
        val size = file.length()
        require(size in 1..FileTransferClient.MAX_SIZE) { "Choose a file between 1 byte and 100 MB" }
        val chunks = ((size + FileTransferClient.CHUNK - 1) / FileTransferClient.CHUNK).toInt()
        val chunkHashes = file.inputStream().use { input ->
            List(chunks) { index -> digest(readChunk(size, input, index)) }
        }
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest("$libraryKey|$fileName|$size|${chunkHashes.joinToString(",")}"
                .toByteArray())
            .joinToString("") { "%02x".format(it) }
        val journal = File(File(context.filesDir, "upload-journals").apply { mkdirs() }, fingerprint)
        val atomicJournal = AtomicFile(journal)
        // An existing journal is opened with the library key under a context bound to the
        // fingerprint; one that fails to open throws and stops the upload.
        var plainJournal = if (atomicJournal.baseFile.exists()) {
            val record = atomicJournal.readFully()
            val opened = VaultCrypto.open(record.decodeToString(), libraryKey, "upload:$fingerprint")
            JSONObject(opened.decodeToString())
        } else freshUpload(fileName, size, chunkHashes, chunks)
        require(plainJournal.getLong("size") == size && plainJournal.getJSONArray("chunkHashes").toString() == JSONArray(chunkHashes).toString()) { "The resume journal does not match this file" }
        // Reserve the upload; an expired reservation (410) is replaced once with a fresh one.
        for (attempt in 0 until 2) {
            val output = atomicJournal.startWrite()
            try {
                output.write(VaultCrypto.seal(plainJournal.toString().toByteArray(), libraryKey, "upload:$fingerprint").toByteArray())
                atomicJournal.finishWrite(output)
            } catch (failure: Exception) {
                atomicJournal.failWrite(output)
                throw failure
            }
            attemptStarted?.invoke(plainJournal.getString(""))
            val reserveBody = JSONObject().put("", plainJournal.getString("")).put("size", size).put("chunks", chunks).put("metadata", plainJournal.getString("metadata")).put("wrappedKey", plainJournal.getString("wrappedKey"))
            try {
                json(method = "POST", body = reserveBody)
                break
            } catch (expired: TransferHttpFailure) {
                if (expired.status != 410 || attempt != 0) throw expired
                // After a 410 on the first attempt, a new file id and key replace the journal; the
                // next pass rewrites it before reserving again.
                plainJournal = freshUpload(fileName, size, chunkHashes, chunks)
            }
        }
        val id = plainJournal.getString("")
        val key = plainJournal.getString("key")
        val status = json("/$id/upload-status")
        // A server that already has the whole file makes the upload end here with full progress.
        if (status.getBoolean("ready")) {
            onProgress(1.0)
            return id
        }
        // Indices the server reports outside 0 until chunks are ignored.
        val received = status.getJSONArray("received").let { array -> List(array.length()) { array.getInt(it) } }
            .filter { it in 0 until chunks }
            .toSet()
        var done = received.size
        onProgress(done.toDouble() / chunks)
        file.inputStream().use { input ->
            repeat(chunks) { index ->
            val plain = readChunk(size, input, index)
            // Every chunk, including ones already on the server, is read and rehashed so the
            // stream stays positioned and a file that changed since hashing is rejected.
            check(digest(plain) == chunkHashes[index]) { "File changed. Retry with the original file." }
            if (index in received) return@repeat
            val encrypted = encrypt(plain, key, id, index)
            var attempts = 0
            while (true) {
                try {
                    request("/$id/chunks/$index", "PUT", body = encrypted)
                    break
                } catch (exception: Exception) {
                    ensureActive()
                    // Allows three tries per chunk. A 4xx status fails at once, while network
                    // errors and 5xx statuses are retried; ensureActive first turns a
                    // cancellation-caused failure into CancellationException.
                    if (attempts++ == 2 || (exception is TransferHttpFailure && exception.status < 500)) throw exception
                }
            }
                done++
                onProgress(done.toDouble() / chunks)
            }
            // Any byte left after the last chunk means the file grew after it was hashed.
            check(input.read() == -1) { "File changed during upload" }
        }
        request("/$id/complete", "POST")
        // Indexing reuses the local file so nothing is downloaded again; a failure there does not
        // fail the finished upload.
        runCatching { index(TransferItem(id, fileName, size, chunks, key, 0, false, chunkHashes = chunkHashes), file) }
        ensureActive()
        return id
    }

    /**
     * Reads exactly one chunk from the current stream position, so callers must read chunks in
     * order from index 0 with one stream. For a 9 MiB file, index 2 is 9 − 8 = 1 MiB; a stream
     * that ends early fails the check.
     */
    private fun readChunk(size: Long, input: java.io.InputStream, index: Int): ByteArray {
        ensureActive()
        val exactSize = minOf(CHUNK.toLong(), size - index.toLong() * CHUNK).toInt()
        val plain = ByteArray(exactSize)
        var offset = 0
        while (offset < exactSize) {
            ensureActive()
            val count = input.read(plain, offset, exactSize - offset)
            check(count > 0) { "File changed while uploading" }
            offset += count
        }
        return plain
    }

    /**
     * Creates a new random file id and key, with the name, size and hashes sealed under the file
     * key and the file key wrapped, JSON-quoted, under the library key, matching what list expects
     * to open.
     */
    private fun freshUpload(fileName: String, size: Long, chunkHashes: List<String>, chunks: Int): JSONObject {
        val fileID = UUID.randomUUID().toString()
        val key = randomKey()
        return JSONObject().put("", fileID).put("key", key).put("size", size).put("chunks", chunks)
            .put("metadata", VaultCrypto.seal(JSONObject().put("name", fileName).put("size", size).put("chunkHashes", JSONArray(chunkHashes)).toString().toByteArray(), key, "file-meta:$fileID"))
            .put("wrappedKey", VaultCrypto.seal(JSONObject.quote(key).toByteArray(), libraryKey, "file-key:$fileID"))
            .put("chunkHashes", JSONArray(chunkHashes))
    }

    /**
     * Writes the decrypted chunks to a cache temp file that the caller owns; temp files in the
     * same directory older than 24 hours are pruned first.
     */
    fun download(item: TransferItem, reportProgress: Boolean = false, onProgress: (Double) -> Unit): File {
        if (reportProgress) report(item, "downloading", 0)
        val directory = File(context.cacheDir, "transfers").apply { mkdirs() }
        directory.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60_000 }?.forEach { it.delete() }
        val file = File.createTempFile("download-", ".tmp", directory)
        var completed = false
        try {
            file.outputStream().use { output ->
                repeat(item.chunks) { index ->
                    ensureActive()
                    val encrypted = request("/${item.id}/chunks/$index")
                    // Each encrypted chunk is its plain length plus 28 bytes, the 12-byte IV and
                    // the 16-byte GCM tag; a final 1 MiB chunk must therefore be 1,048,604 bytes.
                    val expected = minOf(CHUNK.toLong(), item.size - index.toLong() * CHUNK) + 28
                    require(encrypted.size.toLong() == expected) { "Incomplete download" }
                    val plain = decrypt(encrypted, item.key, item.id, index)
                    // The hash check runs before writing, so a mismatched chunk never reaches the
                    // output file; items without hashes rely on GCM authentication alone.
                    require(item.chunkHashes == null || (item.chunkHashes.size == item.chunks && digest(plain) == item.chunkHashes[index])) { "File integrity verification failed. Nothing was saved." }
                    output.write(plain)
                    onProgress((index + 1.0) / item.chunks)
                    // Uses integer percent, so with 3 chunks the reports are 33, 66 and 100.
                    if (reportProgress) report(item, "downloading", (index + 1) * 100 / item.chunks)
                }
            }
            ensureActive()
            if (reportProgress) {
                completed = true
                report(item, "downloaded", 100)
            }
            return file
        } catch (error: Throwable) {
            // The partial file is deleted. The failure report goes through a new client because
            // this instance may be cancelled and would refuse the request, and it is sent only
            // when that client resolves to the same account and key.
            if (!completed) {
                file.delete()
                if (reportProgress) runCatching {
                    val reporter = FileTransferClient(context, account, store)
                    if (reporter.owner == owner && reporter.libraryKey == libraryKey) reporter.report(item, "failed")
                }
            }
            throw error
        }
    }

    /**
     * A delivery already marked saved is never downgraded by a later state. Any failure, including
     * registration, is swallowed, so progress reporting never breaks a download.
     */
    fun report(item: TransferItem, state: String, progress: Int = 0) {
        if (item.incomingState == "saved" && state != "saved") return
        runCatching {
            registerDevice()
            val id = store.deviceID
            val metadata = JSONObject().put("name", deviceName()).put("state", state).put("progress", progress.coerceIn(0, 100)).toString()
            val encrypted = VaultCrypto.seal(metadata.toByteArray(), item.key, "file-state:${item.id}:$id")
            json("/${item.id}/delivery-state", "POST", JSONObject().put("deviceId", id).put("metadata", encrypted))
        }
    }

    /**
     * The id, shareable link and server expiry returned for a new collection.
     */
    data class CollectionLink(val id: String, val url: String, val expires: Long)
    /**
     * Checks the item count and sizes, seals the collection under a fresh random key, wraps that
     * key and a title summary with the library key, and posts them with the ids of any file items.
     */
    fun createCollection(title: String, items: JSONArray, prepareToCommit: (() -> Unit)? = null): CollectionLink {
        require(items.length() in 1..50) { "Choose 1–50 items" }
        var inlineChars = 0L
        /**
         * Each field must fit in 4 MiB, and the running total across all items must too; image
         * values count characters, while other fields count UTF-8 bytes.
         */
        for (index in 0 until items.length()) for (key in listOf("text", "image", "title", "name", "key")) {
            val value = items.getJSONObject(index).optString(key)
            require(value.length <= FileTransferClient.CHUNK) { "Collection exceeds 4 MB. Remove images or share them as files." }
            inlineChars += if (key == "image") value.length.toLong() else value.toByteArray().size.toLong()
            require(inlineChars <= FileTransferClient.CHUNK) { "Collection exceeds 4 MB. Remove images or share them as files." }
        }
        val plaintext = JSONObject().put("version", 1).put("title", title.take(120)).put("items", items).toString().toByteArray()
        /**
         * The serialized collection is checked again, because JSON quoting and escaping can grow
         * it past the field totals.
         */
        require(plaintext.size <= FileTransferClient.CHUNK) { "Collection exceeds 4 MB. Remove images or share them as files." }
        val id = UUID.randomUUID().toString()
        val key = ByteArray(32).also(java.security.SecureRandom()::nextBytes).let(::encode64)
        val encrypted = VaultCrypto.seal(plaintext, key, "collection-meta:$id")
        val wrappedKey = VaultCrypto.seal(JSONObject.quote(key).toByteArray(), libraryKey, "collection-key:$id")
        val summary = JSONObject().put("title", title.take(120)).put("count", items.length()).toString()
        val encryptedSummary = VaultCrypto.seal(summary.toByteArray(), libraryKey, "collection-summary:$id")
        val fileIDs = JSONArray()
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            if (item.optString("kind") == "file") fileIDs.put(item.getString("fileId"))
        }
        /**
         * Runs just before the network post, after all local validation has passed.
         */
        prepareToCommit?.invoke()
        val response = json("/collections", "POST", JSONObject().put("", id).put("metadata", encrypted).put("wrappedKey", wrappedKey).put("summary", encryptedSummary).put("files", fileIDs))
        return CollectionLink(id, "https://files.example/collection/#${response.getString("token")}.${key.replace('+', '-').replace('/', '_').trimEnd(*charArrayOf())}", response.getLong("expires"))
    }

    /**
     * Requires the canonical form of a UUID, so a string that parses but prints differently is
     * rejected before it becomes part of a request path.
     */
    private fun isUuid(value: String) = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    fun deleteCollection(id: String) {
        require(isUuid(id))
        request("/collections/$id", "DELETE")
    }

    fun revokeCollection(id: String) {
        require(isUuid(id))
        request("/collections/$id/share", "DELETE")
    }

    fun share(item: TransferItem): String {
        val response = json("/${item.id}/share", "POST")
        return "https://files.example/share/#${response.getString("token")}.${item.key.replace('+', '-').replace('/', '_').trimEnd(*charArrayOf())}"
    }

    fun setKept(item: TransferItem, kept: Boolean) {
        request("/${item.id}/retention", "POST", JSONObject().put("kept", kept).toString().toByteArray())
    }

    fun revoke(item: TransferItem) {
        request("/${item.id}/share", "DELETE")
    }

    fun delete(item: TransferItem) {
        deleteByID(item.id)
    }

    internal fun deleteByID(id: String) {
        require(isUuid(id))
        // A 404 counts as success, so deleting an item that is already gone does nothing.
        try { request("/$id", "DELETE") } catch (e: TransferHttpFailure) { if (e.status != 404) throw e }
    }

    /**
     * Output is the 12-byte random IV followed by the ciphertext and tag. The additional data
     * binds each chunk to its file id and index, so a chunk moved to another position or file
     * fails decryption.
     */
    private fun encrypt(plain: ByteArray, key: String, fileID: String, index: Int): ByteArray {
        val iv = ByteArray(12).also(java.security.SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(decode64(key), "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD("$fileID:$index".toByteArray())
        return iv + cipher.doFinal(plain)
    }

    /**
     * Takes the IV from the first 12 bytes and authenticates with the same id and index data; a
     * wrong key, index or tampered byte throws from doFinal.
     */
    private fun decrypt(encrypted: ByteArray, key: String, fileID: String, index: Int): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(decode64(key), "AES"), GCMParameterSpec(128, encrypted.copyOfRange(0, 12)))
        cipher.updateAAD("$fileID:$index".toByteArray())
        return cipher.doFinal(encrypted, 12, encrypted.size - 12)
    }

    companion object {
        /**
         * 4 MiB per chunk and 100 MiB per file give at most 25 chunks.
         */
        const val CHUNK = 4 * 1024 * 1024
        const val MAX_SIZE = 100L * 1024 * 1024

        /**
         * Uses the caller's access token rather than instance state, so it runs without a
         * signed-in client and throws on any non-2xx status.
         */
        fun revokeAll(access: String) {
            val next = URL("${ProjectConfiguration.server}/api/transfers").openConnection() as HttpsURLConnection
            try {
                next.requestMethod = "DELETE"
                next.connectTimeout = 15_000
                next.readTimeout = 30_000
                next.setRequestProperty("Authorization", "Bearer $access")
                check(next.responseCode in 200..299) { "Could not revoke file transfers. Try deleting your account again." }
            } finally {
                next.disconnect()
            }
        }
    }
}
