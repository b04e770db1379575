package my.alrilix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps location updates, the coasting ticker and
 * the navigation notification running while NavSession is active.
 *
 * The service owns the location request; NavSession owns the state.
 */
class NavService : Service(), LocationListener {

    private var lm: LocationManager? = null
    private var motion: Motion? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** when the speed last dropped to standing still; 0 while moving. */
    private var stillSince = 0L
    private var intervalMs = 0L
    private var gpsHeard = false
    private var watching: Job? = null

    /** advances NavSession between fixes, once a second. */
    private val coast = object : Runnable {
        override fun run() {
            NavSession.coast()
            // Reposts itself, so only removeCallbacks stops it.
            ticker.postDelayed(this, MOVING_MS)
        }
    }
    private val ticker = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground first, even on the way out: a start from startForegroundService that stops
        // without it ends the app.
        createChannel()
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(getString(R.string.nav_running)),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        )
        // A restart with a null intent and no active session also lands here.
        if (intent?.action == ACTION_STOP || !NavSession.active) {
            NavSession.stop()
            stopSelf()
            return START_NOT_STICKY
        }
        listen(MOVING_MS)
        /** use a recent last-known or network fix until the GPS answers. */
        startQuick()
        /** step-based dead reckoning, when the device has the sensors for it. */
        if (motion == null) motion = Motion(this).takeIf { it.available }
            ?.also { it.start(); NavSession.reckoner = it.reckoner }

        // Removing first keeps repeated start commands from running two tickers at once.
        ticker.removeCallbacks(coast)
        ticker.postDelayed(coast, MOVING_MS)

        /** keep the notification in step with progress, and stop location
         *  once arrived. */
        watching?.cancel()
        // distinctUntilChanged on next maneuver, spoken distance and arrived means the
        // notification is rebuilt only when one of these changes, not on every fix.
        watching = scope.launch {
            NavSession.state
                .map { s -> s?.let { Triple(it.progress?.next, it.progress?.let { p -> Speech.distance(p.toNextM, NavSession.lang) }, it.arrived) } }
                .distinctUntilChanged()
                .collect {
                    // A null state means the session has ended, so the service stops itself.
                    val s = NavSession.state.value ?: return@collect stopSelf()
                    val next = s.progress?.let { s.line.maneuvers.getOrNull(it.next) }
                    val line = when {
                        s.arrived -> getString(R.string.arrived)
                        next != null -> "${Speech.arrow(next.type)}  ${next.instruction}"
                        else -> getString(R.string.nav_running)
                    }
                    // The title falls back to the app name when there is no next maneuver or the
                    // trip is over.
                    val dist = it?.second?.takeIf { next != null && !s.arrived } ?: getString(R.string.app_name)
                    getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(line, dist))
                    // Arrival stops location and the ticker, but the service and its notification
                    // stay until stopped.
                    if (s.arrived) stopLocation()
                }
        }
        return START_NOT_STICKY
    }

    /** (re)requests updates at the given interval from GPS, or from the
     *  network when GPS is off; nothing happens if the interval is unchanged. */
    private fun listen(ms: Long) {
        // Returns early when the interval is unchanged, so calling this on every fix re-registers
        // only when moving switches to still or back; stopLocation resets intervalMs to 0 so the
        // next call registers again.
        if (ms == intervalMs) return
        val m = lm ?: getSystemService(LocationManager::class.java).also { lm = it } ?: return
        m.removeUpdates(this)
        intervalMs = ms
        val provider = if (m.isProviderEnabled(LocationManager.GPS_PROVIDER))
            LocationManager.GPS_PROVIDER
        else LocationManager.NETWORK_PROVIDER
        // Any exception from the request is swallowed, leaving no updates from this provider.
        runCatching { m.requestLocationUpdates(provider, ms, 0f, this, Looper.getMainLooper()) }
    }

    /** feeds the freshest recent last-known fix, then listens to the network
     *  provider until the GPS delivers its first fix. */
    private fun startQuick() {
        val m = lm ?: getSystemService(LocationManager::class.java).also { lm = it } ?: return
        gpsHeard = false
        if (NavSession.state.value?.fix == null) {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { p -> runCatching { m.getLastKnownLocation(p) }.getOrNull() }
                .filter { System.currentTimeMillis() - it.time < LAST_KNOWN_MAX_AGE_MS }
                .maxByOrNull { it.time }
                ?.also { NavSession.onLocation(it) }
        }
        m.removeUpdates(quick)
        // The quick network listener runs only when both providers are on; with GPS off, listen
        // already uses the network.
        if (m.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
            m.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            runCatching {
                m.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, MOVING_MS, 0f, quick, Looper.getMainLooper()
                )
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        // The first GPS fix ends the quick network listener for good; quick also drops any network
        // fix that arrives after this point.
        if (!gpsHeard && location.provider == LocationManager.GPS_PROVIDER) {
            gpsHeard = true
            lm?.removeUpdates(quick)
        }
        NavSession.onLocation(location)
        NavSession.api?.let { api ->
            ChargeCheckin.onFix(this, api, LonLat(location.longitude, location.latitude))
        }

        val now = System.currentTimeMillis()
        if (NavSession.speedMs > 1.5) {
            stillSince = 0
            listen(MOVING_MS)
            return
        }
        // still for more than 30 s: poll less often
        if (stillSince == 0L) stillSince = now
        // Example: still from 10 000 to 40 001 ms is just over 30 s, so polling slows from 1 s to
        // 4 s; one fix above the speed threshold clears stillSince and returns to 1 s.
        if (now - stillSince > 30_000) listen(STILL_MS)
    }

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onBind(intent: Intent?): IBinder? = null

    internal fun stopLocation() {
        motion?.stop()
        motion = null
        NavSession.reckoner = null
        lm?.removeUpdates(this)
        lm?.removeUpdates(quick)
        // Cleared so the next listen call is not skipped as unchanged.
        intervalMs = 0
        ticker.removeCallbacks(coast)
    }

    override fun onDestroy() {
        ticker.removeCallbacks(coast)
        stopLocation()
        scope.cancel()
        super.onDestroy()
    }

    private fun createChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.nav_channel),
                NotificationManager.IMPORTANCE_LOW)
        )
    }

    private val quick = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (gpsHeard) return
            NavSession.onLocation(location)
        }
        override fun onProviderDisabled(provider: String) {}
        override fun onProviderEnabled(provider: String) {}
    }

    private fun notification(text: String, sub: String = getString(R.string.app_name)) =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_directions)
            .setContentTitle(sub)   // distance to the next maneuver, or the app name
            .setContentText(text)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .addAction(0, getString(R.string.end_nav), PendingIntent.getService(this, 1,
                Intent(this, NavService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
            .build()

    override fun onTaskRemoved(rootIntent: Intent?) {
        /** swiping the app out of recents is treated as an End Nav request:
         *  stop the session, stop GPS/sensor listeners, cancel the ticker. */
        NavSession.stop()
        stopLocation()
        ticker.removeCallbacks(coast)
        // Then drop the foreground notification before letting the task go.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // stopSelf then leads to onDestroy, which repeats the cleanup harmlessly.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    companion object {
        const val CHANNEL = "navigation"
        const val NOTIFICATION_ID = 7
        const val ACTION_STOP = "my.alrilix.app.STOP_NAV"
        const val STILL_MS = 4_000L
        const val MOVING_MS = 1_000L
        /** last-known fixes younger than this are worth using straight away. */
        const val LAST_KNOWN_MAX_AGE_MS = 2 * 60_000L

        fun start(context: Context) = ContextCompat.startForegroundService(
            context, Intent(context, NavService::class.java))

        fun stop(context: Context) {
            // The session is stopped first, so a start command still in flight sees it inactive
            // and stops.
            NavSession.stop()
            context.stopService(Intent(context, NavService::class.java))
        }
    }
}
