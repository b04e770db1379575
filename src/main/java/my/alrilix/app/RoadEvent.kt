/*
 * Holds one road event's fields and location; thanks defaults to zero.
 */
package my.alrilix.app

data class RoadEvent(
    val id: Long,
    val category: String,
    val state: String,
    val trust: String,
    val roadName: String?,
    val at: LonLat,
    val thanks: Int = 0,
)
