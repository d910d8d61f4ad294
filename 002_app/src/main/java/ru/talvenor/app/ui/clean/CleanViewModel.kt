/*
 * Runs the whole TV-cleaning flow over ADB as one Android view model. It finds TVs on the local
 * network, connects or pairs, and reads the TV's packages and processes. It then disables,
 * restores or installs a launcher, and publishes each step as a Screen in a StateFlow. Every user
 * action goes through guard, which runs one operation at a time on viewModelScope and turns
 * exceptions into a Start screen with an error. readTv fills the shared fields tv, installed,
 * system, match, rows and gain, which ready, clean, loadApps and the license calls then read, so
 * those calls act only after a successful connect. Changes made to the TV are recorded in a
 * Snapshot kept on the phone and on the TV, and restore replays it in reverse.
 */
package ru.talvenor.app.ui.clean

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.talvenor.app.DebugLog
import ru.talvenor.app.R
import ru.talvenor.app.adb.AdbManager
import ru.talvenor.app.adb.AdbShell
import ru.talvenor.app.adb.SsdpDiscovery
import ru.talvenor.app.adb.TvDiscovery
import ru.talvenor.app.adb.TvScanner
import ru.talvenor.app.catalog.Catalog
import ru.talvenor.app.catalog.Match
import ru.talvenor.app.license.Integrity
import ru.talvenor.app.license.LicenseApi
import ru.talvenor.app.license.LicenseStore
import ru.talvenor.app.license.LicenseVerifier
import ru.talvenor.app.tv.BrandGuess
import ru.talvenor.app.tv.LauncherInstaller
import ru.talvenor.app.tv.LoadMeter
import ru.talvenor.app.tv.Oui
import ru.talvenor.app.tv.Plan
import ru.talvenor.app.tv.Safety
import ru.talvenor.app.tv.Snapshot
import ru.talvenor.app.tv.TvInfo
import ru.talvenor.app.tv.TvSession
import ru.talvenor.app.ui.AppRow
import ru.talvenor.app.ui.Device
import ru.talvenor.app.ui.PackageRow
import kotlin.coroutines.cancellation.CancellationException

/**
 * Survives configuration changes as an AndroidViewModel, so the connection, the read TV state and
 * the snapshot bookkeeping outlive screen rotation; all work runs on viewModelScope.
 */
class CleanViewModel(app: Application) : AndroidViewModel(app) {

    val ctx: Context = app

    /**
     * Each value is a whole screen, and the UI shows whatever _screen holds last, so every
     * operation ends by setting one of these and sets Busy between steps to show progress.
     */
    sealed class Screen {
        /** message — итог прошлой операции; error подсвечивает его как ошибку */
        data class Start(
            val message: String?,
            val error: Boolean = false,
            val devices: List<Device> = emptyList(),
            val scanned: Boolean = false,
            val showHelp: Boolean = false,
            val helpCard: BrandGuess.Card? = null,
        ) : Screen()
        /**
         * ip is the address to pair with, and port is the pairing port once known. hostPort is the
         * TV's connect address from discovery, from which pair takes the port to connect to after
         * pairing.
         */
        data class Pairing(
            val ip: String, val port: Int?, val hostPort: String?, val title: String,
            val message: String? = null,
        ) : Screen()
        /**
         * Built only by ready from the fields read off the TV; sellable is true when there is
         * something to clean or a launcher can be installed.
         */
        data class Ready(
            val title: String, val subtitle: String, val text: String, val count: Int,
            val loadPercent: Int?, val loadText: String?, val warning: String?, val notice: String?,
            val licensed: Boolean, val licenseText: String?, val sellable: Boolean,
            val hasSnapshot: Boolean, val canInstallLauncher: Boolean, val launcherFirst: Boolean,
            val adbOpen: Boolean,
        ) : Screen()
        /** [hint] — отдельная строка под [text]. */
        data class Busy(val text: String, val hint: String? = null) : Screen()
        /**
         * canRestore lets the UI offer restore after the operation; canInstallLauncher offers the
         * launcher as the next step.
         */
        data class Done(
            val title: String, val text: String, val canRestore: Boolean, val canInstallLauncher: Boolean,
        ) : Screen()
    }

    /** Состояние списка приложений расширенного экрана. */
    sealed class AppsState {
        object Idle : AppsState()
        data class Loading(val text: String) : AppsState()
        object Ready : AppsState()
        data class Error(val text: String) : AppsState()
    }

    /**
     * Holds the last summary text and its error flag, which the first Start screen shows after the
     * app starts again.
     */
    private val prefs = ctx.getSharedPreferences("tvclean", Context.MODE_PRIVATE)

    /**
     * When this resource flag is set, the app starts on a Busy screen instead of Start and shows
     * no saved verdict.
     */
    val headless: Boolean = ctx.resources.getBoolean(R.bool.headless)

    internal val _screen = MutableStateFlow<Screen>(
        if (headless) Screen.Busy(ctx.getString(R.string.launcher_connect))
        else Screen.Start(prefs.getString("verdict", null), prefs.getBoolean("verdictBad", false))
    )
    val screen: StateFlow<Screen> = _screen

    /**
     * The shell and the session both work through this manager's connection, so disconnecting the
     * manager ends both.
     */
    private val manager = AdbManager.get(ctx)
    private val shell = AdbShell(manager)
    private val session = TvSession(shell)
    /**
     * Address of the last successful connect, used by ensureConnected to reconnect; 5555 is the
     * port used before any connect.
     */
    internal var lastHost = ""; internal var lastPort = 5555
    /**
     * Set and cleared only by guard; a plain var is enough because guard launches on
     * viewModelScope, whose dispatcher is the main thread.
     */
    internal var busy = false

    /** Прочитанный ТВ; null — не подключены. */
    var tv: TvInfo? = null
        private set
    val licenses = LicenseStore(ctx)
    /**
     * Buffered, so a URL sent from buy is kept until the UI collects it; receiveAsFlow hands each
     * URL to one collector once.
     */
    private val _openUrl = Channel<String>(Channel.BUFFERED)
    /** Страница оплаты, которую надо открыть. */
    val openUrl: Flow<String> = _openUrl.receiveAsFlow()

    // Прочитанное с ТВ в последний раз: по нему строятся Ready, чистка и список приложений.
    private var devices: List<Device> = emptyList()
    private var installed: Set<String> = emptySet()
    private var system: Set<String> = emptySet()
    private var match: Match? = null
    private var rows: List<PackageRow> = emptyList()
    /**
     * Computed by readTv from the running processes and the checked plan; clean appends its
     * percent to the result text.
     */
    private var gain: LoadMeter.Gain? = null
    /**
     * True once readTv found a snapshot on the TV or saveSnapshot pushed one there; ready uses it
     * to offer restore.
     */
    private var tvSnapshot = false

    private val _appsState = MutableStateFlow<AppsState>(AppsState.Idle)
    val appsState: StateFlow<AppsState> = _appsState
    /**
     * Bumped whenever an AppRow changes in place or a load ends, so the UI redraws rows even
     * though the list object stays the same.
     */
    private val _appsVersion = MutableStateFlow(0)
    val appsVersion: StateFlow<Int> = _appsVersion
    /** Все приложения ТВ для расширенного экрана. */
    var apps: List<AppRow> = emptyList()
        private set
    /**
     * Serial of the TV that apps was loaded for; set to null after any change on the TV, so the
     * next loadApps reads again.
     */
    private var appsSerial: String? = null

    fun s(id: Int, vararg args: Any): String = ctx.getString(id, *args)

    /**
     * Logs the line and stores it in prefs as the verdict shown on the next first Start screen;
     * apply writes asynchronously.
     */
    fun summary(text: String, bad: Boolean = false) {
        DebugLog.summary(text)
        prefs.edit().putString("verdict", text).putBoolean("verdictBad", bad).apply()
    }

    /**
     * Parses the vendor table from assets on every call; a missing or unreadable asset gives null
     * instead of an exception.
     */
    fun oui() = runCatching { ctx.assets.open(OUI_ASSET).bufferedReader().use { Oui.parse(it.readText()) } }.getOrNull()

    fun connectedHost(): String = lastHost

    /**
     * Keeps the last scan's devices on the Start screen; scanned is true only when that list is
     * non-empty.
     */
    private fun start(message: String?, error: Boolean = false) {
        _screen.value = Screen.Start(message, error, devices, devices.isNotEmpty())
    }

    /** Подключается к ip:port и при успехе читает ТВ. */
    private suspend fun connectAndRead(ip: String, port: Int): Boolean {
        // Any current connection is closed first, so the new connect does not reuse it.
        val ok = try {
            coroutineScope {
                withContext(Dispatchers.IO) {
                    if (manager.isConnected()) runCatching { manager.disconnect() }
                    // A refused or unreachable address counts as a failed connect.
                    runCatching { manager.connect(ip, port) }.onFailure { DebugLog.e("adb", it) }.getOrDefault(false)
                }
            }
        } catch (e: CancellationException) {
            // отмена посреди подключения — соединение закрываем в любом случае
            withContext(NonCancellable) { withContext(Dispatchers.IO) { manager.disconnect() } }
            throw e
        }
        // lastHost and lastPort change only after a successful connect, so a failed attempt leaves
        // ensureConnected pointed at the previous TV.
        if (!ok) return false
        lastHost = ip
        lastPort = port
        // readTv may throw; the exception passes up to the guard that started the operation.
        readTv()
        return true
    }

    /** Подключение с экраном ожидания; неудача — экран Start с ошибкой. */
    private suspend fun open(ip: String, port: Int) {
        _screen.value = Screen.Busy(s(R.string.connecting, "$ip:$port"), s(R.string.connecting_hint))
        if (connectAndRead(ip, port)) return
        // A failure is saved as the verdict and also shown on Start with the error flag.
        summary(s(R.string.sum_connect_fail, "$ip:$port"), true)
        start(s(R.string.connect_fail, "$ip:$port"), true)
    }

    /** Проверяет соединение командой; иначе переподключается к lastHost:lastPort. */
    private suspend fun ensureConnected(): Boolean {
        // A failed command or anything other than "ok" counts as a dead connection.
        if (runCatching { session.ping() }.getOrDefault(false)) return true
        // Any exception during the reconnect becomes false instead of reaching guard; cancellation
        // goes on to the caller.
        return runCatching {
            coroutineScope {
                withContext(Dispatchers.IO) {
                    // The old connection is closed first, and a failure there is ignored so the
                    // reconnect still runs.
                    runCatching { manager.disconnect() }
                    manager.connect(lastHost, lastPort)
                }
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
    }

    /** Обёртка операции: исключение → лог, итог и экран Start со строкой ошибки. */
    private fun guard(block: suspend () -> Unit) = viewModelScope.launch {
        // One operation at a time; a call made while another runs is dropped.
        if (busy) return@launch
        // busy is cleared in finally, so a failed or cancelled operation does not block the ones
        // after it.
        busy = true
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation of the view model's scope is no failure of the operation.
            throw e
        } catch (e: Exception) {
            DebugLog.e("ui", e)
            // An exception without a message shows its class name, for example
            // IllegalStateException.
            val msg = e.message ?: e.javaClass.simpleName
            summary(s(R.string.sum_error, msg), true)
            start("Ошибка: ${e.message ?: e.javaClass.simpleName}", true)
        } finally {
            busy = false
        }
    }

    /**
     * Public entry point; the scan itself runs under guard.
     */
    fun findTv() = startDiscovery()

    private fun startDiscovery() = guard { scan() }

    private suspend fun scan() {
        _screen.value = Screen.Busy(s(R.string.scanning))
        // Without a local network to scan, the search stops at once with an error verdict.
        if (TvScanner.lan(ctx) == null) {
            summary(s(R.string.scan_no_wifi), true)
            start(s(R.string.scan_no_wifi), true)
            return
        }
        // mDNS, SSDP and the TCP sweep run at the same time as child coroutines, and the block
        // finishes only after all three.
        val devices = coroutineScope {
            val mdns = async {
                // A failing mDNS or SSDP search is only logged and counts as no results, so the
                // TCP sweep can still find devices alone.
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
                        // Progress is published every 16 probed hosts; for n = 128 the text shows
                        // 128 * 100 / 254 = 50 percent, by integer division.
                        _screen.value = Screen.Busy(s(R.string.scan_progress, n * 100 / 254))
                    }
                }
            }
            val mdnsServices = mdns.await()
            val ssdpInfos = ssdp.await()
            var found = tcp.await()
            // хосты из mDNS/SSDP, которых не нашёл TCP-скан, проверяем отдельно
            val hosts = (mdnsServices.map { it.host } + ssdpInfos.map { it.host }).toSet()
            // Example: mDNS names hosts A and B and the TCP sweep found only A, so only B is
            // probed again.
            val unchecked = hosts - found.map { it.host }.toSet()
            if (unchecked.isNotEmpty()) found = found + TvScanner.probe(ctx, unchecked)
            // хосты, отвечающие на порту 6095
            val xiaomi = TvScanner.probe(ctx, hosts + found.map { it.host }, 6095).map { it.host }.toSet()
            val arp = Oui.readArp()
            DebugLog.d("scan", "ARP: " + (if (arp.isEmpty()) "недоступна" else "${arp.size} адресов"))
            // Device.merge joins all sources per host; the OUI table may be null when the asset
            // cannot be read.
            Device.merge(found, mdnsServices, ssdpInfos, xiaomi, arp, oui())
        }
        DebugLog.d("scan", devices.joinToString("\n") {
            "${it.hostPort} adb=${it.adb} tls=${it.tls} brand=${it.brand?.label ?: "?"} oui=${it.vendorGuess ?: "-"} ${it.title}"
        })
        // Stored before the message is chosen, so start() can show the same list later.
        this.devices = devices
        // Без ADB-устройств — подсказка и карточка помощи бренда первого найденного.
        val noAdb = devices.filter { !it.adb }
        val brand = noAdb.firstOrNull { it.brand != null }?.brand
        // The cases are tried in order. Any ADB device means no message. If every non-ADB device
        // has the NOT_ANDROID card, that text wins even when there are several. Two devices
        // without ADB and without a brand give scan_many_no_adb with 2.
        val message = when {
            devices.isEmpty() -> s(R.string.scan_none)
            devices.any { it.adb } -> null
            noAdb.all { it.brand?.card == BrandGuess.Card.NOT_ANDROID } -> s(R.string.scan_not_android, brand?.label.orEmpty())
            noAdb.size > 1 -> s(R.string.scan_many_no_adb, noAdb.size)
            brand != null -> s(R.string.scan_only_no_adb_brand, brand.label)
            else -> s(R.string.scan_only_no_adb)
        }
        // Only the no-devices and no-ADB outcomes are saved as verdicts; a scan that found ADB
        // devices keeps the earlier verdict.
        if (devices.isEmpty()) summary(s(R.string.sum_scan_none))
        else if (message != null) summary(s(R.string.sum_scan_no_adb, noAdb.size))
        // showHelp is on whenever there is a message, and helpCard is the card of the first
        // non-ADB device with a known brand.
        _screen.value = Screen.Start(message, false, devices, true, message != null, brand?.card)
    }

    fun connect(device: Device) = guard {
        // Devices without TLS are connected at once, without pairing.
        if (!device.tls) return@guard open(device.host, device.port)
        // Wireless debugging: pairing first. The pairing port comes from the TV's mDNS pairing
        // service when it is shown; otherwise the user types it.
        _screen.value = Screen.Pairing(device.host, null, device.hostPort, device.title)
        // The port search runs in its own coroutine outside guard, so busy is already cleared and
        // the user can type a port or pair while it runs.
        viewModelScope.launch {
            val port = runCatching { TvDiscovery(ctx).discover(listOf(TvDiscovery.ADB_PAIRING), 3000) }
                .getOrDefault(emptyList()).firstOrNull { it.host == device.host }?.port ?: return@launch
            // The result is applied only while the Pairing screen for the same host is still
            // shown; a found port overwrites any port already there.
            val cur = _screen.value as? Screen.Pairing ?: return@launch
            if (cur.ip == device.host) _screen.value = cur.copy(port = port, message = s(R.string.pairing_port_found, port))
        }
    }

    fun connectManual(text: String) = guard {
        val trimmed = text.trim()
        // Text without a colon gets port 5555, ':5556' gives 5556, and ':abc' or ':70000' is
        // refused by the check below.
        val ip = trimmed.substringBefore(':')
        val port = if (':' in trimmed) trimmed.substringAfter(':').toIntOrNull() else 5555
        // Manual connects are limited to the addresses isPrivate accepts.
        if (port == null || port !in 1..65535 || !isPrivate(ip)) {
            start(s(R.string.manual_not_private, trimmed), true)
            return@guard
        }
        open(ip, port)
    }

    /** IPv4 из домашней сети: частный диапазон, link-local или адрес самого телефона (loopback). */
    private fun isPrivate(ip: String): Boolean {
        // Only four-part dotted numeric literals get past the pattern, so host names are refused
        // before getByName.
        if (!ip.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))) return false
        val address = runCatching { InetAddress.getByName(ip) }.getOrNull() as? Inet4Address ?: return false
        // Site-local covers 10/8, 172.16/12 and 192.168/16, link-local covers 169.254/16 and
        // loopback covers 127/8; any other IPv4 address is refused.
        return address.isSiteLocalAddress || address.isLinkLocalAddress || address.isLoopbackAddress
    }

    fun pair(portText: String, codeText: String) = guard {
        // Does nothing unless the current screen is Pairing.
        val cur = _screen.value as? Screen.Pairing ?: return@guard
        val port = portText.trim().toIntOrNull()
        val code = codeText.trim()
        // An unparsable port or a blank code keeps the Pairing screen and only sets its message.
        if (port == null || code.isEmpty()) {
            _screen.value = cur.copy(message = s(R.string.pair_need_fields))
            return@guard
        }
        _screen.value = Screen.Busy(s(R.string.connecting, cur.ip), s(R.string.connecting_hint))
        val ok = coroutineScope {
            withContext(Dispatchers.IO) {
                // Pairing errors are logged and treated like a rejected code.
                runCatching { manager.pair(cur.ip, port, code) }.onFailure { DebugLog.e("adb", it) }.getOrDefault(false)
            }
        }
        if (!ok) {
            // A rejected code stays on the pairing screen for the same TV.
            summary(s(R.string.sum_refused, cur.ip))
            _screen.value = cur.copy(port = port, message = s(R.string.pair_fail))
            return@guard
        }
        // Connects on the TV's connect port from discovery, not the pairing port; without it, on
        // lastPort.
        open(cur.ip, cur.hostPort?.substringAfterLast(':')?.toIntOrNull() ?: lastPort)
    }

    /**
     * Leaves pairing without touching the connection; the found devices stay listed.
     */
    fun cancelPairing() = start(null)

    /**
     * Reads the TV step by step, updating the Busy hint before each step, and fills the fields
     * that ready, clean and loadApps use. Any session error propagates to the guard of the calling
     * operation.
     */
    private suspend fun readTv() {
        val reading = s(R.string.reading_tv)
        _screen.value = Screen.Busy(reading, s(R.string.reading_step_props))
        val info = session.info()
        tv = info
        DebugLog.d("tv", "${info.brand} ${info.model} (${info.device}/${info.product}) ${info.androidName} " +
            "home=${info.homePackage} serial=${info.maskedSerial} adbSecure=${info.adbSecure}")
        _screen.value = Screen.Busy(reading, s(R.string.reading_step_packages))
        installed = session.installedPackages()
        val disabled = session.disabledPackages()
        system = session.systemPackages()
        val catalog = Catalog.load(ctx)
        val match = catalog.match(info, installed)
        this.match = match
        val models = match.exactModels
        DebugLog.d("tv", "models: " + models.joinToString { it.id })
        _screen.value = Screen.Busy(reading, s(R.string.reading_step_safety))
        // Only the catalog's candidates for this TV are checked here; loadApps later checks every
        // installed package.
        val verdict = verdictFor(match.packages.map { it.name }, info, match)
        val reasons: Map<String, Safety.Reason> = verdict.blocked
        DebugLog.d("tv", "safety: " + reasons.entries.joinToString { "${it.key}:${it.value}" })
        // Notes of blocked packages, where the catalog has one, are only logged.
        val notes = reasons.keys.mapNotNull { catalog.note(it).ifEmpty { null } }
        DebugLog.d("tv", notes.joinToString("\n"))
        val rows = Plan.rows(match, installed, disabled, verdict, catalog::note)
        this.rows = rows
        DebugLog.d("tv", "packages: " + rows.joinToString { it.name })
        _screen.value = Screen.Busy(reading, s(R.string.reading_step_processes))
        val procs = LoadMeter.parse(session.processes(), installed)
        val plan = rows.filter { it.checked }.map { it.name }.toSet()
        // The home package is passed to Gain.of only on yaos TVs; otherwise null is passed.
        gain = LoadMeter.Gain.of(procs, plan, if (info.yaos) info.homePackage else null)
        DebugLog.d("tv", "processes: ${procs.size}, load of the plan: ${gain?.percent ?: "-"}%")
        // Only whether a snapshot exists on the TV is kept; its content is read again when needed.
        tvSnapshot = Snapshot.pullFromTv(session, info.serial) != null
        // A new read makes the cached app list stale.
        appsSerial = null
        summary(s(R.string.sum_connected, "${info.brand} ${info.model}".trim(), plan.size))
        _screen.value = ready()
    }

    /** Вердикт предохранителя для [candidates] по прочитанному ТВ. */
    private suspend fun verdictFor(candidates: List<String>, info: TvInfo, match: Match): Safety.Verdict {
        // Unknown Wi-Fi ownership is treated as owned by setup, so setupwraith stays protected.
        val wifi = session.wifiOwnedBySetup() != false
        // TV inputs are served by system apps only, so only those are probed.
        val inputs = session.tvInputPackages(candidates.filter { it in installed && it in system })
        // The result's blocked map links each refused package to a Safety.Reason and is used by
        // readTv, Plan.rows and the app list.
        return Safety.check(candidates, info.homePackage, wifi, inputs, match.keepFor(installed), match.exact?.stockLauncher)
    }

    /** Экран Ready по прочитанному ТВ; лицензия — из [LicenseStore] для серийного номера ТВ. */
    private fun ready(notice: String? = null): Screen.Ready {
        // Calling ready without a read TV throws, so callers check tv first, as tell does.
        val info = tv ?: error("ТВ не прочитан")
        val count = rows.count { it.checked }
        val lic = licenses.activeFor(info.serial)
        val canLauncher = canInstallLauncher(info)
        val sellable = count > 0 || canLauncher
        val g = gain
        // A phone copy that cannot be read counts as present, so restore is still offered; restore
        // then also tries the TV copy.
        val hasSnapshot = tvSnapshot || runCatching { Snapshot.load(ctx, info.serial) != null }.getOrDefault(true)
        return Screen.Ready(
            title = s(R.string.tv_title, info.brand.ifEmpty { info.manufacturer }, info.model),
            subtitle = s(R.string.tv_subtitle, info.androidName, lastHost),
            text = if (count > 0) ctx.resources.getQuantityString(R.plurals.plan_text, count, count) else s(R.string.found_nothing_left),
            count = count,
            loadPercent = g?.percent,
            loadText = g?.let { s(if (it.home) R.string.load_text_home else R.string.load_text, it.load.procsIn, it.load.rssInMb) },
            warning = if (!info.adbSecure) s(R.string.adb_insecure_warning) else null,
            notice = notice ?: if (info.yaos) s(R.string.yaos_note) else null,
            licensed = lic != null,
            licenseText = when {
                lic != null -> s(R.string.license_active, LicenseStore.mask(lic.code))
                sellable -> s(R.string.license_offer)
                else -> s(R.string.license_nothing_to_sell)
            },
            sellable = sellable,
            hasSnapshot = hasSnapshot,
            canInstallLauncher = canLauncher,
            launcherFirst = info.yaos,
            adbOpen = !info.adbSecure,
        )
    }

    /**
     * The first test rejects only sdk values from 1 up to MIN_SDK, so 0 or anything at or above
     * MIN_SDK passes. isOurs must also be false for the current home package, and the variant
     * chosen for this TV must be available.
     */
    private fun canInstallLauncher(info: TvInfo): Boolean =
        info.sdk !in 1 until LauncherInstaller.MIN_SDK && !LauncherInstaller.isOurs(info.homePackage) &&
            LauncherInstaller.available(ctx, LauncherInstaller.variantFor(info, installed))

    /** Ready с сообщением; без прочитанного ТВ — экран Start. */
    private fun tell(message: String, error: Boolean = false) {
        if (tv != null) _screen.value = ready(message) else start(message, error)
    }

    /** Снимок этого ТВ: с телефона, иначе с ТВ, иначе новый по текущему состоянию. */
    private suspend fun snapshotFor(info: TvInfo): Snapshot =
        Snapshot.load(ctx, info.serial) ?: Snapshot.pullFromTv(session, info.serial) ?: Snapshot(
            info.serial, info.model, System.currentTimeMillis(),
            session.disabledPackages().toList(), session.homeComponent(), session.animationScales(),
        )

    /**
     * Writes the phone copy and then the TV copy; if the push throws, the phone copy is already
     * written.
     */
    private suspend fun saveSnapshot(snap: Snapshot) {
        Snapshot.save(ctx, snap)
        Snapshot.pushToTv(session, snap)
        tvSnapshot = true
    }

    private fun lost() {
        summary(s(R.string.sum_no_answer), true)
        start(s(R.string.connection_lost), true)
    }

    fun clean() = guard {
        val info = tv ?: return@guard
        // A dead connection that cannot be restored ends the operation with the lost screen.
        if (!ensureConnected()) return@guard lost()
        _screen.value = Screen.Busy(s(R.string.saving_changes))
        // The snapshot is saved before the first change, so restore works even if the run stops
        // halfway.
        val snap = snapshotFor(info)
        saveSnapshot(snap)
        val plan = rows.filter { it.checked }.map { it.name }
        val done = mutableListOf<String>()
        var errors = 0
        for ((i, pkg) in plan.withIndex()) {
            _screen.value = Screen.Busy(s(R.string.working), "${i + 1}/${plan.size} $pkg")
            // A thrown command error is logged and handled like a refusal.
            val ok = runCatching { session.disable(pkg) }.onFailure { DebugLog.e("clean", it) }.getOrNull()?.first
            if (ok == true) {
                done.add(pkg)
                // The phone copy is saved after every disabled package, so a lost connection still
                // leaves an exact list for restore; the TV copy is refreshed once at the end.
                if (pkg !in snap.disabledByUs) snap.disabledByUs.add(pkg)
                Snapshot.save(ctx, snap)
                continue
            }
            errors++
            // A failed command on a dead connection ends the run and names the last package.
            if (!ensureConnected()) {
                summary(s(R.string.sum_lost_after, done.lastOrNull() ?: "-", done.size), true)
                // tv is cleared, so ready is not built for a TV that no longer answers and the
                // next action needs a new connect.
                tv = null
                start(if (done.isEmpty()) s(R.string.connection_lost)
                    else s(R.string.lost_after_disable, lostAfterDisable(done)), true)
                return@guard
            }
        }
        Snapshot.pushToTv(session, snap)
        // Rows are updated in place, so a new Ready after this run counts only the packages still
        // to do.
        rows.forEach { if (it.name in done) { it.status = PackageRow.Status.DISABLED; it.checked = false } }
        appsSerial = null
        summary(s(R.string.sum_cleaned, done.size, errors))
        val text = if (errors == 0) s(R.string.done_text, done.size) else s(R.string.done_text_errors, done.size, errors)
        // The gain computed by readTv before the run is appended to the result text.
        val load = gain?.let { "\n" + s(R.string.done_load, it.percent) }.orEmpty()
        _screen.value = Screen.Done(s(R.string.done_title), text + load, true, canInstallLauncher(info))
    }

    fun restore() = guard {
        val info = tv ?: return@guard
        if (!ensureConnected()) return@guard lost()
        _screen.value = Screen.Busy(s(R.string.restoring))
        // The phone copy is preferred over the one on the TV; with neither, there is nothing to
        // undo and Ready reports zero restored.
        val snap = Snapshot.load(ctx, info.serial) ?: Snapshot.pullFromTv(session, info.serial)
            ?: return@guard tell(s(R.string.restored_text, 0))
        var back = 0
        // Only enable calls that report success are counted in back; the disables for enabledByUs
        // are not counted.
        for (p in snap.disabledByUs) if (session.enable(p).first) back++
        for (p in snap.enabledByUs.orEmpty()) session.disable(p)
        for ((k, v) in snap.animationScales) {
            // An empty value or the text "null" removes the global setting instead of writing it.
            if (v.isEmpty() || v == "null") session.deleteGlobal(k) else session.setAnimationScale(k, v)
        }
        if (snap.launcherInstalled) {
            _screen.value = Screen.Busy(s(R.string.launcher_removing))
            LauncherInstaller.remove(session, shell, snap.homeComponent, snap.launcherPackage)
        }
        // Both copies are removed only after all steps have run; an exception earlier keeps them
        // for another try.
        Snapshot.delete(ctx, info.serial)
        runCatching { shell.run("rm -f $TV_SNAPSHOT") }
        tvSnapshot = false
        appsSerial = null
        // Rows go back to INSTALLED but stay unchecked.
        rows.forEach { if (it.name in snap.disabledByUs) it.status = PackageRow.Status.INSTALLED }
        summary(s(R.string.sum_restored, back))
        _screen.value = Screen.Done(s(R.string.restored_title), s(R.string.restored_text, back), false, canInstallLauncher(info))
    }

    fun reboot() = guard {
        if (!ensureConnected()) return@guard lost()
        // disconnect also clears tv, rows and the app list, so after the reboot the TV has to be
        // connected again.
        session.reboot()
        disconnect()
        start(null)
    }

    fun disableAdbOnTv() = guard {
        // Both settings are written in one shell call; a failure is only logged and the app
        // disconnects anyway.
        runCatching { shell.run("settings put global adb_wifi_enabled 0; settings put global adb_enabled 0", 10_000) }
            .onFailure { DebugLog.e("adb", it) }
        disconnect()
        summary(s(R.string.adb_disabled_done))
        start(s(R.string.adb_disabled_done))
    }

    fun reset() = guard {
        disconnect()
        start(null)
    }

    /**
     * Drops the connection and the fields tied to the TV; installed, system, match and gain keep
     * their old values until the next readTv.
     */
    private suspend fun disconnect() {
        withContext(Dispatchers.IO) { runCatching { manager.disconnect() } }
        tv = null
        rows = emptyList()
        apps = emptyList()
        appsSerial = null
        _appsState.value = AppsState.Idle
    }

    fun installLauncher() = guard {
        val info = tv ?: return@guard
        if (!ensureConnected()) return@guard lost()
        _screen.value = Screen.Busy(s(R.string.launcher_installing))
        // The package list is read again because it decides the launcher variant.
        installed = session.installedPackages()
        val variant = LauncherInstaller.variantFor(info, installed)
        // Taken before the install, so the snapshot keeps the stock home.
        val snap = snapshotFor(info)
        // Install stages whose name starts with push show the rest of the name as the Busy hint;
        // other stages clear the hint.
        val result = LauncherInstaller.install(ctx, session, shell, match?.exact?.config, variant, info.sdk) { stage ->
            _screen.value = Screen.Busy(
                s(R.string.launcher_installing),
                if (stage.startsWith("push")) stage.removePrefix("push ").trim() else null,
            )
        }
        // Checked before the result is known; after a failure, restore is offered only when a
        // snapshot already exists.
        val canRestore = tvSnapshot || Snapshot.load(ctx, info.serial) != null
        _screen.value = when (result) {
            is LauncherInstaller.Result.Ok -> {
                // Only on success is the snapshot saved, now marked with the installed launcher so
                // restore can remove it.
                snap.launcherInstalled = true
                snap.launcherPackage = result.variant.pkg
                saveSnapshot(snap)
                summary(s(R.string.sum_launcher_ok, result.variant.pkg))
                Screen.Done(s(R.string.launcher_done_title), s(R.string.launcher_done), true, false)
            }
            is LauncherInstaller.Result.Failed -> {
                summary(s(R.string.sum_launcher_failed, result.reason))
                Screen.Done(s(R.string.launcher_title), s(R.string.launcher_failed, result.reason), canRestore, false)
            }
            is LauncherInstaller.Result.Blocked -> {
                summary(s(R.string.sum_launcher_blocked, result.home))
                Screen.Done(s(R.string.launcher_title), s(R.string.launcher_blocked, result.home), canRestore, false)
            }
        }
    }

    // ── лицензия ─────────────────────────────────────────────────────────────

    fun buy() = guard {
        _screen.value = Screen.Busy(s(R.string.license_ordering))
        val order = try {
            LicenseApi().createOrder()
        } catch (e: Exception) {
            DebugLog.e("license", e)
            return@guard tell(s(R.string.license_net_error), true)
        }
        // The pending order is stored before the payment page opens, so checkPendingOrder can poll
        // it later.
        licenses.pendingOrder = LicenseStore.PendingOrder(order.id, order.token, System.currentTimeMillis(), order.payUrl)
        DebugLog.d("license", "заказ ${order.id}: ${order.amountRub} ₽")
        // send suspends only when the channel's buffer is full.
        _openUrl.send(order.payUrl)
        tell(s(R.string.license_opening))
    }

    fun checkPendingOrder(force: Boolean = false) = guard {
        val order = licenses.pendingOrder ?: return@guard
        // Without force the check leaves the current screen as it is.
        if (force) _screen.value = Screen.Busy(s(R.string.license_checking))
        val r = try {
            LicenseApi().fetchLicense(order.id, order.token)
        } catch (e: Exception) {
            DebugLog.e("license", e)
            // Network exceptions become an Error with code 0.
            LicenseApi.LicenseResult.Error(0, "network")
        }
        when (r) {
            // Without force nothing is said while the payment is pending or the server is away.
            is LicenseApi.LicenseResult.Pending -> if (force) tell(s(R.string.license_pending))
            is LicenseApi.LicenseResult.Error -> if (force) tell(s(R.string.license_net_error), true)
            is LicenseApi.LicenseResult.Paid -> {
                // The code is kept before the signature check, so it stays available even if the
                // signed license is refused.
                licenses.lastCode = r.code
                if (LicenseVerifier.verify(r.signed) == null) {
                    summary(s(R.string.sum_license_fail, "signature"))
                    return@guard tell(s(R.string.license_paid_bad_signature, r.code), true)
                }
                licenses.add(r.signed)
                // The order is cleared only after a verified license is stored; a bad signature
                // leaves it pending for another check.
                licenses.pendingOrder = null
                // Without a connected TV the paid license is stored but not bound; activate can
                // bind it later.
                if (tv == null) return@guard tell(s(R.string.license_paid_not_bound, r.code))
                activateCode(r.code)
            }
        }
    }

    fun activate(code: String) = guard { activateCode(code) }

    private suspend fun activateCode(input: String) {
        // normalizeCode returns null for input it rejects, which ends with an error before any
        // network call.
        val code = LicenseVerifier.normalizeCode(input) ?: return tell(s(R.string.license_bad_code), true)
        licenses.lastCode = code
        if (!Integrity.ok(ctx)) return tell(s(R.string.integrity_failed), true)
        // The integrity check and a read TV are both required before the server is asked.
        val info = tv ?: return tell(s(R.string.connection_lost), true)
        _screen.value = Screen.Busy(s(R.string.license_activating))
        val r = try {
            // Binds the code to this TV's serial and this phone's id.
            LicenseApi().activate(code, info.serial, licenses.phoneId())
        } catch (e: Exception) {
            DebugLog.e("license", e)
            LicenseApi.ActivateResult.Error(0, "network")
        }
        when (r) {
            is LicenseApi.ActivateResult.Ok -> {
                if (LicenseVerifier.verify(r.signed) == null) {
                    summary(s(R.string.sum_license_fail, "signature"))
                    return tell(s(R.string.license_bad_signature), true)
                }
                licenses.add(r.signed)
                summary(s(R.string.sum_license_ok, LicenseStore.mask(code)))
                tell(s(R.string.license_done))
            }
            is LicenseApi.ActivateResult.Error -> {
                summary(s(R.string.sum_license_fail, r.error))
                val e = r.error.lowercase()
                tell(when {
                    // Cases are tried in order. Code 0 from the network fallback, or any code of
                    // 500 or more, means a network error; otherwise the error text decides. Error
                    // "limit" with tvsMax 3 gives the plural text for 3, and a limit error without
                    // tvsMax uses 1.
                    r.code == 0 || r.code >= 500 -> s(R.string.license_net_error)
                    "other" in e || "bound" in e -> s(R.string.license_other_tv)
                    "limit" in e || r.tvsMax != null -> (r.tvsMax ?: 1).let { ctx.resources.getQuantityString(R.plurals.license_limit, it, it) }
                    else -> s(R.string.license_unknown)
                }, true)
            }
        }
    }

    // ── расширенный экран ───────────────────────────────────────────────────

    fun loadApps(force: Boolean = false) {
        val info = tv
        // Cached for the same TV unless forced; a load already running is not started twice.
        if (!force && info != null && appsSerial == info.serial && apps.isNotEmpty()) return
        // A load already running keeps its state.
        if (_appsState.value is AppsState.Loading) return
        _appsState.value = AppsState.Loading(s(R.string.advanced_loading))
        viewModelScope.launch {
            try {
                // A null tv fails before any command is sent.
                if (info == null || !ensureConnected()) throw IllegalStateException(s(R.string.connection_lost))
                val m = match ?: error(s(R.string.connection_lost))
                val all = session.installedPackages()
                val disabled = session.disabledPackages()
                // installed and system are refreshed here too, so later launcher and safety checks
                // see the current lists.
                installed = all
                system = session.systemPackages()
                val catalog = Catalog.load(ctx)
                val verdict = verdictFor(all.toList(), info, m)
                val recommended = rows.filter { it.checked }.map { it.name }.toSet()
                // The sort puts false before true: unblocked apps first, then recommended, then
                // non-system, then by name. A blocked system app therefore ends up after every
                // unblocked one.
                apps = all.map { p ->
                    AppRow(p, catalog.note(p), p in system, p !in disabled, p in recommended,
                        verdict.blocked[p], Safety.CAUTION[p])
                }.sortedWith(compareBy<AppRow>({ it.blocked != null }, { !it.recommended }, { it.system }, { it.name }))
                appsSerial = info.serial
                _appsState.value = AppsState.Ready
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                appsFailed(e)
            } finally {
                // Bumped in finally, so the UI redraws after success and failure alike.
                _appsVersion.value++
            }
        }
    }

    private fun appsFailed(e: Exception) {
        DebugLog.e("apps", e)
        _appsState.value = AppsState.Error(s(R.string.advanced_error, e.message ?: e.javaClass.simpleName))
    }

    fun setAppEnabled(row: AppRow, enable: Boolean) {
        val info = tv ?: return
        // Blocked rows and rows with a change in progress are ignored, so one row does not get two
        // commands at once.
        if (row.blocked != null || row.working) return
        row.working = true
        _appsVersion.value++
        viewModelScope.launch {
            try {
                if (!ensureConnected()) throw IllegalStateException(s(R.string.connection_lost))
                // The snapshot is kept before the first change, so restore can undo the switch.
                val snap = snapshotFor(info)
                val (ok, msg) = if (enable) session.enable(row.name) else session.disable(row.name)
                // enabled follows the TV: a refused enable leaves it false, and a refused disable
                // leaves it true.
                row.enabled = if (enable) ok else !ok
                if (!ok) throw IllegalStateException(msg.ifEmpty { row.name })
                if (enable) {
                    // Enabling undoes our own disable when there was one; a package that was
                    // disabled before us goes into enabledList, so restore disables it again.
                    if (!snap.disabledByUs.remove(row.name) && row.name in snap.disabledBefore) snap.enabledList().add(row.name)
                } else {
                    // Disabling undoes our own enable when there was one; otherwise the package is
                    // recorded once as disabled by us.
                    if (!snap.enabledList().remove(row.name) && row.name !in snap.disabledByUs) snap.disabledByUs.add(row.name)
                }
                saveSnapshot(snap)
                DebugLog.d("apps", "${row.name}: ${if (enable) "включено" else "отключено"}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors go to the shared apps state, which shows them until appsErrorShown.
                appsFailed(e)
            } finally {
                row.working = false
                _appsVersion.value++
            }
        }
    }

    /** Ошибка показана: при загруженном списке экран возвращается к нему; без списка остаются текст и «Повторить». */
    fun appsErrorShown() {
        if (_appsState.value is AppsState.Error && apps.isNotEmpty()) _appsState.value = AppsState.Ready
    }

    /** Список отключённых пакетов; последний помечен. */
    fun lostAfterDisable(disabled: List<String>): String {
        val last = disabled.lastOrNull() ?: return ""
        return disabled.joinToString("\n") { if (it == last) "$it  ← последний" else it }
    }

    companion object {
        /** Таблица производителей по MAC-префиксу в assets. */
        private const val OUI_ASSET = "oui.tsv"
        /** Копия снимка на ТВ (см. [Snapshot.pushToTv]). */
        private const val TV_SNAPSHOT = "/data/local/tmp/tvclean-snapshot.json"
    }
}
