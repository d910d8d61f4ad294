/*
 * Exercises TvScanner under Robolectric by faking the active network. network() gives that network
 * a single transport and a loopback /24 link address, so lan() reports the phone's address and
 * scan() sweeps hosts 1 to 254 of that subnet on port 5555. The first test opens a real listening
 * socket on one loopback host. It checks that scan finds that host, reports progress once per
 * address, and that probe tries only the named hosts and port. The second shows that without Wi-Fi
 * lan() is null and scan returns nothing without reporting any progress.
 */
package ru.talvenor.app.adb

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The TCP scan of the phone's /24 on port 5555 and the probe of named hosts. */
@RunWith(RobolectricTestRunner::class)
class TvScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Both the capabilities and the link properties are set on the same active network; the /24
     * prefix on the link address sets the range the scan covers.
     */
    private fun network(transport: Int) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.1/24")) })
    }

    @Test fun scanFindsTheListeningHostAndCountsEveryAddress() = runBlocking {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals("127.0.0.1", TvScanner.lan(app)!!.ip)
        // Binding port 5555 on one specific loopback host means only that address accepts
        // connections, so any other entry in found would be a false hit; use closes the socket
        // after the checks.
        ServerSocket(5555, 50, InetAddress.getByName("127.0.0.77")).use { tv ->
            val progress = Collections.synchronizedList(mutableListOf<Int>())
            val found = TvScanner.scan(app) { progress += it }
            assertTrue(found.toString(), TvScanner.Found("127.0.0.77", 5555) in found)
            // Sorting is needed because the callback can fire from parallel probes in any order,
            // and the synchronized list keeps those concurrent appends from being lost. The
            // expected 254 entries show that host numbers 0 and 255 are never probed.
            assertEquals((1..254).toList(), progress.sorted())
            // A host from mDNS is probed on its own; a closed port there gives nothing.
            assertEquals(listOf(TvScanner.Found("127.0.0.77", 5555)), TvScanner.probe(app, setOf("127.0.0.77", "127.0.0.78")))
            // The same open host on another port gives an empty list, so the port argument decides
            // what is checked.
            assertEquals(emptyList<TvScanner.Found>(), TvScanner.probe(app, setOf("127.0.0.77"), 6095))
        }
    }

    @Test fun withoutWifiThereIsNoLanAndNothingIsScanned() = runBlocking {
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertNull(TvScanner.lan(app))
        var calls = 0
        assertEquals(emptyList<TvScanner.Found>(), TvScanner.scan(app) { calls++ })
        assertEquals(0, calls)
    }
}
