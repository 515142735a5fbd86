package net.ixlavex.campg.companion.core

import org.json.JSONObject

/**
 * 채널 index(payload 그대로) + 커서 seq.
 */
data class IndexState(
    val payload: JSONObject,
    /** 커서. */
    val seq: Long,
)
