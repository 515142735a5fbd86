package net.ixlavex.campg.companion.core

/** A stored point with its database id. */
data class StoredSample(val id: Long, val sample: Sample)
