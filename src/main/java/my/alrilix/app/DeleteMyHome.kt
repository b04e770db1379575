/*
 * Deletes the home on the server; on any ApiException it shows a notice and returns, leaving
 * saved.home set.
 */
package my.alrilix.app

internal suspend fun MainActivity.deleteMyHome() {
    try {
        contribute.asContributor { deleteHomeRequest(this, it) }
    } catch (e: ApiException) {
        showNotice(getString(if (e.code == "network") R.string.offline else R.string.home_err_other)); return
    }
    saved.home = null
    showNotice(getString(R.string.home_deleted))
}
