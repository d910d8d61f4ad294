/*
 * Covers the advanced list of every app on the TV in CleanViewModel, using TvTest's helpers to
 * start a TV, reach Ready and wait for state. loadApps fills vm.apps with rows that carry a
 * protection reason, a recommended flag, an enabled flag and a caution text. setAppEnabled toggles
 * a row on the TV, marks it working until the change is done, and records the change in the
 * phone's Snapshot for that TV serial.
 */
package ru.talvenor.app.ui.clean

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.talvenor.app.R
import ru.talvenor.app.tv.Safety
import ru.talvenor.app.tv.Snapshot
import ru.talvenor.app.ui.clean.CleanViewModel.AppsState

/** The advanced screen's list of every app on the TV. */
class AppsTest : TvTest() {

    /**
     * await keeps polling until the block gives a non-null value, so this returns the first state
     * that is not Loading.
     */
    private fun loaded() = await { vm.appsState.value.takeIf { it !is AppsState.Loading } }

    @Test fun listHasProtectedAndRecommendedRows() {
        ready("127.0.0.2".also { tv("tcl", it) })
        vm.loadApps()
        assertEquals(AppsState.Ready, loaded())
        val input = vm.apps.single { it.name == "com.tcl.tv" }
        assertEquals(Safety.Reason.TV_INPUT, input.blocked)
        val promo = vm.apps.single { it.name == "com.tcl.waterfall.overseas" }
        assertTrue(promo.recommended)
        assertNull(promo.blocked)
        assertFalse(vm.apps.single { it.name == "com.tcl.gamecenter" }.enabled)
        // The row's caution text is the Safety.CAUTION entry for that package.
        assertEquals(Safety.CAUTION["com.google.android.katniss"], vm.apps.single { it.name == "com.google.android.katniss" }.caution)
        // Recommended, unprotected rows come first.
        assertTrue(vm.apps.first().recommended)
    }

    @Test fun switchDisablesTheAppAndRecordsItInTheSnapshot() {
        val tv = tv("tcl", "127.0.0.2")
        ready("127.0.0.2")
        vm.loadApps()
        loaded()
        val row = vm.apps.single { it.name == "com.tcl.appmarket2" }
        val version = vm.appsVersion.value
        vm.setAppEnabled(row, false)
        // Waits until the row is no longer working and appsVersion has risen by at least two since
        // before the change.
        await { row.takeIf { !it.working && vm.appsVersion.value > version + 1 } }
        assertFalse(row.enabled)
        assertTrue(tv.shell("pm list packages -d").contains("package:com.tcl.appmarket2"))
        // disabledByUs lists only packages this app turned off; the package that was already off
        // before does not appear.
        assertEquals(listOf("com.tcl.appmarket2"), Snapshot.load(app, "TCL55P725A0K3X91")!!.disabledByUs)

        val off = vm.apps.single { it.name == "com.tcl.gamecenter" }
        vm.setAppEnabled(off, true)
        await { off.takeIf { !it.working } }
        assertTrue(off.enabled)
        // Turning on a package that was off before goes into the separate enabledByUs list.
        assertEquals(listOf("com.tcl.gamecenter"), Snapshot.load(app, "TCL55P725A0K3X91")!!.enabledByUs)
    }

    @Test fun lostTvGivesAnErrorAndRetryStaysWithoutAList() {
        val tv = tv("tcl", "127.0.0.2")
        ready("127.0.0.2")
        // Closing the TV after Ready makes the next load fail, which takes the connection_lost
        // path.
        tv.close()
        vm.loadApps()
        val error = loaded()
        assertEquals(AppsState.Error(str(R.string.advanced_error, str(R.string.connection_lost))), error)
        // Acknowledging the error leaves the state as it was and does not load a list.
        vm.appsErrorShown()
        assertTrue(vm.apps.isEmpty())
        assertEquals(error, vm.appsState.value)
    }
}
