/*
 * Immutable record describing one place at a coordinate, with many optional details. Callers must
 * pass name, label, area, statusLabel, distanceM and at, even though area, statusLabel and
 * distanceM may be null.
 */
package my.alrilix.app

data class Place(
    val name: String,
    val label: String,
    val area: String?,
    val statusLabel: String?,
    val distanceM: Long?,
    val at: LonLat,
    val kind: String = "",
    val ref: String? = null,
    val addedName: String? = null,
    val driveM: Long? = null,
    val precision: String? = null,
    val confirm: Boolean = false,
    val address: HouseAddress? = null,
    val level: String? = null,
    val source: String? = null,
    val plusCode: String? = null,
    val resultId: Long? = null,
)
