package ru.talvenor.app.ui

import ru.talvenor.app.tv.Safety

/** Строка чистки приложений. */
data class AppRow(
    val name: String,
    val note: String,
    val system: Boolean,
    /** Сейчас включено. */
    var enabled: Boolean,
    val recommended: Boolean,
    /** Причина, если защищено предохранителем. */
    val blocked: Safety.Reason? = null,
    val caution: String? = null,
    /** Строка в момент действия над ней. */
    var working: Boolean = false,
)
