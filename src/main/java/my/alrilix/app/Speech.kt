/*
 * Builds spoken navigation prompts in Chinese ("zh"), Cantonese ("yue"), Malay ("ms") and English,
 * which is used for any other language code. Most builders first turn a metre distance into a
 * rounded, localized phrase with distance(), then place it in a per-language sentence template.
 * ahead() adds that phrase to a turn instruction, and tunnel() puts tunnel and headlight text in
 * front of ahead(). Event names come from a fixed table that falls back to English and then to the
 * raw category. Separately, lanes() returns a suffix that says which side to keep to, and
 * laneArrows() and arrow() map lane indications and maneuver codes to glyphs.
 */
package my.alrilix.app

import java.util.Locale
import kotlin.math.roundToInt

object Speech {

    /**
     * Maps language, then category, to an event name; each of the four inner maps has the same 20
     * category keys. The "en" entry must stay, because eventName() reads it with getValue, which
     * throws when the key is missing.
     */
    private val EVENT_NAMES = mapOf(
        "zh" to mapOf(
            "accident" to "车祸", "closure" to "封路", "roadwork" to "施工", "flood" to "积水",
            "pothole" to "坑洞", "obstacle" to "障碍物", "slippery_road" to "路滑",
            "animal_on_road" to "动物出没", "vehicle_breakdown" to "路边抛锚车",
            "vehicle_breakdown_lane" to "抛锚车挡住车道", "traffic_jam" to "塞车", "police" to "警察",
            "speed_trap" to "交警测速", "hidden_camera" to "隐藏测速摄像头", "roadblock" to "警察路障",
            "jpj_roadblock" to "JPJ 路障", "heavy_rain" to "暴雨", "low_visibility" to "能见度低（烟霾）",
            "lane_closed_left" to "左车道封闭", "lane_closed_right" to "右车道封闭",
        ),
        "ms" to mapOf(
            "accident" to "Kemalangan", "closure" to "Jalan ditutup", "roadwork" to "Kerja jalan",
            "flood" to "Banjir", "pothole" to "Lubang jalan", "obstacle" to "Halangan",
            "slippery_road" to "Jalan licin",
            "animal_on_road" to "Haiwan di jalan",
            "vehicle_breakdown" to "Kenderaan rosak di bahu jalan",
            "vehicle_breakdown_lane" to "Kenderaan rosak di lorong", "traffic_jam" to "Kesesakan",
            "police" to "Polis", "speed_trap" to "Perangkap laju",
            "hidden_camera" to "Kamera laju tersembunyi", "roadblock" to "Sekatan jalan raya",
            "jpj_roadblock" to "Sekatan JPJ", "heavy_rain" to "Hujan lebat",
            "low_visibility" to "Jerebu / kabus",
            "lane_closed_left" to "Lorong kiri ditutup",
            "lane_closed_right" to "Lorong kanan ditutup",
        ),
        "yue" to mapOf(
            "accident" to "撞車", "closure" to "封路", "roadwork" to "修路", "flood" to "水浸",
            "pothole" to "有窿", "obstacle" to "有嘢阻住", "slippery_road" to "路面好滑",
            "animal_on_road" to "有動物出沒",
            "vehicle_breakdown" to "路邊有車壞咗",
            "vehicle_breakdown_lane" to "有車壞咗阻住條線", "traffic_jam" to "塞車",
            "police" to "有差人", "speed_trap" to "差人測速", "hidden_camera" to "有隱藏影快相",
            "roadblock" to "差人設路障", "jpj_roadblock" to "JPJ 路障", "heavy_rain" to "落大雨",
            "low_visibility" to "煙霞，睇唔清",
            "lane_closed_left" to "左邊行車線封咗",
            "lane_closed_right" to "右邊行車線封咗",
        ),
        "en" to mapOf(
            "accident" to "Accident", "closure" to "Road closed", "roadwork" to "Roadwork",
            "flood" to "Flood", "pothole" to "Pothole", "obstacle" to "Obstacle on the road",
            "slippery_road" to "Slippery road",
            "animal_on_road" to "Animal on the road",
            "vehicle_breakdown" to "Broken-down vehicle on the shoulder",
            "vehicle_breakdown_lane" to "Broken-down vehicle in the lane", "traffic_jam" to "Traffic jam",
            "police" to "Police", "speed_trap" to "Police speed trap",
            "hidden_camera" to "Hidden speed camera",
            "roadblock" to "Police roadblock", "jpj_roadblock" to "JPJ roadblock",
            "heavy_rain" to "Heavy rain", "low_visibility" to "Haze, low visibility",
            "lane_closed_left" to "Left lane closed",
            "lane_closed_right" to "Right lane closed",
        ),
    )

    /**
     * Tries the requested language, then English, then the category string itself: ("flood", "fr")
     * gives "Flood", and ("tornado", "zh") gives "tornado".
     */
    fun eventName(category: String, lang: String): String =
        EVENT_NAMES[lang]?.get(category) ?: EVENT_NAMES.getValue("en")[category] ?: category

    /**
     * In the Chinese templates the distance phrase already ends in its unit, so 200 m of
     * "accident" reads "前方 200 米有车祸".
     */
    fun event(category: String, m: Double, lang: String): String {
        val d = distance(m, lang)
        val name = eventName(category, lang)
        return when (lang) {
            "zh" -> "前方 ${d}有$name"
            "yue" -> "前面 $d，$name"
            "ms" -> "$name dalam $d"
            else -> "$name in $d"
        }
    }

    fun lanes(lanes: List<Lane>, lang: String): String? {
        // Indices of lanes whose ok flag is set.
        val usable = lanes.indices.filter { lanes[it].ok }
        // Returns no advice when no lane is usable, when every lane is usable, or when there is
        // only one lane.
        if (usable.isEmpty() || usable.size == lanes.size || lanes.size < 2) return null

        // Only the two edge lanes decide the side. For ok = [true, true, false, false] the result
        // is "left". For [false, true, true, false] it is "middle", which means some inner lane is
        // usable because usable is not empty.
        val target = when {
            0 in usable && lanes.lastIndex !in usable -> "left"
            lanes.lastIndex in usable && 0 !in usable -> "right"
            0 !in usable && lanes.lastIndex !in usable -> "middle"
            else -> return null // both edge lanes usable: no single side to suggest
        }

        // The result starts with a comma so it can be appended to another prompt, and English is
        // used for any unlisted language.
        return when (lang) {
            "zh" -> mapOf("left" to "，走左边车道", "right" to "，走右边车道", "middle" to "，走中间车道")[target]
            "yue" -> mapOf("left" to "，行左邊條線", "right" to "，行右邊條線", "middle" to "，行中間條線")[target]
            "ms" -> mapOf("left" to ", ikut lorong kiri", "right" to ", ikut lorong kanan", "middle" to ", ikut lorong tengah")[target]
            else -> mapOf("left" to ", use the left lane", "right" to ", use the right lane", "middle" to ", use the middle lane")[target]
        }
    }

    /**
     * An empty indication list counts as straight. Each indication adds one glyph, so ["left",
     * "straight"] gives "↰↑". Sharp and normal turns share a glyph, and unknown strings become
     * "↑".
     */
    fun laneArrows(lane: Lane): String =
        lane.indications.ifEmpty { listOf("straight") }.joinToString("") {
            when (it) {
                "sharp left" -> "↰"
                "left" -> "↰"
                "slight left" -> "↖"
                "sharp right" -> "↱"
                "right" -> "↱"
                "slight right" -> "↗"
                "uturn" -> "↶"
                else -> "↑"
            }
        }

    /**
     * Spoken once when guidance begins; English covers any unlisted language.
     */
    fun start(lang: String): String = when (lang) {
        "zh" -> "开始导航。"
        "yue" -> "開始導航。"
        "ms" -> "Navigasi dimulakan."
        else -> "Starting navigation."
    }

    /**
     * Chinese and Cantonese intros end in a full-width comma. The Malay and English ones end in a
     * full stop and a space instead.
     */
    fun tunnel(instruction: String, m: Double, lang: String): String {
        val intro = when (lang) {
            "zh" -> "进入隧道，"
            "yue" -> "入隧道，"
            "ms" -> "Masuk terowong. "
            else -> "Entering a tunnel. "
        }
        // The Chinese headlight sentence ends in "。", so no space is needed after it. Other
        // languages get one before the distance clause, as in "Entering a tunnel. Turn on your
        // headlights. In 400 metres, turn left".
        val sep = if (lang == "zh" || lang == "yue") "" else " "
        return intro + lightsOn(lang) + sep + ahead(instruction, m, lang)
    }

    fun lightsOn(lang: String): String = when (lang) {
        "zh" -> "记得开灯。"
        "yue" -> "記得開燈。"
        "ms" -> "Sila hidupkan lampu."
        else -> "Turn on your headlights."
    }

    /**
     * Same pattern as event(), with a fixed toll plaza noun.
     */
    fun toll(m: Double, lang: String): String {
        val d = distance(m, lang)
        return when (lang) {
            "zh" -> "前方 ${d}有收费站"
            "yue" -> "前面 ${d}有收費站"
            "ms" -> "Plaza tol dalam $d"
            else -> "Toll plaza in $d"
        }
    }

    /**
     * The limit is inserted as a bare number with no unit word.
     */
    fun limitDrop(kmh: Int, m: Double, lang: String): String {
        val d = distance(m, lang)
        return when (lang) {
            "zh" -> "前方 ${d}限速降到 $kmh"
            "yue" -> "前面 ${d}限速降到 $kmh"
            "ms" -> "Had laju turun ke $kmh dalam $d"
            else -> "Speed limit drops to $kmh in $d"
        }
    }

    /**
     * Only kind "thunderstorm" gets thunderstorm wording; any other kind, including an unknown
     * one, is read as a heavy rain warning. The district is inserted verbatim.
     */
    fun weather(kind: String, district: String, m: Double, lang: String): String {
        val warn = when (lang) {
            "zh" -> if (kind == "thunderstorm") "雷雨警告" else "大雨警告"
            "yue" -> if (kind == "thunderstorm") "雷暴警告" else "大雨警告"
            "ms" -> if (kind == "thunderstorm") "amaran ribut petir" else "amaran hujan lebat"
            else -> if (kind == "thunderstorm") "a thunderstorm warning" else "a heavy rain warning"
        }
        val d = distance(m, lang)
        return when (lang) {
            "zh" -> "前方 ${d}进入$warn 地区，$district"
            "yue" -> "前面 ${d}入$warn 地區，$district"
            "ms" -> "Dalam $d, $district di bawah $warn"
            else -> "In $d, $district is under $warn"
        }
    }

    /**
     * Follows the toll() template with a speed bump noun.
     */
    fun bump(m: Double, lang: String): String {
        val d = distance(m, lang)
        return when (lang) {
            "zh" -> "前方 ${d}有减速带"
            "yue" -> "前面 ${d}有減速墩"
            "ms" -> "Bonggol jalan dalam $d"
            else -> "Speed bump in $d"
        }
    }

    /**
     * Takes no distance and gives a fixed warning.
     */
    fun school(lang: String): String = when (lang) {
        "zh" -> "前方学校区，请减速"
        "yue" -> "前面學校區，慢慢駛"
        "ms" -> "Zon sekolah di hadapan, perlahankan kenderaan"
        else -> "School zone ahead, slow down"
    }

    /**
     * The station name is appended after the distance as given.
     */
    fun charger(m: Double, name: String, lang: String): String {
        val d = distance(m, lang)
        return when (lang) {
            "zh" -> "前方 ${d}有充电站，$name"
            "yue" -> "前面 ${d}有充電站，$name"
            "ms" -> "Stesen pengecas dalam $d, $name"
            else -> "Charging station in $d, $name"
        }
    }

    /**
     * The limit clause is added only when maxspeed is known, so a null limit reads just "Speed
     * camera in 300 metres".
     */
    fun camera(m: Double, maxspeed: Int?, lang: String): String {
        val d = distance(m, lang)
        return when (lang) {
            "zh" -> "前方 ${d}有测速摄像头" + if (maxspeed != null) "，限速 $maxspeed" else ""
            "yue" -> "前面 ${d}有測速影相機" + if (maxspeed != null) "，限速 $maxspeed" else ""
            "ms" -> "Kamera had laju dalam $d" + if (maxspeed != null) ", had laju $maxspeed" else ""
            else -> "Speed camera in $d" + if (maxspeed != null) ", limit $maxspeed" else ""
        }
    }

    // Humanize distance: from 950 m on, kilometres to 0.1 km; below that,
    // metres rounded to 10 m under 100 m, else to 50 m
    fun distance(m: Double, lang: String): String = when {
        // Kilometres start at 950 so that values near one kilometre are not read as "1000 metres".
        // For example, 960 becomes "1.0", which is trimmed to "1", and 1234 becomes "1.2".
        // Locale.US keeps the decimal point a dot, which removeSuffix(".0") relies on.
        m >= 950 -> {
            val km = String.format(Locale.US, "%.1f", m / 1000.0).removeSuffix(".0")
            when (lang) {
                "zh", "yue" -> "$km 公里"
                "ms" -> "$km kilometer"
                else -> "$km km"
            }
        }
        else -> {
            // Rounding to the nearest step: 87 m gives 8.7, then 9, then "90"; 437 m gives 8.74,
            // then 9, then "450"; 940 m gives 18.8, then 19, then "950 metres". Anything under 5 m
            // reads as 0.
            val step = if (m < 100) 10 else 50
            val r = ((m / step).roundToInt()) * step
            when (lang) {
                "zh", "yue" -> "$r 米"
                "ms" -> "$r meter"
                else -> "$r metres"
            }
        }
    }

    // "In 400 metres, turn left"
    fun ahead(instruction: String, m: Double, lang: String): String {
        val d = distance(m, lang)
        // Only the first character is lowercased, so that Malay and English can put the
        // instruction mid-sentence; the Chinese forms keep it unchanged.
        val low = instruction.replaceFirstChar { it.lowercase(Locale.ROOT) }
        return when (lang) {
            "zh" -> "${d}后，$instruction"
            "yue" -> "前面 $d，$instruction"
            "ms" -> "Dalam $d, $low"
            else -> "In $d, $low"
        }
    }

    // Maneuver type -> arrow glyph.
    fun arrow(type: Int): String = when (type) {
        // slight turns
        9, 18, 20, 23, 37 -> "↗"
        // Branches are checked in order and the first match wins. If Maneuver.ARRIVAL_TYPES
        // contains a code listed in a branch above it, that code gets the earlier glyph, not the
        // flag. Any code not listed falls back to "↑".
        21, 24, 38, 19, 16 -> "↖"
        // u-turn
        12, 13 -> "↶"
        // turns
        10 -> "↱"
        // This and the next two codes each have their own turn glyph, separate from code 10 above.
        11 -> "⤵"
        14 -> "⤶"
        15 -> "↰"
        // roundabout
        26, 27 -> "⟳"
        // flag
        in Maneuver.ARRIVAL_TYPES -> "⚑"
        // ferry
        28, 29 -> "⛴"
        else -> "↑"
    }
}
