package my.alrilix.app

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * The main screen: the map with the layers, places, reports and navigation on top of it.
 * It only opens once the home gate allows it; otherwise the home setup runs first and
 * hands the interrupted intent back here.
 */
class MainActivity : AppCompatActivity() {

    internal val api = Api("https://app.example")
    internal lateinit var saved: Saved
    internal lateinit var contribute: Contribute

    // App language if set, else the system one; only ms and zh are supported besides en.
    internal fun lang(): String = (AppCompatDelegate.getApplicationLocales()[0]?.language
        ?: resources.configuration.locales[0].language)
        .let { l -> if (l == "ms" || l == "zh") l else "en" }

    internal fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private lateinit var mapView: MapView
    internal var map: MapLibreMap? = null
    internal var style: Style? = null

    // Navigation and camera state read by the gesture listeners.
    internal var inNav = false
    internal var following = true
    internal var scaling = false
    internal var userTilt = 0.0
    internal var recenterJob: Job? = null
    internal var goCountdown: Job? = null
    internal var carAt: LonLat? = null
    internal var destination: Place? = null

    // Layers and places.
    internal var adPins: List<AdPin> = emptyList()
    internal var localShops: List<NearbyPlace> = emptyList()
    internal var filterFor: String? = null
    internal var filterItem: View? = null
    internal val mapState = MapState()
    internal val navUi = NavUi()

    internal var updateShown: Dialog? = null

    // The pick-a-spot mode in progress (add_* views), if any.
    internal var picking: PickSpot? = null
    /** Built in onCreate: it registers the QR scan launcher, which must happen before STARTED. */
    internal lateinit var transfer: Transfer

    // The splash sponsor kept for the next start.
    internal val splashFile by lazy { File(filesDir, "splash.json") }
    internal val splashLogo by lazy { File(filesDir, "splash_logo") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Until the home is set (or the setup deferred or skipped) the setup runs first; it opens
        // this screen again with the intent that was interrupted.
        if (!HomeGate.canOpen(this)) {
            startActivity(Intent(this, HomeSetupActivity::class.java)
                .putExtra(HomeSetupActivity.EXTRA_NEXT, intent))
            finish(); return
        }
        // Must run before setContentView, because the layout contains a MapView.
        MapLibre.getInstance(this)
        setContentView(R.layout.activity_main)
        saved = Saved(this)
        contribute = Contribute(this, api, MainActivityLangFunction(this), ShowNoticeRefOne(this))
        setUpMenu()
        setUpReport()

        mapView = findViewById(R.id.map)
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { m ->
            map = m
            m.cameraPosition = CameraPosition.Builder().target(LatLng(3.14, 101.69)).zoom(12.0).build()
            m.setStyle(Style.Builder().fromUri("${api.base}/map/style.json")) { s -> style = s; applyMapTheme() }
            m.addOnMoveListener(MainActivityOnMoveListener(this))
            m.addOnScaleListener(MainActivityOnScaleListener(this))
            m.addOnRotateListener(MainActivityOnRotateListener(this))
            m.addOnShoveListener(MainActivityOnShoveListener(this, m))
            setUpMap(m)
        }
        findViewById<View>(R.id.zoom_in).setOnClickListener { map?.animateCamera(CameraUpdateFactory.zoomIn()) }
        findViewById<View>(R.id.zoom_out).setOnClickListener { map?.animateCamera(CameraUpdateFactory.zoomOut()) }
        setUpMapViews()
        setUpNav()

        // Back on the map asks before closing the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = ExitConfirm.ask(this@MainActivity)
        })
        // The first run shows the speed-probe notice once.
        if (Probe.needsNotice(this)) Probe.showNotice(this, lang()) {}
    }

    /** A short message over the map, gone after a few seconds. */
    internal fun showNotice(msg: String) {
        val v = findViewById<TextView>(R.id.notice)
        v.text = msg; v.isVisible = true
        lifecycleScope.launch { delay(4_000); if (v.text == msg) v.isVisible = false }
    }

    internal fun stopGoCountdown() {
        goCountdown?.cancel(); goCountdown = null
        findViewById<TextView>(R.id.route_start).setText(R.string.go)
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); openShared(intent) }
    override fun onStart() { super.onStart(); if (::mapView.isInitialized) mapView.onStart() }
    override fun onResume() { super.onResume(); if (::mapView.isInitialized) mapView.onResume() }
    override fun onPause() { if (::mapView.isInitialized) mapView.onPause(); super.onPause() }
    override fun onStop() { if (::mapView.isInitialized) mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); if (::mapView.isInitialized) mapView.onLowMemory() }
    override fun onDestroy() { if (::mapView.isInitialized) mapView.onDestroy(); super.onDestroy() }
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out); if (::mapView.isInitialized) mapView.onSaveInstanceState(out)
    }
}
