/*
 * Passes each NavSession.state value to renderNav, suspending while collection runs.
 */
package my.alrilix.app

internal suspend fun MainActivity.observeNavigation() {
    NavSession.state.collect { nav -> renderNav(nav) }
}
