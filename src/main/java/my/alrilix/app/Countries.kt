package my.alrilix.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Which country a point is in. Point-in-polygon over the bundled
 * neighbours.geojson; holes are honoured, so a point inside a hole does not
 * count as inside the surrounding shape.
 */
object Countries {

    /**
     * One polygon of a feature. A feature with several polygons yields several Poly with the same
     * iso. box is [minLon, minLat, maxLon, maxLat] and lets most shapes be skipped without a ray
     * cast.
     */
    private class Poly(val iso: String, val box: DoubleArray, val outer: DoubleArray, val holes: List<DoubleArray>)

    private var polys: List<Poly>? = null

    private fun load(context: Context): List<Poly> {
        // The file is parsed once and the list is kept for later calls. If parsing throws, nothing
        // is cached and the next call tries again.
        polys?.let { return it }
        val text = context.assets.open("neighbours.geojson").bufferedReader().use { it.readText() }
        val features = JSONObject(text).getJSONArray("features")
        val out = ArrayList<Poly>()
        for (i in 0 until features.length()) {
            val feature = features.getJSONObject(i)
            val iso = feature.getJSONObject("properties").getString("iso")
            val polygons = feature.getJSONObject("geometry").getJSONArray("coordinates")
            // Each coordinates entry is read as one polygon (GeoJSON MultiPolygon nesting). Its
            // first ring is the outer edge and any further rings are holes.
            for (p in 0 until polygons.length()) {
                val poly = polygons.getJSONArray(p)
                val outer = ring(poly.getJSONArray(0))
                val holes = List(poly.length() - 1) { ring(poly.getJSONArray(it + 1)) }
                out.add(Poly(iso, box(outer), outer, holes))
            }
        }
        polys = out
        return out
    }

    /** Flattened [lon0, lat0, lon1, lat1, …] for the ray-cast below. */
    private fun ring(a: JSONArray): DoubleArray = DoubleArray(a.length() * 2) {
        // Element k comes from point k / 2, component k % 2. For example, index 5 is point 2's
        // latitude.
        val p = a.getJSONArray(it / 2)
        p.getDouble(it % 2)
    }

    private fun box(r: DoubleArray): DoubleArray {
        var x0 = Double.MAX_VALUE; var y0 = Double.MAX_VALUE
        var x1 = -Double.MAX_VALUE; var y1 = -Double.MAX_VALUE
        var i = 0; while (i < r.size) { x0 = min(x0, r[i]); x1 = max(x1, r[i]); y0 = min(y0, r[i + 1]); y1 = max(y1, r[i + 1]); i += 2 }
        return doubleArrayOf(x0, y0, x1, y1)
    }

    private fun inside(r: DoubleArray, x: Double, y: Double): Boolean {
        var odd = false
        var i = 0
        // j starts at the last point, so the first edge closes the ring. A repeated closing point
        // gives a zero-length edge, which never toggles.
        var j = r.size - 2
        while (i < r.size) {
            val (xi, yi) = r[i] to r[i + 1]
            val (xj, yj) = r[j] to r[j + 1]
            // The half-open test counts a vertex on the ray once, and it also guarantees yj ≠ yi
            // before the division. An odd number of crossings to the right of x means the point is
            // inside.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) odd = !odd
            j = i
            i += 2
        }
        return odd
    }

    /** ISO code of the country under [at]; MY when outside every listed shape. */
    fun at(context: Context, at: LonLat): String = runCatching {
        // A failure to load or parse falls back to "MY". Where shapes overlap, the first in file
        // order wins.
        load(context).firstOrNull {
            at.lon in it.box[0]..it.box[2] && at.lat in it.box[1]..it.box[3] &&
                inside(it.outer, at.lon, at.lat) &&
                it.holes.none { hole -> inside(hole, at.lon, at.lat) }
        }?.iso
    }.getOrNull() ?: "MY"

    /** The destination pin matching the country under [at]. */
    fun pin(context: Context, at: LonLat): String = when (at(context, at)) {
        "SG" -> "dest-pin-sg"
        "TH" -> "dest-pin-th"
        "BN" -> "dest-pin-bn"
        else -> "dest-pin"
    }
}
