/*
 * Builds and shows a bottom-anchored dialog that shares one piece of text, either by copying it or
 * by sending it to an app. show() assembles the views. apps() asks the package manager which
 * activities accept the same ACTION_SEND intent that send() builds. Each app tile writes its
 * package under KEY_LAST before launching, so the next apps() call sorts that app first. more()
 * opens the system chooser and serves as the fallback whenever a direct launch throws.
 */
package my.alrilix.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat

/**
 * Bottom sheet for sharing a piece of text: a header with title and optional
 * subtitle, a copy tile, a row of apps that take plain text, and a link to
 * the system chooser.
 */
class ShareSheet(
    private val activity: AppCompatActivity,
    private val text: String,
    private val title: String,
    private val subtitle: String?,
) {
    /**
     * Each call builds a new dialog and view tree, so the tile click handlers below dismiss the
     * dialog that belongs to that call.
     */
    fun show() {
        val dialog = AppCompatDialog(activity)
        val sheet = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(10), 0, dp(16))
            background = GradientDrawable().apply {
                setColor(color(R.color.surface))
                val r = dp(24).toFloat()
                // cornerRadii takes x/y pairs for the top-left, top-right, bottom-right and
                // bottom-left corners, so only the top corners are rounded and the sheet sits
                // flush against the bottom edge.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            }
        }
        // Drag handle of 40 by 4 dp; its 2 dp radius is half the height, which gives fully rounded
        // ends.
        sheet.addView(View(activity).apply {
            background = rounded(0xffd8e1dc.toInt(), 2)
        }, LinearLayout.LayoutParams(dp(40), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(18)
        })

        // Header: pin icon with a share badge, then title and optional subtitle.
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), 0, dp(20), dp(18))
        }
        val hero = FrameLayout(activity).apply {
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.destination_pin)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dp(14), dp(12), dp(14), dp(12))
                // The 999 dp radius is far beyond half the 64 dp size, so GradientDrawable draws
                // the background as a circle.
                background = rounded(color(R.color.bg), 999)
            }, FrameLayout.LayoutParams(dp(64), dp(64)))
            addView(ImageView(activity).apply {
                // mutate() gives this drawable its own state, so the white tint does not change
                // other users of the same resource.
                setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_share)?.mutate()?.apply {
                    setTint(0xffffffff.toInt())
                })
                setPadding(dp(5), dp(5), dp(5), dp(5))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color(R.color.sign))
                    // The stroke in the surface colour draws a ring that separates the badge from
                    // the pin behind it.
                    setStroke(dp(2), color(R.color.surface))
                }
            }, FrameLayout.LayoutParams(dp(26), dp(26),
                Gravity.TOP or Gravity.END))
        }
        // The 68 dp frame holds the 64 dp pin, and the 26 dp badge is pinned to the top end, where
        // it overlaps the pin's corner.
        header.addView(hero, LinearLayout.LayoutParams(dp(68), dp(68)).apply {
            marginEnd = dp(16)
        })
        header.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply {
                text = title
                textSize = 22f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(color(R.color.ink))
            })
            subtitle?.let {
                addView(TextView(activity).apply {
                    text = it
                    textSize = 15f
                    setTextColor(color(R.color.muted))
                    setPadding(0, dp(3), 0, 0)
                })
            }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        sheet.addView(header)

        val row = LinearLayout(activity).apply {
            setPadding(dp(12), 0, dp(12), 0)
        }
        // The copy tile always comes first, ahead of every app tile; buttonish adds padding and a
        // rounded background behind its icon.
        row.addView(tile(
            ContextCompat.getDrawable(activity, R.drawable.ic_share)?.mutate()?.apply {
                setTint(color(R.color.sign))
            },
            activity.getString(R.string.share_copy), buttonish = true,
        ) {
            // If getSystemService returns null, the safe call skips writing the clipboard, but the
            // toast and dismiss still run.
            activity.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("Makan Angin", text))
            Toast.makeText(activity, R.string.share_copied, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        })
        apps().forEach { app ->
            row.addView(tile(
                app.loadIcon(activity.packageManager),
                app.loadLabel(activity.packageManager).toString(),
            ) {
                // The package is stored before the launch is attempted, so it is still remembered
                // if the launch fails; apply() writes in the background.
                prefs().edit().putString(KEY_LAST, app.activityInfo.packageName).apply()
                dialog.dismiss()
                // The send intent is made explicit with the chosen package and activity; if
                // startActivity throws, the same text goes to the system chooser.
                runCatching {
                    activity.startActivity(send().setComponent(
                        ComponentName(app.activityInfo.packageName, app.activityInfo.name)))
                }.onFailure { more() }
            })
        }
        // The row holds the copy tile plus at most 10 app tiles, and scrolls sideways when they do
        // not fit.
        sheet.addView(HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        })

        sheet.addView(TextView(activity).apply {
            text = activity.getString(R.string.share_more)
            textSize = 16f
            gravity = Gravity.CENTER
            paint.isUnderlineText = true
            setTextColor(color(R.color.muted))
            setPadding(0, dp(14), 0, dp(6))
            setOnClickListener { dialog.dismiss(); more() }
        })

        // Swipe down to dismiss, as a sheet should.
        var downY = 0f
        // Returning true consumes every touch on the sheet's own area. Only the raw Y positions at
        // down and up are compared. At density 1, a down at 500 and an up at 580 gives 80 > 60, so
        // the dialog is dismissed.
        sheet.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> downY = e.rawY
                MotionEvent.ACTION_UP -> if (e.rawY - downY > dp(60)) dialog.dismiss()
            }
            true
        }

        // The window is set up after the content: the transparent background lets the sheet's
        // rounded top corners show, and the bottom gravity with full width anchors it as a sheet.
        dialog.setContentView(sheet)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(
                Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            // The system input-method animation makes the sheet slide in from the bottom.
            setWindowAnimations(android.R.style.Animation_InputMethod)
            setDimAmount(0.35f)
        }
        dialog.show()
    }

    /**
     * The chooser wraps the same send intent, so it offers the same text.
     */
    private fun more() = activity.startActivity(
        Intent.createChooser(send(), activity.getString(R.string.share_pick)))

    /**
     * Both the app query and the launch use this intent, so the listed apps are the ones that can
     * receive it.
     */
    private fun send() = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }

    /**
     * The only key read or written here is KEY_LAST.
     */
    private fun prefs() = activity.getSharedPreferences("share", Context.MODE_PRIVATE)

    /** Apps that take plain text, without this app and [LEFT_OUT]; last used first, at most 10. */
    private fun apps(): List<ResolveInfo> {
        val pm = activity.packageManager
        val last = prefs().getString(KEY_LAST, null)
        // A failing query yields an empty list, which leaves just the copy tile. distinctBy keeps
        // the first activity for each package, and that activity is the one launched. The sort
        // ranks the last-used package first, then by PREFERRED index, then by lowercase label. A
        // last-used app at PREFERRED index 5 therefore precedes index 0. The cap of 10 is applied
        // after sorting.
        return runCatching { pm.queryIntentActivities(send(), PackageManager.MATCH_DEFAULT_ONLY) }
            .getOrDefault(emptyList())
            .filter { it.activityInfo.packageName != activity.packageName }
            .filterNot { it.activityInfo.packageName in LEFT_OUT }
            .distinctBy { it.activityInfo.packageName }
            .sortedWith(compareBy(
                { if (it.activityInfo.packageName == last) 0 else 1 },
                { order(it.activityInfo.packageName) },
                { it.loadLabel(pm).toString().lowercase() },
            ))
            .take(10)
    }

    /**
     * The whole vertical layout is the click target. The label is held at 72 dp wide and wraps to
     * two lines at most.
     */
    private fun tile(
        icon: Drawable?,
        label: String,
        buttonish: Boolean = false,
        onClick: () -> Unit,
    ) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(6), dp(4), dp(6), dp(4))
        addView(ImageView(activity).apply {
            setImageDrawable(icon)
            if (buttonish) {
                setPadding(dp(14), dp(14), dp(14), dp(14))
                background = rounded(color(R.color.surface), 16)
            }
        }, LinearLayout.LayoutParams(dp(56), dp(56)))
        addView(TextView(activity).apply {
            text = label
            textSize = 13f
            maxLines = 2
            gravity = Gravity.CENTER
            setTextColor(color(R.color.ink))
            setPadding(0, dp(6), 0, 0)
        }, LinearLayout.LayoutParams(dp(72), ViewGroup.LayoutParams.WRAP_CONTENT))
        isClickable = true
        // The system list selector supplies the pressed-state feedback.
        background = ContextCompat.getDrawable(activity, android.R.drawable.list_selector_background)
        setOnClickListener { onClick() }
    }

    /**
     * Converts to pixels and truncates. At density 2.75, dp(6) is 16.5, which becomes 16.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
    private fun color(id: Int) = ContextCompat.getColor(activity, id)

    /**
     * r is given in dp and converted to pixels for the corner radius.
     */
    private fun rounded(color: Int, r: Int) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(r).toFloat()
        }

    companion object {
        /**
         * Preference key for the package of the last app tapped.
         */
        private const val KEY_LAST = "last_app"

        /** Packages never offered in the sheet. */
        private val LEFT_OUT = setOf("com.waze", "com.google.android.apps.maps")

        /** Preferred order; unlisted apps sort after these. */
        private val PREFERRED = listOf(
            "com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger",
            "com.google.android.apps.messaging", "com.samsung.android.messaging",
            "com.facebook.orca", "com.tencent.mm", "jp.naver.line.android",
            "com.google.android.gm", "com.facebook.katana", "com.instagram.android",
        )

        /**
         * Returns the package's position in PREFERRED, or PREFERRED.size (11) when it is not
         * listed. For example, the second entry gives 1, so every listed package sorts before
         * every unlisted one.
         */
        fun order(pkg: String) =
            PREFERRED.indexOf(pkg).let { if (it < 0) PREFERRED.size else it }
    }
}
