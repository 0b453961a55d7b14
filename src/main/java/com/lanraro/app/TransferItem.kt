package com.lanraro.app

import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** A file card: an end-to-end encrypted file on the transfer service. Times are epoch milliseconds. */
data class TransferItem(
    val id: String,
    val name: String,
    val size: Long,
    val chunks: Int,
    val key: String,
    val expires: Long,
    val shared: Boolean,
    val created: Long = 0,
    val chunkHashes: List<String>? = null,
    val receivedOn: String? = null,
    val receivedAt: Long = 0,
    val search: TransferSearch? = null,
    val destinations: List<String>? = null,
    val incomingFrom: String? = null,
    val deliveryNote: String? = null,
    val kept: Boolean = false,
    val shareExpires: Long = 0,
    val incomingState: String? = null,
) {
    /** The normalized name and indexed contents that query words are matched against. */
    val searchableText: String
        get() = ClipSearch.normalized(name + "\n" + (search?.text ?: ""))

    val deliverySummary: String
        get() = deliveryNote
            ?: receivedOn?.let { "Received on $it · ${date(receivedAt)}" }
            ?: "Encrypted file card"

    val retentionSummary: String
        get() = if (kept) "Kept until you delete it" else "Expires ${date(expires)}"

    val linkSummary: String
        get() = if (shared && shareExpires > 0) "Link expires ${date(shareExpires)}" else ""

    val retentionAction: String
        get() = if (kept) "Let this file expire" else "Keep this file"

    val storageLabel: String
        get() = String.format(Locale.getDefault(), "%.1f MB", size / 1_048_576.0)

    private fun date(millis: Long) =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))
}
