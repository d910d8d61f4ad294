/*
 * One device entry in the catalog. @SerializedName maps the JSON keys android_sdk and
 * stock_launcher, and packages, keep and optional group package entries by role.
 */
package ru.talvenor.app.catalog

import com.google.gson.annotations.SerializedName

data class CatalogModel(
    val id: String,
    val brand: String,
    val title: String,
    @SerializedName("android_sdk") val androidSdk: Int? = null,
    @SerializedName("stock_launcher") val stockLauncher: String? = null,
    val packages: List<PackageEntry> = emptyList(),
    val keep: List<PackageEntry> = emptyList(),
    val optional: List<PackageEntry> = emptyList(),
    val config: ModelConfig? = null,
)
