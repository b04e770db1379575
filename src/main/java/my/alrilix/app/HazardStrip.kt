package my.alrilix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/**
 * A thin line from the start to the destination, filled up to the current progress,
 * with icons drawn above it for the marks that are still ahead.
 */
class HazardStrip @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

  private var done = 0f
  private var marks: List<Pair<Float, Bitmap>> = emptyList()   // progress along the strip -> icon
  private val dp = resources.displayMetrics.density
  private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    strokeWidth = 6 * dp
    strokeCap = Paint.Cap.ROUND
  }
  private val dot = Paint(Paint.ANTI_ALIAS_FLAG)

  fun set(done: Float, marks: List<Pair<Float, Bitmap>>) {
    // Clamped so the fill and the progress dot never leave the track between the two end pads.
    this.done = done.coerceIn(0f, 1f)
    this.marks = marks
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    val pad = 14 * dp
    val y = height - 12 * dp
    val right = width - pad

    // The grey track is drawn first so the coloured progress line paints over it.
    line.color = 0xFFD8E1DC.toInt()
    canvas.drawLine(pad, y, right, y, line)
    line.color = ContextCompat.getColor(context, R.color.route)
    canvas.drawLine(pad, y, pad + done * (right - pad), y, line)

    dot.color = ContextCompat.getColor(context, R.color.route)
    canvas.drawCircle(pad + done * (right - pad), y, 7f * dp, dot)
    dot.color = ContextCompat.getColor(context, R.color.error)
    // The destination dot is drawn after the progress dot, so it stays on top when done is 1.
    canvas.drawCircle(right, y, 7f * dp, dot)

    marks.forEach { (frac, bmp) ->
      if (frac < done) return@forEach   // already behind you
      val x = pad + frac * (right - pad)
      // The icon is centred on its point, with its bottom edge 10 dp above the line.
      canvas.drawBitmap(bmp, x - bmp.width / 2f, y - 10 * dp - bmp.height, null)
    }
  }
}
