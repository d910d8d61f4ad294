/*
 * Runs LicenseApi against an HttpServer on a free loopback port that serves a fixed 200,000-byte
 * body at /download/app.apk. parseVersion turns a version.json object into VersionInfo, resolving
 * the relative url against the base and requiring a hex SHA-256. downloadApk writes the file to a
 * target and reports failure by throwing DownloadException with a short reason. The download
 * helper turns success into null and failure into that reason, so each bad field can be checked in
 * one assertion.
 */
package ru.talvenor.app.license

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The version.json rules and the APK download's checks against a local HTTP server. */
class LicenseApiTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The bytes follow a simple pattern so the body is not uniform, and sha is its lowercase hex
     * SHA-256, computed once for all tests.
     */
    private val apk = ByteArray(200_000) { (it * 31).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * Port 0 lets the system choose a free port, and base reads the chosen port back after start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/download/app.apk") { x ->
            x.sendResponseHeaders(200, apk.size.toLong()); x.responseBody.use { it.write(apk) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    private fun version(sha256: String) = JsonParser.parseString(
        """{"versionCode":11,"versionName":"0.6.0","url":"/download/app.apk","sizeBytes":${apk.size},"sha256":"$sha256"}""",
    ).asJsonObject

    @Test fun versionJsonNeedsAHexSha256() {
        // Uppercase hex is accepted and comes back lowercase, and the relative url gains the base
        // prefix.
        val info = LicenseApi.parseVersion(version(sha.uppercase()), base)!!
        assertEquals(LicenseApi.VersionInfo(11, "0.6.0", "$base/download/app.apk", apk.size.toLong(), sha), info)
        // Replacing the last character with g keeps the length but breaks the hex form, and that
        // alone makes the result null.
        assertNull(LicenseApi.parseVersion(version(sha.dropLast(1) + "g"), base))
    }

    private fun download(info: LicenseApi.VersionInfo, target: File, progress: MutableList<Int> = mutableListOf()): String? =
        try {
            runBlocking { LicenseApi(base).downloadApk(info, target) { progress += it } }; null
        } catch (e: LicenseApi.DownloadException) { e.reason }

    @Test fun downloadChecksProgressSizeAndHash() {
        val info = LicenseApi.parseVersion(version(sha), base)!!
        val target = File(tmp.root, "updates/app.apk")
        val progress = mutableListOf<Int>()
        assertNull(download(info, target, progress))
        assertArrayEquals(apk, target.readBytes())
        assertEquals(100, progress.last())
        // Progress values must never go backwards, and the last one must be 100.
        assertEquals(progress.sorted(), progress)
        // The served body never changes, so a declared size one byte off in either direction fails
        // with the reason size.
        assertEquals("size", download(info.copy(sizeBytes = apk.size - 1L), target))
        assertEquals("size", download(info.copy(sizeBytes = apk.size + 1L), target))
        // With the right size but a digest that differs from the served bytes, the reason is hash.
        assertEquals("hash", download(info.copy(sha256 = "0".repeat(64)), target))
        // No context serves that path, so the server's 404 status becomes the reason http_404.
        assertEquals("http_404", download(info.copy(url = "$base/download/none.apk"), target))
    }
}
