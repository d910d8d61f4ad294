/*
 * Talks to the billing server over JSON HTTP and checks for over-the-air APK updates. createOrder,
 * fetchLicense and activate each build a body or query and pass it to the private request helper.
 * That helper runs on the IO dispatcher, rejects non-https URLs outside debug builds, parses the
 * reply into an optional JsonObject and logs the status. Each caller then maps the status and JSON
 * into its own result type. fetchLicense takes the order id and token that createOrder returns and
 * reports Pending until the order is paid. versionInfo fetches version.json and validates it
 * through parseVersion, and downloadApk streams the APK while checking its length and SHA-256.
 */
package ru.talvenor.app.license

import com.google.gson.Gson
import com.google.gson.JsonObject
import ru.talvenor.app.BuildConfig
import ru.talvenor.app.DebugLog
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HTTP-клиент к биллинг-API. В DEBUG допускается http://, в RELEASE
 * принудительно https. Каждый ответ логируется в DebugLog.
 */
class LicenseApi(private val baseUrl: String = BuildConfig.SERVER_URL) {

    /**
     * One instance serves both jobs in request: serializing request bodies and parsing replies.
     */
    private val gson = Gson()

    /**
     * payUrl is either the checked checkout_url or the server's pay_url, and amountRub is 0 when
     * the reply omits it.
     */
    data class Order(val id: Long, val token: String, val payUrl: String, val amountRub: Int)

    /**
     * A 200 reply whose status is neither paid nor pending becomes Error(200,
     * "unexpected_status").
     */
    sealed class LicenseResult {
        data class Paid(val code: String, val signed: SignedLicense) : LicenseResult()
        object Pending : LicenseResult()
        data class Error(val code: Int, val error: String) : LicenseResult()
    }

    sealed class ActivateResult {
        data class Ok(val signed: SignedLicense) : ActivateResult()
        /**
         * tvsMax comes from tvs_max in an error reply and stays null when that field is absent.
         */
        data class Error(val code: Int, val error: String, val tvsMax: Int? = null) : ActivateResult()
    }

    /** Сбой запроса: HTTP-статус и код ошибки. */
    class ApiException(val status: Int, val error: String) : Exception("$status $error")

    suspend fun createOrder(): Order {
        val body = JsonObject().apply { addProperty("product", "code") }
        val r = request("POST", "/api/order", body)
        /**
         * A non-200 reply throws with the server's error string, or "order_failed" when the body
         * has none.
         */
        if (r.status != 200) throw ApiException(r.status, r.json?.get("error")?.asString ?: "order_failed")
        /**
         * A 200 reply whose body is empty or not a JSON object throws with an empty error.
         */
        val j = r.json ?: throw ApiException(r.status, "")
        // URL оплаты принимается, только если он на том же хосте, что и базовый URL
        val checkout = j.get("checkout_url")?.takeIf { it.isJsonPrimitive }?.asString
            ?.let { raw -> if (raw.startsWith("http")) raw else baseUrl.trimEnd('/') + raw }
            ?.let { url ->
                val sameHost = runCatching {
                    // A malformed URL counts as a different host, so the checkout link is dropped
                    // instead of throwing. A relative "/pay/7" gets the base URL as prefix and is
                    // kept, while an absolute URL on another host becomes null and pay_url is
                    // used.
                    URL(url).host.equals(URL(baseUrl).host, ignoreCase = true)
                }.getOrDefault(false)
                if (sameHost) url else null
            }
        /**
         * JsonObject.get returns null for a missing order_id, token or pay_url, so a missing field
         * makes the following call throw.
         */
        return Order(
            id = j.get("order_id").asLong,
            token = j.get("token").asString,
            payUrl = checkout ?: j.get("pay_url").asString,
            amountRub = j.get("amount_rub")?.asInt ?: 0
        )
    }

    suspend fun fetchLicense(orderId: Long, token: String): LicenseResult {
        val r = request(
            "GET",
            "/api/license?order=$orderId&token=${URLEncoder.encode(token, "UTF-8")}",
            null
        )
        val j = r.json
        if (r.status == 200 && j != null) {
            return when (j.get("status")?.asString) {
                "paid" -> LicenseResult.Paid(
                    code = j.get("code").asString,
                    signed = SignedLicense(j.get("license").asString, j.get("signature").asString)
                )
                "pending" -> LicenseResult.Pending
                else -> LicenseResult.Error(r.status, "unexpected_status")
            }
        }
        // Covers non-200 replies and unparseable 200 replies; for example, a 502 with no JSON body
        // yields "http_502".
        return LicenseResult.Error(r.status, j?.get("error")?.asString ?: "http_${r.status}")
    }

    suspend fun activate(code: String, tvSerial: String, phoneId: String): ActivateResult {
        val body = JsonObject().apply {
            addProperty("code", code)
            addProperty("tv_serial", tvSerial)
            addProperty("phone_id", phoneId)
        }
        // Exceptions from request, such as insecure_url or an IOException, are not caught here and
        // reach the caller.
        val r = request("POST", "/api/activate", body)
        val j = r.json
        return if (r.status == 200 && j != null) {
            ActivateResult.Ok(
                SignedLicense(j.get("license").asString, j.get("signature").asString)
            )
        } else {
            ActivateResult.Error(
                code = r.status,
                error = j?.get("error")?.asString ?: "http_${r.status}",
                tvsMax = j?.get("tvs_max")?.asInt
            )
        }
    }

    /**
     * json is null when the body is empty or is not a JSON object.
     */
    private data class Response(val status: Int, val json: JsonObject?)

    private suspend fun request(method: String, path: String, body: JsonObject?): Response =
        withContext(Dispatchers.IO) {
            val url = URL(baseUrl.trimEnd('/') + path)
            /**
             * The check runs before any connection is opened, so a release build with an http base
             * URL fails with status 0.
             */
            if (!BuildConfig.DEBUG && url.protocol != "https") {
                throw ApiException(0, "insecure_url")
            }
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = method
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "TvClean/0.5.0")
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // The body is written before responseCode is read, because reading
                        // responseCode sends the request.
                        outputStream.use { it.write(gson.toJson(body).toByteArray()) }
                    }
                }
                val status = conn.responseCode
                // For statuses of 400 and above, HttpURLConnection.inputStream throws, so
                // errorStream is read instead. errorStream may be null, which gives empty text.
                val stream = if (status < 400) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                // Malformed JSON becomes null rather than an exception, and empty text also parses
                // to null.
                val json = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull()
                // The query string is cut off before logging, so the token from fetchLicense is
                // not written to the log.
                DebugLog.d("api", "$method ${path.substringBefore('?')} -> $status" +
                    if (status >= 400) " ${json?.get("error")?.asString ?: ""}" else "")
                Response(status, json)
            } finally {
                // The connection is disconnected even when writing the body or reading the reply
                // throws.
                conn.disconnect()
            }
        }

    // ── version.json (OTA) ────────────────

    data class VersionInfo(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val sizeBytes: Long,
        val sha256: String
    )

    sealed class VersionResult {
        data class Ok(val info: VersionInfo) : VersionResult()
        data class Error(val status: Int, val error: String) : VersionResult()
    }

    companion object {
        /**
         * This path is appended to baseUrl by request.
         */
        const val VERSION_PATH = "/download/version.json"
        /**
         * This is the upper bound for sizeBytes in parseVersion and therefore for the download
         * length.
         */
        const val MAX_APK_BYTES = 100L * 1024 * 1024  // 100 МБ

        /**
         * Разбор и валидация version.json. Отклоняется, если:
         *  - url указывает не на тот же хост и протокол, что и базовый URL;
         *  - versionCode не положительный, versionName пустой/длинный,
         *    sizeBytes вне (0, 100 МБ], sha256 не проходит проверку формата.
         * Возвращает null на любой отклонённый признак или ошибку разбора.
         */
        fun parseVersion(j: JsonObject, baseUrl: String): VersionInfo? = runCatching {
            // A missing field or a wrong type throws inside runCatching, and parseVersion then
            // returns null.
            val code = j.get("versionCode").asLong
            val name = j.get("versionName").asString
            val size = j.get("sizeBytes").asLong
            val sha = j.get("sha256").asString.lowercase()
            val raw = j.get("url").asString

            val base = URL(baseUrl)
            // "/download/app.apk" resolves to the base host and protocol and passes. An absolute
            // http URL against an https base fails the protocol check.
            val url = URL(base, raw)   // относительный url резолвится на базовый хост
            val sameHost = url.host.equals(base.host, ignoreCase = true) &&
                url.protocol == base.protocol
            if (!sameHost) return null
            if (code <= 0) return null
            // versionName must be non-blank and at most 40 characters, and sizeBytes must be
            // between 1 and MAX_APK_BYTES.
            if (name.isBlank() || name.length > 40 || size <= 0 || size > MAX_APK_BYTES) return null
            // The hash is lowercased first, so uppercase hex is accepted, and it must be exactly
            // 64 hex characters, the length of a SHA-256 digest.
            if (!sha.matches(Regex("[0-9a-f]{64}"))) return null

            VersionInfo(code, name, url.toString(), size, sha)
        }.getOrNull()
    }

    /** Проверяет обновления по опубликованному version.json. Только GET. */
    suspend fun versionInfo(): VersionResult {
        // Any throwable, including an insecure_url ApiException, is reported as Error(0,
        // "network").
        val r = try {
            request("GET", VERSION_PATH, null)
        } catch (e: Throwable) {
            return VersionResult.Error(0, "network")
        }
        if (r.status != 200) return VersionResult.Error(r.status, "http_${r.status}")
        val j = r.json
        // A null body or a rejected field both yield "bad_format" with status 200.
        val info = if (j != null) parseVersion(j, baseUrl) else null
        return if (info != null) VersionResult.Ok(info) else VersionResult.Error(r.status, "bad_format")
    }

    /** Исключение скачивания APK: [reason] — причина. */
    class DownloadException(val reason: String) : Exception(reason)

    /**
     * Скачивание APK по [VersionInfo.url] в [target] с прогрессом [onProgress] (0..100).
     * Бросает [DownloadException]: "network", "space", "size" (длина не равна sizeBytes),
     * "hash" (SHA-256 не совпал), "http_<код>".
     */
    suspend fun downloadApk(
        info: VersionInfo,
        target: File,
        onProgress: (Int) -> Unit = {}
    ): Unit = withContext(Dispatchers.IO) {
        // openConnection does not contact the server, so network failures usually surface at
        // responseCode below.
        val conn = try {
            (URL(info.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("User-Agent", "TvClean/0.5.0")
            }
        } catch (e: IOException) {
            throw DownloadException("network")
        }
        try {
            val status = try { conn.responseCode } catch (e: IOException) { throw DownloadException("network") }
            if (status != 200) throw DownloadException("http_$status")
            // Объявленная длина, отличная от sizeBytes, отклоняется до чтения.
            val length = conn.contentLengthLong
            // contentLengthLong is -1 when the server sends no length, so this check is skipped
            // and the limit is enforced during reading.
            if (length >= 0 && length != info.sizeBytes) throw DownloadException("size")
            val dir = target.absoluteFile.parentFile
            dir?.mkdirs()
            // The free-space check needs the parent directory to exist, which is why mkdirs runs
            // first.
            if (dir != null && dir.usableSpace < info.sizeBytes) throw DownloadException("space")
            val md = MessageDigest.getInstance("SHA-256")
            var done = 0L
            var shown = -1
            try {
                conn.inputStream.use { input ->
                    target.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            done += n
                            // The download stops as soon as it exceeds sizeBytes, before the extra
                            // bytes are written or hashed.
                            if (done > info.sizeBytes) throw DownloadException("size")
                            out.write(buf, 0, n)
                            md.update(buf, 0, n)
                            // With sizeBytes of 200000, the first 65536-byte chunk gives 32.
                            // onProgress fires only when the percentage changes. done stays within
                            // sizeBytes, so done * 100 cannot overflow.
                            val p = (done * 100 / info.sizeBytes).toInt()
                            if (p != shown) { shown = p; onProgress(p) }
                        }
                    }
                }
            } catch (e: IOException) {
                // Only IOExceptions are mapped to "network". DownloadException is not an
                // IOException, so a "size" failure passes through unchanged.
                throw DownloadException("network")
            }
            // This catches a stream that ended before sizeBytes bytes arrived.
            if (done != info.sizeBytes) throw DownloadException("size")
            // The lowercase hex here matches the lowercased sha256 stored by parseVersion.
            val sha = md.digest().joinToString("") { "%02x".format(it) }
            if (sha != info.sha256) throw DownloadException("hash")
            DebugLog.d("api", "APK ${info.versionName}: $done байт, SHA-256 совпал")
        } finally {
            // The connection is released whichever DownloadException ends the download.
            conn.disconnect()
        }
    }
}
