package my.alrilix.app

import android.content.Context
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Saved places and preferences: home, work, pinned places, the recent trail and
 * the trips trail, plus routing, layer, map and voice settings.
 * Places are stored as JSON; an empty slot is simply not set.
 */
class Saved(context: Context) {

    private val prefs = context.getSharedPreferences("makan_saved", Context.MODE_PRIVATE)

    var home: SavedPlace?
        get() = read("home")
        set(p) = write("home", p)

    fun getWork(): SavedPlace? = read("work")
    fun setWork(p: SavedPlace?) = write("work", p)

    // Whether sponsored places are shown; on by default.
    fun getShowSponsored(): Boolean = prefs.getBoolean("show_sponsored", true)
    fun setShowSponsored(on: Boolean) { prefs.edit().putBoolean("show_sponsored", on).apply() }

    // Ad preview setting. A blank value is stored as unset.
    var adsPreview: String?
        get() = prefs.getString("ads_preview", null)
        set(v) { prefs.edit().putString("ads_preview", v?.trim()?.ifEmpty { null }).apply() }

    // The trail is kept only while this is on. Turning it off also clears what is already
    // kept — "don't remember" means asking should not hand back a list.
    var keepHistory: Boolean
        get() = prefs.getBoolean("keep_history", true)
        set(v) {
            prefs.edit().putBoolean("keep_history", v).apply()
            if (!v) clearHistory()
        }

    /** Pinned places — stick put until they're unpinned again. */
    fun getFavorites(): List<SavedPlace> = readList("favorites")

    /**
     * Any pinned place within SAME_PLACE_M counts as pinned, even under another name.
     */
    fun isFavorite(p: SavedPlace): Boolean = getFavorites().any { same(it, p) }

    fun toggleFavorite(p: SavedPlace) {
        val list = getFavorites().toMutableList()
        val hit = list.indexOfFirst { same(it, p) }
        // New pins go to the front. Unpinning removes only the first match.
        if (hit >= 0) list.removeAt(hit) else list.add(0, p)
        writeList("favorites", list)
    }

    /** Places from the last [HISTORY_DAYS] days, most recent first. */
    fun getRecent(): List<SavedPlace> {
        // The cutoff is 30 × 86,400,000 = 2,592,000,000 ms ago.
        val cutoff = System.currentTimeMillis() - HISTORY_DAYS * DAY_MS
        return readList("history").filter { it.time > cutoff }
    }

    fun addHistory(p: SavedPlace) {
        // With the trail off nothing is recorded, not even in the trips trail.
        if (!keepHistory) return
        val now = System.currentTimeMillis()
        // Any entry within SAME_PLACE_M is dropped, so a revisited place moves to the front
        // instead of being listed twice. Expired entries are dropped too.
        val list = getRecent().filterNot { same(it, p) }.toMutableList()
        // The entry is stamped with the current time, whatever time the caller passed.
        list.add(0, p.copy(time = now))
        // The trips trail feeds the habit guess. Unlike the recent list it keeps repeat
        // visits to the same place; it is capped by age and by size.
        writeList("history", list.take(HISTORY_MAX))
        val trips = readList("trips").filter { it.time > now - HISTORY_DAYS * DAY_MS }.toMutableList()
        trips.add(0, p.copy(time = now))
        writeList("trips", trips.take(TRIPS_MAX))

    }

    /**
     * A place that has moved: known by its name and old coordinate, now at [to].
     * There is no place id, so "the same place" is derived from the coordinate AND
     * the name.
     */
    data class Moved(val name: String, val from: LonLat, val to: LonLat)

    /**
     * Rewrite every saved place that [moved] matches, in every list we keep.
     * A place can sit under home AND in the trail AND pinned, so all of them.
     * Returns how many were actually corrected, for whoever wants to say so.
     */
    fun applyMoved(moved: List<Moved>): Int {
        if (moved.isEmpty()) return 0
        var changed = 0
        fun fix(p: SavedPlace): SavedPlace {
            // The name must match exactly as well as the old coordinate. When several entries
            // match, the first one in moved wins.
            val hit = moved.firstOrNull {
                distanceM(it.from, p.at) < SAME_PLACE_M && it.name == p.name
            } ?: return p
            // This counts once per stored entry, so one place kept as home, pinned and in the
            // trail adds three.
            changed++
            return p.copy(at = hit.to)
        }
        home?.let { home -> val fixed = fix(home); if (fixed != home) this.home = fixed }
        getWork()?.let { work -> val fixed = fix(work); if (fixed != work) setWork(fixed) }
        for (key in listOf("favorites", "history", "trips")) {
            val list = readList(key)
            val fixed = list.map { fix(it) }
            // Data-class equality means an unchanged list is not rewritten.
            if (fixed != list) writeList(key, fixed)
        }
        return changed
    }

    /** Wipe the where-you-went-recently trail. Home, work and pins are untouched. */
    fun clearHistory() {
        prefs.edit().remove("history").remove("trips").apply()
    }

    fun getAvoidTolls(): Boolean = prefs.getBoolean("avoid_tolls", false)
    fun setAvoidTolls(v: Boolean) { prefs.edit().putBoolean("avoid_tolls", v).apply() }

    // Which layers are drawn, per kind. Default: EV on unless the vehicle is petrol,
    // the rest off.
    fun layerOn(kind: String): Boolean =
        prefs.getBoolean("layer_$kind", kind == "ev" && getVehicle() != "petrol")
    fun setLayer(kind: String, on: Boolean) { prefs.edit().putBoolean("layer_$kind", on).apply() }

    /**
     * Which option that layer is showing, one of the options [LayerFilters]
     * accepts for it, and "all" when nothing valid is stored.
     */
    fun layerFilter(kind: String): String {
        val v = prefs.getString("layer_filter_$kind", null) ?: return "all"
        // A stored option that is no longer valid reads as "all" but stays stored.
        return if (LayerFilters.valid(kind, v)) v else "all"
    }
    fun setLayerFilter(kind: String, option: String) {
        prefs.edit().putString("layer_filter_$kind", option).apply()
    }

    /** The driver's vehicle, or null when not set. */
    fun getVehicle(): String? = prefs.getString("vehicle", null)
    fun setVehicle(v: String?) { prefs.edit().putString("vehicle", v).apply() }

    /** EV plug types this driver uses. */
    fun getEvConnectors(): Set<String> = prefs.getStringSet("ev_connectors", emptySet()) ?: emptySet()
    fun setEvConnectors(v: Set<String>) { prefs.edit().putStringSet("ev_connectors", v).apply() }

    /** The map theme, "auto" when not set. */
    fun getMapTheme(): String = prefs.getString("map_theme", "auto") ?: "auto"
    fun setMapTheme(v: String) { prefs.edit().putString("map_theme", v).apply() }

    /** The name-voice setting, or null when not set. */
    fun getNameVoice(): String? = prefs.getString("name_voice", null)
    fun setNameVoice(v: String?) { prefs.edit().putString("name_voice", v).apply() }

    /** The language the driver would rather hear, or null when not set. */
    fun getVoiceLang(): String? = prefs.getString("voice_lang", null)
    fun setVoiceLang(v: String?) { prefs.edit().putString("voice_lang", v).apply() }

    /** Why a place is suggested. */
    enum class Kind { HOME, WORK, HABIT }

    /**
     * Which place to suggest right now, or null when there is nothing worth
     * suggesting.
     */
    fun suggestion(now: Calendar, here: LonLat?): Pair<SavedPlace, Kind>? {
        val weekday = now.get(Calendar.DAY_OF_WEEK) in Calendar.MONDAY..Calendar.FRIDAY
        val hour = now.get(Calendar.HOUR_OF_DAY)

        // Weekday mornings point to work, evenings to home.
        val candidates = mutableListOf<Pair<SavedPlace, Kind>>()
        // The hour ranges are inclusive: work from 5:00 to 10:59 on weekdays, home from 16:00 to
        // 21:59 on any day. Work or home comes before the habit.
        if (weekday && hour in 5..10) getWork()?.let { candidates += it to Kind.WORK }
        if (hour in 16..21) home?.let { candidates += it to Kind.HOME }

        // Then the habit from the trips trail, if there is one.
        habit(now, weekday, hour)?.let { candidates += it to Kind.HABIT }

        // Never suggest the spot somebody is already at.
        return candidates.firstOrNull { here == null || distanceM(here, it.first.at) > ALREADY_THERE_M }
    }

    /**
     * "You have been going to X at this time, on this kind of day, often enough":
     * the place visited most often within an hour of [hour] on the same kind of day,
     * if it has been visited at least [HABIT_MIN_TRIPS] times. Otherwise null.
     */
    private fun habit(now: Calendar, weekday: Boolean, hour: Int): SavedPlace? {
        val cal = Calendar.getInstance()
        val visits = readList("trips").filter { trip ->
            cal.timeInMillis = trip.time
            val sameKind = (cal.get(Calendar.DAY_OF_WEEK) in Calendar.MONDAY..Calendar.FRIDAY) == weekday
            // A visit matches if it falls within one hour either way: for hour 8, visits from 7:00
            // to 9:59 match.
            sameKind && abs(cal.get(Calendar.HOUR_OF_DAY) - hour) <= 1
        }

        // Group visits by place, each group keyed by its first visit.
        val groups = mutableListOf<MutableList<SavedPlace>>()
        for (visit in visits) {
            // A visit joins the first group whose first visit is within SAME_PLACE_M, so a group
            // never grows further than that from its first visit.
            val group = groups.firstOrNull { same(it[0], visit) }
                ?: mutableListOf<SavedPlace>().also { groups += it }
            group += visit
        }

        // Trips are stored newest first, so each group's first entry is its latest visit, and a
        // tie in size goes to the place visited most recently.
        return groups
            .filter { it.size >= HABIT_MIN_TRIPS }
            .maxByOrNull { it.size }?.first()
    }

    private fun read(key: String): SavedPlace? =
        prefs.getString(key, null)?.let { fromJson(JSONObject(it)) }

    private fun write(key: String, p: SavedPlace?) {
        prefs.edit().apply { if (p == null) remove(key) else putString(key, toJson(p).toString()) }.apply()
    }

    // --- list storage (favorites, history, trips) ---

    private fun readList(key: String): List<SavedPlace> {
        // Unreadable JSON, or an entry without a name, makes the whole list read as empty. The
        // next write replaces it.
        val raw = prefs.getString(key, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        } catch (_: JSONException) { emptyList() }
    }

    private fun writeList(key: String, list: List<SavedPlace>) {
        prefs.edit().putString(key, JSONArray(list.map { toJson(it) }).toString()).apply()
    }

    private fun toJson(p: SavedPlace) = JSONObject()
        .put("name", p.name).put("lon", p.at.lon).put("lat", p.at.lat)
        .put("time", p.time).apply { p.detail?.let { put("detail", it) } }

    private fun fromJson(o: JSONObject) = SavedPlace(
        o.getString("name"), LonLat(o.getDouble("lon"), o.getDouble("lat")),
        o.optLong("time"), o.optString("detail").ifEmpty { null }
    )

    companion object {
        // 24 × 60 × 60 × 1000.
        const val DAY_MS = 86_400_000L
        // How long the recent list and the trips trail keep a place.
        const val HISTORY_DAYS = 30L
        const val HISTORY_MAX = 50
        const val TRIPS_MAX = 300
        // Fewer visits than this are not a habit.
        const val HABIT_MIN_TRIPS = 3
        // Within this distance the driver is already there.
        const val ALREADY_THERE_M = 500.0

        /** Two places closer than this are the same place. */
        const val SAME_PLACE_M = 50.0

        /** Approximate distance in metres between two points (flat-earth approximation). */
        fun distanceM(a: LonLat, b: LonLat): Double {
            // This uses about 110,540 m per degree of latitude and 111,320 m times cos(latitude)
            // per degree of longitude. For example, 0.0004° of latitude is about 44 m, which is
            // within SAME_PLACE_M. Only a's latitude is used, so swapping the arguments can change
            // the result slightly.
            val dLat = (a.lat - b.lat) * 110_540.0
            val dLon = (a.lon - b.lon) * 111_320.0 * cos(Math.toRadians(a.lat))
            return hypot(dLat, dLon)
        }
        // This compares distance only and ignores names. applyMoved adds the name check itself.
        fun same(a: SavedPlace?, b: SavedPlace?) =
            a != null && b != null && distanceM(a.at, b.at) < SAME_PLACE_M
    }
}
