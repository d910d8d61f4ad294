/*
 * Keeps an app-private debug log file and echoes every entry to in-process listeners. init must
 * run first: it sets the file, deletes it if it is too large, and writes a startup line. Every
 * entry goes through d, which timestamps it, appends it to the file and passes the same line to
 * each listener. cmd, e and summary are formatting helpers over d, and summaryFrom reads the
 * summary-tagged lines back out of log text. shareIntent exposes the file through FileProvider for
 * sending.
 */
package ru.talvenor.app

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/** Журнал отладки приложения: пишется в приватный файл, рассылается слушателям, им можно поделиться. */
object DebugLog {
    /**
     * Assigned in init; reading it earlier throws, which d, text and clear swallow inside their
     * try blocks but shareIntent does not.
     */
    private lateinit var file: File
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized d.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    fun init(context: Context) {
        val dir = File(context.filesDir, "logs").apply { mkdirs() }
        file = File(dir, "clean-tv.log")
        // Слишком большой журнал удаляем целиком
        if (file.exists() && file.length() > MAX_BYTES) file.delete()
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        d("app", "=== Запуск ${pi.versionName} (${PackageInfoCompat.getLongVersionCode(pi)}) " +
            "на ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) ===")
    }

    /**
     * Listeners run while the lock is held, so a slow listener delays every other logging thread.
     */
    @Synchronized
    fun d(tag: String, message: String) {
        val line = fmt.format(Date()) + " [" + tag + "] " + message
        try {
            // A failed write is dropped, and listeners still receive the line.
            file.appendText(line + "\n")
        } catch (_: Throwable) {
        }
        for (l in listeners) l(line)
    }

    /** Запись о выполненной команде: команда, результат, длительность. */
    fun cmd(command: String, output: String, ms: Long) {
        // For output "a\nb\n" the trailing newline is trimmed, and each line is indented four
        // spaces under the command line.
        val out = output.trimEnd().ifEmpty { "<пусто>" }
        d("cmd", "$command  (${ms} мс)\n" + out.lines().joinToString("\n") { "    " + it })
    }

    fun e(tag: String, t: Throwable) {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        d(tag, "ИСКЛЮЧЕНИЕ: $sw")
    }

    /** Строка «ИТОГ»: короткий понятный вывод о результате операции. */
    fun summary(text: String) = d(SUMMARY_TAG, text.replace('\n', ' '))

    /** Последние строки «ИТОГ» из сохранённого журнала. */
    fun summaryLines(limit: Int = 40): List<String> = summaryFrom(text(), limit)

    /** Последние строки «ИТОГ» из переданного текста журнала. */
    fun summaryFrom(log: String, limit: Int = 40): List<String> {
        val marker = " [$SUMMARY_TAG] "
        // Characters 11 to 15 of the timestamp prefix are the HH:mm part. summary flattens
        // newlines, so each summary entry sits on one timestamped line.
        return log.lineSequence()
            .filter { marker in it }
            .map { it.substring(11, 16) + "  " + it.substringAfter(marker) }
            .toList()
            .takeLast(limit)
    }

    fun addListener(l: (String) -> Unit) { listeners.add(l) }
    fun removeListener(l: (String) -> Unit) { listeners.remove(l) }

    /**
     * Returns an empty string on any read failure, including before init.
     */
    fun text(): String = try { file.readText() } catch (_: Throwable) { "" }

    fun clear() {
        // Truncates the file in place rather than deleting it.
        try { file.writeText("") } catch (_: Throwable) {}
    }

    /** Интент «Поделиться» с файлом журнала. */
    fun shareIntent(context: Context, header: String = ""): Intent {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Журнал Чистый ТВ")
            // A blank header leaves only the attachment note once trim removes the leading
            // newlines.
            putExtra(Intent.EXTRA_TEXT, (header.ifBlank { "" } + "\n\nПодробный журнал приложения во вложении.").trim())
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Checked only in init, so the file can grow past this limit during a run.
     */
    private const val MAX_BYTES = 2 * 1024 * 1024L
    private const val SUMMARY_TAG = "итог"
}
