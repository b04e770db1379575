package my.alrilix.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Typeface
import android.graphics.drawable.AnimatedImageDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression.eq
import org.maplibre.android.style.expressions.Expression.get
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.fillOpacity
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Home setup (first run, or editing from settings): location permission,
 * a short tutorial, the pin on the roof, then the address form.
 */
class HomeSetupActivity : AppCompatActivity() {

    internal val api = Api("https://app.example")
    private lateinit var saved: Saved

    // Funnel steps are held back until the gate mode is known.
    private var modeKnown = false
    private val countsWaiting = mutableListOf<String>()

    // App language if set, else the system one; only ms and zh are supported besides en.
    internal fun lang(): String = (AppCompatDelegate.getApplicationLocales()[0]?.language
        ?: resources.configuration.locales[0].language)
        .let { l -> if (l == "ms" || l == "zh") l else "en" }

    internal fun count(step: String) {
        if (editing) return
        if (!modeKnown) countsWaiting.add(step)
        else Funnel.mark(this, api, lifecycleScope, step)
    }

    private enum class Step { LOCATION, TIPS, PIN, FORM }

    private lateinit var mapView: MapView
    private lateinit var pin: ImageView
    private lateinit var page: View
    private lateinit var body: LinearLayout
    private lateinit var actions: LinearLayout
    private var map: MapLibreMap? = null
    private var style: Style? = null
    private var placed = false
    private var step = Step.LOCATION
    // Step to return to once location is available again.
    private var resumeTo: Step? = null

    // Last location fix.
    internal var fix: Location? = null

    // After a denial the system prompt may no longer appear; the button
    // then opens the app's settings instead.
    private var deniedOnce = false
    private var askedPrecise = false

    /**
     * Decides between the system prompt and the app's settings page. On the first tap deniedOnce
     * is false, so it asks. After a denial with no rationale and no coarse grant, it opens
     * settings. If coarse is held and precise has not been asked yet, it asks once more.
     * askedPrecise is set before launching, so a later tap without a rationale goes to settings.
     */
    private fun askOrSettings() {
        val coarse = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val ask = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
            || !deniedOnce || (coarse && !askedPrecise)
        if (coarse) askedPrecise = true
        if (ask) askLocation.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        else startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)))
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, which the
     * result API requires. Only a fine grant counts as success: coarse alone still sets
     * deniedOnce. Either way, showLocationStep then re-checks and either moves on or redraws the
     * prompt.
     */
    private val askLocation = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) {
        val fine = it[Manifest.permission.ACCESS_FINE_LOCATION] == true
        deniedOnce = !fine
        if (!fine) count("location_denied")
        showLocationStep()
    }

    // The location switch can go off while the permission is held.
    private val locationSwitch = object : BroadcastReceiver() {
        // Registered in onResume and unregistered in onPause, so it only reacts while the screen
        // is in front.
        override fun onReceive(c: Context, i: Intent) = checkLocation()
    }

    /**
     * The form is excluded so that losing location does not throw away a half-filled address. The
     * location page is excluded because it is already showing. Regaining location while on that
     * page returns to the step that was interrupted.
     */
    private fun checkLocation() {
        val have = HomeGate.locationReady(this)
        if (!have && step != Step.LOCATION && step != Step.FORM) showLocationStep()
        else if (have && step == Step.LOCATION) locationBack()
    }

    /**
     * The order matters here. The edit flag is read before anything can call count. MapLibre is
     * initialised before the layout with the MapView is inflated. Views are looked up before the
     * inset and click listeners use them. The map lifecycle starts before showLocationStep draws
     * the first page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because the layout contains a MapView.
        MapLibre.getInstance(this)
        setContentView(R.layout.activity_home_setup)
        // Read first, because count, back, showTips and fillForm all branch on it.
        editing = intent.getBooleanExtra(EXTRA_EDIT, false)
        // While editing, the mode is never fetched and modeKnown stays false; count returns early
        // in that case anyway.
        if (!editing) lifecycleScope.launch {
            HomeGate.refreshMode(this@HomeSetupActivity, api)
            modeKnown = true
            // Only a fresh start reports "location". A recreation restores state and does not
            // count it again.
            if (savedInstanceState == null) count("location")
            // Steps queued earlier are replayed in their original order after "location". For
            // example, if location was already on, showLocationStep jumped to the tips page, and
            // "tips" was queued until now.
            countsWaiting.toList().also { countsWaiting.clear() }.forEach(::count)
            // The skip button depends on the mode, so redraw the tips if they are showing.
            if (step == Step.TIPS) showTips()
        }
        // lang and notice are handed over as callbacks, so Contribute can read the language and
        // show its messages through this activity.
        saved = Saved(this); contribute = Contribute(
            this, api, LangReference(this), NoticeReference(this))
        mapView = findViewById(R.id.home_map); pin = findViewById(R.id.home_pin)
        page = findViewById(R.id.home_page); body = findViewById(R.id.home_page_body)
        // Runs after the views are found, because it resizes several of them by id.
        actions = findViewById(R.id.home_page_actions); capFontScale()

        // Keep controls and page content clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.home_root)) { _, inset ->
            val bars = inset.getInsets(WindowInsetsCompat.Type.systemBars())
            (findViewById<View>(R.id.home_hint).layoutParams as FrameLayout.LayoutParams)
                .topMargin = bars.top + dp(8)
            (findViewById<View>(R.id.home_bar).layoutParams as FrameLayout.LayoutParams)
                .bottomMargin = bars.bottom + dp(8)
            // The page covers the whole screen, so its top padding takes in the status bar height.
            body.setPadding(dp(24), bars.top + dp(8), dp(24), dp(16))
            // The bottom inset goes under the buttons, not the body, so the action row sits above
            // the navigation bar.
            actions.setPadding(dp(24), dp(4), dp(24), bars.bottom + dp(12))
            // Re-lays out the hint so its layout listener recomputes the zoom buttons' margin from
            // the new height.
            findViewById<View>(R.id.home_hint).requestLayout()
            // The insets are returned unconsumed, so child views still receive them.
            inset
        }

        findViewById<View>(R.id.home_tips_again).setOnClickListener { showTips() }
        findViewById<View>(R.id.home_confirm).setOnClickListener { confirmPin() }
        findViewById<View>(R.id.home_zoom_in).setOnClickListener { zoomAtPin(+1.0) }
        findViewById<View>(R.id.home_zoom_out).setOnClickListener { zoomAtPin(-1.0) }
        // The drag listener is set once here; showPage only toggles the pin's visibility.
        setUpPinDrag()
        // Keep the zoom buttons below the hint; only relayout when the margin changes.
        findViewById<View>(R.id.home_hint).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, _ ->
            val z = findViewById<View>(R.id.home_zoom)
            val lp = z.layoutParams as FrameLayout.LayoutParams
            // Writing the margin triggers another layout and so another callback. The equality
            // check stops that loop. Posting defers the relayout until after the current pass.
            if (lp.topMargin != bottom + dp(12)) { lp.topMargin = bottom + dp(12); z.post { z.requestLayout() } }
        }

        // The MapView needs every lifecycle call forwarded; the overrides near the end of the
        // class do the rest.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { m ->
            map = m
            m.uiSettings.isAttributionEnabled = false
            m.uiSettings.isLogoEnabled = false
            m.uiSettings.isRotateGesturesEnabled = false
            m.uiSettings.isTiltGesturesEnabled = false
            // A fixed starting view is used until centreOnStart moves the camera to a saved home
            // or a fix.
            m.cameraPosition = CameraPosition.Builder()
                .target(LatLng(1.95, 103.0)).zoom(10.0).build()
            m.setStyle(Style.Builder().fromUri("https://app.example/map/style.json")) { s ->
                style = s; addBuildingLayers(s)
                // If the pin page opened before the style loaded, centreOnStart returned early
                // because style was null; it is retried here.
                if (step == Step.PIN) centreOnStart()
            }
            // After every pan or zoom settles, footprints are refetched for the new view and the
            // roof under the pin is re-checked.
            m.addOnCameraIdleListener { loadBuildings(); markRoof() }
        }
        // Always enabled, so every back press goes through back() instead of closing the activity
        // directly.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = back()
        })
        // This may jump straight past the location page when location is already available.
        showLocationStep()
    }

    // Scale the fixed text sizes with the user's font scale, capped at 1.3x.
    private fun capFontScale() {
        // For example, a font scale of 1.5 gives a multiplier of 1.3, so the hint is set to 18 ×
        // 1.3 = 23.4 sp. A scale of 0.85 gives 15.3 sp.
        val cap = minOf(resources.configuration.fontScale, 1.3f)
        for ((id, sp) in listOf(
            R.id.home_hint to 18f, R.id.home_roof to 14f, R.id.home_tips_again to 14f,
            R.id.home_confirm to 14f, R.id.home_zoom_in to 28f, R.id.home_zoom_out to 28f)) {
            findViewById<TextView>(id).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * cap)
        }
        findViewById<TextView>(R.id.home_roof).apply {
            // Even at large sizes the roof status stays within three lines and ends in an
            // ellipsis.
            maxLines = 3; ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * Truncates toward zero: at density 2.75, dp(8) is 22 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    internal fun notice(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * Walks the steps backwards: form to pin, pin to tips. On the tips or location page, editing
     * just closes the screen, while first-run setup asks for confirmation through ExitConfirm.
     */
    private fun back() {
        when (step) {
            Step.FORM -> showPin()
            Step.PIN -> showTips()
            else -> if (editing) finish() else ExitConfirm.ask(this)
        }
    }

    /**
     * The only place step changes. Each visit to tips or pin counts again. The page sheet hides
     * only for the pin step, and the map controls show only then. The body and action rows are
     * emptied so the caller builds the page from scratch.
     */
    private fun showPage(s: Step) {
        step = s
        when (s) { Step.TIPS -> count("tips"); Step.PIN -> count("pin"); else -> {} }
        page.isGone = s == Step.PIN
        val hideSetup = s != Step.PIN
        for (id in intArrayOf(R.id.home_hint, R.id.home_bar, R.id.home_zoom))
            findViewById<View>(id).isVisible = !hideSetup
        pin.isVisible = !hideSetup
        body.removeAllViews(); actions.removeAllViews()
    }

    private fun title(text: Int) {
        TextView(this).apply {
            setText(text); textSize = 24f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#1B1B1B"))
            setPadding(0, dp(24), 0, dp(12))
        }.also { body.addView(it) }
    }

    /**
     * Returns the view it adds, so callers can restyle it, hide it or remove it later.
     */
    private fun para(text: CharSequence, size: Float = 16f, bold: Boolean = false) =
        TextView(this).apply {
            this.text = text; textSize = size
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor(if (bold) "#1B1B1B" else "#444444"))
            setPadding(0, dp(6), 0, dp(6))
        }.also { body.addView(it) }

    /**
     * Added to the action row below the body, not to the scrolling content, and returned so the
     * caller can re-wire or disable it.
     */
    private fun button(text: Int, primary: Boolean = true, onClick: () -> Unit): Button {
        val style = if (primary) R.style.MakanButton else R.style.MakanButton_Outlined
        return Button(this, null, 0, style).apply {
            setText(text); setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
        }.also(actions::addView)
    }

    /**
     * Falls through to locationBack when location is already usable. resumeTo is only recorded
     * when arriving from another step, so redrawing this page after a permission result keeps the
     * step the user left. The three branches are: coarse-only asks for precise, nothing granted
     * asks for permission, and fine granted means the location service itself is off.
     */
    private fun showLocationStep() {
        if (HomeGate.locationReady(this)) { locationBack(); return }
        if (step != Step.LOCATION) resumeTo = step
        showPage(Step.LOCATION)
        title(R.string.home_gps_title)
        para(getString(R.string.home_gps_text))
        val fine = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && coarse) {
            // Only approximate location was granted: ask for precise.
            para(getString(R.string.home_gps_precise))
            button(R.string.home_gps_allow) { askOrSettings() }
        } else if (!fine) {
            button(R.string.home_gps_allow) { askOrSettings() }
        } else {
            // Permission is held, so the location service itself is off.
            button(R.string.home_gps_switch_on) {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
        }
    }

    /**
     * Defaults to the tips page. The form can only be rebuilt from a confirmed pin, so with no
     * pinAt it falls back to the pin step.
     */
    private fun locationBack() {
        val back = resumeTo ?: Step.TIPS
        resumeTo = null
        // `return showPin()` leaves locationBack after opening the pin page.
        if (back == Step.FORM) (pinAt ?: return showPin()).let(::showForm)
        else if (back == Step.PIN) showPin() else showTips()
    }

    /**
     * Every page after the location step re-checks location first, so none can be reached while it
     * is unavailable.
     */
    private fun showTips() {
        if (!HomeGate.locationReady(this)) { showLocationStep(); return }
        showPage(Step.TIPS)
        title(R.string.home_tips_title)

        val media = ImageView(this).apply {
            adjustViewBounds = true
            contentDescription = getString(R.string.home_tips_line)
            setBackgroundResource(R.drawable.card_bg)
            scaleType = ImageView.ScaleType.FIT_CENTER; adjustViewBounds = false
        }
        // vh is the screen height in dp. For example, 2400 px at density 3 gives 800 dp, so the
        // media gets 0.50 × 2400 = 1200 px. At 1280 px and density 2, vh is 640, so it gets 0.34 ×
        // 1280 = 435 px.
        val vh = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        body.addView(media, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            // Half the screen on tall displays, a third on shorter ones.
            (resources.displayMetrics.heightPixels * if (vh >= 720) 0.50 else 0.34).toInt()))
        playTutorial(media)
        para(getString(R.string.home_tips_line), 22f, true).gravity = Gravity.CENTER_HORIZONTAL
        para(getString(R.string.home_tips_why), 13f)

        button(R.string.home_tips_start) { showPin() }
        // The mode is read each time the page is drawn, which is why onCreate redraws the tips
        // once the mode arrives.
        if (!editing && HomeGate.mode(this) == HomeGate.SKIPPABLE)
            button(R.string.home_skip, primary = false) {
                count("skipped"); HomeGate.skip(this); openApp() }
    }

    // Animated on API 28+, a still image before; hidden if it cannot be decoded.
    private fun playTutorial(image: ImageView) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val drawable = ImageDecoder.decodeDrawable(
                    ImageDecoder.createSource(resources, R.raw.home_tutorial))
                image.setImageDrawable(drawable)
                (drawable as? AnimatedImageDrawable)?.apply {
                    repeatCount = AnimatedImageDrawable.REPEAT_INFINITE; start() }
            } else resources.openRawResource(R.raw.home_tutorial).use {
                image.setImageBitmap(BitmapFactory.decodeStream(it))
            }
        } catch (e: Exception) { image.isGone = true }
    }

    /**
     * The first visit centres the pin and starts locating. Later visits only refresh the roof
     * status, because placed is already true.
     */
    private fun showPin() {
        if (!HomeGate.locationReady(this)) { showLocationStep(); return }
        showPage(Step.PIN)
        // Coming back to the pin keeps where it was left.
        if (placed) { markRoof(); return }
        // Posted so that the pin and map have been measured before their sizes are used.
        pin.post { placePinAtCentre() }
        findViewById<TextView>(R.id.home_roof).setText(R.string.home_pin_locating)
        centreOnStart()
    }

    // Building footprints, with the one under the pin highlighted.
    private fun addBuildingLayers(s: Style) {
        // The source starts empty and loadBuildings fills it. The three layer ids are BUILDINGS
        // plus a suffix, which markRoof rebuilds by concatenation. The highlight layer is added
        // last, so it draws above the plain fill and outline.
        s.addSource(GeoJsonSource(BUILDINGS))
        s.addLayer(FillLayer("$BUILDINGS-fill", BUILDINGS).withProperties(
            fillColor("#E8A33D"), fillOpacity(0.25f)))
        s.addLayer(LineLayer("$BUILDINGS-line", BUILDINGS).withProperties(
            lineColor("#B86E00"), lineWidth(1.2f)))
        s.addLayer(FillLayer("$BUILDINGS-mine", BUILDINGS).withProperties(
            fillColor("#0B6B4C"), fillOpacity(0.55f)).withFilter(eq(get("id"), "")))
    }

    /**
     * Runs at most once, because placed is set before any async work; it needs both the map and
     * its style. When editing with a saved home, the camera jumps there straight away. A location
     * request is still made so that fix is filled, but that fix does not move the camera.
     */
    private fun centreOnStart() {
        val m = map ?: return; if (style == null || placed) return; placed = true
        // When editing, start at the saved home; otherwise wait for a fix.
        val roof = if (editing) saved.home?.at else null
        if (roof != null) {
            m.cameraPosition = CameraPosition.Builder()
                .target(LatLng(roof.lat, roof.lon))
                .zoom(18.5)
                .build()
            pin.post {
                placePinAtCentre()
                markRoof()
            }
        }
        val lm = getSystemService(LocationManager::class.java) ?: return
        // GPS is used when it is enabled; otherwise the network provider is used.
        val provider = if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        // Without a cancellation signal the request runs to completion. The main executor lets the
        // callback touch views directly.
        LocationManagerCompat.getCurrentLocation(
            lm, provider, null as CancellationSignal?, ContextCompat.getMainExecutor(this)
        ) { loc ->
            if (loc == null) { findViewById<TextView>(R.id.home_roof).setText(R.string.home_pin_no_fix); return@getCurrentLocation }
            fix = loc
            // The camera only follows the fix when there is no saved home and the user is still on
            // the pin page when it arrives.
            if (roof == null && step == Step.PIN) {
                m.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(LatLng(loc.latitude, loc.longitude), 18.5))
                pin.post { placePinAtCentre() }
            }
        }
    }

    private var editing = false

    // Puts the pin's tip at the centre of the map.
    private fun placePinAtCentre() {
        // For a 1080×1920 map and a 96×128 pin, this gives x = 492 and y = 832. The tip, at (540,
        // 960), lands on the map centre.
        pin.x = (mapView.width - pin.width) / 2f
        pin.y = mapView.height / 2f - pin.height
    }

    // Zooms around the pin's tip rather than the map centre.
    private fun zoomAtPin(steps: Double) {
        // Zooms by whole steps over 350 ms. The pin tip stays fixed on screen, so the roof under
        // it stays under it.
        val m = map ?: return
        m.animateCamera(CameraUpdateFactory.zoomBy(
            steps, pinTip().let { Point(it.x.toInt(), it.y.toInt()) }), 350)
    }

    // The pin is dragged over the map; the roof under its tip is checked on release.
    private fun setUpPinDrag() {
        // The offset between the finger and the pin's corner is captured on touch-down, so the pin
        // moves with the finger instead of jumping to it.
        var dx = 0f; var dy = 0f
        pin.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { dx = v.x - e.rawX; dy = v.y - e.rawY }
                MotionEvent.ACTION_MOVE -> {
                    // The tip is at x/2, so the box may go half off the map sideways.
                    v.x = (e.rawX + dx).coerceIn(-v.width / 2f, mapView.width - v.width / 2f)
                    // The whole pin stays vertically inside the map, so the tip's y ranges from
                    // the pin height down to the map height.
                    v.y = (e.rawY + dy).coerceIn(0f, mapView.height - v.height.toFloat())
                }
                // The roof is checked only on release, not while moving. performClick keeps the
                // touch handling consistent with accessibility services.
                MotionEvent.ACTION_UP -> { markRoof(); v.performClick() }
            }
            // Consuming every event stops the map from panning under the pin while it is dragged.
            true
        }
    }

    // Bottom centre of the pin image.
    private fun pinTip() = PointF(pin.x + pin.width / 2f, pin.y + pin.height.toFloat())

    /**
     * Returns null until the map exists; confirmPin then does nothing.
     */
    private fun pinLonLat(): LonLat? {
        val m = map ?: return null
        val ll = m.projection.fromScreenLocation(pinTip())
        return LonLat(ll.longitude, ll.latitude)
    }

    /**
     * Fetches footprints only on the pin page and from zoom 15.5 upward; at zoom 15 nothing is
     * requested. The previous request is cancelled, so only the latest viewport's result fills the
     * source. Each result triggers a fresh roof check, because new footprints may now lie under
     * the pin.
     */
    private fun loadBuildings() {
        val m = map ?: return; if (step != Step.PIN) return
        if (m.cameraPosition.zoom < 15.5) return
        val box = m.projection.visibleRegion.latLngBounds
        buildingsJob?.cancel()
        buildingsJob = lifecycleScope.launch {
            try {
                val gj = api.buildings(box.longitudeWest, box.latitudeSouth,
                    box.longitudeEast, box.latitudeNorth)
                style?.getSourceAs<GeoJsonSource>(BUILDINGS)?.setGeoJson(gj)
                markRoof()
            } catch (_: ApiException) {}    // the pin still works without footprints
        }
    }

    private var buildingsJob: Job? = null

    // Highlights the building under the pin and says whether the pin is on a roof.
    private fun markRoof() {
        val m = map ?: return; if (step != Step.PIN) return
        // Only the plain fill layer is queried at the tip's screen point, and the first feature's
        // id is taken.
        val hit = m.queryRenderedFeatures(pinTip(), BUILDINGS + "-fill")
            .firstOrNull()?.getStringProperty("id") ?: ""
        (style?.getLayer(BUILDINGS + "-mine") as? FillLayer)?.setFilter(eq(get("id"), hit))
        // Below zoom 17 the hint to zoom in wins over any roof result. For example, at 16.8 it
        // shows even when a building is hit.
        findViewById<TextView>(R.id.home_roof).setText(when {
            m.cameraPosition.zoom < MIN_ZOOM -> R.string.home_pin_zoom
            hit.isNotEmpty() -> R.string.home_on_roof
            else -> R.string.home_off_roof
        })
    }

    /**
     * Below zoom 17 the pin is not accepted. The camera flies to 18.5 over the pin's position
     * instead, so a second tap can confirm it. An accepted pin is kept in pinAt, so locationBack
     * can rebuild the form.
     */
    private fun confirmPin() {
        val m = map ?: return
        if (m.cameraPosition.zoom < MIN_ZOOM) { notice(getString(R.string.home_pin_zoom))
            // Too far out: zoom in on the pin instead of accepting it.
            m.animateCamera(CameraUpdateFactory.newLatLngZoom(
                m.projection.fromScreenLocation(pinTip()), 18.5)); return }
        pinLonLat()?.let { pinAt = it; showForm(it) }
    }

    private var pinAt: LonLat? = null
    private var choices: HomeChoices? = null

    /**
     * Each call, retries included, redraws the page and shows a waiting line while the choices
     * load. A null result with no exception is treated as a network failure. Retry calls this
     * again with the same point.
     */
    private fun showForm(at: LonLat) {
        showPage(Step.FORM)
        title(R.string.home_form_title)
        val wait = para(getString(R.string.home_pin_locating))
        lifecycleScope.launch {
            var failure: ApiException? = null
            val loaded = try { api.homeChoices(at) } catch (e: ApiException) { failure = e; null }
            // A page shown since (back, or a newer load) has taken the waiting line away, and
            // this answer with it.
            if (wait.parent == null) return@launch
            choices = loaded
            body.removeView(wait)
            if (loaded == null) {
                val why = failure ?: ApiException("network", 0)
                count("fail:" + Funnel.failCode(why))
                // Counts consecutive server-side failures only: a network failure resets the count
                // to 0, and so does a success.
                serverFails = if (HomeGate.serverFault(why)) serverFails + 1 else 0
                // Only the "network" code gets the network message; every other code gets the
                // server message.
                para(getString(if (why.code == "network") R.string.home_err_network else R.string.home_err_server))
                button(R.string.home_retry) { showForm(at) }
                offerLaterIf(why)
                return@launch
            }
            serverFails = 0
            fillForm(at, loaded)
        }
    }

    private fun label(text: Int) {
        TextView(this).apply {
            setText(text); textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.muted))
            setPadding(0, dp(12), 0, 0)
        }.also(body::addView)
    }

    // Free text with the known values offered as a dropdown.
    private fun suggesting(values: List<String>, current: String?): AutoCompleteTextView =
        AutoCompleteTextView(this).apply {
            setSingleLine()
            // Threshold 0: the full list opens on focus and on tap.
            threshold = 0; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            setAdapter(ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, values))
            setText(current ?: "")
            setOnFocusChangeListener { _, has -> if (has && values.isNotEmpty()) showDropDown() }
            setOnClickListener { if (values.isNotEmpty()) showDropDown() }
        }

    /**
     * When editing, EXTRA_OLD holds [state, taman, street, number, postcode]. Missing entries fall
     * back to the server's choices or to empty text.
     */
    private fun fillForm(at: LonLat, c: HomeChoices) {
        count("form")
        // When editing, the previous address pre-fills the fields.
        val passed = if (editing) intent.getStringArrayExtra(EXTRA_OLD) else null
        label(R.string.home_state)
        val state = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                c.states)
            // A state not in the list gives indexOf -1, which is clamped to 0, the first state.
            setSelection(c.states.indexOf(passed?.getOrNull(0) ?: c.state).coerceAtLeast(0))
        }
        body.addView(state)

        label(R.string.home_taman)
        val taman = suggesting(c.tamans, passed?.getOrNull(1))
        body.addView(taman)
        label(R.string.home_street)
        val street = suggesting(c.streets, passed?.getOrNull(2))
        body.addView(street)
        label(R.string.home_number)
        val house = EditText(this).apply {
            setSingleLine(); hint = getString(R.string.home_number_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            setText(passed?.getOrNull(3) ?: "")
        }
        body.addView(house)

        label(R.string.home_postcode)
        val postcodeBox = EditText(this).apply {
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            // The previous postcode wins, then the server's suggestion, then an empty field.
            setText(passed?.getOrNull(4) ?: c.postcode ?: "")
        }
        body.addView(postcodeBox)
        // Town and state for the typed postcode, from the bundled postcode list.
        val place = para("", 13f).apply { isVisible = false }

        val places = Postcodes.load(this)
        // A null lookup hides the line, and an empty list shows "unknown". On the first run,
        // settle is false, so a pre-filled state is not overridden when the form opens; only
        // typing moves the picker. A postcode found in two states gives no single state:
        // indexOf(null) is -1 and the selection stays.
        checkPostcode(places, state, postcodeBox, place, c, settle = false)
        postcodeBox.addTextChangedListener(FillFormPostcodeWatcher(places, state, postcodeBox, place, c))

        para(getString(when { c.onRoof -> R.string.home_on_roof
            c.footprintId != null -> R.string.home_near_roof
            else -> R.string.home_off_roof }), 13f)
        para("Plus Code: ${c.plusCode}", 13f)

        val msg = para("", 14f).apply {
            setTextColor(ContextCompat.getColor(context, R.color.error)); isVisible = false
        }
        // Created with an empty handler and re-wired below, because the real handler has to
        // disable this same button.
        val save = button(R.string.home_save) {}
        save.setOnClickListener {
            // The number is trimmed and upper-cased before matching, so " no. 8b " becomes "NO.
            // 8B" and passes NUMBER_RE.
            val num = house.text.toString().trim().uppercase(Locale.ROOT)
            val problem = when {
                !NUMBER_RE.matches(num) -> R.string.home_err_number
                // The street needs at least three characters after trimming.
                street.text.toString().trim().length < 3 -> R.string.home_err_street
                else -> null
            }
            if (problem != null) { msg.setText(problem); msg.isVisible = true; return@setOnClickListener }
            // Disabled before the request starts, so a second tap cannot send another save while
            // the first is running.
            save.isEnabled = false; msg.isVisible = false
            lifecycleScope.launch {
                FillFormSave(this@HomeSetupActivity, save, msg, state,
                    taman, street, num, postcodeBox, at).submit()
            }
        }
        button(R.string.home_back, primary = false) { showPin() }
    }

    // Consecutive server-side failures, used to decide whether to offer "later".
    internal var serverFails = 0

    /**
     * Never shown while editing; HomeGate decides from the error and the failure count. The tag
     * check keeps one offer per page even if this is called repeatedly. "later_offered" is counted
     * each time the offer is actually added.
     */
    internal fun offerLaterIf(why: ApiException) {
        if (editing || !HomeGate.offerLater(why, serverFails)) return
        if (body.findViewWithTag<View>(LATER_TAG) != null) return
        para(getString(R.string.home_later_why)).apply {
            tag = LATER_TAG
            count("later_offered")
        }
        button(R.string.home_later, primary = false) {
            count("later_taken")
            HomeGate.defer(this@HomeSetupActivity); openApp()
        }
    }

    internal lateinit var contribute: Contribute

    /**
     * Called through Contribute once a home is saved. count is a no-op when editing, so
     * "saved_later" goes straight to Funnel.mark to be recorded anyway.
     */
    internal fun done(home: Home) {
        count("saved")
        // Editing a home that was earlier deferred or skipped.
        if (editing && (HomeGate.deferred(this) || HomeGate.skipped(this)))
            Funnel.mark(this, api, lifecycleScope, "saved_later")
        // Replaces any earlier saved home. The detail joins only the non-null parts: label and
        // taman become "label, taman", and a missing label leaves just the taman.
        saved.home = SavedPlace(
            name = getString(R.string.home),
            at = home.at,
            detail = listOfNotNull(home.label, home.taman).joinToString(", ")
        )

        // The setup is marked done before leaving, whether by closing the editor or opening the
        // main screen.
        HomeGate.markDone(this)
        if (editing) { notice(getString(R.string.home_saved)); finish() }
        else openApp()
    }

    // Opens the main screen, carrying over the intent this setup interrupted.
    private fun openApp() {
        // The main screen gets the interrupted intent's action, data, type and extras. With no
        // EXTRA_NEXT it is a plain launch.
        startActivity(Intent(this, MainActivity::class.java).apply {
            intent.getParcelableExtra<Intent>(EXTRA_NEXT)?.let { n ->
                action = n.action; setDataAndType(n.data, n.type); n.extras?.let { putExtras(it) } } })
        finish()
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // During first-run setup the newest intent replaces the old one, so openApp forwards the
        // latest EXTRA_NEXT. While editing, the original intent keeps its edit extras.
        if (!editing) intent = i
    }

    override fun onStart() { super.onStart(); mapView.onStart() }
    override fun onResume() {
        super.onResume(); mapView.onResume()
        // Location may have changed while the screen was in the background, for example in the
        // settings opened from the location page, so it is re-checked before the receiver resumes
        // watching.
        checkLocation()
        ContextCompat.registerReceiver(this, locationSwitch,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }
    /**
     * Unregistering here pairs with the registration in onResume.
     */
    override fun onPause() { unregisterReceiver(locationSwitch); mapView.onPause(); super.onPause() }
    override fun onStop() { mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }
    override fun onDestroy() { mapView.onDestroy(); super.onDestroy() }
    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); mapView.onSaveInstanceState(out) }

    companion object {
        fun checkPostcode(places: Map<String, List<Postcodes.Place>>, state: Spinner,
                postcodeBox: EditText, place: TextView, c: HomeChoices, settle: Boolean) {
            val hits = Postcodes.lookup(places, state.selectedItem as? String, postcodeBox.text.toString())
            place.isVisible = hits != null
            when {
                hits == null ->  Unit
                hits.isEmpty() -> place.setText(R.string.home_postcode_unknown)
                else -> {
                    place.text = hits.joinToString(" / ") { "${it.town}, ${it.state}" }
                    // Only a postcode that names a single state moves the state picker.
                    val implied = c.states.indexOf(
                        hits.map { it.state }.distinct().singleOrNull())
                    if (settle && implied >= 0 && implied != state.selectedItemPosition)
                        state.setSelection(implied)
                }
            }
        }

        const val EXTRA_NEXT = "next"
        const val EXTRA_OLD = "old"          // [state, taman, street, number, postcode]
        const val EXTRA_EDIT = "edit"

        private const val LATER_TAG = "later"
        private const val MIN_ZOOM = 17.0
        // House number, matched upper-cased: e.g. 12, NO. 8B, LOT 13, PT 1234.
        private val NUMBER_RE = Regex("""(NO\.?\s*)?\d{1,6}[A-Z]?|(LOT|PT)\s*\d{1,7}[A-Z]?""")
        /**
         * The source id, and also the prefix of the three layer ids built in addBuildingLayers and
         * markRoof.
         */
        private const val BUILDINGS = "home-buildings"
    }
}
