/*
 * Supplies the identity that the wireless-ADB connection base class asks for: an RSA private key,
 * a matching self-signed certificate and a device name. The first construction makes a 2048-bit
 * key pair, signs a certificate with selfSigned and writes both encodings to files. Later
 * constructions read those files back, so the paired device sees the same key on every launch.
 * Instances are made only through the companion get, which builds one shared manager lazily under
 * a lock.
 */
package ru.talvenor.app.adb

import android.content.Context
import android.os.Build
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.concurrent.TimeUnit
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Wireless-ADB connection manager.
 *
 * RSA-2048 ключ и самоподписанный сертификат хранятся в filesDir
 * (adbkey.pk8 / adbkey.crt) и переиспользуются между запусками.
 */
class AdbManager private constructor(context: Context) :
    AbsAdbConnectionManager() {

    /**
     * Set once in init, either from disk or from a fresh key pair; the certificate always carries
     * this key's public half.
     */
    private val privateKey: PrivateKey
    private val certificate: java.security.cert.Certificate

    init {
        setApi(Build.VERSION.SDK_INT)
        setTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
        // Ключ и сертификат генерируются один раз, на следующих запусках
        // читаются с диска.
        val keyFile = File(context.filesDir, "adbkey.pk8")
        val certFile = File(context.filesDir, "adbkey.crt")
        // Both files must exist. If only one does, for example after a crash between the two
        // writes below, a new pair is made and both files are overwritten.
        if (keyFile.exists() && certFile.exists()) {
            val keyFactory = KeyFactory.getInstance("RSA")
            privateKey = keyFactory.generatePrivate(
                PKCS8EncodedKeySpec(keyFile.readBytes())
            )
            certificate = FileInputStream(certFile)
                .use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        } else {
            val kpg = KeyPairGenerator.getInstance("RSA")
            kpg.initialize(2048)
            val keyPair = kpg.generateKeyPair()
            privateKey = keyPair.private
            certificate = selfSigned(keyPair)
            // PKCS#8 bytes, which is the form the PKCS8EncodedKeySpec read path above expects.
            keyFile.writeBytes(privateKey.encoded)
            certFile.writeBytes(certificate.encoded)
        }
    }

    /**
     * Minimal self-signed X.509 v3 certificate with subject and issuer `CN=TvClean`.
     */
    private fun selfSigned(keyPair: KeyPair): X509Certificate {
        val name = X500Name("CN=TvClean")
        val now = Date()
        // 20 years — 630720000000 ms.
        val later = Date(now.time + 630720000000L)
        // The serial number is the creation time in milliseconds, and the subject and issuer are
        // the same name.
        val certBuilder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now.time), now, later, name, keyPair.public,
        )
        val signer: ContentSigner = JcaContentSignerBuilder("SHA256withRSA")
            .build(keyPair.private)
        return JcaX509CertificateConverter().getCertificate(certBuilder.build(signer))
    }

    override fun getPrivateKey(): PrivateKey = privateKey
    override fun getCertificate(): java.security.cert.Certificate = certificate
    /**
     * Spaces become underscores, so model "Mi Box S" gives "TvClean@Mi_Box_S".
     */
    override fun getDeviceName(): String = "TvClean@${Build.MODEL.replace(' ', '_')}"

    companion object {
        const val CONNECT_TIMEOUT_SEC = 90L

        @Volatile
        private var instance: AdbManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is built.
         * Only the first caller's context is used for filesDir, and later context arguments are
         * ignored.
         */
        fun get(context: Context): AdbManager =
            instance ?: synchronized(this) {
                instance ?: AdbManager(context.applicationContext).also { instance = it }
            }
    }
}
