/*
 * Holds a connector's type with kw and count, either possibly null.
 */
package my.alrilix.app

data class Connector(
    val type: String,
    val kw: Double?,
    val count: Int?,
)
