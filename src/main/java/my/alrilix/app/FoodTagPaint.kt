/*
 * Wraps paintFoodTag as a function object that repaints one chip from the live picked set.
 */
package my.alrilix.app

import android.widget.TextView

internal class FoodTagPaint(private val view: TextView, private val picked: Set<String>, private val tag: String, private val contribute: Contribute) : () -> Unit {
    override fun invoke() = Contribute.paintFoodTag(view, picked, tag, contribute)
}
