/*
 * Pairs a package name with a note that defaults to empty.
 */
package ru.talvenor.app.catalog

data class PackageEntry(val name: String, val note: String = "")
