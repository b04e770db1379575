package my.alrilix.app

import androidx.appcompat.app.AlertDialog

/** Fetch the latest build and, if it is newer, offer it. In-app builds may download it
 *  first and offer to install; store builds point at the store.
 *  A failed check only tells the user when they asked for it.
 *
 *  [manual] = the user asked: failures and "no update" are reported, the offer is shown
 *  regardless of navigation or earlier snoozes, and nothing is downloaded beforehand.
 */
internal suspend fun runUpdateCheck(activity: MainActivity, manual: Boolean) {
    // A thrown error counts as no answer, the same as null.
    val latest = runCatching { activity.api.latestApp() }.getOrNull()
    if (latest == null) {
        if (manual) activity.showNotice(activity.getString(R.string.update_failed))
        return
    }
    if (!Updates.isNewer(latest)) {
        if (manual) activity.showNotice(activity.getString(R.string.update_none, "0.2.27"))
        return
    }
    // Play installs never self-update; an empty apk also falls back to opening the store.
    val inApp = !Updates.fromPlay(activity) && latest.apk.isNotEmpty()
    // An automatic check downloads the build on Wi-Fi unless it is already downloaded.
    if (inApp && !manual && SelfUpdate.readyCode(activity) != latest.code
        && SelfUpdate.onWifi(activity)
    ) SelfUpdate.download(activity, latest)
    // The download suspends, so the activity may be finishing by now.
    if (activity.isFinishing) return
    // A manual check always offers; the background one only when not navigating and
    // Updates.offer allows it.
    if (activity.updateShown?.isShowing == true) return
    if (!manual && (activity.inNav || !Updates.offer(activity, latest))) return
    // Read again after the possible download, so a finished one shows the install text.
    val ready = inApp && SelfUpdate.readyCode(activity) == latest.code
    activity.updateShown = AlertDialog.Builder(activity)
        .setTitle(activity.getString(if (ready) R.string.update_ready_title else R.string.update_title, latest.name))
        .setMessage(
            if (ready) activity.getString(R.string.update_ready_text)
            else activity.getString(R.string.update_text, "0.2.27"),
        )
        .setPositiveButton(if (ready) R.string.update_install else R.string.update_go) { _, _ ->
            if (inApp) activity.updateInApp(latest) else Updates.open(activity, latest)
        }
        .setNegativeButton(R.string.update_later) { _, _ -> Updates.later(activity, latest) }
        .show()
}
