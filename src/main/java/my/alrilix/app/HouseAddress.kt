package my.alrilix.app

/** An address: house number, street, and the postcode when known. */
data class HouseAddress(val house: String, val street: String, val postcode: String?)
