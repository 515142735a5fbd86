package net.ixlavex.campg.companion.core

import org.json.JSONException
import org.json.JSONObject

/**
 * The four sync verbs needed from the server, stated in terms of the engine's own types; how a
 * call is made is hidden behind each verb.
 */
interface SyncApi {
    /** Fetch the server's entities for [uids]. */
    @Throws(JSONException::class)
    fun get(uids: List<String>): List<RemoteEntity>

    /** Push the items and return the server's results. */
    @Throws(JSONException::class)
    fun push(items: List<JSONObject>): List<PushResult>

    /** Return the subset of [hashes] the blob store already holds. */
    @Throws(JSONException::class)
    fun blobsHas(hashes: List<String>): Set<String>

    /** Upload one blob under its content hash. */
    fun putBlob(hash: String, bytes: ByteArray)
}
