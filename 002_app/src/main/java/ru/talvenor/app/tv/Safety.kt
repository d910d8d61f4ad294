package ru.talvenor.app.tv

/**
 * Предохранитель против запрета критичных пакетов.
 * Решает, какие кандидаты можно отключать, а какие блокируются и по какой причине.
 */
object Safety {

    enum class Reason { CORE, HOME, SETUP_WIFI, TV_INPUT, KEEP_LIST, BREAKS }

    /**
     * allowed keeps the candidates' order and any duplicates. blocked holds one reason per name.
     */
    data class Verdict(val allowed: List<String>, val blocked: Map<String, Reason>)

    /** Мастер настройки Google TV; на части телевизоров хранит Wi-Fi. */
    const val SETUP_WRAITH = "com.google.android.tungsten.setupwraith"

    /** Системный пакет является ядром Android. Считается защищённым по умолчанию. */
    private val CORE = Regex(
        "^(android|com\\.android\\.systemui|com\\.android\\.shell|com\\.android\\.phone" +
            "|com\\.android\\.settings|com\\.android\\.tv\\.settings" +
            "|com\\.(google\\.)?android\\.(permissioncontroller|packageinstaller|ext\\.services" +
            "|ext\\.shared|modulemetadata)|com\\.google\\.android\\.overlay\\.modules.*" +
            "|com\\.android\\.providers\\..*)$"
    )
    /** Исключения из core-правила среди провайдеров. */
    private val CORE_OK =
        Regex("^com\\.android\\.providers\\.(calendar|contacts|userdictionary|blockednumber)$")

    /** Известные стоковые launcher'ы. */
    val STOCK_LAUNCHERS = setOf(
        "com.google.android.tvlauncher",
        "com.google.android.apps.tv.launcherx",
        "com.google.android.leanbacklauncher",
        "com.mitv.tvhome"
    )

    /** Пакеты, отключение которых ломает телевизор, с описанием последствий. */
    val BREAKS = mapOf(
        "com.android.location.fused" to
            "без него телевизор уходит в циклическую перезагрузку",
        "com.tcl.suspension" to
            "кнопка выбора входа на пульте TCL",
        "com.tcl.providers.config" to
            "без него на TCL пропадает Wi-Fi",
        "com.tcl.initsetup" to
            "без него на TCL пропадает Wi-Fi",
        "com.tcl.ttvs" to
            "обновления прошивки TCL",
        "com.tcl.autopair" to
            "подключение пульта TCL по Bluetooth",
        "com.tcl.tcl_bt_rcu_service" to
            "пульт TCL по Bluetooth",
        "com.google.android.gms" to
            "сервисы Google, без них не работают приложения",
        "com.android.vending" to "Google Play",
        "com.google.android.gsf" to "сервисы Google",
        "com.sony.dtv.tvx" to "без него на Sony не работают HDMI и антенна",
        "com.cvte.tv.hkcfac" to
            "заводское меню CVTE: ломает кнопку входа и CEC",
        "mediatek.factorymenu.ui" to "заводское меню",
        "com.zeasn.livetv" to
            "без него «Нет сигнала» на всех входах",
    )

    /** Префиксы заводских пакетов, которые тоже считаются ломающими. */
    private val BREAKS_PREFIX = listOf("com.cvte.fac", "com.cvte.factory", "com.at.factory")

    /** Осторожные кандидаты: не предвыбираются автоматически. Значение — что делает пакет. */
    val CAUTION = mapOf(
        SETUP_WRAITH to "мастер настройки Google TV, на части телевизоров хранит Wi-Fi",
        "com.google.android.katniss" to "голосовой поиск с пульта",
        "com.google.android.tv.remote.service" to
            "пульт с телефона (приложение Google TV)",
        "com.google.android.apps.mediashell" to
            "приём трансляций с телефона (Chromecast)",
        "com.google.android.youtube.tv" to "YouTube",
        "com.google.android.tts" to "озвучивание текста",
        "com.google.android.marvin.talkback" to "TalkBack для незрячих",
        "com.tcl.miracast" to
            "трансляция экрана с телефона (Miracast)",
        "com.tcl.MultiScreenInteraction_TV" to
            "приложение TCL для телефона (T-Cast)",
        "com.tcl.magiconnectfree" to
            "приложение TCL для телефона (T-Cast)",
        "com.tcl.ui_mediaCenter" to "просмотр фото и видео с флешки",
        "com.mitv.livetv" to "эфирное ТВ через антенну (Xiaomi)",
        "com.yandex.tv.music" to "Яндекс Музыка",
        "ru.kinopoisk.yandex.tv" to "Кинопоиск",
        "com.yandex.browser.tv" to "Яндекс Браузер",
        "com.yandex.tv.ytplayer" to "YouTube на YaOS",
        "com.yandex.tv.alice" to "Алиса, голос с пульта",
        "com.yandex.tv.webplayer" to "плеер сайтов на YaOS",
    )

    /**
     * An exact BREAKS entry wins with its own text. Otherwise any name starting with a listed
     * prefix, e.g. "com.at.factory.test", gets the shared factory message.
     */
    fun breaksReason(pkg: String): String? = BREAKS[pkg] ?: BREAKS_PREFIX
        .any { pkg.startsWith(it) }
        .takeIf { it }
        ?.let { "заводское приложение, после запуска ломает входы и CEC" }

    /** Допустимое имя пакета: сегменты из латиницы, цифр и подчёркивания через точку. */
    private val PACKAGE_NAME =
        Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$")

    /**
     * The length is checked before the regex. At least one dot is required, so a single-segment
     * name such as "android" is rejected here even though CORE lists it.
     */
    fun isValidPackageName(pkg: String): Boolean =
        pkg.length <= 200 && PACKAGE_NAME.matches(pkg)

    /**
     * Example: "com.android.providers.media" is core, while "com.android.providers.contacts" is
     * exempted by CORE_OK.
     */
    fun isCore(pkg: String): Boolean = CORE.matches(pkg) && !CORE_OK.matches(pkg)

    /**
     * Разделить кандидатов на запрет на разрешённые и заблокированные с причиной.
     *
     * - [homePackage] — текущий launcher; если неизвестен, блокируются все похожие на launcher пакеты.
     * - [wifiOwnedBySetup] — хранит ли [SETUP_WRAITH] настройки Wi-Fi.
     * - [tvInputPackages] — приложения с TV_INPUT_HARDWARE, обслуживающие входы телевизора.
     * - [keepList] — пакеты, которые нужно оставить.
     * - [catalogLauncher] — launcher из каталога.
     */
    fun check(
        candidates: List<String>,
        homePackage: String?,
        wifiOwnedBySetup: Boolean,
        tvInputPackages: Set<String>,
        keepList: Set<String>,
        catalogLauncher: String? = null,
    ): Verdict {
        val blocked = mutableMapOf<String, Reason>()
        val allowed = mutableListOf<String>()
        // Без известного HOME работают catalog-launcher и стоковая эвристика.
        val homeUnknown = homePackage.isNullOrBlank()
        for (pkg in candidates) {
            // The first matching branch sets the only reason, so order decides the label. A
            // package that is both core and HOME reports CORE. A kept package that also breaks the
            // TV reports BREAKS, not KEEP_LIST.
            val reason = when {
                isCore(pkg) -> Reason.CORE
                // A null homePackage never equals a candidate, so this branch only fires for a
                // known HOME.
                pkg == homePackage -> Reason.HOME
                // При пустом HOME не запрещаем известный stock launcher,
                // launcher из каталога или пакет по эвристике.
                homeUnknown && (pkg in STOCK_LAUNCHERS || pkg == catalogLauncher
                    || pkg.contains("launcher", ignoreCase = true)
                    || pkg.endsWith(".tvhome")) -> Reason.HOME
                // When Wi-Fi is not owned by setup, SETUP_WRAITH can fall through to allowed. It
                // still stays out of preselection through CAUTION.
                pkg == SETUP_WRAITH && wifiOwnedBySetup -> Reason.SETUP_WIFI
                pkg in tvInputPackages -> Reason.TV_INPUT
                breaksReason(pkg) != null -> Reason.BREAKS
                // Пакеты keep-списка не запрещаются, даже если попали в выбор.
                pkg in keepList -> Reason.KEEP_LIST
                else -> null
            }
            // A repeated candidate is added to allowed again but overwrites the same key in
            // blocked.
            if (reason == null) allowed.add(pkg) else blocked[pkg] = reason
        }
        return Verdict(allowed, blocked)
    }

    /**
     * Однострочная shell-команда-зонд: для каждого пакета выводит его имя, если среди
     * запрошенных им разрешений в `dumpsys package` есть TV_INPUT_HARDWARE.
     */
    fun tvInputProbeCommand(packages: Collection<String>): String {
        // Names are joined with spaces straight into the shell word list, with no quoting.
        val names = packages.joinToString(" ")
        // Ищем только в блоке "requested permissions" до блока install/runtime permissions
        // или до секции пользователя.
        return ("for p in $names; do " +
            """dumpsys package ${'$'}p 2>/dev/null | """ +
            "sed -n -E '/requested permissions:/,/(install|runtime) permissions:|User [0-9]+:/p' | " +
            "grep -q TV_INPUT_HARDWARE && echo ${'$'}p; " +
            "done; true")
    }
}
