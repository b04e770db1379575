package my.alrilix.app

/** Postcode, city, state and street names used to pre-fill a form. */
data class Prefill(
    val postcode: String?,
    val city: String?,
    val state: String?,
    val streets: List<String>,
)
