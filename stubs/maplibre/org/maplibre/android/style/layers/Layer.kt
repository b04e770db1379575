// A plain stand-in for the MapLibre renderer's style layers: they keep their properties and draw nothing.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** One paint or layout property, e.g. ("fill-color", "#E8A33D"). */
class PropertyValue<T>(val name: String, val value: T?)

object PropertyFactory {
    fun fillColor(value: String) = PropertyValue("fill-color", value)
    fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    fun lineColor(value: String) = PropertyValue("line-color", value)
    fun lineWidth(value: Float) = PropertyValue("line-width", value)
    fun iconImage(value: Expression) = PropertyValue("icon-image", value)
}

abstract class Layer internal constructor(val id: String) {
    internal val values = LinkedHashMap<String, Any?>()

    fun setProperties(vararg properties: PropertyValue<*>) {
        for (p in properties) values[p.name] = p.value
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <T> read(name: String) = PropertyValue(name, values[name] as T?)
}

/** A layer that shows a source's features: those its filter lets through, if it has one. */
abstract class SourceLayer<L : SourceLayer<L>> internal constructor(id: String, val sourceId: String) : Layer(id) {
    private var filterExpression: Expression? = null

    fun getFilter() = filterExpression
    fun setFilter(filter: Expression) { filterExpression = filter }

    @Suppress("UNCHECKED_CAST")
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) } as L

    @Suppress("UNCHECKED_CAST")
    fun withFilter(filter: Expression) = apply { setFilter(filter) } as L
}

class FillLayer(id: String, sourceId: String) : SourceLayer<FillLayer>(id, sourceId) {
    val fillColor: PropertyValue<String> get() = read("fill-color")
    val fillOpacity: PropertyValue<Float> get() = read("fill-opacity")
}

class LineLayer(id: String, sourceId: String) : SourceLayer<LineLayer>(id, sourceId) {
    val lineColor: PropertyValue<String> get() = read("line-color")
    val lineWidth: PropertyValue<Float> get() = read("line-width")
}

/** Icons (images added to the style) at a source's points. */
class SymbolLayer(id: String, sourceId: String) : SourceLayer<SymbolLayer>(id, sourceId) {
    val iconImage: PropertyValue<Expression> get() = read("icon-image")
}
