package my.alrilix.app

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The running trip: follows location fixes along the route, speaks cues, beeps
 * and reroutes when the car leaves the route.
 */
object NavSession {
    /** The route: geometry + steps + what to tell the driver. */
    data class State(
        val line: RouteLine,
        val routeVersion: Int,
        val to: LonLat,
        val destName: String,
        val progress: Progress? = null,
        val fix: Location? = null,
        val rerouting: Boolean = false,
        val arrived: Boolean = false,
        /** The chosen voice couldn't be loaded. */
        val voiceMissing: Boolean = false,
        /** Closest ahead-camera, if one is coming up. */
        val camera: CameraAhead? = null,
        /** A speed limit drop coming up, if any. */
        val limitDrop: LimitDrop? = null,
        /** Did the route come with camera data? Without it, no cameras must not read as "all clear". */
        val camerasKnown: Boolean = true,
        /** Every camera on the route. */
        val cameraList: List<Camera> = emptyList(),
        /** Lane closures, roadworks, obstructions on the route. */
        val eventList: List<RoadEvent> = emptyList(),
        /** Traffic lights on the route. */
        val lights: List<LonLat> = emptyList(),
        /** Speed bump positions. */
        val bumps: List<LonLat> = emptyList(),
        /** Metres to the next speed bump within 200 m. */
        val bumpAheadM: Double? = null,
        /** Weather alerts on the route, the first of each kind. */
        val weather: List<WeatherAlert> = emptyList(),
        /** Metres to the next school within 300 m. */
        val schoolAheadM: Double? = null,
        /** Stops still ahead. */
        val stops: List<Stop> = emptyList(),
        /** The road the route goes via. */
        val via: String? = null,
        val speedKmh: Int = 0,
        val limitKmh: Int? = null,
        /** Speed over the posted limit. */
        val overLimit: Boolean = false,
        val hasToll: Boolean = false,
        val tollRm: Double? = null,
        /** The road event ahead worth telling about, and how far away it is. */
        val event: RoadEvent? = null,
        val eventDistanceM: Double = 0.0,
        /** A road event to ask the driver about, and when it was asked. */
        val ask: RoadEvent? = null,
        val askedAt: Long = 0L,
        /** A fixture to confirm, and when it came up. */
        val confirm: Fixture? = null,
        val confirmAt: Long = 0L,
    )

    private val _state = MutableStateFlow<State?>(null)
    val state: StateFlow<State?> = _state

    /** Reroutes run here, on the main thread. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var rerouteJob: Job? = null

    var api: Api? = null
        private set
    var lang: String = "en"
        private set
    /** The voice cues are spoken in; defaults to [lang]. */
    private var voice: String = "en"
    private var cameraWatch: CameraWatch? = null
    private var eventWatch: EventWatch? = null
    private val announcer = Announcer()
    private var speedLimits: List<SpeedLimit> = emptyList()
    private val speedWatch = SpeedWatch()
    private var tollWatch: PointWatch? = null
    private var schoolWatch: PointWatch? = null
    private var bumpWatch: PointWatch? = null
    private var weatherWatches: List<PointWatch> = emptyList()
    private var limitWatch: LimitDropWatch? = null
    private var confirmWatch: ConfirmWatch? = null
    /** Adds a lights-on reminder to the opening line. */
    private var dark = false
    /** The driver's "avoid tolls" setting when the trip started; reroutes keep it. */
    private var avoidTolls = false
    /** Stop steps already passed on the current route. */
    private var stopsPassed = 0
    private var lastReroute = 0L
    /** After a coast ends, off-route checks wait until this time. */
    private var settleUntil = 0L
    /** Coasting: fixes stopped arriving, [onLocation] is driven by our own
     *  estimates until a real fix comes in. */
    private var coasting = false

    /**
     * Starts guiding along [route]; any trip already running ends first.
     */
    fun start(
        context: Context, api: Api, route: Route, to: LonLat, destName: String,
        lang: String, voice: String = lang, stops: List<Stop> = emptyList(), dark: Boolean = false,
    ) {
        // stop() also clears the state, so nothing from the old trip survives into update() calls
        // here.
        stop() // one trip at a time
        this.dark = dark
        this.avoidTolls = Saved(context).getAvoidTolls()
        this.api = api
        this.lang = lang
        this.voice = voice
        announcer.reset()
        // Off-route counters and the reroute gap of a previous trip must not hold back a reroute
        // on this one.
        offCount = 0
        offSince = 0L
        lastReroute = 0L
        val line = RouteLine(route.points, route.maneuvers)
        Voice.setRouteNames(namesOf(route, destName, stops))
        cameraWatch = CameraWatch(line, route.cameras ?: emptyList())
        eventWatch = EventWatch(line, route.events ?: emptyList())
        watchPoints(line, route)
        speedLimits = route.speedLimits
        tunnelsM = tunnelsOf(line, route)
        tunnelLimitsKmh = tunnelLimitsOf(route)
        tunnelWatch = TunnelWatch(line, tunnelsM)
        Probe.tripStart(context, api)
        _state.value = State(
            line, 1, to, destName,
            camerasKnown = route.cameras != null,
            cameraList = route.cameras ?: emptyList(),
            eventList = route.events ?: emptyList(),
            via = route.via, hasToll = route.hasToll, tollRm = route.tollRm,
            lights = lightsOf(route),
            bumps = route.speedBumps.map { it.at },
            weather = route.weather.firstOfEachKind(),
            stops = stops,
        )
        stopsPassed = 0
        // Set after the new state is in place, so a cue from the first fix carries the opening
        // line.
        startToSay = true
        // If the voice can't be used, flag it for the UI.
        Voice.use(context, voice) {
            // The callback may come late. The opening line is only spoken if no cue has gone out
            // yet and the trip is still running.
            if (!it) update { s -> s.copy(voiceMissing = true) }
            // Speak the opening line once the voice is ready.
            else if (startToSay && active) say("")
        }
    }

    /** Clears the fixture to confirm. */
    fun confirmed() { update { it.copy(confirm = null) } }

    /** Clears the road-event question. */
    fun answered() { update { it.copy(ask = null) } }

    /** Switches the voice mid-trip and reroutes from the last fix. */
    fun changeVoice(context: Context, voice: String) {
        this.voice = voice
        // voiceMissing follows the new voice's result either way.
        Voice.use(context, voice) { resolved -> update { it.copy(voiceMissing = !resolved) } }
        val f = lastFix ?: return
        // Cleared so the reroute runs even within 10 s of the last one.
        lastReroute = 0L
        reroute(LonLat(f.longitude, f.latitude), lastHeading)
    }

    fun stop() {
        // tripEnd only fires when a trip was actually running.
        if (_state.value != null) Probe.tripEnd()
        TripShare.stop(api)
        rerouteJob?.cancel()
        cameraWatch = null
        eventWatch = null
        lastFix = null
        lastHeading = null
        jumps.reset()
        anchorM = null
        coasting = false
        speedMs = 0.0
        _state.value = null
    }

    /** Feeds an estimated position along the line while no fixes arrive. */
    fun coast() {
        val s = _state.value ?: return
        val f = lastFix ?: return
        val a = anchorM ?: return
        if (s.arrived || s.rerouting) return
        // Seconds since the last measured fix. Estimates never replace lastFix, so this keeps
        // growing while coasting.
        val dt = (SystemClock.elapsedRealtimeNanos() - f.elapsedRealtimeNanos) / 1e9
        val r = reckoner
        val at = coastTo(a, anchorSpeed, dt, tunnelsM, tunnelLimitsKmh, r?.travelledM) ?: return
        val pos = s.line.pointAt(at)
        // A reckoner's speed is capped by coastSpeed at the anchor. Without a reckoner, the speed
        // comes from coastSpeed with the last measured speed.
        val cap = coastSpeed(a, Double.MAX_VALUE, tunnelsM, tunnelLimitsKmh)
        val estimate = Location("estimate").apply {
            longitude = pos.lon
            latitude = pos.lat
            speed = (if (r != null) r.speedMs.coerceAtMost(cap)
                else coastSpeed(a, anchorSpeed, tunnelsM, tunnelLimitsKmh)).toFloat()
            bearing = s.line.bearingAhead(at).toFloat()
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // Marks the coast so the next measured fix starts the settle window.
        coasting = true
        onLocation(estimate, true)
    }

    private val beeper: ToneGenerator? by lazy {
        // ToneGenerator can throw when the audio system refuses it. Null then means no beeps or
        // chimes, while speech still goes on.
        runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull()
    }

    /** Filters out fixes that jump. */
    private val jumps = JumpFilter()

    /** Last accepted measured fix. */
    private var lastFix: Location? = null
    /** Distance along the line at the last on-route fix; coasting starts from it. */
    private var anchorM: Double? = null
    private var anchorSpeed = 0.0
    private var tunnelsM: List<ClosedFloatingPointRange<Double>> = emptyList()
    private var tunnelLimitsKmh: List<Int?> = emptyList()
    private var tunnelWatch: TunnelWatch? = null
    var reckoner: DeadReckoner? = null

    /** How much gets spoken; OFF mutes. */
    var voiceLevel: VoiceLevel = VoiceLevel.NORMAL
        set(value) {
            field = value
            Voice.setMuted(value == VoiceLevel.OFF)
        }
    /** True when the voice level is OFF. */
    var muted: Boolean
        get() = voiceLevel == VoiceLevel.OFF
        set(value) { voiceLevel = if (value) VoiceLevel.OFF else VoiceLevel.NORMAL }

    /** Last cue spoken and when, so the same words aren't repeated within [SAME_WORDS_MS]. */
    private var lastSaid = ""
    private var lastSaidAt = 0L
    private var startToSay = false

    /** Current speed, m/s. */
    var speedMs: Double = 0.0
        private set

    private var lastHeading: Double? = null

    /** Heading from movement between fixes, degrees. */
    val heading: Double? get() = lastHeading

    /** True while a trip is running. */
    val active get() = _state.value != null

    private fun update(change: (State) -> State) {
        // Does nothing while no trip is running.
        _state.value?.let { _state.value = change(it) }
    }

    /**
     * Only fixes with a known accuracy of 30 m or better count as sharp.
     */
    private fun sharp(f: Location) = f.hasAccuracy() && f.accuracy <= SHARP_FIX_M

    /** Every location update comes here; decides what (if anything) to say, and
     *  reroutes when the car has left the route. */
    fun onLocation(fix: Location, estimate: Boolean = false) {
        val s = _state.value ?: return
        if (s.arrived) return
        val now = System.currentTimeMillis()
        // Drop measured fixes the tunnel check says to ignore.
        if (!estimate && fix.hasAccuracy() &&
            ignoreInTunnel(anchorM, guessedM(),
                fix.accuracy.toDouble(), tunnelsM)) return
        // A fix without accuracy reaches the jump filter with 0.
        if (!estimate && !jumps.accept(LonLat(fix.longitude, fix.latitude),
                fix.elapsedRealtimeNanos,
                if (fix.hasAccuracy()) fix.accuracy.toDouble() else 0.0)) return
        if (!estimate) Probe.onFix(fix)
        // A measured fix ends a coast; off-route checks wait for it to settle.
        if (!estimate && coasting) {
            coasting = false
            settleUntil = now + SETTLE_MS
        }
        val pos = LonLat(fix.longitude, fix.latitude)
        // An estimate brings its own speed and leaves the heading alone.
        if (estimate) {
            speedMs = fix.speed.toDouble()
        } else {
            // The larger of the reported speed and the speed between two sharp
            // fixes, the latter capped at 70 m/s.
            val advertised = if (fix.hasSpeed()) fix.speed.toDouble() else 0.0
            // Derived speed needs both this fix and the last one to be sharp. For example, 25 m in
            // 1 s gives 25 m/s.
            val lf = lastFix?.takeIf { sharp(it) && sharp(fix) }
            val derived = if (lf != null) {
                val dt = (fix.elapsedRealtimeNanos - lf.elapsedRealtimeNanos) / 1e9
                // Gaps of 0.2 s or less are skipped, as they would give huge speeds from small
                // position noise.
                if (dt > 0.2) distanceM(LonLat(lf.longitude, lf.latitude), pos) / dt else null
            } else null
            val moved = derived ?: 0.0
            speedMs = maxOf(advertised, moved.coerceAtMost(70.0))
            // Heading comes from movement, once faster than 3 m/s.
            lastFix?.let { prev ->
                if (moved > 3) lastHeading = bearingDeg(LonLat(prev.longitude, prev.latitude), pos)
            }
            lastFix = fix
            reckoner?.onFix(speedMs, fix.elapsedRealtimeNanos, fix.provider == LocationManager.GPS_PROVIDER)
        }
        val p = s.line.locate(pos, estimate)
        // Arrival needs the next maneuver to be the arrival one and less than ARRIVED_M (30 m) to
        // go. Once set, onLocation returns at its first check for every later fix.
        val arrived = s.line.maneuvers.getOrNull(p.next)?.isArrival == true && p.toNextM < ARRIVED_M
        // Drop the stops already passed.
        val passed = s.line.maneuvers.take(p.next).count { it.stop != null }
        if (passed > stopsPassed) {
            val remaining = s.stops.drop(passed - stopsPassed)
            stopsPassed = passed
            update { it.copy(stops = remaining) }
        }
        val along = s.line.lengthM - p.remainingM
        TripShare.onProgress(api, p.snapped, p.remainingM, p.remainingS, arrived)
        // Only measured fixes on the route move the anchor.
        if (!estimate) {
            // Off the route or going the wrong way clears the anchor. coast() then does nothing
            // and guessedM() returns 0 until an on-route measured fix comes in.
            anchorM = if (p.offRouteM < OFF_ROUTE_M && !p.wrongWay) along else null
            anchorSpeed = speedMs
        }

        // Cameras and events are followed even off the route. Fixtures, limit drops and the posted
        // limit are only used within 50 m.
        val camera = cameraWatch?.update(along, speedMs, voice)
        val ask = eventWatch?.update(along, voice)
        // Fixtures are only confirmed on the route and never from an estimate.
        val confirm = if (p.offRouteM < OFF_ROUTE_M && !estimate)
            confirmWatch?.update(along) else null
        val limitDrop = if (p.offRouteM < OFF_ROUTE_M) limitWatch?.update(along, voice) else null
        val posted = if (p.offRouteM < OFF_ROUTE_M) limitAt(speedLimits, p.segment) else null
        // An estimate keeps the last shown speed, never chimes and never counts as over the limit.
        // Only measured fixes reach speedWatch.
        val speed = if (estimate) SpeedUpdate(s.speedKmh, posted, false, false)
            else speedWatch.update(speedMs, posted, now)
        if (speed.chime && !muted) beeper?.startTone(ToneGenerator.TONE_PROP_ACK, 500)
        update {
            it.copy(
                progress = p,
                fix = fix,
                arrived = arrived,
                camera = camera?.ahead,
                limitDrop = limitDrop,
                bumpAheadM = bumpWatch?.aheadWithin(along, BUMP_SHOW_M),
                schoolAheadM = schoolWatch?.aheadWithin(along, SCHOOL_SHOW_M),
                speedKmh = speed.kmh,
                limitKmh = speed.limit,
                overLimit = speed.over,
                event = ask?.ahead,
                eventDistanceM = ask?.distanceM ?: 0.0,
                // A question stays up for ASK_SHOWN_MS.
                ask = ask?.ask ?: it.ask.takeIf { a -> a != null && now - it.askedAt < ASK_SHOWN_MS },
                askedAt = if (ask?.ask != null) now else it.askedAt,
                confirm = confirm ?: it.confirm.takeIf { f -> f != null && now - it.confirmAt < ASK_SHOWN_MS },
                confirmAt = if (confirm != null) now else it.confirmAt,
            )
        }
        // One cue per fix, in order of priority; bumps only at the NORMAL level.
        val cue = camera?.say ?: ask?.say ?: tunnelWatch?.update(along, voice) ?: tollWatch?.update(along, voice)
            ?: schoolWatch?.update(along, voice) ?: weatherWatches.firstNotNullOfOrNull { it.update(along, voice) } ?: limitDrop?.say
            ?: bumpWatch?.update(along, voice)?.takeIf { voiceLevel == VoiceLevel.NORMAL }
        // At most one cue per fix. The maneuver announcer only speaks when none of these had
        // anything to say.
        if (cue != null) say(cue)
        if (camera?.beep == true && !muted) beeper?.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)

        if (arrived) {
            // The arrival words are spoken at NORMAL and LESS only. The early return skips the
            // off-route and maneuver checks.
            if (voiceLevel == VoiceLevel.NORMAL || voiceLevel == VoiceLevel.LESS) say(s.line.maneuvers[p.next].says)
            return
        }
        // Estimates never cause a reroute. For SETTLE_MS (8 s) after a coast ends, measured fixes
        // don't either.
        if (!estimate && now >= settleUntil) {
            // Off the route once the snap is farther than 50 m or 1.5× the fix's accuracy.
            val tol = maxOf(OFF_ROUTE_M, if (fix.hasAccuracy()) fix.accuracy * 1.5 else 0.0)
            val h = if (fix.hasBearing() && fix.speed > 3) fix.bearing.toDouble()
                    else lastHeading
            // offCount counts consecutive off-route fixes, and offSince is when the run began. One
            // fix back on the route resets both.
            val off = p.offRouteM > tol
            offCount = if (off) offCount + 1 else 0
            offSince = if (off) (if (offSince == 0L) now else offSince) else 0L
            // Driving alongside the route, close by and heading the same way, waits longer.
            val alongside = h != null && p.offRouteM < ALONGSIDE_M &&
                abs((h - p.bearing + 540) % 360 - 180) < ALONGSIDE_DEG
            // A reroute needs 3 off fixes in a row over at least 4 s, or 15 s when alongside.
            // Farther than 300 m or going the wrong way reroutes at once. For the alongside test,
            // the heading difference is folded into -180..180: heading 350 against bearing 10
            // gives -20, which is inside 35°.
            if ((offCount >= 3 && now - offSince >= (if (alongside) ALONGSIDE_MS else OFF_MS)) ||
                p.offRouteM > FAR_OFF_M || p.wrongWay) {
                reroute(pos, h)
                return
            }
            if (cue == null) {
                announcer.check(p, s.line, speedMs, voice, voiceLevel)?.let { say(it) }
            }
        } else {
            // Fixes that can't reroute also reset the count, so an off run never spans an estimate
            // or the settle window.
            offCount = 0
            offSince = 0L
            if (cue == null) {
                announcer.check(p, s.line, speedMs, voice, voiceLevel)?.let { say(it) }
            }
        }
    }

    /** Adds a stop (at most two) and reroutes through it. */
    fun addStop(stop: Stop): Boolean {
        val s = _state.value ?: return false
        if (s.stops.size >= MAX_STOPS) return false
        val fix = s.fix
        // Reroutes from the snapped point when there is one, else from the raw fix. With neither,
        // no stop is added.
        val from = s.progress?.snapped ?: fix?.let { LonLat(it.longitude, it.latitude) } ?: return false
        // Must come before reroute(), which reads the stops from the state.
        update { it.copy(stops = it.stops + stop) }
        rerouteJob?.cancel()
        // Cleared so the reroute gap can't block the new stop.
        lastReroute = 0L
        // A bearing is only used when the fix has one and is moving faster than 3 m/s.
        val h = fix?.takeIf { it.hasBearing() && it.speed > 3 }?.bearing?.toDouble()
        reroute(from, h)
        return true
    }

    private fun reroute(from: LonLat, heading: Double?) {
        val s = _state.value ?: return
        val now = System.currentTimeMillis()
        // Only one reroute is in flight, and there is at most one start per REROUTE_GAP_MS.
        // lastReroute is stamped before the request, so a failed request still holds the gap.
        // Callers that must reroute now set it to 0 first.
        if (rerouteJob?.isActive == true) return
        if (now - lastReroute < REROUTE_GAP_MS) return
        lastReroute = now
        val client = api ?: return
        update { it.copy(rerouting = true) }
        rerouteJob = scope.launch {
            try {
                // s was read when reroute was called, so it holds the stops as they were then.
                // addStop adds its stop before calling here for that reason.
                val result = client.route(from, s.to, lang, heading, s.stops.map { it.at }, avoidTolls)
                val route = result.routes.firstOrNull() ?: return@launch update { it.copy(rerouting = false) }
                // The new line counts its stop maneuvers from zero, and s.stops holds only the
                // stops still ahead.
                stopsPassed = 0
                announcer.reset()
                offCount = 0
                offSince = 0L
                val line = RouteLine(route.points, route.maneuvers)
                Voice.setRouteNames(namesOf(route, s.destName, s.stops))
                cameraWatch = CameraWatch(line, route.cameras ?: emptyList())
                eventWatch = EventWatch(line, route.events ?: emptyList())
                watchPoints(line, route)
                tunnelsM = tunnelsOf(line, route)
                tunnelLimitsKmh = tunnelLimitsOf(route)
                tunnelWatch = TunnelWatch(line, tunnelsM)
                // The old anchor was a distance along the old line, which means nothing on the new
                // one.
                anchorM = null
                if (!muted) beeper?.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
                speedLimits = route.speedLimits
                update {
                    it.copy(
                        line = line,
                        routeVersion = it.routeVersion + 1,
                        rerouting = false,
                        camera = null,
                        camerasKnown = route.cameras != null,
                        cameraList = route.cameras ?: emptyList(),
                        eventList = route.events ?: emptyList(),
                        lights = lightsOf(route),
                        bumps = route.speedBumps.map { b -> b.at },
                        weather = route.weather.firstOfEachKind(),
                        via = route.via,
                        hasToll = route.hasToll,
                        tollRm = route.tollRm,
                        event = null,
                    )
                }
            } catch (e: ApiException) {
                update { it.copy(rerouting = false) }
            }
        }
    }

    /** Speaks [text] unless the same words went out within [SAME_WORDS_MS]; the
     *  first cue of a trip gets the opening line in front. */
    private fun say(text: String) {
        if (!Voice.canSpeak()) return
        val now = SystemClock.elapsedRealtime()
        // The same words within SAME_WORDS_MS (10 s) are dropped. elapsedRealtime is used so a
        // wall-clock change can't affect the gap.
        if (text == lastSaid && now - lastSaidAt < SAME_WORDS_MS) return
        lastSaid = text
        lastSaidAt = now
        val first = startToSay
        val opening = Speech.start(voice) + (if (dark) " " + Speech.lightsOn(voice) else "")
        // start() passes "" to get the opening line on its own. trim removes the space left in
        // front of the empty text.
        val words = if (first) "$opening $text".trim() else text
        // Cleared on every spoken cue, so the opening line goes out at most once per trip.
        startToSay = false
        Voice.say(words, first)
    }

    private var offCount = 0
    private var offSince = 0L

    internal fun lightsOf(r: Route): List<LonLat> =
        r.trafficLights.mapNotNull { r.points.getOrNull(it) }

    internal fun watchPoints(line: RouteLine, r: Route) {
        tollWatch = PointWatch(line, r.tollPlazas, 500.0, Speech::toll)
        schoolWatch = PointWatch(line, r.schools, 300.0, { _, lang -> Speech.school(lang) }) {
            PointWatch.schoolHours()
        }
        bumpWatch = PointWatch(line, r.speedBumps, BUMP_WARN_M, Speech::bump)
        // One watch per kind of weather alert, each alerting from up to 2000 m away.
        weatherWatches = r.weather.firstOfEachKind().map { alert ->
            PointWatch(
                line, listOf(RoutePoint(alert.district, alert.at, alert.shapeIndex)), WEATHER_WARN_M,
                { d, lang -> Speech.weather(alert.kind, alert.district, d, lang) },
            )
        }
        limitWatch = LimitDropWatch(line, r.speedLimits)
        confirmWatch = ConfirmWatch(line, r.toConfirm)
    }

    /** Tunnels as distance ranges along the line. */
    internal fun tunnelsOf(line: RouteLine, r: Route): List<ClosedFloatingPointRange<Double>> =
        r.tunnels.map { line.alongAt(it.first)..line.alongAt(it.last) }

    /** Street, exit and destination names on the route, for the voice. */
    internal fun namesOf(r: Route, destName: String, stops: List<Stop>): List<String> =
        r.maneuvers.flatMap { m ->
            listOfNotNull(m.street, m.exit?.name) +
                (m.exit?.toward ?: emptyList()) +
                (m.exit?.roads ?: emptyList())
        } + destName + stops.map { it.name }

    /** Lowest speed limit inside each tunnel, or null where none is known. */
    internal fun tunnelLimitsOf(r: Route): List<Int?> =
        r.tunnels.map { t ->
            (t.first until maxOf(t.last, t.first + 1))
                .mapNotNull { limitAt(r.speedLimits, it) }
                .minOrNull()
        }

    const val ALONGSIDE_DEG = 35.0
    const val ALONGSIDE_M = 150.0
    const val ALONGSIDE_MS = 15000L
    const val ARRIVED_M = 30.0
    const val ASK_SHOWN_MS = 15000L
    const val FAR_OFF_M = 300.0
    const val OFF_MS = 4000L
    const val OFF_ROUTE_M = 50.0
    const val REROUTE_GAP_MS = 10000L
    const val SAME_WORDS_MS = 10000L
    const val SETTLE_MS = 8000L
    /** Fixes at least this accurate count as sharp. */
    const val SHARP_FIX_M = 30f

    /**
     * Returns 0 with no anchor, and the anchor itself when no fix has been kept.
     */
    private fun guessedM(): Double {
        val a = anchorM ?: return 0.0
        val f = lastFix ?: return a
        val dt = (SystemClock.elapsedRealtimeNanos() - f.elapsedRealtimeNanos) / 1e9
        return coastTo(a, anchorSpeed, dt, tunnelsM, tunnelLimitsKmh,
            reckoner?.travelledM) ?: a
    }
}
