package my.alrilix.app

/** A no-op cancellation handler used when resuming with a location fix. */
internal object OneFixErrorIgnorerInner : (Throwable) -> Unit {
    /**
     * Receives the cancellation cause and discards it; no cleanup runs.
     */
    override fun invoke(t: Throwable) { /* ignored */ }
}
