/*
 * Persists licenses, a pending order and the last entered code as Gson JSON strings in a private
 * SharedPreferences file. Reads reparse the stored JSON on every call, and malformed JSON yields
 * an empty list or null instead of an exception. verified passes each stored entry through
 * LicenseVerifier.verify and drops expired ones, and activeFor then picks the first license whose
 * TV serial matches exactly. Writes use apply, so they reach disk asynchronously but later reads
 * in the same process already see them.
 */
package ru.talvenor.app.license

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ru.talvenor.app.BuildConfig

/** Хранит принятые лицензии в SharedPreferences приложения. */
class LicenseStore(context: Context) {

    private val app = context.applicationContext
    private val prefs: SharedPreferences = app.getSharedPreferences("licenses", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun all(): List<SignedLicense> {
        val json = prefs.getString(KEY_LIST, null) ?: return emptyList()
        val type = object : TypeToken<List<SignedLicense>>() {}.type
        return runCatching { gson.fromJson<List<SignedLicense>>(json, type) }.getOrNull() ?: emptyList()
    }

    fun add(signed: SignedLicense) {
        // Removes any stored entry whose license body is equal by data-class equality, so adding
        // the same license again keeps one copy and moves it to the end.
        val list = all().filter { it.license != signed.license }.toMutableList()
        list.add(signed)
        prefs.edit().putString(KEY_LIST, gson.toJson(list)).apply()
    }

    fun clear() {
        // All three keys go in one edit, so afterwards lastCode has neither a stored value nor
        // verified licenses to fall back on and returns null.
        prefs.edit().remove(KEY_LIST).remove(KEY_ORDER).remove(KEY_LAST_CODE).apply()
    }

    /** Верные (подпись подтверждена) и не истёкшие лицензии. */
    fun verified(now: Long = System.currentTimeMillis() / 1000): List<License> =
        all().mapNotNull { LicenseVerifier.verify(it) }.filter { !it.isExpired(now) }

    /** Активная лицензия для данного ТВ-ящика. */
    fun activeFor(serial: String): License? = pickActive(verified(), serial)

    /** Последний введённый код; без него — код последней подтверждённой лицензии. */
    var lastCode: String?
        get() = prefs.getString(KEY_LAST_CODE, null) ?: verified().lastOrNull()?.code
        set(value) {
            // Storing null removes the key, so the getter then falls back to the code of the last
            // verified license.
            prefs.edit().putString(KEY_LAST_CODE, value).apply()
        }

    var pendingOrder: PendingOrder?
        get() {
            val json = prefs.getString(KEY_ORDER, null) ?: return null
            return runCatching { gson.fromJson(json, PendingOrder::class.java) }.getOrNull()
        }
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(KEY_ORDER) else putString(KEY_ORDER, gson.toJson(value))
            }.apply()
        }

    /**
     * Returns "unknown" when ANDROID_ID is null or empty or the lookup throws, so every such
     * device reports that same value.
     */
    fun phoneId(): String =
        runCatching { Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) }
            .getOrNull()?.takeIf { it.isNotEmpty() } ?: "unknown"

    data class PendingOrder(
        val id: Long,
        val token: String,
        val createdAt: Long,
        val payUrl: String = "",
    )

    companion object {
        private const val KEY_LIST = "list"
        private const val KEY_ORDER = "pending_order"
        private const val KEY_LAST_CODE = "last_code"

        /** Демо-код для разработки. Принимается ТОЛЬКО в debug-сборках. */
        const val DEV_CODE = "TEST-TEST-TEST"

        fun isDevCode(code: String): Boolean =
            BuildConfig.DEBUG && LicenseVerifier.normalizeCode(code) == DEV_CODE

        /** Код для показа: первые 4 символа, остальное скрыто. */
        fun mask(code: String): String =
            if (code.length > 4) code.take(4) + "-****-****" else "****"

        /** Чистая логика выбора: активная лицензия под данный серийник. */
        fun pickActive(licenses: List<License>, serial: String): License? =
            if (serial.isBlank()) null else licenses.firstOrNull { it.tvSerial == serial }
    }
}
