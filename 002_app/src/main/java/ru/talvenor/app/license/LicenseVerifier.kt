package ru.talvenor.app.license

import java.util.Base64
import java.util.Locale

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Проверка подписи лицензии (Ed25519, BouncyCastle). Публичным ключом можно только проверить
 * подпись, подделать её без закрытого ключа нельзя.
 *
 * Сообщение подписи — строка license из [SignedLicense] в UTF-8.
 */
object LicenseVerifier {

    const val PROD_PUBLIC_KEY_B64: String = "6aRI2puAqqbRLez89O3zNYkFqaYvsfHCEP4VtSPsOgs="

    /** Публичный ключ по умолчанию (base64, 32 байта). */
    val PUBLIC_KEY_B64: String = "it5c6b7D7vr80sht3A4I5EsPEtPMcp8wVNc1EAasWHY="

    /** Возвращает лицензию, если подпись верна и в ней есть код и tvsMax > 0; иначе null. */
    fun verify(signed: SignedLicense, publicKeyB64: String = PUBLIC_KEY_B64): License? {
        // A blank key would decode to an empty array, so it is refused before any decoding.
        if (publicKeyB64.isBlank()) return null
        // A key ending in "PLACEHOLDER" is treated as unset, so every license is rejected.
        if (publicKeyB64.endsWith("PLACEHOLDER")) return null
        val key = runCatching { Base64.getDecoder().decode(publicKeyB64.trim()) }.getOrNull() ?: return null
        val sig = runCatching { Base64.getDecoder().decode(signed.signature.trim()) }.getOrNull() ?: return null
        // Ed25519 keys are exactly 32 bytes and signatures exactly 64, so other sizes are refused
        // before they reach BouncyCastle.
        if (key.size != 32 || sig.size != 64) return null
        // Any exception thrown by the signer counts as a failed check, not a crash.
        val ok = runCatching {
            val v = Ed25519Signer()
            v.init(false, Ed25519PublicKeyParameters(key, 0))
            // The signed bytes are the exact license string, so re-serializing the JSON would
            // change them and break the check.
            val msg = signed.license.toByteArray(Charsets.UTF_8)
            v.update(msg, 0, msg.size)
            v.verifySignature(sig)
        }.getOrDefault(false)
        if (!ok) return null
        // The body is parsed only after the signature passes.
        val lic = signed.parse() ?: return null
        // Even a validly signed license is refused without a code or with tvsMax of zero or less.
        if (!lic.code.isBlank() && lic.tvsMax > 0) return lic
        return null
    }

    /** Канонический вид кода (XXXX-XXXX-XXXX): верхний регистр, только символы алфавита кода.
     *  null — если после фильтрации осталось не 12 символов. */
    fun normalizeCode(input: String): String? {
        // Characters outside the alphabet, including I, O, 0 and 1, are dropped, so "abcd efgh
        // jk23" becomes "ABCD-EFGH-JK23".
        val raw = input.uppercase(Locale.ROOT).filter { it in CODE_ALPHABET }
        if (raw.length != 12) return null
        return raw.chunked(4).joinToString("-")
    }

    private val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
}
