package my.alrilix.app

// A road hazard at a point, with optional speed limit, travel bearing and the road event behind it.
data class Hazard(
    val key: String,
    val category: String,
    val at: LonLat,
    val maxspeed: Int? = null,
    val travelBearing: Int? = null,
    val event: RoadEvent? = null,
)
