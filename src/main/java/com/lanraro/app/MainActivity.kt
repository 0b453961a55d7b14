package com.lanraro.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.util.concurrent.Executors

/** The start screen: the clip history and the file cards, their shared filters, capture, the vault and settings. */
class MainActivity : Activity() {
    private lateinit var store: ClipboardStore
    private lateinit var account: UserAccount
    private lateinit var files: FileCardsController
    private lateinit var message: TextView
    private lateinit var search: EditText
    private lateinit var kind: Spinner
    private lateinit var days: Spinner
    private lateinit var category: Spinner
    private lateinit var list: LinearLayout
    /**
     * Rebuilt from the live clips on every render.
     */
    private val index = PreparedSearchIndex()
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var filesTab = false
    private var categoryLabels: List<String> = emptyList()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        store = ClipboardStore.get(this)
        account = UserAccount.get(this)
        // The second callback switches back to the clipboard tab.
        files = FileCardsController(this, store, account, { render() }, { filesTab = false; render() })
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 24, 20, 24)
        }
        setContentView(root)
        root.addView(TextView(this).apply { text = "lanraRo"; textSize = 24f })
        root.addView(LinearLayout(this).apply {
            addView(button("Clipboard") { filesTab = false; render() })
            addView(button("Files") { filesTab = true; files.refresh(true); render() })
            addView(button("Share collection") { startActivity(Intent(this@MainActivity, CollectionActivity::class.java)) })
            addView(button("Settings") { settings() })
        })
        message = TextView(this)
        root.addView(message)
        search = EditText(this).apply {
            // The hint shows the query syntax the search index accepts.
            hint = "Search: words, type:link, is:incoming, after:2026-01-31"
            isSingleLine = true
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                // Every keystroke re-renders.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = render()
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        root.addView(search)
        kind = spinner(KINDS)
        days = spinner(DAYS.map { if (it == 0) "Any time" else "$it days" })
        category = spinner(listOf("All", "Pinned"))
        root.addView(LinearLayout(this).apply { addView(kind); addView(days); addView(category) })
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // The launch intent may be a text share; onNewIntent covers shares while already open.
        shared(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        shared(intent)
    }

    override fun onResume() {
        super.onResume()
        files.refresh()
        render()
    }

    // The clipboard can be read only while the window has focus, which comes after onResume.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only saved text returns true. A copied file renders from the worker when done.
        if (hasFocus && capture()) render()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A picked file is uploaded as a file card.
        if (requestCode == FileCardsController.PICK && resultCode == RESULT_OK) data?.data?.let(files::upload)
        if (requestCode == FileCardsController.SAVE) files.saveResult(resultCode, data)
    }

    override fun onDestroy() {
        files.close()
        worker.shutdownNow()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun button(label: String, action: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        setOnClickListener { action() }
    }

    private fun spinner(values: List<String>) = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, values)
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = render()
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun say(text: String) {
        message.text = text
    }

    /**
     * Tombstones and category or device records are stored as clips but are never listed.
     */
    private fun live(clips: List<Clip> = store.clips()) = clips.filter { !it.deleted && it.recordType != "category" && it.recordType != "device" }

    // Capture

    private fun shared(intent: Intent) {
        if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            intent.getStringExtra(Intent.EXTRA_TEXT)?.let { captureText(it, "Shared") }
            // Clearing the action stops the same shared text being saved again when this intent is
            // handled again.
            intent.action = null
        }
    }

    /** True when a text was saved; a copied file is read on the worker, which renders when it is done. */
    private fun capture(): Boolean {
        val clip = getSystemService(ClipboardManager::class.java).primaryClip ?: return false
        // Clips another app marked sensitive are never captured.
        if (store.paused || clip.itemCount == 0 || clip.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true) return false
        val item = clip.getItemAt(0)
        val uri = item.uri
        // Only the first clip item is read.
        if (uri == null) return item.text?.let { captureText(it.toString(), "Clipboard") } == true
        // lastFile lives in the companion, so a copied URI is handled once per process even as
        // focus returns or the activity is recreated.
        if (uri != lastFile) {
            lastFile = uri
            worker.execute {
                val result = runCatching {
                    val image = FileTransferActivity.isImage(this, uri, clip.description.getMimeType(0))
                    if (image) FileTransferActivity.imageClip(this, uri, "Clipboard").also { new ->
                        if (live().maxByOrNull { it.created }?.image != new.image) store.save(new)
                    }
                    image
                }
                main.post {
                    if (isDestroyed) return@post
                    // Non-images go to the file cards on the main thread.
                    result.onSuccess { image -> if (!image) files.upload(uri) }.onFailure { say(it.message ?: "Could not read the copied file") }
                    render()
                }
            }
        }
        return false
    }

    private fun captureText(text: String, source: String): Boolean {
        if (store.paused || text.isBlank()) return false
        // Text that looks like a credential is refused with a notice.
        CredentialDetector.match(text)?.let { say("Not saved: this looks like a ${it.label}"); return false }
        // Copying the newest text again adds nothing.
        if (live().maxByOrNull { it.created }?.text == text) return false
        store.save(Clip(text = text, source = source, deviceName = store.deviceName, deviceID = store.deviceID))
        return true
    }

    // Lists

    private fun render() {
        // Listeners can fire before onCreate has built the list.
        if (!::list.isInitialized) return
        list.removeAllViews()
        val query = search.text.toString()
        // selectedItemPosition is -1 when nothing is selected; that falls back to the first entry.
        val kindValue = KINDS[kind.selectedItemPosition.coerceAtLeast(0)]
        val dayValue = DAYS[days.selectedItemPosition.coerceAtLeast(0)]
        category.visibility = if (filesTab) View.GONE else View.VISIBLE
        files.beginRender()
        if (filesTab) {
            list.addView(button("Add file") { files.pick() })
            val shown = files.items.filter { FileCardSearch.matches(it, query, kindValue, dayValue) }
            shown.forEach { list.addView(files.card(it)) }
            if (shown.isEmpty()) list.addView(TextView(this).apply { text = if (account.identity == null) "Sign in through Settings to use file cards" else "No files match" })
            return
        }
        files.pendingIndices.filter { files.pendingMatches(it, query, kindValue, dayValue) }.forEach { list.addView(files.pendingCard(it)) }
        val clips = store.clips()
        val categories = clips.filter { it.recordType == "category" && !it.deleted }
        val labels = listOf("All", "Pinned") + categories.map { it.title ?: "Category" }
        // The adapter is replaced only when the labels change, so the chosen category is kept on
        // ordinary renders.
        if (labels != categoryLabels) {
            categoryLabels = labels
            category.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        }
        // Position 0 is All, 1 Pinned, 2 and up the categories in order. getOrNull gives null for
        // 0 and 1.
        val position = category.selectedItemPosition
        val byID = live(clips).associateBy { it.id }
        index.replace(byID.values.map { clip ->
            SearchDocument(clip.id, clip.title ?: "", clip.text, clip.source,
                categories.firstOrNull { it.id == clip.categoryID }?.title ?: "", clip.deviceName ?: "",
                clip.indexedText ?: "", clip.kind, clip.created, clip.pinned, clip.categoryID,
                clip.deviceID != null && clip.deviceID != store.deviceID)
        })
        val found = index.search(SearchQuery(query, kindValue, dayValue, position == 1, categories.getOrNull(position - 2)?.id))
        found.mapNotNull(byID::get).forEach { clip ->
            list.addView(TextView(this).apply {
                val preview = when {
                    clip.isVault -> "Locked in vault"
                    clip.image != null -> clip.indexedText ?: "Image"
                    else -> clip.text
                }
                text = "${clip.kind}${if (clip.pinned) " · Pinned" else ""} · ${clip.deviceName ?: clip.source}\n$preview"
                textSize = 16f
                maxLines = 4
                setPadding(0, 16, 0, 16)
                setOnClickListener { menu(clip) }
            })
        }
        if (found.isEmpty()) list.addView(TextView(this).apply { text = if (query.isBlank()) "Copy something to start your history" else "No clips match this search" })
    }

    // Clip menu and vault

    private fun copy(data: ClipData, sensitive: Boolean = false) {
        // The sensitive flag asks the system not to show the clip's content in its previews.
        if (sensitive) data.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        getSystemService(ClipboardManager::class.java).setPrimaryClip(data)
        say("Copied")
    }

    private fun menu(clip: Clip) {
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        ClipQuickAction.values().forEach { action ->
            action.text(clip)?.let { text -> actions += action.label to { copy(ClipData.newPlainText("lanraRo", text)) } }
        }
        if (clip.image != null) actions += "Copy image" to {
            // The image is offered by URI built from the clip id, not as bytes.
            copy(ClipData.newUri(contentResolver, "Image", Uri.parse("content://$packageName.images/${clip.id}")))
        }
        actions += (if (clip.pinned) "Unpin" else "Pin") to { store.save(clip.copy(pinned = !clip.pinned)); render() }
        if (clip.isVault) actions += "Open" to { openVault(clip) }
        else actions += "Lock in vault" to {
            ask("Lock in vault", "Recovery key", "Lock") { key -> store.save(LockedClipCrypto.seal(clip, key)); say("Clip locked with your recovery key"); render() }
        }
        actions += "Delete" to { store.delete(clip); render() }
        AlertDialog.Builder(this).setTitle(clip.kind)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }.show()
    }

    private fun openVault(clip: Clip) {
        // Checked before asking for the key, since no key can open an incomplete envelope.
        if (clip.hasIncompleteVaultEnvelope) {
            say("This vault item is incomplete on this device. Sync again or open it where it was locked.")
            return
        }
        ask("Open vault item", "Recovery key", "Open") { key ->
            val opened = runCatching { LockedClipCrypto.open(clip, key) }.getOrElse { say("Wrong recovery key"); return@ask }
            val image = opened.image
            AlertDialog.Builder(this).setTitle("Vault item").setMessage(if (image != null) "Image" else opened.text)
                .setPositiveButton("Copy") { _, _ ->
                    copy(if (image != null) ClipData.newUri(contentResolver, "Image", ImageProvider.vaultCopy(this, decode64(image)))
                        else ClipData.newPlainText("lanraRo", opened.text), sensitive = true)
                }
                .setNegativeButton("Close", null).show()
        }
    }

    /** Asks for one value; an empty one is a harmless mistake that changes nothing. */
    private fun ask(title: String, hint: String, action: String, secret: Boolean = true, done: (String) -> Unit) {
        val input = EditText(this).apply {
            this.hint = hint
            if (secret) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this).setTitle(title).setView(input)
            .setPositiveButton(action) { _, _ ->
                val value = input.text.toString().trim()
                if (value.isEmpty()) say("Enter the ${hint.lowercase()} first") else done(value)
            }
            .setNegativeButton("Cancel", null).show()
    }

    // Settings

    private fun background(done: String, work: () -> Unit) = worker.execute {
        // Failures become the shown message. Files and list refresh either way.
        val result = runCatching(work)
        main.post {
            if (isDestroyed) return@post
            say(result.exceptionOrNull()?.let { it.message ?: "Something went wrong. Try again." } ?: done)
            files.refresh(true)
            render()
        }
    }

    private fun settings() {
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        if (account.identity == null) actions += "Sign in" to { signIn() }
        else {
            actions += "Sign out (${account.identity?.email})" to { account.signOut(); files.refresh(); render() }
            actions += "Show pairing code" to { pairingCode() }
            actions += "Enter another device's pairing code" to {
                ask("Join a library", "Pairing code", "Join", secret = false) { code ->
                    val pairing = runCatching { Pairing.parse(code) }.getOrElse { say("That is not a pairing code"); return@ask }
                    // Setting the pairing resets sync state and queues every local clip before the
                    // sync runs.
                    store.pairing = pairing
                    background("Joined the library") { store.sync() }
                }
            }
            actions += "Name this device" to { files.renameDevice() }
            actions += "Delete account" to { deleteAccount() }
        }
        actions += (if (store.paused) "Resume history" else "Pause history") to {
            store.paused = !store.paused
            say(if (store.paused) "History is paused" else "History is on")
        }
        AlertDialog.Builder(this).setTitle("Settings")
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }.show()
    }

    private fun signIn() {
        val email = EditText(this).apply { hint = "E-mail" }
        val password = EditText(this).apply { hint = "Password"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        AlertDialog.Builder(this).setTitle("Sign in")
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(email); addView(password) })
            .setPositiveButton("Sign in") { _, _ ->
                if (email.text.isBlank() || password.text.isEmpty()) say("Enter your e-mail and password")
                else {
                    val address = email.text.toString()
                    val secret = password.text.toString()
                    // A failed sync after signing in is ignored, so sign-in still reports success.
                    background("Signed in") { account.signIn(address, secret); runCatching { store.sync() } }
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun pairingCode() {
        // Without a pairing there is no code to show.
        val code = store.pairing?.code() ?: return say("Sign in to start a library")
        AlertDialog.Builder(this).setTitle("Pairing code")
            .setMessage("Enter this code on your other devices to share this library.\n\n$code")
            .setPositiveButton("Copy") { _, _ -> copy(ClipData.newPlainText("lanraRo pairing code", code), sensitive = true) }
            .setNegativeButton("Close", null).show()
    }

    private fun deleteAccount() {
        val typed = EditText(this).apply { hint = "Type DELETE" }
        val password = EditText(this).apply { hint = "Password"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        // Stays disabled until confirmDeleteAccountRefresh enables it.
        val confirm = Button(this).apply { text = "Delete account"; isEnabled = false }
        val watcher = ConfirmDeleteAccountWatcher(confirm, typed, password)
        typed.addTextChangedListener(watcher)
        password.addTextChangedListener(watcher)
        val dialog = AlertDialog.Builder(this).setTitle("Delete account")
            .setMessage("Deletes your account, revokes every file transfer and wipes this device's history.")
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(typed); addView(password); addView(confirm) })
            .setNegativeButton("Cancel", null).show()
        confirm.setOnClickListener {
            // The dialog closes before the request starts; the result arrives as a message.
            dialog.dismiss()
            val secret = password.text.toString()
            background("Account deleted") { account.deleteAccount(secret) }
        }
    }

    companion object {
        private val KINDS = listOf("All", "Text", "Link", "Image", "File")
        /**
         * 0 means no day limit.
         */
        private val DAYS = listOf(0, 1, 7, 30)
        private var lastFile: Uri? = null
    }
}

/** Enables the delete-account button only when DELETE is typed and a password is given. */
fun confirmDeleteAccountRefresh(confirm: Button, typed: EditText, password: EditText) {
    // Case-sensitive exact match; the password must have a non-space character.
    confirm.isEnabled = typed.text.toString() == "DELETE" && password.text.isNotBlank()
}
