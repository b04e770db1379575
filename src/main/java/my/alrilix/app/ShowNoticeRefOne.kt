/*
 * Adapts an activity into a string callback forwarding each message to its showNotice.
 */
package my.alrilix.app

/** Reference to MainActivity.showNotice. */
internal class ShowNoticeRefOne(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(msg: String) = activity.showNotice(msg)
}
