package my.alrilix.app

/** Reference to MainActivity.lang, read each time it is invoked. */
internal class LangRef(private val activity: MainActivity) : () -> String {
    /**
     * Reads the language on every call, so later changes are seen.
     */
    override fun invoke(): String = activity.lang()
}
