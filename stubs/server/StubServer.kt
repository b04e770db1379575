/*
 * A stand-in for the app's server (the one Api.kt talks to), for tests and local runs; not the real
 * service. It listens on 127.0.0.1, keeps everything in memory and does the work on what it is sent:
 * contributor tokens, homes, road reports, places, names, food tags, trip shares, backups, probe
 * sessions, funnel steps and sponsor counts; queries filter what it holds (box, distance, id); a
 * route is straight legs through the stops at 60 km/h (a plain stand-in for a routing engine), told
 * from the seeded roads and roadside points along it (limits, tunnels, tolls, schools, weather, lanes).
 * Reference data (states, roads, roadside points, buildings, places, chargers, campaigns, config,
 * latest app) comes from seed.json beside this file or POST /admin/seed; within 1 km of a known road
 * the on-road checks apply.
 * Run: java -cp <test class path> stubs.server.StubServerKt [port, 0 = any free] [seed.json]
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A refused request, answered as {"error": code, …details} with [status]. */
class Fail(val status: Int, val code: String, val details: JSONObject = JSONObject()) : Exception(code)
fun fail(status: Int, code: String, details: JSONObject = JSONObject()): Nothing = throw Fail(status, code, details)

data class P(val lon: Double, val lat: Double)

/** A seeded road: its name, line, posted limit (km/h) and whether it is a tunnel or a ferry. */
data class Road(val name: String?, val line: List<P>, val kmh: Int?, val tunnel: Boolean, val ferry: Boolean)

class Req(val args: List<String>, val query: Map<String, String>, val auth: String?, val raw: ByteArray) {
    val body: JSONObject by lazy {
        if (raw.isEmpty()) JSONObject() else try { JSONObject(String(raw)) } catch (_: JSONException) { fail(400, "bad_request") }
    }

    /** The point in the query, else in the body. */
    fun at(): P = query["lon"]?.let { P(it.toDouble(), query.getValue("lat").toDouble()) } ?: body.p()
    fun box(): Box = Box.of(query["bbox"] ?: fail(400, "bad_bbox"))
}

class Box(val w: Double, val s: Double, val e: Double, val n: Double) {
    fun has(p: P) = p.lon in w..e && p.lat in s..n
    /** Whether [ring]'s bounds meet the box: a building larger than the view still shows. */
    fun meets(ring: List<P>) = ring.minOf { it.lon } <= e && ring.maxOf { it.lon } >= w && ring.minOf { it.lat } <= n && ring.maxOf { it.lat } >= s

    companion object {
        fun of(t: String) = t.split(",").mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 4 }
            ?.let { Box(it[0], it[1], it[2], it[3]) } ?: fail(400, "bad_bbox")
    }
}

class Session(val secret: String, val credential: String, val deletionToken: String) {
    val points = mutableListOf<JSONObject>()
    val keys = mutableSetOf<String>()
}

class StubServer(port: Int = 0, seed: JSONObject? = null) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    // What the server holds; tests may read it (synchronized on the server).
    val contributors = mutableSetOf<String>()
    val homes = mutableMapOf<String, JSONObject>()
    val places = mutableListOf<JSONObject>()
    val photos = mutableMapOf<Long, MutableList<ByteArray>>()
    val names = mutableListOf<JSONObject>()
    val tags = mutableMapOf<String, MutableMap<String, JSONObject>>()
    val chargers = mutableListOf<JSONObject>()
    val checkins = mutableMapOf<String, JSONObject>()
    val events = mutableListOf<JSONObject>()
    val marks = mutableListOf<JSONObject>()
    val answers = mutableListOf<JSONObject>()
    val arrivals = mutableListOf<JSONObject>()
    val trips = mutableMapOf<String, JSONObject>()
    val backups = mutableMapOf<String, JSONObject>()
    val consents = mutableMapOf<String, Boolean>()
    val sessions = mutableMapOf<String, Session>()
    val funnel = mutableListOf<JSONObject>()
    val adRows = mutableListOf<JSONObject>()
    val campaigns = mutableListOf<JSONObject>()
    val logos = mutableMapOf<String, ByteArray>()
    val roads = mutableListOf<Road>()
    /** Seeded points beside the roads, by kind: toll_plazas, schools, weather, junctions. */
    val roadside = mutableMapOf<String, MutableList<JSONObject>>()
    val buildings = mutableListOf<Pair<String, List<P>>>()
    var states = listOf<String>()
    var config = JSONObject()
    var latest: JSONObject? = null
    /** The map style document (MapLibre style JSON) the app loads from /map/style.json. */
    var style = JSONObject()
    var limits = JSONObject()

    private var seq = 0L
    private val replies = mutableMapOf<String, JSONObject>()
    private val thanked = mutableSetOf<String>()
    private val adBatches = mutableSetOf<String>()
    private val hits = mutableMapOf<String, MutableList<Long>>()
    private val routes = mutableListOf<Triple<String, Regex, (Req) -> Any>>()

    init {
        api()
        seed?.let(::load)
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    /** Adds reference data: states, config, latest, limits, roads, roadside points, buildings, places, chargers, campaigns, logos. */
    @Synchronized
    fun load(s: JSONObject) {
        s.optJSONArray("states")?.let { a -> states = (0 until a.length()).map(a::getString) }
        s.optJSONObject("config")?.let { config = it }
        s.optJSONObject("latest")?.let { latest = it }
        s.optJSONObject("style")?.let { style = it }
        s.optJSONObject("limits")?.let { limits = it }
        objs(s.optJSONArray("roads")).forEach {
            roads += Road(it.s("name"), coords(it.getJSONArray("line")), it.optInt("maxspeed").takeIf { k -> k > 0 }, it.optBoolean("tunnel"), it.optBoolean("ferry"))
        }
        for (k in listOf("toll_plazas", "schools", "weather", "junctions")) objs(s.optJSONArray(k)).forEach { roadside.getOrPut(k) { mutableListOf() } += it }
        objs(s.optJSONArray("buildings")).forEach { buildings += it.getString("id") to coords(it.getJSONArray("ring")) }
        objs(s.optJSONArray("places")).forEach { places += it.put("id", id(it)).put("ref", it.s("ref") ?: "p${it.getLong("id")}") }
        objs(s.optJSONArray("chargers")).forEach { chargers += it.put("id", id(it)) }
        objs(s.optJSONArray("events")).forEach {
            events += it.put("id", id(it)).put("state", it.s("state") ?: "active").put("trust", it.s("trust") ?: "reported")
        }
        objs(s.optJSONArray("campaigns")).forEach { campaigns += it }
        s.optJSONObject("logos")?.let { l -> l.keys().forEach { logos[it] = Base64.getDecoder().decode(l.getString(it)) } }
    }

    private fun id(o: JSONObject): Long = if (o.has("id")) o.getLong("id").also { if (it > seq) seq = it } else ++seq

    private fun on(method: String, path: String, f: (Req) -> Any) {
        routes += Triple(method, Regex(path.replace("*", "([^/]+)")), f)
    }

    private fun handle(x: HttpExchange) {
        val (status, type, bytes) = try {
            val path = x.requestURI.rawPath
            val query = x.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val auth = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val raw = x.requestBody.use { it.readBytes() }
            val hit = routes.firstNotNullOfOrNull { (m, re, f) ->
                re.matchEntire(path)?.takeIf { m == x.requestMethod }?.let { f to it.groupValues.drop(1).map { a -> URLDecoder.decode(a, "UTF-8") } }
            } ?: if (routes.any { it.second.matches(path) }) fail(405, "method_not_allowed") else fail(404, "not_found")
            val res = synchronized(this) { hit.first(Req(hit.second, query, auth, raw)) }
            if (res is Pair<*, *>) Triple(200, res.first as String, res.second as ByteArray)
            else Triple(200, "application/json", res.toString().toByteArray())
        } catch (f: Fail) {
            Triple(f.status, "application/json", JSONObject(f.details.toString()).put("error", f.code).toString().toByteArray())
        } catch (e: Exception) {
            // A missing or mistyped field in the request.
            val bad = e is JSONException || e is NumberFormatException || e is NoSuchElementException
            Triple(if (bad) 400 else 500, "application/json", JSONObject().put("error", if (bad) "bad_request" else "server_error").toString().toByteArray())
        }
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    // —— checks shared by the endpoints ——
    private fun Req.who(): String = auth?.takeIf { it in contributors } ?: fail(401, "contributor_required")
    private fun Req.owner(key: String?) { if (auth == null || auth != key) fail(403, "forbidden") }

    /** At most limits[what] (else [max]) requests per contributor per hour. */
    private fun limit(t: String, what: String, max: Int) {
        val n = limits.optInt(what, max)
        val now = System.currentTimeMillis()
        val l = hits.getOrPut("$t|$what") { mutableListOf() }.apply { removeAll { now - it > 3_600_000 } }
        if (l.size >= n) fail(429, "rate_limited", JSONObject().put("limit", n).put("retry_after_s", 3600 - (now - l.first()) / 1000))
        l += now
    }

    /** Distance to the nearest known road within 1 km, or null. */
    private fun roadDist(p: P): Double? = roads.minOfOrNull { lineDist(p, it.line) }?.takeIf { it <= 1000 }
    private fun onRoad(p: P) { if ((roadDist(p) ?: 0.0) > 40) fail(400, "not_on_road") }
    private fun inMalaysia(p: P) { if (country(p) == null) fail(400, "outside_malaysia") }
    private fun roof(p: P) = buildings.firstOrNull { inside(p, it.second) }?.first

    /** Homes and places around [p], nearest first: the server's address knowledge. */
    private fun around(p: P, m: Double) = (homes.values + places).filter { dist(p, it.p()) < m }.sortedBy { dist(p, it.p()) }
    private fun place(id: String) = places.firstOrNull { it.optLong("id").toString() == id || it.s("ref") == id }
    private fun event(id: String) = events.firstOrNull { it.getLong("id").toString() == id } ?: fail(404, "not_found")
    private fun charger(id: String) = chargers.firstOrNull { it.getLong("id").toString() == id } ?: fail(404, "not_found")
    private fun ok() = JSONObject().put("ok", true)

    private fun api() {
        on("POST", "/admin/seed") { r -> load(r.body); ok() }
        on("POST", "/api/contributors") { JSONObject().put("token", UUID.randomUUID().toString().also { contributors += it }) }
        on("GET", "/api/config") { config }
        on("GET", "/api/app/latest") { latest ?: fail(404, "not_found") }
        on("GET", "/map/style.json") { style }

        // —— home ——
        on("GET", "/api/buildings") { r ->
            val b = r.box()
            JSONObject().put("type", "FeatureCollection").put("features", JSONArray(buildings.filter { b.meets(it.second) }.map { (id, ring) ->
                JSONObject().put("type", "Feature").put("id", id).put("properties", JSONObject().put("id", id)).put("geometry",
                    JSONObject().put("type", "Polygon").put("coordinates", JSONArray().put(JSONArray(ring.map { JSONArray().put(it.lon).put(it.lat) }))))
            }))
        }
        on("GET", "/api/home/choices") { r ->
            val at = r.at(); val near = around(at, 1500.0); val roof = roof(at)
            JSONObject().put("state", near.firstNotNullOfOrNull { it.s("state") }).put("states", JSONArray(states))
                .put("streets", JSONArray(near.mapNotNull { it.s("street") }.distinct()))
                .put("tamans", JSONArray(near.mapNotNull { it.s("taman") ?: it.s("area") }.distinct()))
                .put("postcode", near.firstNotNullOfOrNull { it.s("postcode") }).put("plus_code", plusCode(at))
                .put("footprint_id", roof ?: buildings.filter { lineDist(at, it.second) < 30 }.minByOrNull { lineDist(at, it.second) }?.first)
                .put("on_roof", roof != null)
        }
        on("PUT", "/api/home") { r ->
            val t = r.who(); val b = r.body; val at = r.at()
            val pc = b.s("postcode")
            // A postcode is five digits beginning as the known addresses within 3 km do.
            val prefixes = around(at, 3000.0).mapNotNull { it.s("postcode")?.take(2) }.distinct()
            if (pc != null && (!pc.matches(Regex("\\d{5}")) || prefixes.isNotEmpty() && pc.take(2) !in prefixes)) fail(400, "bad_postcode")
            val street = b.s("street")?.takeIf { it.length <= 100 } ?: fail(400, "bad_street")
            // No house is numbered 0.
            val num = b.s("number")?.takeIf { it.length <= 20 && it.any { c -> c in '1'..'9' } } ?: fail(400, "bad_housenumber")
            JSONObject().put("state", b.getString("state")).put("taman", b.s("taman")).put("street", street).put("number", num)
                .put("postcode", pc).at(at).put("level", if (roof(at) != null) "roof" else "pin")
                .put("plus_code", plusCode(at)).also { homes[t] = it }
        }
        on("DELETE", "/api/home") { r -> JSONObject().put("deleted", if (homes.remove(r.who()) != null) 1 else 0) }
        on("GET", "/api/address") { r ->
            val near = around(r.at(), 2000.0)
            JSONObject().put("postcode", near.firstNotNullOfOrNull { it.s("postcode") }).put("city", near.firstNotNullOfOrNull { it.s("city") })
                .put("state", near.firstNotNullOfOrNull { it.s("state") }).put("streets", JSONArray(near.mapNotNull { it.s("street") }.distinct()))
        }

        // —— road events and reports ——
        on("GET", "/api/events") { r -> val b = r.box(); items(events.filter { it.s("state") != "gone" && b.has(it.p()) }.map(::eventJson)) }
        on("POST", "/api/events") { r ->
            val t = r.who(); val b = r.body; val at = r.at(); val key = b.s("key")
            // The same key (a retry, even with a fresh token) gets the first answer again.
            key?.let(replies::get)?.let { return@on it }
            inMalaysia(at); onRoad(at); limit(t, "event", 30)
            val cat = b.getString("category")
            val same = events.firstOrNull { it.s("state") == "active" && it.s("category") == cat && dist(at, it.p()) < 150 }
            val e = same?.put("reports", same.optInt("reports", 1) + 1)?.put("trust", "confirmed")
                ?: JSONObject().put("id", ++seq).put("category", cat).put("state", "active").put("trust", "reported").put("by", t)
                    .at(at).put("road_name", roads.filter { lineDist(at, it.line) < 50 }
                        .minByOrNull { lineDist(at, it.line) }?.name).also { events += it }
            JSONObject().put("id", e.getLong("id")).put("merged_with_existing", same != null).also { if (key != null) replies[key] = it }
        }
        on("POST", "/api/events/*/thanks") { r ->
            val t = r.who(); val e = event(r.args[0])
            if (e.s("by") == t) fail(409, "own_report")
            if (thanked.add("${e.getLong("id")}|$t")) e.put("thanks", e.optInt("thanks") + 1)
            JSONObject().put("thanks", e.optInt("thanks"))
        }
        on("POST", "/api/events/*/observations") { r ->
            r.who(); val e = event(r.args[0])
            when (r.body.optString("answer")) {
                // Two "not there" answers in a row close the event; a "still there" starts the count again.
                "still_there" -> e.put("not_there", 0)
                "not_there" -> e.put("not_there", e.optInt("not_there") + 1).also { if (e.getInt("not_there") >= 2) e.put("state", "gone") }
                else -> fail(400, "bad_answer")
            }
            JSONObject().put("state", e.getString("state"))
        }
        on("POST", "/api/cameras") { r -> mark(r, "camera", r.at()) }
        on("POST", "/api/bumps") { r -> mark(r, "bump", r.at()) }
        on("POST", "/api/lights") { r ->
            r.who(); val ahead = objs(r.body.optJSONArray("ahead")).map { it.p() }
            if (r.body.optString("kind") == "signals")
                mark(r, "light", if (r.body.optBoolean("at_pin")) r.at() else ahead.firstOrNull() ?: fail(400, "no_road_ahead"))
            else {
                val gone = marks.firstOrNull { m -> m.s("kind") == "light" && (ahead + r.at()).any { dist(it, m.p()) < 50 } }
                    ?: fail(404, "no_light_ahead")
                marks.remove(gone); JSONObject().put("id", gone.getLong("id"))
            }
        }
        on("POST", "/api/fixtures/answers") { r ->
            val t = r.who(); val b = r.body
            answers += JSONObject(b.toString()).put("by", t)
            // Two "no" answers take a reported camera, light or bump off the map.
            marks.firstOrNull { it.getLong("id") == b.getLong("id") && it.s("kind") == b.getString("type") }?.let { m ->
                if (answers.count { it.getLong("id") == m.getLong("id") && !it.getBoolean("yes") } >= 2) marks.remove(m)
            }
            ok()
        }
        on("POST", "/api/arrivals") { r -> arrivals += r.body; ok() }
        on("GET", "/api/search") { r ->
            val at = r.at(); val q = r.query["q"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: fail(400, "bad_query")
            // Places by any of their names (name, name_ms …), shown in the asked language when they have it.
            val named = places.filter { p -> p.optBoolean("public", true) && p.keys().asSequence().any { (it == "name" || it.startsWith("name_")) && q in p.getString(it).lowercase() } }
                .map { p ->
                    JSONObject().put("name", p.s("name_${r.query["lang"]}") ?: p.getString("name")).put("label", listOfNotNull(p.s("street"), p.s("city")).joinToString(", "))
                        .put("area", p.s("city") ?: p.s("state")).put("kind", p.s("grp")).put("ref", p.s("ref")).at(p.p())
                        .put("precision", "exact").put("level", "place").put("source", "places")
                        .put("address", p.s("street")?.let { JSONObject().put("house", p.s("unit_no") ?: "").put("street", it).put("postcode", p.s("postcode")) })
                }
            // Streets of known addresses, at the known address nearest the point: only the street is sure.
            val streets = (homes.values + places).filter { it.s("street")?.lowercase()?.contains(q) == true }.groupBy { it.getString("street") }.map { (street, on) ->
                val near = on.minByOrNull { dist(at, it.p()) }!!
                JSONObject().put("name", street).put("label", "").put("area", near.s("city") ?: near.s("state")).at(near.p())
                    .put("precision", "street").put("confirm", true).put("level", "street").put("source", "addresses")
                    .put("address", JSONObject().put("house", "").put("street", street).put("postcode", near.s("postcode")))
            }
            items((named + streets).sortedBy { dist(at, it.p()) }.take(20).map {
                it.put("distance_m", dist(at, it.p()).roundToLong()).put("plus_code", plusCode(it.p())).put("result_id", ++seq)
            })
        }

        // —— chargers ——
        on("GET", "/api/chargers") { r ->
            val at = if (r.query["lon"] != null) r.at() else null
            val b = r.query["bbox"]?.let(Box::of)
            val list = chargers.filter { b == null || b.has(it.p()) }
            items((if (at != null) list.sortedBy { dist(at, it.p()) } else list).take(r.query["limit"]?.toInt() ?: 50).map { chargerJson(it, at) })
        }
        on("POST", "/api/chargers/*/reports") { r ->
            val t = r.who(); val c = charger(r.args[0]); val b = r.body
            if (dist(r.at(), c.p()) > 500) fail(400, "not_at_charger")
            limit(t, "charger", 10)
            c.put("status", JSONObject().put("kind", b.getString("kind")).put("at_ms", System.currentTimeMillis())
                .put("queue_len", b.opt("queue_len")).put("free_in_minutes", b.opt("minutes_left")).put("busy", b.opt("busy"))
                .put("full", b.opt("full")).put("busy_by", b.opt("busy_by")))
            ok()
        }
        on("POST", "/api/chargers/*/checkin") { r ->
            val t = r.who(); val c = charger(r.args[0])
            if (dist(r.at(), c.p()) > 500) fail(400, "not_at_charger")
            checkins[t] = JSONObject(r.body.toString()).put("charger_id", c.getLong("id")).put("at_ms", System.currentTimeMillis())
            ok()
        }
        on("DELETE", "/api/chargers/checkin") { r -> JSONObject().put("ended", checkins.remove(r.who()) != null) }

        // —— places ——
        on("GET", "/api/nearby") { r ->
            val at = r.at()
            items(places.filter { it.s("grp") == r.query["kind"] && it.optBoolean("public", true) && dist(at, it.p()) < 20_000 }
                .sortedBy { dist(at, it.p()) }.take(50).map { nearbyJson(it, at) })
        }
        on("GET", "/api/food/specialty") { r ->
            val at = r.at(); val dish = r.query["dish"] ?: "all"
            items(places.filter { p ->
                val pr = profile(p.getString("ref"), null)
                p.s("grp") == "food" && dist(at, p.p()) < 20_000 && r.query["cuisine"] in strs(pr.getJSONArray("tags")) &&
                    (dish == "all" || dish in strs(pr.getJSONArray("dishes")))
            }.sortedBy { dist(at, it.p()) }.take(r.query["limit"]?.toInt() ?: 10).map { nearbyJson(it, at) })
        }
        on("POST", "/api/places") { r -> addPlace(r.who(), r.body, r.at()) }
        on("POST", "/api/places/*/photos") { r ->
            r.who(); val p = place(r.args[0]) ?: fail(404, "not_found")
            if (r.raw.isEmpty()) fail(400, "bad_request")
            val list = photos.getOrPut(p.getLong("id")) { mutableListOf() }.apply { add(r.raw) }
            JSONObject().put("photos", list.size)
        }
        on("POST", "/api/places/*/names") { r ->
            val t = r.who(); val p = place(r.args[0]) ?: fail(404, "not_a_place")
            val name = r.body.s("name")?.trim() ?: fail(400, "name_required")
            val lang = r.body.optString("lang")
            if (lang == "zh" && name.none { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }) fail(400, "not_chinese")
            if (lang != "zh" && name.any { it.isLetter() && Character.UnicodeScript.of(it.code) != Character.UnicodeScript.LATIN }) fail(400, "not_latin")
            if (name.equals(p.s("name"), true)) fail(409, "same_as_current")
            if (names.any { it.s("ref") == p.s("ref") && it.s("lang") == lang && name.equals(it.s("name"), true) }) fail(409, "already_exists")
            limit(t, "name", 20)
            // The one who added the place names it at once; anyone else's name waits for review.
            val public = p.s("by") == t
            names += JSONObject().put("ref", p.s("ref")).put("lang", lang).put("name", name).put("by", t).put("public", public)
            if (public) p.put("name_$lang", name)
            JSONObject().put("public", public)
        }
        on("GET", "/api/places/*/tags") { r -> profile(r.args[0], r.auth) }
        on("PUT", "/api/places/*/tags") { r ->
            val t = r.who(); val p = place(r.args[0]) ?: fail(404, "not_found")
            if (p.s("grp") !in setOf("food", "cafe", "market", "lodging")) fail(400, "not_food")
            val dish = r.body.optString("dish").trim()
            if (dish.length > 40) fail(400, "dish_too_long")
            if ("://" in dish || "@" in dish || dish.any(Char::isDigit)) fail(400, "dish_not_allowed")
            limit(t, "tags", 30)
            tags.getOrPut(p.getString("ref")) { mutableMapOf() }[t] =
                JSONObject().put("tags", r.body.optJSONArray("tags") ?: JSONArray()).put("dish", dish.ifEmpty { null })
            profile(p.getString("ref"), t)
        }
        on("GET", "/api/me/contributions") { r ->
            val t = r.who(); val mine = events.filter { it.s("by") == t }
            JSONObject().put("places", JSONArray(places.filter { it.s("by") == t }.map {
                JSONObject().put("id", it.getLong("id")).put("ref", it.s("ref")).put("name", it.s("name")).put("grp", it.s("grp")).put("public", it.optBoolean("public"))
            })).put("events", JSONArray(mine.map(::eventJson))).put("thanks", mine.sumOf { it.optInt("thanks") })
                .put("names", names.count { it.s("by") == t }).put("reports", marks.count { it.s("by") == t })
        }

        // —— route ——
        on("POST", "/api/route") { r ->
            val b = r.body
            val stops = listOf(b.getJSONObject("from").p()) + objs(b.optJSONArray("stops")).map { it.p() } + b.getJSONObject("to").p()
            route(stops, b.optString("lang", "en"), b.optBoolean("avoid_tolls"))
        }

        // —— trip shares: the secret is the owner's key; anyone with the id may look ——
        on("POST", "/api/trips") { r ->
            val b = r.body; val at = r.at(); val id = UUID.randomUUID().toString().take(8); val secret = UUID.randomUUID().toString()
            trips[id] = JSONObject().put("dest_name", b.getString("dest_name")).at(at)
                .put("remaining_s", b.getLong("remaining_s")).put("secret", secret).put("live", true).put("arrived", false)
            // The link a friend opens in the app (the share site's trip page).
            JSONObject().put("id", id).put("secret", secret).put("url", "https://share.example/t/$id")
        }
        on("PUT", "/api/trips/*") { r ->
            val t = trips[r.args[0]] ?: fail(404, "not_found"); r.owner(t.s("secret"))
            if (!t.getBoolean("live")) fail(410, "ended")
            val b = r.body; val arrived = b.optBoolean("arrived")
            t.put("pos", JSONObject().at(b.p()))
                .put("remaining_m", b.getDouble("remaining_m")).put("remaining_s", b.getLong("remaining_s")).put("arrived", arrived).put("live", !arrived)
            ok()
        }
        on("DELETE", "/api/trips/*") { r -> val t = trips[r.args[0]] ?: fail(404, "not_found"); r.owner(t.s("secret")); t.put("live", false); ok() }
        on("GET", "/api/trips/*") { r ->
            val t = trips[r.args[0]] ?: fail(404, "not_found")
            JSONObject(t.toString()).apply { remove("secret"); put("eta_in_s", remove("remaining_s")) }
        }

        // —— phone transfer: the first write key owns the backup ——
        on("PUT", "/api/backups/*") { r ->
            backups[r.args[0]]?.let { r.owner(it.s("write")) } ?: r.owner(r.auth)
            backups[r.args[0]] = JSONObject().put("write", r.auth).put("ciphertext", r.body.s("ciphertext") ?: fail(400, "bad_request"))
            ok()
        }
        on("GET", "/api/backups/*") { r -> JSONObject().put("ciphertext", (backups[r.args[0]] ?: fail(404, "not_found")).getString("ciphertext")) }
        on("DELETE", "/api/backups/*") { r -> r.owner((backups[r.args[0]] ?: fail(404, "not_found")).s("write")); backups.remove(r.args[0]); ok() }

        // —— speed probe ——
        on("POST", "/api/probe/consent") { r ->
            if (r.body.optInt("notice_version") < 1) fail(400, "bad_request")
            JSONObject().put("secret", UUID.randomUUID().toString().also { consents[it] = true })
        }
        on("DELETE", "/api/probe/consent") { r -> consents[r.auth ?: ""] ?: fail(401, "consent_required"); consents[r.auth!!] = false; ok() }
        on("POST", "/api/probe/sessions") { r ->
            when (consents[r.auth ?: ""]) { null -> fail(401, "consent_required"); false -> fail(403, "consent_revoked"); else -> {} }
            val id = UUID.randomUUID().toString()
            val s = Session(r.auth!!, UUID.randomUUID().toString(), UUID.randomUUID().toString()).also { sessions[id] = it }
            JSONObject().put("session_id", id).put("deletion_token", s.deletionToken).put("credential", s.credential)
        }
        on("POST", "/api/probe/batches") { r ->
            val s = sessions.values.firstOrNull { it.credential == r.auth } ?: fail(401, "session_required")
            if (consents[s.secret] != true) fail(403, "consent_revoked")
            val pts = objs(r.body.optJSONArray("points"))
            if (pts.size < 2 || pts.any { !it.has("lon") || !it.has("lat") || !it.has("t") }) fail(400, "bad_batch")
            if (s.keys.add(r.body.getString("idempotency_key"))) s.points += pts
            JSONObject().put("points", s.points.size)
        }
        on("DELETE", "/api/probe/sessions/*") { r ->
            r.owner((sessions[r.args[0]] ?: fail(404, "not_found")).deletionToken); sessions.remove(r.args[0]); ok()
        }

        // —— counts ——
        on("POST", "/api/funnel") { r ->
            val ev = objs(r.body.optJSONArray("events") ?: fail(400, "bad_events"))
            if (ev.any { it.s("day") == null || it.s("step") == null }) fail(400, "bad_events")
            funnel += ev; JSONObject().put("accepted", ev.size)
        }
        on("GET", "/api/ads/pins") { r ->
            val b = r.box()
            items(live(r.query["preview"]).flatMap { c ->
                objs(c.optJSONArray("branches")).filter { b.has(it.p()) }.map { br ->
                    JSONObject(c, arrayOf("campaign_id", "brand", "brand_name", "short", "color", "logo"))
                        .put("name", br.s("name")).put("ref", br.s("ref")).put("grp", br.s("grp")).at(br.p())
                }
            }).put("valid_s", 300)
        }
        on("GET", "/api/ads/detail") { r ->
            val ref = r.query["ref"]
            val p = place(ref ?: "") ?: campaigns.flatMap { objs(it.optJSONArray("branches")) }.firstOrNull { it.s("ref") == ref }
            items(listOfNotNull(p?.let { live(r.query["preview"]).firstOrNull { c -> c.s("category") == p.s("grp") }?.let { card(it, p.p()) } }))
        }
        on("GET", "/api/ads/splash") { r -> items(live(r.query["preview"]).filter { it.optBoolean("splash") }.take(1).map { card(it, null) }) }
        on("POST", "/api/ads/events") { r ->
            val id = r.body.s("batch_id") ?: fail(400, "bad_events")
            val rows = objs(r.body.optJSONArray("rows"))
            if (rows.isEmpty() || rows.any { w ->
                    w.s("day")?.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) != true || w.s("placement") == null || w.s("kind") == null ||
                        w.optInt("n") !in 1..500 || campaigns.none { it.optLong("campaign_id") == w.optLong("campaign_id", -1) }
                }) fail(400, "bad_events")
            // A batch sent again (its reply was lost) counts once.
            if (adBatches.add(id)) adRows += rows
            ok()
        }
        on("GET", "/api/ads/logo/*") { r -> "image/png" to (logos[r.args[0]] ?: fail(404, "not_found")) }
    }

    private fun mark(r: Req, kind: String, at: P): JSONObject {
        val t = r.who()
        onRoad(at)
        if (marks.any { it.s("kind") == kind && dist(it.p(), at) < 30 }) fail(409, "already_known")
        limit(t, "report", 20)
        val m = JSONObject().put("id", ++seq).put("kind", kind).at(at).put("by", t).also { marks += it }
        return JSONObject().put("id", m.getLong("id"))
    }

    private fun addPlace(t: String, b: JSONObject, at: P): JSONObject {
        val name = b.s("name") ?: fail(400, "name_required")
        if (b.keys().asSequence().any { b.opt(it) is String && b.getString(it).length > 200 }) fail(400, "field_too_long")
        b.s("grp")?.let { if (!it.matches(Regex("[a-z_]+"))) fail(400, "bad_category") }
        b.s("postcode")?.let { if (!it.matches(Regex("\\d{5}"))) fail(400, "bad_postcode") }
        // A postcode must begin as the known addresses within 3 km do.
        val prefixes = around(at, 3000.0).mapNotNull { it.s("postcode")?.take(2) }.distinct()
        b.s("postcode")?.let { if (prefixes.isNotEmpty() && it.take(2) !in prefixes) fail(400, "postcode_mismatch", JSONObject().put("expected_prefixes", JSONArray(prefixes))) }
        // Opening hours and charger details are only taken from someone who knows the place.
        if ((b.s("opening_hours") != null || b.has("ev")) && !b.optBoolean("own_knowledge")) fail(400, "own_knowledge_required")
        inMalaysia(at)
        val d = roadDist(at)
        if (d != null && d < 3) fail(400, "pin_on_road")
        limit(t, "place", 20)
        if (!b.optBoolean("confirm_not_duplicate")) {
            val cands = places.filter { dist(at, it.p()) < 100 && (name.equals(it.s("name"), true) || (b.s("grp") != null && it.s("grp") == b.s("grp"))) }
            if (cands.isNotEmpty()) fail(409, "possible_duplicate", JSONObject().put("candidates", JSONArray(cands.map {
                JSONObject().put("id", it.getLong("id")).put("name", it.s("name")).at(it.p())
                    .put("distance_m", dist(at, it.p()).roundToLong())
            })))
        }
        if (d != null && d > 80 && !b.optBoolean("confirm_far_from_road"))
            fail(409, "confirm_far_from_road", JSONObject().put("road_distance_m", d))
        val id = ++seq
        // What the contributor knows first-hand goes on the map at once; the rest waits for review.
        val p = JSONObject(b.toString()).put("id", id).put("ref", "p$id").put("by", t).put("public", b.optBoolean("own_knowledge"))
            .put("confirmed", false).at(at).also { places += it }
        b.optJSONObject("ev")?.let { ev ->
            chargers += JSONObject().put("id", id).put("name", name).put("operator", ev.s("operator")).put("connectors", ev.optJSONArray("connectors"))
                .at(at)
        }
        return JSONObject(p, arrayOf("id", "ref", "name", "lon", "lat", "public", "confirmed"))
    }

    private fun eventJson(e: JSONObject) = JSONObject(e, arrayOf("id", "category", "state", "trust", "road_name", "lon", "lat", "thanks"))

    private fun chargerJson(c: JSONObject, at: P?): JSONObject {
        val conns = objs(c.optJSONArray("connectors"))
        val kw = conns.mapNotNull { if (it.has("kw")) it.getDouble("kw") else null }.maxOrNull()
        val status = c.optJSONObject("status")?.let { s ->
            JSONObject(s.toString()).apply {
                val ago = (System.currentTimeMillis() - (remove("at_ms") as Number).toLong()) / 60_000
                // "Free in" counts from now.
                put("minutes_ago", ago).takeIf { !isNull("free_in_minutes") }?.put("free_in_minutes", (getLong("free_in_minutes") - ago).coerceAtLeast(0))
            }
        }
        return JSONObject().put("id", c.getLong("id")).put("name", c.getString("name")).put("operator", c.s("operator")).put("max_kw", kw)
            .put("tier", when { kw == null -> "unknown"; kw >= 150 -> "ultra"; kw >= 50 -> "fast"; else -> "ac" })
            .put("connectors", JSONArray(conns)).at(c.p())
            .put("distance_m", at?.let { dist(it, c.p()).roundToLong() }).put("usual_minutes", c.optInt("usual_minutes", 60))
            .put("points", conns.sumOf { it.optInt("count", 1) }).put("status", status)
    }

    private fun nearbyJson(p: JSONObject, at: P): JSONObject {
        val pr = profile(p.getString("ref"), null)
        return JSONObject().put("kind", p.getString("grp")).put("name", p.getString("name"))
            .put("label", listOfNotNull(p.s("street"), p.s("city")).joinToString(", ")).at(p.p())
            .put("distance_m", dist(at, p.p()).roundToLong()).put("ref", p.s("ref")).put("tags", pr.getJSONArray("tags"))
            .put("dishes", pr.getJSONArray("dishes")).put("famous", pr.getInt("agree") >= 3)
    }

    /** The tag profile of a place: a tag stands when over half of those who tagged it picked it. */
    private fun profile(ref: String, t: String?): JSONObject {
        val votes = tags[ref].orEmpty()
        val counts = mutableMapOf<String, Int>()
        votes.values.forEach { v -> strs(v.getJSONArray("tags")).forEach { counts.merge(it, 1, Int::plus) } }
        val mine = votes[t]
        return JSONObject().put("tags", JSONArray(counts.filter { it.value * 2 > votes.size }.keys))
            .put("dishes", JSONArray(votes.values.mapNotNull { it.s("dish") }.distinct())).put("counts", JSONObject(counts as Map<*, *>))
            .put("mine", mine?.getJSONArray("tags") ?: JSONArray()).put("my_dish", mine?.s("dish")).put("agree", votes.size)
    }

    private fun live(preview: String?) = campaigns.filter { it.s("preview") == null || it.s("preview") == preview }

    private fun card(c: JSONObject, from: P?) = JSONObject(c.toString()).apply {
        remove("preview"); remove("splash")
        put("branches", JSONArray(objs(c.optJSONArray("branches")).sortedBy { from?.let { f -> dist(f, it.p()) } ?: 0.0 }.map {
            JSONObject(it.toString()).put("distance_m", from?.let { f -> dist(f, it.p()).roundToLong() } ?: 0)
        }))
    }

    /**
     * Straight legs through the stops, cut every 25 m at most so shape indices follow the roads: a
     * start, one maneuver per stop and per change of the named road under the line, an arrival; time
     * at 60 km/h. Seeded roads within 30 m of a piece give its limit, tunnel, ferry and the via; seeded
     * points within 30 m of the line give toll plazas, schools, weather and a maneuver's lanes and exit.
     * With [avoidTolls] a leg passes each plaza on it 300 m to the side; the answer counts them.
     */
    private fun route(stops: List<P>, lang: String, avoidTolls: Boolean): JSONObject {
        val w = WORDS[lang] ?: WORDS.getValue("en")
        val plazas = roadside["toll_plazas"].orEmpty()
        val corners = mutableListOf(stops[0]); val stopCorner = mutableListOf(0)
        var avoided = 0
        // Unlike a routing engine, no road network is searched here: each leg is the straight line
        // from one stop to the next. With avoidTolls, each plaza within 30 m of that line, taken
        // in order of distance from the leg's start, adds one corner 300 m to the left of the
        // direction of travel, and nothing else about the leg changes.
        for ((a, b) in stops.zipWithNext()) {
            if (avoidTolls) plazas.filter { segDist(it.p(), a, b) < 30 }.sortedBy { dist(a, it.p()) }
                .forEach { corners += aside(it.p(), a, b, 300.0); avoided++ }
            corners += b; stopCorner += corners.lastIndex
        }
        val shape = mutableListOf(corners[0]); val cornerAt = mutableListOf(0)
        for ((a, b) in corners.zipWithNext()) {
            // Each straight stretch between corners is cut into n = max(1, ceil(length / 25 m))
            // equal steps in longitude and latitude. For example, 110 m gives five pieces of 22 m.
            // These pieces, not any road geometry, are what shape indices and the speed-limit and
            // tunnel runs count in.
            val n = maxOf(1, ceil(dist(a, b) / 25).toInt())
            for (k in 1..n) shape += P(a.lon + (b.lon - a.lon) * k / n, a.lat + (b.lat - a.lat) * k / n)
            cornerAt += shape.lastIndex
        }
        val along = shape.zipWithNext().runningFold(0.0) { m, (a, b) -> m + dist(a, b) }
        val pieces = 0 until shape.lastIndex
        // The road under a piece is chosen from the piece's midpoint alone: the nearest seeded
        // road whose line passes within 30 m, else null. No matching along the road is done, so a
        // straight line that briefly passes a road takes that road for just the pieces whose
        // midpoints fall near it.
        val under = pieces.map { i ->
            val mid = P((shape[i].lon + shape[i + 1].lon) / 2, (shape[i].lat + shape[i + 1].lat) / 2)
            roads.filter { lineDist(mid, it.line) < 30 }.minByOrNull { lineDist(mid, it.line) }
        }
        fun dir(a: P, b: P) = w[3].split(",")[(((bearing(a, b) + 22.5) % 360) / 45).toInt()]
        val ms = sortedMapOf(0 to JSONObject().put("type", 1).put("instruction", w[0].format(dir(corners[0], corners[1]))))
        for (i in 1 until stops.size - 1) stopCorner[i].let { c ->
            ms[cornerAt[c]] = JSONObject().put("type", 4).put("stop", i - 1).put("instruction", w[1].format(i, dir(corners[c], corners[c + 1])))
        }
        // Each run of pieces under one named road becomes a maneuver at the run's first index.
        // Where the start or a stop already sits at that index, the existing maneuver only gains
        // the street name. Pieces under no named road start no maneuver.
        for ((from, _, name) in runs(under.map { it?.name }))
            ms.getOrPut(from) { JSONObject().put("type", 8).put("instruction", w[4].format(name)) }.put("street", name)
        ms[shape.lastIndex] = JSONObject().put("type", 4).put("instruction", w[2])
        for (j in roadside["junctions"].orEmpty()) ms.entries.firstOrNull { dist(shape[it.key], j.p()) < 30 }?.value
            ?.put("lanes", j.optJSONArray("lanes"))?.put("exit", j.optJSONObject("exit"))
        val idx = ms.keys.toList()
        // A maneuver's length runs to the next maneuver's index. The arrival sits at the last
        // index, so it always gets 0 m and 0 s.
        idx.forEachIndexed { k, i ->
            val len = along[idx.getOrElse(k + 1) { i }] - along[i]
            ms.getValue(i).put("shape_index", i).put("length_m", len).put("time_s", (len / SPEED).roundToLong())
        }
        val len = along.last()
        /** The shape index of the piece passing within 30 m of [p], or null. */
        fun seg(p: P) = pieces.filter { segDist(p, shape[it], shape[it + 1]) < 30 }.minByOrNull { segDist(p, shape[it], shape[it + 1]) }
        fun pts(vararg kind: String) = marks.filter { it.s("kind") in kind }.mapNotNull { m -> seg(m.p())?.let { m to it } }
        fun near(kind: String, vararg keep: String) = roadside[kind].orEmpty().mapNotNull { o -> seg(o.p())?.let { JSONObject(o, keep).put("shape_index", it) } }
        val tolls = near("toll_plazas", "name", "lon", "lat", "fare_rm")
        val via = pieces.filter { under[it]?.name != null }.groupBy { under[it]!!.name }.maxByOrNull { (_, l) -> l.sumOf { along[it + 1] - along[it] } }?.key
        // crosses_border looks only at which rough country box each stop falls in, so the straight
        // legs between the stops play no part in it.
        val r = JSONObject().put("shape", encode(shape)).put("distance_m", len.roundToLong()).put("eta_s", (len / SPEED).roundToLong())
            .put("has_toll", tolls.isNotEmpty()).put("has_ferry", under.any { it?.ferry == true }).put("crosses_border", stops.map(::country).distinct().size > 1)
            .put("maneuvers", JSONArray(ms.values)).put("events", JSONArray(events.filter { it.s("state") == "active" && seg(it.p()) != null }.map(::eventJson)))
            .put("cameras", JSONArray(pts("camera").map { (m, i) -> JSONObject().put("kind", "speed").put("shape_index", i).at(m.p()) }))
            .put("speed_bumps", JSONArray(pts("bump").map { (m, i) -> JSONObject().put("shape_index", i).at(m.p()) }))
            .put("traffic_lights", JSONArray(pts("light").map { it.second }))
            // Reported lights and bumps are asked about until two drivers have answered.
            .put("to_confirm", JSONArray(pts("light", "bump").filter { (m) -> answers.count { it.getLong("id") == m.getLong("id") } < 2 }
                .map { (m, i) -> JSONObject().put("type", m.s("kind")).put("id", m.getLong("id")).put("shape_index", i).at(m.p()) }))
            .put("speed_limits", JSONArray(runs(under.map { it?.kmh }).map { (f, t, k) -> JSONObject().put("from", f).put("to", t).put("kmh", k) }))
            .put("tunnels", JSONArray(runs(under.map { it?.tunnel?.takeIf { t -> t } }).map { (f, t) -> JSONObject().put("from", f).put("to", t) }))
            .put("toll_plazas", JSONArray(tolls)).put("toll_rm", if (tolls.isEmpty()) null else tolls.sumOf { it.optDouble("fare_rm", 0.0) })
            .put("schools", JSONArray(near("schools", "name", "lon", "lat"))).put("weather", JSONArray(near("weather", "kind", "district", "lon", "lat")))
            .put("via", via)
        return JSONObject().put("routes", JSONArray().put(r)).put("avoided_count", avoided)
    }

    companion object {
        /**
         * Every time in a route is the length divided by this one speed, 60 / 3.6 ≈ 16.67 m/s, so
         * a 1 km route gives eta_s 60. A routing engine would use each road's own speed instead.
         */
        const val SPEED = 60 / 3.6
        /** Start, stop and arrival texts, the eight compass words and the change of road, per language. */
        val WORDS = mapOf(
            "en" to listOf("Head %s", "Stop %d reached, then head %s", "You have arrived", "north,northeast,east,southeast,south,southwest,west,northwest", "Continue onto %s"),
            "ms" to listOf("Menuju ke %s", "Tiba di hentian %d, kemudian menuju ke %s", "Anda telah tiba", "utara,timur laut,timur,tenggara,selatan,barat daya,barat,barat laut", "Teruskan ke %s"),
            "zh" to listOf("向%s行驶", "到达第%d站，然后向%s行驶", "您已到达目的地", "北,东北,东,东南,南,西南,西,西北", "继续驶入%s"),
        )
    }
}

// —— geometry and JSON helpers ——
fun JSONObject.s(k: String): String? = if (isNull(k)) null else optString(k).ifBlank { null }
fun JSONObject.p() = P(getDouble("lon"), getDouble("lat"))
fun JSONObject.at(p: P): JSONObject = put("lon", p.lon).put("lat", p.lat)
fun objs(a: JSONArray?): List<JSONObject> = a?.let { (0 until it.length()).map(it::getJSONObject) } ?: emptyList()
fun strs(a: JSONArray): List<String> = (0 until a.length()).map(a::getString)
fun coords(a: JSONArray) = (0 until a.length()).map { a.getJSONArray(it).let { c -> P(c.getDouble(0), c.getDouble(1)) } }
fun items(l: List<JSONObject>): JSONObject = JSONObject().put("items", JSONArray(l))

/** Rough boxes: Singapore first, then Malaysia (a stand-in for real borders); null elsewhere. */
fun country(p: P) = when {
    p.lon in 103.6..104.1 && p.lat in 1.15..1.48 -> "SG"
    p.lon in 99.5..119.5 && p.lat in 0.8..7.5 -> "MY"
    else -> null
}

fun dist(a: P, b: P): Double {
    val dLat = Math.toRadians(b.lat - a.lat); val dLon = Math.toRadians(b.lon - a.lon)
    val h = sin(dLat / 2).let { it * it } + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).let { it * it }
    return 2 * 6_371_008.8 * atan2(sqrt(h), sqrt(1 - h))
}

fun bearing(a: P, b: P): Double {
    val f1 = Math.toRadians(a.lat); val f2 = Math.toRadians(b.lat); val dl = Math.toRadians(b.lon - a.lon)
    return (Math.toDegrees(atan2(sin(dl) * cos(f2), cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl))) + 360) % 360
}

/** Metres from [p] to the segment a–b, on a flat projection around [p]. */
fun segDist(p: P, a: P, b: P): Double {
    val kx = 111_320.0 * cos(Math.toRadians(p.lat)); val ky = 110_574.0
    val ax = (a.lon - p.lon) * kx; val ay = (a.lat - p.lat) * ky
    val dx = (b.lon - a.lon) * kx; val dy = (b.lat - a.lat) * ky
    val t = if (dx == 0.0 && dy == 0.0) 0.0 else (-(ax * dx + ay * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
    return hypot(ax + t * dx, ay + t * dy)
}

/** [p] moved [m] metres to the left of the way from [a] to [b]. */
fun aside(p: P, a: P, b: P, m: Double): P {
    val kx = 111_320.0 * cos(Math.toRadians(p.lat)); val ky = 110_574.0
    val dx = (b.lon - a.lon) * kx; val dy = (b.lat - a.lat) * ky; val d = hypot(dx, dy)
    return P(p.lon - dy / d * m / kx, p.lat + dx / d * m / ky)
}

/** Runs of equal values that aren't null, as (first index, index after the last, value). */
fun <T> runs(v: List<T?>): List<Triple<Int, Int, T>> = buildList {
    v.forEachIndexed { i, x -> if (x != null) lastOrNull()?.takeIf { it.second == i && it.third == x }?.let { set(lastIndex, it.copy(second = i + 1)) } ?: add(Triple(i, i + 1, x)) }
}

fun lineDist(p: P, line: List<P>) = if (line.size == 1) dist(p, line[0]) else line.zipWithNext().minOf { segDist(p, it.first, it.second) }

fun inside(p: P, ring: List<P>): Boolean {
    var c = false
    for (i in ring.indices) {
        val a = ring[i]; val b = ring[(i + 1) % ring.size]
        if ((a.lat > p.lat) != (b.lat > p.lat) && p.lon < (b.lon - a.lon) * (p.lat - a.lat) / (b.lat - a.lat) + a.lon) c = !c
    }
    return c
}

/** An encoded polyline with six decimals, latitude first, as the app's Polyline.decode reads it. */
fun encode(pts: List<P>): String {
    val sb = StringBuilder(); var lat = 0L; var lon = 0L
    fun put(v: Long) {
        var x = if (v < 0) (v shl 1).inv() else v shl 1
        while (x >= 0x20) { sb.append(((0x20 or (x and 0x1f).toInt()) + 63).toChar()); x = x shr 5 }
        sb.append((x + 63).toInt().toChar())
    }
    for (p in pts) {
        val a = (p.lat * 1e6).roundToLong(); val o = (p.lon * 1e6).roundToLong()
        put(a - lat); put(o - lon); lat = a; lon = o
    }
    return sb.toString()
}

/** The 10-digit Open Location Code of a point. */
fun plusCode(p: P): String {
    val digits = "23456789CFGHJMPQRVWX"
    var lat = p.lat.coerceIn(-90.0, 89.999999) + 90; var lon = ((p.lon + 180) % 360 + 360) % 360
    var res = 20.0
    return buildString {
        repeat(5) { i ->
            val a = (lat / res).toInt(); val o = (lon / res).toInt()
            append(digits[a]).append(digits[o]); lat -= a * res; lon -= o * res; res /= 20
            if (i == 3) append('+')
        }
    }
}

/** Starts a server on [port] (0 = any free port) with the seed file, if there is one. */
fun start(port: Int = 0, seed: File? = File("stubs/server/seed.json")): StubServer =
    StubServer(port, seed?.takeIf { it.exists() }?.let { JSONObject(it.readText()) })

fun main(args: Array<String>) {
    val s = start(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.let(::File) ?: File("stubs/server/seed.json"))
    println("stub server listening on ${s.url}")
    Thread.currentThread().join()
}
