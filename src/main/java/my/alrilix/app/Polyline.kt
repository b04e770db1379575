package my.alrilix.app

/**
 * Decodes an encoded polyline with six decimal places of precision.
 */
object Polyline {
    fun decode(encoded: String): List<LonLat> {
        // Capacity is only a size guess.
        val out = ArrayList<LonLat>(encoded.length / 4)
        var index = 0
        var lat = 0L
        var lon = 0L
        while (index < encoded.length) {
            val dlat = decodeSigned(encoded, index) { index = it; }
            val dlon = decodeSigned(encoded, index) { index = it; }
            lat += dlat
            lon += dlon
            // Integers carry six decimal places; LonLat takes longitude first.
            out.add(LonLat(lon / 1e6, lat / 1e6))
        }
        return out
    }

    /** Reads one value starting at [start] and reports the index after it through [setIndex]. */
    private fun decodeSigned(encoded: String, start: Int, setIndex: (Int) -> Unit): Long {
        var result = 0L
        var shift = 0
        // Starts one back because the loop pre-increments.
        var index = start - 1
        do {
            // A value cut short throws IllegalArgumentException.
            require(index + 1 < encoded.length) { "truncated polyline" }
            // Each character carries five bits; 0x20 marks that more follow.
            val b = encoded[++index].code - 63
            result = result or ((b and 0x1f).toLong() shl shift)
            shift += 5
        } while (b >= 0x20)
        setIndex(index + 1)
        // Low bit is the sign: 3 decodes to -2, 4 to 2.
        return if (result and 1L != 0L) (result shr 1).inv() else result shr 1
    }
}
