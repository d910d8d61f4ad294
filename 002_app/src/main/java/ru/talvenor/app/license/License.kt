package ru.talvenor.app.license

import com.google.gson.annotations.SerializedName

/** Тело лицензии. */
data class License(
    val code: String,
    val issued: Long,
    @SerializedName("tv_serial") val tvSerial: String?, // null = любой ТВ
    @SerializedName("tvs_max") val tvsMax: Int,
    val features: List<String> = emptyList(),
    val expires: Long? = null, // unix-время окончания; null = без срока
) {
    /**
     * A null tvSerial matches any serial. Otherwise only an exact, case-sensitive match counts.
     */
    fun coversTv(serial: String): Boolean = tvSerial == null || tvSerial == serial

    /** Истёк ли срок действия лицензии. */
    fun isExpired(now: Long = System.currentTimeMillis() / 1000): Boolean =
        expires != null && expires!! < now
}
