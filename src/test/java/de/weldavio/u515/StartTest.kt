package de.weldavio.u515

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.weldavio.u515.audio.Tones
import de.weldavio.u515.data.AppSettings
import de.weldavio.u515.data.Prefs
import de.weldavio.u515.stubs.SimCar
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts MainActivity as the launcher does. The dashboard animates forever, so Compose is never
 * idle on its own: the tests move the main looper (the demo drive, the view model) and the frame
 * clock forward together.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val bench = StandIn()
    private val app = bench.app
    private var scenario: ActivityScenario<MainActivity>? = null

    // AndroidViewModelFactory keeps the first Application it is given in a static, and the activity's
    // default factory reuses it; Robolectric makes a new Application for every test.
    @Before fun freshFactory() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    // Destroying the activity clears its view model, so no source of this test outlives it.
    @After fun close() {
        scenario?.close()
        bench.close()
    }

    private fun start(): MainActivity {
        rule.mainClock.autoAdvance = false
        lateinit var a: MainActivity
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { a = it }
        return a
    }

    private fun run(ms: Long) = repeat((ms / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.mainClock.advanceTimeBy(50)
    }

    /** Runs looper and frames until [cond] holds; the live source talks on real threads meanwhile. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: ${texts()}" }
            run(50)
            Thread.sleep(20)
        }
    }

    private fun vm(a: MainActivity) = ViewModelProvider(a)[DashboardViewModel::class.java]

    /** Every text on screen (the activity and its dialogs), in tree order. */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    private fun click(label: String) {
        rule.onNode((hasText(label) or hasContentDescription(label)) and hasClickAction())
            .performSemanticsAction(SemanticsActions.OnClick)
        run(200)
    }

    /** The speed gauge's big number: the text just before its unit. */
    private fun shownSpeed() = texts().let { it[it.indexOf("KM/H") - 1] }.toFloat()

    @Test
    fun startsInDemoAndDrives() {
        val a = start()
        run(8_000)
        assertTrue(texts().toString(), "DEMO" in texts())
        assertTrue(shownSpeed() > 0f)
        // The default offset of 4 % raises the shown speed over the raw one.
        val raw = vm(a).state.value.speedKmh!!
        assertEquals(raw * 1.04f, shownSpeed(), 1f)
        // Real speed: the offset no longer applies.
        vm(a).updateSettings(vm(a).settings.value.copy(matchDashboard = false))
        run(100)
        assertEquals(vm(a).state.value.speedKmh!!, shownSpeed(), 1f)
    }

    @Test
    fun settingsSaveSoundsBrightnessAndAdapter() {
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 20)
        bench.pair(SimCar(), demo = true)
        val a = start()
        run(100)
        // The system's 20 of 255 is below the minimum of 45 %.
        assertEquals(0.45f, a.window.attributes.screenBrightness)
        click("SETTINGS")
        // The first switch is the sounds; the second "+" raises the minimum brightness to 50 %.
        rule.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.onAllNodes(hasText("+") and hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick)
        click("Car via OBDLink (Bluetooth)")
        click("OBDLink MX+  ·  00:11:22:33:44:55")
        click("SAVE")
        val saved = Prefs(app).load()
        assertEquals(AppSettings(demoMode = false, deviceAddress = "00:11:22:33:44:55", deviceName = "OBDLink MX+",
            minBrightnessPct = 50, sounds = false), saved)
        assertEquals(saved, vm(a).settings.value)
        assertFalse(Tones.enabled)
        assertEquals(0.5f, a.window.attributes.screenBrightness)
        until { texts().any { it.startsWith("LIVE") } }   // the chosen adapter now feeds the screen
    }

    @Test
    fun overlayButtonsDoTheirActions() {
        val car = SimCar()
        bench.pair(car, demo = false)            // engine running, oil service not set up yet
        val a = start()
        until { "SET UP OIL SERVICE" in texts() }
        click("OIL SERVICE")
        assertNull(vm(a).notice.value)
        assertTrue("ODOMETER AND INTERVAL" in texts())
        click("CANCEL")
        // The coolant alarm's OK takes it off the screen.
        car.coolantC = 111f
        until { vm(a).alert.value?.level == 2 }
        click("OK")
        assertNull(vm(a).alert.value)
    }

    @Test
    fun finishedScanReadsAHundredPercent() {
        start()
        run(1_000)
        click("SCAN")
        until { "No faults found" in texts() }
        run(5_000)                            // the ring glides to its end
        assertTrue(texts().toString(), "100%" in texts())
    }

    @Test
    @Suppress("DEPRECATION") // sendStickyBroadcast: how the system's battery state reaches the app here
    fun powerFollowsTheChargerAndAutoCloseFinishes() {
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB),
        )
        Prefs(app).save(AppSettings(autoClose = false))
        val a = start()
        val vm = vm(a)
        assertTrue(vm.powered.value)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        run(100)
        assertFalse(vm.powered.value)
        assertFalse(a.isFinishing)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        run(100)
        assertTrue(vm.powered.value)
        vm.updateSettings(vm.settings.value.copy(autoClose = true))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        run(100)
        assertTrue(a.isFinishing)
    }
}
