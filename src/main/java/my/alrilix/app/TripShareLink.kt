package my.alrilix.app

/** An open trip share as returned by the server. */
data class TripShareLink(val id: String, val secret: String, val url: String)
