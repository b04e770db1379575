/*
 * Turns a maneuver type into a cached turn-arrow bitmap, or null for types with no glyph. bitmap
 * looks in the cache first. On a miss, shapeOf picks a shape and side, and draw strokes the shaft
 * on a 100-unit grid and fills a triangular head. Left arrows are the right drawing mirrored.
 * Entries are only ever added to the cache.
 */
package my.alrilix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/*
 * Draws a turn arrow for a maneuver type on a 100x100 canvas scaled to the
 * requested size: 5 shape classes, mirrored for the left side. Results are
 * cached per type, size and color.
 */
object ManeuverArrow {
    private val cache = HashMap<Triple<Int, Int, Int>, Bitmap?>()

    private enum class Shape { STRAIGHT, SLIGHT, TURN, SHARP, UTURN }

    // null -> no glyph
    private fun shapeOf(type: Int): Pair<Shape, Boolean>? = when (type) {
        // Types 4, 5 and 6 match Maneuver's arrival types; these and 26–29 get no glyph.
        4, 5, 6, 26, 27, 28, 29 -> null
        // The Boolean is the right side: true draws as is, and false is mirrored in draw.
        9, 18, 20, 23, 37 -> Shape.SLIGHT to true
        10 -> Shape.TURN to true
        11 -> Shape.SHARP to true
        12 -> Shape.UTURN to true
        13 -> Shape.UTURN to false
        14 -> Shape.SHARP to false
        15 -> Shape.TURN to false
        16, 19, 21, 24, 38 -> Shape.SLIGHT to false
        else -> Shape.STRAIGHT to true
    }

    /**
     * getOrPut treats a stored null as absent, so glyph-less types are re-evaluated on each call.
     */
    fun bitmap(type: Int, sizePx: Int, color: Int): Bitmap? =
        cache.getOrPut(Triple(type, sizePx, color)) {
            shapeOf(type)?.let { (shape, right) -> draw(shape, right, sizePx, color) }
        }

    private fun draw(shape: Shape, right: Boolean, size: Int, color: Int): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // Lets every coordinate below use a 0–100 grid; size 64 gives a factor of 0.64.
        c.scale(size / 100f, size / 100f)
        // Flipping about x=50 turns each right-hand path into its left counterpart.
        if (!right) c.scale(-1f, 1f, 50f, 50f)
        val path = Path()
        // Each branch adds the shaft to path, ending at the tail point, and yields the head's tip
        // and tail.
        val (tipX, tipY, tailX, tailY) = when (shape) {
            Shape.STRAIGHT -> floatArrayOf(50f, 8f, 50f, 30f).also {
                path.moveTo(50f, 94f)
                path.lineTo(50f, 30f)
            }
            Shape.SLIGHT -> floatArrayOf(82f, 18f, 66f, 36f).also {
                path.moveTo(42f, 94f)
                path.lineTo(42f, 62f)
                path.lineTo(66f, 36f)
            }
            Shape.TURN -> floatArrayOf(92f, 42f, 68f, 42f).also {
                path.moveTo(34f, 94f)
                path.lineTo(34f, 52f)
                path.quadTo(34f, 42f, 44f, 42f)
                path.lineTo(68f, 42f)
            }
            Shape.SHARP -> floatArrayOf(78f, 78f, 62f, 62f).also {
                path.moveTo(30f, 94f)
                path.lineTo(30f, 30f)
                path.lineTo(62f, 62f)
            }
            Shape.UTURN -> floatArrayOf(70f, 84f, 70f, 60f).also {
                path.moveTo(32f, 94f)
                path.lineTo(32f, 42f)
                path.quadTo(32f, 18f, 52f, 18f)
                path.quadTo(70f, 18f, 70f, 42f)
                path.lineTo(70f, 60f)
            }
        }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        p.style = Paint.Style.STROKE
        p.strokeWidth = 13f
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        c.drawPath(path, p)
        // Canvas y grows downward, so for STRAIGHT, atan2(-22, 0) gives -π/2, pointing up.
        val angle = Math.atan2((tipY - tailY).toDouble(), (tipX - tailX).toDouble()).toFloat()
        // Arrowhead: tip plus two points either side of the tail, perpendicular to the direction.
        val head = Path().apply {
            moveTo(tipX, tipY)
            // For STRAIGHT, the base corners land at (67,30) and (33,30), a 34-unit base.
            lineTo(
                tailX + Math.cos((angle + 1.5707964f).toDouble()).toFloat() * 17f,
                tailY + Math.sin((angle + 1.5707964f).toDouble()).toFloat() * 17f,
            )
            lineTo(
                tailX + Math.cos((angle - 1.5707964f).toDouble()).toFloat() * 17f,
                tailY + Math.sin((angle - 1.5707964f).toDouble()).toFloat() * 17f,
            )
            close()
        }
        p.style = Paint.Style.FILL
        c.drawPath(head, p)
        return bmp
    }
}
