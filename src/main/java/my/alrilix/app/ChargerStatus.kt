/*
 * Status snapshot for a charger: kind, age, queue, and optional busy details.
 */
package my.alrilix.app

data class ChargerStatus(
    val kind: String,
    val minutesAgo: Int,
    val queueLen: Int?,
    val freeInMinutes: Int?,
    val busy: Int? = null,
    val full: Boolean? = null,
    val busyBy: Map<String, Int>? = null,
)
