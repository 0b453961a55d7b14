package com.lanraro.app

import org.json.JSONObject

object LockedClipCrypto {
    fun seal(clip: Clip, recoveryKey: String): Clip {
        val contentKey = randomKey()
        val payload = clip.copy(
            source = null,
            vaultBlob = null,
            vaultKey = null
        ).json().toString().toByteArray()
        return Clip(
            id = clip.id,
            content = "",
            app = "lanraRo",
            created = clip.created,
            modified = clip.modified,
            isVault = true,
            deleted = clip.deleted,
            source = "vault",
            vaultBlob = VaultCrypto.seal(payload, contentKey, "vault-content:${clip.id}"),
            vaultKey = VaultCrypto.seal(
                contentKey.toByteArray(),
                recoveryKey,
                "vault-key:${clip.id}"
            )
        )
    }

    fun open(clip: Clip, recoveryKey: String): Clip {
        require(clip.isVault && !clip.deleted)
        val contentKey = String(
            VaultCrypto.open(requireNotNull(clip.vaultKey), recoveryKey, "vault-key:${clip.id}")
        )
        val locked = String(
            VaultCrypto.open(requireNotNull(clip.vaultBlob), contentKey, "vault-content:${clip.id}")
        )
        val opened = Clip.parse(JSONObject(locked))
        require(opened.id == clip.id)
        return opened.copy(isVault = true, source = "vault")
    }
}
