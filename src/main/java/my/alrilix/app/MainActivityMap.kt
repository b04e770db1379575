package my.alrilix.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

// The map screen: camera, theme, events, layers, points, saved places, sponsors.

/** Map-screen state that only these members use. */
internal class MapState {
    val light = MapTheme.LightGate()
    var settled: Job? = null
    /** The last nearby answer, for the places list. */
    var nearby: List<NearbyPlace> = emptyList()
    /** The events and chargers drawn, for a tap on their icons. */
    var events: List<RoadEvent> = emptyList()
    var chargers: List<Charger> = emptyList()
    /** What the server found for the [searched] text. */
    var searched = ""
    var found: List<Place>? = null
    var filters: AppCompatDialog? = null
    /** Sponsor pins stay good for the server's valid_s inside the box they were fetched for. */
    var adsUntil = 0L
    var adsBox: LatLngBounds? = null
    val logos = HashMap<String, Bitmap>()
}

private val PLACE_KINDS = listOf("food", "fuel", "lodging", "parking")
private val LAYER_IDS = mapOf("ev" to R.id.layer_ev, "food" to R.id.layer_food, "fuel" to R.id.layer_fuel,
    "lodging" to R.id.layer_lodging, "parking" to R.id.layer_parking)
private const val AMBIENT_CACHE_BYTES = 64L * 1024 * 1024
private const val RECENTER_MS = 6_000L
private const val GREY = 0xFF607D8B.toInt()

/** The views of the map screen; called once from onCreate. */
internal fun MainActivity.setUpMapViews() {
    findViewById<View>(R.id.my_location).setOnClickListener {
        following = true; showBackBar(false)
        (lastFixAt() ?: carAt)?.let { map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(it.lat, it.lon))) }
    }
    for ((kind, id) in LAYER_IDS) findViewById<TextView>(id).apply {
        isSelected = saved.layerOn(kind)
        setOnClickListener {
            saved.setLayer(kind, !saved.layerOn(kind)); isSelected = saved.layerOn(kind)
            if (kind == "ev" && !isSelected) drawChargers(emptyList())
            refreshNearby()
        }
        setOnLongClickListener { showLayerFilters(kind, this); true }
    }
    findViewById<View>(R.id.places_button).setOnClickListener { showPlaces() }
    val search = findViewById<EditText>(R.id.search)
    search.setOnFocusChangeListener { _, has -> if (has) showSearchList(search.text.toString()) }
    search.setOnClickListener { showSearchList(search.text.toString()) }
    search.doAfterTextChanged { if (search.hasFocus()) showSearchList(it.toString()) }
    search.setOnEditorActionListener { _, action, _ ->
        (action == EditorInfo.IME_ACTION_SEARCH).also { if (it) searchSubmit(search.text.toString()) }
    }
    findViewById<View>(R.id.search_clear).setOnClickListener { search.text.clear(); closeSearchList() }
    showSuggestion()
    showSplashSponsor()
    lifecycleScope.launch {
        runCatching { api.adSplash(lang(), saved.adsPreview) }
            .onSuccess { saveSplashSponsor(it.takeIf { saved.getShowSponsored() }) }
    }
    // Counts go out when the screen is left, and what a killed process left behind at the next start.
    lifecycle.addObserver(LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_START || e == Lifecycle.Event.ON_STOP) AdStats.flush(this, api, saved.adsPreview)
    })
}

/** The map's part, once it is ready: camera on the last fix, cache, listeners, light sensor. */
internal fun MainActivity.setUpMap(m: MapLibreMap) {
    lastFixAt()?.let { m.cameraPosition = CameraPosition(LatLng(it.lat, it.lon), 15.0, 0.0, 0.0) }
    OfflineManager.getInstance(this).setMaximumAmbientCacheSize(AMBIENT_CACHE_BYTES, MainActivityFileSourceCallback())
    m.addOnCameraIdleListener { cameraSettled(m) }
    m.addOnMapLongClickListener { p ->
        openPoint(Place(getString(R.string.map_point), "", null, null, null, LonLat(p.longitude, p.latitude))); true
    }
    m.addOnMapClickListener { p -> tapMap(m, p) }
    watchLight()
}

/** The newest last-known fix of any enabled provider, or null without one (or without permission). */
private fun MainActivity.lastFixAt(): LonLat? {
    val lm = getSystemService(LocationManager::class.java) ?: return null
    return lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }?.let { LonLat(it.longitude, it.latitude) }
}

// —— camera, gestures, theme ——

/** A touch raises the map's frame rate; idle it drops to save the battery. */
internal fun MainActivity.touchFrameRate(touching: Boolean) {
    findViewById<MapView>(R.id.map).setMaximumFps(if (touching) 60 else 30)
}

internal fun MainActivity.showBackBar(show: Boolean) {
    findViewById<View?>(R.id.nav_back_bar)?.isVisible = show
}

/** Following comes back by itself a few seconds after the last gesture in navigation. */
internal fun MainActivity.recenterWhenIdle() {
    recenterJob?.cancel()
    if (!inNav || following) return
    recenterJob = lifecycleScope.launch {
        delay(RECENTER_MS)
        following = true; showBackBar(false)
        carAt?.let { map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(it.lat, it.lon))) }
    }
}

/** The car pin is the vehicle chosen in the menu, drawn anew so a new choice shows at once. */
internal fun MainActivity.drawCar(at: LonLat) {
    val (vehicle, color, box) = VehicleIcons.current(this)
    style?.addImage("car", VehicleIcons.bitmap(this, vehicle, color, box))
    showFeatures("car", listOf(point(at, "car")))
}

/** Day or night colours on the style, by the saved choice, the sun and the light sensor. */
internal fun MainActivity.applyMapTheme() {
    val s = style ?: return
    MapTheme.apply(s, MapTheme.colours(s.json),
        MapTheme.isNight(saved.getMapTheme(), lastFixAt(), System.currentTimeMillis(), mapState.light.dim))
}

private fun MainActivity.watchLight() {
    val sm = getSystemService(SensorManager::class.java)
    val sensor = sm?.getDefaultSensor(Sensor.TYPE_LIGHT)
    val listener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            if (mapState.light.update(e.values[0], SystemClock.elapsedRealtime())) applyMapTheme()
        }
        override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
    }
    lifecycle.addObserver(LifecycleEventObserver { _, e ->
        if (sensor == null) return@LifecycleEventObserver
        if (e == Lifecycle.Event.ON_RESUME) sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        if (e == Lifecycle.Event.ON_PAUSE) { sm.unregisterListener(listener); mapState.light.reset() }
    })
    // Once a minute: the sun moves, and a steady light reading must still flip the gate after 60 s.
    lifecycleScope.launch {
        repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) { delay(60_000); mapState.light.tick(SystemClock.elapsedRealtime()); applyMapTheme() }
        }
    }
}

// —— drawing: GeoJSON sources with an icon layer each ——

/** Puts [features] in the source [id]; the source and its icon layer are made the first time. */
internal fun MainActivity.showFeatures(id: String, features: List<Feature>) {
    val s = style ?: return
    val src = s.getSourceAs<GeoJsonSource>(id) ?: GeoJsonSource(id).also {
        s.addSource(it); s.addLayer(SymbolLayer(id, id).withProperties(PropertyFactory.iconImage(Expression.get("icon"))))
    }
    src.setGeoJson(FeatureCollection.fromFeatures(features))
}

internal fun point(at: LonLat, icon: String, vararg props: Pair<String, Any?>): Feature =
    Feature.fromGeometry(Point.fromLngLat(at.lon, at.lat)).apply {
        addStringProperty("icon", icon)
        for ((k, v) in props) when (v) {
            is Number -> addNumberProperty(k, v)
            is String -> addStringProperty(k, v)
        }
    }

/** The style image [name]: the drawable of that name if the app has one, else a dot in [color]. */
internal fun MainActivity.image(name: String, color: Int): String {
    val s = style ?: return name
    if (s.getImage(name) != null) return name
    val res = resources.getIdentifier(name.replace("dest-pin", "destination_pin").replace('-', '_'), "drawable", packageName)
    s.addImage(name, (if (res != 0) BitmapFactory.decodeResource(resources, res) else null) ?: dot(color, 20))
    return name
}

private fun MainActivity.dot(color: Int, sizeDp: Int): Bitmap {
    val px = dp(sizeDp).coerceAtLeast(1)
    return Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888).also {
        Canvas(it).drawCircle(px / 2f, px / 2f, px / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    }
}

private fun hex(color: Int) = String.format("#%06X", color and 0xFFFFFF)

/** A list row's distance: "1.2 km". */
private fun km(m: Long) = String.format(Locale.US, "%.1f km", m / 1000.0)

// —— road events and chargers of the visible area ——

/** Each time the camera settles: the area's events and chargers, the sponsor pins, and their count. */
private fun MainActivity.cameraSettled(m: MapLibreMap) {
    val b = m.projection.visibleRegion.latLngBounds
    mapState.settled?.cancel()
    mapState.settled = lifecycleScope.launch {
        launch { loadVisibleEvents(m, b) }
        loadAdPins(b)
        countVisibleAdPins(this@cameraSettled, m, m.cameraPosition)
    }
}

internal fun MainActivity.drawEvents(list: List<RoadEvent>) = showFeatures("events", list.also { mapState.events = it }.map { e ->
    val color = EVENT_COLORS[e.category] ?: GREY
    point(e.at, image("ev_${e.category}", color), "id" to e.id, "category" to e.category, "color" to hex(color))
})

/** Chargers of the EV layer, as its filter keeps them. */
internal fun MainActivity.drawChargers(list: List<Charger>) {
    val option = saved.layerFilter("ev")
    showFeatures("chargers", list.filter { saved.layerOn("ev") && LayerFilters.keepCharger(it.tier, it.connectors.map { c -> c.type }, option) }
        .also { mapState.chargers = it }.map { c ->
            val color = CHARGER_COLORS[c.tier] ?: GREY
            point(c.at, image("ev_charger_${c.tier}", color), "id" to c.id, "name" to c.name, "tier" to c.tier, "color" to hex(color))
        })
}

// —— layers, filters, nearby places ——

/** The places of the layers that are on, around the map's centre. */
internal fun MainActivity.refreshNearby() {
    val t = map?.cameraPosition?.target ?: return
    val kinds = PLACE_KINDS.filter { saved.layerOn(it) }
    lifecycleScope.launch {
        refreshNearbyBody(kinds, saved.layerOn("ev"), { mapState.nearby = it }, LonLat(t.longitude, t.latitude))
    }
}

/** The places of the layers that are on, as each layer's filter keeps them. */
private fun MainActivity.shown(list: List<NearbyPlace>) =
    list.filter { saved.layerOn(it.kind) && LayerFilters.keepPlace(it, saved.layerFilter(it.kind)) }

/** The places shown, labelled with their food tags. */
internal fun MainActivity.drawNearby(list: List<NearbyPlace>) = showFeatures("nearby", shown(list).map { p ->
        point(p.at, image("ic_${p.kind}", GREY), "name" to p.name, "kind" to p.kind, "ref" to p.ref,
            "label" to (listOf(p.name) + p.tags.map { FoodTagText.label(this, it) }.distinct()).joinToString(" · "))
    })

private fun MainActivity.filterText(option: String) = when (option) {
    "ac" -> getString(R.string.filter_ev_ac)
    "ccs" -> getString(R.string.filter_ev_ccs)
    "chademo" -> getString(R.string.filter_ev_chademo)
    "malay" -> getString(R.string.filter_malay)
    else -> FoodTagText.label(this, option)
}

/** The options of one layer; for food also the area's local favourites. Picking one redraws the layer. */
internal fun MainActivity.showLayerFilters(kind: String, item: View) {
    val opts = LayerFilters.options(kind) + if (kind == "food")
        LayerFilters.CUISINE_CHIPS + LayerFilters.FAST_FOOD_BRANDS.map { LayerFilters.FF + it.first } else emptyList()
    if (opts.isEmpty()) return
    mapState.filters?.dismiss()
    filterFor = kind; filterItem = item
    val now = saved.layerFilter(kind)
    val rows: MutableList<Pair<String, (() -> Unit)?>> = opts.map { o ->
        (if (o == now) "✓ " else "") + LayerFilters.label(o) { filterText(it) } to { saved.setLayerFilter(kind, o); refreshNearby() }
    }.toMutableList()
    if (kind == "food") {
        rows += getString(if (localShops.isEmpty()) R.string.filter_local_none else R.string.filter_local_note) to null
        localShops.forEach { p -> rows += p.name to { showPlaceDialog(p.name, p.label, p.at, p.ref, p.kind) } }
    }
    val d = listDialog((item as? TextView)?.text?.toString().orEmpty(), rows)
    mapState.filters = d
    d.setOnDismissListener { if (mapState.filters === d) { mapState.filters = null; filterFor = null; filterItem = null } }
}

/** The places found, nearest first, or in the order along the way while a route is up. */
private fun MainActivity.showPlaces() {
    val places = shown(mapState.nearby).map { Place(it.name, it.label, null, null, it.distanceM, it.at, it.kind, it.ref, driveM = it.driveM) }
        .let { l -> if (destination != null) l.sortedWith(DriveDistanceComparator()) else l.sortedBy { it.distanceM } }
    listDialog(getString(R.string.nearby_title), places.map { p ->
        "${p.name}\n${p.label}" to { showPlaceDialog(p.name, p.label, p.at, p.ref, p.kind) }
    }.ifEmpty { listOf(getString(R.string.no_results) to null) })
}

/** A titled list of rows; a row with an action closes the list and runs it. */
private fun MainActivity.listDialog(title: String, rows: List<Pair<String, (() -> Unit)?>>): AppCompatDialog {
    val d = AppCompatDialog(this)
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(16), dp(20), dp(16)) }
    box.addView(TextView(this).apply { text = title; textSize = 18f; setTypeface(typeface, Typeface.BOLD) })
    for ((text, go) in rows) box.addView(TextView(this).apply {
        this.text = text; textSize = 16f; setPadding(0, dp(12), 0, dp(12))
        go?.let { setOnClickListener { d.dismiss(); it() } }
    })
    d.setContentView(ScrollView(this).apply { addView(box) })
    d.show()
    return d
}

// —— a point on the map ——

/** The sheet of one point (share, go, add), with its area filled in from the server and its pin drawn. */
internal fun MainActivity.openPoint(place: Place) {
    showFeatures("dest", listOf(point(place.at, image(Countries.pin(this, place.at), 0xFFC62828.toInt()))))
    val sheet = PointSheet(this, place.name, place.at,
        onShare = { ShareSheet(this, ShareLink.url(place.at, place.name), place.name, null).show() },
        onGo = { if (place.confirm) checkDestination(place) else goTo(place) },
        onAdd = { contribute.placeForm(place.at, "") { refreshNearby() } },
    ).show()
    lifecycleScope.launch { prefillSheet(sheet, this@openPoint, place) }
}

/** A result that is not exact is checked first: go anyway, or move the pin and then go. */
private fun MainActivity.checkDestination(place: Place) {
    AlertDialog.Builder(this).setTitle(R.string.dest_unsure_title).setMessage(R.string.dest_unsure_text)
        .setPositiveButton(R.string.dest_go_anyway) { _, _ -> goTo(place) }
        .setNeutralButton(R.string.dest_adjust) { _, _ -> pickSpot(place.at, R.string.pin_hint, false, { goTo(place.copy(at = it)) }, {}) }
        .setNegativeButton(R.string.cancel, null).show()
}

/** Going somewhere keeps it in the recent trail. */
internal fun MainActivity.goTo(place: Place) {
    saved.addHistory(SavedPlace(place.name, place.at, detail = place.label.ifEmpty { null }))
    planRoute(place)
}

/** A tap on a sponsor pin, a place, a road event or a charger opens its dialog or card. */
private fun MainActivity.tapMap(m: MapLibreMap, p: LatLng): Boolean {
    val f = m.queryRenderedFeatures(m.projection.toScreenLocation(p), "ad-pins", "nearby", "events", "chargers").firstOrNull() ?: return false
    val at = (f.geometry() as Point).let { LonLat(it.longitude(), it.latitude()) }
    val pin = f.getNumberProperty("i")?.let { adPins.getOrNull(it.toInt()) }
    val id = f.getNumberProperty("id")?.toLong()
    val event = mapState.events.takeIf { f.hasProperty("category") }?.firstOrNull { it.id == id }
    val charger = mapState.chargers.takeIf { f.hasProperty("tier") }?.firstOrNull { it.id == id }
    when {
        pin != null -> {
            AdStats.tapped(this, pin.campaignId, "browse_pin", pin.ref, SystemClock.elapsedRealtime(), place = pin.ref)
            showPlaceDialog(pin.name, pin.brandName, at, pin.ref, pin.grp)
        }
        event != null -> showEvent(event)
        charger != null -> showChargerCard(charger)
        else -> showPlaceDialog(f.getStringProperty("name"), f.getStringProperty("label"), at,
            if (f.hasProperty("ref")) f.getStringProperty("ref") else null, f.getStringProperty("kind"))
    }
    return true
}

/** One place: go, favourite, naming and tags, and the sponsor card of its category. */
private fun MainActivity.showPlaceDialog(name: String, label: String, at: LonLat, ref: String?, kind: String) {
    val d = AppCompatDialog(this)
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(16), dp(20), dp(16)) }
    box.addView(TextView(this).apply { text = name; textSize = 18f; setTypeface(typeface, Typeface.BOLD) })
    box.addView(TextView(this).apply { text = label })
    val place = Place(name, label, null, null, null, at, ref = ref)
    box.addView(TextView(this).apply {
        text = getString(R.string.nearby_go); setPadding(0, dp(12), 0, dp(12))
        setOnClickListener { d.dismiss(); goTo(place) }
    })
    box.addView(TextView(this).apply {
        text = getString(R.string.fav); setPadding(0, dp(12), 0, dp(12))
        setOnClickListener { saved.toggleFavorite(SavedPlace(name, at, detail = label)); showNotice(getString(R.string.faved)) }
    })
    if (ref != null) placeActionRows(name, ref, kind).forEach { (text, go) ->
        box.addView(TextView(this).apply {
            this.text = text; setPadding(0, dp(12), 0, dp(12))
            setOnClickListener { d.dismiss(); go() }
        })
    }
    d.setContentView(box)
    d.show()
    if (ref != null && saved.getShowSponsored()) lifecycleScope.launch { addSponsorCardView(d, this@showPlaceDialog, box, ref) }
}

// —— saved places and the search box ——

/** Home, work, favourites and the recent trail matching [typed], then what the server found for it; empty hides the list. */
private fun MainActivity.showSearchList(typed: String) {
    val box = findViewById<LinearLayout>(R.id.results)
    box.removeAllViews()
    fun row(text: String, go: (() -> Unit)?) = box.addView(TextView(this).apply {
        this.text = text; textSize = 16f; setPadding(dp(16), dp(12), dp(16), dp(12))
        go?.let { setOnClickListener { it() } }
    })
    fun pick(p: SavedPlace) = row(p.name) { closeSearchList(); openPoint(Place(p.name, p.detail.orEmpty(), null, null, null, p.at)) }
    val q = typed.trim().lowercase()
    fun hit(p: SavedPlace) = q.isEmpty() || q in p.name.lowercase()
    saved.home?.takeIf(::hit)?.let { row(getString(R.string.saved_home), null); pick(it) }
    saved.getWork()?.takeIf(::hit)?.let { row(getString(R.string.saved_work), null); pick(it) }
    saved.getFavorites().filter(::hit).takeIf { it.isNotEmpty() }?.let { row(getString(R.string.fav), null); it.forEach(::pick) }
    if (!saved.keepHistory) row(getString(R.string.history_off), null)
    else saved.getRecent().filter(::hit).takeIf { it.isNotEmpty() }?.let { recent ->
        row(getString(R.string.recent), null); recent.forEach(::pick)
        row(getString(R.string.clear_recent)) { saved.clearHistory(); showSearchList(typed) }
    }
    mapState.found?.takeIf { mapState.searched == typed.trim() }?.let { found ->
        found.forEach { p ->
            row("${p.name}\n" + listOfNotNull(p.label.ifEmpty { p.area }, p.statusLabel,
                p.distanceM?.let(::km), precisionText(p.precision)).joinToString(" · ")) {
                closeSearchList(); openPoint(p)
            }
        }
        if (found.isEmpty()) {
            row(getString(R.string.no_results), null)
            val at = map?.cameraPosition?.target
            if (at != null) row(getString(R.string.add_named, mapState.searched)) { closeSearchList(); placeFormAt(LonLat(at.longitude, at.latitude), mapState.searched) }
        }
    }
    findViewById<View>(R.id.results_scroll).isVisible = box.childCount > 0
}

internal fun MainActivity.closeSearchList() { findViewById<View>(R.id.results_scroll).isVisible = false }

/** A pasted link or coordinate opens its point; a short link can't be read here; other text is searched for. */
private fun MainActivity.searchSubmit(text: String) {
    val shared = ShareLink.parse(text)
    val at = shared?.at
    when {
        at != null -> { closeSearchList(); openPoint(Place(shared.name ?: getString(R.string.map_point), "", null, null, null, at)) }
        ShareLink.isShortLink(text) -> showNotice(getString(R.string.shared_short_link))
        else -> { showSearchList(shared?.query ?: text); searchPlaces(shared?.query ?: text) }
    }
}

/** Searches the server around the map's centre; the results join the search list. */
internal fun MainActivity.searchPlaces(text: String) {
    val q = text.trim()
    if (q.isEmpty()) return
    // A link that opens the app searches once the map is there.
    val t = map?.cameraPosition?.target ?: return findViewById<MapView>(R.id.map).getMapAsync { searchPlaces(q) }
    lifecycleScope.launch {
        val found = try { api.search(q, LonLat(t.longitude, t.latitude), lang()) }
            catch (e: ApiException) { return@launch showNotice(getString(if (e.code == "network") R.string.offline else R.string.e_other)) }
        mapState.searched = q; mapState.found = found
        showSearchList(q)
    }
}

/** How exact a result's spot is, when it is not exact. */
private fun MainActivity.precisionText(precision: String?) = when (precision) {
    null, "exact" -> null
    "street" -> getString(R.string.precision_street)
    "interpolated" -> getString(R.string.precision_interpolated)
    else -> getString(R.string.precision_unknown)
}

/** The card suggesting home, work or a habit for this time of day. */
private fun MainActivity.showSuggestion() {
    val card = findViewById<View>(R.id.suggest)
    val (p, kind) = saved.suggestion(Calendar.getInstance(), lastFixAt()) ?: return
    findViewById<TextView>(R.id.suggest_text).text = when (kind) {
        Saved.Kind.HOME -> getString(R.string.suggest_home)
        Saved.Kind.WORK -> getString(R.string.suggest_work)
        Saved.Kind.HABIT -> getString(R.string.suggest_habit, p.name)
    }
    card.isVisible = true
    findViewById<View>(R.id.suggest_go).setOnClickListener {
        card.isVisible = false; goTo(Place(p.name, p.detail.orEmpty(), null, null, null, p.at))
    }
    findViewById<View>(R.id.suggest_no).setOnClickListener { card.isVisible = false }
}

// —— sponsored places ——

/** The sponsor pins of the visible area, fetched again once valid_s is over or the view leaves their box. */
internal suspend fun MainActivity.loadAdPins(b: LatLngBounds) {
    val st = mapState
    if (!saved.getShowSponsored()) { adPins = emptyList(); st.adsUntil = 0L; drawAdPins(); return }
    val box = st.adsBox
    val fresh = SystemClock.elapsedRealtime() < st.adsUntil && box != null && b.longitudeWest >= box.longitudeWest &&
        b.longitudeEast <= box.longitudeEast && b.latitudeSouth >= box.latitudeSouth && b.latitudeNorth <= box.latitudeNorth
    if (!fresh) {
        val got = runCatching {
            api.adPins(b.longitudeWest, b.latitudeSouth, b.longitudeEast, b.latitudeNorth, saved.adsPreview)
        }.getOrNull() ?: return
        got.items.mapNotNull { it.logo }.distinct().forEach { loadAdLogo(it) }
        adPins = got.items; st.adsBox = b; st.adsUntil = SystemClock.elapsedRealtime() + got.validS * 1000L
    }
    drawAdPins()
}

/** Each pin carries its index in [MainActivity.adPins] as "i", which the count and the tap read. */
private fun MainActivity.drawAdPins() = showFeatures("ad-pins", adPins.mapIndexed { i, p ->
    val name = "ad-${p.campaignId}"
    style?.takeIf { it.getImage(name) == null }?.addImage(name, adIcon(p.short, p.color, p.logo, 32))
    point(p.at, name, "i" to i, "name" to p.name)
})

/** Fetches a brand logo once; [adIcon] draws it when it is there. */
internal suspend fun MainActivity.loadAdLogo(path: String) {
    if (path in mapState.logos) return
    api.adLogo(path)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { mapState.logos[path] = it }
}

internal fun MainActivity.adCategory(category: String): String = when (category) {
    "bank" -> getString(R.string.ad_cat_bank)
    "energy" -> getString(R.string.ad_cat_energy)
    "food" -> getString(R.string.ad_cat_food)
    "lodging" -> getString(R.string.ad_cat_lodging)
    "parking" -> getString(R.string.ad_cat_parking)
    "shopping" -> getString(R.string.ad_cat_shopping)
    else -> getString(R.string.sponsored)
}

/** A round brand badge: the logo if it was loaded, else the brand's short name on its colour. */
internal fun MainActivity.adIcon(short: String, color: Int, logo: String?, sizeDp: Int): Bitmap {
    val out = dot(color, sizeDp)
    val px = out.width.toFloat()
    val c = Canvas(out)
    val img = logo?.let { mapState.logos[it] }
    if (img != null) c.drawBitmap(img, null, RectF(px * 0.2f, px * 0.2f, px * 0.8f, px * 0.8f), null)
    else Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = px * 0.4f; typeface = Typeface.DEFAULT_BOLD
        c.drawText(short, px / 2, px / 2 - (descent() + ascent()) / 2, this)
    }
    return out
}

/** The campaign's branches, nearest first; one opens its point. */
internal fun MainActivity.showAdBranches(ad: AdCard) {
    listDialog("${ad.brandName} · ${getString(R.string.ad_branches)}", ad.branches.map { b ->
        "${b.name}\n${km(b.distanceM)}" to {
            AdStats.tapped(this, ad.campaignId, "branch_list", b.ref, SystemClock.elapsedRealtime(), place = b.ref)
            openPoint(Place(b.name, ad.brandName, null, null, b.distanceM, b.at, ref = b.ref))
        }
    })
}

internal fun MainActivity.openAdLink(link: String) {
    if (AD_LINK.matches(link)) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
}

/** The sponsor kept at the last start greets this one; its kept logo serves the icons until the network answers. */
private fun MainActivity.showSplashSponsor() {
    if (!saved.getShowSponsored()) return
    val j = runCatching { JSONObject(splashFile.readText()) }.getOrNull() ?: return
    j.optString("logo").takeIf { it.isNotEmpty() }?.let { path ->
        BitmapFactory.decodeFile(splashLogo.path)?.let { mapState.logos[path] = it }
    }
    showNotice("${getString(R.string.sponsored)} · ${j.optString("brand_name")}: ${j.optString("title")}")
    AdStats.seen(this, j.optLong("campaign_id"), "splash", "", SystemClock.elapsedRealtime())
}
