/*
 * Draws a circular gauge anchored to the view's bottom-left corner, sized to leave room for a
 * limit badge at the top-right. Callers push readings through set, and onDraw reads only the
 * stored kmh, limit and over fields. The shared Paint objects are recoloured and resized for each
 * element during a draw, so draw order decides the colour and size each call uses.
 */
package my.alrilix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

// A speedometer face drawn on a canvas: rim, ticks that switch to warning colours when over
// the limit, speed with its unit, and a limit badge.
class Speedometer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val dp = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2.4f * dp; strokeCap = Paint.Cap.ROUND }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private var kmh = 0
    private var limit: Int? = null
    private var over = false
    private var unit = "km/h"

    /**
     * Skips invalidate when all three values match the last call, so repeated identical readings
     * cause no redraw.
     */
    fun set(kmh: Int, limit: Int?, over: Boolean) {
        if (kmh == this.kmh && limit == this.limit && over == this.over) return
        this.kmh = kmh; this.limit = limit; this.over = over
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val reserve = 34 * dp // badge diameter; part of it is kept free around the dial
        // Radius is half the smaller of width and height after taking 45% of the badge diameter
        // off each; with dp 1 and a 200×200 view, r is (200 − 15.3) / 2 ≈ 92.35.
        val r = minOf(width.toFloat() - reserve * 0.45f, height - reserve * 0.45f) / 2f
        // Places the dial flush with the left and bottom edges.
        val cx = r
        val cy = height - r

        fill.color = 0xFF27333A.toInt(); canvas.drawCircle(cx, cy, r, fill)
        fill.color = 0xFF3A4850.toInt(); canvas.drawCircle(cx, cy, r - 3 * dp, fill)

        // 270° dial from 7:30 round to 4:30.
        val ticks = 32
        for (i in 0 until ticks) {
            val a = Math.toRadians(135.0 + 270.0 * i / (ticks - 1))
            val r1 = r - 6 * dp; val r2 = r - 10 * dp
            tick.color = when {
                // When over, ticks 0–20 take the first warning colour and ticks 21–31 the second.
                over && i < 21 -> 0xFFFF8A3D.toInt()
                over -> 0xFFFF5A47.toInt()
                else -> 0xFF8F9BA1.toInt()
            }
            canvas.drawLine(
                cx + (r1 * cos(a)).toFloat(), cy + (r1 * sin(a)).toFloat(),
                cx + (r2 * cos(a)).toFloat(), cy + (r2 * sin(a)).toFloat(), tick,
            )
        }

        text.color = if (over) 0xFFFF5A47.toInt() else 0xFFFFFFFF.toInt()
        text.textSize = r * 0.82f
        canvas.drawText("$kmh", cx, cy + r * 0.18f, text)
        text.textSize = r * 0.28f
        text.color = 0xFFE6ECEE.toInt()
        canvas.drawText(unit, cx, cy + r * 0.58f, text)

        // Limit as a badge in the top-right.
        limit?.let {
            val bx = cx + r * 0.78f
            val by = cy - r * 0.78f
            val br = reserve / 2f
            fill.color = 0xFFFFFFFF.toInt(); canvas.drawCircle(bx, by, br, fill)
            ring.color = 0xFFD32F2F.toInt(); ring.strokeWidth = br * 0.22f
            // Inset by half the stroke width so the red ring stays inside the white disc.
            canvas.drawOval(
                RectF(bx - br + ring.strokeWidth / 2, by - br + ring.strokeWidth / 2,
                    bx + br - ring.strokeWidth / 2, by + br - ring.strokeWidth / 2), ring,
            )
            text.color = 0xFF111111.toInt()
            // Three-digit limits get a smaller size so they fit the badge.
            text.textSize = br * if (it < 100) 0.95f else 0.82f
            canvas.drawText("$it", bx, by + text.textSize * 0.36f, text)
        }
    }
}
