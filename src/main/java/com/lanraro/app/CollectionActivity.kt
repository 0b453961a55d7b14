/*
 * Lets a signed-in user pick recent clipboard history items and stored files, then publish them as
 * an encrypted shared collection link that can be copied, shared or revoked. onCreate builds the
 * views and queues a load task on a single worker thread, and that task fills entries and creates
 * the client. Taps on the list update selected, and the create button queues an upload task that
 * checks the chosen clips again first. Every result goes back to the main thread through main, and
 * valid() drops it if the activity ended or the account or pairing changed.
 */
package com.lanraro.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import java.util.IdentityHashMap
import java.util.LinkedHashSet
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class CollectionActivity : Activity() {
    private lateinit var root: LinearLayout
    private lateinit var title: EditText
    private lateinit var status: TextView
    private lateinit var list: ListView
    private lateinit var create: Button
    private var client: FileTransferClient? = null
    private var owner: String? = null
    private var library: String? = null
    /**
     * Tasks run one at a time in the order they were queued, so the load that sets client always
     * runs before any create or revoke task.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by object identity, so each history entry object maps to the id of the clip it came
     * from. File entries are never added here.
     */
    private val sourceClips = IdentityHashMap<JSONObject, String>()
    private val entries = ArrayList<JSONObject>()
    /**
     * Holds list positions, not clip ids, kept in the order they were tapped.
     */
    private val selected = LinkedHashSet<Int>()
    /**
     * Blocks a second create tap while an upload is queued or running. It is set on the main
     * thread and cleared on the worker.
     */
    private var busy = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val account = UserAccount.get(this)
        val store = ClipboardStore.get(this)
        owner = account.identity?.id
        library = store.pairing?.key
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 24, 20, 24)
        }
        setContentView(root)
        root.addView(TextView(this).apply { text = "Share collection"; textSize = 24f })

        title = EditText(this).apply {
            setText("Shared collection")
            hint = "Collection title"
        }
        root.addView(title)
        status = TextView(this).apply { text = "Loading history and files. Vault items are excluded." }
        root.addView(status)
        list = ListView(this).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        root.addView(list, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        create = Button(this).apply {
            text = "Create encrypted link"
            isEnabled = false
        }
        root.addView(create)
        root.addView(Button(this).apply {
            text = "Done"
            setOnClickListener { finish() }
        })
        // Without a signed-in identity no listeners are attached and nothing loads, so create
        // stays disabled.
        if (owner == null) {
            status.text = "Sign in to share a collection"
            return
        }
        list.setOnItemClickListener { _, _, position, _ ->
            if (list.isItemChecked(position)) {
                // Caps the selection at 50. With 50 already chosen, tapping a 51st item unchecks
                // it again and the count stays at 50.
                if (selected.size >= 50) {
                    list.setItemChecked(position, false)
                    status.text = "Select up to 50 items"
                    return@setOnItemClickListener
                } else selected.add(position)
            } else selected.remove(position)
            status.text = "${selected.size} selected · Anyone with the link can view these items. " +
                "Up to 4 MB; expires within seven days."
        }
        create.setOnClickListener {
            if (busy || selected.isEmpty()) return@setOnClickListener
            busy = true
            create.isEnabled = false
            val items = JSONArray()
            // Sorting keeps the shared items in list order no matter the tap order. Tapping 7 and
            // then 2 yields items 2 and 7.
            selected.sorted().forEach { items.put(entries[it]) }
            val collectionTitle = title.text.toString().take(120)
            // mapNotNull drops file entries because they have no source clip, so only history
            // items are checked again.
            val selectedIds = selected.mapNotNull { sourceClips[entries[it]] }
            worker.execute {
                try {
                    // Checked again on the worker thread, because a clip may have moved to the
                    // vault or been deleted since the list was built.
                    val recordIds = ClipboardStore.get(this).clips()
                        .filter { !it.isVault && !it.deleted }.map { it.id }.toSet()
                    if (selectedIds.any { it !in recordIds }) {
                        throw IllegalStateException("A selected item is now protected or unavailable. " +
                                "Reopen the collection review.")
                    }
                    // Passes the client a callback that repeats the same eligibility check and
                    // throws if any selected clip no longer qualifies.
                    val link = checkNotNull(client).createCollection(collectionTitle, items) {
                        val current = ClipboardStore.get(this).clips()
                            .filter { !it.isVault && !it.deleted }.map { it.id }.toSet()
                        if (selectedIds.any { it !in current }) {
                            throw IllegalStateException("A selected item became protected or " +
                                    "unavailable. Review the collection again.")
                        }
                    }
                    // The activity may have finished, or the account or pairing changed, while the
                    // upload ran. valid() makes sure no views are touched then.
                    main.post {
                        if (valid()) {
                            showLink(link)
                            status.text = "Encrypted collection created. Original files and history are unchanged."
                        }
                    }
                } catch (error: Exception) {
                    main.post {
                        if (valid()) {
                            status.text = error.message
                            // Create is enabled again only after a failure. After a success the
                            // button is removed by showLink.
                            create.isEnabled = true
                        }
                    }
                } finally {
                    // Runs on success or failure alike, so a failed attempt can be retried.
                    busy = false
                }
            }
        }
        worker.execute {
            try {
                val ready = FileTransferClient(applicationContext, account, store)
                client = ready
                // Skips vault, deleted, category and device records, then keeps the first 200 in
                // store order. The title falls back to "Image" for images, otherwise to the text,
                // and is cut to 120 characters.
                val items = store.clips()
                    .filter { !it.isVault && !it.deleted && it.recordType != "category" && it.recordType != "device" }
                    .take(200).map { clip ->
                        JSONObject().put("kind", clip.kind.lowercase())
                            .put("title", (clip.title ?: if (clip.image != null) "Image" else clip.text)
                                .take(120))
                            .put(if (clip.image != null) "image" else "text",
                                if (clip.image != null) clip.image else clip.text)
                            // Remember the source clip so the selection can be rechecked before sharing
                            .also { sourceClips[it] = clip.id }
                    }.toMutableList()
                // Every listed file is added after the history items, with no cap, and carries its
                // id and key.
                ready.list().forEach { file ->
                    items.add(JSONObject().put("kind", "file").put("title", file.name)
                        .put("name", file.name).put("fileId", file.id).put("key", file.key))
                }
                main.post {
                    if (valid()) {
                        // entries is filled only here on the main thread, so its positions line up
                        // with the adapter rows.
                        entries.addAll(items)
                        list.adapter = ArrayAdapter(this,
                            android.R.layout.simple_list_item_multiple_choice,
                            items.map { "${it.optString("kind").replaceFirstChar { char -> char.uppercase() }} · " +
                                    it.optString("title") }
                        )
                        create.isEnabled = true
                        status.text = "Select from 200 recent history items and active files. Only selected " +
                            "items are shared; use the online clipboard for older history."
                    }
                }
            } catch (error: Exception) {
                main.post { if (valid()) status.text = error.message }
            }
        }
    }

    private fun valid(): Boolean {
        // Compares against the identity and pairing key captured in onCreate, so a sign-out or
        // re-pair makes every later callback do nothing.
        return !isDestroyed && !isFinishing && owner != null &&
            UserAccount.get(this).identity?.id == owner &&
            ClipboardStore.get(this).pairing?.key == library
    }

    /**
     * Replaces the list and create button with the expiry time, a read-only link field and copy,
     * share and revoke buttons.
     */
    private fun showLink(result: FileTransferClient.CollectionLink) {
        root.removeView(list)
        root.removeView(create)
        title.isEnabled = false
        root.addView(TextView(this).apply {
            text = "Expires ${DateFormat.getDateTimeInstance()
                .format(Date(result.expires))}"
        })
        root.addView(EditText(this).apply {
            setText(result.url)
            // Removing the key listener stops editing but keeps the text selectable for manual
            // copying.
            keyListener = null
            setTextIsSelectable(true)
        })
        root.addView(Button(this).apply {
            text = "Copy link"
            setOnClickListener {
                getSystemService(ClipboardManager::class.java).setPrimaryClip(
                    ClipData.newPlainText("lanraRo collection", result.url)
                    .apply { description.extras = PersistableBundle().apply {
                        // Flags the clip as sensitive so that system clipboard previews can hide
                        // the link.
                        putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                    } })
            }
        })
        root.addView(Button(this).apply {
            text = "Share link"
            setOnClickListener { startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, result.url), "Share collection")) }
        })
        root.addView(Button(this).apply {
            text = "Revoke link"
            setOnClickListener {
                // Disabled at once to stop repeated revokes, and enabled again only if revoking
                // fails.
                isEnabled = false
                worker.execute {
                    try {
                        checkNotNull(client).revokeCollection(result.id)
                        main.post {
                            if (!valid()) return@post
                            status.text = "Link revoked. Saved copies cannot be recalled."
                            // Finds the copy and share buttons by their labels and clears the link
                            // field by its URL prefix, so renaming the labels or changing the URL
                            // format would leave them active.
                            for (index in 0 until root.childCount) {
                                val view = root.getChildAt(index)
                                if (view is Button && view.text.toString() in listOf("Copy link", "Share link")) {
                                    view.isEnabled = false
                                }
                                if (view is EditText &&
                                    view.text.startsWith("https://files.example/collection/")) {
                                    view.setText("")
                                }
                            }
                        }
                    } catch (error: Exception) {
                        main.post {
                            if (!valid()) return@post
                            status.text = error.message; isEnabled = true
                        }
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Closes the screen if the account or pairing changed while it was in the background. A
        // screen opened while signed out stays open.
        if (owner != null && !(UserAccount.get(this).identity?.id == owner &&
                ClipboardStore.get(this).pairing?.key == library)) finish()
    }

    override fun onDestroy() {
        // shutdownNow interrupts any running task and drops queued ones. Removing pending
        // callbacks then keeps posted results from reaching destroyed views.
        client?.cancel()
        worker.shutdownNow()
        entries.clear()
        selected.clear()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
