package my.alrilix.app

/** What users told us about one place. */
data class FoodTags(
    /** Tag keys for the place. */
    val tags: List<String>,
    /** Dishes named for the place. */
    val dishes: List<String>,
    /** Votes each tag has had. */
    val counts: Map<String, Int>,
    /** The tags I picked. */
    val mine: List<String>,
    val myDish: String?,
    val agree: Int,
)
