package my.alrilix.app

/** Best-effort: pull an area from the prefill and show it in the sheet.
 *  Never surfaces errors; on failure the sheet is left untouched. */
internal suspend fun prefillSheet(
    sheet: PointSheet,
    activity: MainActivity,
    place: Place,
) {
    val p: Prefill? = runCatching { activity.api.prefill(place.at) }.getOrNull()
    p ?: return
    // First street and city, nulls skipped: both present gives "street, city"; neither gives an
    // empty string.
    val area = listOfNotNull(p.streets.firstOrNull(), p.city).joinToString(", ")
    sheet.setPlace(area)
}
