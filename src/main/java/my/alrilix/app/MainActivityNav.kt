package my.alrilix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

private const val GO_COUNTDOWN_S = 10
/** A friend's trip is read again this often while it is live, as often as the friend's phone sends. */
private const val FRIEND_MS = 10_000L
/** The link [TripShare.start] hands out: the share's id on the share site. */
private val TRIP_LINK = Regex("""share\.example/t/([\w-]+)""", RegexOption.IGNORE_CASE)

/** What the route card and the trip screens keep between calls; one per activity. */
internal class NavUi {
    var result: RouteResult? = null
    var pick = 0
    var to: LonLat? = null
    var name = ""
    /** The route version last drawn on the map, so a fix doesn't redraw the line. */
    var drawn = 0
    var arrivalSent = false
    /** Driving without a route: the last fix, the hazards near it and where they were loaded. */
    var here: LonLat? = null
    var hazards: List<Hazard> = emptyList()
    var hazardsAt: LonLat? = null
    val ahead = AheadWatch()
    val speed = SpeedWatch()
}

/** Binds the route card and the trip controls, follows NavSession and opens what was shared. */
internal fun MainActivity.setUpNav() {
    findViewById<View>(R.id.route_close).setOnClickListener {
        stopGoCountdown(); findViewById<View>(R.id.route_card).isVisible = false; drawRoutes(emptyList(), -1)
    }
    findViewById<View>(R.id.route_start).setOnClickListener { startNav() }
    findViewById<View>(R.id.nav_end).setOnClickListener {
        AlertDialog.Builder(this).setMessage(R.string.end_confirm)
            .setPositiveButton(R.string.end_nav) { _, _ -> NavService.stop(this) }
            .setNegativeButton(R.string.close, null).show()
    }
    // Each tap speaks less: normal, less, alerts only, off, and round again.
    findViewById<View>(R.id.nav_sound).setOnClickListener {
        NavSession.voiceLevel = VoiceLevel.entries[(NavSession.voiceLevel.ordinal + 1) % VoiceLevel.entries.size]
        renderNav(NavSession.state.value)
    }
    findViewById<View>(R.id.nav_overview).setOnClickListener { overview() }
    findViewById<View>(R.id.nav_back).setOnClickListener { following = true; showBackBar(false); renderNav(NavSession.state.value) }
    findViewById<View>(R.id.nav_share).setOnClickListener { shareTrip() }
    findViewById<View>(R.id.nav_event_yes).setOnClickListener { answerNav(true) }
    findViewById<View>(R.id.nav_event_no).setOnClickListener { answerNav(false) }
    // The engine starts now, so warnings without a route can be spoken too.
    Voice.use(this, saved.getVoiceLang() ?: lang()) {}
    lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { observeNavigation() } }
    watchDriving()
    openShared(intent)
}

/** "Go" to [to]: during a trip it may become a stop; otherwise the routes there are fetched. */
internal fun MainActivity.planRoute(place: Place) {
    val to = place.at
    val name = place.name
    if (NavSession.active) {
        AlertDialog.Builder(this).setTitle(name)
            .setPositiveButton(R.string.stop_go) { _, _ ->
                showNotice(getString(if (NavSession.addStop(Stop(name, to))) R.string.stop_added else R.string.stop_full))
            }
            .setNeutralButton(R.string.go_there) { _, _ -> NavService.stop(this); planRoute(place) }
            .setNegativeButton(R.string.close, null).show()
        return
    }
    val from = carAt ?: navUi.here ?: map?.cameraPosition?.target?.let { LonLat(it.longitude, it.latitude) } ?: return
    destination = place
    lifecycleScope.launch {
        val result = try {
            api.route(from, to, lang(), NavSession.heading, emptyList(), saved.getAvoidTolls())
        } catch (e: ApiException) {
            return@launch showNotice(getString(R.string.offline))
        }
        if (result.routes.isEmpty()) return@launch showNotice(getString(R.string.shared_none))
        navUi.result = result; navUi.pick = 0; navUi.to = to; navUi.name = name
        showRoutes()
    }
}

/** The route card: the choices, the chosen one's time, distance, flags and steps. */
private fun MainActivity.showRoutes() {
    val result = navUi.result ?: return
    val r = result.routes[navUi.pick]
    findViewById<View>(R.id.route_card).isVisible = true
    findViewById<TextView>(R.id.route_summary).text = "${duration(r.etaS)} · ${Speech.distance(r.distanceM.toDouble(), lang())}"
    findViewById<TextView>(R.id.route_flags).text = listOfNotNull(
        r.via?.let { getString(R.string.nav_via, it) },
        r.tollRm?.let { getString(R.string.toll_fare, String.format(Locale.US, "%.2f", it)) }
            ?: getString(R.string.route_toll_short).takeIf { r.hasToll },
        getString(R.string.ferry).takeIf { r.hasFerry },
        getString(R.string.border).takeIf { r.crossesBorder },
        r.eventCount?.takeIf { it > 0 }?.let { getString(R.string.events_on_route, "$it") },
        r.cameras?.size?.takeIf { it > 0 }?.let { getString(R.string.cameras_on_route, "$it") },
        result.avoidedCount.takeIf { it > 0 }?.let { getString(R.string.avoided, "$it") },
    ).joinToString(" · ")
    val choices = findViewById<LinearLayout>(R.id.route_choices)
    choices.removeAllViews()
    result.routes.forEachIndexed { i, route ->
        choices.addView(TextView(this).apply {
            text = "${duration(route.etaS)}\n${Speech.distance(route.distanceM.toDouble(), lang())}"
            setPadding(dp(10), dp(6), dp(10), dp(6))
            setBackgroundResource(R.drawable.route_choice_bg)
            isSelected = i == navUi.pick
            setOnClickListener { navUi.pick = i; showRoutes() }
        })
    }
    findViewById<TextView>(R.id.route_steps).text =
        r.maneuvers.mapIndexed { i, m -> "${i + 1}. ${Speech.arrow(m.type)} ${m.instruction}" }.joinToString("\n")
    drawRoutes(result.routes.map { it.points }, navUi.pick)
    fit(r.points)
    // The trip starts by itself after a short countdown; touching the map or closing the card
    // stops it.
    stopGoCountdown()
    goCountdown = lifecycleScope.launch {
        for (left in GO_COUNTDOWN_S downTo 1) {
            findViewById<TextView>(R.id.route_start).text = getString(R.string.start_in, "$left")
            delay(1_000)
        }
        startNav()
    }
}

/** The route lines on the map; the chosen one is drawn last, over the others. */
private fun MainActivity.drawRoutes(lines: List<List<LonLat>>, chosen: Int) {
    val s = style ?: return
    val source = s.getSourceAs<GeoJsonSource>("routes") ?: GeoJsonSource("routes").also {
        s.addSource(it)
        s.addLayer(LineLayer("routes", "routes").withProperties(PropertyFactory.lineColor("#1F6FE5"), PropertyFactory.lineWidth(6f)))
    }
    val features = lines.mapIndexed { i, pts ->
        Feature.fromGeometry(LineString.fromLngLats(pts.map { Point.fromLngLat(it.lon, it.lat) })).apply {
            addBooleanProperty("sel", i == chosen)
        }
    }
    source.setGeoJson(FeatureCollection.fromFeatures(features.sortedWith(SelectedRouteLastComparator())))
}

private fun MainActivity.fit(points: List<LonLat>) {
    if (points.size < 2) return
    val b = LatLngBounds.Builder().apply { points.forEach { include(LatLng(it.lat, it.lon)) } }.build()
    map?.animateCamera(CameraUpdateFactory.newLatLngBounds(b, dp(48)))
}

/** Starts the trip on the chosen route, with the foreground service feeding it fixes. */
private fun MainActivity.startNav() {
    val r = navUi.result?.routes?.getOrNull(navUi.pick) ?: return
    val to = navUi.to ?: return
    stopGoCountdown()
    findViewById<View>(R.id.route_card).isVisible = false
    navUi.arrivalSent = false
    val dark = MapTheme.isNight(saved.getMapTheme(), carAt ?: navUi.here, System.currentTimeMillis(), false)
    NavSession.start(this, api, r, to, navUi.name, lang(), saved.getVoiceLang() ?: lang(), dark = dark)
    NavService.start(this)
    following = true
}

/** Shows the trip: the next maneuver, the strip, speed, badges, questions and arrival. */
internal fun MainActivity.renderNav(nav: NavSession.State?) {
    inNav = nav != null
    findViewById<View>(R.id.nav_banner).isVisible = nav != null
    findViewById<View>(R.id.nav_bottom).isVisible = nav != null
    val speedometer = findViewById<Speedometer>(R.id.speedometer)
    if (nav == null) {
        if (navUi.drawn != 0) { navUi.drawn = 0; drawRoutes(emptyList(), -1) }
        return
    }
    if (nav.routeVersion != navUi.drawn) { navUi.drawn = nav.routeVersion; drawRoutes(listOf(nav.line.points), 0) }
    val p = nav.progress
    val m = p?.let { nav.line.maneuvers.getOrNull(it.next) }
    findViewById<ImageView>(R.id.nav_arrow).setImageBitmap(m?.let { ManeuverArrow.bitmap(it.type, dp(56), 0xFFFFFFFF.toInt()) })
    findViewById<TextView>(R.id.nav_distance).text = p?.let { Speech.distance(it.toNextM, lang()) } ?: ""
    findViewById<TextView>(R.id.nav_instruction).text = when {
        nav.rerouting -> getString(R.string.rerouting)
        nav.arrived -> getString(R.string.arrived)
        else -> m?.instruction ?: nav.destName
    }
    findViewById<TextView>(R.id.nav_lanes).apply {
        text = m?.lanes?.joinToString("  ") { Speech.laneArrows(it) }
        isVisible = !m?.lanes.isNullOrEmpty()
    }
    findViewById<TextView>(R.id.nav_then).apply {
        val then = p?.let { nav.line.thenAfter(it.next) }
        text = then?.let { "${getString(R.string.nav_then)} ${Speech.arrow(it.type)} ${it.instruction}" }
        isVisible = then != null
    }
    findViewById<View>(R.id.nav_exit).isVisible = m?.exit?.let { it.tab != null || it.panel != null } == true
    findViewById<TextView>(R.id.nav_exit_no).apply { text = m?.exit?.tab; isVisible = text.isNotEmpty() }
    findViewById<TextView>(R.id.nav_exit_to).text = m?.exit?.panel
    speedometer.isVisible = true
    speedometer.set(nav.speedKmh, nav.limitKmh, nav.overLimit)
    findViewById<TextView>(R.id.nav_camera).apply {
        text = nav.camera?.let { c -> "📷 ${Speech.distance(c.distanceM, lang())}" + (c.camera.maxspeed?.let { " · $it" } ?: "") }
        isVisible = nav.camera != null
    }
    strip(nav)
    findViewById<TextView>(R.id.nav_summary).text = p?.let {
        val eta = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(System.currentTimeMillis() + it.remainingS * 1000))
        "${duration(it.remainingS)} · ${Speech.distance(it.remainingM, lang())} · ${getString(R.string.nav_eta, eta)}"
    } ?: nav.destName
    findViewById<TextView>(R.id.nav_via).apply { text = nav.via?.let { getString(R.string.nav_via, it) }; isVisible = nav.via != null }
    findViewById<TextView>(R.id.nav_trip_flags).text = listOfNotNull(
        nav.tollRm?.let { getString(R.string.toll_fare, String.format(Locale.US, "%.2f", it)) }
            ?: getString(R.string.route_toll_short).takeIf { nav.hasToll },
        nav.stops.takeIf { it.isNotEmpty() }?.joinToString(", ") { it.name },
    ).joinToString(" · ")
    findViewById<View>(R.id.nav_voice).isVisible = nav.voiceMissing
    findViewById<ImageButton>(R.id.nav_sound).setImageResource(when (NavSession.voiceLevel) {
        VoiceLevel.OFF -> R.drawable.ic_sound_off
        VoiceLevel.ALERTS -> R.drawable.ic_sound_alerts
        else -> R.drawable.ic_sound_on
    })
    findViewById<TextView>(R.id.nav_share).setText(if (TripShare.active) R.string.share_stop else R.string.nav_share)
    // The road-event question comes first; a fixture to confirm takes the same card.
    findViewById<View>(R.id.nav_event).isVisible = nav.ask != null || nav.confirm != null
    findViewById<TextView>(R.id.nav_event_text).text = nav.ask?.let { "${Speech.eventName(it.category, lang())} — ${getString(R.string.still_q)}" }
        ?: nav.confirm?.let { getString(if (it.type == "bump") R.string.confirm_bump else R.string.confirm_light) }
    findViewById<View>(R.id.nav_arrive).isVisible = nav.arrived
    findViewById<TextView>(R.id.nav_back_eta).text = p?.let { duration(it.remainingS) }
    if (nav.arrived && !navUi.arrivalSent) {
        navUi.arrivalSent = true
        // Only a trip to a search result tells the server it got there.
        destination?.resultId?.let { id -> lifecycleScope.launch { runCatching { confirmArrivalRequest(this@renderNav, id, "nav") } } }
    }
    p?.snapped?.let { at ->
        carAt = at
        drawCar(at)
        if (following) map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(at.lat, at.lon)))
    }
}

/** Events and cameras still on the route, as icons over the progress strip. */
private fun MainActivity.strip(nav: NavSession.State) {
    val len = nav.line.lengthM.takeIf { it > 0 } ?: return
    val done = (len - (nav.progress?.remainingM ?: len)) / len
    val marks = nav.eventList.map { it.at to icon("ev_${it.category}") } +
        nav.cameraList.map { it.at to icon("ev_speed_trap") }
    findViewById<HazardStrip>(R.id.nav_strip).set(done.toFloat(),
        marks.mapNotNull { (at, bmp) -> bmp?.let { (nav.line.alongOf(at) / len).toFloat() to it } })
}

private fun MainActivity.icon(name: String): Bitmap? =
    resources.getIdentifier(name, "drawable", packageName).takeIf { it != 0 }
        ?.let { BitmapFactory.decodeResource(resources, it) }
        ?.let { Bitmap.createScaledBitmap(it, dp(20), dp(20), true) }

/** Answers the question on the trip card: a road event is observed, a fixture confirmed. */
private fun MainActivity.answerNav(yes: Boolean) {
    val s = NavSession.state.value ?: return
    s.ask?.let { e ->
        contribute.observe(e.id, yes) { showNotice(it) }
        NavSession.answered()
        return
    }
    s.confirm?.let { f ->
        contribute.answerFixture(f, yes) { showNotice(it) }
        NavSession.confirmed()
    }
}

/** The whole route in view; following stops until recentered. */
private fun MainActivity.overview() {
    val s = NavSession.state.value ?: return
    following = false
    fit(s.line.points)
    showBackBar(true)
    renderNav(s)
}

/** Live trip sharing: starts a share and offers its link, or stops the running one. */
private fun MainActivity.shareTrip() {
    if (TripShare.active) { TripShare.stop(api); renderNav(NavSession.state.value); return }
    val s = NavSession.state.value ?: return
    lifecycleScope.launch {
        val url = TripShare.start(api, s.destName, s.to, s.progress?.remainingS ?: 0L)
            ?: return@launch showNotice(getString(R.string.share_live_failed))
        renderNav(NavSession.state.value)
        ShareSheet(this@shareTrip, url, getString(R.string.share_live), s.destName).show()
    }
}

/** A link, geo: or navigation URI sent to the app (VIEW or SEND) opens its point, its search or a friend's trip. */
internal fun MainActivity.openShared(intent: Intent?) {
    intent ?: return
    val text = when (intent.action) {
        Intent.ACTION_VIEW -> intent.dataString
        Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
        else -> null
    } ?: return
    // The test link from the default-app dialog came back here: the app now handles them.
    if (intent.getBooleanExtra(DefaultNav.EXTRA_TEST, false)) showNotice(getString(R.string.default_nav_done))
    TRIP_LINK.find(text)?.let { return followTrip(it.groupValues[1]) }
    val shared = ShareLink.parse(text)
    val at = shared?.at
    when {
        at != null -> {
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(at.lat, at.lon), 15.0))
            openPoint(Place(shared.name ?: getString(R.string.shared_unnamed), "", null, null, null, at))
        }
        shared?.query != null -> { findViewById<EditText>(R.id.search).setText(shared.query); searchPlaces(shared.query) }
        ShareLink.isShortLink(text) -> showNotice(getString(R.string.shared_short_link))
        else -> showNotice(getString(R.string.shared_none))
    }
}

/**
 * A friend's shared trip over the map: where they are going, where they are and when they arrive,
 * read again while it is live; "go to them" plans a route to them, "stop following" ends it.
 */
private fun MainActivity.followTrip(id: String) {
    val d = AppCompatDialog(this)
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(16), dp(20), dp(16)) }
    val dest = TextView(this).apply { textSize = 18f; setTypeface(typeface, Typeface.BOLD) }
    val state = TextView(this)
    val eta = TextView(this)
    var pos: LonLat? = null
    val go = TextView(this).apply {
        setText(R.string.friend_go); setPadding(0, dp(12), 0, dp(12)); isVisible = false
        setOnClickListener { pos?.let { d.dismiss(); planRoute(Place(getString(R.string.shared_unnamed), "", null, null, null, it)) } }
    }
    val stop = TextView(this).apply { setText(R.string.friend_stop); setPadding(0, dp(12), 0, dp(12)); setOnClickListener { d.dismiss() } }
    listOf(dest, state, eta, go, stop).forEach(box::addView)
    d.setContentView(box)
    // The map stays in view above the card.
    d.window?.apply { setGravity(Gravity.BOTTOM); clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) }
    val refresh = lifecycleScope.launch {
        while (true) {
            val t = try { api.friendTrip(id) } catch (e: ApiException) {
                if (e.code == "not_found") return@launch state.setText(R.string.friend_missing)
                showNotice(getString(R.string.offline)); null
            }
            if (t != null) {
                dest.text = t.destName
                state.setText(when { t.arrived -> R.string.friend_arrived; t.live -> R.string.friend_going; else -> R.string.friend_ended })
                eta.text = listOfNotNull(t.etaInS?.let { getString(R.string.friend_arrive, duration(it)) },
                    t.remainingM?.let { Speech.distance(it.toDouble(), lang()) }).joinToString(" · ")
                eta.isVisible = t.live
                pos = t.pos
                go.isVisible = t.pos != null
                t.pos?.let { p ->
                    showFeatures("friend", listOf(point(p, image("friend", 0xFF1F6FE5.toInt()))))
                    map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(p.lat, p.lon)))
                }
                if (!t.live) return@launch
            }
            // Before the map's style is there the pin can't be drawn: soon again then.
            delay(if (style == null) 1_000L else FRIEND_MS)
        }
    }
    d.setOnDismissListener { refresh.cancel(); showFeatures("friend", emptyList()) }
    d.show()
}

/** Driving without a route: speed on the speedometer and spoken warnings of hazards ahead. */
private fun MainActivity.watchDriving() {
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
    val lm = getSystemService(LocationManager::class.java) ?: return
    val listener = LocationListener { onDrivingFix(it) }
    runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, NavService.MOVING_MS, 0f, listener, Looper.getMainLooper()) }
    lifecycle.addObserver(LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_DESTROY) lm.removeUpdates(listener) })
}

private fun MainActivity.onDrivingFix(f: Location) {
    val here = LonLat(f.longitude, f.latitude)
    val prev = navUi.here
    navUi.here = here
    // A trip has its own watches on the route, and draws the car where it snaps.
    if (NavSession.active) return
    carAt = here
    drawCar(here)
    val speedMs = if (f.hasSpeed()) f.speed.toDouble() else 0.0
    val heading = if (f.hasBearing()) f.bearing.toDouble()
        else prev?.takeIf { distanceM(it, here) > 3 }?.let { bearingDeg(it, here) }
    val sp = navUi.speed.update(speedMs, null, System.currentTimeMillis())
    findViewById<Speedometer>(R.id.speedometer).apply { isVisible = true; set(sp.kmh, sp.limit, sp.over) }
    val ahead = navUi.ahead.check(here, heading, speedMs, navUi.hazards, lang())
    ahead.say?.let { Voice.say(it, false) }
    // The events around the car are loaded again once it has gone a kilometre.
    if (navUi.hazardsAt?.let { distanceM(it, here) < 1000 } == true) return
    navUi.hazardsAt = here
    lifecycleScope.launch {
        val d = 0.02
        runCatching { api.events(here.lon - d, here.lat - d, here.lon + d, here.lat + d) }.onSuccess { list ->
            navUi.hazards = list.map { Hazard("ev${it.id}", it.category, it.at, event = it) }
        }
    }
}

/** "1 h 5 min" or "12 min". */
private fun MainActivity.duration(s: Long): String {
    val min = ((s + 30) / 60).coerceAtLeast(1)
    return if (min < 60) getString(R.string.nav_minutes, "$min")
    else getString(R.string.nav_hours, "${min / 60}") + " " + getString(R.string.nav_minutes, "${min % 60}")
}
