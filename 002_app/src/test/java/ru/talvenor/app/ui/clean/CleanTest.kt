/*
 * Runs the clean, restore, launcher and ADB-off actions of CleanViewModel on TVs started through
 * TvTest. Each test checks the screen the view model reports and the TV's own state, read back
 * over the shell. plan is the order in which the exact model's seven packages are disabled, and
 * Snapshot.disabledByUs must follow the same order. The snapshot lives on the phone under the TV
 * serial and as a JSON file on the TV. Restore uses it to re-enable packages and put settings
 * back, then deletes both copies.
 */
package ru.talvenor.app.ui.clean

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.talvenor.app.R
import ru.talvenor.app.tv.Snapshot
import ru.talvenor.app.ui.clean.CleanViewModel.Screen

/** Clean, restore, the launcher, ADB off. Tests begin at the view model's call, behind the licence button. */
class CleanTest : TvTest() {
    private val serial = "TCL55P725A0K3X91"
    private val plan = listOf(
        "com.tcl.waterfall.overseas", "com.tcl.appmarket2", "com.tcl.usercenter", "com.tcl.tvweishi",
        "com.google.android.play.games", "com.google.android.videos", "com.google.android.music",
    )

    /**
     * Turns pm list output into bare package names and skips blank lines, so the result can be
     * compared as a set.
     */
    private fun disabledOn(tv: standin.tv.TvStandIn) =
        tv.shell("pm list packages -d").lines().filter { it.isNotBlank() }.map { it.removePrefix("package:") }.toSet()

    @Test fun cleanDisablesThePlanAndKeepsTheSnapshotOnPhoneAndTv() {
        val tv = tv("tcl", "127.0.0.2")
        ready("127.0.0.2")
        vm.clean()
        val done = screen<Screen.Done>()
        assertEquals(str(R.string.done_title), done.title)
        // startsWith allows more text after the part that reports seven disabled packages.
        assertTrue(done.text.startsWith(str(R.string.done_text, 7)))
        assertTrue(done.canRestore)
        // The package that was already off stays disabled alongside the plan.
        assertEquals(plan.toSet() + "com.tcl.gamecenter", disabledOn(tv))
        val phone = Snapshot.load(app, serial)!!
        assertEquals(plan, phone.disabledByUs)
        // disabledBefore holds what was off before cleaning, which is why restore later leaves
        // that package disabled.
        assertEquals(listOf("com.tcl.gamecenter"), phone.disabledBefore)
        assertEquals("com.google.android.apps.tv.launcherx/com.google.android.apps.tv.launcherx.home.HomeActivity", phone.homeComponent)
        // The copy on the TV is parsed with Gson into the same Snapshot class so its list can be
        // compared.
        val onTv = Gson().fromJson(tv.shell("cat /data/local/tmp/tvclean-snapshot.json"), Snapshot::class.java)
        assertEquals(plan, onTv.disabledByUs)
    }

    @Test fun tvThatDropsTheConnectionNamesTheLastDisabledPackage() {
        // This TV profile drops the connection during cleaning; the error lists each package
        // disabled so far and marks the second one as the last.
        tv("tcl-drop", "127.0.0.2")
        ready("127.0.0.2")
        vm.clean()
        val s = screen<Screen.Start> { it.error }
        assertEquals(str(R.string.lost_after_disable, "com.tcl.waterfall.overseas\ncom.tcl.appmarket2  ← последний"), s.message)
        // The phone's snapshot holds exactly the two packages disabled before the drop, so restore
        // can still undo them.
        assertEquals(plan.take(2), Snapshot.load(app, serial)!!.disabledByUs)
    }

    @Test fun restoreBringsTheTvBackToTheSnapshot() {
        val tv = tv("tcl", "127.0.0.2")
        ready("127.0.0.2")
        // Setting a known value before cleaning lets the snapshot record 0.5, and the later 0.2
        // must be undone by restore.
        tv.shell("settings put global window_animation_scale 0.5")
        vm.clean()
        screen<Screen.Done>()
        tv.shell("settings put global window_animation_scale 0.2")
        vm.restore()
        val done = screen<Screen.Done> { it.title == str(R.string.restored_title) }
        assertEquals(str(R.string.restored_text, 7), done.text)
        assertEquals(setOf("com.tcl.gamecenter"), disabledOn(tv))
        assertEquals("0.5", tv.shell("settings get global window_animation_scale").trim())
        assertNull(Snapshot.load(app, serial))
        // Redirecting cat's errors to /dev/null means an empty result shows that the snapshot file
        // on the TV was removed.
        assertEquals("", tv.shell("cat /data/local/tmp/tvclean-snapshot.json 2>/dev/null"))
    }

    @Test fun launcherBecomesHomeOnTclAndIsBlockedWhereTheFirmwareKeepsItsHome() {
        val tcl = tv("tcl", "127.0.0.2")
        ready("127.0.0.2")
        vm.installLauncher()
        val ok = screen<Screen.Done>()
        assertEquals(str(R.string.launcher_done_title), ok.title)
        // Resolving the HOME intent shows which activity the TV now opens as its home screen.
        assertTrue(tcl.shell("cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME")
            .contains("ru.talvenor.launcher/"))
        val snap = Snapshot.load(app, serial)!!
        assertTrue(snap.launcherInstalled)
        assertEquals("ru.talvenor.launcher", snap.launcherPackage)

        val xiaomi = tv("xiaomi", "127.0.0.3")
        // reset returns to Start so that a second TV can be connected in the same test.
        vm.reset()
        screen<Screen.Start>()
        ready("127.0.0.3")
        vm.installLauncher()
        val blocked = screen<Screen.Done>()
        assertEquals(str(R.string.launcher_blocked, "com.mitv.tvhome"), blocked.text)
        assertEquals("", xiaomi.shell("pm path com.ts.launcher"))
        // No snapshot is saved for the TV whose launcher install was blocked.
        assertNull(Snapshot.load(app, "XMT4A32C7710452"))
    }

    @Test fun adbOffTurnsItOffOnTheTvAndReturnsToStart() {
        val tv = tv("tcl", "127.0.0.2")
        ready("127.0.0.2")
        vm.disableAdbOnTv()
        val s = screen<Screen.Start>()
        assertEquals(str(R.string.adb_disabled_done), s.message)
        assertFalse(s.error)
        assertEquals("0", tv.shell("settings get global adb_enabled").trim())
        // Once ADB is off on the TV, the view model drops its TV.
        assertNull(vm.tv)
    }
}
