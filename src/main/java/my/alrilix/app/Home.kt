package my.alrilix.app

/** A saved home address with its location. */
data class Home(
  val state: String,
  val taman: String?,
  val street: String,
  val number: String,
  val postcode: String?,
  val at: LonLat,
  val level: String,
  val plusCode: String,
) {
  /**
   * For number "12" and street "Jalan Mawar" this gives "12, Jalan Mawar".
   */
  val label get() = "$number, $street"
}
