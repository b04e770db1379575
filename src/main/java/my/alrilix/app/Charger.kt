package my.alrilix.app

/** A charger pin. [connectors] is the station's hardware mix. */
data class Charger(
    val id: Long,
    val name: String,
    val operator: String?,
    val maxKw: Double?,
    val tier: String,
    val connectors: List<Connector>,
    val at: LonLat,
    val distanceM: Long?,
    val usualMinutes: Int = 60,
    val points: Int? = null,
    val status: ChargerStatus? = null,
    val driveM: Long? = null,
)
