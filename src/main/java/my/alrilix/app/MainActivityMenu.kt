package my.alrilix.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The menu button, phone transfer and updates, plus the home rows.
 * Runs from onCreate: Transfer registers its scan launcher here, before the activity starts.
 */
internal fun MainActivity.setUpMenu() {
    transfer = Transfer(this, api, LangRef(this), ShowNoticeRefTwo(this))
    findViewById<View>(R.id.menu).setOnClickListener { showMenu() }
    // Leaving the screen uploads the backup when the backed-up prefs changed since the last upload.
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) = transfer.sync()
    })
    // At most one queued APK: drop a partial download or a build that is no longer newer.
    SelfUpdate.tidy(this)
    if (Updates.due(this)) lifecycleScope.launch { runUpdateCheck(this@setUpMenu, manual = false); Updates.checked(this@setUpMenu) }
}

internal fun MainActivity.showMenu() {
    val on = { b: Boolean -> getString(if (b) R.string.menu_on else R.string.menu_off) }
    val lang = lang()
    val car = VehicleIcons.current(this).first.let { it.names[lang] ?: it.names["en"] }
    val drive = listOf(
        MenuSheet.Item("🏠", getString(R.string.home_menu), saved.home?.detail ?: getString(R.string.not_set)) { homeRow() },
        MenuSheet.Item("💼", getString(R.string.work), saved.getWork()?.let { it.detail ?: it.name } ?: getString(R.string.not_set)) { workRow() },
        MenuSheet.Item("🚗", getString(R.string.my_car), listOfNotNull(car, POWERS[saved.getVehicle()]?.let(::getString)).joinToString(" · ")) {
            myCar(car)
        },
        MenuSheet.Item("🎨", getString(R.string.map_colours), getString(THEMES.getValue(saved.getMapTheme()))) { pickMapTheme() },
        MenuSheet.Item("🔊", getString(R.string.voice_level_title), getString(VOICE_LEVELS[NavSession.voiceLevel.ordinal])) { pickVoiceLevel() },
        MenuSheet.Item("🗣", getString(R.string.voice_language), voiceNames().getValue(saved.getVoiceLang())) { pickVoice() },
        MenuSheet.Item("🔤", getString(R.string.name_voice), getString(NAME_VOICES[saved.getNameVoice()] ?: R.string.name_voice_auto)) { pickNameVoice() },
        MenuSheet.Item("🌐", getString(R.string.language), APP_LANGS.getValue(lang)) { pickAppLanguage() },
        MenuSheet.Item("🧭", getString(R.string.default_nav)) { DefaultNav.show(this, carAt) },
        MenuSheet.Item("🚧", getString(R.string.avoid_tolls), on(saved.getAvoidTolls())) { saved.setAvoidTolls(!saved.getAvoidTolls()) },
    )
    val groups = listOf(
        getString(R.string.menu_drive) to drive,
        getString(R.string.menu_history) to listOf(MenuSheet.Item("🕘", getString(R.string.keep_history), on(saved.keepHistory)) {
            saved.keepHistory = !saved.keepHistory
        }),
        getString(R.string.menu_sponsored) to listOf(MenuSheet.Item("📣", getString(R.string.sponsored), on(saved.getShowSponsored())) {
            saved.setShowSponsored(!saved.getShowSponsored())
            map?.let { m -> lifecycleScope.launch { loadAdPins(m.projection.visibleRegion.latLngBounds) } }
        }),
        getString(R.string.menu_mine) to listOf(
            MenuSheet.Item("⭐", getString(R.string.my_contrib)) { showMyContributions() },
            MenuSheet.Item("📱", transfer.t("menu")) { transfer.show() },
        ),
        getString(R.string.menu_privacy) to listOf(
            MenuSheet.Item("🔒", Probe.text("menu", lang), on(Probe.enabled(this))) { Probe.showSettings(this, lang) { showNotice(it) } },
            MenuSheet.Item("ℹ", getString(R.string.data_sources)) {
                AlertDialog.Builder(this).setTitle(R.string.data_sources).setMessage(R.string.data_sources_text)
                    .setPositiveButton(R.string.close, null).show()
            },
        ),
    )
    val update = MenuSheet.Item("⟳", getString(R.string.update_check)) { lifecycleScope.launch { runUpdateCheck(this@showMenu, manual = true) } }
    MenuSheet(this, groups, update) { editAdsPreview() }.show()
}

/** Home: edit it in the setup screen, or delete it on the server and here. */
private fun MainActivity.homeRow() {
    val home = saved.home
    val edit = Intent(this, HomeSetupActivity::class.java).putExtra(HomeSetupActivity.EXTRA_EDIT, true)
    if (home == null) { startActivity(edit); return }
    AlertDialog.Builder(this).setTitle(R.string.home_menu).setMessage(home.detail)
        .setPositiveButton(R.string.home_edit) { _, _ ->
            // The saved detail is "number, street[, taman]"; state and postcode aren't kept, so the
            // setup falls back to the server's choices for them.
            val (number, street, taman) = (home.detail ?: "").split(", ", limit = 3).let { it + listOf("", "", "") }
            startActivity(edit.putExtra(HomeSetupActivity.EXTRA_OLD,
                arrayOf(null, taman.ifEmpty { null }, street, number, null)))
        }
        .setNeutralButton(R.string.home_delete) { _, _ ->
            AlertDialog.Builder(this).setMessage(R.string.home_delete_confirm)
                .setPositiveButton(R.string.home_delete) { _, _ -> lifecycleScope.launch { deleteMyHome() } }
                .setNegativeButton(R.string.cancel, null).show()
        }
        .setNegativeButton(R.string.close, null).show()
}

/** Work is set to the point at the map's centre: pan the map there, then set it. */
private fun MainActivity.workRow() {
    val work = saved.getWork()
    AlertDialog.Builder(this).setTitle(R.string.work)
        .setMessage(work?.let { it.detail ?: it.name } ?: getString(R.string.pin_hint))
        .setPositiveButton(R.string.set_work) { _, _ ->
            val c = map?.cameraPosition?.target ?: return@setPositiveButton
            saved.setWork(SavedPlace(getString(R.string.work), LonLat(c.longitude, c.latitude), System.currentTimeMillis()))
        }
        .apply { if (work != null) setNeutralButton(R.string.clear) { _, _ -> saved.setWork(null) } }
        .setNegativeButton(R.string.close, null).show()
}

/** The car's power (petrol turns the EV layer's default off; a layer switched by hand stays), and its pin icon. */
private fun MainActivity.myCar(name: String?) {
    val keys = POWERS.keys.toList()
    AlertDialog.Builder(this).setTitle(R.string.my_car)
        .setSingleChoiceItems(keys.map { getString(POWERS.getValue(it)) }.toTypedArray(), keys.indexOf(saved.getVehicle())) { d, i ->
            saved.setVehicle(keys[i]); d.dismiss()
            findViewById<View>(R.id.layer_ev).isSelected = saved.layerOn("ev")
            if (!saved.layerOn("ev")) drawChargers(emptyList())
            showNotice(getString(R.string.car_saved))
        }
        .setNeutralButton("🚗 ${name.orEmpty()}") { _, _ -> VehicleIcons.choose(this, lang()) { carAt?.let { drawCar(it) }; showNotice(getString(R.string.car_saved)) } }
        .show()
}

private fun MainActivity.pickMapTheme() {
    val keys = THEMES.keys.toList()
    AlertDialog.Builder(this).setTitle(R.string.map_colours)
        .setSingleChoiceItems(keys.map { getString(THEMES.getValue(it)) }.toTypedArray(), keys.indexOf(saved.getMapTheme())) { d, i ->
            saved.setMapTheme(keys[i]); applyMapTheme(); d.dismiss()
        }.show()
}

/** Takes effect at once: NavSession reads the level on every cue. */
private fun MainActivity.pickVoiceLevel() {
    AlertDialog.Builder(this).setTitle(R.string.voice_level_title)
        .setSingleChoiceItems(VOICE_LEVELS.map(::getString).toTypedArray(), NavSession.voiceLevel.ordinal) { d, i ->
            NavSession.voiceLevel = VoiceLevel.entries[i]; d.dismiss()
        }.show()
}

private fun MainActivity.voiceNames(): Map<String?, String> = mapOf(null to getString(R.string.voice_same),
    "en" to "English", "ms" to "Bahasa Melayu", "zh" to "中文",
    "yue" to getString(R.string.voice_cantonese), "hak" to getString(R.string.voice_hakka))

/** The voice language is kept for the next route; a running trip switches at once. */
private fun MainActivity.pickVoice() {
    val names = voiceNames()
    val keys = names.keys.toList()
    AlertDialog.Builder(this).setTitle(R.string.voice_language)
        .setSingleChoiceItems(names.values.toTypedArray(), keys.indexOf(saved.getVoiceLang())) { d, i ->
            saved.setVoiceLang(keys[i]); d.dismiss()
            if (NavSession.active) NavSession.changeVoice(this, keys[i] ?: lang())
            else showNotice(getString(R.string.voice_next_route))
        }.show()
}

/** Auto: place names in a cue are read by the Malay voice; none: by the cue's own voice. Voice reads it on every cue. */
private fun MainActivity.pickNameVoice() {
    val keys = NAME_VOICES.keys.toList()
    AlertDialog.Builder(this).setTitle(R.string.name_voice_title)
        .setSingleChoiceItems(keys.map { getString(NAME_VOICES.getValue(it)) }.toTypedArray(), keys.indexOf(saved.getNameVoice() ?: "auto")) { d, i ->
            saved.setNameVoice(keys[i]); d.dismiss()
        }.show()
}

private fun MainActivity.pickAppLanguage() {
    val keys = APP_LANGS.keys.toList()
    AlertDialog.Builder(this).setTitle(R.string.language)
        .setSingleChoiceItems(APP_LANGS.values.toTypedArray(), keys.indexOf(lang())) { d, i ->
            d.dismiss(); AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(keys[i]))
        }.show()
}

/** Long-press on the version: a sponsor's preview code shows its unpublished campaign; blank clears it. */
private fun MainActivity.editAdsPreview() {
    val input = EditText(this).apply { setSingleLine(true); setText(saved.adsPreview ?: "") }
    AlertDialog.Builder(this).setTitle(R.string.ads_preview).setView(input)
        .setPositiveButton(android.R.string.ok) { _, _ -> saved.adsPreview = input.text.toString() }
        .setNegativeButton(R.string.cancel, null).show()
}

/** The user said install: download (verified by sha256) if not queued yet, then hand it to the installer. */
internal fun MainActivity.updateInApp(latest: Updates.Latest) {
    lifecycleScope.launch {
        if (SelfUpdate.readyCode(this@updateInApp) != latest.code) {
            showNotice(getString(R.string.update_downloading))
            if (!SelfUpdate.download(this@updateInApp, latest)) {
                showNotice(getString(R.string.update_download_failed)); return@launch
            }
        }
        // Without "install unknown apps" for this app the session can't be committed.
        if (!SelfUpdate.allowed(this@updateInApp)) AlertDialog.Builder(this@updateInApp)
            .setTitle(R.string.update_allow)
            .setPositiveButton(R.string.update_allow_go) { _, _ -> SelfUpdate.openAllow(this@updateInApp) }
            .setNegativeButton(R.string.update_later, null).show()
        else if (!SelfUpdate.install(this@updateInApp)) Updates.open(this@updateInApp, latest)
    }
}

private val THEMES = linkedMapOf(MapTheme.AUTO to R.string.map_auto, MapTheme.DAY to R.string.map_day, MapTheme.NIGHT to R.string.map_night)
private val VOICE_LEVELS = listOf(R.string.voice_normal, R.string.voice_less, R.string.voice_alerts, R.string.voice_off)
private val POWERS = linkedMapOf("ev" to R.string.car_ev, "petrol" to R.string.car_petrol)
private val NAME_VOICES = linkedMapOf("auto" to R.string.name_voice_auto, "none" to R.string.name_voice_none)
private val APP_LANGS = linkedMapOf("en" to "English", "ms" to "Bahasa Melayu", "zh" to "中文")
