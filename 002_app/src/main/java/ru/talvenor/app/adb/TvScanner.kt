/*
 * Finds hosts on the phone's local network that accept TCP connections on a port, 5555 by default.
 * lan picks the active Wi-Fi or Ethernet network and its IPv4 address, and isOpen makes one
 * connect attempt with a timeout. probe runs isOpen concurrently over the given hosts, bound to
 * that network when there is one, and scan hands the subnet sweep to scanLanHosts on the IO
 * dispatcher.
 */
package ru.talvenor.app.adb

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Поиск ТВ в локальной сети телефона: TCP-проверка порта ADB по /24-подсети. */
object TvScanner {

    /** Wi-Fi/LAN телефона: сеть, её IPv4-адрес с префиксом и сам адрес строкой. */
    data class Lan(val network: Network, val address: LinkAddress, val ip: String)

    /** Хост, на котором открыт порт. */
    data class Found(val host: String, val port: Int)

    /** Активная сеть Wi-Fi или Ethernet с IPv4-адресом; null — такой сети нет. */
    fun lan(context: Context): Lan? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val network = cm.activeNetwork ?: return null
        val caps = cm.getNetworkCapabilities(network) ?: return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return null
        /**
         * Only the first IPv4 address counts, so a link that has only IPv6 addresses yields null.
         */
        val address = cm.getLinkProperties(network)?.linkAddresses
            ?.firstOrNull { it.address is Inet4Address } ?: return null
        return Lan(network, address, address.address.hostAddress ?: return null)
    }

    /** Принимает ли ip:port TCP-соединение за timeoutMs. */
    fun isOpen(network: Network?, ip: String, port: Int, timeoutMs: Int): Boolean = try {
        // use closes the socket whether connect succeeds or throws, so an open port is only
        // detected and the connection is never kept.
        Socket().use { s ->
            // Привязка к сети Wi-Fi — по возможности; без неё идём маршрутом по умолчанию.
            try { network?.bindSocket(s) } catch (_: Throwable) { /* best-effort */ }
            // A timeoutMs of 0 makes connect wait without limit.
            s.connect(InetSocketAddress(ip, port), timeoutMs)
            true
        }
    } catch (_: Exception) {
        // Refusal, timeout, no route, an unresolvable host and a port outside 0..65535 all come
        // back as false.
        false
    }

    /** Все хосты /24-подсети с открытым портом 5555; onProgress — число проверенных адресов. */
    suspend fun scan(context: Context, onProgress: (Int) -> Unit): List<Found> =
        withContext(Dispatchers.IO) { scanLanHosts(context, 5555, this@TvScanner, onProgress) }

    /** Проверяет порт на указанных хостах; возвращает те, где он открыт. */
    suspend fun probe(context: Context, hosts: Collection<String>, port: Int = 5555): List<Found> =
        withContext(Dispatchers.IO) {
            // With no Wi-Fi or Ethernet network the probes go unbound, over the default route.
            val network = lan(context)?.network
            coroutineScope {
                // distinct drops repeated hosts, and awaitAll keeps the order of first appearance:
                // for hosts [a, b, a] with only a open, the result is [Found(a, port)]. Each
                // blocking connect runs on its own IO thread and is bounded by 700 ms.
                hosts.distinct().map { h -> async { if (isOpen(network, h, port, 700)) Found(h, port) else null } }
                    .awaitAll().filterNotNull()
            }
        }
}
