package my.alrilix.app

/** Reference to [HomeSetupActivity.lang]: asks the activity for its language
 * each time it is invoked.
 */
class LangReference(private val activity: HomeSetupActivity) : () -> String {
    /**
     * The activity is asked on every call, so a later language change is picked up.
     */
    override fun invoke(): String = activity.lang()
}
