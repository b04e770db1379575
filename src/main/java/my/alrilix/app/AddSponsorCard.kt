/*
 * Fetches one sponsor entry for ref and appends a divider plus a centred category-and-logo row to
 * the dialog's box. It then waits one second before recording a view. The row opens the ad's
 * branches or its link when tapped, and each tap is counted first.
 */
package my.alrilix.app

import android.app.Dialog
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

/**
 * Adds the sponsor card for the item's category to the dialog's box, and counts it as seen
 * once it has stayed on screen for a second.
 */
internal suspend fun addSponsorCardView(
    dialog: Dialog,
    activity: MainActivity,
    box: LinearLayout,
    ref: String,
) {
    // Any error thrown by the fetch, or a null result, ends the function without adding anything.
    val ad = try {
        activity.api.adDetail(ref, activity.lang(), activity.saved.adsPreview)
    } catch (_: Throwable) {
        return
    } ?: return
    ad.logo?.let { activity.loadAdLogo(it) }
    // The fetch suspends, so the dialog may have closed or navigation may have begun in the
    // meantime; no views are added then.
    if (!dialog.isShowing || activity.inNav) return
    val divider = View(activity).apply { setBackgroundColor(0xFFE3E8E5.toInt()) }
    box.addView(divider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(1)).apply { topMargin = activity.dp(18) })
    val line = LinearLayout(activity).apply {
        gravity = Gravity.CENTER
        setPadding(0, activity.dp(12), 0, activity.dp(2))
        contentDescription = "${activity.adCategory(ad.category)} ${ad.brandName}"
    }
    line.addView(TextView(activity).apply {
        text = activity.adCategory(ad.category)
        textSize = 15f
        setTextColor(ContextCompat.getColor(context, R.color.muted))
    })
    line.addView(ImageView(activity).apply {
        setImageBitmap(activity.adIcon(ad.short, ad.color, ad.logo, 40))
    }, LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)).apply { marginStart = activity.dp(12) })
    // Branches win over a link: with both present, a tap dismisses the dialog and shows the
    // branches. With neither, no click listener is set and taps are never counted.
    val tap: (() -> Unit)? = when {
        ad.branches.isNotEmpty() -> { { dialog.dismiss(); activity.showAdBranches(ad) } }
        ad.link != null -> ({ activity.openAdLink(ad.link) })
        else -> null
    }
    if (tap != null) line.setOnClickListener {
        AdStats.tapped(activity, ad.campaignId, "detail_category", "", SystemClock.elapsedRealtime())
        tap()
    }
    box.addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    // This suspends the caller for the second. The view is only counted if the dialog is still
    // showing and navigation has not started when it ends.
    delay(1_000)
    if (dialog.isShowing && !activity.inNav)
        AdStats.seen(activity, ad.campaignId, "detail_category", "", SystemClock.elapsedRealtime())
}
