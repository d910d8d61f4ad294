/*
 * Covers finding and connecting to TVs through CleanViewModel. findTv merges hosts that answer on
 * ADB with hosts seen only through SSDP. connectManual accepts only private addresses. connect and
 * pair handle a TV that uses wireless debugging with a pairing code, and Ready shows model, plan,
 * load and licence state. One test drives SsdpDiscovery directly, with a real multicast listener
 * and a slow HTTP server, to bound the time spent fetching device descriptions.
 */
package ru.talvenor.app.ui.clean

import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.talvenor.app.DebugLog
import ru.talvenor.app.R
import ru.talvenor.app.adb.SsdpDiscovery
import ru.talvenor.app.tv.BrandGuess
import ru.talvenor.app.ui.Device
import ru.talvenor.app.ui.clean.CleanViewModel.Screen

/** Find, manual connect, pairing, read the TV. */
class FindConnectTest : TvTest() {

    @Test fun scanListsTheAdbTvAndTheSsdpOnlySet() {
        tv("tcl", "127.0.0.2")
        tv("samsung", "127.0.0.5")
        vm.findTv()
        // scanned picks out the Start screen shown after a scan has finished, rather than the
        // initial one.
        val s = screen<Screen.Start> { it.scanned }
        val tcl = s.devices.single { it.host == "127.0.0.2" }
        assertTrue(tcl.adb)
        assertEquals("TCL", tcl.brand?.label)
        val samsung = s.devices.single { it.host == "127.0.0.5" }
        // The host found only through SSDP has adb false and is mapped to the NOT_ANDROID help
        // card.
        assertFalse(samsung.adb)
        assertEquals(BrandGuess.Card.NOT_ANDROID, samsung.brand?.card)
        // When at least one ADB device was found, no message is shown.
        assertNull(s.message)
    }

    @Test fun scanOfOnlyTheSsdpSetOpensItsHelpCard() {
        tv("samsung", "127.0.0.5")
        vm.findTv()
        val s = screen<Screen.Start> { it.scanned }
        // When only non-Android TVs are found, the message names the brand and help opens on the
        // NOT_ANDROID card.
        assertEquals(str(R.string.scan_not_android, "Samsung"), s.message)
        assertTrue(s.showHelp)
        assertEquals(BrandGuess.Card.NOT_ANDROID, s.helpCard)
    }

    @Test fun scanFindingNothingSaysSo() {
        vm.findTv()
        val s = screen<Screen.Start> { it.scanned }
        assertTrue(s.devices.isEmpty())
        assertEquals(str(R.string.scan_none), s.message)
        // The empty result also becomes the last DebugLog summary line.
        assertTrue(DebugLog.summaryLines().last().endsWith(str(R.string.sum_scan_none)))
    }

    @Test fun ssdpGivesEachHostSixSecondsOfDescriptionFetches() {
        // A slow TV web server: each description takes 3.8 s, its header and body each just inside the 2 s read timeout.
        val http = HttpServer.create(InetSocketAddress("127.0.0.9", 0), 0).apply {
            createContext("/") { x ->
                Thread.sleep(1900); x.sendResponseHeaders(200, 0)
                Thread.sleep(1900); x.responseBody.use { it.write("<root/>".toByteArray()) }
            }
            start()
        }
        // Joins the SSDP multicast group on the loopback interface, so a search sent by discover
        // on this machine reaches the test.
        val group = MulticastSocket(1900).apply { joinGroup(InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("lo")) }
        // The replies are sent from the same host that the HTTP server listens on.
        val from = DatagramSocket(InetSocketAddress("127.0.0.9", 0))
        thread(isDaemon = true) {
            val buf = ByteArray(2048)
            // runCatching ends the loop quietly once finally closes the sockets.
            runCatching {
                while (true) {
                    val p = DatagramPacket(buf, buf.size).also { group.receive(it) }
                    // Each search gets four replies, each pointing at a different description path
                    // on the slow server.
                    for (n in 1..4) "HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.9:${http.address.port}/$n.xml\r\n\r\n".toByteArray()
                        .let { from.send(DatagramPacket(it, it.size, p.socketAddress)) }
                }
            }
        }
        try {
            val t0 = System.currentTimeMillis()
            // The server answers with an empty root element, so no device is expected; only the
            // elapsed time matters.
            assertTrue(runBlocking { SsdpDiscovery(app).discover(1000) }.isEmpty())
            // Listening takes up to 2 s; of the four fetches, none starts after 6 s, so the third never does.
            assertTrue(System.currentTimeMillis() - t0 < 12_500)
        } finally {
            group.close(); from.close(); http.stop(0)
        }
    }

    @Test fun manualAddressIsRefusedOutsideTheHomeNetworkAndConnectedInside() {
        tv("tcl", "127.0.0.2")
        // A public address is refused with the manual_not_private message and error set.
        vm.connectManual("8.8.8.8")
        val refused = screen<Screen.Start>()
        assertTrue(refused.error)
        assertEquals(str(R.string.manual_not_private, "8.8.8.8"), refused.message)
        // An empty input gets the same refusal, with an empty address in the message.
        vm.connectManual("")
        assertEquals(str(R.string.manual_not_private, ""), screen<Screen.Start>().message)
        // A loopback host with a port is accepted, and connectedHost reports it without the port.
        vm.connectManual("127.0.0.2:5555")
        screen<Screen.Ready>()
        assertEquals("127.0.0.2", vm.connectedHost())
        assertEquals("TCL55P725A0K3X91", vm.tv?.serial)
    }

    @Test fun wirelessDebuggingTvIsPairedByCode() {
        tv("yandex", "127.0.0.4")
        // tls set to true sends the connection to the Pairing screen instead of Ready.
        vm.connect(Device("127.0.0.4", 41235, adb = true, tls = true))
        screen<Screen.Pairing>()
        vm.pair("37251", "")
        assertEquals(str(R.string.pair_need_fields), screen<Screen.Pairing>().message)
        // The wait skips the earlier pair_need_fields message, so it sees the result of this
        // attempt.
        vm.pair("37251", "111111")
        assertEquals(str(R.string.pair_fail), screen<Screen.Pairing> { it.message != str(R.string.pair_need_fields) }.message)
        vm.pair("37251", "482913")
        val ready = screen<Screen.Ready>()
        assertTrue(ready.launcherFirst)
        assertEquals("YNDX000021C8F31A", vm.tv?.serial)
    }

    @Test fun readyShowsTheTclPlanLoadAndLicenceState() {
        tv("tcl", "127.0.0.2")
        val r = ready("127.0.0.2")
        assertEquals(str(R.string.tv_title, "TCL", "55P725"), r.title)
        // The exact model's seven packages are installed, unprotected and recommended.
        assertEquals(7, r.count)
        // loadPercent is nullable; a value above zero shows that the TV's load was read.
        assertTrue(r.loadPercent!! > 0)
        assertFalse(r.licensed)
        // Unlicensed but sellable, so the licence text is the purchase offer.
        assertTrue(r.sellable)
        assertEquals(str(R.string.license_offer), r.licenseText)
        assertFalse(r.hasSnapshot)
        assertFalse(r.launcherFirst)
        assertFalse(r.adbOpen)
        assertNull(r.warning)
        assertTrue(r.canInstallLauncher)
        assertEquals("55P725", vm.tv?.model)
    }
}
