/*
 * turns a guide sentence into an ordered list of pieces, each either a recorded clip path inside
 * the voice's folder or a run of leftover text. split first drops whitespace next to han
 * characters and chinese punctuation, then scans left to right. at each position it tries patterns
 * for distances, roundabout exits, stops and speed limits, then the longest known phrase. it takes
 * a match only when the caller's has callback reports every clip line the match needs, and
 * otherwise moves one character into a text buffer. the buffer is flushed as a text piece before
 * each clip, so pieces keep the order of the source text.
 */
package my.alrilix.app

/** splits guide text into recorded voice clips and the leftover text that is left to speech synthesis */
object Recorded {
    /**
     * voice key to the folder its clips live in; any other voice gets no clips at all.
     */
    val VOICES = mapOf("hak" to "voice/hak", "yue" to "voice/yue")

    /** distance in metres to the line number of its clip */
    private val DISTANCES = linkedMapOf(
        30 to 89, 40 to 165, 50 to 1, 60 to 166, 100 to 2, 150 to 3, 200 to 4, 250 to 5,
        300 to 6, 350 to 97, 400 to 7, 450 to 98, 500 to 8, 550 to 99, 600 to 9, 650 to 100,
        700 to 90, 750 to 101, 800 to 10, 900 to 102, 1000 to 11, 1200 to 103, 1500 to 12,
        1800 to 104, 2000 to 13, 2500 to 105, 3000 to 14, 4000 to 91, 5000 to 15, 6000 to 106,
        7000 to 107, 8000 to 108, 10000 to 16, 15000 to 109, 20000 to 92, 30000 to 110,
        50000 to 111, 100000 to 112)

    /**
     * speed limit value to clip line; only these exact values are spoken from recordings.
     */
    private val NUMBERS = mapOf(
        20 to 164, 30 to 57, 40 to 133, 50 to 58, 60 to 59, 70 to 60, 80 to 61, 90 to 62,
        100 to 134, 110 to 63, 120 to 135)

    /**
     * exit number to clip line; an exit with no entry leaves the whole roundabout phrase as text.
     */
    private val ROUNDABOUT_EXITS = mapOf(1 to 42, 2 to 43, 3 to 44, 4 to 45, 5 to 131, 6 to 132)
    private val STOPS = mapOf(1 to 52, 2 to 53, 3 to 154, 4 to 155)

    /** guide phrases, longest first. an empty list needs no audio */
    private val PHRASES: List<Pair<String, List<String>>> = listOf(
        "开始导航" to listOf("017"),
        "出发，沿" to listOf("019"),
        "出发" to listOf("018"),
        "继续，沿" to listOf("021"),
        "继续" to listOf("020"),
        "左转，进入" to listOf("023"),
        "右转，进入" to listOf("025"),
        "左转" to listOf("022"),
        "右转" to listOf("024"),
        "向左前方行驶，进入" to listOf("027"),
        "向右前方行驶，进入" to listOf("029"),
        "向左前方行驶" to listOf("026"),
        "向右前方行驶" to listOf("028"),
        "向左急转，进入" to listOf("030", "094"),
        "向右急转，进入" to listOf("031", "094"),
        "向左急转" to listOf("030"),
        "向右急转" to listOf("031"),
        "掉头，进入" to listOf("033"),
        "掉头" to listOf("032"),
        "走匝道" to listOf("153"),
        "从左侧出口驶出" to listOf("034"),
        "从右侧出口驶出" to listOf("035"),
        "靠左行驶" to listOf("039"),
        "靠右行驶" to listOf("040"),
        "直行" to listOf("041"),
        "并入" to listOf("038"),
        "驶出圆环，进入" to listOf("152"),
        "驶出圆环" to listOf("151"),
        "搭乘渡轮" to listOf("148"),
        "下渡轮，进入" to listOf("150"),
        "下渡轮" to listOf("149"),
        "已到达目的地" to listOf("049"),
        "目的地在左边" to listOf("050"),
        "目的地在右边" to listOf("051"),
        "目的地在前方" to listOf("169"),
        "目的地在马路对面" to listOf("170"),
        "进入隧道" to listOf("068"),
        "记得开灯" to listOf("168"),
        "有收费站" to listOf("064"),
        "有减速带" to listOf("065"),
        "前方学校区，请减速" to listOf("067"),
        "有充电站" to listOf("066"),
        "有测速摄像头" to listOf("054"),
        "进入雷雨警告地区" to listOf("087"),
        "进入大雨警告地区" to listOf("088"),
        "慢充AC" to listOf("162"),
        "快充DC" to listOf("161"),
        "超快充" to listOf("163"),
        "有车祸" to listOf("069"),
        "有封路" to listOf("070"),
        "有施工" to listOf("071"),
        "有积水" to listOf("072"),
        "有坑洞" to listOf("073"),
        "有障碍物" to listOf("074"),
        "有路滑" to listOf("075"),
        "有动物出没" to listOf("076"),
        "有抛锚车挡住车道" to listOf("077"),
        "有路边抛锚车" to listOf("167"),
        "有塞车" to listOf("078"),
        "有警察路障" to listOf("081"),
        "有警察" to listOf("079"),
        "有交警测速" to listOf("080"),
        "有JPJ路障" to listOf("082"),
        "有暴雨" to listOf("083"),
        "有能见度低（烟霾）" to listOf("084"),
        "有左车道封闭" to listOf("085"),
        "有右车道封闭" to listOf("086"),
        "，走左边车道" to listOf("046"),
        "，走右边车道" to listOf("047"),
        "，走中间车道" to listOf("048"),
        "，进入" to listOf("094"),
        "，往" to listOf("036a"),
        "行驶" to emptyList()).sortedByDescending { it.first.length }

    /** either a clip path or text left for speech synthesis */
    data class Piece(val clip: String?, val text: String = "")

    /** splits `text` into clips and leftover text, in order. a voice without recordings
     *  gives the whole text as one text piece */
    fun split(text: String, voice: String,
              has: (String) -> Boolean): List<Piece> {
        /**
         * an unknown voice returns the text unchanged, without the whitespace removal below.
         */
        val pack = VOICES[voice] ?: return listOf(Piece(null, text))
        fun clip(line: String) = Piece("$pack/p$line.webm")
        /**
         * zero pads to three digits, so 3 gives 003 and 103 stays 103.
         */
        fun line(n: Int) = "%03d".format(n)
        fun nearest(metres: Double): String? {
            // keys are in ascending insertion order and minByOrNull keeps the first minimum, so a
            // tie picks the smaller distance: 125 m is 25 from both 100 and 150 and picks 100.
            val d = DISTANCES.keys.minByOrNull { Math.abs(it - metres) } ?: return null
            // the clip must be within 20% of the real distance: 130 m picks 150 (20 ≤ 26), but 20
            // m picks 30 (10 > 4) and gets no clip.
            return line(DISTANCES.getValue(d)).takeIf { Math.abs(d - metres) <= metres * 0.2 }
        }
        // spaces next to chinese text are dropped
        val cn = ("(?<=[\\p{IsHan}，。（）])\\s+|\\s+(?=[\\p{IsHan}，。（）])").toRegex()
            .replace(text, "")
        val out = mutableListOf<Piece>()
        var i = 0
        val body = StringBuilder()
        // clip that closes a ，往 phrase, added after the text that follows it
        var pendingPause: String? = null
        /**
         * trims spaces and commas or full stops at both ends and drops a run with no letter or
         * digit, so lone punctuation between clips disappears.
         */
        fun flush() {
            val s = body.toString().trim(' ', '，', '。', ',', '.')
            if (s.any { it.isLetterOrDigit() }) out += Piece(null, s)
            body.setLength(0)
            // the pause clip follows the text that came after its ，往, and has is checked again
            // here.
            pendingPause?.let { p -> if (has(p)) out += clip(p) }
            pendingPause = null
        }
        /**
         * find returns the leftmost match from i, so checking its start anchors the pattern at i;
         * a refusal leaves i unmoved for the next pattern.
         */
        fun tryAt(r: Regex, build: (MatchResult) -> List<String>?): Boolean {
            val m = r.find(cn, i) ?: return false
            if (m.range.first != i) return false
            val lines = build(m) ?: return false
            for (l in lines) if (!has(l)) return false   // any missing line: fall through to body text
            flush()
            lines.forEach { out += clip(it) }
            i = m.range.last + 1
            return true
        }
        while (i < cn.length) {
            // the lookbehind stops a match inside a number that has partly gone to text, such as
            // the 0 of an unmatched 20米; 1.2公里 gives 1200 m and clip 103.
            tryAt("(?<![\\d.])(?:前方|前面)?(\\d+(?:\\.\\d+)?)(米|公里)后?，?".toRegex()) { m ->
                val metres = m.groupValues[1].toDouble() * if (m.groupValues[2] == "公里") 1000 else 1
                nearest(metres)?.let { listOf(it) }
            } && continue
            tryAt("进入圆环，在第(\\d+)个出口驶出".toRegex()) { m ->
                ROUNDABOUT_EXITS[m.groupValues[1].toInt()]?.let { listOf(line(it)) }
            } && continue
            tryAt("已到达停靠点(\\d+)".toRegex()) { m ->
                STOPS[m.groupValues[1].toInt()]?.let { listOf(line(it)) }
            } && continue
            tryAt("(限速降到|，?限速)(\\d+)".toRegex()) { m ->
                NUMBERS[m.groupValues[2].toInt()]?.let {
                    // 限速降到 is listed first so it wins over plain 限速; 限速降到60 gives clips 056 then
                    // 059.
                    listOf(if (m.groupValues[1] == "限速降到") "056" else "055", line(it))
                }
            } && continue
            // otherwise take the longest phrase that starts here, if all its clips exist
            val rest = cn.substring(i)
            // phrases are sorted longest first, so 左转，进入 beats 左转; only this first hit is checked
            // against has.
            val hit = PHRASES.firstOrNull { rest.startsWith(it.first) }
            // an empty clip list passes all, so 行驶 is consumed with no audio.
            if (hit != null && hit.second.all(has)) {
                flush()
                hit.second.forEach { out += clip(it) }
                // 036b is only kept pending if a clip exists for it right now.
                if (hit.first == "，往") pendingPause = "036b".takeIf { has(it) }
                i += hit.first.length
                continue
            }
            // nothing matched here, so one character goes to text and matching resumes at the
            // next.
            body.append(cn[i++])
        }
        /**
         * emits trailing text and any pause still pending.
         */
        flush()
        return out
    }
}
