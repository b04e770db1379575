/*
 * Loads the vehicle catalogue and colour palette from vehicles/index.json once and keeps them in
 * memory. It stores the chosen vehicle, colour and box flag in shared preferences and draws the
 * map pin bitmap. PNG vehicles can be recoloured through a mask asset; SVG vehicles get their
 * colour placeholders filled in. choose builds the picker dialog, keeps a working copy of the
 * selection while it is open and saves it only on OK. The palette in colors is filled as a side
 * effect of load, so it stays empty until load has run.
 */
package my.alrilix.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.caverock.androidsvg.SVG
import org.json.JSONObject

/**
 * Vehicle icons for the map pin, loaded from the assets, and the dialog to pick
 * the vehicle, its colour and its box.
 */
object VehicleIcons {

    // A vehicle from vehicles/index.json; picture is true for PNG assets, else the asset is SVG.
    class Vehicle(
        val key: String,
        val color: Int,
        val hasBox: Boolean,
        val names: Map<String, String>,
        val picture: Boolean,
        val size: Float,
        val tintable: Boolean,
    )

    /**
     * The preferences file holding the keys "key", "color" and "box", all written together by
     * save.
     */
    private const val PREFS = "makan_vehicle_icon"

    // Dialog title.
    private val TITLE = mapOf("zh" to "地图上的车", "ms" to "Kenderaan di peta", "en" to "Car on the map")

    // Labels in the dialog.
    private val COLOUR = mapOf("zh" to "颜色", "ms" to "Warna", "en" to "Colour")
    private val BOX = mapOf("zh" to "带箱子", "ms" to "Dengan kotak", "en" to "With a box")

    /**
     * Any language missing from the map falls back to the English title.
     */
    fun title(lang: String) = TITLE[lang] ?: TITLE.getValue("en")

    // Loaded once from the assets.
    private var vehicles: List<Vehicle>? = null

    /**
     * Returns the cached list when there is one. Otherwise it parses the index and also refills
     * colors. A missing required field makes the JSON calls throw.
     */
    private fun load(context: Context): List<Vehicle> {
        vehicles?.let { return it }
        val json = JSONObject(
            context.assets.open("vehicles/index.json").bufferedReader().use { it.readText() }
        )
        val paletteArray = json.getJSONArray("colors")
        colors = (0 until paletteArray.length()).map { idx ->
            parse(paletteArray.getString(idx))
        }
        val arr = json.getJSONArray("vehicles")
        val result = (0 until arr.length()).map { i ->
            val vh = arr.getJSONObject(i)
            Vehicle(
                key = vh.getString("key"),
                color = vh.optString("color").let { if (it.isEmpty()) 0 else parse(it) },
                hasBox = vh.getBoolean("box"),
                names = listOf("zh", "ms", "en").associateWith { vh.getString(it) },
                picture = vh.getString("type") == "png",
                size = vh.getDouble("size").toFloat(),
                tintable = vh.getBoolean("tint"),
            )
        }
        // The cache is set only after every entry has parsed, so if parsing fails the next call
        // tries again.
        vehicles = result
        return result
    }

    /**
     * Forces full alpha, for example "#1a2b3c" becomes 0xFF1A2B3C; alpha digits in an eight-digit
     * value are ORed with FF as well.
     */
    private fun parse(hex: String): Int = hex.removePrefix("#").toLong(16).toInt() or 0xFF000000.toInt()
    /**
     * Drops the alpha byte, so 0xFF1A2B3C becomes "#1a2b3c".
     */
    private fun hex(c: Int): String = "#%06x".format(c and 0xFFFFFF)

    fun current(context: Context): Triple<Vehicle, Int, Boolean> {
        val all = load(context)
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unknown saved key falls back to the first vehicle in the index.
        val vehicle = all.firstOrNull { it.key == p.getString("key", null) } ?: all[0]
        // Colour: use saved value, if not then use default vehicle colour.
        val color = if (p.contains("color")) p.getInt("color", vehicle.color) else vehicle.color
        // The box flag is returned as saved even for a vehicle without a box; bitmap ignores it
        // when hasBox is false.
        return Triple(vehicle, color, p.getBoolean("box", false))
    }

    /**
     * All three values go into one edit, so the stored vehicle, colour and box always match.
     */
    private fun save(context: Context, v: Vehicle, color: Int, box: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("key", v.key).putInt("color", color).putBoolean("box", box).apply()
    }

    // Map pin icon rendered from the vehicle's PNG or SVG asset.
    fun bitmap(
        context: Context,
        v: Vehicle,
        color: Int,
        box: Boolean,
        scale: Float = 0.625f
    ): Bitmap {
        // The box variant asset is used only when both the request and the vehicle allow it.
        val key = if (box && v.hasBox) v.key + "_box" else v.key
        // The pin is 32 by 64 units. With scale 0.625, density 2 and size 1.2, a unit is 1.5 and
        // the bitmap is 48 by 96 pixels.
        val unit = scale * context.resources.displayMetrics.density * v.size
        val bmp = Bitmap.createBitmap((32 * unit).toInt(), (64 * unit).toInt(), Bitmap.Config.ARGB_8888)
        if (v.picture) {
            val pic = context.assets.open("vehicles/$key.png").use { BitmapFactory.decodeStream(it) }
            // The default colour shows the PNG unchanged, so tinting happens only for a tintable
            // vehicle given a different, nonzero colour.
            val out = if (v.tintable && color != 0 && color != v.color) {
                val mask = context.assets.open("vehicles/$key.mask.png").use { BitmapFactory.decodeStream(it) }
                tint(pic, mask, color)
            } else pic
            // Fit the picture into the pin, centred, keeping its aspect ratio.
            val fit = minOf(bmp.width / out.width.toFloat(), bmp.height / out.height.toFloat())
            val w = out.width * fit
            val h = out.height * fit
            Canvas(bmp).drawBitmap(
                out, null,
                RectF((bmp.width - w) / 2, (bmp.height - h) / 2, (bmp.width + w) / 2, (bmp.height + h) / 2),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
            return bmp
        }
        // The raw text is cached per asset name, so box and plain variants are cached separately.
        // Placeholders are replaced on a copy each call, which leaves the cached text reusable for
        // any colour.
        val svg = svgText.getOrPut(key) {
            context.assets.open("vehicles/$key.svg").bufferedReader().use { it.readText() }
        }
        // A colour of 0 means no override, so the vehicle's own colour is used.
        val base = if (color == 0) v.color else color
        // Applies f to each channel of base and puts the result together as an opaque colour.
        fun mix(f: (Int) -> Int): Int =
            0xFF000000.toInt() or (f(base shr 16 and 0xFF) shl 16) or
                (f(base shr 8 and 0xFF) shl 8) or f(base and 0xFF)
        // {CD} is the dark shade, {CL} the light shade and {C} the colour itself.
        val text = svg
            .replace("{CD}", hex(mix { (it * 0.42).toInt() }))
            .replace("{CL}", hex(mix { (it + (255 - it) * 0.55).toInt() }))
            .replace("{C}", hex(base))
        val parsed = SVG.getFromString(text)
        // Setting the document size to the bitmap size scales the SVG to fill the whole pin.
        parsed.setDocumentWidth(bmp.width.toFloat())
        parsed.setDocumentHeight(bmp.height.toFloat())
        parsed.renderToCanvas(Canvas(bmp))
        return bmp
    }

    // Recolours the pixels under the mask, keeping each pixel's brightness
    // relative to the median brightness of the masked area.
    private fun tint(pic: Bitmap, mask: Bitmap, color: Int): Bitmap {
        val w = pic.width
        val h = pic.height
        val pixels = IntArray(w * h)
        pic.getPixels(pixels, 0, w, 0, 0, w, h)
        val maskPixels = IntArray(w * h)
        // The mask is scaled to the picture's size without filtering. A pixel counts as masked
        // when the mask's red channel is above 127.
        Bitmap.createScaledBitmap(mask, w, h, false).getPixels(maskPixels, 0, w, 0, 0, w, h)
        val hsv = FloatArray(3)
        // Collects the HSV value of each masked pixel, sorted so the median can be picked.
        val bright = pixels.indices.mapNotNull {
            if (Color.red(maskPixels[it]) > 127) {
                Color.colorToHSV(pixels[it], hsv); hsv[2]
            } else null
        }.sorted()
        // An empty mask leaves the picture as it was.
        if (bright.isEmpty()) return pic
        // For an even count this takes the upper of the two middle values.
        val median = bright[bright.size / 2]
        // Saturation and brightness of the new colour are capped.
        val colorHsv = FloatArray(3).also { Color.colorToHSV(color, it) }
        val s = minOf(colorHsv[1], 0.82f)
        val v = minOf(colorHsv[2], 0.92f)
        for (i in pixels.indices) {
            if (Color.red(maskPixels[i]) > 127) {
                Color.colorToHSV(pixels[i], hsv)
                // For a very dark colour, darken the pixel's own brightness instead.
                val light = if (v > 0.08f) minOf(1f, hsv[2] / median * v) else hsv[2] * 0.25f
                // Hue comes from the new colour and alpha from the original pixel, so transparent
                // edges stay transparent.
                pixels[i] = Color.HSVToColor(Color.alpha(pixels[i]), floatArrayOf(colorHsv[0], s, light))
            }
        }
        // Builds a new bitmap from the changed pixel array; pic itself is not modified.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * Filled by load. Index i matches swatch child i, which refresh relies on.
     */
    private var colors = listOf<Int>()
    private val svgText = mutableMapOf<String, String>() // SVG text cached by asset name

    /**
     * Edits local copies of the saved choice. Cancel discards them; OK saves them and then calls
     * changed.
     */
    fun choose(activity: Activity, lang: String, changed: () -> Unit) {
        val dp = activity.resources.displayMetrics.density
        val all = load(activity)
        val (saved, savedColor, savedBox) = current(activity)
        var selected = saved
        var selectedColor = savedColor
        var box = savedBox

        val grid = GridLayout(activity).apply { columnCount = 3 }
        val swatches = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // Each vehicle with its grid cell, so refresh() can update the rings and icons.
        val cells = mutableListOf<Pair<Vehicle, TextView>>()
        val boxCheck = SwitchCompat(activity).apply {
            setText(BOX[lang] ?: BOX.getValue("en")); textSize = 15f; isChecked = box
            setPadding((4 * dp).toInt(), (10 * dp).toInt(), (4 * dp).toInt(), 0)
        }

        // Declared early because refresh refers to it. refresh is first called only after the row
        // is assigned.
        lateinit var colourRow: LinearLayout

        // Redraws every cell's icon on each change. Only the selected vehicle shows the chosen
        // colour and box; the others show their defaults.
        fun refresh() {
            for ((vh, txt) in cells) {
                txt.background = ring(dp, vh == selected)
                val icon = bitmap(activity, vh, if (vh == selected) selectedColor else vh.color, vh == selected && box, scale = 0.95f)
                txt.setCompoundDrawablesRelativeWithIntrinsicBounds(null, BitmapDrawable(activity.resources, icon), null, null)
            }
            // Swatches were added in palette order, so child i is colors[i]. The selected colour
            // gets a thick green ring.
            for (i in 0 until swatches.childCount) {
                val drawable = swatches.getChildAt(i).background as GradientDrawable
                drawable.setStroke(
                    ((if (colors[i] == selectedColor) 3 else 1) * dp).toInt(),
                    if (colors[i] == selectedColor) 0xFF0E6B4F.toInt() else 0x33000000,
                )
            }
            // Show the box option only for those with box.
            boxCheck.visibility = if (selected.hasBox) View.VISIBLE else View.GONE
            // Show the colour options only for those that can be tinted.
            colourRow.visibility = if (selected.tintable) View.VISIBLE else View.GONE
        }

        for (vh in all) {
            val txt = TextView(activity).apply {
                text = vh.names[lang] ?: vh.names.getValue("en")
                textSize = 13f; gravity = Gravity.CENTER
                setTextColor(0xFF13211C.toInt())
                setPadding((4 * dp).toInt(), (8 * dp).toInt(), (4 * dp).toInt(), (6 * dp).toInt())
                // Width 0 with weight 1 on both specs lets the three columns share the width
                // equally.
                layoutParams = GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f),
                ).also { it.width = 0; it.setMargins((4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt()) }
                setOnClickListener {
                    // Switching to another vehicle resets the colour to that vehicle's default.
                    if (selected != vh) selectedColor = vh.color
                    selected = vh; refresh()
                }
            }
            cells.add(vh to txt); grid.addView(txt)
        }

        for (c in colors) {
            val s = View(activity).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(c) }
                layoutParams = LinearLayout.LayoutParams((36 * dp).toInt(), (36 * dp).toInt()).also { it.setMargins((5 * dp).toInt(), 0, (5 * dp).toInt(), 0) }
                // Changes only the colour; the selected vehicle stays the same.
                setOnClickListener { selectedColor = c; refresh() }
            }
            swatches.addView(s)
        }

        // The listener is attached after isChecked has been set, so the initial value does not
        // trigger refresh.
        boxCheck.setOnCheckedChangeListener { _, checked -> box = checked; refresh() }

        colourRow = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply {
                text = COLOUR[lang] ?: COLOUR.getValue("en"); textSize = 14f
                setPadding((4 * dp).toInt(), (12 * dp).toInt(), 0, (6 * dp).toInt())
            })
            addView(HorizontalScrollView(activity).apply {
                addView(swatches); isHorizontalScrollBarEnabled = false
            })
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((12 * dp).toInt(), (4 * dp).toInt(), (12 * dp).toInt(), 0)
            addView(grid); addView(colourRow); addView(boxCheck)
        }
        // The first refresh sets rings, icons, swatch strokes and the visibility of the options
        // for the saved vehicle.
        refresh()

        AlertDialog.Builder(activity)
            .setTitle(title(lang))
            .setView(ScrollView(activity).apply { addView(content) })
            .setPositiveButton(android.R.string.ok) { _, _ -> save(activity, selected, selectedColor, box); changed() }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Selected cells get a 3 dp green border and the rest a faint 1 dp one, matching the swatch
     * strokes.
     */
    private fun ring(dp: Float, on: Boolean) = GradientDrawable().apply {
        cornerRadius = 12 * dp; setColor(0xFFF1F4F2.toInt())
        setStroke(((if (on) 3 else 1) * dp).toInt(), if (on) 0xFF0E6B4F.toInt() else 0x22000000)
    }
}
