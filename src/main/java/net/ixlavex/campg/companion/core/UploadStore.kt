/*
 * Storage contract for the uploader: pending samples, upload marks, and cached index document
 * state.
 */
package net.ixlavex.campg.companion.core

import org.json.JSONObject

/** The storage the upload pipeline needs. */
interface UploadStore {
    fun pending(limit: Int): List<StoredSample>
    fun markUploaded(ids: List<Long>)
    fun indexState(uid: String): IndexState?
    fun saveIndexState(uid: String, payload: JSONObject, seq: Long)
}
