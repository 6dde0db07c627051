package server

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A body scheme of the backend stand-in ([BackendServer]): how one protocol base class of
 * com.galvivo.protocol wraps its JSON body, and so how the server unwraps a request and wraps its
 * answer. A signed scheme sends the body AES-128-CBC encrypted (zero IV) and Base64-encoded, keyed
 * by the first 16 hex digits of the hash of the timestamp header, with the hex hash of the plain
 * body in the signature header; the answer goes back the same way under a timestamp of its own.
 */
class BodyScheme private constructor(
    private val hash: String?,
    private val timestampHeader: String,
    private val signatureHeader: String
) {
    /** The plain request body, or null when it does not decrypt or its signature does not match. */
    fun open(headers: Map<String, String>, body: ByteArray): ByteArray? {
        if (hash == null) return body
        val timestamp = headers[timestampHeader] ?: return null
        val plain = runCatching { cipher(Cipher.DECRYPT_MODE, timestamp).doFinal(Base64.getDecoder().decode(body)) }
            .getOrNull() ?: return null
        return plain.takeIf { hex(plain) == headers[signatureHeader] }
    }

    /** The answer's headers and body for a plain answer. */
    fun seal(plain: ByteArray): Pair<Map<String, String>, ByteArray> {
        if (hash == null) return mapOf("Content-Type" to "application/json") to plain
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val body = Base64.getEncoder().encode(cipher(Cipher.ENCRYPT_MODE, timestamp).doFinal(plain))
        return mapOf(timestampHeader to timestamp, signatureHeader to hex(plain), "Content-Type" to "text/plain") to body
    }

    private fun hex(data: ByteArray) =
        MessageDigest.getInstance(hash).digest(data).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun cipher(mode: Int, timestamp: String) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(hex(timestamp.toByteArray()).substring(0, 16).toByteArray(), "AES"), IvParameterSpec(ByteArray(16)))
    }

    companion object {
        /** protocol.provision, authv4, membership, profileapi, chinaapi. */
        val SHA256 = BodyScheme("SHA-256", "TIMESTAMP", "SIGNATURE")

        /** protocol.activeuser and socialapi's DeviceUsePgs. */
        val MD5 = BodyScheme("MD5", "REQ-TIMESTAMP", "REQ-AUTHKEY")

        /** protocol.logincenter. */
        val SHA1 = BodyScheme("SHA-1", "Timestamp", "Hash")

        /** Plain JSON both ways. */
        val PLAIN = BodyScheme(null, "", "")
    }
}
