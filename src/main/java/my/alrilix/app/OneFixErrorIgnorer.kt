package my.alrilix.app

/** A no-op cancellation handler used by oneFix. */
internal object OneFixErrorIgnorer : (Throwable) -> Unit {
    /**
     * Receives the cancellation cause and discards it; no cleanup runs.
     */
    override fun invoke(t: Throwable) { /* ignored */ }
}
