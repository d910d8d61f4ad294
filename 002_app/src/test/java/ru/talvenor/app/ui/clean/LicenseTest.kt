/*
 * Drives the licence flow of CleanViewModel against ServerStandIn, started on the port from
 * BuildConfig.SERVER_URL, with HTTPS using its socket factory. Buying creates a pending order and
 * emits a payment URL on openUrl. Checking the order reports pending until the server marks it
 * paid; the licence it then returns fails its signature check and is not kept. Activation rejects
 * a malformed code first, and a well-formed code is put into upper-case dash-separated groups
 * before the integrity check refuses it.
 */
package ru.talvenor.app.ui.clean

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import ru.talvenor.app.BuildConfig
import ru.talvenor.app.R
import ru.talvenor.app.ui.clean.CleanViewModel.Screen
import standin.server.ServerStandIn

/** The licence against the server stand-in, which never pays by itself and refuses every activation. */
class LicenseTest : TvTest() {
    private lateinit var server: ServerStandIn

    @Before fun server() {
        // The run points the app's server setting (tvclean.server) at this machine; the stand-in listens there.
        val url = URL(BuildConfig.SERVER_URL)
        // Only the port is taken from the URL, so scheme and host are checked here to make sure
        // the app talks to this machine over HTTPS.
        assertEquals("https://127.0.0.1", "${url.protocol}://${url.host}")
        // Each test gives the server a fresh temporary folder.
        server = ServerStandIn.start(url.port, tmp.newFolder().toPath())
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslSocketFactory())
    }

    @After fun stopServer() = server.close()

    /** The Ready screen once it shows [notice]. */
    private fun notice(text: String) = screen<Screen.Ready> { it.notice == text }

    @Test fun boughtOrderStaysPendingAndAPaidUnsignedLicenceIsRefused() {
        ready("127.0.0.2".also { tv("tcl", it) })
        vm.buy()
        notice(str(R.string.license_opening))
        // first suspends until the view model emits the payment URL on openUrl.
        val url = runBlocking { vm.openUrl.first() }
        val order = vm.licenses.pendingOrder
        assertNotNull(order)
        // The URL starts with the server's pay path for this order's id.
        assertTrue(url.startsWith(server.baseUrl() + "/pay/${order!!.id}"))

        // Before the server marks the order paid, the check leaves it pending.
        vm.checkPendingOrder(true)
        notice(str(R.string.license_pending))

        server.markPaid(order.id.toString())
        vm.checkPendingOrder(true)
        val r = screen<Screen.Ready> { it.notice != str(R.string.license_pending) }
        // The notice includes the last code that the licence store recorded.
        assertEquals(str(R.string.license_paid_bad_signature, vm.licenses.lastCode!!), r.notice)
        assertFalse(r.licensed)
        // The refused licence is not stored.
        assertTrue(vm.licenses.all().isEmpty())
    }

    @Test fun codesAreRefusedAndReadyStaysUnlicensed() {
        ready("127.0.0.2".also { tv("tcl", it) })
        // Six characters in a shape the format check rejects give license_bad_code.
        vm.activate("ABC-12")
        notice(str(R.string.license_bad_code))
        // A well-formed code: this build is not signed with the release key, so the integrity check refuses it.
        vm.activate("abcd efgh jk23")
        val r = notice(str(R.string.integrity_failed))
        assertFalse(r.licensed)
        assertEquals(str(R.string.license_offer), r.licenseText)
        // Spaces become dashes and letters become upper case, giving three groups of four.
        assertEquals("ABCD-EFGH-JK23", vm.licenses.lastCode)
        assertTrue(vm.licenses.verified().isEmpty())
    }
}
