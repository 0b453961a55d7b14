/*
 * Persists file-transfer cards and the upload queue as two encrypted files in the app's private
 * files directory. A save turns items into a JSON array, seals it with VaultCrypto using a label
 * tied to the owner, and writes it through AtomicFile, so a failed write leaves the earlier file
 * in place. Loading reverses these steps with the same label. Every public method is synchronized
 * on the object, so the in-memory version map and both files are touched by one thread at a time.
 */
package com.lanraro.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object FileTransferCache {
    /**
     * Newest version written per slot, where a slot is the files-directory path plus owner; it
     * lives only in memory and starts empty after a process restart.
     */
    private val versions = mutableMapOf<String, Long>()

    private fun file(context: Context) = AtomicFile(File(context.filesDir, "file-cards.enc"))

    @Synchronized
    fun save(
        context: Context,
        owner: String,
        key: String,
        items: List<TransferItem>,
        version: Long = System.nanoTime()
    ) {
        val slot = "${context.filesDir.path}:$owner"
        // Drops a write older than the one already stored: with 200 recorded, a save at 150
        // returns at once, while a save at 200 still goes ahead because the test is strict.
        if ((versions[slot] ?: Long.MIN_VALUE) > version) return
        val array = JSONArray()
        items.forEach {
            array.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("size", it.size)
                    .put("chunks", it.chunks)
                    .put("key", it.key)
                    .put("expires", it.expires)
                    .put("kept", it.kept)
                    .put("shareExpires", it.shareExpires)
                    .put("incomingState", it.incomingState)
                    .put("shared", it.shared)
                    .put("created", it.created)
                    .put("chunkHashes", it.chunkHashes?.let(::JSONArray))
                    .put("receivedOn", it.receivedOn)
                    .put("receivedAt", it.receivedAt)
                    .put("search", it.search?.json())
                    .put("destinations", it.destinations?.let(::JSONArray))
                    .put("incomingFrom", it.incomingFrom)
                    .put("deliveryNote", it.deliveryNote)
            )
        }
        // The label includes the owner and must match the one load passes, or opening the file
        // fails.
        val bytes = VaultCrypto.seal(array.toString().toByteArray(), key, "file-cards:$owner")
            .toByteArray()
        val target = file(context)
        val stream = target.startWrite()
        try {
            stream.write(bytes)
            target.finishWrite(stream)
            // The version is recorded only after finishWrite returns, so a failed write never
            // blocks a later retry with the same version.
            versions[slot] = version
        } catch (e: Exception) {
            // Discards the partial new file so the previous contents survive, then rethrows so the
            // caller sees the failure.
            target.failWrite(stream)
            throw e
        }
    }

    @Synchronized
    fun load(context: Context, owner: String, key: String): List<TransferItem> = try {
        val array = JSONArray(
            String(
                VaultCrypto.open(String(file(context).readFully()), key, "file-cards:$owner")
            )
        )
        List(array.length()) { index ->
            val value = array.getJSONObject(index)
            // Arguments are positional, so their order must follow the TransferItem constructor,
            // which differs from the key order used in save.
            TransferItem(
                value.getString("id"),
                value.getString("name"),
                value.getLong("size"),
                value.getInt("chunks"),
                value.getString("key"),
                value.getLong("expires"),
                value.getBoolean("shared"),
                value.optLong("created"),
                value.optJSONArray("chunkHashes")
                    ?.let { hashes -> List(hashes.length(), hashes::getString) },
                value.optString("receivedOn").takeIf(String::isNotEmpty),
                value.optLong("receivedAt"),
                value.optJSONObject("search")?.let {
                    TransferSearch(it.getString("text"), it.getString("status"))
                },
                value.optJSONArray("destinations")
                    ?.let { destinations -> List(destinations.length(), destinations::getString) },
                value.optString("incomingFrom").takeIf(String::isNotEmpty),
                value.optString("deliveryNote").takeIf(String::isNotEmpty),
                value.optBoolean("kept"),
                value.optLong("shareExpires"),
                value.optString("incomingState").takeIf(String::isNotEmpty)
            )
        }.filter { it.expires > System.currentTimeMillis() }
    } catch (e: Exception) {
        emptyList()
    }

    private fun queue(context: Context) = AtomicFile(File(context.filesDir, "file-upload-queue.enc"))

    /**
     * Unlike save, this has no version check, so the last call to finish always wins.
     */
    @Synchronized
    fun saveQueue(context: Context, owner: String, key: String, rows: JSONArray) {
        val bytes = VaultCrypto.seal(rows.toString().toByteArray(), key, "file-upload-queue:$owner")
            .toByteArray()
        val target = queue(context)
        val stream = target.startWrite()
        try {
            stream.write(bytes)
            target.finishWrite(stream)
        } catch (e: Exception) {
            target.failWrite(stream)
            throw e
        }
    }

    @Synchronized
    fun loadQueue(context: Context, owner: String, key: String): JSONArray = try {
        JSONArray(
            String(
                VaultCrypto.open(
                    String(queue(context).readFully()),
                    key,
                    "file-upload-queue:$owner"
                )
            )
        )
    } catch (e: Exception) {
        // Any read, decrypt or parse failure gives an empty queue.
        JSONArray()
    }

    /**
     * The version map is not reset, so a later save carrying a version older than the recorded one
     * is still skipped.
     */
    @Synchronized fun clear(context: Context) { file(context).delete(); queue(context).delete() }
}
