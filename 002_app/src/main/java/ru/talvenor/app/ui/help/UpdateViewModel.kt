/*
 * Runs the in-app update flow: it asks the server for version info, compares the versionCode with
 * the installed one, downloads the APK into the cache, checks the archive and then builds the
 * install intent. Every step reports through one StateFlow of State, which the UI watches. Each
 * public call is gated on the current state: download needs Available, and installIntent needs
 * Ready or NeedPermission. So the calls must come in the order check, download, installIntent.
 * Every failure passes through error(), which logs a short reason code and stores only the
 * user-facing text.
 */
package ru.talvenor.app.ui.help

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File
import ru.talvenor.app.DebugLog
import ru.talvenor.app.R
import ru.talvenor.app.license.LicenseApi

// Что такое обновление на клиентской стороне:
//  1. узнать у сервера, есть ли версия новее той, что стоит;
//  2. с того же сервера получить сам файл;
//  3. ДО установки проверить всё самим — SHA-256, пакет, versionCode и
//     подпись.
class UpdateViewModel(app: Application) : AndroidViewModel(app) {

    private val api = LicenseApi()
    private fun ctx() = getApplication<Application>()
    /**
     * A getter, so the path is rebuilt on each access, but it is always the same fixed file in
     * cache/updates. A new download overwrites the old one, and installIntent checks that same
     * path.
     */
    private val apk get() = File(File(ctx().cacheDir, "updates"), "clean-tv-update.apk")

    /**
     * Normal path: Idle → Checking → Available or Latest → Downloading → Verifying → Ready, or
     * NeedPermission when install rights are missing. Any step can end in Error.
     */
    sealed class State {
        object Idle : State()
        object Checking : State()
        data class Available(val info: LicenseApi.VersionInfo) : State()
        data class Latest(val name: String) : State()
        data class Downloading(val percent: Int) : State()
        object Verifying : State()
        data class Ready(val info: LicenseApi.VersionInfo) : State()
        /** Файл скачан, но у приложения нет права ставить пакеты.
         *  Отдельное состояние, а не ошибка: повторно качать не нужно,
         *  достаточно вернуться, когда доступ будет дан. */
        data class NeedPermission(val info: LicenseApi.VersionInfo) : State()
        data class Error(val text: String) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Only check() uses this guard. download() is protected instead by needing Available, which it
     * replaces with Downloading at once.
     */
    private fun busy() = _state.value.let {
        it is State.Checking || it is State.Downloading || it is State.Verifying
    }

    fun check() {
        if (busy()) return
        _state.value = State.Checking
        viewModelScope.launch {
            when (val r = api.versionInfo()) {
                is LicenseApi.VersionResult.Ok -> {
                    val installed = ctx().packageManager.getPackageInfo(ctx().packageName, 0)
                    // Compared as a long. If the server reports 42 and 41 is installed, the state
                    // becomes Available. If the server reports 41 or lower, it becomes Latest, so
                    // an equal code never offers an update.
                    val current = PackageInfoCompat.getLongVersionCode(installed)
                    DebugLog.d("update",
                        "на сайте ${r.info.versionName} (${r.info.versionCode}), у нас ${installed.versionName} ($current)")
                    _state.value =
                        if (r.info.versionCode > current) State.Available(r.info)
                        else {
                            DebugLog.summary(ctx().getString(
                                R.string.sum_update, "последняя версия"))
                            State.Latest(installed.versionName)
                        }
                }
                is LicenseApi.VersionResult.Error ->
                    _state.value = error(
                        when (r.error) {
                            "network" -> ctx().getString(R.string.update_err_net)
                            "bad_format" -> ctx().getString(R.string.update_err_format)
                            else -> ctx().getString(R.string.update_err_server, r.error)
                        }, r.error)
            }
        }
    }

    fun download() {
        // Returns silently unless an update is on offer. Because the state becomes Downloading at
        // once, a second tap does nothing.
        val info = (_state.value as? State.Available)?.info ?: return
        _state.value = State.Downloading(0)
        viewModelScope.launch {
            val target = apk
            target.delete()                          // никаких остатков от прошлого раза

            try {
                // Progress is clamped, so a reported 105 shows as 100 and -1 shows as 0.
                api.downloadApk(info, target) { p -> _state.value = State.Downloading(p.coerceIn(0, 100)) }
            } catch (e: LicenseApi.DownloadException) {
                // Removes the partial file so installIntent cannot later find and offer it.
                target.delete()
                _state.value = error(when (e.reason) {
                    "hash" -> ctx().getString(R.string.update_err_hash)
                    "size" -> ctx().getString(R.string.update_err_size)
                    "space" -> ctx().getString(R.string.update_err_space)
                    "network" -> ctx().getString(R.string.update_err_net)
                    else -> ctx().getString(R.string.update_err_server, e.reason)
                }, e.reason)
                return@launch
            }
            _state.value = State.Verifying

            // A null result means the archive passed. Otherwise the pair holds the user text and
            // the reason code, the file is deleted and the flow ends in Error.
            verifyArchive(target, info)?.let { (text, reason) ->
                target.delete()
                _state.value = error(text, reason)
                return@launch
            }

            DebugLog.d("update", "файл ${info.versionName} проверен: SHA-256, пакет, версия, подпись")
            _state.value = State.Ready(info)
        }
    }

    /**
     * Checks run in order and the first failure is returned: the archive parses, the package name
     * is our own, and the versionCode equals the one the server promised. Signatures are compared
     * last. An exception or a null from getPackageArchiveInfo both count as archive_unreadable.
     */
    private fun verifyArchive(file: File, info: LicenseApi.VersionInfo): Pair<String, String>? {
        val pm = ctx().packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

        val pkg = runCatching {
            pm.getPackageArchiveInfo(file.path, flags)
        }.getOrNull()
            ?: return ctx().getString(R.string.update_err_package) to "archive_unreadable"

        if (pkg.packageName != ctx().packageName)
            return ctx().getString(R.string.update_err_package) to "package ${pkg.packageName}"

        if (PackageInfoCompat.getLongVersionCode(pkg) != info.versionCode)
            return ctx().getString(R.string.update_err_package) to "versionCode ${PackageInfoCompat.getLongVersionCode(pkg)}"

        // При обновлении Android всё равно сравнит подпись с установленной и
        // отвергнет расхождение — мы тоже.
        val installed = runCatching { pm.getPackageInfo(ctx().packageName, flags) }.getOrNull()

        val newSigs = certs(pkg)
        val oldSigs = installed?.let(this::certs).orEmpty()
        // The update is rejected only when both sets were read and they differ. If either set is
        // empty, the check passes and is left to the system installer.
        if (newSigs.isNotEmpty() && oldSigs.isNotEmpty() && newSigs != oldSigs)
            return ctx().getString(R.string.update_err_signature, "support@vendor.example") to "signature"
        if (newSigs.isEmpty())
            DebugLog.d("update", "подпись архива не прочиталась, проверит установщик")

        return null
    }

    /**
     * Turns each certificate into its toCharsString form and returns a set, so order and
     * duplicates don't matter. With several signers it uses apkContentsSigners, otherwise
     * signingCertificateHistory. A null signingInfo or a null array gives an empty set.
     */
    private fun certs(p: PackageInfo): Set<String> {
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val si = p.signingInfo ?: return emptySet()
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") p.signatures
        }
        return sigs.orEmpty().map { it.toCharsString() }.toSet()
    }

    /** Спросить систему, можно ли ставить пакеты именно нам. */
    fun canInstall(): Boolean = ctx().packageManager.canRequestPackageInstalls()

    /** Intent для установки скачанного файла; null, если ставить нечего
     *  или права на установку пока нет. */
    fun installIntent(): Intent? {
        // Re-checks the file and the permission on every call. So the state can fall back to
        // Available when the file is gone, or move to NeedPermission.
        val info = (_state.value as? State.Ready)?.info
            ?: (_state.value as? State.NeedPermission)?.info ?: return null
        if (!apk.exists()) {
            _state.value = State.Available(info)      // файла нет — качать заново
            return null
        }
        if (!canInstall()) {
            _state.value = State.NeedPermission(info)
            return null
        }
        _state.value = State.Ready(info)

        // FileProvider throws unless a provider with this authority exists and its configured
        // paths cover the cache file.
        val uri = FileProvider.getUriForFile(ctx(), ctx().packageName + ".files", apk)
        DebugLog.summary(ctx().getString(R.string.sum_update, "запущена установка ${info.versionName}"))
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK allows the intent
            // to be started from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Opens the system screen where the user lets this package install apps. onResume picks up the
     * result.
     */
    fun settingsIntent() = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${ctx().packageName}"))

    /** Вернулись из настроек системы — право могли только что дать. */
    fun onResume() {
        val s = _state.value
        // Only moves NeedPermission to Ready. The UI must still call installIntent.
        if (s is State.NeedPermission && canInstall()) _state.value = State.Ready(s.info)
    }

    /** Установщика пакетов в системе не нашлось. */
    fun installerMissing() {
        _state.value = error(ctx().getString(R.string.update_err_installer), "no_installer")
    }

    /**
     * The reason code goes into both logs, but the returned Error keeps only the text.
     */
    private fun error(text: String, reason: String): State {
        DebugLog.d("update", "ошибка: $reason")
        DebugLog.summary(ctx().getString(R.string.sum_update, "ошибка $reason"))
        return State.Error(text)
    }
}
