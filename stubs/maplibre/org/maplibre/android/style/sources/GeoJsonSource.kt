// A plain stand-in for the MapLibre renderer's sources: they keep their features and draw nothing.
package org.maplibre.android.style.sources

import org.json.JSONObject
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.gson.GeometryGeoJson

abstract class Source internal constructor(val id: String)

/** Its features are kept for the map's feature queries. */
class GeoJsonSource(id: String) : Source(id) {
    internal var features: List<Feature> = emptyList()

    /** A FeatureCollection, a Feature or a bare geometry, as GeoJSON text. */
    fun setGeoJson(json: String) {
        features = when (JSONObject(json).optString("type")) {
            "FeatureCollection" -> FeatureCollection.fromJson(json).features().orEmpty()
            "Feature" -> listOf(Feature.fromJson(json))
            else -> listOf(Feature.fromGeometry(GeometryGeoJson.fromJson(json)))
        }
    }

    fun setGeoJson(feature: Feature) { features = listOf(feature) }
    fun setGeoJson(collection: FeatureCollection) { features = collection.features().orEmpty() }
}
