package com.lanraro.app

/** The clip tab's search box and filters; [days] 0 means any time. */
internal data class SearchQuery(
    val text: String,
    val kind: String = "All",
    val days: Int = 0,
    val pinnedOnly: Boolean = false,
    val categoryID: String? = null,
)
