/*
 * Builds and shows a bottom-anchored dialog for one map point. The whole view tree is made in
 * code. `show` keeps the dialog and the coordinate line in fields, so `setPlace` can later swap
 * that text while the sheet is open. Every action button closes the dialog before calling its
 * callback. A tap outside the sheet or a downward swipe also dismisses it.
 */
package my.alrilix.app

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Bottom sheet for one point on the map: its title and coordinates, a share button, a go button and,
 * when [onAdd] is given, a button to add a point there.
 */
class PointSheet(
    private val activity: AppCompatActivity,
    private val title: String,
    private val at: LonLat,
    private val onShare: () -> Unit,
    private val onGo: () -> Unit,
    private val onAdd: (() -> Unit)? = null,
) {
    /**
     * Assigned by `show`. Until then, and after dismissal, `isShowing` is not true, so `setPlace`
     * does nothing.
     */
    private var dialog: AppCompatDialog? = null
    /** The coordinate readout; [setPlace] replaces it with a place line. */
    private var place: TextView? = null

    /**
     * Shows [line] in place of the coordinates while the sheet is open. Blank lines are ignored, as is any call
     * once the sheet is no longer showing.
     */
    fun setPlace(line: String?) {
        if (line.isNullOrBlank()) return
        if (dialog?.isShowing != true) return
        place?.text = line
    }

    /**
     * Scales by screen density and truncates. For example, 20 dp at density 2.625 is 52.5, which
     * becomes 52 px.
     */
    private fun dp(n: Int) = (n * activity.resources.displayMetrics.density).toInt()
    private fun color(id: Int) = ContextCompat.getColor(activity, id)

    /**
     * Callers pass a radius of 999 to get pill-shaped ends, because `GradientDrawable` caps the
     * corner radius at half the shorter side. When `stroke` is given, it draws a 1 dp outline in
     * that colour.
     */
    private fun rounded(fill: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
        stroke?.let { setStroke(dp(1), it) }
    }

    fun show(): PointSheet {
        // Stored right away so later `setPlace` calls can check whether this dialog is showing.
        val d = AppCompatDialog(activity).also { dialog = it }
        val sheet = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(10), dp(20), dp(20))
            background = GradientDrawable().apply {
                setColor(color(R.color.surface))
                val r = dp(24).toFloat()
                // Eight values as x/y pairs for top-left, top-right, bottom-right and bottom-left.
                // Only the top corners are rounded, since the bottom edge sits on the screen edge.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            }
        }

        // A 40 by 4 dp drag handle centred above the content.
        sheet.addView(View(activity).apply {
            background = rounded(0xFFD8E1DC.toInt(), 2)
            layoutParams = LinearLayout.LayoutParams(dp(40), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(16)
            }
        })

        sheet.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.destination_pin)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dp(10), dp(8), dp(10), dp(8))
                background = rounded(color(R.color.bg), 999)
                layoutParams = LinearLayout.LayoutParams(dp(56), dp(56)).apply { marginEnd = dp(14) }
            })
            // A width of 0 with weight 1 gives this text column all the row width left after the
            // 56 dp icon and its 14 dp margin.
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(activity).apply {
                    text = title
                    textSize = 19f
                    maxLines = 2
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(color(R.color.ink))
                })
                // Shows the coordinates until setPlace replaces them.
                addView(TextView(activity).apply {
                    // `Locale.US` keeps a dot as the decimal separator on every device locale.
                    // Latitude comes first, so (lat 3.139, lon 101.6869) reads "3.13900,
                    // 101.68690".
                    text = "%.5f, %.5f".format(Locale.US, at.lat, at.lon)
                    textSize = 14f
                    maxLines = 2
                    setTextColor(color(R.color.muted))
                    setPadding(0, dp(2), 0, 0)
                }.also { place = it })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })

        sheet.addView(LinearLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(20) }
            // The sheet is dismissed before the callback runs, so whatever the callback opens
            // appears with the sheet already gone.
            addView(button(activity.getString(R.string.share), filled = false, icon = R.drawable.ic_share) {
                d.dismiss()
                onShare()
            }, LinearLayout.LayoutParams(0, dp(54), 1f).apply { marginEnd = dp(10) })
            // Weights of 1 and 1.3 split the row after the 10 dp margin. This button gets 1.3/2.3,
            // about 57%, of that width.
            addView(button(activity.getString(R.string.map_point_go), filled = true) {
                d.dismiss()
                onGo()
            }, LinearLayout.LayoutParams(0, dp(54), 1.3f))
        })

        // Only offered when the caller can add a point.
        onAdd?.let { add ->
            sheet.addView(TextView(activity).apply {
                text = activity.getString(R.string.add_here)
                textSize = 15f
                gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(color(R.color.sign))
                setBackgroundResource(R.drawable.btn_outlined)
                setOnClickListener {
                    d.dismiss()
                    add()
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)).apply { topMargin = dp(10) })
        }

        sheet.addView(TextView(activity).apply {
            text = activity.getString(R.string.share_opens_app)
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(color(R.color.muted))
            setPadding(0, dp(12), 0, 0)
        })

        // Swipe down to dismiss.
        var downY = 0f
        // The listener returns true, so the sheet keeps the whole gesture. Touches on the
        // clickable buttons are taken by their own handlers instead. The sheet dismisses only when
        // the finger lifts more than 60 dp below where it went down. Upward or shorter drags are
        // ignored.
        sheet.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> downY = e.rawY
                MotionEvent.ACTION_UP -> if (e.rawY - downY > dp(60)) d.dismiss()
            }
            true
        }

        d.setContentView(sheet)
        d.setCanceledOnTouchOutside(true)
        d.window?.apply {
            // A transparent window background leaves only the rounded sheet visible. Bottom
            // gravity and full width anchor it to the screen's lower edge.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(android.R.style.Animation_InputMethod)
            setDimAmount(0.35f)
        }
        d.show()
        // Returned so the caller can hold the sheet and call `setPlace` later.
        return this
    }

    /**
     * A filled button uses `sign` as its background with `sign_ink` text. An outlined button uses
     * `surface` with a `sign` stroke and `sign` text.
     */
    private fun button(label: String, filled: Boolean, icon: Int? = null, onClick: () -> Unit) = TextView(activity).apply {
        text = label
        textSize = 16f
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        val c = color(if (filled) R.color.sign_ink else R.color.sign)
        setTextColor(c)
        background = if (filled) rounded(color(R.color.sign), 999)
        else rounded(color(R.color.surface), 999, color(R.color.sign))
        icon?.let { id ->
            ContextCompat.getDrawable(activity, id)?.mutate()?.let { drawable ->
                drawable.setTint(c)
                drawable.setBounds(0, 0, dp(20), dp(20))
                setCompoundDrawablesRelative(drawable, null, null, null)
                compoundDrawablePadding = dp(8)
                setPadding(dp(18), 0, dp(18), 0)
            }
        }
        setOnClickListener { onClick() }
    }
}
