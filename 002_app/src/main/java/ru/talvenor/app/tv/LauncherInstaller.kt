package ru.talvenor.app.tv

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.delay
import ru.talvenor.app.DebugLog
import ru.talvenor.app.adb.AdbShell
import ru.talvenor.app.catalog.ModelConfig

/**
 * Установка встроенного чистого лаунчера. Два варианта; какой ставить,
 * определяет [variantFor]:
 *
 * - **RU** (ru.talvenor.launcher): по умолчанию.
 * - **CN** (com.ts.launcher): для Xiaomi, где com.android.vending нет.
 *
 * Ставим только на Android 8+ ([MIN_SDK]).
 *
 * Сначала потоковая установка; если она не прошла, APK по частям в base64
 * кладётся в файл на ТВ и ставится через `pm install`. Перед назначением
 * Home пакет компилируется `compile -m speed`.
 */
object LauncherInstaller {
    enum class Variant(val asset: String, val pkg: String) {
        RU("launcher.apk", "ru.talvenor.launcher"),
        CN("launcher-cn.apk", "com.ts.launcher");

        /**
         * The class names stay the same in both variants. Only the package differs.
         */
        val component get() = "$pkg/ru.talvenor.launcher.MainActivity"
        val receiver get() = "$pkg/ru.talvenor.launcher.ConfigReceiver"
    }

    sealed class Result {
        data class Ok(val variant: Variant) : Result()
        data class Failed(val reason: String) : Result()
        data class Blocked(val home: String) : Result()
    }

    private const val TMP = "/data/local/tmp/clean-tv-launcher.apk"
    /**
     * 48 KiB is a multiple of 3, so every chunk except the last encodes to base64 without '='
     * padding. The appended parts then decode as one stream. Each part is 65536 characters.
     */
    private const val CHUNK = 48 * 1024
    const val MIN_SDK = 26
    const val CONFIG_ACTION = "ru.talvenor.launcher.CONFIG"

    /** Пакеты всех вариантов лаунчера. */
    val PACKAGES = Variant.values().map { it.pkg }.toSet()

    /**
     * CN-вариант только на Xiaomi без Play Store (нет com.android.vending),
     * во всех остальных случаях RU.
     */
    fun variantFor(tv: TvInfo, installed: Set<String>): Variant {
        val xiaomi = listOf(tv.brand, tv.manufacturer).any { it.contains("xiaomi", ignoreCase = true) }
        val globalNoMarket = xiaomi && "com.android.vending" !in installed
        return if (globalNoMarket) Variant.CN else Variant.RU
    }

    /** Является ли пакет одним из наших лаунчеров. */
    fun isOurs(pkg: String?): Boolean = pkg != null && pkg in PACKAGES

    /**
     * This returns false on any asset error or when the file is missing.
     */
    fun available(context: Context, variant: Variant = Variant.RU): Boolean =
        runCatching { context.assets.list("")?.contains(variant.asset) == true }.getOrDefault(false)

    suspend fun install(
        context: Context,
        session: TvSession,
        shell: AdbShell,
        config: ModelConfig?,
        variant: Variant,
        tvSdk: Int,
        progress: (String) -> Unit,
    ): Result {
        // An unknown SDK of 0 or below passes this check. Only known versions below Android 8 are
        // rejected.
        if (tvSdk in 1 until MIN_SDK) {
            return Result.Failed(
                "на телевизоре Android ${androidName(tvSdk)}, простой экран работает с Android 8",
            )
        }
        val bytes = runCatching {
            context.assets.open(variant.asset).use { it.readBytes() }
        }.getOrElse { return Result.Failed("нет файла лаунчера в приложении") }

        DebugLog.d("launcher", "вариант ${variant.name} (${variant.pkg}), APK ${bytes.size} байт")

        // Уже установленный пакет с тем же именем не затираем, если это не
        // наша версия (versionName=0.*).
        val pathOut = shell.run("pm path ${variant.pkg}")
        if (pathOut.trim().isNotEmpty()) {
            val ours = runCatching {
                shell.run("dumpsys package ${variant.pkg} | grep -m1 -E 'versionName|pkgFlags'", timeoutMs = 20_000)
            }.getOrDefault("")
            DebugLog.d("launcher", "пакет ${variant.pkg} уже стоит: ${ours.trim()}")
            // If dumpsys failed, ours is empty and the package is treated as foreign, so nothing
            // is overwritten.
            if (!ours.contains("versionName=0.")) {
                return Result.Failed("на телевизоре уже есть приложение ${variant.pkg}")
            }
        }

        progress("install")
        var out = runCatching { shell.installApk(bytes) }.getOrElse {
            DebugLog.d("launcher", "exec install не сработал: ${it.message}")
            ""
        }
        if (!out.contains("Success")) {
            DebugLog.d(
                "launcher",
                "потоковая установка: ${out.trim().ifEmpty { "<пусто>" }}, пробую через файл",
            )
            out = pushAndInstall(shell, bytes, progress)
        }
        if (!out.contains("Success")) {
            // The last non-blank line of the output, usually the Failure line, becomes the reason.
            return Result.Failed(out.trim().lines().lastOrNull { it.isNotBlank() } ?: "pm install без ответа")
        }

        // Проверяем, что пакет действительно появился после установки.
        val pathOut2 = shell.run("pm path ${variant.pkg}")
        if (pathOut2.trim().isEmpty()) {
            return Result.Failed("пакет не появился после установки")
        }

        // Конфиг отправляем до запуска лаунчера.
        if (config != null) sendConfig(shell, variant, config)

        // -W ждёт запуска; исход видно по Status:/Error: в выводе.
        progress("start")
        val start = shell.run(
            "am start -W -a android.intent.action.MAIN" +
                " -c android.intent.category.HOME -n ${variant.component}",
            timeoutMs = 30_000,
        )
        val startFailed = start.lines().any { it.trim().startsWith("Error") }
        // The start must report "Status: ok" and also have no line starting with Error.
        if ("Status: ok" !in start || startFailed) {
            DebugLog.d("launcher", "лаунчер не запустился, удаляю")
            uninstall(shell, variant.pkg)
            return Result.Failed("лаунчер не запускается на этом телевизоре")
        }

        // Компилируем пакет заранее и назначаем его домашним экраном.
        progress("home")
        // A failed compile does not stop the install.
        runCatching { shell.run("cmd package compile -m speed -f ${variant.pkg}", timeoutMs = 120_000) }
        val setHome = session.setHome(variant.component)
        DebugLog.d("launcher", "set-home: $setHome")

        // Проверяем, что Home действительно перешёл к нашему пакету.
        val home = session.homePackage()
        if (home != variant.pkg) {
            DebugLog.d("launcher", "Home остался у $home: прошивка не пускает сторонний лаунчер, удаляю")
            uninstall(shell, variant.pkg)
            // A null Home package is reported as "?".
            return Result.Blocked(home ?: "?")
        }
        // Нажимаем Home и смотрим, какое приложение оказалось в фокусе.
        runCatching { shell.run("input keyevent KEYCODE_HOME", timeoutMs = 10_000) }
        // This gives the Home key time to take effect before the focus is read.
        delay(2000)
        val focused = session.focusedPackage()
        DebugLog.d("launcher", "в фокусе после Home: $focused")
        // An unknown focus or systemui, such as an overlay, is not treated as a block.
        if (focused != null && focused != variant.pkg && focused != "com.android.systemui") {
            DebugLog.d("launcher", "кнопка Home ведёт не к нам ($focused): возвращаю прежний экран и удаляю")
            uninstall(shell, variant.pkg)
            return Result.Blocked(focused)
        }
        return Result.Ok(variant)
    }

    private fun androidName(sdk: Int): String = when (sdk) {
        25 -> "7.1"
        24 -> "7.0"
        23 -> "6"
        22 -> "5.1"
        21 -> "5.0"
        else -> "$sdk (SDK)"
    }

    /**
     * Возвращает прежний Home ([stockHome]), если он известен, нажимает Home
     * и удаляет лаунчер [pkg] (по умолчанию RU-вариант), если он установлен.
     */
    suspend fun remove(session: TvSession, shell: AdbShell, stockHome: String?, pkg: String? = null) {
        if (stockHome != null) {
            val result = session.setHome(stockHome)
            DebugLog.d("launcher", "возврат Home $stockHome: $result")
        }
        runCatching { shell.run("input keyevent KEYCODE_HOME", timeoutMs = 10_000) }
        // Only one package is removed: the one passed in, otherwise RU.
        for (p in listOf(pkg ?: Variant.RU.pkg)) {
            val out = shell.run("pm path $p")
            if (out.trim().isNotEmpty()) uninstall(shell, p)
        }
    }

    private suspend fun uninstall(shell: AdbShell, pkg: String) {
        val out = shell.run("pm uninstall --user 0 $pkg", timeoutMs = 60_000)
        DebugLog.d("launcher", "uninstall $pkg: ${out.trim()}")
    }

    /** Передаёт лаунчеру настройки модели: dock, скрытые приложения и live TV. */
    private suspend fun sendConfig(shell: AdbShell, variant: Variant, config: ModelConfig) {
        val extras = buildString {
            // Invalid names are dropped before they go into single-quoted shell arguments. An
            // empty list leaves its extra out.
            config.dockApps?.filter(Safety::isValidPackageName)?.takeIf { it.isNotEmpty() }?.let {
                append(" --es dock '${it.joinToString(",")}'")
            }
            config.hiddenApps?.filter(Safety::isValidPackageName)?.takeIf { it.isNotEmpty() }?.let {
                append(" --es hidden '${it.joinToString(",")}'")
            }
            config.liveTvPackage?.takeIf(Safety::isValidPackageName)?.let {
                append(" --es live_tv '$it'")
            }
        }
        // If no extras remain, no broadcast is sent.
        if (extras.isEmpty()) return
        // A freshly installed package is in the stopped state. Without this flag the broadcast
        // would not reach its receiver.
        val out = shell.run(
            "am broadcast --include-stopped-packages -n ${variant.receiver} -a $CONFIG_ACTION$extras",
            timeoutMs = 20_000,
        )
        DebugLog.d("launcher", "config: ${out.trim()}")
    }

    /** Запасной путь, если потоковая установка не прошла: APK через файл на ТВ. */
    private suspend fun pushAndInstall(
        shell: AdbShell,
        bytes: ByteArray,
        progress: (String) -> Unit,
    ): String {
        val b64 = "$TMP.b64"
        // ": >" creates an empty file, so the appends never add to leftovers from an earlier
        // attempt.
        shell.run("rm -f '$b64' '$TMP' && : > '$b64'")
        // This rounds up. For example, a 100 KiB APK gives 3 chunks of 49152, 49152 and 4096
        // bytes.
        val chunks = (bytes.size + CHUNK - 1) / CHUNK
        repeat(chunks) { i ->
            progress("push $i/$chunks")
            val off = i * CHUNK
            // NO_WRAP keeps each part on one line. The base64 alphabet has no single quote, so the
            // quoted echo argument stays intact.
            val part = Base64.encodeToString(bytes, off, minOf(CHUNK, bytes.size - off), Base64.NO_WRAP)
            // The index-specific marker confirms that this particular append ran. An empty or
            // stale reply does not count as success.
            val ok = shell.run("echo '$part' >> '$b64' && echo ok$i", timeoutMs = 60_000)
            if ("ok$i" !in ok) {
                shell.run("rm -f '$b64'")
                return "push failed at $i: ${ok.trim()}"
            }
        }
        // This output is only logged. The pm install output below decides the result.
        val dec = shell.run("base64 -d < '$b64' > '$TMP' && rm -f '$b64' && ls -l '$TMP'", timeoutMs = 60_000)
        DebugLog.d("launcher", "файл на ТВ: ${dec.trim()}")
        // ";" removes the temp file even when the install fails. "-r" replaces an existing
        // package, which the earlier check allowed only for a 0.* version.
        return shell.run("pm install -r '$TMP'; rm -f '$TMP'", timeoutMs = 180_000)
    }
}
