package net.ixlavex.campg.companion.core

import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/** The sync server's wire shapes: push items, the NDJSON push body, day keys and blob hashes. */
object Wire {
    private val DAY = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC)

    /** One push item. Null fields are left out; a null [baseSeq] with [fresh] asks for a new entity. */
    fun entityItem(
        uid: String,
        type: String,
        payload: JSONObject,
        t: Long,
        name: String,
        world: String? = null,
        lat: Double? = null,
        lon: Double? = null,
        alt: Double? = null,
        baseSeq: Long? = null,
        fresh: Boolean = false,
    ): JSONObject = JSONObject()
        .put("uid", uid)
        .put("type", type)
        .put("payload", payload)
        .put("t", t)
        .put("name", name)
        .putOpt("world", world)
        .putOpt("lat", lat)
        .putOpt("lon", lon)
        .putOpt("alt", alt)
        .putOpt("baseSeq", baseSeq)
        .put("fresh", fresh)

    /** The push request body: one item a line. */
    fun pushBody(items: List<JSONObject>): String = items.joinToString("\n", postfix = "\n") { it.toString() }

    /** The UTC day of [t] as yyyyMMdd. */
    fun utcDay(t: Long): String = DAY.format(Instant.ofEpochMilli(t))

    /** Lower-case hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
