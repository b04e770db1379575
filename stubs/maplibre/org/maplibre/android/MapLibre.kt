// A plain stand-in for the MapLibre renderer, which can't load on the JVM; it draws nothing.
package org.maplibre.android

import android.content.Context

/** The library's entry point: it must be had before a MapView is made, as with the real one. */
class MapLibre private constructor() {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic @Synchronized
        fun getInstance(context: Context): MapLibre = instance ?: MapLibre().also { instance = it }

        internal fun hasInstance() = instance != null
    }
}
