/*
 * Keeps an incremental text index over SearchDocument values and answers SearchQuery lookups with
 * document keys in newest-first order. replace compares the incoming list with the stored Prepared
 * entries by key and rebuilds only new or changed documents. Each rebuilt document's three-byte
 * grams go into postings, or its ordinal goes into fallback when it has too many grams or the
 * global budget is spent. search intersects postings to find candidate documents, then walks
 * ordered applying filters and per-token checks, with a fuzzy second pass. Both operations call
 * active between steps, so an interrupted thread aborts with CancellationException.
 */
package com.lanraro.app

import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

internal class PreparedSearchIndex {
    private val docs = linkedMapOf<String, Prepared>()
    private var ordered: List<String> = emptyList()
    /**
     * Maps a packed gram to the ordinals of indexed documents containing it; an entry is dropped
     * once its set becomes empty.
     */
    private val postings = linkedMapOf<Int, MutableSet<Int>>()
    /**
     * Ordinals in this set are added to every token's candidate set, so gram narrowing never
     * excludes these documents.
     */
    private val fallback = linkedSetOf<Int>()
    /**
     * Ordinals are never reused; a changed document keeps its existing ordinal.
     */
    private var next = 0
    var preparations = 0
        private set
    /**
     * Total posting entries across indexed documents, checked against the 250,000 budget.
     */
    private var count = 0

    fun replace(values: List<SearchDocument>) {
        val keys = values.map { it.key }.toHashSet()
        // Documents whose keys are absent from the new list lose their postings or fallback entry
        // before being dropped.
        docs.keys.filterNot(keys::contains).forEach { remove(docs.remove(it)!!) }
        // Starts true when the sizes differ, so removals alone still rebuild the order.
        var changed = ordered.size != values.size
        for (document in values) {
            active()
            val old = docs[document.key]
            // A document equal to its stored raw value is skipped and keeps its entries.
            if (old?.raw == document) continue
            val ordinal = old?.ordinal ?: next++
            val text = ClipSearch.normalized(listOf(document.title, document.text, document.source, document.category, document.device, document.ocr).joinToString("\n"))
            // Only the leading part of the text is split into words; grams and substring matching use the whole text.
            val words = """[^\p{L}\p{N}]+""".toRegex().split(text.take(32_768)).filter { it.isNotEmpty() && it.length <= 33 }.distinct().groupBy { it.length }
            // More than 1,024 distinct grams yields null, which sends the document to fallback.
            val grams = grams(text, 1_024)
            // The old entry is removed only after the new one is fully prepared, so a cancellation
            // before this point leaves it intact.
            active()
            old?.let { remove(it) }
            // Documents with too many grams, or past the global posting budget, are always scanned.
            val budget = grams != null && count + grams.size <= 250_000
            if (budget) {
                grams.forEach { postings.getOrPut(it) { hashSetOf() }.add(ordinal) }
                count += grams.size
            } else {
                fallback += ordinal
            }
            // Grams are kept only when indexed, so remove knows whether to undo postings or the
            // fallback entry.
            docs[document.key] = Prepared(document, ordinal, text, ClipSearch.normalized(document.source), ClipSearch.normalized(document.category), ClipSearch.normalized(document.device), words, grams.takeIf { budget })
            preparations++
            changed = true
        }
        active()
        // Ties on created are broken by key, so the order is stable.
        if (changed || ordered.toSet() != keys) ordered = values.sortedWith(compareByDescending<SearchDocument> { it.created }.thenBy { it.key }).map { it.key }
    }

    fun search(query: SearchQuery, now: Double = System.currentTimeMillis() / 1000.0): List<String> {
        active()
        val text = ClipSearch.normalized(query.text)
        val tokens = """\s+""".toRegex().split(text).filter { it.isNotEmpty() }
        val known = setOf("type", "app", "category", "device", "is", "after", "before")
        // After and before dates become the start of that day in the system zone as epoch seconds.
        // An unparseable date has no entry, so its filter never matches.
        val dates = tokens.mapNotNull { token -> val p = token.split(':', limit = 2); if (p.size == 2 && p[0] in setOf("after", "before")) runCatching { token to LocalDate.parse(p[1]).atStartOfDay(ZoneId.systemDefault()).toEpochSecond().toDouble() }.getOrNull() else null }.toMap()
        var candidates: MutableSet<Int>? = null
        for (token in tokens) {
            val p = token.split(':', limit = 2)
            if (p.size == 2 && p[0] in known) continue
            val bytes = token.toByteArray(Charsets.UTF_8)
            // Tokens under 3 UTF-8 bytes have no grams and cannot narrow the candidates.
            if (bytes.size < 3) continue
            // Sets are sorted smallest first so the intersection starts small; a gram with no
            // postings empties the result apart from fallback.
            val list = grams(token)!!.map { postings[it].orEmpty() }.sortedBy { it.size }
            val current = list.firstOrNull().orEmpty().toMutableSet().apply { list.drop(1).forEach { retainAll(it) }; addAll(fallback) }
            // Stays null when no token narrowed, which lets every document through the candidate
            // check.
            if (candidates == null) candidates = current else candidates.retainAll(current)
        }
        // The first pass uses the gram candidates only; the second pass scans everything and allows one-edit matches.
        for (fuzzy in listOf(false, true)) {
            val filtered = mutableListOf<String>()
            for (key in ordered) {
                active()
                val p = docs[key] ?: continue
                val d = p.raw
                // For example, days = 7 keeps documents created at or after now − 604,800 seconds;
                // pinnedOnly is ignored whenever categoryID is set.
                if ((fuzzy || candidates == null || candidates.contains(p.ordinal)) && (query.kind == "All" || d.kind == query.kind) && (query.days <= 0 || d.created >= now - query.days * 86_400.0) && (!query.pinnedOnly || query.categoryID != null || d.pinned) && (query.categoryID == null || d.categoryID == query.categoryID)) {
                    var matched = true
                    for (token in tokens) {
                        val parts = token.split(':', limit = 2)
                        if (parts.size == 2 && parts[0] in known) {
                            matched = when (parts[0]) {
                                "type" -> ClipSearch.normalized(d.kind) == parts[1]
                                "app" -> parts[1] in p.source
                                "category" -> parts[1] in p.category
                                "device" -> parts[1] in p.device
                                "is" -> parts[1] == "incoming" && d.incoming
                                "after" -> dates[token]?.let { d.created >= it } == true
                                "before" -> dates[token]?.let { d.created < it } == true
                                else -> false
                            }
                            if (!matched) break
                            continue
                        }
                        val words = p.words[token.length]
                        // A token matches as a whole word of the same length or as any substring
                        // of the normalized text.
                        if (words?.contains(token) == true || token in p.text) continue
                        // For example, a fuzzy "hello" is compared against stored words of lengths
                        // 4, 5 and 6.
                        if (!fuzzy || d.kind == "File" || token.length !in 4 until 33 || !((token.length - 1..token.length + 1).any { length -> p.words[length].orEmpty().any { candidate -> active(); ClipSearch.oneEditApart(token, candidate) } })) { matched = false; break }
                    }
                    if (matched) filtered += key
                }
            }
            // Exact results win; otherwise the fuzzy pass result is returned, even when empty.
            if (filtered.isNotEmpty() || fuzzy) return filtered
        }
        return emptyList()
    }

    /**
     * Only undoes postings or the fallback entry; the caller updates docs.
     */
    private fun remove(value: Prepared) {
        val grams = value.grams
        if (grams != null) {
            grams.forEach { gram -> postings[gram]?.apply { remove(value.ordinal); if (isEmpty()) postings.remove(gram) } }
            count -= grams.size
        } else {
            fallback.remove(value.ordinal)
        }
    }

    private data class Prepared(val raw: SearchDocument, val ordinal: Int, val text: String, val source: String, val category: String, val device: String, val words: Map<Int, List<String>>, val grams: Set<Int>?)
    private fun active() = if (Thread.currentThread().isInterrupted) throw CancellationException() else Unit

    // Packs every run of three UTF-8 bytes into an int; gives null once more than limit distinct grams are found.
    private fun grams(text: String, limit: Int = Int.MAX_VALUE): Set<Int>? {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return buildSet {
            // A text of n bytes yields n − 2 windows, and none under 3 bytes.
            for (index in 0 until (bytes.size - 2).coerceAtLeast(0)) {
                if (index % 4_096 == 0) active()
                add((bytes[index].toInt() and 255 shl 16) or (bytes[index + 1].toInt() and 255 shl 8) or (bytes[index + 2].toInt() and 255))
                // Returns null from grams itself; search uses the default limit, so the non-null
                // assertion there holds.
                if (size > limit) return null
            }
        }
    }
}
