package ru.talvenor.app.tv

import ru.talvenor.app.catalog.Match
import ru.talvenor.app.ui.PackageRow

/**
 * Отображение матча в строки списка. Чистая логика, без ADB:
 * собирает [PackageRow] для UI из матча, того, что реально стоит на телевизоре,
 * и вердикта [Safety.check].
 */
object Plan {

    /**
     * Строки пакетов матча. Предвыбираются только установленные, незаблокированные пакеты,
     * которые одобряет [recommends]. Заблокированные и неустановленные строки идут в конец,
     * внутри групп — по убыванию уверенности.
     */
    fun rows(
        match: Match,
        installed: Set<String>,
        disabled: Set<String>,
        verdict: Safety.Verdict,
        note: (String) -> String = { "" }
    ): List<PackageRow> {
        val rows = match.packages.map { p ->
            val status = when {
                // Not being installed is checked before being disabled, so a name in both sets (or
                // only in disabled) shows as ABSENT.
                p.name !in installed -> PackageRow.Status.ABSENT
                p.name in disabled -> PackageRow.Status.DISABLED
                else -> PackageRow.Status.INSTALLED
            }
            // Заблокированный вердиктом безопасности пакет никогда не предвыбирается.
            val blocked = verdict.blocked[p.name]
            // Only INSTALLED rows can be preselected. DISABLED and ABSENT rows never are, even
            // when recommended.
            val preselect = status == PackageRow.Status.INSTALLED &&
                blocked == null && recommends(match, p.name, p.confidence)
            PackageRow(
                p.name,
                note(p.name).ifEmpty { p.note },
                p.confidence,
                status,
                preselect,
                blocked
            )
        }
        // False sorts before true, so unblocked rows come first, then installed ones, then higher
        // confidence. The sort is stable, so ties keep catalog order.
        return rows.sortedWith(
            compareBy({ it.blocked != null }, { it.status != PackageRow.Status.INSTALLED }, { -it.confidence })
        )
    }

    /**
     * Можно ли предвыбрать пакет: уверенность не ниже порога матча, пакет не осторожный
     * и не в softKeep, а в глобальном матче — не похож на launcher.
     *
     * Core-пакеты исключаются не здесь: их отсекает блокировка из [Safety.check].
     */
    fun recommends(match: Match, pkg: String, confidence: Float): Boolean {
        // A confidence exactly equal to the threshold passes.
        if (confidence < match.minConfidence) return false
        // Явно осторожный кандидат.
        if (pkg in Safety.CAUTION || pkg in match.softKeep) return false
        // В глобальном матче launcher-кандидаты автоматически не предвыбираются.
        if (match.global && (pkg in Safety.STOCK_LAUNCHERS || pkg.contains("launcher", true) ||
                pkg.endsWith(".tvhome"))) return false
        // CAUTION and softKeep apply in every match. The launcher heuristic applies only when
        // global is set.
        return true
    }
}
