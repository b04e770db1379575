/*
 * Handles the contributor side of the app. It keeps an anonymous token in private preferences and
 * builds dialog forms for adding places, naming places and tagging food or lodging places. It also
 * takes charger photos and sends reports about events, chargers, cameras, traffic lights and speed
 * bumps. The report, thank, check-in and tag-save requests all go through asContributor, which
 * supplies the stored token, creates one on first use and retries once with a new token when the
 * server answers contributor_required. Each request runs in a coroutine on the activity's
 * lifecycleScope and turns ApiException codes into localized strings for a done or notice
 * callback. Photo picking shares photoTarget and photoUri between askPhoto and the two
 * activity-result callbacks.
 */
package my.alrilix.app

import android.content.Context
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.security.MessageDigest

/**
 * SHA-256(token)[:12] dalam hex, dipecah 4-4-4 — nombor untuk delete akaun.
 */
internal fun deletionNumberOf(token: String): String {
    // The token's UTF-8 bytes are hashed with SHA-256 and each byte becomes two lowercase hex
    // digits, so the 12-character prefix covers the first six bytes of the digest.
    val hex = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
        .joinToString("") { "%02x".format(it) }.substring(0, 12)
    // The 12 characters are cut into three groups of four joined by single spaces, giving a
    // 14-character string shaped like "1a2b 3c4d 5e6f". The same token always yields the same
    // number.
    return hex.chunked(4).joinToString(" ")
}

/** 上报相关的交互：匿名身份 token、各类填报表单、拍照、上报回执。 */
class Contribute(
    internal val activity: AppCompatActivity,
    internal val api: Api,
    private val lang: () -> String,
    internal val notice: (String) -> Unit,
) {
    /**
     * Private preferences hold the contributor token under "token" and the last seen thanks total
     * under "thanks_seen", so both survive app restarts.
     */
    private val prefs = activity.getSharedPreferences("makan_contributor", Context.MODE_PRIVATE)

    // —— 拍照 ——
    // 相机或相册选到的照片交给当前的 ChargerFields。
    private var photoTarget: ChargerFields? = null
    /**
     * Kept in a field because the TakePicture result only reports success or failure, so the
     * callback needs the URI that was handed to the camera.
     */
    private var photoUri: Uri? = null
    /**
     * registerForActivityResult must run before the activity reaches STARTED, so this object has
     * to be constructed early in the activity's life, for example in onCreate.
     */
    private val takePicture = activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) photoUri?.let { photoTarget?.addPhoto(it) }
    }
    /**
     * A null URI means the user backed out of the picker, and nothing is added.
     */
    private val pickPhoto = activity.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { photoTarget?.addPhoto(it) }
    }

    /**
     * Remembers which ChargerFields receives the photo, then offers two choices: item 0 opens the
     * camera and any other item opens the gallery. A later call replaces the target, so only the
     * most recent ChargerFields gets the result.
     */
    private fun askPhoto(target: ChargerFields) {
        photoTarget = target
        AlertDialog.Builder(activity).setItems(
            arrayOf(activity.getString(R.string.cf_camera), activity.getString(R.string.cf_gallery))
        ) { _, which ->
            if (which == 0) {
                // Each capture gets its own timestamped file under cacheDir/photos; mkdirs does
                // nothing when the folder already exists.
                val dir = File(activity.cacheDir, "photos").apply { mkdirs() }
                val file = File(dir, "charger-${System.currentTimeMillis()}.jpg")
                // getUriForFile needs a FileProvider declared with this authority whose paths
                // cover this folder; without one it throws.
                photoUri = FileProvider.getUriForFile(activity, "${activity.packageName}.photos", file)
                // photoUri was assigned just above, and the camera writes the image into that
                // file.
                takePicture.launch(photoUri!!)
            } else {
                pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        }.show()
    }

    // —— 身份：匿名 token ——
    val token: String?
        get() = prefs.getString("token", null)

    /** 由 token 推出的删除编号；还没有 token 时为 null。 */
    val deletionNumber: String?
        get() = token?.let { deletionNumberOf(it) }

    /** 用现有 token（没有就先申请一个）执行 [block]；服务器回 contributor_required 时
     *  换一个新 token 再跑一次。 */
    suspend fun <T> asContributor(block: suspend (String) -> T): T {
        // With no stored token, a new contributor is created first. If that creation fails, its
        // exception leaves before the try, and there is no retry.
        val t = token ?: newToken()
        return try { block(t) }
        catch (e: ApiException) {
            // There is only one retry: the block runs a second time with a freshly created token,
            // and any error from that run propagates. Other ApiException codes are rethrown
            // unchanged, and non-API exceptions are not caught here.
            if (e.code == "contributor_required") block(newToken()) else throw e
        }
    }

    private suspend fun newToken(): String {
        val fresh = api.createContributor()
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the token getter sees the new value immediately.
        prefs.edit().putString("token", fresh).apply()
        return fresh
    }

    // —— 添加地点 ——
    /** [onAdded] 拿到新加的地点。[pickSpot]：传了就先检查名称、收起表单去地图选点，
     *  选好后回到表单送出；取消选点时表单重新出现。 */
    fun placeForm(
        at: LonLat,
        query: String,
        pickSpot: (((LonLat) -> Unit, () -> Unit) -> Unit)? = null,
        onAdded: (Place) -> Unit,
    ) {
        // dest is read when submit runs, so a spot chosen on the map replaces the original pin for
        // the send.
        val dest = Ref.ObjectRef<LonLat>().apply { element = at }
        val f = Form(activity)
        val name = f.field(R.string.f_name, query)
        // Position 0 is the "—" placeholder, so spinner position n maps to GROUPS[n - 1] in
        // placeFormSubmit. The place_groups array has to list its entries in GROUPS order.
        val grps = listOf("—") + activity.resources.getStringArray(R.array.place_groups)
        val grp = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, grps)
        }
        f.add(R.string.f_grp, grp)
        // 充电站的细节栏位，只在分类选 ev_charging 时显示。
        val chargerFields = Ref.ObjectRef<ChargerFields>()
        // The ref lets the photo callback refer to the ChargerFields it belongs to. The callback
        // only runs on a later click, after the assignment.
        chargerFields.element = ChargerFields(activity) { askPhoto(chargerFields.element) }
        f.body.addView(chargerFields.element.view)
        grp.onItemSelectedListener = ChargerVisibilityListener(chargerFields)

        val unit = f.field(R.string.f_unit)
        // A threshold of 1 makes street suggestions appear after a single typed character.
        val street = AutoCompleteTextView(activity).apply { threshold = 1; setSingleLine() }
        f.add(R.string.f_street, street)
        val area = f.field(R.string.f_area)
        // The number keyboard only limits what is typed; the server's bad_postcode and
        // postcode_mismatch codes are turned into messages by placeError.
        val postcode = f.field(R.string.f_pc); postcode.inputType = InputType.TYPE_CLASS_NUMBER
        val city = f.field(R.string.f_city)
        val state = f.field(R.string.f_state)
        val hours = f.field(R.string.f_hours)

        val own = CheckBox(activity).apply { setText(R.string.f_own) }
        f.body.addView(own)
        val error = f.error()

        // 按落点预填地址：街道给候选，邮编/城市/州空着就填上。
        activity.lifecycleScope.launch { applyPrefill(this@Contribute, street, postcode, city, state, at) }

        // With pickSpot, the positive button uses the add_next_map label, because pressing it
        // opens the map instead of sending.
        val dialog = f.dialog(
            R.string.add_place,
            if (pickSpot != null) R.string.add_next_map else R.string.submit,
        )

        // A local function, so the direct path and the map callback send the same fields; each
        // call starts with an empty extra object.
        fun submit(extra: JSONObject) = placeFormSubmit(error, name, unit, street, area, postcode, city, state, hours, query, own, dest, grp, chargerFields, f, dialog, onAdded, extra)

        f.onSubmit(dialog) {
            // Without pickSpot, the form is sent at once with the original pin.
            if (pickSpot == null) { submit(JSONObject()); return@onSubmit }
            // 开地图之前先检查必填的名称。
            if (name.text.isBlank()) { f.showError(error, activity.getString(R.string.e_name_required)); return@onSubmit }
            // hide rather than dismiss keeps the dialog and everything typed in it, so it can be
            // shown again after the map.
            dialog.hide()
            // The first callback receives the chosen spot; the second runs when picking is
            // cancelled.
            pickSpot({ chosen ->
                dest.element = chosen
                // The dialog is shown again before sending, so the busy state and any error set by
                // placeFormSubmit are visible.
                dialog.show()
                submit(JSONObject())
            }, { dialog.show() })
        }
    }

    // 收齐表单送出；[extra] 里的键会并进请求（比如确认过的重复/离路提示）。
    internal fun placeFormSubmit(
        error: TextView, name: EditText, unit: EditText, street: AutoCompleteTextView, area: EditText,
        postcode: EditText, city: EditText, state: EditText, hours: EditText, query: String, own: CheckBox,
        dest: Ref.ObjectRef<LonLat>, grp: Spinner, chargerFields: Ref.ObjectRef<ChargerFields>,
        f: Form, dialog: AlertDialog, onAdded: (Place) -> Unit, extra: JSONObject,
    ) {
        // Hides any error left from an earlier attempt.
        error.visibility = View.GONE
        val body = JSONObject()
            .put("name", name.text.toString())
            .put("unit_no", unit.text.toString()).put("street", street.text.toString())
            .put("area", area.text.toString()).put("postcode", postcode.text.toString())
            .put("city", city.text.toString()).put("state", state.text.toString())
            .put("opening_hours", hours.text.toString())
            .put("search_query", query).put("own_knowledge", own.isChecked)
            .put("lon", dest.element.lon).put("lat", dest.element.lat)
        // Position 0 sends no grp key. For example, position 16 sends GROUPS[15], "ev_charging".
        val g = grp.selectedItemPosition
        if (g > 0) body.put("grp", GROUPS[g - 1])
        // optString returns an empty string when grp was not set, so charger details are only
        // collected for the ev_charging group.
        if (body.optString("grp") == "ev_charging") {
            val (ev, evErr) = chargerFields.element.json()
            // A charger-field error stops here before busy is set, so the form stays editable.
            if (evErr != null) { f.showError(error, activity.getString(evErr)); return }
            body.put("ev", ev)
        }
        // extra is merged last, so its keys overwrite any same-named key built above.
        for (k in extra.keys()) body.put(k, extra.get(k))
        // Busy is switched on only after every local check has passed.
        f.busy(dialog, true)
        activity.lifecycleScope.launch {
            submitPlaceForm(f, error, dialog, onAdded, body, extra, name, unit, street, area, postcode, city, state, hours, query, own, dest, grp, chargerFields)
        }
    }

    // 可能重复：挑列表里的一笔就当选了那个地点；选「不是」就照旧送。
    internal fun askDuplicate(details: JSONObject, form: AlertDialog, onPick: (Place) -> Unit, keepAdding: () -> Unit) {
        // Without a candidates array there is nothing to choose from, so the add continues
        // straight away.
        val cands = details.optJSONArray("candidates") ?: return keepAdding()
        val list = (0 until cands.length()).map { cands.getJSONObject(it) }
        // Each row shows the name and the distance in metres, and a missing distance_m shows as 0.
        // Cancel only closes this question.
        AlertDialog.Builder(activity).setTitle(R.string.dup_q)
            .setItems(list.map { "${it.getString("name")} · ${it.optInt("distance_m")} m" }.toTypedArray()) { _, i ->
                form.dismiss()
                val pick = list[i]
                onPick(Place(pick.getString("name"), "", null, null, null, LonLat(pick.getDouble("lon"), pick.getDouble("lat"))))
            }
            .setPositiveButton(R.string.dup_no) { _, _ -> keepAdding() }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // 离道路较远（或附近没有道路）：问一次，确认后才送。
    internal fun askFar(details: JSONObject, yes: () -> Unit) {
        // A missing or null road_distance_m means no road nearby. Otherwise the distance is
        // truncated to whole metres, so 87.9 shows as 87.
        val msg = if (details.isNull("road_distance_m")) activity.getString(R.string.far_none)
            else activity.getString(R.string.far_q, details.optDouble("road_distance_m").toInt())
        AlertDialog.Builder(activity).setMessage(msg)
            .setPositiveButton(R.string.far_yes) { _, _ -> yes() }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Unknown codes fall back to e_other. For rate_limited, a missing limit shows as 0.
     */
    internal fun placeError(e: ApiException): String = when (e.code) {
        "network" -> activity.getString(R.string.offline)
        "rate_limited" -> activity.getString(R.string.e_rate_limited, e.details.optInt("limit"))
        "name_required" -> activity.getString(R.string.e_name_required)
        "postcode_mismatch" -> {
            // Expected prefixes are joined with slashes, so ["40", "41"] becomes "40/41". Without
            // the array, the message gets an empty string.
            val expected = e.details.optJSONArray("expected_prefixes")
                ?.let { a -> (0 until a.length()).joinToString("/") { a.getString(it) } }.orEmpty()
            activity.getString(R.string.e_postcode_mismatch, expected)
        }
        "bad_postcode" -> activity.getString(R.string.e_bad_postcode)
        "bad_category" -> activity.getString(R.string.e_bad_category)
        "field_too_long" -> activity.getString(R.string.e_field_too_long)
        "own_knowledge_required" -> activity.getString(R.string.e_own_knowledge_required)
        "outside_malaysia" -> activity.getString(R.string.e_outside_malaysia)
        "pin_on_road" -> activity.getString(R.string.e_pin_on_road)
        else -> activity.getString(R.string.e_other)
    }

    // —— 上报事件 ——
    fun reportEvent(category: String, at: LonLat, heading: Double?, accuracyM: Float?, done: (String) -> Unit) {
        // 同一次上报用同一个 key，换 token 重试时也带着它。
        val key = UUID.randomUUID().toString()
        activity.lifecycleScope.launch {
            // Both branches yield a string resource id, and the single getString call below turns
            // it into the message.
            val msg = try {
                val res = asContributor { reportEventRequest(it, category, at, heading, accuracyM, key) }
                // A report the server folded into an existing one gets its own message.
                if (res.optBoolean("merged_with_existing")) R.string.rep_merged else R.string.rep_sent
            } catch (e: ApiException) {
                when (e.code) {
                    "network" -> R.string.offline
                    "rate_limited" -> R.string.rep_rate
                    "outside_malaysia" -> R.string.rep_outside
                    "not_on_road" -> R.string.rep_not_on_road
                    else -> R.string.e_other
                }
            }
            done(activity.getString(msg))
        }
    }

    /** 感谢别人上报的事件。 */
    fun thank(eventId: Long, done: (String) -> Unit) {
        activity.lifecycleScope.launch {
            val msg = try {
                // The response body is not used; only success or the error code decides the
                // message.
                asContributor(ThankRequest(this@Contribute, eventId))
                R.string.thanked
            } catch (e: ApiException) {
                // Codes other than network and own_report still show the thanked message.
                when (e.code) {
                    "network" -> R.string.offline
                    "own_report" -> R.string.thank_own
                    else -> R.string.thanked
                }
            }
            done(activity.getString(msg))
        }
    }

    // —— 我的贡献 ——
    /** 取自己的贡献记录；还没有 token 或请求失败时回 null。 */
    fun myContributions(done: (JSONObject?) -> Unit) {
        // No token means this device never contributed, so no request is made and done gets null
        // at once.
        if (token == null) return done(null)   // 连身份都没用过，没得问
        activity.lifecycleScope.launch(block = MyContributionsJob(done, this))
    }

    /** 自上次查看以来新增的感谢数（不小于 0），并记下这次的总数。 */
    fun newThanks(total: Int): Int {
        // The first call returns the whole total, because nothing has been seen yet. For example,
        // seen 3 and total 5 gives 2 and stores 5. A total below seen gives 0 and becomes the new
        // baseline.
        val seen = prefs.getInt("thanks_seen", 0)
        prefs.edit().putInt("thanks_seen", total).apply()
        return (total - seen).coerceAtLeast(0)
    }

    // —— 确认事件是否还在 ——
    fun observe(eventId: Long, stillThere: Boolean, done: (String) -> Unit) {
        activity.lifecycleScope.launch {
            val msg = try {
                asContributor { observeRequest(it, this@Contribute, eventId, stillThere) }
                R.string.ev_thanks
            } catch (e: ApiException) {
                // Any code other than network still shows the thank-you message.
                if (e.code == "network") R.string.offline else R.string.ev_thanks
            }
            done(activity.getString(msg))
        }
    }

    // —— 上报充电站情况 ——
    fun reportCharger(
        id: Long, kind: String, at: LonLat, minutesLeft: Int?, queueLen: Int?,
        busy: Int?, full: Boolean?, busyBy: Map<String, Int>?, done: (String) -> Unit,
    ) {
        activity.lifecycleScope.launch {
            val msg = try {
                asContributor { reportChargerRequest(it, id, kind, at, minutesLeft, queueLen, busy, full, busyBy) }
                activity.getString(R.string.ch_reported)
            } catch (e: ApiException) {
                when (e.code) {
                    "rate_limited" -> activity.getString(R.string.rep_rate)
                    "not_at_charger" -> activity.getString(R.string.ch_not_here)
                    "network" -> activity.getString(R.string.offline)
                    else -> activity.getString(R.string.e_other)
                }
            }
            done(msg)
        }
    }

    /** 在充电站签到；成功后把这次签到记在本机。 */
    fun checkIn(c: Charger, connector: String, at: LonLat, minutes: Int?, done: (Boolean, String) -> Unit) {
        activity.lifecycleScope.launch {
            // ok is true only when the request succeeded and the check-in was stored; any
            // ApiException gives false with a reason.
            val (ok, msg) = try {
                asContributor(CheckInRequest(this@Contribute, c, connector, at, minutes))
                // The check-in is saved on the device only after the server accepts it, so a
                // failed request leaves no local record.
                ChargeCheckin.remember(activity, ChargeCheckin.Active(c.id, c.name, c.at, connector))
                true to activity.getString(R.string.ch_checked_in)
            } catch (e: ApiException) {
                false to activity.getString(when (e.code) {
                    "not_at_charger" -> R.string.ch_not_here
                    "network" -> R.string.offline
                    else -> R.string.e_other
                })
            }
            done(ok, msg)
        }
    }

    // —— 上报测速/路口监控 ——
    fun reportCamera(at: LonLat, heading: Double?, done: (String) -> Unit) {
        activity.lifecycleScope.launch {
            val msg = try {
                asContributor { reportCameraRequest(it, at, heading) }
                R.string.cam_reported
            } catch (e: ApiException) {
                when (e.code) {
                    "rate_limited" -> R.string.cam_rate_limited
                    "already_known" -> R.string.cam_known
                    "not_on_road" -> R.string.cam_not_on_road
                    "network" -> R.string.offline
                    else -> R.string.e_other
                }
            }
            done(activity.getString(msg))
        }
    }

    // —— 上报红绿灯 ——
    fun reportLight(kind: String, at: LonLat, heading: Double?, ahead: List<LonLat>, atPin: Boolean = false, done: (String) -> Unit) {
        activity.lifecycleScope.launch {
            val msg = try {
                asContributor(ReportLightRequest(this@Contribute, kind, at, heading, ahead, atPin))
                // A kind other than "signals" gets the light_gone_reported message. For signals,
                // atPin chooses between the pin message and the usual one.
                if (kind != "signals") R.string.light_gone_reported
                else if (atPin) R.string.light_pin_reported else R.string.light_reported
            } catch (e: ApiException) {
                // no_road_ahead and no_junction_ahead share one message, and rate limits reuse the
                // camera string.
                when (e.code) {
                    "rate_limited" -> R.string.cam_rate_limited
                    "already_known" -> R.string.light_known
                    "no_light_ahead" -> R.string.light_none_ahead
                    "no_road_ahead", "no_junction_ahead" -> R.string.light_no_junction
                    "not_on_road" -> R.string.light_not_on_road
                    "network" -> R.string.offline
                    else -> R.string.e_other
                }
            }
            done(activity.getString(msg))
        }
    }

    // —— 回应地点问题 ——
    fun answerFixture(f: Fixture, yes: Boolean, done: (String) -> Unit) {
        // The job object is passed directly to launch as the coroutine body.
        activity.lifecycleScope.launch(block = AnswerFixtureJob(done, this, f, yes))
    }

    // —— 上报减速带 ——
    fun reportBump(at: LonLat, done: (String) -> Unit) {
        activity.lifecycleScope.launch {
            val msg = try {
                asContributor { reportBumpRequest(it, at) }
                R.string.bump_reported
            } catch (e: ApiException) {
                when (e.code) {
                    "rate_limited" -> R.string.cam_rate_limited
                    "already_known" -> R.string.bump_known
                    "not_on_road" -> R.string.bump_not_on_road
                    "network" -> R.string.offline
                    else -> R.string.e_other
                }
            }
            done(activity.getString(msg))
        }
    }

    // —— 给地点补一个名字 ——
    fun nameForm(placeName: String, ref: String) {
        val f = Form(activity)
        // The field has no label; the hint shows an example name instead.
        val name = f.field(null, "")
        name.setHint(R.string.name_eg)
        val langs = listOf("zh", "ms", "en")
        val spinner = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item,
                listOf("中文", "Bahasa Melayu", "English"))
            // zh gives 0, ms gives 1 and en gives 2. Any other code makes indexOf return -1, which
            // coerceAtLeast turns into 0.
            setSelection(if (lang() == "zh") 0 else langs.indexOf(lang()).coerceAtLeast(0))
        }
        f.add(R.string.name_lang, spinner)
        val error = f.error()
        val dialog = f.dialog(activity.getString(R.string.name_for, placeName), R.string.submit)
        f.onSubmit(dialog) {
            error.visibility = View.GONE
            f.busy(dialog, true)
            // Spinner positions match langs by index.
            activity.lifecycleScope.launch(block = SuggestNameJob(this, dialog, f, error, ref, name, langs, spinner))
        }
    }

    /** 先向服务器取这家的标签统计，再打开标签表单；[stay] 时用住宿标签，且只能单选。 */
    fun foodTagsForm(placeName: String, ref: String, stay: Boolean = false, onSaved: (FoodTags) -> Unit = {}) {
        activity.lifecycleScope.launch {
            // The profile is read with the current token, which may be null, and without
            // asContributor. On any ApiException only a notice is shown and no form opens.
            val profile = try { api.foodTags(ref, token) }
                catch (e: ApiException) { return@launch notice(activity.getString(if (e.code == "network") R.string.offline else R.string.e_other)) }
            showFoodTags(placeName, ref, profile, stay, onSaved)
        }
    }

    private fun showFoodTags(placeName: String, ref: String, profile: FoodTags, stay: Boolean, onSaved: (FoodTags) -> Unit) {
        val f = Form(activity)
        // Converts dp to pixels: 40 dp at density 2.0 gives 80 px, and toInt drops any fraction.
        val dp = { v: Int -> (v * activity.resources.displayMetrics.density).toInt() }

        f.add(null, TextView(activity).apply {
            text = activity.getString(if (stay) R.string.st_how else R.string.ft_how, profile.agree)
            textSize = 13f
            setTextColor(ContextCompat.getColor(activity, R.color.muted))
        })

        // A mutable copy, so clicks never change profile.mine.
        val mine = profile.mine.toMutableSet()
        val allTags = if (stay) FoodTagText.STAY_TAGS else FoodTagText.TAGS
        // Collects each chip's repaint function so one click can refresh every chip.
        val repainters = mutableListOf<() -> Unit>()
        // Two columns; each chip gets width 0 with column weight 1, so the two columns share the
        // row width equally.
        val kinds = GridLayout(activity).apply { columnCount = 2 }
        for (k in allTags) {
            val count = profile.counts[k] ?: 0
            val chip = TextView(activity).apply {
                val label = FoodTagText.label(activity, k)
                // ✓ marks tags in profile.tags. Other tags show their count out of agree, e.g. "label
                // 2/5", or only the label when the count is 0.
                text = if (k in profile.tags) "✓ $label" else if (count > 0) "$label  $count/${profile.agree}" else label
                textSize = 14f
                gravity = Gravity.CENTER
                maxLines = 1
                setBackgroundResource(R.drawable.chip_bg)
            }
            val paint = FoodTagPaint(chip, mine, k, this)
            paint()
            repainters += paint
            chip.setOnClickListener {
                if (k in mine) mine.remove(k) else {
                    if (stay) mine.clear()   // stay 单选：只留最后点中的一个
                    mine.add(k)
                }
                // Repaints all chips, not only the clicked one, because clearing mine in stay mode
                // deselects another chip.
                repainters.forEach { it() }
            }
            kinds.addView(chip, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED),
                GridLayout.spec(GridLayout.UNDEFINED, 1f),
            ).apply { width = 0; height = dp(40); setMargins(dp(3), dp(4), dp(3), dp(4)) })
        }
        f.add(if (stay) R.string.st_kind else R.string.ft_kind, kinds)

        // Known dishes are listed only in food mode and only when the profile has some.
        if (!stay && profile.dishes.isNotEmpty()) {
            f.add(null, TextView(activity).apply {
                text = activity.getString(R.string.ft_known_dishes, profile.dishes.joinToString("、"))
                textSize = 13f
                setTextColor(ContextCompat.getColor(activity, R.color.ink))
                setPadding(0, dp(8), 0, 0)
            })
        }

        // In stay mode no dish field is created, and dish stays null.
        val dish = if (stay) null else {
            val field = f.field(R.string.ft_dish, profile.myDish.orEmpty())
            field.setHint(R.string.ft_dish_eg)
            field
        }

        val error = f.error()
        val dialog = f.dialog(placeName, R.string.submit)
        // Submitting clears the error and locks the form; FoodTagsSaveJob unlocks it on failure.
        f.onSubmit(dialog) {
            error.visibility = View.GONE
            f.busy(dialog, true)
            // Tags outside the current tag set (food tags in stay mode) are dropped; stay mode
            // sends an empty dish.
            activity.lifecycleScope.launch(block = FoodTagsSaveJob(this, dialog, onSaved, f, error, ref, allTags, dish, mine))
        }
    }

    companion object {
        /** 分类下拉（去掉开头的 "—"）各位置对应的分类标识，也就是送给服务器的 grp 值。 */
        val GROUPS = listOf(
            "food", "cafe", "shop", "supermarket", "market", "repair", "parking", "lodging",
            "bank", "school", "mosque", "worship", "clinic", "hospital", "fuel", "ev_charging",
            "police", "government", "other",
        )

        /** Lifted out of showFoodTags so each chip's [FoodTagPaint] can repaint it after any click. */
        internal fun paintFoodTag(view: TextView, picked: Set<String>, tag: String, contribute: Contribute) {
            // isSelected mirrors membership in picked, and the text colour follows it: sign_ink
            // when picked, ink otherwise.
            view.isSelected = tag in picked
            view.setTextColor(ContextCompat.getColor(contribute.activity,
                if (view.isSelected) R.color.sign_ink else R.color.ink))
        }
    }
}
