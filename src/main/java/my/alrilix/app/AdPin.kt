package my.alrilix.app

/** A map pin for one specific branch of a sponsored campaign, identified by [campaignId]. */
data class AdPin(
    val campaignId: Long,
    val brand: String,
    val brandName: String,
    val short: String,
    val color: Int,
    val name: String,
    val ref: String,
    val grp: String,
    val at: LonLat,
    /** The brand's logo, if any. */
    val logo: String? = null,
)
