/*
 * Checks tab switching in MainActivity. Each tab's fragment is added under its own tag and the
 * others are hidden, so shown() lists the tags of fragments that are not hidden. Back from another
 * tab switches to Clean without finishing, and Back on Clean finishes the activity.
 */
package ru.talvenor.app.ui

import android.os.Looper
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.talvenor.app.R

/** The app starts on Clean, the three tabs switch, Back returns to Clean and then closes. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun tabsSwitchAndBackReturnsToCleanThenCloses() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.requireViewById<BottomNavigationView>(R.id.nav)
        // Fragments without a tag are dropped, so only the tab fragments can appear in the list.
        fun shown(): List<String> = activity.supportFragmentManager.fragments
            .filter { !it.isHidden }.map(Fragment::getTag).filterNotNull()

        assertEquals(R.id.tab_clean, nav.selectedItemId)
        assertEquals(listOf("clean"), shown())

        nav.selectedItemId = R.id.tab_help
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("help"), shown())

        nav.selectedItemId = R.id.tab_log
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("log"), shown())

        // Calling onBackPressed on the dispatcher runs the activity's registered Back callbacks
        // the same way a real Back press does.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.tab_clean, nav.selectedItemId)
        assertEquals(listOf("clean"), shown())
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        // A second Back, now on Clean, finishes the activity at once, without idling the looper.
        assertTrue(activity.isFinishing)
    }
}
