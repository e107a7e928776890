package de.weldavio.u515.obd

import androidx.test.ext.junit.runners.AndroidJUnit4
import de.weldavio.u515.StandIn
import de.weldavio.u515.data.ConnectionState
import de.weldavio.u515.data.DtcKind
import de.weldavio.u515.stubs.FreezeFrame
import de.weldavio.u515.stubs.Protocol
import de.weldavio.u515.stubs.SimCar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The live car through the view model as the app joins it, against the adapter stand-in. */
@RunWith(AndroidJUnit4::class)
class LiveSourceTest {
    private val bench = StandIn()

    @After fun tearDown() = bench.close()

    @Test fun liveStateFollowsTheCar() {
        // Engine off: the resting voltage gives the charge, which is kept once the engine runs.
        val car = SimCar().apply { rpm = 0f; batteryV = 12.5f; stored += "P0171" }
        val vm = bench.model(car)
        // The source connects on real threads, so the looper must be run until the state turns
        // Live before anything is read.
        bench.until { vm.state.value.connection == ConnectionState.Live }
        val off = vm.state.value
        assertFalse(off.engineOn)
        // A resting 12.5 V is expected to read as 80 % charge, give or take 0.5.
        assertEquals(80f, off.socPct!!, 0.5f)
        assertTrue(off.milOn)
        assertEquals(1, off.storedDtcCount)

        // The engine starts before the charging voltage shows, as in a car.
        car.rpm = 2450f
        bench.until { vm.state.value.engineOn }
        car.apply { speedKmh = 87f; coolantC = 96f; batteryV = 14.2f; ltftPct = -10f }
        // A poll round may straddle the change: wait for one that saw all of it.
        bench.until { vm.state.value.run { speedKmh == 87f && coolantC == 96f && batteryV!! > 14f && ltftPct!! < -9f } }
        val s = vm.state.value
        assertTrue(s.engineOn)
        assertEquals(2450f, s.rpm!!, 0.5f)
        assertEquals(96f, s.coolantC!!, 0f)
        assertEquals(14.2f, s.batteryV!!, 0.01f)
        assertEquals(80f, s.socPct!!, 0.5f)
        assertEquals(22f, s.loadPct!!, 0.5f)
        assertEquals(25f, s.intakeAirC!!, 0f)
        assertEquals(33f, s.manifoldKpa!!, 0f)
        assertEquals(12f, s.ambientC!!, 0f)
        assertEquals(101f, s.baroKpa!!, 0f)
        assertTrue(s.runTimeSec!! in 300..330)      // counted on from 300 s while the engine runs
        assertEquals(1.6f, s.stftPct!!, 0.8f)
        assertEquals(-10f, s.ltftPct!!, 0.8f)
        assertEquals(12f, s.timingDeg!!, 0.5f)
        assertEquals(14f, s.throttlePct!!, 0.5f)
        assertEquals(1f, s.lambda!!, 0.001f)
        assertEquals(0.65f, s.o2RearV!!, 0.005f)
        assertEquals(true, s.closedLoop)
        // A SimCar built without a protocol answers as CAN, so the diagnostics text names its
        // standard.
        assertTrue("ISO 15765-4" in vm.diagnostics())
    }

    @Test fun scanReadsStoredPendingPermanentAndFreezeFrame() {
        val car = SimCar().apply {
            // Three stored codes take two CAN frames, with the count byte and padding.
            stored += listOf("P0133", "P0171", "P0300")
            pending += "P0420"
            permanent += listOf("P0133", "P0442")
            freeze = FreezeFrame("P0300", coolantC = 97f, rpm = 2200f, speedKmh = 64f, loadPct = 40f, intakeC = 31f)
        }
        val vm = bench.model(car)
        bench.until { vm.state.value.connection == ConnectionState.Live }
        vm.startScan()
        // The scan runs asynchronously; the report stays null until it is done.
        bench.until { vm.scan.value.report != null }
        val r = vm.scan.value.report!!
        assertTrue(r.trusted)
        assertEquals(true, r.milOn)
        // Stored codes come first in the car's order, then pending, then permanent. P0133 is both
        // stored and permanent but is listed once, as Stored, so only P0442 shows as Permanent.
        assertEquals(
            listOf("P0133" to DtcKind.Stored, "P0171" to DtcKind.Stored, "P0300" to DtcKind.Stored,
                "P0420" to DtcKind.Pending, "P0442" to DtcKind.Permanent),
            r.dtcs.map { it.code to it.kind },
        )
        // The third entry is P0300, which must be rated at severity 2.
        assertEquals(2, r.dtcs[2].severity)
        assertEquals("P0300", r.freezeDtc)
        assertEquals(
            listOf("Coolant" to "97 °C", "Engine speed" to "2200 rpm", "Speed" to "64 km/h",
                "Engine load" to "40 %", "Intake air" to "31 °C"),
            r.freezeFrame,
        )
        assertEquals(listOf("Evaporative system"), r.monitors.filter { !it.complete }.map { it.name })
        assertEquals(1f, vm.scan.value.progress, 0f)
        // The newest history entry comes first and ends with all five codes, joined by commas.
        assertTrue(vm.scanHistory.value.first().endsWith("P0133, P0171, P0300, P0420, P0442"))
    }

    @Test fun clearSendsMode04AndScansAgain() {
        val car = SimCar().apply { stored += "P0300"; pending += "P0420"; permanent += "P0300" }
        val vm = bench.model(car)
        bench.until { vm.state.value.connection == ConnectionState.Live }
        // Clearing is followed by a new scan, so its report shows what is left after the clear.
        vm.clearFaults()
        bench.until { vm.scan.value.report != null }
        val r = vm.scan.value.report!!
        assertTrue(car.stored.isEmpty() && car.pending.isEmpty())
        assertEquals(false, r.milOn)
        // A permanent code stays until the engine computer's own checks pass.
        assertEquals(listOf("P0300" to DtcKind.Permanent), r.dtcs.map { it.code to it.kind })
    }

    @Test fun reconnectsAfterTheLinkDrops() {
        // K-Line, no PID 42: one PID a request, and the battery from the adapter (ATRV).
        val car = SimCar(Protocol.KLINE).apply { supportedPids -= 0x42; batteryV = 13.9f; speedKmh = 30f }
        val vm = bench.model(car)
        bench.until { vm.state.value.connection == ConnectionState.Live }
        assertEquals(13.9f, vm.state.value.batteryV!!, 0.01f)
        // Dropping the link makes the source report Disconnected with a message, then reconnect by
        // itself.
        bench.elm!!.dropLink()
        bench.until { vm.state.value.connection == ConnectionState.Disconnected }
        assertTrue(vm.state.value.message!!.startsWith("Connection lost"))
        // A new speed after the drop shows that fresh readings arrive once the link is back, not
        // the 30 km/h read before it.
        car.speedKmh = 45f
        bench.until { vm.state.value.connection == ConnectionState.Live && vm.state.value.speedKmh == 45f }
    }

    @Test fun noBluetoothGivesError() = runBlocking {
        // The null argument stands for no Bluetooth adapter, which must end in an Error state
        // naming Bluetooth.
        val src = LiveSource(null, StandIn.ADDR)
        // run() is launched on its own dispatcher and cancelled at the end, because runBlocking
        // waits for its children before it returns.
        val job = launch(Dispatchers.Default) { src.run() }
        val err = withTimeout(5_000) { src.state.first { it.connection == ConnectionState.Error } }
        assertTrue(err.message!!.contains("Bluetooth"))
        job.cancel()
    }

}
