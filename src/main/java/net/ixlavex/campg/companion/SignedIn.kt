package net.ixlavex.campg.companion

/** The result of a successful login: the bearer token and the username it belongs to. */
data class SignedIn(val token: String, val username: String)
