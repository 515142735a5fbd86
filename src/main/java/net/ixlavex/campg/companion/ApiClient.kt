/*
 * Sends blocking HTTP requests to the companion sync server and maps the JSON replies into sync
 * types. Every public method goes through json or call, which build the URL from server.api plus a
 * relative path and attach the bearer token unless auth is false. Non-2xx statuses and I/O
 * failures surface as ApiException, with status 0 when no HTTP status was obtained. The batch
 * methods blobsHas and push split their input into chunks and merge the per-request results.
 */
package net.ixlavex.campg.companion

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

import net.ixlavex.campg.companion.core.ApiException
import net.ixlavex.campg.companion.core.PushResult
import net.ixlavex.campg.companion.core.RemoteEntity
import net.ixlavex.campg.companion.core.ServerUrl
import net.ixlavex.campg.companion.core.SyncApi
import net.ixlavex.campg.companion.core.Wire

import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin, blocking HTTP client for the companion sync endpoints. All calls must run on a background
 * thread.
 */
class ApiClient(private val server: ServerUrl, private val token: String? = null) : SyncApi {

    /**
     * Returns the raw response body. With auth=false the Authorization header is omitted even when
     * a token is set, as claimPair needs before any token exists.
     */
    private fun call(
        method: String,
        path: String,
        body: ByteArray? = null,
        contentType: String = "application/json",
        auth: Boolean = true,
    ): String {
        // Any failure while parsing the URL or opening the connection becomes ApiException with
        // status 0.
        val conn = try {
            (URL(server.api + path).openConnection() as HttpURLConnection)
        } catch (e: Exception) {
            throw ApiException(0, "Bad server address")
        }
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            if (auth && token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", "application/json")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType)
                // Streams the body with its exact byte count instead of buffering it in memory
                // first.
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }
            val status = conn.responseCode
            // errorStream can be null, so the text falls back to an empty string.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // Uses the server's JSON "error" field when present. Otherwise, for example with a
                // plain-text 503 body, the message becomes "Server answered 503".
                val msg = try { JSONObject(text).optString("error", "") } catch (_: Exception) { "" }
                throw ApiException(status, msg.ifEmpty { "Server answered $status" })
            }
            return text
        } catch (e: ApiException) {
            throw e
        } catch (e: IOException) {
            throw ApiException(0, "The server cannot be reached (${e.javaClass.simpleName})")
        } finally {
            // Runs on success and on every failure path.
            conn.disconnect()
        }
    }

    private fun json(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject {
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
        val text = call(method, path, bytes, "application/json", auth)
        // An empty body parses as an empty object, so opt* lookups yield defaults while get*
        // lookups throw JSONException.
        return JSONObject(text.ifEmpty { "{}" })
    }

    /** Redeem a pairing code; returns the new token and the account username. */
    fun claimPair(code: String, deviceLabel: String): SignedIn {
        val r = json("POST", "auth/pair/claim", JSONObject().put("code", code).put("device", deviceLabel), auth = false)
        return SignedIn(token = r.getString("token"), username = r.getJSONObject("user").getString("username"))
    }

    /** Validate the stored token; returns the account username or throws [ApiException]. */
    fun me(): String = json("GET", "me").getJSONObject("user").getString("username")

    /** Server-side logout. */
    fun logout() {
        json("POST", "auth/logout", JSONObject())
    }

    // ---- SyncApi -----------------------------------------------------------------------------

    override fun blobsHas(hashes: List<String>): Set<String> {
        val out = HashSet<String>()
        // For example, 1200 hashes become three requests of 500, 500 and 200. A reply without
        // "have" is skipped.
        for (chunk in hashes.chunked(500)) {
            val arr = json("POST", "blobs/has", JSONObject().put("hashes", JSONArray(chunk)))
                .optJSONArray("have") ?: continue
            for (i in 0 until arr.length()) out.add(arr.getString(i))
        }
        return out
    }

    override fun putBlob(hash: String, bytes: ByteArray) {
        call("PUT", "blob/$hash", bytes, "application/octet-stream")
    }

    override fun push(items: List<JSONObject>): List<PushResult> {
        val results = ArrayList<PushResult>()
        // Sends at most 100 items per request. A reply lacking "results" adds nothing, so the
        // returned list can be shorter than items.
        for (chunk in items.chunked(100)) {
            val ndjson = Wire.pushBody(chunk).toByteArray(Charsets.UTF_8)
            val text = call("POST", "push", ndjson)
            val arr = JSONObject(text).optJSONArray("results") ?: continue
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                results.add(PushResult(
                    uid = r.getString("uid"),
                    status = r.getString("status"),
                    seq = r.optLong("seq"),
                ))
            }
        }
        return results
    }

    override fun get(uids: List<String>): List<RemoteEntity> {
        // Sends all uids in one request. A reply without "entities" gives an empty list.
        val arr = json("POST", "get", JSONObject().put("uids", JSONArray(uids))).optJSONArray("entities")
            ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            RemoteEntity(
                uid = e.getString("uid"),
                seq = e.optLong("seq"),
                deleted = e.optBoolean("deleted"),
                payload = e.optJSONObject("payload"),
            )
        }
    }
}
