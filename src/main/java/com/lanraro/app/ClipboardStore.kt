package com.lanraro.app

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The clip history of this device: an encrypted snapshot plus an append-only delta log
 * (SnapshotStorage), synced through the server sealed under the pairing key.
 */
class ClipboardStore internal constructor(private val context: Context) {
    /**
     * The key is made once and written with commit() before anything is encrypted with it.
     * Snapshot and log can be read only with this key.
     */
    private val key = context.getSharedPreferences("clipboard-store", Context.MODE_PRIVATE).let { prefs ->
        SecretKeySpec(decode64(prefs.getString("key", null) ?: randomKey().also { prefs.edit().putString("key", it).commit() }), "AES")
    }
    private val file = AtomicFile(File(context.filesDir, "clips.snapshot"))
    private val log = File(context.filesDir, "clips.log")
    /**
     * The snapshot and every log delta are read with the same key. A fresh store gets a new random
     * device id.
     */
    private val snapshot = if (file.baseFile.exists()) SnapshotStorage.read(file, key)
        else StoredSnapshot().apply { deviceID = UUID.randomUUID().toString() }
    /**
     * entries takes the value replayLog returns; at 64, change() compacts.
     */
    private var entries = SnapshotStorage.replayLog(log, key, snapshot)

    init {
        // A first run writes its snapshot at once, so the new device id survives even if nothing
        // else changes.
        if (!file.baseFile.exists()) compact()
    }

    val deviceID: String get() = snapshot.deviceID

    /** The name the user gave this device, else the system's. */
    val deviceName: String
        get() = context.getSharedPreferences("device-label", Context.MODE_PRIVATE).getString("name", null)
            ?: Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)?.takeIf { it.isNotBlank() }
            ?: "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} phone"

    /** Setting another library starts its sync afresh and queues every local clip for it. */
    var pairing: Pairing?
        get() = synchronized(this) { snapshot.pairing }
        set(value) = change {
            snapshot.pairing = value
            // Cursor 0 and cleared revisions make the next sync pull the whole new library without
            // skipping any row. Every local clip is queued to be pushed into it.
            snapshot.cursor = 0
            snapshot.revisions.clear()
            snapshot.records.forEach { queue(it.id) }
        }

    /** History is paused: capture adds nothing. */
    var paused: Boolean
        get() = synchronized(this) { snapshot.paused }
        set(value) = change { snapshot.paused = value }

    fun clips(): List<Clip> = synchronized(this) { snapshot.records.toList() }

    /** Adds a clip, or replaces the one with its id. */
    fun save(clip: Clip) = change(listOf(clip)) {
        // Remove then append keeps at most one record per id, with the newest version last.
        snapshot.records.removeAll { it.id == clip.id }
        snapshot.records += clip
        queue(clip.id)
    }

    /** Leaves a tombstone, so the deletion reaches the other devices. */
    fun delete(clip: Clip) = save(clip.copy(deleted = true, modified = System.currentTimeMillis() / 1000.0))

    /**
     * Only one push-token request stays pending, with the latest token. A failed background sync
     * is ignored and the request stays queued for the next one.
     */
    fun registerPush(token: String) {
        change {
            snapshot.pending.removeAll { it.has("push") }
            snapshot.pending += JSONObject().put("push", token)
        }
        thread { runCatching { sync() } }
    }

    /** Pushes the pending changes, then pulls what the library has after the cursor. */
    fun sync() {
        val account = UserAccount.get(context)
        if (account.identity == null) return
        // The return leaves sync() when there is no pairing. Pending is copied under the lock so
        // the network calls run without holding it.
        val (pairing, pending) = synchronized(this) { (snapshot.pairing ?: return) to snapshot.pending.toList() }
        // The server path is the hex SHA-256 of the pairing key, not the key itself.
        val library = "/api/sync/" + MessageDigest.getInstance("SHA-256").digest(decode64(pairing.key))
            .joinToString("") { "%02x".format(it) } + "/records"
        val records = JSONArray()
        for (request in pending) {
            if (request.has("push")) {
                account.authorized("/api/sync/push-tokens", JSONObject().put("deviceID", deviceID).put("token", request.getString("push")))
            } else clips().firstOrNull { it.id == request.getString("clip") }?.let {
                val sealed = VaultCrypto.seal(it.json().toString().toByteArray(), pairing.key, "clip:${it.id}")
                records.put(JSONObject().put("id", it.id).put("sealed", sealed))
            }
        }
        // No push request is made when there is nothing to push.
        val pushed = if (records.length() == 0) JSONObject()
            else account.authorized(library, JSONObject().put("records", records)).getJSONObject("revisions")
        val pulled = account.authorized("$library?after=${synchronized(this) { snapshot.cursor }}")
        val rows = pulled.getJSONArray("records")
        val received = mutableListOf<Clip>()
        // received is filled inside the action, which runs before change() logs it, so the delta
        // carries the pulled clips.
        change(received) {
            // If the pairing changed during the network calls, these results belong to another
            // library and are dropped.
            if (snapshot.pairing != pairing) return@change
            // Only the requests taken at the start are removed; ones queued during the sync stay
            // pending.
            snapshot.pending.removeAll(pending)
            // Revisions from the push are stored before reading the rows, so this device's own
            // just-pushed records come back as already known and are skipped.
            pushed.keys().forEach { snapshot.revisions[it] = pushed.getLong(it) }
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                val id = row.getString("id")
                // A row at or below the known revision is skipped; an unknown id counts as
                // revision 0.
                if (row.getLong("revision") <= (snapshot.revisions[id] ?: 0)) continue
                val clip = Clip.parse(JSONObject(VaultCrypto.open(row.getString("sealed"), pairing.key, "clip:$id").decodeToString()))
                snapshot.records.removeAll { it.id == id }
                snapshot.records += clip
                snapshot.revisions[id] = row.getLong("revision")
                received += clip
            }
            // The cursor advances even when every row was skipped.
            snapshot.cursor = pulled.getLong("cursor")
            snapshot.lastSynced = System.currentTimeMillis() / 1000.0
        }
    }

    /** Forgets every clip, the library and the sync state; the device keeps its id. */
    fun wipe() = synchronized(this) {
        snapshot.records.clear()
        snapshot.pending.clear()
        snapshot.revisions.clear()
        snapshot.pairing = null
        snapshot.paused = false
        snapshot.cursor = 0
        snapshot.lastSynced = null
        // A fresh snapshot with the log deleted means no earlier delta is replayed over the wiped
        // state.
        compact()
    }

    private fun queue(id: String) {
        // One pending request per clip id; queueing again moves it to the end.
        snapshot.pending.removeAll { it.optString("clip") == id }
        snapshot.pending += JSONObject().put("clip", id)
    }

    private fun change(upserts: List<Clip> = emptyList(), action: () -> Unit) = synchronized(this) {
        action()
        // Every change logs the full sync state plus only the given clips as upserts.
        SnapshotStorage.appendDelta(log, key, SnapshotDelta(snapshot.cursor, snapshot.deviceID, snapshot.paused,
            snapshot.pairing, snapshot.lastSynced, snapshot.revisions, snapshot.pending, upserts, emptyList()))
        if (++entries >= 64) compact()
    }

    /** A new snapshot of the whole state starts a new log. */
    private fun compact() {
        // The snapshot is written before the log is deleted, so a crash between the two leaves the
        // log's changes in the new snapshot too.
        SnapshotStorage.write(file, key, snapshot)
        log.delete()
        entries = 0
    }

    companion object {
        private var instance: ClipboardStore? = null

        /** One store per process. */
        @Synchronized
        fun get(context: Context): ClipboardStore = instance?.takeIf { it.context === context.applicationContext }
            ?: ClipboardStore(context.applicationContext).also { instance = it }
    }
}
