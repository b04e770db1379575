/*
 * Immutable record for one nearby result; data-class equality compares every field, including the
 * tag and dish lists and the optional drive values.
 */
package my.alrilix.app

data class NearbyPlace(
    val kind: String,
    val name: String,
    val label: String,
    val at: LonLat,
    val distanceM: Long,
    val ref: String?,
    val driveM: Long? = null,
    val tags: List<String> = emptyList(),
    val dishes: List<String> = emptyList(),
    val famous: Boolean = false,
    val sub: String = "",
    val driveS: Long? = null,
)
