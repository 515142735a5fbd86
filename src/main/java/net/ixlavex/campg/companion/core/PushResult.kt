/*
 * Holds the uid, status string and sequence number of a push.
 */
package net.ixlavex.campg.companion.core

data class PushResult(val uid: String, val status: String, val seq: Long)
