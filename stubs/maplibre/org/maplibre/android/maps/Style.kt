// A plain stand-in for the MapLibre renderer's style: it keeps sources and layers and draws nothing.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.sources.Source

/**
 * A loaded style: its document [json] (which holds e.g. the night colours) and its sources and
 * layers, bottom first. It starts with the document's layers and their paint and layout, so
 * restyling at runtime finds them.
 */
class Style internal constructor(val json: String) {
    private val sources = LinkedHashMap<String, Source>()
    private val images = HashMap<String, Bitmap>()
    internal val layers = mutableListOf<Layer>()

    init {
        val list = runCatching { JSONObject(json).getJSONArray("layers") }.getOrNull()
        for (i in 0 until (list?.length() ?: 0)) list!!.optJSONObject(i)?.let { layers += layerOf(it) }
    }

    fun addSource(source: Source) {
        check(source.id !in sources) { "source ${source.id} exists" }
        sources[source.id] = source
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String) = sources[id] as T?

    fun addLayer(layer: Layer) {
        check(getLayer(layer.id) == null) { "layer ${layer.id} exists" }
        layers += layer
    }

    fun getLayer(id: String) = layers.firstOrNull { it.id == id }

    /** Icons by name for symbol layers; a name added again is replaced, as with the real style. */
    fun addImage(name: String, image: Bitmap) { images[name] = image }
    fun getImage(name: String): Bitmap? = images[name]

    class Builder {
        internal var uri = ""
        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    internal companion object {
        /**
         * Reads an asset:// style, or an http(s) one on loopback (the only network runs may use),
         * on a worker thread as Android wants, waiting for it. Any other or unreadable style
         * loads empty: nothing is drawn anyway.
         */
        fun load(context: Context, uri: String): Style {
            var text: String? = null
            val host = runCatching { URI(uri).host }.getOrNull()
            if (uri.startsWith("asset://")) text = runCatching {
                context.assets.open(uri.removePrefix("asset://")).reader().use { it.readText() }
            }.getOrNull()
            else if (host == "localhost" || host == "[::1]" || host?.startsWith("127.") == true)
                thread { text = fetch(uri) }.join()
            return Style(text ?: "{}")
        }

        private fun fetch(uri: String) = runCatching {
            (URL(uri).openConnection() as HttpURLConnection).run {
                connectTimeout = 5_000; readTimeout = 5_000
                try { inputStream.reader().use { it.readText() } } finally { disconnect() }
            }
        }.getOrNull()

        private fun layerOf(o: JSONObject): Layer {
            val id = o.optString("id")
            val layer = when (o.optString("type")) {
                "fill" -> FillLayer(id, o.optString("source"))
                "line" -> LineLayer(id, o.optString("source"))
                else -> object : Layer(id) {}
            }
            for (group in listOf("layout", "paint")) {
                val props = o.optJSONObject(group) ?: continue
                for (name in props.keys()) {
                    layer.values[name] = props.get(name).let { if (it is Number) it.toFloat() else it }
                }
            }
            return layer
        }
    }
}
