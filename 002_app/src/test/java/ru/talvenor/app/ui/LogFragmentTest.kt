/*
 * Opens the log tab of MainActivity, writes one summary line through DebugLog, and checks what the
 * copy and clear buttons do. The clipboard text must start with the phone line and the no-TV line,
 * then contain the summary section title and the log line marked as a summary. Clear must empty
 * the summary text, hide it and show the empty-log view.
 */
package ru.talvenor.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.talvenor.app.DebugLog
import ru.talvenor.app.R

/** Copy puts the header and the log on the clipboard; Clear empties the summary. */
@RunWith(RobolectricTestRunner::class)
class LogFragmentTest {

    @Test
    fun copyPutsHeaderAndLogThenClearEmptiesSummary() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the tab is what creates the fragment tagged log that is looked up below.
        activity.requireViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.tab_log
        DebugLog.summary("проверка журнала")
        // The summary reaches the view through the main looper, so the looper is idled before
        // summaryText is read.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.supportFragmentManager.findFragmentByTag("log")!!.requireView()
        val summary = view.requireViewById<TextView>(R.id.summaryText)
        assertTrue(summary.text.contains("проверка журнала"))

        view.requireViewById<View>(R.id.btnCopy).performClick()
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard is read right after the click with no idling, so the copy must complete
        // within the click itself.
        val clip = cm.primaryClip!!.getItemAt(0).text.toString()
        val phone = view.requireViewById<TextView>(R.id.phoneText).text.toString()
        // No TV is connected in this test, so the line after the phone text is log_tv_none.
        assertTrue(clip.startsWith(phone + "\n" + activity.getString(R.string.log_tv_none)))
        // The header's summary section, then the log itself with the summary line.
        assertTrue(clip.contains(activity.getString(R.string.log_summary_title) + ":\n"))
        assertTrue(clip.contains(" [итог] проверка журнала"))

        view.requireViewById<View>(R.id.btnClear).performClick()
        assertEquals("", summary.text.toString())
        assertEquals(View.GONE, summary.visibility)
        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.logEmpty).visibility)
    }
}
