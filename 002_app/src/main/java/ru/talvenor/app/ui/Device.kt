package ru.talvenor.app.ui

import ru.talvenor.app.adb.SsdpDiscovery
import ru.talvenor.app.adb.TvDiscovery
import ru.talvenor.app.adb.TvScanner
import ru.talvenor.app.tv.BrandGuess
import ru.talvenor.app.tv.Oui

data class Device(
    val host: String,
    val port: Int,
    /** ADB-порт. false — найден только через mDNS / SSDP, без ADB. */
    val adb: Boolean,
    val tls: Boolean,
    val name: String? = null,
    val model: String? = null,
    /** Бренд по маркерам протокола / модели / UPnP. null — нет маркеров. */
    val brand: BrandGuess.Brand? = null,
    /** Вендор сетевой карты по MAC-префиксу (OUI); только если бренд не распознан. */
    val vendorGuess: String? = null,
) {
    val hostPort get() = "$host:$port"

    /** Основная подпись: сначала бренд, потом модель.
     *  Если модели нет, берём friendly name; если и его нет — один бренд. */
    val title: String get() {
        val brandLabel = brand?.label
        val trimmedModel = model?.trim()?.takeIf { it.isNotEmpty() }
        val trimmedName = name?.trim()?.takeIf { it.isNotEmpty() }
        // Blank model or name counts as missing; with neither, the title is the brand label alone,
        // or an empty string when there is no brand either.
        val core = trimmedModel ?: trimmedName ?: return brandLabel ?: ""
        // The brand is prefixed only if the text does not already contain it, ignoring case, so a
        // model that starts with the brand name is not shown with the brand twice.
        return if (brandLabel != null && !core.contains(brandLabel, ignoreCase = true)) "$brandLabel $core" else core
    }

    /** Вторичная строка: имя (если отличается от модели) и адрес. */
    val subtitle: String get() {
        // The name is dropped when it equals the trimmed model, ignoring case; with no model it is
        // always kept.
        val n = name?.trim()?.takeIf { it.isNotEmpty() && !it.equals(model?.trim(), true) }
        // Records without ADB carry port 0, so only the host is shown for them.
        val addr = if (adb) hostPort else host
        return if (n != null) "$n · $addr" else addr
    }

    companion object {
        /**
         * Сливает результаты TCP-сканирования, mDNS и SSDP.
         * Сначала ADB-доступные устройства (без TLS, затем TLS),
         * затем найденные только по mDNS / SSDP, без ADB; внутри — по хосту.
         */
        fun merge(
            scan: List<TvScanner.Found>,
            mdns: List<TvDiscovery.Service>,
            ssdp: List<SsdpDiscovery.Info> = emptyList(),
            xiaomiHosts: Set<String> = emptySet(),
            macs: Map<String, String> = emptyMap(),
            oui: Oui? = null,
        ): List<Device> {
            // MAC-адреса: переданные заранее, дополняются ключом bt из mDNS
            val macOf = HashMap<String, String>(macs)
            // All these maps are keyed by host, not by host:port.
            val names = HashMap<String, String>()
            val models = HashMap<String, String>()       // md из mDNS и modelName из SSDP
            val makers = HashMap<String, String>()       // manufacturer из SSDP
            val extra = HashMap<String, MutableList<String>>()
            val google = HashSet<String>()               // хосты с _googlecast / _androidtvremote2
            // Хосты с телевизором на YaOS
            val yandexTv = HashSet<String>()
            for (s in mdns) {
                when (s.type) {
                    TvDiscovery.CAST -> {
                        google.add(s.host)
                        // fn — читаемое название устройства
                        s.txt["fn"]?.takeIf { it.isNotBlank() }?.let { names[s.host] = it }
                        s.txt["md"]?.takeIf { it.isNotBlank() }?.let { models[s.host] = it }
                    }
                    TvDiscovery.YANDEX_IO -> {
                        // Телевизор с Яндекс ТВ: platform=yandex_tv*
                        val platform = s.txt["platform"].orEmpty()
                        if (platform.startsWith("yandex_tv")) {
                            yandexTv.add(s.host)
                            extra.getOrPut(s.host) { mutableListOf() }
                                .add("yaos $platform")
                            names.putIfAbsent(s.host, "Телевизор с Яндекс ТВ (YaOS)")
                        }
                    }
                    TvDiscovery.REMOTE -> {
                        google.add(s.host)
                        if (s.host !in names) names[s.host] = s.name
                        // bt берём как MAC хоста, если по нему определяется OUI-префикс
                        s.txt["bt"]?.let { if (Oui.prefix(it) != null) macOf.putIfAbsent(s.host, it) }
                    }
                    TvDiscovery.ADB_TLS ->
                        s.txt["name"]?.takeIf { it.isNotBlank() && it !in names.values }
                            ?.let { names.putIfAbsent(s.host, it) }
                }
            }
            // SSDP runs after mDNS, and putIfAbsent keeps the mDNS name and model over the UPnP
            // ones.
            for (info in ssdp) {
                // UPnP friendlyName — запасное имя
                if (info.friendlyName.isNotBlank()) names.putIfAbsent(info.host, info.friendlyName)
                // У DLNA-заглушек модель и производителя не берём
                if (!info.isDlnaStub()) {
                    if (info.modelName.isNotBlank()) models.putIfAbsent(info.host, info.modelName)
                    if (info.manufacturer.isNotBlank()) makers.putIfAbsent(info.host, info.manufacturer)
                }
                // Строка Server — дополнительный маркер для определения бренда
                if (info.server.isNotBlank()) extra.getOrPut(info.host) { mutableListOf() }.add(info.server)
            }

            fun device(
                host: String, port: Int, adb: Boolean, tls: Boolean,
            ): Device {
                val brand = BrandGuess.guess(
                    makers[host], models[host], names[host],
                    extra[host].orEmpty(), host in google, host in xiaomiHosts,
                )
                // OUI берём только если бренд не распознан
                val vendor = if (brand == null) oui?.vendor(macOf[host]) else null
                return Device(host, port, adb, tls, names[host], models[host], brand, vendor)
            }

            val out = LinkedHashMap<String, Device>()
            // Scan results fill the map first, and later putIfAbsent calls never replace them.
            for (f in scan) out["${f.host}:${f.port}"] = device(f.host, f.port, true, false)
            for (s in mdns.filter { it.type == TvDiscovery.ADB_PLAIN })
                // A port of zero or less falls back to 5555, so an mDNS record for a host the scan
                // found on 5555 gets the same key and is dropped.
                out.putIfAbsent("${s.host}:${s.port.takeIf { it > 0 } ?: 5555}",
                    device(s.host, s.port.takeIf { it > 0 } ?: 5555, true, false))
            for (s in mdns.filter { it.type == TvDiscovery.ADB_TLS })
                out.putIfAbsent("${s.host}:${s.port}", device(s.host, s.port, true, true))
            // Записи без ADB добавляем только если по хосту нет ADB-записи
            val adbHosts = out.values.map { it.host }.toSet()
            for (s in mdns.filter {
                it.type == TvDiscovery.REMOTE || it.type == TvDiscovery.CAST ||
                    (it.type == TvDiscovery.YANDEX_IO && it.host in yandexTv)
            }) {
                // Port 0 in the key folds several services of one host into a single record.
                if (s.host !in adbHosts) out.putIfAbsent("${s.host}:0",
                    device(s.host, 0, false, false))
            }
            for (info in ssdp) {
                // SSDP-устройство — только если бренд распознан или хост из xiaomiHosts
                if (info.host !in adbHosts && "${info.host}:0" !in out &&
                    (brandOf(makers, models, names, extra, google, xiaomiHosts, info.host) != null ||
                        info.host in xiaomiHosts))
                    out["${info.host}:0"] = device(info.host, 0, false, false)
            }
            return out.values.sortedWith(compareBy({ !it.adb }, { it.tls }, { it.host }))
        }

        private fun brandOf(
            makers: HashMap<String, String>,
            models: HashMap<String, String>,
            names: HashMap<String, String>,
            extra: HashMap<String, MutableList<String>>,
            google: HashSet<String>,
            xiaomiHosts: Set<String>,
            host: String,
        ): BrandGuess.Brand? = BrandGuess.guess(
            makers[host], models[host], names[host],
            extra[host].orEmpty(), host in google, host in xiaomiHosts,
        )

        /**
         * Одна строка на хост: берётся первая запись хоста из списка.
         * ADB-устройства идут первыми, затем по числовому IP.
         */
        fun distinctTvs(devices: List<Device>): List<Device> =
            devices.groupBy { it.host }
                .map { (_, rs) -> rs.first() }
                .sortedWith(compareBy({ !it.adb }, { ipKey(it.host) }))

        /** Числовой ключ IPv4 — чтобы 192.168.1.10 шло после 192.168.1.9. */
        private fun ipKey(host: String): Long =
            host.split('.').fold(0L) { acc, p -> acc * 256 + (p.toIntOrNull() ?: 0) }
    }
}
