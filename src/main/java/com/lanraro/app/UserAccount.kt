package com.lanraro.app

import android.content.Context
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/** The signed-in lanraRo account, kept in app-private storage, and its calls to the account API. */
class UserAccount private constructor(private val context: Context) {
    data class Identity(val id: String, val email: String)

    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    val identity: Identity?
        get() = prefs.getString("id", null)?.let { Identity(it, prefs.getString("email", null) ?: "") }

    /** Signs in, creating the account on first use; a device without a library starts a new one. */
    fun signIn(email: String, password: String) {
        val reply = call("/api/account/sign-in", JSONObject().put("email", email.trim()).put("password", password))
        prefs.edit().putString("id", reply.getString("id")).putString("email", email.trim())
            .putString("access", reply.getString("access")).putString("refresh", reply.getString("refresh")).commit()
        val store = ClipboardStore.get(context)
        if (store.pairing == null) store.pairing = Pairing(randomKey())
        SyncJob.scheduleRefresh(context)
    }

    fun signOut() {
        prefs.edit().clear().commit()
    }

    /** The access token of [owner]; [refresh] asks the server for a new one. */
    @Synchronized
    fun fileTransferAccess(owner: String, refresh: Boolean): String {
        check(owner == identity?.id) { "Sign in again to transfer files" }
        if (refresh) {
            val reply = call("/api/account/refresh", JSONObject().put("refresh", prefs.getString("refresh", "")))
            prefs.edit().putString("access", reply.getString("access")).commit()
        }
        return prefs.getString("access", null) ?: ""
    }

    /** A call with the access token; a refused token is refreshed once. */
    fun authorized(path: String, body: JSONObject? = null): JSONObject {
        val owner = identity?.id ?: error("Sign in through Settings")
        return try {
            call(path, body, fileTransferAccess(owner, false))
        } catch (expired: TransferHttpFailure) {
            if (expired.status != 401) throw expired
            call(path, body, fileTransferAccess(owner, true))
        }
    }

    /** The server checks the password; then every transfer is revoked, the account deleted and local data wiped. */
    fun deleteAccount(password: String) {
        val email = identity?.email ?: error("Sign in through Settings")
        val access = call("/api/account/sign-in", JSONObject().put("email", email).put("password", password)).getString("access")
        FileTransferClient.revokeAll(access)
        call("/api/account/delete", JSONObject().put("password", password), access)
        FileTransferCache.clear(context)
        ClipboardStore.get(context).wipe()
        signOut()
    }

    private fun call(path: String, body: JSONObject?, access: String? = null): JSONObject {
        val connection = URL(ProjectConfiguration.server + path).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            access?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().decodeToString() } ?: ""
            if (status !in 200..299) {
                throw TransferHttpFailure(status, runCatching { JSONObject(text).getString("error") }
                    .getOrDefault("The lanraRo server could not be reached. Try again."))
            }
            return JSONObject(text.ifEmpty { "{}" })
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private var instance: UserAccount? = null

        @Synchronized
        fun get(context: Context): UserAccount = instance?.takeIf { it.context === context.applicationContext }
            ?: UserAccount(context.applicationContext).also { instance = it }
    }
}
