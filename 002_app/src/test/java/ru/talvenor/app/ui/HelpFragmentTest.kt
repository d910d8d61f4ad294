/*
 * Drives the help tab of a fully set up MainActivity under Robolectric. UI actions post work to
 * the main looper, so each test idles it before reading views. The first test checks that openHelp
 * with a card shows the help fragment with only that card's text visible. The second checks that
 * the licences button opens a dialog holding the text of the licenses.txt asset. The third runs
 * the update check against ServerStandIn on the port taken from BuildConfig.SERVER_URL and then
 * waits for the result text.
 */
package ru.talvenor.app.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.talvenor.app.BuildConfig
import ru.talvenor.app.R
import ru.talvenor.app.tv.BrandGuess
import standin.server.ServerStandIn

/** A brand card opens from openHelp(card); the licences dialog shows licenses.txt; the update check. */
@RunWith(RobolectricTestRunner::class)
class HelpFragmentTest {
    @get:Rule val tmp = TemporaryFolder()

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * A getter, so each use looks the fragment up again; the fragment exists only after openHelp
     * or the help tab has added it under the tag help.
     */
    private val help get() = activity.supportFragmentManager.findFragmentByTag("help")!!

    @Test
    fun openHelpExpandsOnlyTheRequestedCard() {
        activity.openHelp(BrandGuess.Card.XIAOMI)
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(help.isHidden)
        val brands = help.requireView().requireViewById<ViewGroup>(R.id.brands)
        // A card counts as open only when its brandText child is VISIBLE; INVISIBLE and GONE both
        // count as closed.
        fun open(i: Int) = brands.getChildAt(i).requireViewById<View>(R.id.brandText).visibility == View.VISIBLE
        // Index 3 is taken as the position of the requested card, and the title check fails if the
        // card order changes.
        val title = brands.getChildAt(3).requireViewById<TextView>(R.id.brandTitle).text.toString()
        assertEquals(activity.getString(R.string.brand_xiaomi_title), title)
        assertTrue(open(3))
        // The first card, open by default, is closed again.
        assertFalse(open(0))
        assertEquals(1, (0 until brands.childCount).count { open(it) })
    }

    @Test
    fun licencesDialogShowsTheAsset() {
        val expected = activity.assets.open("licenses.txt").bufferedReader().use { it.readText() }
        // Rules out an empty asset, which would let the dialog comparison pass without showing
        // anything.
        assertTrue(expected.isNotBlank())
        activity.openHelp()
        shadowOf(Looper.getMainLooper()).idle()

        // The click shows the dialog through the main looper, so the looper is idled before
        // getLatestDialog.
        help.requireView().requireViewById<View>(R.id.btnLicenses).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(expected, dialog.requireViewById<TextView>(R.id.dialogText).text.toString())
    }

    @Test
    fun updateCheckComparesWithTheInstalledVersion() {
        // The phone already runs the version that the server announces.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).apply {
            longVersionCode = 11; versionName = "0.5.1"
        }
        val folder = tmp.newFolder().toPath()
        Files.writeString(folder.resolve("version.json"),
            """{"versionCode":11,"versionName":"0.5.1","url":"/download/app.apk","sizeBytes":1,"sha256":"${"0".repeat(64)}"}""")
        ServerStandIn.start(URL(BuildConfig.SERVER_URL).port, folder).use { server ->
            HttpsURLConnection.setDefaultSSLSocketFactory(server.sslSocketFactory())
            activity.openHelp()
            shadowOf(Looper.getMainLooper()).idle()
            help.requireView().requireViewById<View>(R.id.btnUpdate).performClick()
            val text = help.requireView().requireViewById<TextView>(R.id.updateText)
            val latest = activity.getString(R.string.update_latest, "0.5.1")
            // The check finishes off the main thread, so the loop alternates idling the looper
            // with real sleeps for up to 100 rounds until the text leaves update_checking. The
            // assertion after the loop reads the final text whether or not the loop broke early.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                if (text.text.toString() != activity.getString(R.string.update_checking)) break
                Thread.sleep(50)
            }
            assertEquals(latest, text.text.toString())
        }
    }
}
