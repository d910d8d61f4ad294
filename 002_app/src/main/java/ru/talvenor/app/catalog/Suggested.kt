/*
 * Scores a suggested package by the share of its hits in a total.
 */
package ru.talvenor.app.catalog

data class Suggested(
    val name: String,
    val note: String,
    val hits: Int,
    val total: Int,
    val keepHits: Int = 0,
) {
    /**
     * Keep hits are subtracted first: hits 3, keepHits 1 and total 4 give 0.5. A zero total gives
     * 0, and the result never goes below 0.
     */
    val confidence: Float
        get() = if (total == 0) 0f else ((hits - keepHits).toFloat() / total).coerceAtLeast(0f)
}
