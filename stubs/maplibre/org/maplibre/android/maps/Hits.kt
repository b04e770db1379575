// A plain stand-in for the MapLibre renderer's feature queries; it draws nothing.
package org.maplibre.android.maps

import android.graphics.PointF
import android.graphics.RectF
import org.maplibre.android.geometry.LatLng
import org.maplibre.geojson.Geometry
import org.maplibre.geojson.GeometryCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.MultiLineString
import org.maplibre.geojson.MultiPoint
import org.maplibre.geojson.MultiPolygon
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/** On screen: points and lines count within [near]; polygons when they hold [area]'s centre or cross it. */
internal class Hits(private val projection: Projection, private val near: RectF, private val area: RectF) {
    fun of(g: Geometry?): Boolean = when (g) {
        is Point -> crosses(listOf(g), near)
        is MultiPoint -> g.coordinates().any { crosses(listOf(it), near) }
        is LineString -> crosses(g.coordinates(), near)
        is MultiLineString -> g.coordinates().any { crosses(it, near) }
        is Polygon -> covers(g.coordinates())
        is MultiPolygon -> g.coordinates().any { covers(it) }
        is GeometryCollection -> g.geometries().any { of(it) }
        else -> false
    }

    private fun screen(p: Point) = projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))

    /** A lone point is taken as a segment of no length. */
    private fun crosses(line: List<Point>, r: RectF) =
        line.map(::screen).let { if (it.size == 1) it + it else it }.zipWithNext().any { (a, b) -> clips(a, b, r) }

    /** Even-odd over all rings, so a point in a hole is outside. */
    private fun covers(rings: List<List<Point>>): Boolean {
        val x = area.centerX(); val y = area.centerY()
        var odd = false
        for (ring in rings) ring.map(::screen).zipWithNext().forEach { (a, b) ->
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) odd = !odd
        }
        return odd || rings.any { crosses(it, area) }
    }

    /** Whether segment a–b meets the rectangle, edges included (Liang–Barsky clipping). */
    private fun clips(a: PointF, b: PointF, r: RectF): Boolean {
        var t0 = 0f; var t1 = 1f
        val dx = b.x - a.x; val dy = b.y - a.y
        for ((p, q) in listOf(-dx to a.x - r.left, dx to r.right - a.x, -dy to a.y - r.top, dy to r.bottom - a.y)) {
            if (p == 0f) { if (q < 0) return false; continue }
            val t = q / p
            if (p < 0) { if (t > t1) return false; if (t > t0) t0 = t }
            else { if (t < t0) return false; if (t < t1) t1 = t }
        }
        return true
    }
}
