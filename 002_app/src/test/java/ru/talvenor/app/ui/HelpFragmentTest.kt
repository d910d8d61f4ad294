package ru.talvenor.app.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.talvenor.app.R
import ru.talvenor.app.tv.BrandGuess

/** A13: a brand card opens from openHelp(card); the licences dialog shows licenses.txt. */
@RunWith(RobolectricTestRunner::class)
class HelpFragmentTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val help get() = activity.supportFragmentManager.findFragmentByTag("help")!!

    @Test
    fun openHelpExpandsOnlyTheRequestedCard() {
        activity.openHelp(BrandGuess.Card.XIAOMI)
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(help.isHidden)
        val brands = help.requireView().requireViewById<ViewGroup>(R.id.brands)
        fun open(i: Int) = brands.getChildAt(i).requireViewById<View>(R.id.brandText).visibility == View.VISIBLE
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
        assertTrue(expected.isNotBlank())
        activity.openHelp()
        shadowOf(Looper.getMainLooper()).idle()

        help.requireView().requireViewById<View>(R.id.btnLicenses).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(expected, dialog.requireViewById<TextView>(R.id.dialogText).text.toString())
    }
}
