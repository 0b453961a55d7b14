// Replacement for the lanraRo servers, which cannot be had here: the account API (sign-in, tokens, deletion),
// the sync API (sealed clip records a library, push tokens a device) and the file-transfer API that
// FileTransferClient calls. A JDK HttpsServer on loopback with a key made at start by keytool; the state is
// kept in memory and every answer is computed from the requests. It sees only sealed text.
package com.lanraro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class LanraroServer private constructor(private val https: HttpsServer) {
    /** The base URL to give the app as its `lanraro.endpoint` setting. */
    val url: String get() = "https://localhost:${https.address.port}"

    fun stop() = https.stop(0)

    private class Failure(val status: Int, message: String) : Exception(message)
    private class Account(val id: String, val salt: ByteArray, val hash: ByteArray)
    private class Session(val owner: String, val expires: Long)
    private class Record(val sealed: String, val revision: Long)
    private class Transfer(val owner: String, val size: Long, val metadata: String, val wrappedKey: String, chunks: Int) {
        val reserved = System.currentTimeMillis()
        val parts = arrayOfNulls<ByteArray>(chunks)
        var completed = false
        var created = 0L
        var expires = 0L
        var kept = false
        var shareToken: String? = null
        var shareExpires = 0L
        var searchMetadata: String? = null
        val deliveries = JSONArray()
        val states = JSONArray()
    }
    private class Collection(val owner: String, var token: String?)

    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val libraries = mutableMapOf<String, MutableMap<String, Record>>()
    private val pushTokens = mutableMapOf<String, String>()
    private val transfers = linkedMapOf<String, Transfer>()
    private val devices = mutableMapOf<String, MutableMap<String, JSONObject>>()
    private val collections = mutableMapOf<String, Collection>()
    private var revision = 0L

    private fun handle(exchange: HttpExchange) {
        val (status, bytes) = try {
            val body = exchange.requestBody.readBytes()
            val path = exchange.requestURI.path.removePrefix("/api/").trimEnd('/').split('/')
            val answer = synchronized(this) {
                route(exchange.requestMethod, path, exchange.requestURI.query, body, exchange.requestHeaders.getFirst("Authorization"))
            }
            200 to (answer as? ByteArray ?: answer.toString().toByteArray())
        } catch (failure: Failure) {
            failure.status to JSONObject().put("error", failure.message).toString().toByteArray()
        } catch (error: Exception) {
            400 to JSONObject().put("error", error.message ?: "Bad request").toString().toByteArray()
        }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, query: String?, body: ByteArray, authorization: String?): Any {
        val json = if (body.isEmpty() || path.getOrNull(2) == "chunks") JSONObject() else JSONObject(body.decodeToString())
        val now = System.currentTimeMillis()
        when (path.first()) {
            "account" -> when (path.getOrNull(1)) {
                "sign-in" -> {
                    val email = json.getString("email").trim().lowercase()
                    val password = json.getString("password")
                    if (!email.contains('@') || password.isEmpty()) throw Failure(400, "Enter your e-mail and password")
                    val account = accounts.getOrPut(email) {
                        val salt = token().toByteArray()
                        Account(UUID.randomUUID().toString(), salt, hash(salt, password))
                    }
                    checkPassword(account, password)
                    return session(account.id).put("refresh", token().also { refreshTokens[it] = account.id })
                }
                "refresh" -> return session(refreshTokens[json.getString("refresh")] ?: throw Failure(401, "Sign in again"))
                "delete" -> {
                    val owner = owner(authorization)
                    val email = accounts.entries.first { it.value.id == owner }.key
                    checkPassword(accounts.getValue(email), json.getString("password"))
                    accounts.remove(email)
                    sessions.values.removeAll { it.owner == owner }
                    refreshTokens.values.removeAll { it == owner }
                    return JSONObject()
                }
            }
            "sync" -> {
                val owner = owner(authorization)
                if (path.getOrNull(1) == "push-tokens") {
                    pushTokens[json.getString("deviceID")] = "$owner:${json.getString("token")}"
                    return JSONObject()
                }
                val library = libraries.getOrPut(path[1]) { mutableMapOf() }
                if (method == "POST") {
                    val records = json.getJSONArray("records")
                    val revisions = JSONObject()
                    for (index in 0 until records.length()) {
                        val record = records.getJSONObject(index)
                        library[record.getString("id")] = Record(record.getString("sealed"), ++revision)
                        revisions.put(record.getString("id"), revision)
                    }
                    return JSONObject().put("revisions", revisions)
                }
                val after = query?.substringAfter("after=")?.toLong() ?: 0
                val newer = library.entries.filter { it.value.revision > after }.sortedBy { it.value.revision }
                return JSONObject().put("cursor", newer.maxOfOrNull { it.value.revision } ?: after)
                    .put("records", JSONArray(newer.map { JSONObject().put("id", it.key).put("sealed", it.value.sealed).put("revision", it.value.revision) }))
            }
            "transfers" -> return transfer(method, path.drop(1), json, body, owner(authorization), now)
        }
        throw Failure(404, "Not found")
    }

    private fun transfer(method: String, path: List<String>, json: JSONObject, body: ByteArray, owner: String, now: Long): Any {
        val week = 7 * 86_400_000L
        val mine = devices.getOrPut(owner) { mutableMapOf() }
        when {
            path.isEmpty() && method == "GET" -> return JSONObject().put("files", JSONArray(transfers.filter { (_, t) ->
                t.owner == owner && t.completed && t.expires > now
            }.map { (id, t) ->
                JSONObject().put("", id).put("wrappedKey", t.wrappedKey).put("metadata", t.metadata).put("size", t.size)
                    .put("chunks", t.parts.size).put("expires", t.expires).put("shared", if (t.shareToken != null) 1 else 0)
                    .put("created", t.created).put("kept", if (t.kept) 1 else 0).put("shareExpires", t.shareExpires)
                    .put("searchMetadata", t.searchMetadata ?: "").put("receipts", JSONArray())
                    .put("deliveries", t.deliveries).put("deliveryStates", t.states)
            }))
            path.isEmpty() && method == "POST" -> {
                val id = json.getString("")
                val existing = transfers[id]
                if (existing != null) {
                    if (existing.owner != owner) throw Failure(403, "This upload belongs to another account")
                    if (!existing.completed && now - existing.reserved > 86_400_000L) {
                        transfers.remove(id)
                        throw Failure(410, "The upload reservation expired")
                    }
                    return JSONObject().put("", id)
                }
                val size = json.getLong("size")
                val chunks = json.getInt("chunks")
                if (size !in 1..100L * 1024 * 1024 || chunks.toLong() != (size + CHUNK - 1) / CHUNK) throw Failure(400, "Invalid file size")
                transfers[id] = Transfer(owner, size, json.getString("metadata"), json.getString("wrappedKey"), chunks)
                return JSONObject().put("", id)
            }
            path.isEmpty() && method == "DELETE" -> {
                transfers.values.removeAll { it.owner == owner }
                collections.values.removeAll { it.owner == owner }
                devices.remove(owner)
                return JSONObject()
            }
            path[0] == "devices" -> {
                if (method == "POST") mine[json.getString("")] = JSONObject().put("metadata", json.getString("metadata")).put("seen", now)
                return JSONObject().put("devices", JSONArray(mine.map { (id, row) -> JSONObject(row.toString()).put("", id) }))
            }
            path[0] == "collections" -> {
                if (method == "POST") {
                    val files = json.getJSONArray("files")
                    for (index in 0 until files.length()) {
                        val file = transfers[files.getString(index)]
                        if (file == null || file.owner != owner || !file.completed) throw Failure(403, "Only your own files can be shared")
                    }
                    val token = token()
                    collections[json.getString("")] = Collection(owner, token)
                    return JSONObject().put("token", token).put("expires", now + week)
                }
                val collection = collections[path.getOrNull(1)]?.takeIf { it.owner == owner } ?: throw Failure(404, "Unknown collection")
                if (path.getOrNull(2) == "share") collection.token = null else collections.remove(path[1])
                return JSONObject()
            }
        }
        val id = path[0]
        val file = transfers[id]?.takeIf { it.owner == owner } ?: throw Failure(404, "Unknown file")
        when (path.getOrNull(1)) {
            null -> transfers.remove(id)
            "upload-status" -> return JSONObject().put("ready", file.completed)
                .put("received", JSONArray(file.parts.indices.filter { file.parts[it] != null }))
            "chunks" -> {
                val index = path[2].toInt()
                if (index !in file.parts.indices) throw Failure(404, "Unknown chunk")
                if (method == "GET") return file.parts[index]?.takeIf { file.completed } ?: throw Failure(404, "Unknown chunk")
                if (file.completed) throw Failure(409, "The upload is complete")
                if (body.size.toLong() != minOf(CHUNK, file.size - index * CHUNK) + 28) throw Failure(400, "Invalid chunk size")
                file.parts[index] = body
            }
            "complete" -> {
                if (file.parts.any { it == null }) throw Failure(409, "Upload every chunk first")
                if (!file.completed) {
                    file.completed = true
                    file.created = now
                    file.expires = now + week
                }
            }
            "search" -> file.searchMetadata = json.getString("metadata")
            "send" -> {
                if (json.getString("deviceId") !in mine) throw Failure(404, "Unknown device")
                file.deliveries.put(JSONObject().put("deviceId", json.getString("deviceId")).put("metadata", json.getString("metadata")).put("sentAt", now))
            }
            "delivery-state" -> file.states.put(JSONObject().put("deviceId", json.getString("deviceId")).put("metadata", json.getString("metadata")).put("updated", now))
            "share" -> {
                if (method == "DELETE") {
                    file.shareToken = null
                    file.shareExpires = 0
                } else {
                    file.shareToken = token()
                    file.shareExpires = minOf(now + week, file.expires)
                    return JSONObject().put("token", file.shareToken).put("expires", file.shareExpires)
                }
            }
            "retention" -> {
                file.kept = json.getBoolean("kept")
                file.expires = if (file.kept) Long.MAX_VALUE else now + week
            }
            else -> throw Failure(404, "Not found")
        }
        return JSONObject()
    }

    private fun owner(authorization: String?): String {
        val session = sessions[authorization?.removePrefix("Bearer ")]
        if (session == null || session.expires < System.currentTimeMillis()) throw Failure(401, "Sign in again")
        return session.owner
    }

    private fun session(owner: String) = JSONObject().put("id", owner)
        .put("access", token().also { sessions[it] = Session(owner, System.currentTimeMillis() + 3_600_000) })

    private fun checkPassword(account: Account, password: String) {
        if (!MessageDigest.isEqual(account.hash, hash(account.salt, password))) throw Failure(403, "Wrong password for this account")
    }

    private fun hash(salt: ByteArray, password: String) = MessageDigest.getInstance("SHA-256").digest(salt + password.toByteArray())

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

    companion object {
        private const val CHUNK = 4L * 1024 * 1024

        /** Starts on a free loopback port; HTTPS connections of this process trust its key from then on. */
        fun start(): LanraroServer {
            val folder = Files.createTempDirectory("lanraro-server").toFile()
            val keys = File(folder, "key.p12")
            val password = UUID.randomUUID().toString()
            val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
                "-alias", "lanraro", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.path, "-storepass", password)
                .redirectErrorStream(true).start()
            check(keytool.waitFor() == 0) { keytool.inputStream.readBytes().decodeToString() }
            val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, password.toCharArray()) } }
            folder.deleteRecursively()
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers,
                null
            )
            val https = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
            https.httpsConfigurator = HttpsConfigurator(ssl)
            https.executor = Executors.newCachedThreadPool()
            val server = LanraroServer(https)
            https.createContext("/api/", server::handle)
            https.start()
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
            return server
        }
    }
}
