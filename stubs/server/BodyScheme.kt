package server

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * A body scheme of the backend stand-in ([BackendServer]): how one protocol base class of
 * com.galvivo.protocol wraps its JSON body, and so how the server unwraps a request and wraps its
 * answer. A signed scheme sends the body AES-128-CBC encrypted (zero IV) and Base64-encoded, keyed
 * by the first 16 hex digits of the hash of the timestamp header, with the hex hash of the plain
 * body in the signature header; the answer goes back the same way under a timestamp of its own.
 * Other schemes unwrap and wrap the body their own way ([GZIP], [CCU]).
 */
class BodyScheme private constructor(
    private val hash: String?,
    private val timestampHeader: String,
    private val signatureHeader: String,
    private val unwrap: ((Map<String, String>, ByteArray) -> ByteArray?)? = null,
    private val wrap: ((ByteArray) -> Pair<Map<String, String>, ByteArray>)? = null
) {
    /** The plain request body, or null when it does not decrypt or its signature does not match. */
    fun open(headers: Map<String, String>, body: ByteArray): ByteArray? {
        unwrap?.let { return it(headers, body) }
        if (hash == null) return body
        val timestamp = headers[timestampHeader] ?: return null
        val plain = runCatching { cipher(Cipher.DECRYPT_MODE, timestamp).doFinal(Base64.getDecoder().decode(body)) }
            .getOrNull() ?: return null
        return plain.takeIf { hex(plain) == headers[signatureHeader] }
    }

    /** The answer's headers and body for a plain answer. */
    fun seal(plain: ByteArray): Pair<Map<String, String>, ByteArray> {
        wrap?.let { return it(plain) }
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

        /** protocol.analytics: the JSON body gzip-compressed both ways (Content-Encoding gzip). */
        val GZIP = BodyScheme(null, "", "",
            unwrap = { headers, body ->
                if (!headers["Content-Encoding"].equals("gzip", ignoreCase = true)) body
                else runCatching { GZIPInputStream(body.inputStream()).use { it.readBytes() } }.getOrNull()
            },
            wrap = { plain ->
                val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(plain) } }.toByteArray()
                mapOf("Content-Type" to "application/json", "Content-Encoding" to "gzip") to zipped
            })

        /**
         * analytics' concurrent-user beat: a little-endian binary record (see AnalyticsNetwork's
         * CcuRequest), opened to JSON with its fields by name; the answer is plain JSON.
         */
        val CCU = BodyScheme(null, "", "", unwrap = { _, body -> ccuFields(body)?.toString()?.toByteArray() })

        private fun ccuFields(body: ByteArray): JSONObject? = runCatching {
            val buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
            val fields = JSONObject()
            listOf("date_time", "product_id", "hive_gid", "hid", "session_id", "play_time").forEach { fields.put(it, buffer.long) }
            fields.put("server_id", String(ByteArray(buffer.get().toInt() and 0xff).also { buffer.get(it) }))
            listOf("play_out_time", "prev_latency_time", "timestamp", "timestamp_standby", "uid", "active_time").forEach { fields.put(it, buffer.long) }
            fields.put("country_code", String(ByteArray(2).also { buffer.get(it) }).trim())
            fields.takeIf { !buffer.hasRemaining() }
        }.getOrNull()
    }
}
