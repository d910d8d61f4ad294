package ru.talvenor.app.tv

/**
 * Определяет бренд ТВ по строкам устройства (производитель, модель, имя и дополнительные строки)
 * и сопоставляет ему тип карточки [Card].
 */
object BrandGuess {

    /** Тип карточки устройства. */
    enum class Card {
        GENERIC,
        XIAOMI,
        XIAOMI_CN,
        TCL,
        TCL_OLD,
        CVTE,
        CAST,
        YANDEX,
        SBER,
        /**
         * Only the Samsung and LG rules produce this card.
         */
        NOT_ANDROID,
    }

    data class Brand(val label: String, val card: Card)

    /**
     * The words are inserted raw, so they act as regex alternatives. With the lookarounds, "lg"
     * matches "LG 55UK" but not "algo".
     */
    private class Rule(words: String, val label: String, val card: Card) {
        // Слова совпадают только целиком: до и после не должно быть буквы, цифры или '_'.
        val re = Regex("(?<![\\p{L}\\p{N}_])(?:$words)(?![\\p{L}\\p{N}_])", RegexOption.IGNORE_CASE)
    }

    // Порядок важен: результат — первое совпавшее правило.
    private val rules = listOf(
        Rule("samsung|tizen", "Samsung", Card.NOT_ANDROID),
        Rule("lg|lg electronics|webos", "LG", Card.NOT_ANDROID),
        Rule("xiaomi|mitv|mi tv|redmi|mi box|mibox", "Xiaomi", Card.XIAOMI),
        Rule("tcl|ffalcon|iffalcon|thomson", "TCL", Card.TCL),
        Rule("yandex|яндекс|yndx|yaos|yandex_tv\\S*", "Яндекс ТВ", Card.YANDEX),
        Rule("sber|sberbox|salute|сбер|салют", "Sber", Card.SBER),
        Rule("chromecast", "Chromecast", Card.CAST),
        Rule("sony|bravia", "Sony", Card.GENERIC),
        Rule("philips|tpv|tp vision", "Philips", Card.GENERIC),
        Rule("hisense", "Hisense", Card.GENERIC),
        Rule("haier", "Haier", Card.CVTE),
        Rule("hartens|novex|leff|starwind|super general|vision", "Яндекс ТВ", Card.YANDEX),
        Rule("kivi", "Kivi", Card.GENERIC),
        Rule("dexp", "Dexp", Card.GENERIC),
        Rule("hyundai", "Hyundai", Card.GENERIC),
        Rule("toshiba", "Toshiba", Card.GENERIC),
        Rule("skyworth|coocaa", "Skyworth", Card.GENERIC),
        Rule("bbk", "BBK", Card.CVTE),
        Rule("sharp", "Sharp", Card.GENERIC),
        Rule("nvidia|shield", "NVIDIA Shield", Card.GENERIC),
        Rule("mecool|ugoos|zidoo", "Приставка Android", Card.GENERIC),
    )

    /**
     * @param manufacturer производитель
     * @param model модель
     * @param googleServices установлены ли сервисы Google (для Xiaomi выбирает XIAOMI или XIAOMI_CN)
     * @param xiaomiApi признак Xiaomi-устройства, если строки бренд не выдали
     */
    fun guess(
        manufacturer: String? = null,
        model: String? = null,
        name: String? = null,
        extra: List<String> = emptyList(),
        googleServices: Boolean = false,
        xiaomiApi: Boolean = false,
    ): Brand? {
        // Строки проверяются по порядку: manufacturer, model, name, затем extra.
        for (src in listOfNotNull(manufacturer, model, name) + extra) {
            if (src.isBlank()) continue
            // The first string decides, then the first rule. Manufacturer "Xiaomi" wins over a
            // model mentioning "tcl", and "TP Vision" maps to Philips because that rule precedes
            // the bare "vision" rule.
            for (r in rules) if (r.re.containsMatchIn(src)) return r.refine(googleServices)
        }
        // Строки бренд не выдали, но есть признак Xiaomi.
        if (xiaomiApi) return Brand("Xiaomi", if (googleServices) Card.XIAOMI else Card.XIAOMI_CN)
        // The result is null when no string matches and xiaomiApi is false.
        return null
    }

    /**
     * This gives the same Xiaomi split as the xiaomiApi fallback, so both paths agree.
     */
    private fun Rule.refine(googleServices: Boolean): Brand = when (card) {
        // Для Xiaomi тип карточки зависит от наличия сервисов Google.
        Card.XIAOMI -> Brand(label, if (googleServices) Card.XIAOMI else Card.XIAOMI_CN)
        else -> Brand(label, card)
    }
}
