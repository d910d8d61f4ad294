package ru.talvenor.app.ui.clean

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.talvenor.app.DebugLog
import ru.talvenor.app.R
import ru.talvenor.app.adb.AdbManager
import ru.talvenor.app.adb.SsdpDiscovery
import ru.talvenor.app.adb.TvDiscovery
import ru.talvenor.app.adb.TvScanner
import ru.talvenor.app.catalog.Catalog
import ru.talvenor.app.tv.Oui
import ru.talvenor.app.tv.Safety
import ru.talvenor.app.ui.AppRow
import ru.talvenor.app.ui.Device
import ru.talvenor.app.ui.PackageRow
import kotlin.coroutines.cancellation.CancellationException

class CleanViewModel(val ctx: Context) : ViewModel() {

    sealed class Screen {
        /** verdict — итог прошлой операции; warn подсвечивает его как ошибку */
        data class Start(
            val verdict: String?,
            val warn: Boolean = false,
            val devices: List<Device>? = null,
            val scanned: Boolean = false,
            val probeNote: String? = null,
        ) : Screen()
        data class Pairing(
            val ip: String, val port: Int?, val hostPort: String?, val title: String,
            val tlsNote: String? = null,
        ) : Screen()
        data class CodeEntry(val ip: String) : Screen()
        data class Ready(
            val serialShort: String, val catalog: Boolean, val suggested: String, val netflixWarn: Boolean,
        ) : Screen()
        /** [caveat] — отдельная строка под [progress]. */
        data class Busy(val progress: String, val caveat: String? = null) : Screen()
        data class BloatList(val rows: List<AppRow>, val selected: Set<String>) : Screen()
        data class VerifyList(val rows: List<PackageRow>) : Screen()
    }

    private val prefs = ctx.getSharedPreferences("tvclean", Context.MODE_PRIVATE)

    val headless: Boolean = ctx.resources.getBoolean(R.bool.headless)

    internal val _screen = MutableStateFlow<Screen>(
        if (headless) Screen.Busy(ctx.getString(R.string.launcher_connect))
        else Screen.Start(prefs.getString("verdict", null), prefs.getBoolean("verdictBad", false))
    )
    val screen: StateFlow<Screen> = _screen

    private val manager = AdbManager(ctx)
    internal var lastHost = ""; internal var lastPort = 5555
    internal var busy = false

    fun s(id: Int, vararg args: Any): String = ctx.getString(id, *args)

    fun summary(text: String) {
        prefs.edit().putString("verdict", text).apply()
    }

    fun oui() = Oui(ctx)

    /** Подключается к ip:port и при успехе читает ТВ. */
    private suspend fun connectAndRead(ip: String, port: Int): Boolean {
        val m = manager
        val ok = try {
            coroutineScope {
                withContext(Dispatchers.IO) {
                    // Drops any earlier connection first; a failure while disconnecting is ignored
                    // so it never blocks the new connect.
                    if (m.isConnected()) runCatching { m.disconnect() }
                    m.connect(ip, port)
                }
            }
        } catch (e: CancellationException) {
            // отмена посреди подключения — соединение закрываем в любом случае
            withContext(NonCancellable) { withContext(Dispatchers.IO) { m.disconnect() } }
            // Rethrown so cancellation still reaches the caller after the cleanup.
            throw e
        }
        if (!ok) return false
        // Saved only after a successful connect, so ensureConnected retries the last address that
        // worked.
        lastHost = ip
        lastPort = port
        readTv()
        return true
    }

    /** Проверяет соединение командой; иначе переподключается к lastHost:lastPort. */
    private suspend fun ensureConnected(): Boolean {
        // A null reply or anything other than "ok" counts as a dead connection.
        if (manager.shell("echo ok")?.trim() == "ok") return true
        val m = manager
        // Any exception during the reconnect becomes false instead of reaching guard.
        val ok = runCatching {
            coroutineScope {
                withContext(Dispatchers.IO) {
                    runCatching { m.disconnect() }
                    m.connect(lastHost, lastPort)
                }
            }
        }.getOrDefault(false)
        return ok
    }

    /** Обёртка операции: исключение → лог, итог и экран Start со строкой ошибки. */
    private fun guard(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (e: Exception) {
            DebugLog.e("ui", e)
            val msg = "${e.message ?: e.javaClass.simpleName}"
            summary(s(R.string.sum_error, msg))
            _screen.value = Screen.Start("Ошибка: ${e.message ?: e.javaClass.simpleName}", true)
        } finally {
            // Runs on every exit, including an early return@guard and an error.
            busy = false
        }
    }

    fun onStart() = startDiscovery()

    private fun startDiscovery() = guard { scan() }

    private suspend fun scan() {
        val devices = coroutineScope {
            // mDNS, SSDP and the TCP scan run at the same time; an mDNS or SSDP failure only
            // yields an empty list, while a TCP scan failure ends the scan through guard.
            val mdns = async {
                runCatching { TvDiscovery(ctx).discover(TvDiscovery.TV_TYPES, 4000) }
                    .onFailure { DebugLog.e("mdns", it) }
                    .getOrDefault(emptyList())
            }
            val ssdp = async {
                runCatching { SsdpDiscovery(ctx).discover(3000) }
                    .onFailure { DebugLog.e("ssdp", it) }
                    .getOrDefault(emptyList())
            }
            val tcp = async {
                TvScanner.scan(ctx) { n ->
                    if (n % 16 == 0) {
                        // Updates every 16 hosts; with n = 128 the screen shows 128 * 100 / 254 =
                        // 50 percent.
                        _screen.value = Screen.Busy(s(R.string.scan_progress, n * 100 / 254))
                    }
                }
            }
            val m = mdns.await()
            val sd = ssdp.await()
            var found = tcp.await()
            // хосты из mDNS/SSDP, которых не нашёл TCP-скан, проверяем отдельно
            val hosts = (m.map { it.host } + sd.map { it.host }).toSet()
            // Hosts the TCP scan already returned are not probed again.
            val unchecked = hosts - found.map { it.host }.toSet()
            if (unchecked.isNotEmpty()) found = found + TvScanner.probe(ctx, unchecked)
            // хосты, отвечающие на порту 6095
            val xiaomi = TvScanner.probe(ctx, hosts + found.map { it.host }, 6095).map { it.host }.toSet()
            val arp = Oui.readArp()
            DebugLog.d("scan", "ARP: " + (if (arp.isEmpty()) "недоступна" else "${arp.size} адресов"))
            Device.merge(found, m, sd, xiaomi, arp, oui())
        }
        DebugLog.d("scan", devices.joinToString("\n") {
            "${it.hostPort} adb=${it.adb} tls=${it.tls} brand=${it.brand?.label ?: "?"} oui=${it.vendorGuess ?: "-"} ${it.title}"
        })
        _screen.value = Screen.Start(null, false, devices, true)
    }

    fun pair(code: String) = guard {
        // Does nothing unless the current screen is Pairing and its port is known.
        val cur = _screen.value as? Screen.Pairing ?: return@guard
        val port = cur.port
        if (port == null) return@guard
        val c = code.trim()
        val m = manager
        val ok = coroutineScope {
            withContext(Dispatchers.IO) { m.pair(cur.ip, port, c) }
        }
        if (!ok) {
            // A rejected code returns to code entry for the same IP.
            _screen.value = Screen.CodeEntry(cur.ip)
            return@guard
        }
        // Connects on lastPort, not the pairing port; until a connect succeeds that is 5555.
        connectAndRead(cur.ip, lastPort)
    }

    private suspend fun readTv() {
        val catalog = Catalog.load(ctx)
        val models = withContext(Dispatchers.IO) { catalog.detect(manager) }
        DebugLog.d("tv", "models: " + models.joinToString { it.id })
        val reasons: Map<String, Safety.Reason> = withContext(Dispatchers.IO) { Safety.check(manager) }
        DebugLog.d("tv", "safety: " + reasons.entries.joinToString { "${it.key}:${it.value}" })
        // Only reasons that have a catalog note produce a line.
        val notes = reasons.keys.mapNotNull { catalog.note(it) }
        DebugLog.d("tv", notes.joinToString("\n"))
        val rows = withContext(Dispatchers.IO) { PackageRow.read(manager) }
        DebugLog.d("tv", "packages: " + rows.joinToString { it.name })
        _screen.value = Screen.VerifyList(rows)
    }

    fun loadApps() = guard {
        val rows = withContext(Dispatchers.IO) { AppRow.load(manager) }
            .sortedWith(compareBy<AppRow>({ it.blocked != null }, { !it.recommended }, { it.system }, { it.name }))
        _screen.value = Screen.BloatList(rows, emptySet())
    }

    fun installLauncher() = guard {
        if (!ensureConnected()) return@guard
        val result = manager.installLauncher { stage ->
            _screen.value = Screen.Busy(
                s(R.string.launcher_installing),
                if (stage.startsWith("push")) stage.removePrefix("push ").trim() else null,
            )
        }
        _screen.value = Screen.Start(result, false)
    }

    /** Список отключённых пакетов; последний помечен. */
    fun lostAfterDisable(disabled: List<String>): String {
        // An empty list gives an empty string.
        val last = disabled.lastOrNull() ?: return ""
        // Every entry equal to the last one is marked, including earlier duplicates of it.
        val list = disabled.joinToString("\n") { if (it == last) "$it  ← последний" else it }
        return list
    }
}
