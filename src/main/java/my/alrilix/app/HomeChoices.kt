package my.alrilix.app

/** The address options offered for a location. */
data class HomeChoices(
  val state: String?,
  val states: List<String>,
  val streets: List<String>,
  val tamans: List<String>,
  val postcode: String?,
  val plusCode: String,
  val footprintId: String?,
  val onRoof: Boolean = false,
)
