/*
 * Same forwarding as ShowNoticeRefOne: each invoked string goes to showNotice on the activity.
 */
package my.alrilix.app

/** Second reference to MainActivity.showNotice. */
internal class ShowNoticeRefTwo(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(msg: String) = activity.showNotice(msg)
}
