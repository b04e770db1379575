/*
 * Pairs a status message with a kind string and holds no behaviour.
 */
package my.alrilix.app

data class StatusText(
    val text: String,
    val kind: String,
)
