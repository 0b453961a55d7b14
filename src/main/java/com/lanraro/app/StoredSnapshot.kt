package com.lanraro.app

import org.json.JSONObject

/** The clipboard store's whole state, as SnapshotStorage writes and reads it. */
internal class StoredSnapshot {
    var cursor = 0L
    var deviceID = ""
    var paused = false
    var pairing: Pairing? = null
    var lastSynced: Double? = null
    val revisions = linkedMapOf<String, Long>()
    val records = mutableListOf<Clip>()
    val pending = mutableListOf<JSONObject>()
}
