package my.alrilix.app

import android.location.Location
import androidx.core.util.Consumer
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the waiting continuation with the received location fix, or null when the phone
 * gave none, if it is still active.
 */
internal class LocationConsumer(
    private val cont: CancellableContinuation<Location?>,
) : Consumer<Location> {
    override fun accept(loc: Location?) {
        // Fixes arriving after cancellation or an earlier resume are dropped, since resuming a
        // completed continuation throws.
        if (cont.isActive) {
            cont.resume(loc, OneFixErrorIgnorerInner)
        }
    }
}
