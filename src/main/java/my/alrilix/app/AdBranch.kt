package my.alrilix.app

/** One sponsored branch inside an ad card. */
data class AdBranch(
    val name: String,
    val ref: String,
    val grp: String,
    val at: LonLat,
    val distanceM: Long
)
