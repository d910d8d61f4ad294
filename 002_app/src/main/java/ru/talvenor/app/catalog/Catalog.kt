package ru.talvenor.app.catalog

/** Global minimum confidence and mention count. */
const val GLOBAL_MIN_CONFIDENCE = 0.6f
const val GLOBAL_MIN_MENTIONS = 3
