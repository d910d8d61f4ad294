/*
 * Verifies that the installed APK is signed with the expected release certificate by hashing each
 * signing certificate with SHA-256 and comparing the hex digests with the stored constant. In
 * debug builds ok returns true at once. Otherwise it computes the answer once through certDigests
 * and caches it in a volatile field, and any exception during the lookup counts as a failed check.
 */
package ru.talvenor.app.license

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import ru.talvenor.app.BuildConfig
import ru.talvenor.app.DebugLog

/** Проверка целостности приложения (APK не перепакован/пересобран). */
object Integrity {

    // SHA-256 release-сертификата APK.
    const val RELEASE_CERT_SHA256 =
        "F31F74D0A694542CE42A53666AC8E560797A1D0CAC84124DBD725026A8FF0644"

    @Volatile private var cached: Boolean? = null

    /** true, если подпись APK = release-ключ. В debug-сборках всегда true. */
    fun ok(context: Context): Boolean {
        if (BuildConfig.DEBUG) return true
        cached?.let { return it }
        val result = runCatching {
            certDigests(context).any { it.equals(RELEASE_CERT_SHA256, ignoreCase = true) }
        }.getOrDefault(false)
        if (!result) DebugLog.d("integrity", "подпись APK не совпадает с release-ключом")
        cached = result
        return result
    }

    fun certDigests(context: Context): List<String> {
        val pm = context.packageManager
        val pkg = context.packageName
        val signers = if (Build.VERSION.SDK_INT >= 28) {
            val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            val si = info.signingInfo ?: return emptyList()
            // With several signers the current APK signers are hashed; with one, its rotation
            // history is, so a lineage that includes the release key still matches.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
        } ?: return emptyList()
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two uppercase hex digits, for example 0x0A gives "0A", so a 32-byte
        // digest yields 64 characters in the constant's format.
        return signers.map { sig ->
            md.digest(sig.toByteArray()).joinToString("") { "%02X".format(it) }
        }
    }
}
