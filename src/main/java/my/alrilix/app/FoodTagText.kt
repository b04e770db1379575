/*
 * Holds the fixed place-kind labels and tag keys for food and lodging places, and turns any tag
 * key into display text from string resources.
 */
package my.alrilix.app

import android.content.Context

object FoodTagText {
    /**
     * Place-kind labels, written in more than one language, that count as lodging; set membership
     * needs an exact, case-sensitive match.
     */
    val STAY_LABELS = setOf(
        "酒店", "Hotel",
        "汽车旅馆", "Motel",
        "旅舍", "Asrama",
        "Hostel", "民宿", "Rumah tumpangan", "Guest house",
    )

    /**
     * Place-kind labels that count as food places, matched the same exact way as STAY_LABELS.
     */
    val FOOD_LABELS = setOf(
        "餐厅", "Restoran", "Restaurant",
        "咖啡店", "Kafe", "Cafe", "Kedai kopi",
        "快餐", "Makanan segera", "Fast food",
        "美食中心", "Medan selera", "Food court",
    )

    /**
     * Food tag keys in display order; each has its own case in label.
     */
    val TAGS = listOf(
        "halal",
        "pork_free",
        "vegetarian",
        "chinese",
        "indian",
        "nyonya",
        "borneo",
        "thai",
        "western",
        "japanese",
        "korean",
        "seafood",
    )

    /**
     * Lodging tag keys; each also maps to its own string in label.
     */
    val STAY_TAGS = listOf(
        "homestay",
        "budget",
        "star3",
        "star4",
        "star5",
    )

    /**
     * Resolves a tag key to text through the context's resources; "malay" shares the halal string,
     * and any unknown key falls back to the filter_all string rather than failing.
     */
    fun label(c: Context, tag: String) = c.getString(
        when (tag) {
            "homestay" -> R.string.st_homestay
            "budget" -> R.string.st_budget
            "star3" -> R.string.st_star3
            "star4" -> R.string.st_star4
            "star5" -> R.string.st_star5
            "halal", "malay" -> R.string.ft_halal
            "pork_free" -> R.string.ft_pork_free
            "vegetarian" -> R.string.ft_vegetarian
            "chinese" -> R.string.ft_chinese
            "indian" -> R.string.ft_indian
            "nyonya" -> R.string.ft_nyonya
            "borneo" -> R.string.ft_borneo
            "thai" -> R.string.ft_thai
            "western" -> R.string.ft_western
            "japanese" -> R.string.ft_japanese
            "korean" -> R.string.ft_korean
            "seafood" -> R.string.ft_seafood
            else -> R.string.filter_all
        }
    )
}
