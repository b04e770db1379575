package my.alrilix.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Only an https URL on the ad site or a mailto: to its address may become the info-sheet link. */
val AD_LINK = Regex(
    "^(https://(www\\.)?adsite\\.example(/\\S*)?" +
        "|mailto:contact@adsite\\.example(\\?\\S*)?)$")

/** Keeps the first alert of each kind, in list order. */
fun List<WeatherAlert>.firstOfEachKind(): List<WeatherAlert> =
    distinctBy { it.kind }

/**
 * Only the first item counts. A missing items array, a non-object first item or a first card that
 * fails to parse all give null.
 */
fun parseAdCard(json: JSONObject): AdCard? {
    val items = json.optJSONArray("items") ?: return null
    return adCardOf(items.optJSONObject(0) ?: return null)
}

fun parseAdCards(json: JSONObject): List<AdCard> {
    val items = json.optJSONArray("items") ?: return emptyList()
    return buildList {
        for (i in 0 until items.length()) {
            // Non-object items and cards that fail to parse are skipped, and the rest keep their
            // order.
            adCardOf(items.optJSONObject(i) ?: continue)?.let(::add)
        }
    }
}

/** One card from its API shape; a card without a campaign id is no card.
 * Branch rows that survive the parse stay; the rest are skipped, not faked. */
private fun adCardOf(o: JSONObject): AdCard? = runCatching {
    // A card with no branches array gets an empty branch list.
    val arr = o.optJSONArray("branches") ?: JSONArray()
    val branches = (0 until arr.length()).mapNotNull { i ->
        runCatching {
            val b = arr.getJSONObject(i)
            AdBranch(
                name = b.getString("name"),
                ref = b.getString("ref"),
                grp = b.optString("grp"),
                at = LonLat(b.getDouble("lon"), b.getDouble("lat")),
                distanceM = b.getLong("distance_m"),
            )
        }.getOrNull()
    }
    // A missing required field or a bad color drops the whole card. A logo or link that fails its
    // check becomes null instead.
    AdCard(
        campaignId = o.getLong("campaign_id"),
        brand = o.getString("brand"),
        brandName = o.getString("brand_name"),
        short = o.getString("short").take(3),
        color = hexColor(o.getString("color")),
        logo = o.optString("logo").takeIf { it.startsWith("/api/ads/logo/") },
        category = o.optString("category"),
        title = o.optString("title"),
        body = o.optString("body"),
        branches = branches,
        link = o.optString("link").takeIf { AD_LINK.matches(it) },
    )
}.getOrNull()

fun hexColor(text: String): Int {
    // Only "#" plus six hex digits passes. Anything else throws, and the callers' runCatching
    // turns that into a dropped card or pin.
    require(text.matches(Regex("#[0-9A-Fa-f]{6}")))
    // Alpha is forced to opaque, so "#1A2B3C" becomes 0xFF1A2B3C, which is a negative Int.
    return (text.substring(1).toLong(16) or 0xFF000000L).toInt()
}

/** Tolerant like [parseAdCard]: a malformed pin drops out, the pins stay. */
fun parseAdPins(json: JSONObject): AdPins {
    val items = json.optJSONArray("items") ?: JSONArray()
    val pins = (0 until items.length()).mapNotNull { i ->
        runCatching {
            val p = items.getJSONObject(i)
            AdPin(
                campaignId = p.getLong("campaign_id"),
                brand = p.getString("brand"),
                brandName = p.getString("brand_name"),
                short = p.getString("short").take(3),
                color = hexColor(p.getString("color")),
                name = p.getString("name"),
                ref = p.getString("ref"),
                grp = p.optString("grp"),
                at = LonLat(p.getDouble("lon"), p.getDouble("lat")),
                logo = p.optString("logo").takeIf { it.startsWith("/api/ads/logo/") },
            )
        }.getOrNull()
    }
    // A missing valid_s means 300. Other values are clamped, so 10 becomes 30 and 7200 becomes
    // 3600.
    return AdPins(pins, json.optInt("valid_s", 300).coerceIn(30, 3600))
}

/**
 * The app's client for its own server: plain JSON over HTTP, one call per member, each run on
 * Dispatchers.IO. Every failure is an [ApiException]: "network" when the server can't be reached,
 * "bad_response" when the reply can't be read, otherwise the server's {"error": code} with the HTTP
 * status, the whole error body kept as details (candidates, limit, retry_after_s …).
 * The base URL is a setting: the JVM property api.base wins over the one the code passes, so runs
 * and tests talk to a local server.
 */
open class Api(base: String) {
    val base: String = (System.getProperty("api.base") ?: base).trimEnd('/')

    /** False when no base URL is set; every call then fails with server_not_configured. */
    val configured: Boolean get() = base.isNotBlank()

    // —— contributor and home ——
    /** A fresh anonymous contributor token; every contribution sends one as its credential. */
    suspend fun createContributor(): String = call("POST", "/api/contributors") { it.getString("token") }

    /** What the server tells the app, e.g. home_gate. */
    suspend fun appConfig(): JSONObject = call("GET", "/api/config")

    suspend fun latestApp(): Updates.Latest = call("GET", "/api/app/latest", read = Updates::fromServer)

    /** Building footprints in the box as a GeoJSON FeatureCollection, each feature with an id. */
    suspend fun buildings(w: Double, s: Double, e: Double, n: Double): String =
        call("GET", "/api/buildings" + q("bbox" to "$w,$s,$e,$n")) { it.toString() }

    suspend fun homeChoices(at: LonLat): HomeChoices = call("GET", "/api/home/choices" + q(at)) { o ->
        HomeChoices(o.nul("state", JSONObject::getString), o.strs("states"), o.strs("streets"), o.strs("tamans"),
            o.nul("postcode", JSONObject::getString), o.getString("plus_code"),
            o.nul("footprint_id", JSONObject::getString), o.optBoolean("on_roof"))
    }

    suspend fun saveHome(
        token: String, state: String, taman: String?, street: String, number: String, postcode: String?,
        at: LonLat, accuracyM: Float?,
    ): Home = call("PUT", "/api/home", JSONObject().put("state", state).put("taman", taman).put("street", street)
        .put("number", number).put("postcode", postcode).lonLat(at).put("accuracy_m", accuracyM?.toDouble()), token) { o ->
        Home(o.getString("state"), o.nul("taman", JSONObject::getString), o.getString("street"), o.getString("number"),
            o.nul("postcode", JSONObject::getString), o.lonLat(), o.getString("level"), o.getString("plus_code"))
    }

    /** Deletes the homes saved under the contributor token; gives how many were deleted. */
    suspend fun deleteHome(token: String): Int = call("DELETE", "/api/home", auth = token) { it.getInt("deleted") }

    /** The address around a point, or null when the server knows nothing there. */
    suspend fun prefill(at: LonLat): Prefill? = call("GET", "/api/address" + q(at)) { o ->
        Prefill(o.nul("postcode", JSONObject::getString), o.nul("city", JSONObject::getString),
            o.nul("state", JSONObject::getString), o.strs("streets"))
            .takeIf { it.postcode != null || it.city != null || it.state != null || it.streets.isNotEmpty() }
    }

    // —— the map ——
    suspend fun events(w: Double, s: Double, e: Double, n: Double): List<RoadEvent> =
        call("GET", "/api/events" + q("bbox" to "$w,$s,$e,$n")) { it.list("items", ::eventOf) }

    /** Chargers inside [bbox] (west, south, east, north), or the [limit] nearest to [at]. */
    suspend fun chargers(at: LonLat? = null, limit: Int = 50, bbox: DoubleArray? = null): List<Charger> =
        call("GET", "/api/chargers" + q("bbox" to bbox?.joinToString(","), "lon" to at?.lon, "lat" to at?.lat,
            "limit" to limit)) { it.list("items", ::chargerOf) }

    /** Places of one [kind] (food, fuel, lodging, parking …) around a point, nearest first. */
    suspend fun nearby(at: LonLat, lang: String, kind: String): List<NearbyPlace> =
        call("GET", "/api/nearby" + q("lon" to at.lon, "lat" to at.lat, "lang" to lang, "kind" to kind)) { it.list("items", ::nearbyOf) }

    /** Food places known for a [dish] ("all" for any) of a [cuisine], nearest first. */
    suspend fun foodSpecialty(at: LonLat, lang: String, dish: String, cuisine: String, limit: Int): List<NearbyPlace> =
        call("GET", "/api/food/specialty" + q("lon" to at.lon, "lat" to at.lat, "lang" to lang, "dish" to dish,
            "cuisine" to cuisine, "limit" to limit)) { it.list("items", ::nearbyOf) }

    suspend fun route(from: LonLat, to: LonLat, lang: String, heading: Double?, stops: List<LonLat> = emptyList(), avoidTolls: Boolean = false): RouteResult =
        call("POST", "/api/route", JSONObject().put("from", JSONObject().lonLat(from)).put("to", JSONObject().lonLat(to))
            .put("stops", JSONArray(stops.map { JSONObject().lonLat(it) })).put("lang", lang).put("heading", heading).put("avoid_tolls", avoidTolls)) { o ->
            RouteResult(o.list("routes", ::routeOf), o.optInt("avoided_count"))
        }

    /** Places and streets matching [text] around [at], nearest first; each result has its result id. */
    suspend fun search(text: String, at: LonLat, lang: String): List<Place> =
        call("GET", "/api/search" + q("q" to text, "lon" to at.lon, "lat" to at.lat, "lang" to lang)) { it.list("items", ::placeOf) }

    /** Tells the server the trip to a search result ([id]) arrived, and on which [surface]. */
    suspend fun confirmArrival(surface: String, id: Long): JSONObject =
        call("POST", "/api/arrivals", JSONObject().put("surface", surface).put("result_id", id))

    // —— contributions: each takes the contributor token ——
    suspend fun reportEvent(token: String, category: String, at: LonLat, heading: Double?, accuracyM: Float?, key: String): JSONObject =
        call("POST", "/api/events", JSONObject().put("category", category).lonLat(at).put("heading", heading)
            .put("accuracy_m", accuracyM?.toDouble()).put("key", key), token)

    suspend fun thank(token: String, eventId: Long): JSONObject = call("POST", "/api/events/$eventId/thanks", auth = token)

    /** [answer] is "still_there" or "not_there". */
    suspend fun observe(token: String, eventId: Long, answer: String): JSONObject =
        call("POST", "/api/events/$eventId/observations", JSONObject().put("answer", answer), token)

    suspend fun reportCamera(token: String, at: LonLat, heading: Double?): JSONObject =
        call("POST", "/api/cameras", JSONObject().lonLat(at).put("heading", heading), token)

    /** [kind] "signals" adds a light ahead (or at the pin with [atPin]); any other kind says one is gone. */
    suspend fun reportLight(token: String, kind: String, at: LonLat, heading: Double?, ahead: List<LonLat>, atPin: Boolean): JSONObject =
        call("POST", "/api/lights", JSONObject().put("kind", kind).lonLat(at).put("heading", heading)
            .put("ahead", JSONArray(ahead.map { JSONObject().lonLat(it) })).put("at_pin", atPin), token)

    suspend fun reportBump(token: String, at: LonLat): JSONObject = call("POST", "/api/bumps", JSONObject().lonLat(at), token)

    suspend fun answerFixture(token: String, f: Fixture, yes: Boolean): JSONObject =
        call("POST", "/api/fixtures/answers", JSONObject().put("type", f.type).put("id", f.id).lonLat(f.at).put("yes", yes), token)

    suspend fun reportCharger(
        token: String, id: Long, kind: String, at: LonLat,
        minutesLeft: Int?, queueLen: Int?, busy: Int?, full: Boolean?, busyBy: Map<String, Int>?,
    ): JSONObject = call("POST", "/api/chargers/$id/reports", JSONObject().put("kind", kind).lonLat(at)
        .put("minutes_left", minutesLeft).put("queue_len", queueLen).put("busy", busy).put("full", full)
        .put("busy_by", busyBy?.let { JSONObject(it) }), token)

    suspend fun checkIn(token: String, chargerId: Long, connector: String, at: LonLat, minutes: Int?): JSONObject =
        call("POST", "/api/chargers/$chargerId/checkin", JSONObject().put("connector", connector).lonLat(at)
            .put("minutes", minutes), token)

    suspend fun checkOut(token: String): JSONObject = call("DELETE", "/api/chargers/checkin", auth = token)

    /** A new place from the place form's [body]; the reply carries id, name, lon, lat, public, confirmed. */
    suspend fun addPlace(token: String, body: JSONObject): JSONObject = call("POST", "/api/places", body, token)

    /** One JPEG photo for the place [placeId]. */
    suspend fun uploadPhoto(token: String, placeId: Long, jpeg: ByteArray): JSONObject =
        call("POST", "/api/places/$placeId/photos", jpeg, token)

    suspend fun suggestName(token: String, ref: String, name: String, lang: String): JSONObject =
        call("POST", "/api/places/${enc(ref)}/names", JSONObject().put("name", name).put("lang", lang), token)

    /** The place's tag profile; [token] only adds what this contributor picked. */
    suspend fun foodTags(ref: String, token: String?): FoodTags =
        call("GET", "/api/places/${enc(ref)}/tags", auth = token, read = ::foodTagsOf)

    /** Replaces this contributor's tags and dish for the place; gives the updated profile. */
    suspend fun setFoodTags(token: String, ref: String, tags: List<String>, dish: String): FoodTags =
        call("PUT", "/api/places/${enc(ref)}/tags", JSONObject().put("tags", JSONArray(tags)).put("dish", dish), token, ::foodTagsOf)

    suspend fun myContributions(token: String): JSONObject = call("GET", "/api/me/contributions", auth = token)

    // —— trip share: the share's secret is its credential ——
    suspend fun startTripShare(destName: String, to: LonLat, remainingS: Long): TripShareLink =
        call("POST", "/api/trips", JSONObject().put("dest_name", destName).lonLat(to).put("remaining_s", remainingS)) {
            TripShareLink(it.getString("id"), it.getString("secret"), it.getString("url"))
        }

    suspend fun updateTripShare(link: TripShareLink, at: LonLat, remainingM: Double, remainingS: Long, arrived: Boolean) {
        call("PUT", "/api/trips/${link.id}", JSONObject().lonLat(at).put("remaining_m", remainingM)
            .put("remaining_s", remainingS).put("arrived", arrived), link.secret)
    }

    suspend fun endTripShare(link: TripShareLink) { call("DELETE", "/api/trips/${link.id}", auth = link.secret) }

    /** A friend's shared trip: anyone with its [id] may look; not_found once the server has none. */
    suspend fun friendTrip(id: String): FriendTrip = call("GET", "/api/trips/${enc(id)}") { o ->
        FriendTrip(o.getString("dest_name"), o.lonLat(), o.getBoolean("live"), o.getBoolean("arrived"), o.optJSONObject("pos")?.lonLat(),
            o.nul("eta_in_s", JSONObject::getLong), o.nul("remaining_m", JSONObject::getLong))
    }

    // —— phone transfer: the write key guards changes ——
    suspend fun backupPut(id: String, write: String, ciphertext: String) {
        call("PUT", "/api/backups/$id", JSONObject().put("ciphertext", ciphertext), write)
    }

    /** The sealed backup under {"ciphertext"}; not_found when there is none. */
    suspend fun backupGet(id: String): JSONObject = call("GET", "/api/backups/$id")

    suspend fun backupDelete(id: String, write: String) { call("DELETE", "/api/backups/$id", auth = write) }

    // —— speed probe: consent secret, then a session credential per trip ——
    /** Consent to the notice of [version]; the reply's secret opens sessions until revoked. */
    suspend fun probeConsent(version: Int): JSONObject = call("POST", "/api/probe/consent", JSONObject().put("notice_version", version))

    suspend fun probeRevoke(secret: String) { call("DELETE", "/api/probe/consent", auth = secret) }

    /** A trip session: session_id, deletion_token and the credential its batches carry. */
    suspend fun probeSession(secret: String): JSONObject = call("POST", "/api/probe/sessions", auth = secret)

    /** [idem] makes a resent batch count once. */
    suspend fun probeBatch(credential: String, idem: String, points: JSONArray) {
        call("POST", "/api/probe/batches", JSONObject().put("idempotency_key", idem).put("points", points), credential)
    }

    suspend fun probeDelete(sessionId: String, deletionToken: String) {
        call("DELETE", "/api/probe/sessions/$sessionId", auth = deletionToken)
    }

    // —— counts: home funnel and sponsored places ——
    suspend fun funnel(events: JSONArray) { call("POST", "/api/funnel", JSONObject().put("events", events)) }

    /** [preview] shows a sponsor's unpublished campaign as well. */
    suspend fun adPins(w: Double, s: Double, e: Double, n: Double, preview: String?): AdPins =
        call("GET", "/api/ads/pins" + q("bbox" to "$w,$s,$e,$n", "preview" to preview), read = ::parseAdPins)

    /** The sponsor card for the category of the place [ref], or null. */
    suspend fun adDetail(ref: String, lang: String, preview: String?): AdCard? =
        call("GET", "/api/ads/detail" + q("ref" to ref, "lang" to lang, "preview" to preview), read = ::parseAdCard)

    suspend fun adSplash(lang: String, preview: String?): AdCard? =
        call("GET", "/api/ads/splash" + q("lang" to lang, "preview" to preview), read = ::parseAdCard)

    /** A batch of seen/tap counts ({batch_id, rows}); a rejected batch fails with bad_events. */
    suspend fun adEvents(batch: JSONObject, preview: String?) { call("POST", "/api/ads/events" + q("preview" to preview), batch) }

    private suspend fun call(method: String, path: String, body: Any? = null, auth: String? = null): JSONObject =
        call(method, path, body, auth) { it }

    /** One request; [body] is a JSONObject, a JSONArray or JPEG bytes, [auth] the credential the path asks for. */
    private suspend fun <T> call(method: String, path: String, body: Any? = null, auth: String? = null, read: (JSONObject) -> T): T =
        withContext(Dispatchers.IO) {
            if (!configured) throw ApiException("server_not_configured", 0)
            val (status, text) = try {
                val c = (URL(base + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = method; connectTimeout = 10_000; readTimeout = 20_000
                    setRequestProperty("Accept", "application/json")
                    auth?.let { setRequestProperty("Authorization", "Bearer $it") }
                }
                try {
                    if (body != null) {
                        c.doOutput = true
                        c.setRequestProperty("Content-Type", if (body is ByteArray) "image/jpeg" else "application/json")
                        c.outputStream.use { it.write(body as? ByteArray ?: body.toString().toByteArray()) }
                    }
                    val s = c.responseCode
                    s to ((if (s < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() } ?: "")
                } finally { c.disconnect() }
            } catch (_: IOException) { throw ApiException("network", 0) }
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (status >= 400) throw ApiException(json?.optString("error")?.ifEmpty { null } ?: "bad_response", status, json ?: JSONObject())
            if (json == null) throw ApiException("bad_response", status)
            // A reply that lacks a field or holds the wrong type is unreadable too.
            try { read(json) } catch (_: Exception) { throw ApiException("bad_response", status, json) }
        }

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
    private fun q(at: LonLat) = q("lon" to at.lon, "lat" to at.lat)
    private fun q(vararg kv: Pair<String, Any?>) =
        kv.filter { it.second != null }.joinToString("&", "?") { (k, v) -> "$k=" + enc(v.toString()) }.takeIf { it != "?" }.orEmpty()
}

private fun JSONObject.lonLat(at: LonLat): JSONObject = put("lon", at.lon).put("lat", at.lat)
private fun JSONObject.lonLat() = LonLat(getDouble("lon"), getDouble("lat"))
/** Null for a missing or JSON null field, else [read]. */
private fun <T> JSONObject.nul(k: String, read: JSONObject.(String) -> T): T? = if (isNull(k)) null else read(k)
private fun JSONObject.strs(k: String): List<String> = optJSONArray(k)?.let { a -> (0 until a.length()).map(a::getString) } ?: emptyList()
private fun <T> JSONObject.list(k: String, f: (JSONObject) -> T): List<T> =
    optJSONArray(k)?.let { a -> (0 until a.length()).map { f(a.getJSONObject(it)) } } ?: emptyList()
private fun <T> JSONObject.listOrNull(k: String, f: (JSONObject) -> T): List<T>? = if (isNull(k)) null else list(k, f)

private fun eventOf(o: JSONObject) = RoadEvent(o.getLong("id"), o.getString("category"), o.getString("state"),
    o.getString("trust"), o.nul("road_name", JSONObject::getString), o.lonLat(), o.optInt("thanks"))

private fun chargerOf(o: JSONObject) = Charger(
    o.getLong("id"), o.getString("name"), o.nul("operator", JSONObject::getString), o.nul("max_kw", JSONObject::getDouble),
    o.getString("tier"),
    o.list("connectors") { Connector(it.getString("type"), it.nul("kw", JSONObject::getDouble), it.nul("count", JSONObject::getInt)) },
    o.lonLat(), o.nul("distance_m", JSONObject::getLong), o.optInt("usual_minutes", 60), o.nul("points", JSONObject::getInt),
    o.optJSONObject("status")?.let { s ->
        ChargerStatus(s.getString("kind"), s.getInt("minutes_ago"), s.nul("queue_len", JSONObject::getInt),
            s.nul("free_in_minutes", JSONObject::getInt), s.nul("busy", JSONObject::getInt), s.nul("full", JSONObject::getBoolean),
            s.optJSONObject("busy_by")?.let { b -> b.keys().asSequence().associateWith(b::getInt) })
    },
    o.nul("drive_m", JSONObject::getLong),
)

private fun nearbyOf(o: JSONObject) = NearbyPlace(o.getString("kind"), o.getString("name"), o.optString("label"),
    o.lonLat(), o.getLong("distance_m"), o.nul("ref", JSONObject::getString), o.nul("drive_m", JSONObject::getLong),
    o.strs("tags"), o.strs("dishes"), o.optBoolean("famous"), o.optString("sub"), o.nul("drive_s", JSONObject::getLong))

/** A search result: a place, or a street when [Place.precision] says the spot is not exact. */
private fun placeOf(o: JSONObject) = Place(o.getString("name"), o.optString("label"), o.nul("area", JSONObject::getString),
    o.nul("status_label", JSONObject::getString), o.nul("distance_m", JSONObject::getLong), o.lonLat(), o.optString("kind"),
    o.nul("ref", JSONObject::getString), precision = o.nul("precision", JSONObject::getString), confirm = o.optBoolean("confirm"),
    address = o.optJSONObject("address")?.let { HouseAddress(it.optString("house"), it.getString("street"), it.nul("postcode", JSONObject::getString)) },
    level = o.nul("level", JSONObject::getString), source = o.nul("source", JSONObject::getString),
    plusCode = o.nul("plus_code", JSONObject::getString), resultId = o.nul("result_id", JSONObject::getLong))

private fun foodTagsOf(o: JSONObject) = FoodTags(o.strs("tags"), o.strs("dishes"),
    o.getJSONObject("counts").let { c -> c.keys().asSequence().associateWith(c::getInt) }, o.strs("mine"),
    o.nul("my_dish", JSONObject::getString), o.getInt("agree"))

private fun routePointOf(o: JSONObject) = RoutePoint(o.nul("name", JSONObject::getString), o.lonLat(), o.getInt("shape_index"))

/** One route: the shape is an encoded polyline ([Polyline]); a null cameras or events list means unknown. */
private fun routeOf(o: JSONObject) = Route(
    Polyline.decode(o.getString("shape")), o.getLong("distance_m"), o.getLong("eta_s"),
    o.optBoolean("has_toll"), o.optBoolean("has_ferry"), o.optBoolean("crosses_border"),
    o.listOrNull("events", ::eventOf),
    o.list("maneuvers") { m ->
        Maneuver(m.getString("instruction"), m.getInt("type"), m.getInt("shape_index"), m.getLong("time_s"), m.getDouble("length_m"),
            m.listOrNull("lanes") { Lane(it.strs("indications"), it.optBoolean("ok")) }, m.nul("spoken", JSONObject::getString),
            m.optJSONObject("exit")?.let { ExitSign(it.nul("number", JSONObject::getString), it.nul("name", JSONObject::getString),
                it.strs("toward"), it.strs("roads")) },
            m.nul("street", JSONObject::getString), m.nul("stop", JSONObject::getInt), m.nul("side", JSONObject::getString))
    },
    o.listOrNull("cameras") { Camera(it.getString("kind"), it.nul("maxspeed", JSONObject::getInt), it.getInt("shape_index"), it.lonLat()) },
    o.nul("via", JSONObject::getString),
    o.list("speed_limits") { SpeedLimit(it.getInt("from"), it.getInt("to"), it.getInt("kmh")) },
    o.list("toll_plazas", ::routePointOf), o.list("schools", ::routePointOf), o.nul("toll_rm", JSONObject::getDouble),
    o.list("tunnels") { it.getInt("from")..it.getInt("to") },
    o.optJSONArray("traffic_lights")?.let { a -> (0 until a.length()).map(a::getInt) } ?: emptyList(),
    o.list("speed_bumps", ::routePointOf),
    o.list("to_confirm") { Fixture(it.getString("type"), it.getLong("id"), it.lonLat(), it.getInt("shape_index")) },
    o.list("weather") { WeatherAlert(it.getString("kind"), it.getString("district"), it.lonLat(), it.getInt("shape_index")) }
        .firstOfEachKind(),
)
