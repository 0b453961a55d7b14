package com.lanraro.app

import org.json.JSONObject

/** One entry of the delta log: the store's settings in full, and the clips changed or removed. */
internal class SnapshotDelta(
    val cursor: Long,
    val deviceID: String,
    val paused: Boolean,
    val pairing: Pairing?,
    val lastSynced: Double?,
    val revisions: Map<String, Long>,
    val pending: List<JSONObject>,
    val upserts: List<Clip>,
    val removes: List<String>,
)
