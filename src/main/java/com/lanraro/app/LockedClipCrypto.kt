/*
 * Locks and unlocks clips with two layers. seal draws a fresh random content key, encrypts the
 * clip's JSON with it, and then encrypts that key with the recovery key, leaving only id,
 * timestamps, deleted flag and a fixed source in plain form. open undoes both layers in reverse
 * order. Both labels carry the clip id, so a blob only opens under its own id.
 */
package com.lanraro.app

import org.json.JSONObject

object LockedClipCrypto {
    fun seal(clip: Clip, recoveryKey: String): Clip {
        val contentKey = randomKey()
        // Any existing vault fields are cleared before the clip is serialized, so a locked payload
        // never nests an older blob or key.
        val payload = clip.copy(
            vaultBlob = null,
            vaultKey = null
        ).json().toString().toByteArray()
        return Clip(
            id = clip.id,
            text = "",
            source = "lanraRo",
            created = clip.created,
            modified = clip.modified,
            deleted = clip.deleted,
            recordType = "vault",
            vaultBlob = VaultCrypto.seal(payload, contentKey, "vault-content:${clip.id}"),
            vaultKey = VaultCrypto.seal(
                contentKey.toByteArray(),
                recoveryKey,
                "vault-key:${clip.id}"
            )
        )
    }

    fun open(clip: Clip, recoveryKey: String): Clip {
        // Only live vault records can be opened; anything else throws IllegalArgumentException.
        require(clip.isVault && !clip.deleted)
        val contentKey = String(
            VaultCrypto.open(requireNotNull(clip.vaultKey), recoveryKey, "vault-key:${clip.id}")
        )
        val locked = String(
            VaultCrypto.open(requireNotNull(clip.vaultBlob), contentKey, "vault-content:${clip.id}")
        )
        val opened = Clip.parse(JSONObject(locked))
        // Rejects a payload whose inner id differs from the outer record.
        require(opened.id == clip.id)
        return opened.copy(recordType = "vault")
    }
}
