/*
 * Finds devices on the local network over SSDP and reads their UPnP descriptions. discover sends a
 * multicast search via search, which returns the description URLs for each replying address. It
 * then runs describe for the hosts in parallel; describe downloads each URL with fetch and reads
 * fields out of the XML with tag. The LAN Network found by TvScanner is passed down the chain, so
 * the UDP socket and the HTTP connections share it when one exists. Network and parse failures are
 * logged and become empty or null results, never exceptions.
 */
package ru.talvenor.app.adb

import android.content.Context
import android.net.Network
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import ru.talvenor.app.DebugLog

/**
 * SSDP-поиск устройств в локальной сети.
 *
 * Рассылает
 *
 *     M-SEARCH * HTTP/1.1
 *     HOST: 239.255.255.250:1900
 *     MAN: "ssdp:discover"
 *     ST: ssdp:all
 *
 * и собирает из ответов LOCATION — ссылки на UPnP device description XML,
 * откуда берутся `friendlyName`, `manufacturer`, `modelName` и `modelNumber`.
 */
class SsdpDiscovery(context: Context) {

    /**
     * Only used in discover to look up the LAN network.
     */
    private val app = context.applicationContext

    /**
     * One device per host. XML fields are "" when the tag is absent, while server comes from the
     * SSDP reply header, not the XML.
     */
    data class Info(
        val host: String,
        val friendlyName: String,
        val manufacturer: String,
        val modelName: String,
        val modelNumber: String,
        val server: String,
    ) {
        /** Описание Windows Media от Microsoft — DLNA-заглушка, а не сам телевизор. */
        fun isDlnaStub(): Boolean =
            manufacturer.contains("Microsoft", true) && modelName.contains("Windows Media", true)
    }

    /**
     * Запустить M-SEARCH и опросить каждое ответившее устройство по его
     * LOCATION по HTTP, вернуть список распознанных описаний. Ошибки сети
     * только пишутся в лог.
     */
    suspend fun discover(durationMs: Long = 3000L): List<Info> = withContext(Dispatchers.IO) {
        // A null network leaves the socket unbound and opens connections through the URL itself.
        val network = TvScanner.lan(app)?.network
        val replies = search(network, durationMs)
        if (replies.isEmpty()) {
            DebugLog.d("ssdp", "ответов нет")
            return@withContext emptyList()
        }
        val described = coroutineScope {
            // At most 32 hosts, in order of first reply, each described concurrently on the IO
            // dispatcher. Hosts whose describe returns null are dropped.
            replies.entries.take(32).map { (host, locs) ->
                // 6 s per host: no fetch starts after that; one under way runs to its own timeouts.
                async { describe(network, host, locs, System.currentTimeMillis() + 6_000) }
            }.awaitAll().filterNotNull()
        }
        DebugLog.d("ssdp", "устройств ${described.size}: " +
            described.joinToString { "${it.host} ${it.manufacturer} / ${it.modelName} / ${it.friendlyName}" }
                .ifEmpty { "ничего" })
        described
    }

    private fun search(network: Network?, durationMs: Long): Map<String, List<Pair<String, String>>> {
        // Insertion order keeps hosts in order of first reply, and each host's list holds a
        // location only once.
        val replies = LinkedHashMap<String, MutableList<Pair<String, String>>>() // host -> (location, server)
        val sock = try { DatagramSocket() } catch (e: Exception) {
            DebugLog.d("ssdp", "сокет: ${e.message}"); return replies
        }
        sock.use { s ->
            try { network?.bindSocket(s) } catch (_: Throwable) { /* best-effort */ }
            // The one-second receive timeout makes the loop recheck the deadline regularly, so
            // listening can overrun durationMs by up to about a second; a receive started at 2999
            // ms of 3000 may return near 3999 ms.
            s.soTimeout = 1000
            val group = InetAddress.getByName("239.255.255.250")
            val msearch = buildString {
                append("M-SEARCH * HTTP/1.1\r\n")
                append("HOST: 239.255.255.250:1900\r\n")
                append("MAN: \"ssdp:discover\"\r\n")
                // MX 2 lets responders delay up to two seconds, which fits inside the default 3000
                // ms window.
                append("MX: 2\r\n")
                append("ST: ssdp:all\r\n")
                append("\r\n")
            }.toByteArray()
            // Запрос шлём дважды.
            repeat(2) {
                // A failed send is only logged, and listening still proceeds.
                runCatching { s.send(DatagramPacket(msearch, msearch.size, group, 1900)) }
                    .onFailure { DebugLog.d("ssdp", "send: ${it.message}") }
            }
            // Replies longer than 4096 bytes are cut to that length.
            val buf = ByteArray(4096)
            val deadline = System.currentTimeMillis() + durationMs
            while (System.currentTimeMillis() < deadline) {
                val pkt = DatagramPacket(buf, buf.size)
                // A timeout just loops back to the deadline check; any other receive error ends
                // listening and keeps the replies gathered so far.
                try { s.receive(pkt) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
                // ISO-8859-1 maps every byte to one char, so decoding cannot fail.
                val txt = String(pkt.data, 0, pkt.length, Charsets.ISO_8859_1)
                val hdrs = txt.lineSequence().drop(1)
                    .mapNotNull {
                        val i = it.indexOf(':'); if (i <= 0) null else it.substring(0, i).trim().lowercase() to it.substring(i + 1).trim()
                    }.toMap()
                val loc = hdrs["location"] ?: continue
                val server = hdrs["server"] ?: ""
                val host = pkt.address.hostAddress ?: continue
                replies.getOrPut(host) { mutableListOf() }.let {
                    if (it.none { (l, _) -> l == loc }) it.add(loc to server)
                }
            }
        }
        return replies
    }

    private fun describe(network: Network?, host: String, urls: List<Pair<String, String>>, deadline: Long): Info? {
        var best: Info? = null
        // At most four locations are tried, in reply order. The deadline is checked only before
        // each fetch.
        for ((loc, server) in urls.take(4)) {
            if (System.currentTimeMillis() >= deadline) break
            // A failed download moves on to the next location.
            val xml = fetch(network, loc) ?: continue
            val info = Info(
                host = host,
                friendlyName = tag(xml, "friendlyName"),
                manufacturer = tag(xml, "manufacturer"),
                modelName = tag(xml, "modelName"),
                modelNumber = tag(xml, "modelNumber"),
                server = server,
            )
            // Описания без производителя, модели и имени пропускаем.
            if (info.manufacturer.isEmpty() && info.modelName.isEmpty() && info.friendlyName.isEmpty()) continue
            DebugLog.d("ssdp", "$host $loc -> ${info.manufacturer} / ${info.modelName} / ${info.friendlyName} [$server]")
            // Первый ответ заменяем, только если он DLNA-заглушка `Windows Media`,
            // а новый — нет.
            if (best == null || (best.isDlnaStub() && !info.isDlnaStub())) best = info
        }
        return best
    }

    private fun fetch(network: Network?, url: String): String? = try {
        val parsed = URL(url)
        // Only plain http is fetched; other schemes return null without connecting.
        if (parsed.protocol != "http") return null
        val c = (network?.openConnection(parsed) ?: parsed.openConnection()) as HttpURLConnection
        c.connectTimeout = 2000
        c.readTimeout = 2000
        // Redirects are not followed, so a 3xx reply fails the 200 check and gives null.
        c.instanceFollowRedirects = false
        try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) return null
            c.inputStream.bufferedReader(Charsets.UTF_8).use { r ->
                val sb = StringBuilder()
                val chunk = CharArray(2048)
                while (true) {
                    // The size check runs after a read, so the text can exceed the cap by one
                    // chunk: 63999 chars plus 2048 gives 66047.
                    val n = r.read(chunk); if (n <= 0 || sb.length >= 64_000) break
                    sb.append(chunk, 0, n)
                }
                sb.toString()
            }
        } finally {
            // Runs on the early null return as well.
            c.disconnect()
        }
    } catch (e: Exception) {
        // Any exception, including a malformed URL, is logged and yields null.
        DebugLog.d("ssdp", "$url: ${e.javaClass.simpleName} ${e.message}"); null
    }

    companion object {
        // Текст первого тега name (с любым префиксом пространства имён)
        // с раскодированными базовыми XML-сущностями; "" если тега нет.
        fun tag(xml: String, name: String): String {
            // name becomes regex text and should be a plain word. The tag must be followed by
            // whitespace or '>', so "friendlyNameX" does not match. Prefixes on the open and close
            // tags need not agree. Content containing '<', such as child elements, does not match.
            // For example, <d:modelName a="1"> X &amp; Y </d:modelName> gives "X & Y".
            val re = Regex("""<(?:\w+:)?$name(?:\s[^>]*)?>([^<]*)</(?:\w+:)?$name>""", RegexOption.IGNORE_CASE)
            return re.find(xml)?.groupValues?.get(1)?.trim()?.replace("&amp;", "&")
                ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")
                ?.replace("&apos;", "'") ?: ""
        }
    }
}
