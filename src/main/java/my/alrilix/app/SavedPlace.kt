/*
 * Holds one stored place: its name, coordinate, visit time and optional detail.
 */
package my.alrilix.app

/**
 * time is epoch milliseconds, and 0 means never stamped.
 */
data class SavedPlace(val name: String, val at: LonLat, val time: Long = 0L, val detail: String? = null)
