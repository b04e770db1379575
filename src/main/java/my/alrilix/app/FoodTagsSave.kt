/*
 * Sends the picked tags, kept in the order of all, with the dish text, which is empty when dish is
 * null.
 */
package my.alrilix.app

import android.widget.EditText

internal class FoodTagsSave(private val contribute: Contribute, private val ref: String, private val all: List<String>, private val dish: EditText?, private val picked: Set<String>) : suspend (String) -> FoodTags {
    override suspend fun invoke(token: String): FoodTags =
        contribute.api.setFoodTags(token, ref, all.filter { it in picked }, dish?.text?.toString().orEmpty())
}
