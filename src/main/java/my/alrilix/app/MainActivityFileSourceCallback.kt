/*
 * File source callback for OfflineManager that ignores both success and errors.
 */
package my.alrilix.app

import org.maplibre.android.offline.OfflineManager

class MainActivityFileSourceCallback : OfflineManager.FileSourceCallback {
    override fun onSuccess() {}
    override fun onError(message: String) {}
}
