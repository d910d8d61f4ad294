/*
 * Gson maps snake_case JSON keys onto these optional per-model settings, and any key missing from
 * the JSON leaves its field null.
 */
package ru.talvenor.app.catalog

import com.google.gson.annotations.SerializedName

data class ModelConfig(
    @SerializedName("live_tv_package") val liveTvPackage: String? = null,
    @SerializedName("hidden_apps") val hiddenApps: List<String>? = null,
    @SerializedName("dock_apps") val dockApps: List<String>? = null,
)
