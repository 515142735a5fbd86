// Stand-in for the sync server that ApiClient talks to, which can't be had here: pairing codes and
// bearer tokens, content-addressed blobs and entities with a server-wide seq, kept in memory and
// served under /api/ on 127.0.0.1. Start it with `main` (port from the first argument or the
// `port` property); tests start it in-process on a free port with SyncServer(0).start().
package net.ixlavex.campg.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request under /api/ is answered one at a time under the server's lock, which newCode and
 * revokeAll also take. A claim consumes its code, issues a random token and prints a fresh code;
 * every other route needs that token as a Bearer header, else 401. Failures keep their status,
 * other exceptions become 400, and every answer is JSON. Push rates body lines in order: fresh
 * over an existing uid is conflict, a baseSeq unlike the stored seq is stale, a payload equal to a
 * live entity's is same, else it is stored under the next seq.
 */
class SyncServer(port: Int, private val username: String = "tester") {
    class Entity(val uid: String, val seq: Long, val deleted: Boolean, val payload: JSONObject?)

    private class Failure(val status: Int, message: String) : Exception(message)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    private val codes = HashSet<String>()
    private val tokens = HashSet<String>()
    private var seq = 0L
    val blobs = HashMap<String, ByteArray>()
    val entities = LinkedHashMap<String, Entity>()

    val site: String get() = "http://127.0.0.1:${http.address.port}/"

    fun start(): SyncServer {
        http.createContext("/api/") { ex -> synchronized(this) { answer(ex) } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    /** A fresh one-use pairing code. */
    @Synchronized
    fun newCode(): String {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return String(CharArray(8) { abc[random.nextInt(abc.length)] }).also { codes.add(it) }
    }

    fun link(code: String) = "campg://pair?server=${URLEncoder.encode(site, "UTF-8")}&code=$code"

    /** Forgets every token, as a server that revoked this device would. */
    @Synchronized
    fun revokeAll() = tokens.clear()

    private fun printCode() {
        val code = newCode()
        println("Pairing code $code  link ${link(code)}")
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/")
        var status = 200
        val out = try {
            route(ex.requestMethod, path, ex)
        } catch (e: Failure) {
            status = e.status
            JSONObject().put("error", e.message)
        } catch (e: Exception) {
            status = 400
            JSONObject().put("error", "Bad request: ${e.message}")
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        println("${ex.requestMethod} /api/$path $status")
        if (path == "auth/pair/claim" && status == 200) printCode()
    }

    private fun route(method: String, path: String, ex: HttpExchange): JSONObject {
        val body = ex.requestBody.readBytes()
        if (method == "POST" && path == "auth/pair/claim") {
            val code = JSONObject(String(body)).optString("code")
            if (!codes.remove(code)) throw Failure(403, "Unknown or used pairing code")
            val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            tokens.add(token)
            return JSONObject().put("token", token).put("user", JSONObject().put("username", username))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token !in tokens) throw Failure(401, "Not signed in")
        return when {
            method == "GET" && path == "me" -> JSONObject().put("user", JSONObject().put("username", username))
            method == "POST" && path == "auth/logout" -> { tokens.remove(token); JSONObject() }
            method == "POST" && path == "blobs/has" -> {
                val hashes = JSONObject(String(body)).getJSONArray("hashes")
                JSONObject().put("have", JSONArray((0 until hashes.length()).map { hashes.getString(it) }.filter { it in blobs }))
            }
            method == "PUT" && path.startsWith("blob/") -> {
                val hash = path.removePrefix("blob/")
                val actual = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
                if (actual != hash) throw Failure(400, "The bytes do not hash to $hash")
                blobs[hash] = body
                JSONObject()
            }
            method == "POST" && path == "push" -> JSONObject().put("results", JSONArray(
                String(body).lines().filter { it.isNotBlank() }.map { push(JSONObject(it)) }))
            method == "POST" && path == "get" -> {
                val uids = JSONObject(String(body)).getJSONArray("uids")
                JSONObject().put("entities", JSONArray((0 until uids.length()).mapNotNull { entities[uids.getString(it)] }.map {
                    JSONObject().put("uid", it.uid).put("seq", it.seq).put("deleted", it.deleted)
                        .put("payload", it.payload ?: JSONObject.NULL)
                }))
            }
            else -> throw Failure(404, "No such endpoint: $method $path")
        }
    }

    /** One push item: ok (stored, new seq), same, stale (baseSeq not current), conflict (fresh but present). */
    private fun push(item: JSONObject): JSONObject {
        val uid = item.getString("uid")
        val payload = item.optJSONObject("payload")
        val old = entities[uid]
        val status = when {
            item.optBoolean("fresh") && old != null -> "conflict"
            item.has("baseSeq") && item.getLong("baseSeq") != old?.seq -> "stale"
            old != null && !old.deleted && old.payload?.toString() == payload?.toString() -> "same"
            else -> {
                entities[uid] = Entity(uid, ++seq, false, payload)
                "ok"
            }
        }
        return JSONObject().put("uid", uid).put("status", status).put("seq", entities[uid]?.seq ?: 0L)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("port", "8787").toInt()
            val server = SyncServer(port).start()
            println("Sync server on ${server.site} (API ${server.site}api/)")
            server.printCode()
        }
    }
}
