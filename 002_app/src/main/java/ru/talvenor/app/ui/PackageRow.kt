/*
 * Data for one targeted-cleaning row: a package, its confidence, mutable install status and check
 * flag, and any safety block.
 */
package ru.talvenor.app.ui

import ru.talvenor.app.tv.Safety

/** Строка таргетированной чистки. */
data class PackageRow(
    val name: String,
    val note: String,
    val confidence: Float,
    var status: Status,
    var checked: Boolean,
    /** Причина, если защищено предохранителем. */
    val blocked: Safety.Reason? = null,
) {
    /**
     * Package state on the device; status is a var, so a row moves between these values in place.
     */
    enum class Status { INSTALLED, DISABLED, ABSENT }
}
