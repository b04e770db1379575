/*
 * Checks the rules the map jobs use, each against fixed inputs. Layer filters decide from a
 * place's name, tags, sub and label, and chargers from connectors and tier. Shared text turns into
 * a point, name or query, and back into a link. Country pins come from outlines, the theme comes
 * from mode, sun and light, and raw counts become upload rows. Sponsor JSON is parsed so that bad
 * items are dropped or clamped rather than failing the whole batch.
 */
package my.alrilix.app

import android.app.Application
import android.content.Context
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the map jobs rest on: layer filters, shared links, countries, theme, counts, sponsor parsing. */
@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    /**
     * Robolectric's application; the Saved and AdStats checks write into its real shared
     * preferences.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Every food place sits at the same point, so each filter decision rests only on name, tags,
     * sub and label.
     */
    private fun food(name: String, tags: List<String> = emptyList(), sub: String = "", label: String = "") =
        NearbyPlace("food", name, label, LonLat(101.7, 3.1), 0, null, tags = tags, sub = sub)

    @Test
    fun layerFiltersKeepWhatEachOptionMeans() {
        // A brand option is valid only for a brand the food layer knows, and cuisine options like
        // "malay" belong to food alone.
        assertTrue(LayerFilters.valid("food", "ff:kfc"))
        assertFalse(LayerFilters.valid("food", "ff:nope"))
        assertTrue(LayerFilters.valid("food", "malay"))
        assertFalse(LayerFilters.valid("fuel", "malay"))
        // a slashed option needs both halves; "local" as the sub half keeps any sub
        assertTrue(LayerFilters.keepPlace(food("Restoran Ah Chong", sub = "noodles"), "chinese/noodles"))
        // Same Chinese name but an empty sub, so the noodles half fails and the place is dropped.
        assertFalse(LayerFilters.keepPlace(food("Restoran Ah Chong"), "chinese/noodles"))
        // The malay tag satisfies the halal half, and "local" accepts the empty sub.
        assertTrue(LayerFilters.keepPlace(food("Gerai", tags = listOf("malay")), "halal/local"))
        // fast food by label or brand; a brand option wants that brand
        assertTrue(LayerFilters.keepPlace(food("Anything", label = "Fast food"), "fast_food"))
        // The brand comes from the name alone, with no tags or label.
        assertTrue(LayerFilters.keepPlace(food("KFC Jalan Ampang"), "ff:kfc"))
        assertFalse(LayerFilters.keepPlace(food("KFC Jalan Ampang"), "ff:mcd"))
        // Malay: halal words without Chinese, Indian, fast-food or chain signals; a malay tag wins
        assertTrue(LayerFilters.keepPlace(food("Warung Pak Ali"), "malay"))
        // "Nasi Lemak" alone would read as Malay, but the Chinese signal in "Ah Seng" rules it
        // out.
        assertFalse(LayerFilters.keepPlace(food("Ah Seng Nasi Lemak"), "malay"))
        assertFalse(LayerFilters.keepPlace(food("Marrybrown Ampang"), "malay"))
        assertFalse(LayerFilters.keepPlace(food("Secret Recipe Ampang"), "malay"))
        assertTrue(LayerFilters.keepPlace(food("Marrybrown Ampang", tags = listOf("malay")), "malay"))
        // petron must not match inside petronas
        val fuel = { n: String -> NearbyPlace("fuel", n, "", LonLat(101.7, 3.1), 0, null) }
        assertFalse(LayerFilters.keepPlace(fuel("Petronas Ampang"), "petron"))
        assertTrue(LayerFilters.keepPlace(fuel("Petron Ampang"), "petron"))
        // Parking is kept whatever the option, so filters do not apply to that layer.
        assertTrue(LayerFilters.keepPlace(NearbyPlace("parking", "P1", "", LonLat(0.0, 0.0), 0, null), "anything"))
        // known connector types win over the tier; without them the tier decides
        assertFalse(LayerFilters.keepCharger("ultra", listOf("CCS2"), "ac"))
        assertTrue(LayerFilters.keepCharger("ac", listOf("CCS2"), "ccs"))
        assertTrue(LayerFilters.keepCharger("ac", listOf("GB/T"), "other"))
        // With no connectors listed, the ultra tier counts as CCS.
        assertTrue(LayerFilters.keepCharger("ultra", emptyList(), "ccs"))
        assertFalse(LayerFilters.keepCharger("ultra", emptyList(), "chademo"))
    }

    @Test
    fun cuisinesAndMenuTopicsFromNames() {
        // The Chinese signal stops "Nasi Lemak" from adding halal.
        assertEquals(setOf("chinese"), LayerFilters.cuisines("Ah Seng Nasi Lemak"))
        // The word "Halal" adds nothing once the dish reads as Chinese.
        assertEquals(setOf("chinese"), LayerFilters.cuisines("Bak Kut Teh Halal"))
        assertEquals(setOf("indian", "halal"), LayerFilters.cuisines("Nasi Kandar Pelita"))
        assertEquals(setOf("chinese", "indian", "halal"), LayerFilters.cuisines("Restoran Mamak Ah Chong"))
        // specialty splits an option into a pair: "local" widens to two cuisines, and a dish
        // option yields the dish with no second part.
        assertEquals("all" to "chinese,malay", LayerFilters.specialty("local"))
        assertEquals("laksa" to null, LayerFilters.specialty("dish:laksa"))
        // parent gives the group an option sits under: brands go to fast_food, a dish under a
        // malay context goes to halal, and a slashed option to its first half.
        assertEquals("fast_food", LayerFilters.parent("ff:kfc", null))
        assertEquals("halal", LayerFilters.parent("dish:rendang", "malay"))
        assertEquals("halal", LayerFilters.parent("halal/local", null))
        // a stored option no longer valid reads as "all"
        Saved(app).setLayerFilter("fuel", "malay")
        // A fresh Saved reads the stored value back, so the check runs on read against what was
        // stored.
        assertEquals("all", Saved(app).layerFilter("fuel"))
    }

    @Test
    fun sharedTextGivesAPointANameOrAQuery() {
        // Returns the point as (lat, lon), the reverse of LonLat's (lon, lat) order.
        fun at(s: String?) = ShareLink.parse(s)?.at?.let { it.lat to it.lon }
        // With a q holding "lat,lon(name)", the query's point and name replace the 0,0 in the
        // path.
        assertEquals(ShareLink.Shared(LonLat(101.6869, 3.139), "Kedai Ali"), ShareLink.parse("geo:0,0?q=3.1390,101.6869(Kedai Ali)"))
        // A text q wins and drops the path's point entirely.
        assertEquals(ShareLink.Shared(query = "Jalan Ampang 12"), ShareLink.parse("geo:3.1,101.6?q=Jalan%20Ampang%2012"))
        // numbers inside an address are neither a point nor a query: the path's point stands
        assertEquals(ShareLink.Shared(LonLat(101.6, 3.1)), ShareLink.parse("geo:3.1,101.6?q=Lot%205%2C%2012%20Jalan"))
        assertEquals(3.2 to 101.7, at("google.navigation:q=3.2,101.7"))
        // an unusable ll is skipped, the next key ends as a query
        assertEquals(ShareLink.Shared(query = "Pavilion"), ShareLink.parse("waze://?ll=95.0,101.0&q=Pavilion"))
        // The app's own link format is found inside surrounding text, and its name is URL-decoded.
        assertEquals(ShareLink.Shared(LonLat(101.6869, 3.139), "Kedai Ali"),
            ShareLink.parse("see https://share.example/p/3.13900,101.68690?n=Kedai%20Ali"))
        // mlat and mlon win over the #map fragment's centre.
        assertEquals(3.15 to 101.71, at("https://www.openstreetmap.org/?mlat=3.15&mlon=101.71#map=15/3.0/101.0"))
        assertEquals(3.16 to 101.72, at("https://maps.example/@3.16,101.72,15z"))
        // The first pair is out of range (latitude above 90, longitude above 180), so the next
        // pair is used.
        assertEquals(3.2 to 101.5, at("from 95.5, 200.1 to 3.2, 101.5"))
        // 0,0 counts as no point.
        assertNull(ShareLink.parse("0,0"))
        assertNull(ShareLink.parse("  "))
        assertTrue(ShareLink.isShortLink("look https://maps.app.goo.gl/xyz"))
        assertFalse(ShareLink.isShortLink("https://share.example/p/3.1,101.6"))
        // The name is trimmed and space-encoded as %20, and coordinates are written with five
        // decimals.
        val url = ShareLink.url(LonLat(101.6869, 3.139), " Kedai Ali ")
        assertEquals("https://share.example/p/3.13900,101.68690?n=Kedai%20Ali", url)
        // Round trip: parsing the built link gives the trimmed name back.
        assertEquals("Kedai Ali", ShareLink.parse(url)?.name)
    }

    @Test
    fun countryPinsFollowTheOutlines() {
        assertEquals("dest-pin-sg", Countries.pin(app, LonLat(103.85, 1.29)))
        // Brunei's second polygon (Temburong) counts too
        assertEquals("dest-pin-bn", Countries.pin(app, LonLat(115.2, 4.6)))
        assertEquals("dest-pin-th", Countries.pin(app, LonLat(100.47, 7.0)))
        // A Malaysian point gets the plain pin with no country suffix.
        assertEquals("dest-pin", Countries.pin(app, LonLat(101.6869, 3.139)))
        // inside Singapore's box but outside its outline
        assertEquals("MY", Countries.at(app, LonLat(103.61, 1.25)))
    }

    @Test
    fun themeChoiceSunAndStyleColours() {
        // 05:20Z is 13:20 in Kuala Lumpur (UTC+8), close to solar noon there, and 17:20Z is close
        // to local midnight.
        val noonKl = Instant.parse("2024-03-20T05:20:00Z").toEpochMilli()
        val midnightKl = Instant.parse("2024-03-20T17:20:00Z").toEpochMilli()
        // DAY and NIGHT ignore the clock and the last flag.
        assertFalse(MapTheme.isNight(MapTheme.DAY, null, midnightKl, true))
        assertTrue(MapTheme.isNight(MapTheme.NIGHT, null, noonKl, false))
        // With no position, AUTO follows the last flag even at noon.
        assertTrue(MapTheme.isNight(MapTheme.AUTO, null, noonKl, true))
        // With a position and the flag false, AUTO follows the sun's altitude at that instant.
        assertFalse(MapTheme.isNight(MapTheme.AUTO, LonLat(101.69, 3.14), noonKl, false))
        assertTrue(MapTheme.isNight(MapTheme.AUTO, LonLat(101.69, 3.14), midnightKl, false))
        // Near the equator at the March equinox the noon sun stands well above 60°.
        assertTrue(MapTheme.sunAltitudeDeg(3.14, 101.69, noonKl) > 60)

        val style = JSONObject().put("layers", JSONArray()
            .put(JSONObject("""{"id":"a","paint":{"fill-color":"#FFF","line-width":2},
                "metadata":{"makan:night":{"fill-color":"#000","line-width":3}}}"""))
            .put(JSONObject("""{"id":"b","paint":{"line-color":"#EEE"},"metadata":{"makan:night":{"line-color":["get","x"]}}}"""))
            .put(JSONObject("""{"id":"c","paint":{"fill-color":"#FFF"}}"""))).toString()
        // Only layer "a" yields a pair, and only for fill-color: line-width isn't a colour, b's
        // night value is an expression, and c has no night metadata.
        assertEquals(mapOf("a" to mapOf("fill-color" to ("#FFF" to "#000"))), MapTheme.colours(style))
        // Unparseable style text gives an empty map instead of throwing.
        assertTrue(MapTheme.colours("not json").isEmpty())
    }

    @Test
    fun lightGateFlipsOnlyAfterAMinuteOfSteadyLight() {
        val g = MapTheme.LightGate()
        // With no reading yet, a tick changes nothing; true means the dim state just flipped.
        assertFalse(g.tick(5))
        assertFalse(g.update(10f, 1_000))
        // 10 stays below the dark threshold from 1 000 to 61 000 ms, a full 60 s, so the state
        // flips to dim.
        assertTrue(g.update(10f, 61_000))
        assertTrue(g.dim)
        // between the two thresholds the dim state holds
        assertFalse(g.update(30f, 62_000))
        assertFalse(g.update(70f, 70_000))
        // a break restarts the minute
        assertFalse(g.update(30f, 80_000))
        assertFalse(g.update(70f, 90_000))
        // Only 59 999 ms of bright since 90 000, so it doesn't flip yet.
        assertFalse(g.update(70f, 149_999))
        // tick can complete the minute without a new reading: 150 000 − 90 000 = 60 000 ms.
        assertTrue(g.tick(150_000))
        assertFalse(g.dim)
    }

    @Test
    fun tallyRowsKeepRecentWellFormedCounts() {
        val today = LocalDate.parse("2024-05-10")
        // Of these keys only three survive: 05-07 is too old and 05-11 lies in the future. The
        // non-numeric campaign "x", a ref containing the separator "|", and the zero count are
        // dropped as well.
        val counts = JSONObject()
            .put(Tally.key("2024-05-10", 7, "pin", "r", "impression"), 3)
            .put(Tally.key("2024-05-08", 7, "pin", "r", "click"), 1)
            .put(Tally.key("2024-05-07", 7, "pin", "r", "click"), 1)
            .put(Tally.key("2024-05-11", 7, "pin", "r", "click"), 1)
            .put("2024-05-10|x|pin|r|click", 1)
            .put(Tally.key("2024-05-10", 7, "pin", "a|b", "click"), 1)
            .put(Tally.key("2024-05-10", 8, "pin", "r", "click"), 900)
            .put(Tally.key("2024-05-10", 9, "pin", "r", "click"), 0)
        val rows = Tally.rows(counts, today).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Counts are capped per row: 900 comes out as 500.
        assertEquals(setOf("2024-05-10|7|impression|3", "2024-05-08|7|click|1", "2024-05-10|8|click|500"),
            rows.map { "${it.getString("day")}|${it.getLong("campaign_id")}|${it.getString("kind")}|${it.getInt("n")}" }.toSet())
    }

    @Test
    fun adStatsDropQuickRepeatsAndAttributeOneTrip() {
        // Reads today's raw count straight from the stats preference file under the same key
        // format Tally uses.
        fun n(id: Long, placement: String, ref: String, kind: String) =
            JSONObject(app.getSharedPreferences("makan_ad_stats", Context.MODE_PRIVATE).getString("counts", "{}")!!)
                .optInt(Tally.key(AdStats.today(), id, placement, ref, kind))
        AdStats.seen(app, 41, "browse_pin", "n1", 1_000)
        // Seen 199 s after the first impression, so not counted.
        AdStats.seen(app, 41, "browse_pin", "n1", 200_000)
        assertEquals(1, n(41, "browse_pin", "n1", "impression"))
        // 300 s after the counted impression it counts again. If the gap ran from the 200 000 call
        // instead, only 101 s would have passed, so the window starts at the last counted
        // impression.
        AdStats.seen(app, 41, "browse_pin", "n1", 301_000)
        assertEquals(2, n(41, "browse_pin", "n1", "impression"))

        // The tap remembers place n2; a trip to another place earns nothing.
        AdStats.tapped(app, 42, "browse_pin", "n2", 0, place = "n2")
        AdStats.tripStarted(app, "other", 1_000)
        AdStats.tripStarted(app, "n2", 600_000)
        AdStats.tripStarted(app, "n2", 600_000)
        // One navigation is credited 10 minutes after the tap, and the repeated start adds
        // nothing.
        assertEquals(1, n(42, "browse_pin", "n2", "navigation"))
    }

    /**
     * The second branch has no coordinates.
     */
    private val card = """{"campaign_id":5,"brand":"k","brand_name":"Kopi","short":"KOPI","color":"#1A2B3C",
        "logo":"/api/ads/logo/k.png","category":"food","title":"T","body":"B","link":"https://adsite.example/k",
        "branches":[{"name":"One","ref":"n1","lon":101.7,"lat":3.1,"distance_m":120},{"name":"Bad","ref":"n2"}]}"""

    @Test
    fun sponsorCardsAndPinsParseTolerantly() {
        val c = parseAdCard(JSONObject("""{"items":[$card]}"""))!!
        // short is cut to its first three characters.
        assertEquals("KOP", c.short)
        // A six-digit hex colour gets a full alpha byte.
        assertEquals(0xFF1A2B3C.toInt(), c.color)
        assertEquals(listOf("n1"), c.branches.map { it.ref })
        assertEquals("https://adsite.example/k", c.link)
        val odd = JSONObject(card).put("logo", "https://cdn.example/k.png").put("link", "https://elsewhere.example/")
        // This absolute logo URL and this link are dropped to null while the card still parses.
        parseAdCard(JSONObject().put("items", JSONArray().put(odd)))!!.let { assertNull(it.logo); assertNull(it.link) }
        val mail = JSONObject(card).put("link", "mailto:contact@adsite.example?subject=hi")
        assertEquals("mailto:contact@adsite.example?subject=hi", parseAdCard(JSONObject().put("items", JSONArray().put(mail)))!!.link)
        // A malformed colour rejects the whole card, not just the field.
        assertNull(parseAdCard(JSONObject().put("items", JSONArray().put(JSONObject(card).put("color", "#12345")))))
        // parseAdCard reads only the first item, and here it isn't an object.
        assertNull(parseAdCard(JSONObject().put("items", JSONArray().put("x").put(JSONObject(card)))))
        // parseAdCards skips non-object items and keeps the rest.
        assertEquals(listOf(5L), parseAdCards(JSONObject().put("items", JSONArray().put("x").put(JSONObject(card)))).map { it.campaignId })
        assertEquals(0xFF1A2B3C.toInt(), hexColor("#1a2b3c"))
        // Without the leading # the colour throws.
        assertTrue(runCatching { hexColor("1A2B3C") }.isFailure)

        val pin = JSONObject(card).put("name", "One").put("ref", "n1").put("lon", 101.7).put("lat", 3.1)
        // The pin with colour "red" is dropped, and a valid_s of 10 is raised to the 30 floor.
        val pins = parseAdPins(JSONObject().put("items", JSONArray().put(pin).put(JSONObject(pin.toString()).put("color", "red"))).put("valid_s", 10))
        assertEquals(1, pins.items.size)
        assertEquals(30, pins.validS)
        // valid_s is capped at 3600, and 300 is used when it is missing.
        assertEquals(3600, parseAdPins(JSONObject().put("valid_s", 7200)).validS)
        assertEquals(300, parseAdPins(JSONObject()).validS)
    }
}
