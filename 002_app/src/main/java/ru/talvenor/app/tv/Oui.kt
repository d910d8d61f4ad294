package ru.talvenor.app.tv

import java.io.File

/**
 * Производитель по префиксу MAC — таблица строк "AA:BB:CC	Vendor ...".
 *
 * Табуляция между ключом и названием, не ASCII-`,` (Vendor — свободная
 * форма "Sony Corporation, Ltd.", запятая внутри сломает `split`).
 */
class Oui(private val table: Map<String, String>) {

    /** Имя производителя, `null` — неизвестно/нельзя определить. */
    fun vendor(mac: String?): String? = table[prefix(mac) ?: return null]

    companion object {
        /**
         * Six octets. Each separator may be ':' or '-', and they may be mixed.
         */
        private val MAC = Regex("^([0-9A-Fa-f]{2})[:-]([0-9A-Fa-f]{2})[:-]([0-9A-Fa-f]{2})([:-][0-9A-Fa-f]{2}){3}$")

        fun parse(text: String): Oui = Oui(
            text.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .mapNotNull { line ->
                    val p = line.split('\t', limit = 2)
                    // Lines without a tab are dropped. The key loses its ':' so it matches prefix(),
                    // is uppercased, and a duplicate key keeps the last line.
                    if (p.size == 2) p[0].replace(":", "").uppercase() to p[1].trim() else null
                }
                .toMap(),
        )

        /** Первые 6 hex-символов MAC, `null` — не MAC.
         *  Локально администрируемый или многоадресный MAC (бит `02`/`01`
         *  первого октета) — не IEEE-префикс, тоже `null`, как и `000000`. */
        fun prefix(mac: String?): String? {
            val m = MAC.matchEntire(mac?.trim().orEmpty()) ?: return null
            // Example: in 03:1A:..., 0x03 has both the 0x02 and 0x01 bits set, so the result is
            // null.
            val b0 = m.groupValues[1].toInt(16)
            if (b0 and 0x02 != 0) return null // локально администрированный
            if (b0 and 0x01 != 0) return null // многоадресный
            return (m.groupValues[1] + m.groupValues[2] + m.groupValues[3]).uppercase().takeUnless { it == "000000" }
        }

        /** Для показа: первые 8 символов (три октета), остальное скрыто. */
        fun mask(mac: String): String = mac.take(8) + ":xx:xx:xx"

        /** ARP-таблица ядра (IP → MAC); при ошибке чтения — пусто. */
        fun readArp(file: File = File("/proc/net/arp")): Map<String, String> = try {
            parseArp(file.readText())
        } catch (e: Throwable) {
            emptyMap()
        }

        /** Разбор ARP-таблицы: IP (колонка 0) → MAC (колонка 3) в нижнем
         *  регистре, только адреса с IEEE-префиксом. Первая строка — заголовок. */
        fun parseArp(text: String): Map<String, String> {
            val out = HashMap<String, String>()
            // The first line is the header and is skipped.
            for (line in text.lines().drop(1)) {
                val c = line.trim().split(Regex("\\s+"))
                if (c.size < 4) continue
                // Only IEEE-prefixed MACs are kept. A repeated IP keeps its last MAC.
                if (prefix(c[3]) != null) out[c[0]] = c[3].lowercase()
            }
            return out
        }
    }
}
