package com.lanraro.app

/**
 * Filtering for the Files tab with the same query syntax as the clip tab,
 * normalized by [ClipSearch]. Any `type:` term other than file matches
 * nothing here.
 */
object FileCardSearch {
    fun matches(item: TransferItem, query: String, kind: String, days: Int): Boolean {
        if (kind != "All" && kind != "File") return false
        if (days > 0 && item.created < System.currentTimeMillis() - days * 86_400_000L) return false
        val typeTerms = Regex("""(?i)\btype:(\w+)""")
            .findAll(query).map { ClipSearch.normalized(it.groupValues[1]) }.toList()
        if (typeTerms.any { it != "file" }) return false
        val terms = Regex("""\s+""").split(query)
        if (terms.any { it.equals("is:incoming", true) }) {
            if (item.incomingFrom == null) return false
        }

        val remaining = ClipSearch.normalized(
            query
                .replace(Regex("""(?i)\btype:file\b"""), "")
                .replace(Regex("""(?i)\bis:incoming\b"""), "")
                .trim()
        ).split(Regex(" "))

        return remaining.all { item.searchableText.contains(it) }
    }
}
