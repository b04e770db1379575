package my.alrilix.app

internal suspend fun MainActivity.refreshNearbyBody(
    kinds: List<String>, chargers: Boolean, then: (List<NearbyPlace>) -> Unit, at: LonLat
) {
    val fromNearby = mutableListOf<NearbyPlace>()
    for (k in kinds) {
        // A kind whose request fails is skipped so the other kinds still show.
        try { fromNearby.addAll(api.nearby(at, lang(), k)) }
        catch (_: ApiException) { }
    }

    if (kinds.contains("food")) {
        // Tag each specialty result with the cuisine it was fetched for; a place in both lists
        // keeps both tags, and places without a ref are each kept.
        val specialties = LayerFilters.LOCAL_CUISINES.flatMap { f ->
            (try { api.foodSpecialty(at, lang(), LayerFilters.ALL, f, LayerFilters.LOCAL_TOP) } catch (_: ApiException) { emptyList() }).map { it.copy(tags = (it.tags + f).distinct()) }
        }.groupBy { it.ref ?: it }.values.map { same -> same[0].copy(tags = same.flatMap { it.tags }.distinct()) }
        localShops = specialties
        val covered = specialties.mapNotNull { it.ref }.toSet()
        // Plain food results whose ref appears in the cuisine lists are dropped so the tagged
        // copies replace them; results with a null ref never match.
        fromNearby.removeAll { it.kind == "food" && it.ref in covered }
        fromNearby.addAll(specialties)
        if (filterFor == "food") filterItem?.let { showLayerFilters("food", it) }
    } else {
        localShops = emptyList()
    }

    if (!chargers) {
        drawNearby(fromNearby)
        then(fromNearby); return
    }
    // Keep chargers within 5 km that are not marked restricted
    val cs = (try { api.chargers(at, limit = 50) } catch (_: ApiException) { null })
        ?.filter { (it.distanceM ?: 0L) <= 5_000L && !it.name.startsWith("[Restricted]") }
    // A failed charger fetch draws no chargers.
    cs?.let { drawChargers(it) }
    drawNearby(fromNearby)
    then(fromNearby)
}
