package my.alrilix.app

/** [ahead] null = no camera ahead. [say] null = nothing to speak.
 * [beep] = play a cue tone. */
data class CameraUpdate(val ahead: CameraAhead?, val say: String?, val beep: Boolean)
