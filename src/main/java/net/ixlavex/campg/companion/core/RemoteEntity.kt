/*
 * Holds a remote record's uid, sequence number, deleted flag and optional JSON payload.
 */
package net.ixlavex.campg.companion.core

import org.json.JSONObject

data class RemoteEntity(val uid: String, val seq: Long, val deleted: Boolean, val payload: JSONObject?)
