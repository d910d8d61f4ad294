/*
 * Top-level shape of the catalog JSON as parsed by Gson, with models holding the device entries.
 */
package ru.talvenor.app.catalog

data class CatalogFile(
    val schema: Int,
    val generated: String,
    val source: String,
    val models: List<CatalogModel>,
)
