/*
 * Exposes activity.lang() as a function, read afresh on each call.
 */
package my.alrilix.app

class MainActivityLangFunction(private val activity: MainActivity) : () -> String {
    override fun invoke(): String {
        return activity.lang()
    }
}
