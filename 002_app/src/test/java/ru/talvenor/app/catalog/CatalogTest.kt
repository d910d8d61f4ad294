/*
 * Checks Catalog.match against a small catalog built from JSON in memory, then loads the catalog,
 * notes and OUI table shipped as assets. m() writes one model entry whose packages and keep lists
 * come from space-separated names, each with a note prefixed n or k, so a test can tell which list
 * a note came from. tv() builds a TvInfo in which only brand, model and SDK vary. The exact test
 * covers the most specific model match and the SDK filter. The generic test covers brand models,
 * soft keep, keep prefixes and how many models must list a package before it is suggested.
 */
package ru.talvenor.app.catalog

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.talvenor.app.tv.Oui
import ru.talvenor.app.tv.TvInfo

/** Catalog.match in exact and generic mode, and the shipped catalog and OUI assets. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * Empty strings are filtered out after the split, so an empty keep yields an empty JSON array
     * rather than an entry with an empty name.
     */
    private fun m(id: String, brand: String, sdk: Int, pkgs: String, keep: String = "") =
        """{"id":"$id","brand":"$brand","title":"$id","android_sdk":$sdk,
           "packages":[${pkgs.split(' ').filter { it.isNotEmpty() }.joinToString { "{\"name\":\"$it\",\"note\":\"n $it\"}" }}],
           "keep":[${keep.split(' ').filter { it.isNotEmpty() }.joinToString { "{\"name\":\"$it\",\"note\":\"k $it\"}" }}],"optional":[]}"""

    /**
     * The second argument maps package names to notes; its entry for a.promo replaces the model's
     * own note, while a.new falls back to the model note, as the note assertions below show.
     */
    private val catalog = Catalog.fromJson(
        """{"schema":1,"generated":"","source":"","models":[
        ${m("tcl 55p725 old", "tcl", 28, "a.promo a.old a.vendor.x", "a.tv a.vendor.*")},
        ${m("tcl 55p725 new", "tcl", 30, "a.promo a.new a.tv", "a.tv")},
        ${m("sony kd55", "sony", 30, "a.promo g.games a.vendor.x", "s.input")},
        ${m("kivi 32h", "kivi", 30, "a.promo g.games a.vendor.x")}]}""",
        """{"_c":"x","a.promo":"Реклама"}""",
    )

    private fun tv(brand: String, model: String, sdk: Int) =
        TvInfo(brand, brand, model, "dev", "unknown", sdk, "11", "SERIAL123", true, null)

    @Test fun exactModelByMostSpecificTokenThenSdk() {
        // Two models share these model tokens; SDK 30 picks the newer entry, and global stays
        // false because an exact match was found.
        val r = catalog.match(tv("TCL", "55P725", 30))
        assertEquals("tcl 55p725 new", r.exact!!.id)
        assertFalse(r.global)
        // Exact keep is protected and never suggested; the wildcard keep only of the exact set counts.
        assertEquals(setOf("a.tv"), r.keep)
        assertEquals(emptyList<String>(), r.keepPrefixes)
        // The order follows the exact model's package list, and a.tv is missing because that same
        // model also keeps it.
        assertEquals(listOf("a.promo", "a.new"), r.packages.map { it.name })
        assertEquals("Реклама", catalog.note("a.promo"))
        assertEquals("n a.new", catalog.note("a.new"))
        // The SDK filter is skipped when it would leave nothing.
        assertEquals(2, catalog.match(tv("TCL", "55P725", 25)).exactModels.size)
    }

    @Test fun unknownModelGivesBrandSoftKeepAndAGenericPlanFromInstalled() {
        val t = tv("TCL", "65C835", 30)
        // The second argument is the set of packages installed on the TV; the generic plan is
        // drawn only from these, and other matches nothing in the catalog.
        val r = catalog.match(t, setOf("a.promo", "g.games", "a.vendor.x", "a.tv", "other"))
        assertTrue(r.global)
        assertEquals(listOf("tcl 55p725 old", "tcl 55p725 new"), r.brandModels.map { it.id })
        // softKeep carries the brand models' keep names with their notes without protecting them,
        // so keep itself stays empty.
        assertEquals(mapOf("a.tv" to "k a.tv"), r.softKeep)
        assertEquals(emptySet<String>(), r.keep)
        // The wildcard a.vendor.* from a model of the same brand becomes the prefix a.vendor.,
        // with the star dropped.
        assertEquals(listOf("a.vendor."), r.keepPrefixes)
        // a.promo is in 4 models; g.games in only 2; a.vendor.x, in 3, is under a keep prefix.
        assertEquals(listOf("a.promo"), r.packages.map { it.name })
        assertTrue(r.isKept("a.vendor.x"))
        // With no installed set nothing qualifies, so the generic plan is empty.
        assertEquals(emptyList<Suggested>(), catalog.match(t).packages)
    }

    @Test fun shippedCatalogAndOuiTableLoad() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val c = Catalog.load(app)
        val props = mapOf("ro.product.brand" to "TCL", "ro.product.model" to "55P725", "ro.build.version.sdk" to "30")
        // fromProps reads brand, model and SDK from system property names; the shipped catalog's
        // id joins the tokens with an underscore, unlike the ids in the catalog above.
        assertEquals("tcl_55p725", c.match(TvInfo.fromProps(props, null)).exact?.id)
        assertTrue(c.hasRuNote("com.tcl.appmarket2"))
        val oui = Oui.parse(app.assets.open("oui.tsv").bufferedReader().use { it.readText() })
        // An OUI is the first three octets of a MAC address, so only the 28:6c:07 part of this
        // address picks the vendor.
        assertEquals("Xiaomi", oui.vendor("28:6c:07:12:34:56"))
    }
}
