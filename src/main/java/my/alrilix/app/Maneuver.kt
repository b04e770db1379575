package my.alrilix.app

data class Maneuver(
    val instruction: String,
    val type: Int,
    val shapeIndex: Int,
    val timeS: Long,
    val lengthM: Double,
    val lanes: List<Lane>? = null,
    val spoken: String? = null,
    val exit: ExitSign? = null,
    val street: String? = null,
    val stop: Int? = null,
    val side: String? = null,
) {
    // Text to speak: the spoken form if there is one, else the instruction.
    val says: String get() = spoken ?: instruction
    // An arrival type counts as the final arrival only when it is not an intermediate stop.
    val isArrival: Boolean get() = type in ARRIVAL_TYPES && stop == null
    /**
     * Membership is by exact type number; any type not listed is not a junction.
     */
    val isJunction: Boolean get() = type in JUNCTION_TYPES

    companion object {
        /**
         * ManeuverArrow also draws no glyph for these three types.
         */
        val ARRIVAL_TYPES = setOf(4, 5, 6)
        val JUNCTION_TYPES = setOf(17, 18, 19, 20, 21, 22, 23, 24, 25, 37, 38)
    }
}
