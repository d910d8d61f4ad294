package ru.talvenor.app.ui.clean

import android.app.Application
import android.os.Looper
import java.nio.file.Paths
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import robohost.Start
import ru.talvenor.app.ui.Device
import standin.tv.TvStandIn

/** Test helper: the phone on a Wi-Fi of 127.0.0.1/24, TV stand-ins on loopback, the view model as the fragments use it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Start.LoopbackNetwork::class])
abstract class TvTest {
    @get:Rule val tmp = TemporaryFolder()
    private val tvs = mutableListOf<TvStandIn>()
    val app: Application get() = RuntimeEnvironment.getApplication()
    val vm: CleanViewModel by lazy { CleanViewModel(app) }

    @Before fun wifi() = Start.wifi(app, "127.0.0.1/24")

    @After fun stopTvs() = tvs.forEach { it.close() }

    /**
     * The profile path is resolved from the test run's working directory. Each TV gets a fresh
     * temporary folder, and TvStandIn.start sets up its state from the profile because that folder
     * is empty.
     */
    fun tv(profile: String, address: String): TvStandIn =
        TvStandIn.start(Paths.get("../stubs/tv/profiles/$profile.json"), address, tmp.newFolder().toPath()).also { tvs += it }

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Runs the main looper (advancing its clock) until [get] gives a value. */
    fun <T> await(timeoutMs: Long = 90_000, get: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            get()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out on screen ${vm.screen.value}")
            Thread.sleep(20)
        }
    }

    /** The screen of type [T] once the view model's operation is over. */
    inline fun <reified T : CleanViewModel.Screen> screen(crossinline ok: (T) -> Boolean = { true }): T =
        await { (vm.screen.value as? T)?.takeIf { idle() && ok(it) } }

    /**
     * busy is true while an operation runs, so screen() does not take a screen shown in the middle
     * of one.
     */
    fun idle() = !vm.busy

    /** Connects to the TV stand-in on [address] as a tap on its device row does, and waits for Ready. */
    fun ready(address: String): CleanViewModel.Screen.Ready {
        vm.connect(Device(address, 5555, adb = true, tls = false))
        // T is inferred as Ready from the return type. If the connection ends on any other screen,
        // this waits until the timeout and then fails with an error naming that screen.
        return screen()
    }
}
