package ru.talvenor.app.tv

import kotlin.math.roundToInt

/**
 * Оценка нагрузки телевизора по снимку списка процессов, чтобы показывать
 * выгоду остановки набора: "набор создаёт X% нагрузки".
 * Если в наборе 0 процессов — молчим, не выдумываем.
 *
 * Нагрузка — среднее двух сигналов: доля процессов + доля занятой памяти.
 */
object LoadMeter {

    /** Снимок: сколько процессов и сколько памяти они держат. */
    data class Load(
        val procs: Int,
        val procsIn: Int,
        /** суммарный RSS всех учтённых процессов (КБ) */
        val rssKb: Long,
        /** суммарный RSS процессов набора (КБ) */
        val rssInKb: Long,
    ) {
        /** Нагрузка 0..100 — среднее счётчика и RSS. */
        val percent: Int get() {
            // With no processes there is nothing to share, so the load is 0 and no division by
            // zero happens.
            if (procs == 0) return 0
            val byCount = procsIn.toDouble() / procs
            // If every RSS is 0 (for example, unparsed), the count share is used, so the average
            // equals the count share.
            val byRss = if (rssKb > 0) rssInKb.toDouble() / rssKb else byCount
            // Example: 2 of 8 processes and 300 of 1000 KB give (0.25 + 0.30) / 2 = 27.5, which
            // rounds to 28. The clamp keeps the result in 0..100.
            return (100 * (byCount + byRss) / 2).roundToInt().coerceIn(0, 100)
        }

        /**
         * Integer division truncates, so 1535 KB shows as 1 MB.
         */
        val rssMb get() = rssKb / 1024
        val rssInMb get() = rssInKb / 1024
    }

    data class Proc(val pkg: String, val name: String, val rssKb: Long)

    /**
     * Разбор вывода `ps`. Заголовок читаем по именам полей (`RSS` и
     * `NAME`/`CMD`/`COMM`), а не по числовым индексам.
     * Строки короче нужного числа полей пропускаем тихо.
     * Учитываются только процессы установленных пакетов.
     */
    fun parse(out: String, installed: Set<String>): List<Proc> {
        val lines = out.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return emptyList()
        val header = lines.first().split(Regex("\\s+"))
        val rssIdx = header.indexOfFirst { it.equals("RSS", ignoreCase = true) }
        val nameIdx = header.indexOfFirst {
            it.equals("NAME", ignoreCase = true) || it.equals("CMD", ignoreCase = true) ||
                it.equals("COMM", ignoreCase = true)
        }
        if (rssIdx < 0 || nameIdx < 0) return emptyList()
        return lines.drop(1).mapNotNull { line ->
            val p = line.split(Regex("\\s+"))
            // Both indexes must exist in the row, or indexing would throw.
            if (p.size <= maxOf(rssIdx, nameIdx)) return@mapNotNull null
            val name = p[nameIdx]
            // имя процесса бывает "пакет:процесс" — пакет до ':'
            val pkg = name.substringBefore(':')
            if (pkg !in installed) return@mapNotNull null
            // An unparsable RSS counts as 0 KB, but the process is still counted.
            Proc(pkg, name, p[rssIdx].toLongOrNull() ?: 0L)
        }
    }

    /** Нагрузка набора [load]; [home] — набор состоит только из домашнего экрана. */
    data class Gain(val load: Load, val home: Boolean) {
        /** Нагрузка набора 0..100. */
        val percent: Int get() = load.percent

        companion object {
            fun of(procs: List<Proc>, plan: Set<String>, home: String? = null): Gain? {
                // The home screen counts as part of the target without changing the plan.
                val target = if (home != null) plan + home else plan
                if (target.isEmpty()) return null // портфель пуст — наблюдать нечего
                val load = measure(procs, target) ?: return null
                // набор не запущен — нагрузки нет, пугать нечем
                if (load.procsIn == 0) return null
                // The home flag is true only when home was given and the plan is empty.
                return Gain(load, home != null && plan.isEmpty())
            }
        }
    }

    /** Все процессы против процессов из [target]; `null` — процессов нет. */
    fun measure(procs: List<Proc>, target: Set<String>): Load? {
        if (procs.isEmpty()) return null
        val inTarget = procs.filter { it.pkg in target }
        return Load(procs.size, inTarget.size, procs.sumOf { it.rssKb }, inTarget.sumOf { it.rssKb })
    }
}
