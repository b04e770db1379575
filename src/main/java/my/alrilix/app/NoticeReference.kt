package my.alrilix.app

/** Reference to [HomeSetupActivity.notice]: passes a message on to the
 * activity's notice.
 */
class NoticeReference(private val activity: HomeSetupActivity) : (String) -> Unit {
    /**
     * Each call is forwarded to the activity at the moment it happens.
     */
    override fun invoke(message: String) = activity.notice(message)
}
