package de.weldavio.u515

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.weldavio.u515.audio.Tones
import de.weldavio.u515.data.OilState
import de.weldavio.u515.data.OilStore
import de.weldavio.u515.data.Prefs
import de.weldavio.u515.stubs.SimCar
import java.time.Duration
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The view model's rules for alarms, fan tones, notices, the oil service and the scan history. */
@RunWith(AndroidJUnit4::class)
class DashboardViewModelTest {
    private val bench = StandIn()
    private val app = bench.app

    @After fun tearDown() = bench.close()

    /** A view model reading [car] through the adapter stand-in, once it is live. */
    private fun live(car: SimCar) = bench.model(car).also { bench.live(it) }

    @Test
    fun coolantLevelsWithHysteresisAndDismissal() {
        val car = SimCar()
        val vm = live(car)
        fun level(c: Float): Int {
            car.coolantC = c
            bench.until { vm.state.value.coolantC == c }
            return vm.state.value.coolantLevel
        }
        assertEquals(0, level(104f))
        assertNull(vm.alert.value)
        assertEquals(1, level(108f))          // coming up, 108 °C is only level 1
        assertEquals(1, vm.alert.value?.level)
        assertEquals(2, level(110f))
        assertEquals(2, level(107f))          // level 2 holds down to 107 °C
        assertEquals(107f, vm.alert.value?.coolantC)
        assertEquals(1, level(106f))
        assertEquals(1, level(102f))          // level 1 holds down to 102 °C
        assertEquals(0, level(101f))
        assertNull(vm.alert.value)
        // A dismissed level stays quiet until the engine cools to level 0; a higher one still alarms.
        level(105f)
        vm.dismissAlert()
        level(106f)
        assertNull(vm.alert.value)
        level(111f)
        assertEquals(2, vm.alert.value?.level)
    }

    @Test
    fun noticesShowOnceAndReArm() {
        val car = SimCar().apply { rpm = 0f; batteryV = 11.5f }
        val vm = live(car)
        fun volts(v: Float) {
            car.batteryV = v
            bench.until { abs((vm.state.value.batteryV ?: 0f) - v) < 0.05f }
        }
        bench.until { vm.notice.value?.id == "lowbat" }
        vm.dismissNotice()
        volts(11.7f)
        assertNull(vm.notice.value)           // still low, but never shown twice
        volts(12.5f)                          // healthy again: re-armed
        volts(11.5f)
        assertEquals("lowbat", vm.notice.value?.id)
        // Check engine re-arms with every new stored code.
        car.stored += "P0133"
        bench.until { vm.notice.value?.id == "mil" }
        vm.dismissNotice()
        car.stored += "P0171"
        bench.until { vm.notice.value?.id == "mil" }
        assertTrue(vm.notice.value!!.message.contains("2 fault codes"))
    }

    @Test
    fun oilSetUpAndReminders() {
        val car = SimCar().apply { rpm = 0f }
        val vm = live(car)
        /** Switches the engine off and on again: the oil is checked at each start. */
        fun start(): String? {
            car.rpm = 0f
            bench.until { !vm.state.value.engineOn }
            vm.dismissNotice()
            car.rpm = 820f
            bench.until { vm.state.value.engineOn }
            return vm.notice.value?.id
        }
        assertEquals("oilsetup", start())
        vm.updateOil(9_600, null, 9_000)      // set-up needs both odometer readings
        assertFalse(vm.oil.value.setUp)
        assertEquals("oilsetup", start())
        vm.updateOil(9_600, 1_000, 9_000)
        assertTrue(vm.oil.value.setUp)
        assertEquals(9_600, vm.oil.value.levelCheckedAtKm)
        assertNull(vm.notice.value)
        // Kilometres count while live, also at a steady speed: a fair share of 25 m/s over the time
        // held, up to the last sample. With 400 km left the first heads-up comes on the way.
        val tSet = System.nanoTime()           // every sample counted after m0 comes after this
        car.speedKmh = 90f
        bench.until { vm.state.value.speedKmh == 90f }
        val m0 = vm.oil.value.odoMeters
        val t0 = System.nanoTime()
        bench.until { System.nanoTime() - t0 > 4_000_000_000L }
        val m1 = vm.oil.value.odoMeters
        bench.until { vm.oil.value.odoMeters != m1 }
        val metres = vm.oil.value.odoMeters - m0
        val expected = 25.0 * (System.nanoTime() - t0) / 1e9
        val most = 25.0 * (System.nanoTime() - tSet) / 1e9 + 1
        car.speedKmh = 0f
        assertTrue("$metres m of $expected up to $most", metres > 0.8 * expected && metres < most)
        assertEquals("oilsoon1", vm.notice.value?.id)
        assertEquals(1, vm.oil.value.soonStage)
        assertNull(start())                   // each heads-up once
        vm.updateOil(9_950, null, null)
        assertEquals("oilsoon2", start())
        vm.updateOil(10_200, null, null)
        assertEquals("oildue", start())
        assertEquals("oildue", start())       // due: at every start
        vm.oilChanged(10_100)                 // never moves the odometer back
        assertEquals(10_200, vm.oil.value.odoKm)
        assertEquals(0, vm.oil.value.soonStage)
        vm.updateOil(11_700, null, null)
        assertEquals("oillevel", start())     // over 1 500 km since the dipstick
        vm.oilLevelChecked()
        assertNull(vm.notice.value)
        assertEquals(11_700, vm.oil.value.levelCheckedAtKm)
        assertEquals(vm.oil.value, OilStore(app).load())
    }

    @Test
    fun oilDueByAgeRemindsAtStartNotOnTheWay() {
        val overAYear = 400L * 86_400_000L
        OilStore(app).save(OilState(setUp = true, odoMeters = 9_600_000, changedAtKm = 1_000,
            changedAtMs = System.currentTimeMillis() - overAYear, levelCheckedAtKm = 9_600))
        val car = SimCar()
        val vm = live(car)
        assertEquals("oildue", vm.notice.value?.id)   // at the engine start
        vm.dismissNotice()
        car.speedKmh = 90f
        val m0 = vm.oil.value.odoMeters
        bench.until { vm.oil.value.odoMeters - m0 > 50 }
        assertNull(vm.notice.value)                    // with 400 km left, not again on the way
    }

    @Test
    fun demoFanStageChangesPlayTheFanTone() {
        // Tones renders each kind on its first play and keeps it: an entry for FanOn shows it was played.
        val played = ReflectionHelpers.getField<HashMap<Tones.Kind, ShortArray>>(Tones, "cache")
        synchronized(played) { played.clear() }
        val vm = bench.vm()
        // The demo's coolant passes 93 °C about 17 s into the drive, which starts the first fan.
        repeat(200) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertEquals(1, vm.state.value.fanStage)
        // The tone renders on Tones' own thread; the drive stays where it is meanwhile.
        val end = System.currentTimeMillis() + 20_000
        while (synchronized(played) { Tones.Kind.FanOn !in played } && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(synchronized(played) { Tones.Kind.FanOn in played })
    }

    @Test
    fun scanHistoryKeepsTheNewest15() {
        val prefs = Prefs(app)
        repeat(15) { prefs.addScanHistory("old $it") }
        val vm = bench.vm()
        vm.startScan()
        vm.startScan()                        // ignored while the first one runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val history = vm.scanHistory.value
        assertEquals(15, history.size)
        assertTrue(history[0], history[0].endsWith(" · no faults"))
        assertEquals("old 14", history[1])
        assertEquals(history, Prefs(app).scanHistory())
        assertFalse(vm.scan.value.running)
    }
}
