package my.alrilix.app

/**
 * What a junction's sign says about its exit: a short [tab] with the number and a
 * [panel] with the destinations.
 */
data class ExitSign(
    /** The exit number, if known. */
    val number: String?,
    /** The exit's name, used when no destinations are known. */
    val name: String?,
    /** The destinations the sign lists. */
    val toward: List<String>,
    /** The roads this junction leads onto. */
    val roads: List<String> = emptyList(),
) {
    /** "EXIT <number>", or null without a number. */
    val tab: String? get() = number?.let { "EXIT $it" }

    /**
     * The destinations one per line, or the name when there are none; null when
     * neither is known.
     */
    val panel: String? get() = toward.ifEmpty { listOfNotNull(name) }
        .joinToString("\n").ifEmpty { null }
}
