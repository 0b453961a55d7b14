/*
 * Holds one clipboard entry as an immutable record and converts it to and from a JSON object.
 * json() writes every field, with absent optional values as JSON null, and parse() reads the same
 * keys back, so a round trip returns an equal Clip. Timestamps are seconds stored as Double. The
 * computed properties derive the vault state and the display kind from the stored fields alone.
 */
package com.lanraro.app

import java.util.UUID
import org.json.JSONObject

/**
 * id, created and modified have defaults; the two timestamps each read the clock separately, so a
 * fresh clip's created and modified can differ by a millisecond or so.
 */
data class Clip(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val image: String? = null,
    val source: String,
    val created: Double = System.currentTimeMillis() / 1000.0,
    val modified: Double = System.currentTimeMillis() / 1000.0,
    val pinned: Boolean = false,
    val deleted: Boolean = false,
    val sourceBundleID: String? = null,
    val categoryID: String? = null,
    val recordType: String? = null,
    val title: String? = null,
    val indexedText: String? = null,
    val deviceName: String? = null,
    val deviceID: String? = null,
    val vaultBlob: String? = null,
    val vaultKey: String? = null,
    val keepForever: Boolean? = null,
) {
    /**
     * Exact, case-sensitive match; a null recordType is never a vault.
     */
    val isVault: Boolean get() = recordType == "vault"

    /** A live vault clip that lacks its encrypted blob or its key. */
    val hasIncompleteVaultEnvelope: Boolean
        get() = isVault && !deleted &&
            (vaultBlob.isNullOrEmpty() || vaultKey.isNullOrEmpty())

    val kind: String
        get() = when {
            image != null -> "Image"
            text.startsWith("https://") || text.startsWith("http://") -> "Link"
            else -> "Text"
        }

    // JSON form; missing optional values are written as JSON null

    fun json(): JSONObject = JSONObject().apply {
        put("id", id)
        put("text", text)
        put("image", image ?: JSONObject.NULL)
        // Writing JSON.NULL rather than omitting the key lets parse restore null instead of false
        // for keepForever.
        put("keepForever", keepForever ?: JSONObject.NULL)
        put("vaultBlob", vaultBlob ?: JSONObject.NULL)
        put("vaultKey", vaultKey ?: JSONObject.NULL)
        put("indexedText", indexedText ?: JSONObject.NULL)
        put("deviceName", deviceName ?: JSONObject.NULL)
        put("deviceID", deviceID ?: JSONObject.NULL)
        put("title", title ?: JSONObject.NULL)
        put("source", source)
        put("sourceBundleID", sourceBundleID ?: JSONObject.NULL)
        // Fractional seconds survive; for example, 1700000000.25 is written and read back
        // unchanged.
        put("created", created)
        put("modified", modified)
        put("pinned", pinned)
        put("deleted", deleted)
        put("categoryID", categoryID ?: JSONObject.NULL)
        put("recordType", recordType ?: JSONObject.NULL)
    }

    companion object {
        /**
         * id, text, source, created, modified, pinned and deleted are required, and a missing or
         * mistyped one throws JSONException. isNull is also true for an absent key, so JSON
         * without the optional keys parses with those fields set to null.
         */
        fun parse(j: JSONObject): Clip = Clip(
            id = j.getString("id"),
            text = j.getString("text"),
            image = if (j.isNull("image")) null else j.getString("image"),
            source = j.getString("source"),
            created = j.getDouble("created"),
            modified = j.getDouble("modified"),
            pinned = j.getBoolean("pinned"),
            deleted = j.getBoolean("deleted"),
            sourceBundleID = if (j.isNull("sourceBundleID")) null else j.getString("sourceBundleID"),
            categoryID = if (j.isNull("categoryID")) null else j.getString("categoryID"),
            recordType = if (j.isNull("recordType")) null else j.getString("recordType"),
            title = if (j.isNull("title")) null else j.getString("title"),
            indexedText = if (j.isNull("indexedText")) null else j.getString("indexedText"),
            deviceName = if (j.isNull("deviceName")) null else j.getString("deviceName"),
            deviceID = if (j.isNull("deviceID")) null else j.getString("deviceID"),
            vaultBlob = if (j.isNull("vaultBlob")) null else j.getString("vaultBlob"),
            vaultKey = if (j.isNull("vaultKey")) null else j.getString("vaultKey"),
            keepForever = if (j.isNull("keepForever")) null else j.getBoolean("keepForever"),
        )
    }
}
