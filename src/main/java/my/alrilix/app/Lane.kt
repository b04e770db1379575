package my.alrilix.app

/** One turn lane: its arrow indications, and whether it is OK for the
 * route. */
data class Lane(val indications: List<String>, val ok: Boolean)
