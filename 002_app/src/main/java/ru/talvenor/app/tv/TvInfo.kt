package ru.talvenor.app.tv

/**
 * Идентификационные данные ТВ, собранные из getprop.
 */
data class TvInfo(
    val brand: String,
    val manufacturer: String,
    val model: String,        // ro.product.model
    val device: String,       // ro.product.device
    val product: String,      // ro.product.name
    val sdk: Int,
    val release: String,
    val serial: String,       // ro.serialno / ro.boot.serialno / aid fallback
    val adbSecure: Boolean,
    val homePackage: String?,
    /** Yandex AOSP обнаружен эвристически (ro.yndx.* или com.yandex.tv.home). */
    val yaos: Boolean = false,
) {
    /** Семейство прошивки: "yaos" для Yandex AOSP, иначе null. */
    val family: String? get() = if (yaos) "yaos" else null
    val androidName: String get() = "Android $release (SDK $sdk)"

    /** Сериал с маскировкой. Показываем только последние 4 символа. */
    val maskedSerial: String get() = if (serial.length > 4) "…${serial.takeLast(4)}" else serial

    /** Токены модели/устройства/продукта (нижний регистр) для поиска. */
    fun searchTokens(): List<String> = listOf(model, device, product)
        .map { it.lowercase().trim() }
        .filter { it.isNotEmpty() && it != "unknown" }

    companion object {
        // Заглушки вместо настоящего серийного номера.
        private val BAD_SERIALS = setOf(
            "", "unknown", "0123456789abcdef", "0123456789", "123456789abcdef",
            "00000000", "0000000000000000", "1234567890", "ffffffff",
        )

        fun isUsableSerial(s: String): Boolean {
            val t = s.trim()
            // Rejects known placeholders (after trim, ignoring case), anything shorter than 6
            // characters, and all-zero strings, e.g. "12345" or "0000000".
            return t.lowercase() !in BAD_SERIALS && t.length >= 6 && t.any { it != '0' }
        }

        /** Собирает TvInfo из карты getprop. */
        fun fromProps(props: Map<String, String>, homePackage: String?, fallbackId: String? = null): TvInfo {
            val brand = props["ro.product.brand"].orEmpty()
            val manufacturer = props["ro.product.manufacturer"].orEmpty()
            val model = props["ro.product.model"].orEmpty()
            val device = props["ro.product.device"].orEmpty()
            val product = props["ro.product.name"].orEmpty()
            // A missing or non-numeric SDK becomes 0.
            val sdk = props["ro.build.version.sdk"]?.toIntOrNull() ?: 0
            val release = props["ro.build.version.release"].orEmpty()
            // The first usable candidate wins: ro.serialno, then ro.boot.serialno, then "aid:"
            // plus fallbackId. Without fallbackId the bare "aid:" is skipped, and if nothing
            // passes, serial is "".
            val serial = listOf(props["ro.serialno"], props["ro.boot.serialno"], "aid:${fallbackId ?: ""}")
                .firstOrNull { isUsableSerial(it ?: "") && it != "aid:" }.orEmpty()
            // A missing ro.adb.secure counts as secure; only an exact "0" turns it off.
            val adbSecure = props["ro.adb.secure"] != "0"
            // Эвристика Yandex AOSP: явные ro.yndx.*/yndx.* или стандартный home Яндекса.
            val yaos = props.keys.any { it.startsWith("ro.yndx.") || it.startsWith("yndx.") } ||
                homePackage == "com.yandex.tv.home"
            return TvInfo(brand, manufacturer, model, device, product, sdk, release, serial, adbSecure, homePackage, yaos)
        }

        fun parseGetprop(text: String): Map<String, String> {
            // Matches lines like "[key]: [value]" and skips all others. An empty value is kept,
            // and a repeated key keeps its last value.
            val re = Regex("^\\[([^\\]]+)\\]: \\[(.*)\\]$")
            return text.lineSequence().mapNotNull { re.matchEntire(it.trim()) }
                .associate { it.groupValues[1] to it.groupValues[2] }
        }
    }
}
