package ru.talvenor.app.catalog

data class Match(
    val exact: CatalogModel?,      // exact model hit, if any
    val exactModels: List<CatalogModel>,
    val brandModels: List<CatalogModel>,
    val packages: List<Suggested>,
    val keep: Set<String>,         // packages that are always kept
    val keepPrefixes: List<String>,
    val softKeep: Map<String, String>,
    val global: Boolean = false,
) {
    // Global suggestions need a higher confidence than model matches.
    val minConfidence: Float get() = if (global) GLOBAL_MIN_CONFIDENCE else 0.5f

    // A package is kept if it is in the keep set, or if it matches a keep
    // prefix and is not listed explicitly among the suggested packages.
    fun isKept(pkg: String): Boolean {
        // Checked first, so a keep entry wins even when the package is also suggested.
        if (pkg in keep) return true
        if (keepPrefixes.any { pkg.startsWith(it) }) {
            if (packages.none { it.name == pkg }) return true
        }
        return false
    }

    // Resolve the protected set for an actually-installed app list: the keep
    // set plus installed packages matching a keep prefix, except those listed
    // explicitly among the suggested packages.
    fun keepFor(installed: Collection<String>): Set<String> {
        // Built once so the filter below needs no scan of packages per installed app.
        val explicit = packages.map { it.name }.toSet()
        // Keep entries are returned even when they are not installed.
        return keep + installed.filter { pkg ->
            pkg !in explicit && keepPrefixes.any { pkg.startsWith(it) }
        }
    }
}
