/*
 * Pins down route guidance rules with plain JUnit and no Android: a north-running RouteLine built
 * from the turn helper is located against, and filters, watches and announcers are fed fixes,
 * speeds, distances and clock values step by step. Several checks call the same object in order,
 * so each result depends on the calls before it. Speech, voice-clip splitting and share links are
 * checked on fixed strings.
 */
package my.alrilix.app

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules route guidance rests on: plain functions and classes, no Android. */
class NavRulesTest {
    /**
     * Every maneuver built here carries 60 and 0.0 after its point index; only the text, type,
     * index and lanes vary.
     */
    private fun turn(text: String, type: Int, at: Int, lanes: List<Lane>? = null) = Maneuver(text, type, at, 60, 0.0, lanes)
    /**
     * Two points 0.01° of latitude apart, about 1.1 km, with the arrival maneuver on the last
     * point.
     */
    private val north = RouteLine(listOf(LonLat(101.0, 3.0), LonLat(101.0, 3.01)),
        listOf(turn("Head north", 1, 0), turn("You have arrived", 4, 1)))

    @Test fun locateTellsOffRouteFromGoingBack() {
        // A fix at 3.005 is halfway up, so roughly 0.005° remains; the line's own distance gives
        // 552.7 m.
        assertEquals(552.7, north.locate(LonLat(101.0, 3.005)).remainingM, 0.5)
        // 0.0009° of longitude at latitude 3 is about 100 m sideways from the line.
        val beside = north.locate(LonLat(101.0009, 3.005))
        assertEquals(100.0, beside.offRouteM, 1.0)
        assertFalse(beside.wrongWay)
        // 110 m back along the line is going the wrong way, while still on it.
        val back = north.locate(LonLat(101.0, 3.004))
        assertEquals(0.0, back.offRouteM, 0.5)
        // The 110.5 m matches the 0.001° between this fix and the earlier one at 3.005, so locate
        // calls on the same line are not independent.
        assertEquals(110.5, back.backM, 0.5)
        assertTrue(back.wrongWay)

        // Keep left sits 0.001° (about 111 m) past the start, and Arrive a further 0.009° past it.
        val line = RouteLine(listOf(LonLat(101.0, 3.0), LonLat(101.0, 3.001), LonLat(101.0, 3.01)),
            listOf(turn("Head north", 1, 0), turn("Keep left", 16, 1), turn("Arrive", 4, 2)))
        assertEquals("Keep left", line.thenAfter(0)?.instruction)
        assertNull(line.thenAfter(1))
    }

    @Test fun jumpFilterHoldsJumpsUntilTheyRepeat() {
        val f = JumpFilter()
        // Fix times are in nanoseconds, so s is one second.
        val s = 1_000_000_000L
        assertTrue(f.accept(LonLat(101.0, 3.0), 0, 5.0))
        // The jump is measured from the first accepted point.
        val far = LonLat(101.05, 3.0) // 5.6 km away
        assertFalse(f.accept(far, s, 5.0))
        assertFalse(f.accept(far, 2 * s, 5.0))
        // The third report of the same far point, two seconds after the first, is let through.
        assertTrue(f.accept(far, 3 * s, 5.0))
        // About 55 m from the accepted far point, this fix passes at once.
        assertTrue(f.accept(LonLat(101.05, 3.0005), 4 * s, 5.0))
    }

    @Test fun coastingIsCappedByTimeSpeedAndTunnel() {
        // Neither two seconds at 20 m/s nor 2 m/s for ten seconds yields a coasted position.
        assertNull(coastTo(900.0, 20.0, 2.0, emptyList()))
        assertNull(coastTo(900.0, 2.0, 10.0, emptyList()))
        // At 20 m/s for 30 s the pace covers 600 m, yet the result stops 200 m on, at 1100.
        assertEquals(1100.0, coastTo(900.0, 20.0, 30.0, emptyList())!!, 1e-9)
        val tunnel = listOf(1000.0..1800.0)
        // The tunnel limit of 36 km/h is 10 m/s; ten seconds of it gives 100 m, below the 30 m/s
        // reported.
        assertEquals(1100.0, coastTo(1000.0, 30.0, 10.0, tunnel, listOf(36))!!, 1e-9)
        // With no speed reported the limit still sets the pace, giving the same 1100.
        assertEquals(1100.0, coastTo(1000.0, 0.0, 10.0, tunnel, listOf(36), travelledM = 500.0)!!, 1e-9)
        // Without a limit, 30 m/s for 100 s would be 3 km; the result is 2000.
        assertEquals(2000.0, coastTo(1000.0, 30.0, 100.0, tunnel)!!, 1e-9)
    }

    @Test fun speedAndAheadWatches() {
        val w = SpeedWatch()
        val fast = 80 / 3.6
        assertFalse(w.update(fast, 60, 10_000).over)
        // Two seconds over 60 at 80 km/h turns both flags on.
        assertEquals(SpeedUpdate(80, 60, true, true), w.update(fast, 60, 12_000))
        // Within the tolerance the hold goes on, and the chime isn't repeated.
        assertFalse(w.update(63 / 3.6, 60, 12_500).over)
        // Still over after the dip, but the second flag stays off.
        assertEquals(SpeedUpdate(80, 60, true, false), w.update(fast, 60, 13_000))
        // With no known limit the update is not over.
        assertEquals(SpeedUpdate(80, null, false, false), w.update(fast, null, 14_000))

        val a = AheadWatch()
        val here = LonLat(101.0, 3.0)
        // 0.0027° north is about 300 m ahead.
        val crash = Hazard("e1", "accident", LonLat(101.0, 3.0027))
        assertEquals("Accident in 300 metres", a.check(here, 0.0, 10.0, listOf(crash), "en", now = 0).say)
        // The same hazard is not spoken again a second later.
        assertNull(a.check(here, 0.0, 10.0, listOf(crash), "en", now = 1_000).say)
        // Heading 180 puts the hazard behind.
        assertNull(a.check(here, 180.0, 10.0, listOf(crash), "en", now = 1_000).ahead)
        // A hazard for traffic heading 180 does not count while heading 0.
        assertNull(a.check(here, 0.0, 10.0, listOf(crash.copy(key = "e2", travelBearing = 180)), "en").ahead)
        assertEquals("Speed camera in 300 metres, limit 90",
            a.check(here, 0.0, 10.0, listOf(Hazard("c1", "camera", crash.at, maxspeed = 90)), "en").say)
    }

    @Test fun announcerSpeaksEachBandOnce() {
        val lanes = listOf(Lane(listOf("left"), true), Lane(listOf("straight"), false))
        val line = RouteLine(listOf(LonLat(101.0, 3.0), LonLat(101.0, 3.03)),
            listOf(turn("Head north", 1, 0), turn("Turn left", 15, 1, lanes)))
        // The distance to the next maneuver fills both distance slots of Progress.
        fun at(toNext: Double) = Progress(LonLat(101.0, 3.0), 0, 0.0, 1, toNext, toNext, 60, 0.0)
        val a = Announcer()
        assertNull(a.check(at(900.0), line, 25.0, "en"))
        assertEquals("In 800 metres, turn left", a.check(at(800.0), line, 25.0, "en"))
        // 790 m falls in the band already spoken at 800.
        assertNull(a.check(at(790.0), line, 25.0, "en"))
        // The lane hint comes from the lane flagged true, the left one.
        assertEquals("In 250 metres, turn left, use the left lane", a.check(at(250.0), line, 25.0, "en"))
        assertEquals("Turn left", a.check(at(50.0), line, 25.0, "en"))
        // LESS drops the 800 m band and ALERTS drops the one at the turn.
        assertNull(Announcer().check(at(800.0), line, 25.0, "en", VoiceLevel.LESS))
        assertNull(Announcer().check(at(50.0), line, 25.0, "en", VoiceLevel.ALERTS))
    }

    /** What the server's limits, tunnels and roadside points become on the way: each told once, and only where it applies. */
    @Test fun routeWatchesTellLimitsTunnelsAndSchools() {
        // 41 points make a line of about 4 km; index n is about n × 100 m along.
        val pts = (0..40).map { LonLat(101.0, 3.0 + it * 0.0009) } // ~100 m apart
        val line = RouteLine(pts, listOf(turn("Head north", 1, 0), turn("Continue onto Jalan Duta", 8, 30), turn("Arrive", 4, 40)))
        // A drop is told where one stretch ends as the next begins, by 10 km/h or more; once aloud.
        val drops = LimitDropWatch(line, listOf(SpeedLimit(0, 10, 90), SpeedLimit(10, 20, 60), SpeedLimit(21, 30, 30), SpeedLimit(30, 40, 25)))
        // At 400 m the drop at index 10, about 1000 m, is 600 m away and not yet told.
        assertNull(drops.update(400.0, "en"))
        assertEquals("Speed limit drops to 60 in 400 metres", drops.update(600.0, "en")?.say)
        // The next call carries 60 but no words.
        assertEquals(60 to null, drops.update(700.0, "en")?.let { it.kmh to it.say })
        // The 60 stretch ends at index 20 and the 30 one starts at 21, so that drop is not told.
        assertNull(drops.update(1700.0, "en"))
        // 30 to 25 is a drop of only 5 km/h.
        assertNull(drops.update(2600.0, "en"))
        // At the shared index 10 the later stretch's limit is returned.
        assertEquals(60, limitAt(listOf(SpeedLimit(0, 10, 90), SpeedLimit(10, 20, 60)), 10))
        // The tunnel spans indexes 5 to 15, across the 90 and 60 stretches, and yields only 60.
        assertEquals(listOf(60), NavSession.tunnelLimitsOf(Route(pts, 0, 0, false, false, false, null, emptyList(),
            speedLimits = listOf(SpeedLimit(0, 10, 90), SpeedLimit(10, 20, 60)), tunnels = listOf(5..15))))
        // A tunnel tells the first maneuver past it when that is more than 600 m on, once.
        val tunnel = listOf(line.alongAt(10)..line.alongAt(30))
        // A fresh watch first called 350 m inside the tunnel says nothing.
        assertNull(TunnelWatch(line, tunnel).update(line.alongAt(10) + 350, "en"))
        val t = TunnelWatch(line, tunnel)
        // Jalan Duta at index 30 is 20 points, about 2 km, past the entry.
        assertEquals("Entering a tunnel. Turn on your headlights. In 2 km, continue onto Jalan Duta", t.update(line.alongAt(10), "en"))
        assertNull(t.update(line.alongAt(10) + 50, "en"))
        // From an entry at index 25 the maneuver is only about 500 m on.
        assertNull(TunnelWatch(line, listOf(line.alongAt(25)..line.alongAt(30))).update(line.alongAt(25), "en"))
        assertEquals("Entering a tunnel. Turn on your headlights. In 2 km, continue onto Jalan Duta",
            TunnelWatch(line, listOf(line.alongAt(10)..line.alongAt(20))).update(line.alongAt(10), "en"))
        // Schools count on weekdays from 06:30 to 18:30.
        fun at(day: Int, h: Int, m: Int) = java.util.Calendar.getInstance().apply { set(2026, 11, day, h, m) }
        // Calendar months count from 0, so 11 is the twelfth month; both edge minutes count.
        assertTrue(PointWatch.schoolHours(at(16, 6, 30)) && PointWatch.schoolHours(at(16, 18, 30)))
        assertFalse(PointWatch.schoolHours(at(16, 18, 31)) || PointWatch.schoolHours(at(19, 12, 0)))
    }

    @Test fun spokenTextPartsAndClips() {
        // 950 m is told as 1 km.
        assertEquals("1 km", Speech.distance(950.0, "en"))
        assertEquals("1.2 kilometer", Speech.distance(1234.0, "ms"))
        // 99 m is told as 100.
        assertEquals("Dalam 100 meter, belok kiri", Speech.ahead("Belok kiri", 99.0, "ms"))
        // Jln becomes Jalan and the /B31 part is dropped.
        assertEquals("Jalan Ampang", SpeechText.forVoice("Jln Ampang/B31", "en"))
        assertEquals(listOf(VoiceParts.Part("In 300 metres, turn onto", false), VoiceParts.Part("Jalan Tun Razak", true)),
            VoiceParts.split("In 300 metres, turn onto Jalan Tun Razak", "en"))
        assertEquals(listOf(VoiceParts.Part("Follow the signs to Airport", false)), VoiceParts.split("Follow the signs to Airport", "en"))
        // The lambda says whether a clip is available; the road name stays text.
        assertEquals(listOf(Recorded.Piece("voice/hak/p006.webm"), Recorded.Piece("voice/hak/p023.webm"), Recorded.Piece(null, "Jalan Ampang")),
            Recorded.split("前方 300 米后，左转，进入 Jalan Ampang", "hak") { true })
        // A distance with no clip near it stays whole in the text, its last digits not taken for another.
        assertEquals(listOf(Recorded.Piece(null, "130公里后"), Recorded.Piece("voice/hak/p022.webm")),
            Recorded.split("130公里后，左转", "hak") { true })
        // A missing clip leaves the words to speech.
        assertEquals(listOf(Recorded.Piece(null, "前方300米后，左转，进入Jalan Ampang")),
            Recorded.split("前方 300 米后，左转，进入 Jalan Ampang", "hak") { false })
    }

    @Test fun shareLinkRoundTrips() {
        val before = Locale.getDefault()
        // The link must keep dots, five decimals and a trimmed, percent-encoded name even under
        // this locale.
        Locale.setDefault(Locale.GERMANY) // decimal comma
        try {
            val url = ShareLink.url(LonLat(101.68686, 3.139), " Nasi Lemak & Co ")
            assertEquals("https://share.example/p/3.13900,101.68686?n=Nasi%20Lemak%20%26%20Co", url)
            assertEquals(ShareLink.Shared(LonLat(101.68686, 3.139), "Nasi Lemak & Co"), ShareLink.parse(url))
        } finally { Locale.setDefault(before) }
    }
}
