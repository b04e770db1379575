/*
 * Builds and shows a drawer dialog each time show() is called, with a coloured header, a
 * scrollable list of titled groups of rows, and a footer button pinned below the list. Every view
 * and the dialog itself are created fresh on each call, so the constructor arguments are the only
 * state carried between calls. Row and footer clicks dismiss the dialog before running their
 * callback. The drawer's own touch listener closes it on a leftward drag.
 */
package my.alrilix.app

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import kotlin.math.min

/**
 * The side menu: a left-hand drawer dialog with a header, grouped rows and
 * an outlined footer action. Long-pressing the version line calls
 * [onVersionHold]; a leftward swipe closes the drawer.
 */
class MenuSheet(
    private val activity: AppCompatActivity,
    private val groups: List<Pair<String, List<Item>>>,
    private val footer: Item,
    private val onVersionHold: (() -> Unit)? = null,
) {
    /**
     * One menu entry. The icon is drawn as text inside a round badge. When state is non-null it
     * appears as a pill at the end of the row. onClick runs only after the dialog has been
     * dismissed.
     */
    data class Item(
        val icon: String,
        val label: String,
        val state: String? = null,
        val onClick: () -> Unit,
    )

    /**
     * Converts dp to whole pixels by multiplying by the screen density and truncating, so 24 dp at
     * density 2.75 gives 66 px.
     */
    private val dp = { v: Int -> (v * activity.resources.displayMetrics.density).toInt() }
    /**
     * Resolves a colour resource id through the activity context.
     */
    private val color = { id: Int -> ContextCompat.getColor(activity, id) }

    fun show() {
        val dialog = AppCompatDialog(activity)
        val drawer = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(color(R.color.surface))
                val r = dp(24).toFloat()
                // The radii come as x/y pairs in the order top-left, top-right, bottom-right,
                // bottom-left, so only the two right-hand corners are rounded.
                cornerRadii = floatArrayOf(0f, 0f, r, r, r, r, 0f, 0f)
            }
        }
        // Header: app name, tagline and version.
        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(44), dp(22), dp(20))
            background = GradientDrawable().apply {
                setColor(color(R.color.sign))
                // Only the header's top-right corner is rounded, which follows the drawer's own
                // top-right curve so the header colour stays inside it.
                cornerRadii = floatArrayOf(
                    0f, 0f, dp(24).toFloat(), dp(24).toFloat(), 0f, 0f, 0f, 0f,
                )
            }
        }
        header.addView(TextView(activity).apply {
            text = "Makan Angin"
            textSize = 24f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
        })
        header.addView(TextView(activity).apply {
            text = activity.getString(R.string.menu_tagline)
            textSize = 14f
            setTextColor(0xD9FFFFFF.toInt())
            setPadding(0, dp(2), 0, 0)
        })
        header.addView(TextView(activity).apply {
            text = "v0.2.27"  // which build this is
            // The long-press listener is attached only when a callback was given. Returning true
            // consumes the long press.
            if (onVersionHold != null) setOnLongClickListener {
                onVersionHold()
                true
            }
            textSize = 12f
            setTextColor(0xB3FFFFFF.toInt())
            setPadding(0, dp(8), 0, 0)
        })
        drawer.addView(header)

        val rows = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(6), dp(12), dp(12))
        }
        for ((title, items) in groups) {
            rows.addView(TextView(activity).apply {
                text = title
                textSize = 13f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(color(R.color.muted))
                setPadding(dp(10), dp(16), dp(10), dp(6))
            })
            for (item in items) {
                // Dismisses before running the item's action, so anything the action opens appears
                // with the drawer already closing.
                rows.addView(row(item) {
                    dialog.dismiss()
                    item.onClick()
                })
            }
        }
        val scroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(rows)
        }
        // Zero height with weight 1 lets the list take the leftover
        // space, which keeps the footer pinned at the bottom.
        drawer.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // Footer action, outlined.
        drawer.addView(
            TextView(activity).apply {
                text = "${footer.icon}  ${footer.label}"
                textSize = 15f
                gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(color(R.color.sign))
                setBackgroundResource(R.drawable.btn_outlined)
                setOnClickListener {
                    dialog.dismiss()
                    footer.onClick()
                }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)).apply { setMargins(dp(20), dp(8), dp(20), dp(24)) },
        )

        // Swipe left to close.
        var downX = 0f
        // Records the raw X position on touch down. On touch up it closes the dialog when the
        // finger has moved left by more than 60 dp. For example, at density 3 the threshold is 180
        // px, so a drag from x 600 to x 400 closes the drawer. Returning true for the down event
        // is what lets the matching up event reach this listener.
        drawer.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> downX = e.rawX
                MotionEvent.ACTION_UP -> {
                    if (downX - e.rawX > dp(60)) dialog.dismiss()
                }
            }
            true  // consume every gesture
        }

        dialog.setContentView(drawer)
        // Tapping the dimmed area outside the drawer also closes it.
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            // A transparent window background lets only the drawer's rounded background show, with
            // no rectangle visible behind its corners.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // START is relative to layout direction, so the drawer sits at the leading edge of the
            // screen and at the top.
            setGravity(Gravity.START or Gravity.TOP)
            val metrics = activity.resources.displayMetrics
            // 84% of the screen width, capped at 360 dp, full height. E.g. 1080 px at
            // density 3 gives min(907, 1080) = 907 px.
            setLayout(min((metrics.widthPixels * 0.84f).toInt(), dp(360)), LinearLayout.LayoutParams.MATCH_PARENT)
            setWindowAnimations(R.style.MenuSlide)
            setDimAmount(0.35f)
        }
        dialog.show()
    }

    /**
     * Builds one horizontal row: a 40 dp round icon badge, a label that takes the remaining width
     * (zero width with weight 1), and an optional state pill. The onClick passed in is the
     * dismiss-then-act wrapper from show(), not item.onClick itself.
     */
    private fun row(item: Item, onClick: () -> Unit): LinearLayout =
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(8), dp(10), dp(8))
            isClickable = true
            background = ContextCompat.getDrawable(activity, R.drawable.menu_row_bg)
            setOnClickListener { onClick() }
            addView(
                TextView(activity).apply {
                    text = item.icon
                    textSize = 18f
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(color(R.color.bg))
                    }
                },
                LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(14) },
            )
            addView(
                TextView(activity).apply {
                    text = item.label
                    textSize = 16f
                    maxLines = 2
                    setTextColor(color(R.color.ink))
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
            // The pill is added only when state is non-null. A 999 dp corner radius is larger than
            // half the pill's height, so its ends come out fully rounded.
            item.state?.let { st ->
                addView(
                    TextView(activity).apply {
                        text = st
                        textSize = 13f
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(color(R.color.sign))
                        setPadding(dp(10), dp(4), dp(10), dp(4))
                        background = GradientDrawable().apply {
                            cornerRadius = dp(999).toFloat()
                            setColor(0x1A0F6B4F)
                        }
                    },
                )
            }
        }
}
