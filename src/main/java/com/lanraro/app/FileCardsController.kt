/*
 * Manages file cards for the signed-in account: one active upload plus a queue of waiting uploads,
 * kept across restarts through FileTransferCache, and the list of remote items fetched through
 * FileTransferClient. Network and file work runs on two single-thread executors, and each result
 * comes back to the main thread through ui(), which drops it once the activity is finishing or
 * destroyed. A generation counter is captured by every background job and compared on return, so
 * bumping it in refresh, runTransfer, cancel or close makes earlier results ignored. runTransfer
 * allows one operation at a time through the busy flag, and its final step starts the next queued
 * upload. PICK and SAVE are the request codes for the document picker and the save dialog;
 * saveResult handles the SAVE result.
 */
package com.lanraro.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * changed is invoked after every state change that should redraw cards; openClipboard is invoked
 * whenever an upload starts or a file is queued.
 */
class FileCardsController(
    private val activity: Activity,
    private val store: ClipboardStore,
    private val account: UserAccount,
    private val changed: () -> Unit,
    private val openClipboard: () -> Unit
) {
    /**
     * Replaced wholesale by cache loads and list results, never edited in place.
     */
    var items: List<TransferItem> = emptyList(); private set
    /**
     * Runs transfers and save copies in order; refreshIO is separate so a list refresh does not
     * wait behind a long upload.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val refreshIO = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because it is assigned on the io thread and cancelled from the main thread.
     */
    @Volatile private var client: FileTransferClient? = null
    private var busy = false
    private var refreshing = false
    private var activeFile: String? = null
    /**
     * Every background job captures this value and discards its result if it has changed since the
     * job started.
     */
    private var generation = 0L
    /**
     * Identity the in-memory state belongs to; saveQueue refuses to write when the current
     * identity differs, and refresh resets all state when it changes.
     */
    private var owner = account.identity?.id
    private var verb = "Working"
    private var uploadName = "File"
    private var progress = 0
    private var progressLabel: TextView? = null
    private var progressBar: ProgressBar? = null
    /**
     * IDs already announced as incoming; Set.add returns false for repeats, so each incoming file
     * is toasted once per owner.
     */
    private val announced = mutableSetOf<String>()
    /**
     * Start time of the last refresh; a non-forced refresh within 30 seconds of it is skipped.
     */
    private var lastRefresh = 0L
    private data class Queued(val id: String, val uri: Uri, var name: String)
    private val queued = mutableListOf<Queued>()
    /**
     * Index -1 stands for the active upload and 0 upward for queued entries, the same numbering
     * pendingCard and pendingMatches accept; an active upload with two queued files gives [-1, 0,
     * 1].
     */
    val pendingIndices get() = (if (uploadUri != null) listOf(-1) else emptyList()) +
        queued.indices.toList()
    /**
     * Writes the active upload first and the queued files after it, the order init relies on when
     * restoring. Nothing is written without an identity, when that identity is not the owner, or
     * without a pairing key; a write failure only shows a toast.
     */
    private fun saveQueue() {
        val ownerId = account.identity?.id ?: return
        if (ownerId != owner) return
        val key = store.pairing?.key ?: return
        val array = org.json.JSONArray()
        uploadUri?.let {
            array.put(
                org.json.JSONObject().put("uri", it.toString()).put("name", uploadName)
                    .put("pendingId", pendingUploadID)
            )
        }
        queued.forEach {
            array.put(
                org.json.JSONObject().put("", it.id).put("uri", it.uri.toString())
                    .put("name", it.name)
            )
        }
        runCatching {
            FileTransferCache.saveQueue(activity, ownerId, key, array)
        }.onFailure { toast("Could not save the queue. Keep lanraRo open until transfers finish.") }
    }
    /**
     * Persists the queue, then starts the head of the queue only when no transfer is running and
     * the active upload slot is empty.
     */
    private fun nextUpload() {
        saveQueue()
        if (!busy && uploadUri == null && queued.isNotEmpty()) {
            upload(queued.removeAt(0).uri)
        }
    }
    /**
     * Wraps the pending name in a synthetic TransferItem that expires one day from now and is
     * dated now, so the same FileCardSearch filters apply to pending cards; an index past the end
     * of the queue never matches.
     */
    fun pendingMatches(index: Int, query: String, kind: String, days: Int): Boolean {
        val name = if (index < 0) uploadName else queued.getOrNull(index)?.name ?: return false
        return FileCardSearch.matches(
            TransferItem("pending", name, 0, 0, "", System.currentTimeMillis() + 86_400_000,
                false, System.currentTimeMillis()),
            query, kind, days)
    }

    /**
     * Reservation ID reported by the client while uploading; it is persisted so a paused or
     * restarted upload can still be removed on the server.
     */
    private var pendingUploadID: String? = null
    /**
     * Downloaded temporary file and its display name, held between save() and saveResult.
     */
    private var pendingSave: Pair<File, String>? = null
    private var pendingSaveItem: TransferItem? = null
    private var pendingSaveOwner: String? = null
    private var uploadUri: Uri? = null
    /**
     * ID returned by a finished upload; the active upload is cleared only once a listing contains
     * this ID.
     */
    private var uploadedID: String? = null
    private var uploadError: String? = null
    val hasPending get() = uploadUri != null

    // Restores the saved queue; the first entry is the interrupted upload, the rest wait behind it.
    init {
        // A restored upload is marked paused rather than restarted, so it waits for Retry. A
        // missing pendingId reads as an empty string and becomes null, and queued entries without
        // a stored ID get a new UUID.
        val ownerId = account.identity?.id
        val key = store.pairing?.key
        if (ownerId != null && key != null) {
            val array = FileTransferCache.loadQueue(activity, ownerId, key)
            for (i in 0 until array.length()) {
                val entry = array.getJSONObject(i)
                val uri = Uri.parse(entry.getString("uri"))
                val name = entry.getString("name")
                if (i == 0) {
                    uploadUri = uri; uploadName = name
                    pendingUploadID = entry.optString("pendingId").ifEmpty { null }
                    uploadError = "Paused. Retry resumes uploaded chunks."
                } else queued.add(
                    Queued(entry.optString("", java.util.UUID.randomUUID().toString()), uri, name)
                )
            }
        }
    }

    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
    /**
     * Posts to the main looper and skips the action when the activity is finishing or destroyed,
     * so late background results after teardown have no effect.
     */
    private fun ui(action: () -> Unit) = main.post {
        if (!activity.isFinishing && !activity.isDestroyed) action()
    }
    private fun toast(message: String) =
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    /**
     * Blank names are ignored; renaming goes through runTransfer, so it waits its turn with other
     * transfers and reloads the list afterwards.
     */
    fun renameDevice() {
        val input = EditText(activity).apply { hint = "My Samsung" }
        AlertDialog.Builder(activity).setTitle("Name this device").setView(input)
            .setPositiveButton("Save") { _, _ ->
                val name = input.text.toString()
                if (name.isNotBlank()) {
                    runTransfer(null, "Renaming device…") { c, _ -> c.renameDevice(name) }
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Clears the previous render's progress views; addProgress registers new ones, so
     * updateProgress only touches views currently on screen.
     */
    fun beginRender() {
        progressBar = null
        progressLabel = null
    }

    /**
     * True only for a non-null expected ID that still matches the signed-in identity.
     */
    private fun validOwner(expected: String?) =
        account.identity?.id == expected && expected != null

    /**
     * An identity change first resets every per-owner field and bumps generation so in-flight
     * results are dropped. Refresh then stops when signed out, unpaired, already refreshing or
     * busy, and, unless forced, when the last refresh was under 30 seconds ago.
     */
    fun refresh(force: Boolean = false) {
        val current = account.identity?.id
        if (current != owner) {
            generation++
            client?.cancel()
            items = emptyList()
            announced.clear()
            uploadUri = null
            pendingUploadID = null
            queued.clear()
            busy = false
            owner = current
            lastRefresh = 0L
            changed()
        }
        if (current == null || store.pairing == null || refreshing || busy) return
        if (!force && System.currentTimeMillis() - lastRefresh < 30_000) return
        refreshing = true
        lastRefresh = System.currentTimeMillis()
        val pairingKey = store.pairing!!.key
        val generationAtStart = generation
        val ownerAtStart = current
        refreshIO.execute {
            // The cached list is shown only when nothing is displayed yet, giving something to
            // show while the network listing runs.
            val stale = FileTransferCache.load(activity.applicationContext, ownerAtStart, pairingKey)
            ui {
                if (generationAtStart == generation && validOwner(ownerAtStart) &&
                    items.isEmpty() && stale.isNotEmpty()) {
                    items = stale; changed()
                }
            }
            // This client is never stored in client, so cancel() cannot stop it; a stale result is
            // just discarded by the generation and owner checks.
            val result = runCatching { FileTransferClient(activity.applicationContext, account, store).list() }
            ui {
                // Cleared before the staleness check so a later refresh can start even when this
                // result is dropped.
                refreshing = false
                if (generationAtStart != generation || !validOwner(ownerAtStart)) return@ui
                result.onSuccess { listedItems ->
                    val incoming = listedItems.filter {
                        it.incomingFrom != null && it.incomingState != "saved"
                    }
                    val fresh = incoming.filter { announced.add(it.id) }
                    if (fresh.isNotEmpty()) {
                        toast("${fresh.size} incoming file${if (fresh.size == 1) "" else "s"} · Open Inbox to receive")
                    }
                    items = listedItems
                    // The upload is considered done only when the listing shows the uploaded ID;
                    // then the slot is cleared and the queue advances.
                    uploadedID?.let { sent ->
                        if (listedItems.any { it.id == sent }) {
                            uploadUri = null; uploadedID = null; pendingUploadID = null; nextUpload()
                        }
                    }
                    changed()
                }
            }
        }
    }

    fun pick() {
        activity.startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
            PICK
        )
    }
    /**
     * While a transfer runs, or while a different upload sits in the slot with an error, the URI
     * is queued instead of sent; the active URI or one already queued is refused. The queued name
     * comes from the provider's display name, then the last path segment, then "File".
     */
    fun upload(uri: Uri) {
        if (busy || (uploadUri != null && uploadUri != uri && uploadError != null)) {
            if (uri == uploadUri) { toast("This file is already in the queue"); return }
            if (queued.any { it.uri == uri }) { toast("This file is already in the queue"); return }
            val name = runCatching {
                activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "File"
            queued.add(Queued(java.util.UUID.randomUUID().toString(), uri, name))
            saveQueue(); openClipboard(); changed(); return
        }
        // URIs from the app's own ".files" authority are refused.
        if (uri.authority == activity.packageName + ".files") {
            toast("This file is already an lanraRo card")
            return
        }
        openClipboard()
        // Provisional name from the path; the provider's display name replaces it once the io
        // thread queries it.
        uploadUri = uri; uploadName = uri.lastPathSegment?.substringAfterLast('/') ?: "File"
        uploadError = null
        uploadedID = null
        pendingUploadID = null
        saveQueue()
        // Without an identity the upload stays in the slot with an error, so Retry can send it
        // after sign-in.
        if (account.identity == null) {
            uploadError = "Sign in through Settings to send this file"
            changed()
            return
        }
        // Runs on the io thread; each callback posts to the main thread and applies only if
        // generation is unchanged. The reservation ID is saved as soon as it arrives so a pause
        // keeps it.
        runTransfer(null, "Sending file…") { c, generationAtStart ->
            activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use {
                    if (it.moveToFirst()) {
                        val displayName = it.getString(0)
                        ui { if (generationAtStart == generation) { uploadName = displayName ?: "File"; saveQueue(); changed() } }
                    }
                }
            val id = c.upload(
                uri,
                { reserved -> ui { if (generationAtStart == generation) { pendingUploadID = reserved; saveQueue() } } },
                { fraction -> updateProgress(generationAtStart, fraction) })
            ui { if (generationAtStart == generation) { uploadedID = id; toast("File saved as a card") } }
        }
    }
    /**
     * Converts a 0–1 fraction to a whole percent by truncation, e.g. 0.437 becomes 43. During an
     * upload, 100 shows the finalizing text instead of a percentage.
     */
    private fun updateProgress(operationGeneration: Long, fraction: Double) = ui {
        if (operationGeneration != generation) return@ui
        progress = (fraction * 100).toInt()
        progressBar?.progress = progress
        progressLabel?.text = if (uploadUri != null && progress == 100) {
            "Finalizing file and indexing contents…"
        } else "${if (uploadUri != null) "Sending" else verb}${progress}%"
    }
    /**
     * Sets busy on the main thread before submitting work, so a second call is refused
     * immediately. Generation is checked before creating the client and again after publishing it,
     * so a cancel between those steps still cancels the new client. After the work, the list is
     * reloaded; the final step clears busy and advances the queue only if no cancel or owner
     * change happened, since those clear busy themselves.
     */
    private fun runTransfer(id: String?, progressVerb: String, work: (FileTransferClient, Long) -> Unit) {
        if (busy) { toast("A transfer is already in progress"); return }
        val identityID = account.identity?.id ?: run { toast("Sign in to use file cards"); return }
        busy = true; activeFile = id; progress = 0; verb = progressVerb.trimEnd(*charArrayOf())
        generation++; val operationGeneration = generation; changed()
        io.execute {
            try {
                if (operationGeneration != generation) return@execute
                val transferClient = FileTransferClient(activity.applicationContext, account, store)
                client = transferClient
                if (operationGeneration != generation) { transferClient.cancel(); return@execute }
                work(transferClient, operationGeneration)
                val refreshed = transferClient.list()
                ui {
                    if (operationGeneration != generation || !validOwner(identityID)) return@ui
                    items = refreshed
                    uploadedID?.let { sent ->
                        if (refreshed.any { it.id == sent }) {
                            uploadUri = null; uploadedID = null; pendingUploadID = null; saveQueue()
                        }
                    }
                    lastRefresh = System.currentTimeMillis()
                }
            } catch (error: Exception) {
                ui {
                    if (operationGeneration == generation && validOwner(identityID)) {
                        uploadError = when {
                            // With an uploaded ID already set, the failure came after the upload,
                            // so the file exists on the server.
                            uploadedID != null -> "File uploaded. Refresh to show its card."
                            error is SecurityException ->
                                "This file cannot be read from the clipboard. Share it to lanraRo or choose it with Files."
                            else -> error.message
                                ?: "Could not send file. Share it to lanraRo or choose it with Files."
                        }
                        // Set on the line above, so it is non-null here.
                        toast(uploadError!!)
                    }
                }
            } finally {
                ui {
                    if (operationGeneration == generation) {
                        busy = false; activeFile = null; client = null; changed(); nextUpload()
                    }
                }
            }
        }
    }
    /**
     * Bumps generation so in-flight callbacks are ignored, stops the client, marks any active
     * upload as paused, and persists the queue.
     */
    fun cancel() { generation++; client?.cancel(); client = null; busy = false; activeFile = null; if (uploadUri != null) uploadError = "Paused. Retry resumes uploaded chunks."; saveQueue(); changed() }

    private fun text(value: String, size: Float = 14f) = TextView(activity).apply {
        text = value; textSize = size; setTextColor(Color.rgb(35, 35, 44)); maxLines = 3
    }
    private fun button(value: String, action: () -> Unit) = Button(activity).apply {
        text = value; isAllCaps = false; textSize = 12f; setTextColor(Color.rgb(99, 91, 219))
        minWidth = 0; minimumWidth = 0
        setPadding(dp(8), 0, dp(8), 0)
        setOnClickListener { action() }
    }
    private fun shell() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(8))
        background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(18).toFloat() }
    }
    /**
     * The label and bar created here become the targets that updateProgress writes to.
     */
    private fun addProgress(card: LinearLayout, verb: String) {
        val label = text("$verb$progress%", 12f)
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progress = this@FileCardsController.progress
        }
        card.addView(label); card.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6)))
        progressLabel = label
        progressBar = bar
    }

    /**
     * A non-negative index builds a queued card whose Remove deletes by ID, so it removes the
     * right entry even after the list shifts; an index past the end yields an empty shell. The
     * default -1 builds the active upload card.
     */
    fun pendingCard(index: Int = -1): View {
        if (index >= 0) {
            val item = queued.getOrNull(index) ?: return shell()
            return shell().apply {
                addView(text("File · Queued", 12f))
                addView(text(item.name, 16f).apply { setTypeface(null, Typeface.BOLD) },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(text("Waiting for the current transfer", 12f))
                addView(button("Remove") { queued.removeAll { candidate -> candidate.id == item.id }; saveQueue(); changed() })
            }
        }
        return shell().apply {
        addView(text("File · ${when { uploadedID != null -> "Saved"; busy -> "Sending"; else -> "Not sent" }}", 12f))
        addView(text(uploadName, 16f).apply { setTypeface(null, Typeface.BOLD) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        if (busy) {
            addProgress(this, "Sending")
            addView(button("Pause") { cancel() })
        } else {
            addView(text(uploadError ?: "Not sent", 12f))
            addView(LinearLayout(activity).apply {
                // Before the upload finishes, Retry resends the same URI; after it finishes, the
                // button forces a refresh to pick up the card.
                addView(button(if (uploadedID == null) "Retry" else "Refresh") {
                    if (uploadedID == null) uploadUri?.let { upload(it) } else refresh(true)
                })
                addView(button(if (uploadedID != null) "Dismiss" else "Remove") {
                    // With a server reservation and no finished upload, Remove deletes the
                    // reservation first and clears the slot when that succeeds; runTransfer's
                    // final step then advances the queue. Otherwise the slot is cleared locally
                    // right away.
                    pendingUploadID?.let { reservation ->
                        if (uploadedID == null) {
                            runTransfer(reservation, "Discarding upload…") { c, operationGeneration ->
                                c.deleteByID(reservation)
                                ui {
                                    if (operationGeneration == generation) {
                                        uploadUri = null; pendingUploadID = null; saveQueue()
                                    }
                                }
                            }
                            return@button
                        }
                    }
                    uploadUri = null; pendingUploadID = null; saveQueue(); changed(); nextUpload()
                })
            })
        }
        }
    }
    /**
     * Builds a card for a listed item. The type label is the text after the last dot, uppercased
     * and cut to 12 characters, or DOCUMENT when there is no dot. Size uses 1,048,576 bytes per
     * MB, so 3,670,016 bytes shows "3.5 MB". The main button copies own files, previews received
     * ones, and otherwise receives the file.
     */
    fun card(item: TransferItem): View = shell().apply {
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text("File · ${item.name.substringAfterLast('.', "document").uppercase().take(12)}", 12f),
                LinearLayout.LayoutParams(0, dp(26), 1f))
            addView(text("", 20f))
        })
        addView(text(item.name, 16f).apply {
            setTypeface(null, Typeface.BOLD); contentDescription = "File: ${item.name}"
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(text(String.format(Locale.getDefault(), "%.1f MB · ", item.size / 1_048_576.0) +
            (if (item.shared) "Link active" else "Private"), 12f))
        // Only the card whose ID matches the running transfer shows live progress.
        if (busy && activeFile == item.id) addProgress(this, verb)
        else addView(text(item.deliverySummary, 12f))
        addView(text(item.search?.status ?: "Contents not indexed", 10f))
        addView(text(item.retentionSummary, 12f))
        if (item.linkSummary.isNotEmpty()) addView(text(item.linkSummary, 10f))
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(button(when {
                item.incomingFrom == null -> "Copy file"
                item.incomingState in listOf("saved", "downloaded") -> "Open preview"
                else -> "Receive file"
            }) {
                if (item.incomingFrom == null) copy(item)
                else if (item.incomingState in listOf("saved", "downloaded")) preview(item)
                else save(item)
            }, LinearLayout.LayoutParams(0, dp(42), 1f))
            addView(button("•••") { menu(item) }, LinearLayout.LayoutParams(dp(42), dp(42)))
        })
        setOnClickListener { copy(item) }
        setOnLongClickListener { menu(item); true }
    }
    /**
     * Downloads to a temporary file, stages it through TransferFileProvider, runs the action on
     * the main thread, and deletes the downloaded file whether or not staging succeeds.
     */
    private fun withFile(item: TransferItem, action: (Uri) -> Unit) = runTransfer(item.id, "Downloading…") { c, generationAtStart ->
        val file = c.download(item, true) { fraction -> updateProgress(generationAtStart, fraction) }
        try {
            val uri = TransferFileProvider.stage(activity.applicationContext, file, item.name)
            ui { if (generationAtStart == generation) runCatching { action(uri) }.onFailure { toast(it.message ?: "This app could not receive the file") } }
        } finally {
            file.delete()
        }
    }
    fun copy(item: TransferItem) = withFile(item) { uri ->
        activity.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newUri(activity.contentResolver, item.name, uri))
        toast("File copied. Paste in an app that accepts files, or use Share file.")
    }
    fun preview(item: TransferItem) = withFile(item) { uri ->
        activity.startActivity(Intent(activity, FilePreviewActivity::class.java).setData(uri)
            .putExtra("name", item.name).putExtra("owner", account.identity?.id))
    }
    /**
     * Labels and actions sit in one list of pairs, so the dialog's chosen index selects the
     * matching action directly; inserting the cancel entry at position 0 keeps them aligned.
     */
    fun menu(item: TransferItem) {
        val actions = mutableListOf<Pair<String, () -> Unit>>(
            "Preview" to { preview(item) },
            "Name this device…" to { renameDevice() },
            "Send to device…" to { destinations(item) },
            "Index contents for search" to { runTransfer(item.id, "Indexing contents…") { c, _ -> c.index(item) } },
            "Copy file" to { copy(item) },
            "Save file" to { save(item) },
            "Share file" to { withFile(item) { uri ->
                activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                    .setType(activity.contentResolver.getType(uri) ?: "application/octet-stream")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply {
                        clipData = ClipData.newUri(activity.contentResolver, item.name, uri)
                    }, "Share file"))
            } },
            (if (item.shared) "Replace sharing link" else "Share download link") to { share(item) })
        // Confirming flips the kept flag on the server through runTransfer.
        actions.add(item.retentionAction to {
            AlertDialog.Builder(activity).setTitle(item.retentionAction)
                .setMessage(if (item.kept) "This file will expire in seven days. Sharing-link expiry stays unchanged."
                    else "Keep until you delete it. Uses ${item.storageLabel} of your account storage. Sharing links still expire within seven days.")
                .setPositiveButton("Confirm") { _, _ ->
                    runTransfer(item.id, "Updating retention…") { c, _ -> c.setKept(item, !item.kept) }
                }.setNegativeButton("Cancel", null).show()
        })
        if (item.shared) actions.add("Revoke link" to { runTransfer(item.id, "Revoking…") { c, _ -> c.revoke(item); ui { toast("Link revoked. Saved copies cannot be recalled.") } } })
        actions.add("Delete file card" to {
            AlertDialog.Builder(activity).setTitle("Delete file transfer?")
                .setMessage("This also revokes its link and removes it from your other devices. Saved copies cannot be recalled.")
                .setPositiveButton("Delete") { _, _ -> runTransfer(item.id, "Deleting…") { c, _ -> c.delete(item) } }
                .setNegativeButton("Cancel", null).show()
        })
        // An active transfer on this card puts its cancel action first.
        if (busy && activeFile == item.id) actions.add(0, "Cancel transfer" to { cancel() })
        AlertDialog.Builder(activity).setTitle(item.name)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }.show()
    }
    /**
     * The owner is captured before loading, and the device picker rechecks it on selection because
     * the dialog can outlive a sign-out.
     */
    private fun destinations(item: TransferItem) {
        val owner = account.identity?.id
        runTransfer(item.id, "Loading devices…") { c, generationAtStart ->
            val targets = c.devices()
            ui {
                if (generationAtStart != generation || !validOwner(owner)) return@ui
                if (targets.isEmpty()) AlertDialog.Builder(activity).setTitle("Send to device")
                    .setMessage("Open Files in lanraRo on another signed-in device, then try again. Files appear when the device next checks in.")
                    .setPositiveButton("OK", null).show()
                else AlertDialog.Builder(activity).setTitle("Send to device")
                    .setItems(targets.map { "${it.name} · ${it.platform} · Last checked in ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it.seen))}" }.toTypedArray()) { _, position ->
                        if (!validOwner(owner)) return@setItems
                        runTransfer(item.id, "Sending…") { client, _ ->
                            client.send(item, targets[position])
                            ui { toast("Sent to ${targets[position].name}. Open lanraRo there and choose Receive.") }
                        }
                    }.setNegativeButton("Cancel", null).show()
            }
        }
    }
    /**
     * Holds at most one downloaded file awaiting a save location; an earlier one is deleted first.
     * Characters \ / : * ? " < > | in the suggested title become underscores, so "a:b?.txt"
     * becomes "a_b_.txt". A result that arrives after a generation change is deleted.
     */
    private fun save(item: TransferItem) = runTransfer(item.id, "Downloading…") { c, generationAtStart ->
        val file = c.download(item, true) { fraction -> updateProgress(generationAtStart, fraction) }
        ui {
            if (generationAtStart == generation) {
                pendingSave?.first?.delete()
                pendingSave = file to item.name
                pendingSaveItem = item
                pendingSaveOwner = account.identity?.id
                activity.startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, item.name.replace(Regex("""[\\/:*?"<>|]"""), "_")), SAVE)
            } else file.delete()
        }
    }
    /**
     * Offers the link either through a share chooser or as a clip marked sensitive through
     * ClipDescription.EXTRA_IS_SENSITIVE.
     */
    private fun share(item: TransferItem) = runTransfer(item.id, "Creating link…") { c, generationAtStart ->
        val url = c.share(item)
        ui {
            if (generationAtStart != generation) return@ui
            AlertDialog.Builder(activity).setTitle("Share download link")
                .setMessage("Anyone with this link can download until expiry or revocation. Replacing a link invalidates the old link.")
                .setPositiveButton("Share") { _, _ -> activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), "Share download link")) }
                .setNeutralButton("Copy") { _, _ -> activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(
                    ClipData.newPlainText("lanraRo file link", url).apply {
                        description.extras = PersistableBundle().apply {
                            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                        }
                    }) }
                .setNegativeButton("Close", null).show()
        }
    }
    /**
     * Pending save state is taken and cleared first, so a repeated result finds nothing. A
     * cancelled result, a missing URI or a changed owner deletes the held file. The copy opens the
     * target in "wt" mode to truncate it, reports the item as saved at 100, and forces a refresh;
     * the held file is deleted either way.
     */
    fun saveResult(resultCode: Int, data: Intent?) {
        val pending = pendingSave; val uri = data?.data; pendingSave = null
        val resultItem = pendingSaveItem; pendingSaveItem = null
        if (pending == null) return
        if (resultCode != Activity.RESULT_OK || uri == null || !validOwner(pendingSaveOwner)) { pending.first.delete(); return }
        io.execute {
            try {
                activity.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                    pending.first.inputStream().use { it.copyTo(output, 65536) }
                } ?: error("Could not save file")
                if (resultItem != null) FileTransferClient(activity.applicationContext, account, store).report(resultItem, "saved", 100)
                ui { toast("File saved"); refresh(true) }
            } catch (error: Exception) { ui { toast(error.message ?: "Could not save file") } }
            finally { pending.first.delete() }
        }
    }
    /**
     * Invalidates in-flight work, deletes any held save file, shuts down both executors and drops
     * pending main-thread posts; the executors cannot be restarted, so the controller is unusable
     * afterwards.
     */
    fun close() {
        generation++
        client?.cancel(); pendingSave?.first?.delete(); io.shutdownNow(); refreshIO.shutdownNow()
        main.removeCallbacksAndMessages(null); items = emptyList()
    }

    companion object {
        /**
         * Request codes the host passes back with activity results.
         */
        const val PICK = 7110
        const val SAVE = 7111
    }
}
