package ru.talvenor.app.tv

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.util.Base64

/**
 * Снимок исходного состояния ТВ, по которому потом отменяются изменения.
 * Хранится в файле приложения по серийному номеру и копией на самом ТВ.
 */
data class Snapshot(
    /** Серийный номер — чтобы не применить чужой снимок к другому ТВ. */
    val serial: String,
    val model: String,
    val takenAt: Long,

    /** Пакеты, выключенные ещё до нас. */
    val disabledBefore: List<String>,
    /** Компонент Home (может быть null). */
    val homeComponent: String?,
    /** Значения системных масштабов анимации. */
    val animationScales: Map<String, String>,
    /** Пакеты, которые выключили мы. */
    val disabledByUs: MutableList<String> = mutableListOf(),

    /** Установлен ли лаунчер. */
    var launcherInstalled: Boolean = false,
    var launcherPackage: String? = null,
    /** Пакеты, которые включили мы. */
    var enabledByUs: MutableList<String>? = null,
) {
    /**
     * Creates the list on first use and stores it back in the snapshot, so items added through the
     * returned list are kept when the snapshot is saved.
     */
    fun enabledList(): MutableList<String> = enabledByUs ?: mutableListOf<String>().also { enabledByUs = it }

    companion object {
        private const val TV_COPY = "/data/local/tmp/tvclean-snapshot.json"

        val SETTINGS = listOf(
            "window_animation_scale",
            "transition_animation_scale",
            "animator_duration_scale"
        )

        private fun dir(context: Context): File =
            File(context.filesDir, "snapshots").apply { mkdirs() }

        private fun file(context: Context, serial: String): File =
            File(dir(context), serial.ifEmpty { "unknown" }.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".json")

        fun load(context: Context, serial: String): Snapshot? {
            val f = file(context, serial)
            if (!f.exists()) return null
            return runCatching { Gson().fromJson(f.readText(), Snapshot::class.java) }.getOrNull()
                // Файл есть, а прочитать не вышло — это НЕ «снимка нет»,
                // а повреждённый файл. Не делаем вид, что всё нормально.
                ?: error("снимок повреждён: ${f.name}, не удаляйте его и напишите в поддержку")
        }

        /** Запись через tmp + переименование, чтобы сбой посреди записи
         *  не оставил полупустой файл. */
        fun save(context: Context, snapshot: Snapshot) {
            val f = file(context, snapshot.serial)
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(Gson().toJson(snapshot))
            // If the rename onto an existing file fails, the old file is deleted and the rename is
            // tried again.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }

        /**
         * Копия снимка на самом ТВ: кладём через shell строкой base64
         * и раскодируем `base64 -d`.
         */
        suspend fun pushToTv(session: TvSession, snapshot: Snapshot) {
            val b64 = Base64.getEncoder().encodeToString(Gson().toJson(snapshot).toByteArray())
            // Слишком длинную строку молча пропускаем.
            if (b64.length > 60000) return
            // Base64 text uses only letters, digits, +, / and =, so it cannot end the single
            // quotes. The final true makes the shell exit with 0 even when the write fails.
            session.shell.run("echo '$b64' | base64 -d > $TV_COPY 2>/dev/null; true", 15_000)
        }

        /** Читаем копию снимка обратно с ТВ. */
        suspend fun pullFromTv(session: TvSession, serial: String): Snapshot? {
            val json = runCatching {
                session.shell.run("cat $TV_COPY 2>/dev/null", 15_000)
            }.getOrDefault("")
            // Empty output, including a failed read turned into "", returns null before any parse.
            if (!json.trim().startsWith("{")) return null
            // Нечитаемый снимок или снимок с другим серийным номером
            // не возвращаем.
            val snap = runCatching { Gson().fromJson(json, Snapshot::class.java) }.getOrNull()
            return if (snap != null && snap.serial == serial) snap else null
        }

        fun delete(context: Context, serial: String) {
            file(context, serial).delete()
        }

        /** Все сохранённые снимки; нечитаемые файлы пропускаются. */
        fun list(context: Context): List<Snapshot> =
            dir(context).listFiles().orEmpty()
                .filter { it.extension == "json" }
                .mapNotNull { runCatching { Gson().fromJson(it.readText(), Snapshot::class.java) }.getOrNull() }
    }
}
