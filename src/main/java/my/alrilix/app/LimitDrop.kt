package my.alrilix.app

/**
 * A lowered speed limit ahead.
 *
 * @param kmh the lowered limit in km/h.
 * @param distanceM distance to the limit change in metres.
 * @param say optional text for the drop; may be null.
 */
data class LimitDrop(val kmh: Int, val distanceM: Double, val say: String?)
