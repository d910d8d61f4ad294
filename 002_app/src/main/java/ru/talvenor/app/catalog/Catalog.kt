package ru.talvenor.app.catalog

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.talvenor.app.tv.TvInfo

/** Global minimum confidence and mention count. */
const val GLOBAL_MIN_CONFIDENCE = 0.6f
const val GLOBAL_MIN_MENTIONS = 3

/**
 * Каталог на устройстве.
 *
 *  - суффиксы "package.*" из keep считаются широкой защитой;
 *  - ruNotes — перевод примечаний (см. notes_ru.json).
 */
class Catalog(
    val file: CatalogFile,
    private val ruNotes: Map<String, String> = emptyMap(),
) {
    /** Фолбэк: note JSON-базы, если нет русского перевода. */
    private val notes: Map<String, String> by lazy {
        buildMap {
            for (m in models) for (p in m.packages + m.keep) {
                // The first non-blank note across models is kept. Leading '#' and spaces are
                // stripped.
                if (p.note.isNotBlank() && !containsKey(p.name)) put(
                    p.name,
                    p.note.trim().trimStart('#', ' '),
                )
            }
        }
    }

    val models: List<CatalogModel> get() = file.models

    /**
     * A Russian translation takes precedence. If no note exists at all, the result is an empty
     * string.
     */
    fun note(pkg: String): String = ruNotes[pkg] ?: notes[pkg].orEmpty()

    /** Есть ли для пакета русский перевод примечания. */
    fun hasRuNote(pkg: String) = ruNotes.containsKey(pkg)

    fun match(tv: TvInfo, installed: Set<String>? = null): Match {
        // Tokens shorter than 4 characters are ignored, because matching is by substring of id and
        // title.
        val tokens = tv.searchTokens().filter { it.length >= 4 }

        // Точные модели:
        // 1) берём набор самого специфичного токена (наименьшее число совпадений среди сработавших);
        // 2) если моделей несколько, оставляем те, у которых совпадает SDK (если такие есть).
        var exactModels: List<CatalogModel> = emptyList()
        for (t in tokens) {
            val hits = models.filter { (it.id + " " + it.title).lowercase().contains(t) }
            // Keep the smallest non-empty hit set seen so far. On equal sizes the earlier token
            // wins, so token order decides ties.
            if (hits.isNotEmpty() && (exactModels.isEmpty() || hits.size < exactModels.size))
                exactModels = hits
        }
        // The SDK filter applies only if it leaves at least one model. Otherwise every token match
        // is kept.
        if (exactModels.size > 1) exactModels.filter { it.androidSdk == tv.sdk }
            .takeIf { it.isNotEmpty() }?.let { exactModels = it }
        val exact = exactModels.firstOrNull()

        val brand = tv.brand.lowercase()
        val family = tv.family
        // модели своего бренда (или той же прошивочной семьи) — источник «мягких» советов
        val brandModels = models.filter { m ->
            (brand.isNotBlank() && (m.brand == brand || m.title.lowercase().startsWith(brand))) ||
                (family != null && m.brand == family)
        }

        // В generic-режиме точных keep нет; защищены только префиксы keep вида "pkg.*"
        // (из всех моделей каталога).
        val global = exactModels.isEmpty()
        val suffixSrc = if (global) models else exactModels
        val keepPrefixes = suffixSrc.flatMap { it.keep }.map { it.name }
            .filter { it.endsWith(".*") }.map { it.removeSuffix("*") }.distinct()
        val keepSrc = if (global) emptyList() else exactModels
        val keepProtected = keepSrc.flatMap { it.keep }.map { it.name }
            .filterNot { it.endsWith(".*") }.toSet()
        val softProtected = mutableMapOf<String, String>()
        for (m in brandModels) for (k in m.keep)
            // Wildcard entries and packages already under exact keep are excluded. The note comes
            // from the first brand model that lists the package.
            if (!k.name.endsWith(".*") && k.name !in keepProtected && k.name !in softProtected)
                softProtected[k.name] = k.note

        val suggested = when {
            global -> globalPlan(installed.orEmpty(), keepPrefixes)
            else -> union(exactModels).filter { it.name !in keepProtected && it.confidence > 0f }
        }
        return Match(
            exact, exactModels, brandModels, suggested,
            keepProtected, keepPrefixes,
            softProtected, global,
        )
    }

    /**
     * План generic-режима: стартуем от реально установленных пакетов.
     * Для каждого пакета считаем:
     *  - hits = в скольких моделях он есть в packages;
     *  - keepVotes = в скольких моделях он в keep;
     *  - mentions = сколько моделей вообще упоминают пакет (packages+keep+optional).
     * Предлагаем пакеты с mentions >= 3, не попадающие под keep-префиксы и с confidence > 0,
     * по убыванию confidence.
     */
    private fun globalPlan(installed: Set<String>, keepPrefixes: List<String>): List<Suggested> {
        // With no installed set, generic mode suggests nothing.
        if (installed.isEmpty()) return emptyList()
        val hits = HashMap<String, Int>()      // у модели есть в packages
        val keepVotes = HashMap<String, Int>() // модель помечает keep
        val mentions = HashMap<String, Int>()  // модель вообще вспомнила пакет (packages+keep+optional)
        val note = HashMap<String, String>()
        for (m in models) {
            val named = HashSet<String>()
            for (p in m.packages) if (p.name in installed) {
                hits[p.name] = (hits[p.name] ?: 0) + 1
                named.add(p.name)
                if (p.note.isNotBlank()) note.putIfAbsent(p.name, p.note)
            }
            for (k in m.keep) if (k.name in installed) {
                keepVotes[k.name] = (keepVotes[k.name] ?: 0) + 1
                named.add(k.name)
            }
            // optional учитывается только в mentions
            for (o in m.optional) if (o.name in installed) named.add(o.name)
            // named is a set per model. A package listed in both packages and keep of one model
            // counts as one mention.
            for (n in named) mentions[n] = (mentions[n] ?: 0) + 1
        }
        return hits.keys.asSequence()
            .filter { (mentions[it] ?: 0) >= GLOBAL_MIN_MENTIONS && keepPrefixes.none { p -> it.startsWith(p) } }
            .map { Suggested(it, note[it].orEmpty(), hits[it] ?: 0, mentions[it] ?: 0, keepVotes[it] ?: 0) }
            .filter { it.confidence > 0f }
            .sortedByDescending { it.confidence }
            .toList()
    }

    /**
     * Точный режим: для каждого пакета — число выбранных моделей, где он есть в packages,
     * и голоса keep этих же моделей.
     */
    private fun union(list: List<CatalogModel>): List<Suggested> {
        val agg = LinkedHashMap<String, Pair<Int, String>>()
        val keepVotes = HashMap<String, Int>()
        for (m in list) {
            for (p in m.packages) {
                val cur = agg[p.name]
                // The first non-empty note wins. An empty note is replaced by the note from a
                // later model.
                agg[p.name] = (cur?.first ?: 0) + 1 to (cur?.second?.ifEmpty { p.note } ?: p.note)
            }
            for (k in m.keep) if (!k.name.endsWith(".*"))
                keepVotes[k.name] = (keepVotes[k.name] ?: 0) + 1
        }
        // In exact mode, mentions is the number of selected models. Two models where a package
        // appears once gives hits=1 and mentions=2.
        return agg.map { (k, v) -> Suggested(k, v.second, v.first, list.size, keepVotes[k] ?: 0) }
            .sortedByDescending { it.confidence }
    }

    companion object {
        @Volatile private var instance: Catalog? = null

        /** Фабрика из JSON каталога и (необязательно) JSON переводов примечаний. */
        fun fromJson(json: String, notesJson: String? = null): Catalog {
            val file = Gson().fromJson(json, CatalogFile::class.java)
            return Catalog(file, parseNotes(notesJson))
        }

        private fun parseNotes(json: String?): Map<String, String> {
            if (json.isNullOrBlank()) return emptyMap()
            val type = object : TypeToken<Map<String, String>>() {}.type
            // Malformed notes JSON yields no translations. Keys starting with "_" are dropped.
            return runCatching { Gson().fromJson<Map<String, String>>(json, type) }
                .getOrDefault(emptyMap())
                .filterKeys { !it.startsWith("_") }
        }

        /**
         * Once loaded, the result is cached for the process. A missing catalog.json throws, while
         * a missing notes_ru.json only disables translations.
         */
        suspend fun load(context: Context): Catalog = instance ?: withContext(Dispatchers.IO) {
            val json = context.assets.open("catalog.json").bufferedReader().use { it.readText() }
            val notesJson = runCatching {
                context.assets.open("notes_ru.json").bufferedReader().use { it.readText() }
            }.getOrNull()
            fromJson(json, notesJson).also { instance = it }
        }
    }
}
