package my.alrilix.app

/** One sponsored card: the brand, its offer text and its branches. [logo] and [link] are
 *  optional; `null` means the card has none. */
data class AdCard(
    val campaignId: Long,
    val brand: String,
    val brandName: String,
    val short: String,
    val color: Int,
    val logo: String?,
    val category: String,
    val title: String,
    val body: String,
    val branches: List<AdBranch>,
    val link: String? = null,
)
