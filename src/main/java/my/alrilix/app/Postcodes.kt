package my.alrilix.app

import android.content.Context

/**
 * Malaysian postcodes: five digits, each mapped to the towns and states it covers.
 */
object Postcodes {

    data class Place(val town: String, val state: String)

    /**
     * Volatile so a map published by one thread is seen whole by others.
     */
    @Volatile private var table: Map<String, List<Place>>? = null

    /** From the `postcodes_my.csv` asset, loaded once. */
    fun load(context: Context): Map<String, List<Place>> = table ?: synchronized(this) {
        // Checked again under the lock so only one thread reads the asset; later contexts are not
        // used.
        table ?: context.assets.open("postcodes_my.csv").bufferedReader().use { parse(it.lineSequence()) }
            .also { table = it }
    }

    /** Parses `postcode,town,state` lines after a header line; other lines are skipped. */
    fun parse(lines: Sequence<String>): Map<String, List<Place>> {
        val map = HashMap<String, MutableList<Place>>()
        // The first line is always dropped as a header.
        lines.drop(1).forEach { line ->
            line.split(',').takeIf { it.size == 3 }?.let { (postcode, town, state) ->
                map.getOrPut(postcode) { ArrayList(1) } += Place(town, state)
            }
        }
        return map
    }

    // States whose addresses are not looked up in this table.
    private val NOT_MALAYSIA = setOf("Singapore", "Brunei", "Thailand")

    /**
     * What [state] and [typed] say about where the rider is.
     *
     * null: [state] is outside Malaysia, or [typed] is not a five-digit postcode.
     * else: the [Place]s for the postcode, empty if the table has none.
     */
    fun lookup(table: Map<String, List<Place>>, state: String?, typed: String): List<Place>? =
        typed.trim().let { when {
            // Checked before the postcode, so a valid postcode still gives null here; a null state
            // goes on to the postcode check.
            state in NOT_MALAYSIA -> null
            // Empty list, not null, for a well-formed postcode the table lacks.
            it.matches(Regex("\\d{5}")) -> table[it].orEmpty()
            else -> null
        } }
}
