/*
 * Queries and changes an Android TV device by sending shell commands through an AdbShell and
 * parsing their text output. The read methods mostly catch command failures with runCatching and
 * fall back to an empty string or null. The write methods first check package names or components
 * with Safety, then return the trimmed raw output. info calls homePackage internally, and the
 * package-list queries share parseList.
 */
package ru.talvenor.app.tv

import ru.talvenor.app.DebugLog
import ru.talvenor.app.adb.AdbShell

/**
 * Выполняет проверенные команды на приставке через [AdbShell].
 */
class TvSession(val shell: AdbShell) {

    suspend fun info(): TvInfo {
        // Если в выводе getprop нет ro.build.version.sdk, запрашиваем его ещё один раз.
        var props = TvInfo.parseGetprop(shell.run("getprop"))
        // Only one retry is made; the second result is used even if the key is still missing.
        if (props["ro.build.version.sdk"] == null) {
            DebugLog.d("tv", "getprop без ro.build.version.sdk (${props.size} строк), повтор")
            props = TvInfo.parseGetprop(shell.run("getprop"))
        }
        // Нет пригодного серийного номера — берём android_id.
        val serialNo = props["ro.serialno"]
        val altSerial = props["ro.boot.serialno"]
        // android_id is requested only when neither serial passes isUsableSerial. A reply shorter
        // than 8 characters, the literal "null" or a failed call all yield null.
        val androidId = if (!TvInfo.isUsableSerial(serialNo.orEmpty()) &&
            !TvInfo.isUsableSerial(altSerial.orEmpty())
        ) {
            runCatching {
                shell.run("settings get secure android_id", 10_000)
                    .trim().takeIf { it.length >= 8 && it != "null" }
            }.getOrNull()
        } else null
        // homePackage adds one or two more shell round trips to info.
        return TvInfo.fromProps(props, homePackage(), androidId)
    }

    suspend fun homePackage(): String? {
        // A failed call becomes an empty string. The last line containing '/' is taken and cut
        // before the slash, so "com.example.home/.Main" gives "com.example.home".
        val resolved = runCatching {
            shell.run(
                "cmd package resolve-activity --brief -a android.intent.action.MAIN " +
                    "-c android.intent.category.HOME",
            )
        }.getOrDefault("")
        // Если resolve-activity не дал пакет, ищем его в dumpsys activity (mHomeProcess).
        val fromResolve = resolved.lineSequence().map { it.trim() }
            .lastOrNull { it.contains('/') && !it.contains("No activity") }
            ?.substringBefore('/')
            ?.takeIf { Safety.isValidPackageName(it) }
        if (fromResolve != null) return fromResolve

        val am = runCatching {
            shell.run("dumpsys activity activities 2>/dev/null | grep -m1 -E 'mHomeProcess|HomeActivity'", 20_000)
        }.getOrDefault("")
        // If "mHomeProcess" is absent, substringAfter returns the whole line, which covers the
        // HomeActivity match. The regex needs at least one dot and a lowercase first letter.
        return Regex("\\b([a-z][a-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)")
            .find(am.substringAfter("mHomeProcess", am))
            ?.groupValues?.get(1)
            ?.takeIf { Safety.isValidPackageName(it) }
    }

    /**
     * Unlike homePackage, this has no runCatching or "No activity" filter, so shell errors
     * propagate and the full component string is returned.
     */
    suspend fun homeComponent(): String? =
        shell.run(
            "cmd package resolve-activity --brief -a android.intent.action.MAIN " +
                "-c android.intent.category.HOME",
        ).lineSequence().map { it.trim() }.lastOrNull { it.contains('/') }

    suspend fun installedPackages(): Set<String> =
        parseList(shell.run("pm list packages"))

    /** Отключённые пакеты. */
    suspend fun disabledPackages(): Set<String> =
        parseList(shell.run("pm list packages -d"))

    /** Системные пакеты на устройстве. */
    suspend fun systemPackages(): Set<String> =
        parseList(shell.run("pm list packages -s"))

    /** Упоминается ли setupwraith в выводе `dumpsys wifi`. `null` — сервис не ответил
     * или вывод пустой. */
    suspend fun wifiOwnedBySetup(): Boolean? {
        val output = runCatching { shell.run("dumpsys wifi", 20_000) }.getOrNull() ?: return null
        // "Can't find service" is treated the same as no answer, giving null rather than false.
        if (output.isBlank() || output.contains("Can't find service", ignoreCase = true)) return null
        return output.contains("setupwraith")
    }

    /** Пакет на переднем плане по `dumpsys activity activities`. */
    suspend fun focusedPackage(): String? {
        val output = runCatching {
            shell.run("dumpsys activity activities", 20_000)
        }.getOrDefault("")
        // Only the first line with any of the three markers is used. The regex needs a '/' after
        // the package, so "com.foo/.Main" gives "com.foo".
        val line = output.lineSequence().firstOrNull {
            it.contains("mFocusedApp") ||
                it.contains("ResumedActivity") ||
                it.contains("mFocusedActivity")
        } ?: return null
        return Regex("\\b([a-z][a-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)/").find(line)?.groupValues?.get(1)
    }

    suspend fun deleteGlobal(key: String): String =
        shell.run("settings delete global $key").trim()

    /**
     * Какие из [candidatesIn] находит проверка [Safety.tvInputProbeCommand].
     */
    suspend fun tvInputPackages(candidatesIn: Collection<String>): Set<String> {
        val valid = candidatesIn.filter(Safety::isValidPackageName)
        if (valid.isEmpty()) return emptySet()
        val output = runCatching {
            shell.run(Safety.tvInputProbeCommand(valid), 60_000)
        }.getOrDefault("")
        // Only lines that exactly equal a validated candidate count; all other probe output is
        // ignored.
        return output.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it in valid }
            .toSet()
    }

    suspend fun processes(): String {
        // Если в заголовке нет колонки RSS, пробуем обычный `ps`.
        val output = runCatching { shell.run("ps -A -o PID,RSS,NAME", 15_000) }.getOrDefault("")
        val firstLine = output.lineSequence().firstOrNull()
        // This also falls back when the output is empty, because firstLine is then an empty string
        // without "RSS".
        return if (firstLine != null && firstLine.contains("RSS")) output
        else runCatching { shell.run("ps", 15_000) }.getOrDefault("")
    }

    /**
     * Each key is a separate shell call, and a failure on any key propagates.
     */
    suspend fun animationScales(): Map<String, String> =
        Snapshot.SETTINGS.associateWith { shell.run("settings get global $it").trim() }

    /** Возвращает (отключён, сообщение). */
    suspend fun disable(pkg: String): Pair<Boolean, String> {
        if (!Safety.isValidPackageName(pkg)) return false to "bad package name"
        val out = shell.run("pm disable-user --user 0 $pkg").trim()
        // Success is judged only by the substring in the command output; the text is returned
        // either way.
        return (out.contains("new state: disabled")) to out
    }

    /** Возвращает (включён, сообщение). */
    suspend fun enable(pkg: String): Pair<Boolean, String> {
        if (!Safety.isValidPackageName(pkg)) return false to "bad package name"
        val out = shell.run("pm enable $pkg").trim()
        return (out.contains("new state: enabled")) to out
    }

    /** Возвращает сырое сообщение команды. */
    suspend fun setHome(component: String): String {
        // Requires package/class with no spaces or shell characters; the class part may contain
        // '$' for nested classes.
        if (!component.matches(Regex("^[A-Za-z][A-Za-z0-9_.]*/[A-Za-z0-9_.$]+$"))) {
            return "bad component"
        }
        return shell.run("cmd package set-home-activity --user 0 $component").trim()
    }

    suspend fun setAnimationScale(key: String, value: String): String =
        shell.run("settings put global $key $value").trim()

    /** Достучался ли shell до приставки. */
    suspend fun ping(): Boolean = shell.run("echo ok", 5_000).trim() == "ok"

    suspend fun reboot() {
        // Any exception from the call is discarded.
        runCatching { shell.run("reboot", 5_000) }
    }

    /**
     * Keeps only "package:" lines and strips the prefix; the Set drops duplicates.
     */
    private fun parseList(out: String): Set<String> =
        out.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("package:") }
            .map { it.removePrefix("package:") }
            .toSet()
}
