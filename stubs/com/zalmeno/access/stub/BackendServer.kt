// Stand-in for the app's backend (not available here), for runs and tests: an in-memory HTTP server
// on 127.0.0.1 serving the paths and JSON fields that AppInterface and AppWebservice use, plus
// plain pages for the web views. Point the app at it with System.setProperty("api.url", start()).
package com.zalmeno.access.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Accounts are keyed by the Google id token that stands for them. Every call except sign-in, token
 * refresh, the upload PUT and the web pages needs a live access token. quotaLimit may be changed
 * while running; reset() brings the server back to its starting accounts.
 */
class BackendServer(
    @Volatile var quotaLimit: Long = 100,
    accounts: List<Account> = emptyList(),
    private val port: Int = 0,
    private val tokenLifetimeMillis: Long = 90L * 24 * 60 * 60 * 1000
) {
    data class Account(
        val idToken: String,
        val name: String = idToken,
        val isOnboarded: Boolean = true,
        val isOnWaitList: Boolean = false,
        val colorScheme: String = "light",
        val environment: String = "production"
    )

    data class TokenPair(val token: String, val expires: String, val refreshToken: String)

    class Upload(val id: String, val idToken: String, val contentType: String, val bytes: ByteArray)

    data class StoredObject(
        val id: String,
        val idToken: String,
        val type: String,
        val content: String?,
        val url: String?,
        val uploadId: String?,
        val tags: List<String>,
        val note: String,
        val source: String?,
        val shareId: String?
    )

    data class Request(val method: String, val uri: String, val headers: Map<String, String>, val body: String)

    private class Session(val idToken: String, val refreshToken: String, val expiresAt: Long)
    private class Reply(val status: Int, val contentType: String, val body: ByteArray)

    private val lock = Any()
    private val startAccounts = accounts.toList()
    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Session>()
    private val uploadGrants = mutableMapOf<String, Pair<String, String>>()
    private val issued = mutableListOf<TokenPair>()
    private val uploads = mutableMapOf<String, Upload>()
    private val objects = mutableListOf<StoredObject>()
    private val requests = mutableListOf<Request>()
    private var server: HttpServer? = null

    /** "http://127.0.0.1:<port>", without a trailing slash: the value for the api.url property. */
    var baseUrl: String = ""
        private set

    init {
        reset()
    }

    fun start(): String {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        httpServer.createContext("/") { handle(it) }
        httpServer.start()
        server = httpServer
        baseUrl = "http://127.0.0.1:${httpServer.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun reset() = synchronized(lock) {
        accounts.clear()
        startAccounts.forEach { accounts[it.idToken] = it }
        sessions.clear()
        uploadGrants.clear()
        uploads.clear()
        issued.clear()
        objects.clear()
        requests.clear()
    }

    /** Adds the account or replaces the one with the same id token. */
    fun putAccount(account: Account) = synchronized(lock) { accounts[account.idToken] = account }

    fun account(idToken: String): Account? = synchronized(lock) { accounts[idToken] }

    /** Seeds a signed-in user: makes the account when new, then issues a token pair as sign-in does. */
    fun signIn(idToken: String, onboarded: Boolean = true): TokenPair = synchronized(lock) {
        issue(accounts.getOrPut(idToken) { Account(idToken, isOnboarded = onboarded) })
    }

    fun isTokenValid(token: String): Boolean = synchronized(lock) { sessionAccount(token) != null }

    fun issuedTokens(): List<TokenPair> = synchronized(lock) { issued.toList() }

    fun objects(): List<StoredObject> = synchronized(lock) { objects.toList() }

    fun uploads(): List<Upload> = synchronized(lock) { uploads.values.toList() }

    fun requests(): List<Request> = synchronized(lock) { requests.toList() }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes()
            synchronized(lock) {
                val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(", ") }
                requests += Request(exchange.requestMethod, exchange.requestURI.toString(), headers, String(body))
                route(exchange.requestMethod, exchange.requestURI.rawPath, exchange.requestURI.rawQuery, exchange.requestHeaders, body)
            }
        } catch (e: Exception) {
            problem(500, e.toString())
        }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun route(method: String, path: String, query: String?, headers: Headers, body: ByteArray): Reply {
        val bearer = headers.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
        if (method == "GET" && (path == "/cards" || path.startsWith("/cards/") || path == "/settings" || path == "/onboarding")) {
            return Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$path</title></head><body><h1>$path</h1></body></html>".toByteArray())
        }
        if (method == "POST" && path == "/google/signin") return googleSignIn(form(body))
        if (method == "POST" && path == "/oauth/token") return refresh(form(body))
        if (method == "PUT" && path.startsWith("/uploads/")) return putUpload(path.removePrefix("/uploads/"), bearer, headers.getFirst("Content-Type"), body)

        val account = bearer?.let { sessionAccount(it) } ?: return problem(401, "The access token is missing, unknown or expired.")
        val saved = objects.filter { it.idToken == account.idToken }
        return when ("$method $path") {
            "GET /account.json" -> json(200, buildJsonObject {
                put("name", account.name)
                put("colorScheme", account.colorScheme)
                put("environment", account.environment)
            })
            "GET /native/views.json" -> json(200, buildJsonObject {
                putJsonObject("onboard") {
                    put("url", "$baseUrl/onboarding")
                    put("active", !account.isOnboarded)
                }
                putJsonObject("main") { put("url", "$baseUrl/cards") }
            })
            "GET /account/quota.json" -> json(200, buildJsonObject {
                put("count", saved.size)
                put("limit", quotaLimit)
            })
            "GET /native/views/sharing-limit-hit.json" -> json(200, buildJsonObject {
                putJsonObject("resources") {
                    put("title", "You have reached your limit")
                    put("subtitle", "You have saved ${saved.size} of $quotaLimit items. Remove some to save more.")
                }
            })
            "POST /uploads/authorize" -> {
                val uploadId = newId()
                val uploadToken = newId()
                uploadGrants[uploadToken] = uploadId to account.idToken
                json(200, buildJsonObject {
                    put("url", "$baseUrl/uploads/$uploadId")
                    put("token", uploadToken)
                })
            }
            "POST /objects" -> saveObject(account, body)
            "GET /tags/manual" -> tags(saved, "")
            "GET /tags/suggest" -> tags(saved, form(query.orEmpty().toByteArray())["q"].orEmpty())
            else -> problem(404, "No endpoint $method $path.")
        }
    }

    private fun googleSignIn(form: Map<String, String>): Reply {
        val idToken = form["id_token"].orEmpty()
        if (idToken.isEmpty()) return problem(400, "The Google id token is missing.")
        val account = accounts[idToken]
            ?: if (form["createAccount"] == "true") Account(idToken, isOnboarded = false).also { accounts[idToken] = it }
            else return problem(400, "There is no account for this Google account. Register to create one.")
        return authToken(account, issue(account))
    }

    private fun refresh(form: Map<String, String>): Reply {
        if (form["grant_type"] != "refresh_token") return problem(400, "Unsupported grant_type.")
        val refreshToken = form["refresh_token"].orEmpty()
        val session = sessions.values.firstOrNull { it.refreshToken == refreshToken }
        val account = session?.let { accounts[it.idToken] }
            ?: return problem(400, "The refresh token is unknown or was already used.")
        // The pair the refresh token belongs to is replaced, so its access token stops working.
        sessions.values.remove(session)
        return authToken(account, issue(account))
    }

    private fun putUpload(uploadId: String, bearer: String?, contentType: String?, body: ByteArray): Reply {
        val grant = uploadGrants[bearer.orEmpty()]
        if (grant == null || grant.first != uploadId) return problem(401, "The upload token is not valid for this upload.")
        if (body.isEmpty()) return problem(400, "The upload is empty.")
        uploadGrants.remove(bearer)
        uploads[uploadId] = Upload(uploadId, grant.second, contentType ?: "application/octet-stream", body)
        return json(200, buildJsonObject { put("id", uploadId) })
    }

    private fun saveObject(account: Account, body: ByteArray): Reply {
        val request = try {
            Json.parseToJsonElement(String(body)) as JsonObject
        } catch (e: Exception) {
            return problem(400, "The body is not a JSON object.")
        }
        val type = request.text("type") ?: return problem(400, "The object type is missing.")
        val share = request["share"] as? JsonObject ?: request["shareExt"] as? JsonObject
        val shareId = share?.text("id")
        if (shareId != null && objects.any { it.shareId == shareId }) return problem(409, "This share was already saved.")
        val uploadId = request.text("uploadId")
        if (uploadId != null) {
            if (uploads[uploadId]?.idToken != account.idToken) return problem(400, "There is no upload $uploadId.")
        } else if (request.text("content").isNullOrBlank() && request.text("url").isNullOrBlank()) {
            return problem(400, "The object has neither content nor url.")
        }
        val tags = (request["tags"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty) }.distinct()
        val note = (request["note"] as? JsonObject)?.text("markdown").orEmpty()
        val stored = StoredObject(newId(), account.idToken, type, request.text("content"), request.text("url"), uploadId,
            tags, note, request.text("source") ?: share?.text("source"), shareId)
        objects += stored
        return json(201, buildJsonObject {
            put("type", stored.type)
            put("id", stored.id)
        })
    }

    /** The account's tags starting with the prefix, most used first. */
    private fun tags(saved: List<StoredObject>, prefix: String): Reply {
        val counts = saved.flatMap { it.tags }.groupingBy { it }.eachCount()
            .filterKeys { it.startsWith(prefix, true) }.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        return json(200, buildJsonArray {
            counts.forEach { (name, count) ->
                addJsonObject {
                    put("name", name)
                    put("count", count)
                }
            }
        })
    }

    private fun issue(account: Account): TokenPair {
        val expiresAt = System.currentTimeMillis() + tokenLifetimeMillis
        val expiryFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'", Locale.US)
        expiryFormat.timeZone = TimeZone.getTimeZone("UTC")
        val pair = TokenPair(newId(), expiryFormat.format(Date(expiresAt)), newId())
        sessions[pair.token] = Session(account.idToken, pair.refreshToken, expiresAt)
        issued += pair
        return pair
    }

    private fun sessionAccount(token: String): Account? =
        sessions[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let { accounts[it.idToken] }

    private fun authToken(account: Account, pair: TokenPair) = json(200, buildJsonObject {
        put("token", pair.token)
        put("expires", pair.expires)
        put("refreshToken", pair.refreshToken)
        putJsonObject("user") {
            put("isOnWaitList", account.isOnWaitList)
            put("isOnboarded", account.isOnboarded)
        }
    })

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun form(body: ByteArray): Map<String, String> = String(body).split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }

    private fun newId() = UUID.randomUUID().toString().replace("-", "")

    private fun json(status: Int, element: JsonElement) = Reply(status, "application/json; charset=utf-8", element.toString().toByteArray())

    private fun problem(status: Int, detail: String) = Reply(status, "application/problem+json", buildJsonObject {
        put("type", "about:blank")
        put("status", status)
        put("detail", detail)
    }.toString().toByteArray())
}
