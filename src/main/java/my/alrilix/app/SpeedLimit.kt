package my.alrilix.app

/** A speed limit of [kmh] from [from] to [to]. */
data class SpeedLimit(val from: Int, val to: Int, val kmh: Int)
