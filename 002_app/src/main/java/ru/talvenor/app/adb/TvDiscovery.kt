package ru.talvenor.app.adb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.talvenor.app.DebugLog

/**
 * Поиск ТВ в локальной сети через mDNS/NSD. Ходит по нескольким типам
 * сервисов Android TV параллельно и резолвит каждый найденный в IPv4+порт+TXT.
 *
 * Типы: ADB через Wi-Fi, AndroidTV Remote 2, Google Cast, ЯндексIO.
 *
 * TXT-атрибуты, которые пишутся в лог в дополнение к host/port:
 *  - md — модель
 *  - fn — пользовательское имя
 *  - name/api/v/platform
 *  - deviceId — идентификатор устройства
 *
 * Resolve сериализуется через mutex и ограничен тайм-аутом.
 */
class TvDiscovery(context: Context) {

    private val app = context.applicationContext
    private val nsd = app.getSystemService(Context.NSD_SERVICE) as NsdManager
    // Mutex гарантирует, что одновременно идёт только один resolve;
    // остальные ждут в очереди.
    private val resolveLock = Mutex()

    data class Service(
        val type: String,
        val name: String,
        val host: String,
        val port: Int,
        val txt: Map<String, String>,
    )

    /**
     * Ищет все переданные типы параллельно в пределах [durationMs]. Возвращает
     * дедуплицированный список сервисов, по ключу type+name+host.
     */
    suspend fun discover(
        types: List<String>,
        durationMs: Long = 4000,
    ): List<Service> = withContext(Dispatchers.IO) {
        // MulticastLock на время поиска; если создать его не удалось,
        // поиск идёт без него.
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = runCatching {
            wifi?.createMulticastLock("tvclean-mdns")?.apply {
                // Because the lock is not reference-counted, the single release in finally frees
                // it.
                setReferenceCounted(false); acquire()
            }
        }.getOrNull()

        val results = ConcurrentHashMap<String, Service>()
        // Листенеры нужны нам потом для stopServiceDiscovery.
        val listeners = mutableListOf<NsdManager.DiscoveryListener>()

        try {
            // The outer limit is durationMs plus 6 seconds, so resolves still queued after
            // discovery stops can finish. When it expires, any resolve still running is cancelled,
            // but services already stored in results are kept.
            withTimeoutOrNull(durationMs + 6_000) {
                coroutineScope {
                    for (type in types) {
                        val listener = object : NsdManager.DiscoveryListener {
                            override fun onDiscoveryStarted(serviceType: String) {}
                            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
                            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                            override fun onDiscoveryStopped(serviceType: String) {}
                            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                                DebugLog.d("mdns", "не удалось начать поиск $serviceType: код $errorCode")
                            }
                            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                                // Launching into this scope makes coroutineScope wait for the
                                // resolve before discover returns.
                                this@coroutineScope.launch {
                                    val resolved = resolve(type, serviceInfo)
                                    if (resolved != null) {
                                        // If the same type, name and host is resolved twice, the
                                        // later result replaces the earlier one.
                                        results[type + "|" + resolved.name + "|" + resolved.host] = resolved
                                    }
                                }
                            }
                        }
                        // The listener is recorded before discoverServices is called. If starting
                        // discovery throws, the listener is still passed to stopServiceDiscovery.
                        listeners.add(listener)
                        runCatching {
                            nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
                        }.exceptionOrNull()?.let { DebugLog.d("mdns", "discoverServices($type): ${it.message}") }
                    }
                    // Таймер + чистая остановка всех листенеров после durationMs
                    delay(durationMs)
                    // Discovery stops right after the delay, so no new services are queued.
                    // coroutineScope then waits until the resolves already launched have finished.
                    for (l in listeners) runCatching { nsd.stopServiceDiscovery(l) }
                }
            }
        } finally {
            // This runs again on timeout, cancellation or error. runCatching swallows the error
            // when a listener was already stopped or never started.
            for (l in listeners) runCatching { nsd.stopServiceDiscovery(l) }
            runCatching { lock?.release() }
        }
        val list = results.values.toList()
        DebugLog.d("mdns", "найдено ${list.size}: ${list.joinToString { "${it.type} ${it.name} ${it.host}:${it.port}" }.ifEmpty { "ничего" }}")
        list
    }

    /**
     * Резолвит один NsdServiceInfo. Если параллельно идёт другой resolve –
     * ждём в очереди. Через 4 секунды без ответа возвращает null.
     */
    private suspend fun resolve(
        type: String,
        info: NsdServiceInfo,
    ): Service? = resolveLock.withLock {
        // Each resolve holds the lock for up to 4 seconds, so services found at the same time are
        // resolved one after another. With n services that can take up to n × 4 seconds.
        withTimeoutOrNull(4_000) {
            suspendCancellableCoroutine<Service?> { cont ->
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        DebugLog.d("mdns", "resolve ${serviceInfo.serviceName}: ошибка $errorCode")
                        // The timeout may already have cancelled the wait, so this resumes only
                        // while the wait is still active.
                        if (cont.isActive) cont.resume(null)
                    }
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        val addr = serviceInfo.host
                        // Services with an IPv6 or null host are dropped completely and never
                        // appear in the results.
                        if (addr !is Inet4Address) {
                            DebugLog.d("mdns", "resolve ${serviceInfo.serviceName}: адрес не IPv4 (${addr?.hostAddress})")
                            if (cont.isActive) cont.resume(null); return
                        }
                        // Собираем все TXT-атрибуты; ошибка чтения не мешает результату.
                        val txt = HashMap<String, String>()
                        // If reading the attributes fails partway, the keys read so far are kept.
                        // A key with a null value is stored as an empty string.
                        runCatching {
                            serviceInfo.attributes.forEach { (k, v) ->
                                txt[k] = v?.let { String(it, Charsets.UTF_8) } ?: ""
                            }
                        }
                        val result = Service(
                            type = type,
                            name = serviceInfo.serviceName,
                            host = addr.hostAddress ?: "",
                            port = serviceInfo.port,
                            txt = txt,
                        )
                        DebugLog.d("mdns", "$type ${result.name} ${result.host}:${result.port} ${txt.filterKeys { it in INTERESTING }}")
                        if (cont.isActive) cont.resume(result)
                    }
                })
            }
        }
    }

    /**
     * Типы сервисов mDNS.
     */
    companion object {
        const val ADB_TLS         = "_adb-tls-connect._tcp."      // ADB через Wi-Fi
        const val ADB_PLAIN       = "_adb._tcp."                  // ADB без TLS
        const val ADB_PAIRING     = "_adb-tls-pairing._tcp."      // окно спаривания (не входит в TV_TYPES)
        const val REMOTE          = "_androidtvremote2._tcp."     // AndroidTV Remote 2
        const val CAST            = "_googlecast._tcp."
        const val YANDEX_IO       = "_yandexio._tcp."

        /**
         * ADB_PAIRING is left out of this list. It is searched only when passed to discover
         * explicitly.
         */
        val TV_TYPES = listOf(ADB_TLS, ADB_PLAIN, REMOTE, CAST, YANDEX_IO)

        /** TXT-ключи, которые попадают в лог при резолве. */
        private val INTERESTING = setOf(
            "md", "fn", "name", "api", "v", "platform", "deviceId",
        )
    }
}
