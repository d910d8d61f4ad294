package ru.talvenor.app.license

import com.google.gson.Gson

/** Подписанный конверт {license, signature}. license — строка-тело JSON, она же сообщение подписи. */
data class SignedLicense(val license: String, val signature: String) {
    /**
     * Malformed JSON gives null instead of throwing.
     */
    fun parse(): License? = runCatching { Gson().fromJson(license, License::class.java) }.getOrNull()
}
