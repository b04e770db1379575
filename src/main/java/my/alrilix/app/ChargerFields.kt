/*
 * Builds an initially hidden form for describing a charger: an operator name, one row per
 * connector type whose power and count fields are usable only while its box is checked, and up to
 * MAX_PHOTOS photos. The add-photo button only invokes onAddPhoto, and images enter through
 * addPhoto(uri), which converts each one to JPEG bytes held in photos and adds a thumbnail. json()
 * reads the operator text and the checked rows into a JSONObject, or returns an error string
 * resource when no connector is checked.
 */
package my.alrilix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class ChargerFields(private val activity: AppCompatActivity, private val onAddPhoto: () -> Unit) {
    companion object {
        /**
         * Order here sets row order on screen, and each entry is the exact "type" string written
         * by json(). label() shows unknown types unchanged.
         */
        val TYPES = listOf("CCS2", "Type 2", "CHAdeMO", "GB/T")
        fun label(type: String) = when (type) {
            "CCS2" -> "CCS (CCS2) · DC"; "Type 2" -> "AC (Type 2)"
            "CHAdeMO" -> "CHAdeMO · DC"; "GB/T" -> "GB/T"; else -> type
        }
        /**
         * MAX_PHOTOS caps both photos and the thumbnails. MAX_SIDE is the largest pixel size
         * allowed for the longer side of a stored photo.
         */
        const val MAX_PHOTOS = 3
        const val MAX_SIDE = 1600
    }

    /**
     * Truncates toward zero. For example, 84 at density 2.75 gives 231 pixels.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    private inner class Row(val type: String) {
        val check = CheckBox(activity).apply { text = label(type) }
        val kw = number(R.string.cf_kw, decimal = true)
        val count = number(R.string.cf_count, decimal = false)
        val view = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(check, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(kw, LinearLayout.LayoutParams(dp(84), LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(count, LinearLayout.LayoutParams(dp(72), LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // Rows start disabled. Unchecking keeps the typed values, but json() ignores unchecked
        // rows.
        init {
            enable(false)
            check.setOnCheckedChangeListener { _, on -> enable(on) }
        }
        private fun enable(on: Boolean) { kw.isEnabled = on; count.isEnabled = on }
    }

    private val operator = EditText(activity).apply {
        setHint(R.string.cf_operator_hint); setSingleLine()
        setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO)
    }
    private val rows = TYPES.map { Row(it) }
    /**
     * Prepared JPEG bytes in the order they were added, matching the order of the thumbnails.
     */
    val photos = mutableListOf<ByteArray>()
    private val addPhoto = TextView(activity).apply {
        setText(R.string.cf_add_photo); textSize = 15f; gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(context, R.color.sign))
        setBackgroundResource(R.drawable.chip_bg)
        setOnClickListener { onAddPhoto() }
    }
    private val thumbs = LinearLayout(activity)

    /**
     * Starts GONE, so it stays invisible until its visibility is changed elsewhere.
     */
    val view = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL; visibility = View.GONE; setPadding(0, dp(12), 0, 0)
        addView(TextView(context).apply {
            setText(R.string.cf_title); textSize = 16f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.ink))
        })
        addView(operator)
        addView(TextView(context).apply {
            setText(R.string.cf_connectors); textSize = 12f
            setTextColor(ContextCompat.getColor(context, R.color.muted))
            setPadding(0, dp(8), 0, 0)
        })
        rows.forEach { addView(it.view) }
        addView(addPhoto, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(10) })
        thumbs.setPadding(0, dp(8), 0, 0)
        addView(thumbs)
        addView(TextView(context).apply {
            setText(R.string.cf_photo_hint); textSize = 12f
            setTextColor(ContextCompat.getColor(context, R.color.muted))
        })
    }

    private fun number(hint: Int, decimal: Boolean) = EditText(activity).apply {
        setHint(hint); setSingleLine()
        // Only the kW field accepts a decimal point. Count accepts whole numbers only.
        inputType = InputType.TYPE_CLASS_NUMBER or if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0
        setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO)
    }

    /** The charger metadata, or the string resource of the error to show inline. */
    fun json(): Pair<JSONObject?, Int?> {
        val picked = rows.filter { it.check.isChecked }
        val connectors = JSONArray()
        picked.forEach {
            val o = JSONObject().put("type", it.type)
            // Whole values are stored as integers: "22" gives 22 and "7.4" gives 7.4. Empty or
            // unparseable text leaves "kw" out.
            it.kw.text.toString().toDoubleOrNull()?.let { kw ->
                o.put("kw", if (kw % 1.0 == 0.0) kw.toInt() else kw)
            }
            it.count.text.toString().toIntOrNull()?.let { n -> o.put("count", n) }
            connectors.put(o)
        }
        // A checked row with both fields empty still counts as a connector.
        if (connectors.length() == 0) return null to R.string.cf_need_connector
        // The operator is trimmed and may be an empty string.
        return JSONObject().put("operator", operator.text.toString().trim())
            .put("connectors", connectors) to null
    }

    fun addPhoto(uri: Uri) {
        // At the cap, or when prepare throws for any reason, the call returns without adding
        // anything or giving feedback.
        if (photos.size >= MAX_PHOTOS) return
        val bytes = runCatching { prepare(uri) }.getOrNull() ?: return
        photos += bytes
        thumbs.addView(ImageView(activity).apply {
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            scaleType = ImageView.ScaleType.CENTER_CROP
        }, LinearLayout.LayoutParams(dp(72), dp(72)).apply { marginEnd = dp(8) })
        // The button is disabled and dimmed once the cap is reached.
        addPhoto.isEnabled = photos.size < MAX_PHOTOS
        addPhoto.alpha = if (photos.size < MAX_PHOTOS) 1f else 0.4f
    }

    /** Downscale to MAX_SIDE, apply EXIF rotation, JPEG quality 85. */
    private fun prepare(uri: Uri): ByteArray {
        val cr = activity.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the dimensions. Each later decode opens a new stream because
        // a read consumes the stream.
        cr.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Picks the largest power of two that keeps the decoded longer side at or above MAX_SIDE.
        // For 5000 px: 5000/2=2500 ≥ 1600 gives 2, and 5000/4=1250 stops the loop, so sample=2 and
        // the decode is about 2500 px.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val src = cr.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })!!
        }
        val deg = cr.openInputStream(uri)!!.use {
            when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
                // Mirrored and transposed orientations fall to 0, so only pure rotations are
                // applied.
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }
        // Based on the decoded size: 2500 px gives a scale of 0.64 and a result of 1600 px.
        // Because of min(1f, …), a 1000 px image is never enlarged.
        val scale = MAX_SIDE.toFloat() / max(src.width, src.height)
        val m = Matrix().apply { postRotate(deg); postScale(min(1f, scale), min(1f, scale)) }
        val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        return ByteArrayOutputStream().use {
            // Stored at JPEG quality 85 whatever the source format was.
            out.compress(Bitmap.CompressFormat.JPEG, 85, it)
            it.toByteArray()
        }
    }
}
