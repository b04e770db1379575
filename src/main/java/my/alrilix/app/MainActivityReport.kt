package my.alrilix.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView

/** A pick-a-spot in progress: what the chosen pin goes to, and whether it should sit on a roof. */
internal class PickSpot(val roof: Boolean, val chosen: (LonLat) -> Unit, val cancelled: () -> Unit)

/** Road events offered on the report menu's first level; the rest sit in their groups. */
private val MENU_EVENTS = EVENT_COLORS.keys - POLICE_KINDS.toSet() - CLOSURE_KINDS - BREAKDOWN_KINDS - "hidden_camera"

/** Pins closer than this are taken as standing at the event or charger the report menu offers. */
private const val HERE_M = 500.0

/** The report button, the pick-a-spot bar and the check-out message: contributions. */
internal fun MainActivity.setUpReport() {
    findViewById<View>(R.id.report).setOnClickListener { showReportMenu() }
    findViewById<View>(R.id.add_use_here).setOnClickListener { endPick(true) }
    findViewById<View>(R.id.add_cancel).setOnClickListener { endPick(false) }
    // Too far out to place a pin: zoom in on it first, as the home setup does.
    findViewById<View>(R.id.add_next).setOnClickListener {
        map?.let { m -> m.animateCamera(CameraUpdateFactory.newLatLngZoom(m.cameraPosition.target!!, 18.5)) }
    }
    findViewById<MapView>(R.id.map).getMapAsync { it.addOnCameraIdleListener { markSpot() } }
    // NavService ends a check-in when the car leaves the bay; the driver is told on the map.
    ChargeCheckin.onEnded = ShowNoticeRefOne(this)
}

/** The freshest fix: navigation's, else the phone's last known one; null without a grant or fix. */
private fun MainActivity.lastFix(): Location? {
    NavSession.state.value?.fix?.let { return it }
    if (!located()) return null
    val lm = getSystemService(LocationManager::class.java) ?: return null
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
}

private fun MainActivity.located() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** How long the report menu waits for a fresh fix before it takes the last known one. */
private const val FIX_WAIT_MS = 5_000L

/** One fresh fix from GPS, else the network; null without a grant or a provider, or when none comes. */
private suspend fun MainActivity.oneFix(): Location? {
    if (!located()) return null
    val lm = getSystemService(LocationManager::class.java) ?: return null
    val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull { lm.isProviderEnabled(it) } ?: return null
    return suspendCancellableCoroutine { cont ->
        LocationManagerCompat.getCurrentLocation(lm, provider, null as CancellationSignal?, ContextCompat.getMainExecutor(this), LocationConsumer(cont))
        // None soon: the menu takes the last known fix, and LocationConsumer drops a later one.
        Handler(Looper.getMainLooper()).postDelayed({ if (cont.isActive) cont.resume(null, OneFixErrorIgnorer) }, FIX_WAIT_MS)
    }
}

private fun MainActivity.choose(title: String, rows: List<Pair<String, () -> Unit>>) {
    AlertDialog.Builder(this).setTitle(title)
        .setItems(rows.map { it.first }.toTypedArray()) { _, i -> rows[i].second() }
        .setNegativeButton(R.string.cancel, null).show()
}

/**
 * "What do you see?": the events and the charger already known where the driver is (to confirm,
 * thank or update), then the kinds to report at the fix.
 */
internal fun MainActivity.showReportMenu() {
    lifecycleScope.launch {
        // A fresh fix if the phone gives one soon, else the last known one.
        val fix = oneFix() ?: lastFix()
            ?: return@launch showNotice(getString(R.string.rep_need_location))
        val at = LonLat(fix.longitude, fix.latitude)
        val heading = fix.takeIf { it.hasBearing() }?.bearing?.toDouble()
        val accuracy = fix.takeIf { it.hasAccuracy() }?.accuracy
        val lang = lang()
        val event = { k: String -> contribute.reportEvent(k, at, heading, accuracy, contribute.notice) }
        val group = { title: Int, kinds: List<String> ->
            choose(getString(title), kinds.map { k ->
                (if (k == "closure") getString(R.string.rep_closure_all) else Speech.eventName(k, lang)) to { event(k) }
            })
        }
        // Either list failing only leaves its rows out.
        val d = 0.005
        val events = runCatching { api.events(at.lon - d, at.lat - d, at.lon + d, at.lat + d) }.getOrDefault(emptyList())
            .filter { distanceM(at, it.at) < HERE_M }.sortedBy { distanceM(at, it.at) }
        val charger = runCatching { api.chargers(at, limit = 1) }.getOrNull()?.firstOrNull()
            ?.takeIf { distanceM(at, it.at) < HERE_M }
        val rows = mutableListOf<Pair<String, () -> Unit>>()
        events.forEach { e -> rows += "${Speech.eventName(e.category, lang)} · ${getString(R.string.still_q)}" to { showEvent(e) } }
        charger?.let { c -> rows += "${getString(R.string.ch_status)} · ${c.name}" to { showCharger(c, at) } }
        rows += getString(R.string.add_place) to { addAt(at) }
        MENU_EVENTS.forEach { k -> rows += Speech.eventName(k, lang) to { event(k) } }
        rows += getString(R.string.rep_police_menu) to { group(R.string.rep_police_title, POLICE_KINDS) }
        rows += getString(R.string.rep_closure_menu) to { group(R.string.rep_closure_title, CLOSURE_KINDS) }
        rows += getString(R.string.rep_breakdown_menu) to { group(R.string.rep_breakdown_title, BREAKDOWN_KINDS) }
        rows += getString(R.string.rep_camera) to {
            choose(getString(R.string.rep_camera), listOf(
                getString(R.string.rep_cam_fixed) to { contribute.reportCamera(at, heading, contribute.notice) },
                getString(R.string.rep_cam_hidden) to { event("hidden_camera") },
            ))
        }
        rows += getString(R.string.rep_light_menu) to { lightMenu(at, heading) }
        rows += getString(R.string.rep_bump) to { contribute.reportBump(at, contribute.notice) }
        choose(getString(R.string.report_title), rows)
    }
}

/**
 * Points 30–150 m along [heading], where the junction the driver sees would be; none without a
 * heading, so the light is then placed with the pin.
 */
private fun aheadOf(at: LonLat, heading: Double?): List<LonLat> {
    val h = Math.toRadians(heading ?: return emptyList())
    return (1..5).map { i ->
        val m = 30.0 * i
        LonLat(at.lon + m * sin(h) / (111_320 * cos(Math.toRadians(at.lat))), at.lat + m * cos(h) / 110_540)
    }
}

private fun MainActivity.lightMenu(at: LonLat, heading: Double?) {
    val ahead = aheadOf(at, heading)
    choose(getString(R.string.rep_light_title), listOf(
        getString(R.string.rep_light_add) to {
            if (ahead.isEmpty()) pinLight(at) else contribute.reportLight("signals", at, heading, ahead, done = contribute.notice)
        },
        getString(R.string.rep_light_gone) to { contribute.reportLight("gone", at, heading, ahead, done = contribute.notice) },
    ))
}

private fun MainActivity.pinLight(at: LonLat) = pickSpot(at, R.string.pin_hint_light, false, { pin ->
    confirmSpot(R.string.confirm_light) { contribute.reportLight("signals", pin, null, emptyList(), atPin = true, done = contribute.notice) }
}, {})

private fun MainActivity.confirmSpot(question: Int, send: () -> Unit) {
    AlertDialog.Builder(this).setMessage(question)
        .setPositiveButton(R.string.rep_send) { _, _ -> send() }
        .setNegativeButton(R.string.cancel, null).show()
}

/** One road event: thank whoever reported it, or say whether it is still there. */
internal fun MainActivity.showEvent(e: RoadEvent) {
    val trust = when (e.trust) {
        "confirmed" -> R.string.ev_confirmed; "verified" -> R.string.ev_verified
        "disputed" -> R.string.ev_disputed; else -> R.string.ev_unverified
    }
    AlertDialog.Builder(this).setTitle(Speech.eventName(e.category, lang()))
        .setMessage(listOfNotNull(e.roadName, getString(trust), getString(R.string.still_q)).joinToString("\n"))
        .setPositiveButton(R.string.still_yes) { _, _ -> contribute.observe(e.id, true, contribute.notice) }
        .setNegativeButton(R.string.still_no) { _, _ -> contribute.observe(e.id, false, contribute.notice) }
        .setNeutralButton(R.string.thank) { _, _ -> contribute.thank(e.id, contribute.notice) }
        .show()
}

/** The charger the driver stands at: its status, or a check-in while charging here. */
internal fun MainActivity.showCharger(c: Charger, at: LonLat) = choose(c.name, chargerRows(c, at))

/** The status rows of the charger at [at]; busy bays are counted per connector type where it has several. */
private fun MainActivity.chargerRows(c: Charger, at: LonLat): List<Pair<String, () -> Unit>> {
    fun send(kind: String, minutesLeft: Int? = null, queue: Int? = null, busy: Int? = null, full: Boolean? = null, busyBy: Map<String, Int>? = null) =
        contribute.reportCharger(c.id, kind, at, minutesLeft, queue, busy, full, busyBy, contribute.notice)
    val minutes = { title: Int, options: List<Int>, then: (Int?) -> Unit ->
        choose(getString(title), options.map { getString(R.string.ch_minutes, "$it") to { then(it) } } +
            (getString(R.string.ch_dont_know) to { then(null) }))
    }
    val points = c.points ?: c.connectors.sumOf { it.count ?: 1 }
    return listOf(
        getString(R.string.ch_s_available) to { send("available") },
        getString(R.string.ch_s_partly) to {
            if (c.connectors.map { it.type }.distinct().size > 1) reportBays(c) { busy, by -> send("in_use", busy = busy, full = busy == points, busyBy = by) }
            else choose(getString(R.string.ch_busy_q), (1 until points).map { n -> "$n" to { send("in_use", busy = n, full = false) } })
        },
        getString(R.string.ch_s_full) to { send("in_use", busy = points, full = true) },
        getString(R.string.ch_s_in_use) to { minutes(R.string.ch_how_long, listOf(15, 30, 60)) { send("in_use", it) } },
        getString(R.string.ch_s_queue) to {
            choose(getString(R.string.ch_how_many), (1..5).map { n -> "$n" to { send("queue", queue = n) } })
        },
        getString(R.string.ch_s_broken) to { send("broken") },
        getString(R.string.ch_s_iced) to { send("iced") },
        getString(R.string.ch_im_charging) to {
            val checkIn = { connector: String ->
                minutes(R.string.ch_how_long_mine, listOf(30, 60, 90)) { m ->
                    contribute.checkIn(c, connector, at, m) { _, msg -> showNotice(msg) }
                }
            }
            val types = c.connectors.map { it.type }.distinct()
            if (types.size <= 1) checkIn(types.firstOrNull().orEmpty())
            else choose(getString(R.string.ch_which_connector), types.map { t -> ChargerFields.label(t) to { checkIn(t) } })
        },
    )
}

/** Bay by bay: each tap turns one bay busy or free; [send] gets the busy count and the count per connector type. */
private fun MainActivity.reportBays(c: Charger, send: (Int, Map<String, Int>) -> Unit) {
    val bays = c.connectors.flatMap { k -> List(k.count ?: 1) { k.type } }
    val busy = BooleanArray(bays.size)
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
    box.addView(TextView(this).apply { setText(R.string.ch_bays_hint) })
    bays.forEachIndexed { i, type ->
        box.addView(TextView(this).apply {
            val paint = { text = "$type #${bays.take(i).count { it == type } + 1} · " +
                getString(if (busy[i]) R.string.ch_bay_busy else R.string.ch_bay_free) }
            paint(); textSize = 16f; setPadding(0, dp(12), 0, dp(12))
            setOnClickListener { busy[i] = !busy[i]; paint() }
        })
    }
    AlertDialog.Builder(this).setTitle(c.name).setView(box)
        .setPositiveButton(R.string.ch_bays_update) { _, _ ->
            send(busy.count { it }, bays.distinct().associateWith { t -> bays.indices.count { bays[it] == t && busy[it] } })
        }
        .setNegativeButton(R.string.cancel, null).show()
}

/** Status kinds by colour: free, partly free, busy, out of use. */
private val STATUS_COLORS = mapOf("free" to 0xFF2E7D32.toInt(), "partly" to 0xFFF57C00.toInt(),
    "busy" to 0xFFC62828.toInt(), "bad" to 0xFF607D8B.toInt())

/**
 * The charger's last status as one line with its age: bays free or busy, full or a queue, and when
 * one should be free, the reported time or else an estimate from the usual session; null without one.
 */
internal fun Context.chargerStatus(c: Charger): StatusText? {
    val s = c.status ?: return null
    val busy = s.busy ?: s.busyBy?.values?.sum()
    val points = c.points
    val (text, kind) = when {
        s.kind == "broken" -> getString(R.string.ch_broken) to "bad"
        s.kind == "iced" -> getString(R.string.ch_iced) to "bad"
        s.kind == "available" -> getString(R.string.ch_available) to "free"
        s.kind == "queue" -> (s.queueLen?.let { getString(R.string.ch_queue, "$it") } ?: getString(R.string.ch_s_queue)) to "busy"
        s.full == true -> getString(R.string.ch_s_full) to "busy"
        busy != null && points != null && busy < points -> getString(R.string.ch_free_of, "${points - busy}", "$points") to "partly"
        busy != null && points != null -> getString(R.string.ch_busy_all) to "busy"
        busy != null -> getString(R.string.ch_busy_n, "$busy") to "partly"
        else -> getString(R.string.ch_in_use) to "busy"
    }
    // With no bay free, when one should be: as reported, else what is left of a usual session.
    val free = if (kind != "busy") null else s.freeInMinutes?.let { getString(R.string.ch_free_about, "$it") }
        ?: getString(R.string.ch_free_about, "${(c.usualMinutes - s.minutesAgo).coerceAtLeast(0)}") + " (${getString(R.string.ch_estimate)})"
    val age = if (s.minutesAgo < 1) getString(R.string.ago_now) else getString(R.string.ago_min, "${s.minutesAgo}")
    return StatusText(listOfNotNull(text, free, age).joinToString(" · "), kind)
}

/** A charger on the map: operator, tier, power, connectors and last status; "go", and the status rows when the driver is there. */
internal fun MainActivity.showChargerCard(c: Charger) {
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(4)) }
    val line = { s: String -> TextView(this).apply { text = s; setPadding(0, dp(4), 0, 0) }.also(box::addView) }
    line(listOfNotNull(c.operator, Charging.tierName(c.tier, lang())).joinToString(" · "))
    c.maxKw?.let { line(getString(R.string.ch_max_kw, Charging.kw(it))) }
    c.connectors.forEach { k ->
        line(listOfNotNull(Charging.connectorLine(k), c.status?.busyBy?.get(k.type)?.let { getString(R.string.ch_busy_n, "$it") }).joinToString(" · "))
    }
    c.points?.let { line(getString(R.string.ch_points, "$it")) }
    chargerStatus(c)?.let { s -> line(s.text).setTextColor(STATUS_COLORS.getValue(s.kind)) }
    val d = AlertDialog.Builder(this).setTitle(c.name).setView(box)
        .setPositiveButton(R.string.nearby_go) { _, _ -> goTo(Place(c.name, c.operator.orEmpty(), null, null, c.distanceM, c.at)) }
        .setNegativeButton(R.string.close, null).create()
    val here = lastFix()?.let { LonLat(it.longitude, it.latitude) }?.takeIf { distanceM(it, c.at) < HERE_M }
    if (here != null) chargerRows(c, here).forEach { (text, go) ->
        box.addView(TextView(this).apply {
            this.text = text; textSize = 16f; setPadding(0, dp(12), 0, dp(4))
            setTextColor(ContextCompat.getColor(context, R.color.sign))
            setOnClickListener { d.dismiss(); go() }
        })
    }
    d.show()
}

/**
 * Add something at [at] (the fix, or a point on the map): a place through the place form, or a
 * traffic light or speed bump put on the map with the pin. [query] is the name searched for.
 */
internal fun MainActivity.addAt(at: LonLat, query: String = "") {
    choose(getString(R.string.add_place), listOf(
        getString(R.string.add_kind_place) to { placeFormAt(at, query) },
        getString(R.string.add_kind_light) to { pinLight(at) },
        getString(R.string.add_kind_bump) to {
            pickSpot(at, R.string.pin_hint_bump, false, { pin ->
                confirmSpot(R.string.confirm_bump) { contribute.reportBump(pin, contribute.notice) }
            }, {})
        },
    ))
}

/** The place form at [at], its pin placed on the map; [query] is the name searched for. */
internal fun MainActivity.placeFormAt(at: LonLat, query: String) =
    contribute.placeForm(at, query, { chosen, cancelled -> pickSpot(at, R.string.pin_hint, true, chosen, cancelled) }) { p ->
        // A new place, or the existing one picked instead: the map goes to it.
        map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(p.at.lat, p.at.lon)))
    }

/** Pick-a-spot mode: the pin stands at the map's centre; the bar takes it or cancels. */
internal fun MainActivity.pickSpot(at: LonLat, hint: Int, roof: Boolean, chosen: (LonLat) -> Unit, cancelled: () -> Unit) {
    picking = PickSpot(roof, chosen, cancelled)
    findViewById<TextView>(R.id.add_hint).setText(hint)
    for (id in intArrayOf(R.id.add_hint, R.id.add_pin, R.id.add_bar)) findViewById<View>(id).isVisible = true
    val zoom = maxOf(map?.cameraPosition?.zoom ?: 0.0, 17.5)
    map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(at.lat, at.lon), zoom))
    markSpot()
}

private fun MainActivity.endPick(take: Boolean) {
    val p = picking ?: return
    val target = map?.cameraPosition?.target
    picking = null
    for (id in intArrayOf(R.id.add_hint, R.id.add_pin, R.id.add_bar)) findViewById<View>(id).isVisible = false
    if (take && target != null) p.chosen(LonLat(target.longitude, target.latitude)) else p.cancelled()
}

/**
 * Below zoom 17 the pin can't be placed well: the bar asks to zoom in. A place's pin should
 * stand on its building, so the footprints around it are asked for and the pin checked against them.
 */
private fun MainActivity.markSpot() {
    val p = picking ?: return
    val m = map ?: return
    val roofView = findViewById<TextView>(R.id.add_roof)
    val close = m.cameraPosition.zoom >= 17.0
    findViewById<View>(R.id.add_use_here).isVisible = close
    findViewById<View>(R.id.add_next).isVisible = !close
    roofView.isVisible = !close || p.roof
    if (!close) return roofView.setText(R.string.add_roof_zoom)
    if (!p.roof) return
    val t = m.cameraPosition.target!!
    val pin = LonLat(t.longitude, t.latitude)
    lifecycleScope.launch {
        val d = 0.0005
        val onRoof = runCatching { api.buildings(pin.lon - d, pin.lat - d, pin.lon + d, pin.lat + d) }.getOrNull()
            ?.let { JSONObject(it).optJSONArray("features") }
            ?.let { f -> (0 until f.length()).any { inRing(pin, f.getJSONObject(it).getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0)) } }
        if (picking === p) roofView.setText(if (onRoof == true) R.string.add_on_roof else R.string.add_off_roof)
    }
}

/** Ray casting over a GeoJSON ring of [lon, lat] pairs. */
private fun inRing(p: LonLat, ring: JSONArray): Boolean {
    var inside = false
    for (i in 0 until ring.length()) {
        val a = ring.getJSONArray(i); val b = ring.getJSONArray((i + 1) % ring.length())
        val (ax, ay, bx, by) = listOf(a.getDouble(0), a.getDouble(1), b.getDouble(0), b.getDouble(1))
        if ((ay > p.lat) != (by > p.lat) && p.lon < (bx - ax) * (p.lat - ay) / (by - ay) + ax) inside = !inside
    }
    return inside
}

/**
 * My contributions (the menu's "my_contrib" row): what I added and reported, thanks since the last
 * look, and the deletion number; each of my places can be named or tagged from here.
 */
internal fun MainActivity.showMyContributions() = contribute.myContributions { res ->
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(4)) }
    val line = { s: String -> box.addView(TextView(this).apply { text = s; setPadding(0, dp(6), 0, 0) }) }
    val places = res?.optJSONArray("places")
    val events = res?.optJSONArray("events")?.length() ?: 0
    line(getString(R.string.contrib_text))
    if ((places?.length() ?: 0) == 0 && events == 0) line(getString(R.string.contrib_none))
    val fresh = contribute.newThanks(res?.optInt("thanks") ?: 0)
    if (fresh > 0) line(getString(R.string.new_thanks, "$fresh"))
    val dialog = AlertDialog.Builder(this).setTitle(R.string.my_contrib).setView(box)
        .setPositiveButton(R.string.close, null).create()
    for (i in 0 until (places?.length() ?: 0)) {
        val p = places!!.getJSONObject(i)
        box.addView(TextView(this).apply {
            text = p.getString("name"); textSize = 16f
            setTextColor(ContextCompat.getColor(context, R.color.sign)); setPadding(0, dp(12), 0, dp(4))
            setOnClickListener { dialog.dismiss(); placeActions(p.getString("name"), p.getString("ref"), p.optString("grp")) }
        })
    }
    contribute.deletionNumber?.let { line(getString(R.string.contrib_deletion, it)) }
    dialog.show()
}

/** Name a place, or tag its food or kind of stay. */
internal fun MainActivity.placeActions(name: String, ref: String, kind: String) = choose(name, placeActionRows(name, ref, kind))

/** The rows of [placeActions]; the map's place dialogs offer them too. */
internal fun MainActivity.placeActionRows(name: String, ref: String, kind: String): List<Pair<String, () -> Unit>> {
    val rows = mutableListOf<Pair<String, () -> Unit>>(getString(R.string.add_name) to { contribute.nameForm(name, ref) })
    if (kind in setOf("food", "cafe", "market")) rows += getString(R.string.ft_open) to { contribute.foodTagsForm(name, ref) }
    if (kind == "lodging") rows += getString(R.string.st_open) to { contribute.foodTagsForm(name, ref, stay = true) }
    return rows
}
