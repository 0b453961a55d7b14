package com.lanraro.app

/** One clip as the search index sees it; [created] is epoch seconds. */
internal data class SearchDocument(
    val key: String,
    val title: String,
    val text: String,
    val source: String,
    val category: String,
    val device: String,
    val ocr: String,
    val kind: String,
    val created: Double,
    val pinned: Boolean,
    val categoryID: String?,
    val incoming: Boolean,
)
