// A plain stand-in for the MapLibre renderer's offline store: it keeps no tiles and draws nothing.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper

/** The tile cache's settings. With no cache, each call succeeds, answered from the main looper. */
class OfflineManager private constructor() {
    interface FileSourceCallback {
        fun onSuccess()
        fun onError(message: String)
    }

    fun setMaximumAmbientCacheSize(size: Long, callback: FileSourceCallback?) = done(callback)
    fun clearAmbientCache(callback: FileSourceCallback?) = done(callback)

    private fun done(callback: FileSourceCallback?) {
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onSuccess() }
    }

    companion object {
        private val instance = OfflineManager()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
