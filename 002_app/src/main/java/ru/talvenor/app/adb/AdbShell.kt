/*
 * Runs ADB shell commands and streams APKs to the package installer over streams opened by the
 * connection manager, returning the device's text reply. Both methods open one stream and start a
 * concurrent IO task that drains its input through readAll. A timeout limits only the wait for
 * that task. On timeout the stream is closed so the blocked read ends, and an IOException is
 * raised. Replies are capped at 4 MiB and have CRLF turned into LF.
 */
package ru.talvenor.app.adb

import io.github.muntashirakon.adb.AbsAdbConnectionManager

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import ru.talvenor.app.DebugLog

/** Обёртка над сырыми ADB-стримами. Таймауты по умолчанию: shell — 30 с, установка APK — 180 с. */
class AdbShell(private val manager: AbsAdbConnectionManager) {

    suspend fun run(command: String, timeoutMs: Long = 30_000): String = withContext(Dispatchers.IO) {
        val t0 = System.currentTimeMillis()
        val stream = manager.openStream("shell:" + command)
        coroutineScope {
            val drainer = async(Dispatchers.IO) { stream.openInputStream().use { it.readAll() } }
            try {
                // The timeout starts only after the stream is open and covers just the wait for
                // the drained reply.
                val out = withTimeout(timeoutMs) { drainer.await() }
                // для команд из QUIET в журнал пишется только длина ответа
                val quiet = QUIET.any { command.startsWith(it) }
                // Only the logged copy is shortened: a 25,000-character reply logs its first
                // 20,000 characters plus a note, while the full string is returned.
                DebugLog.cmd(
                    command,
                    if (quiet) "<${out.length} символов, в журнал не пишется>"
                    else out.take(20_000) + if (out.length > 20_000) "\n    …(обрезано, всего ${out.length} символов)" else "",
                    System.currentTimeMillis() - t0,
                )
                out
            } catch (e: TimeoutCancellationException) {
                // закрытие стрима снимает блокирующее чтение, иначе coroutineScope ждал бы его вечно
                runCatching { stream.close() }
                DebugLog.d("cmd", "ТАЙМАУТ ${timeoutMs} мс: " + command)
                throw IOException("Команда не ответила за ${timeoutMs / 1000} с: $command")
            } finally {
                runCatching { stream.close() }
            }
        }
    }

    /**
     * Установка через exec:cmd package install -r -S <size>: байты APK передаются в stdin.
     */
    suspend fun installApk(bytes: ByteArray, timeoutMs: Long = 180_000): String = withContext(Dispatchers.IO) {
        val stream = manager.openStream("exec:cmd package install -r -S ${bytes.size}")
        coroutineScope {
            // Reading starts before writing, so the device's output is consumed while the APK is
            // still being sent.
            val reader = async(Dispatchers.IO) { stream.openInputStream().use { it.readAll() } }
            try {
                stream.openOutputStream().use { out ->
                    var off = 0
                    // Sends the APK in pieces of at most CHUNK bytes; a 150,000-byte file goes as
                    // 65,536, 65,536 and 18,928.
                    while (off < bytes.size) {
                        val n = minOf(CHUNK, bytes.size - off)
                        out.write(bytes, off, n)
                        off += n
                    }
                    out.flush()
                }
                // The timeout bounds only the wait for the installer's reply; the writes above are
                // not covered by it.
                withTimeout(timeoutMs) {
                    reader.await()
                }
            } catch (e: TimeoutCancellationException) {
                runCatching { stream.close() }
                throw IOException("Установка не завершилась за ${timeoutMs / 1000} с")
            } finally {
                runCatching { stream.close() }
            }
        }
    }

    private fun InputStream.readAll(): String {
        val buf = ByteArray(8192)
        val out = ByteArrayOutputStream()
        while (true) {
            // A failed read, such as one caused by closing the stream after a timeout, counts as
            // end of stream, so whatever was read so far is kept.
            val n = try { read(buf) } catch (_: IOException) { -1 }
            if (n < 0) break
            // The check runs before each append, so a reply may reach exactly MAX_OUTPUT bytes but
            // not one more.
            if (out.size() + n > MAX_OUTPUT) throw IOException("ответ телевизора больше 4 МБ")
            out.write(buf, 0, n)
        }
        return out.toString("UTF-8").replace("\r\n", "\n")
    }

    companion object {
        private const val CHUNK = 65536
        private const val MAX_OUTPUT = 4 * 1024 * 1024
        /** Префиксы команд, ответ которых не пишется в журнал целиком */
        private val QUIET = listOf(
            "getprop", "dumpsys wifi", "dumpsys activity",
            "ps ", "cat /data/local/tmp/tvclean-snapshot", "echo '",
        )
    }
}
