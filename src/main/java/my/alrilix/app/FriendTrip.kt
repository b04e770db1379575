package my.alrilix.app

// A friend's shared trip: destination, live/arrived flags and an optional position, ETA and
// remaining distance.
data class FriendTrip(
    val destName: String,
    val to: LonLat,
    val live: Boolean,
    val arrived: Boolean,
    val pos: LonLat?,
    val etaInS: Long?,
    val remainingM: Long?,
)
