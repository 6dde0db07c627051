/*
 * Wraps the platform crypto, digest and gzip APIs behind helpers that log failures and return null
 * instead of throwing. encrypt and decrypt both go through crypt. crypt checks the inputs and
 * builds a transformation string from the four enums. For AES it builds a secret key and picks the
 * cipher parameters; for RSA it turns PEM text into a public key through toRsaPublicKey and
 * getOnlyKey. The hash helpers all go through createHash. The PKCE helpers chain them:
 * generateCodeVerifier makes random text, and generateCodeChallenge hashes that text with SHA-256
 * and encodes the digest.
 */
package com.galvivo.core

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@Suppress("MemberVisibilityCanBePrivate", "unused")
object Crypto {

    /**
     * value is the algorithm name used in the transformation string. AES128 and AES256 both map to
     * "AES", so only the key-length check in crypt tells them apart: 16 bytes for AES128, 32 bytes
     * for AES256.
     */
    enum class CryptoType(
        val value: String
    ) {
        AES128("AES"),
        AES256("AES"),
        RSA("RSA");
    }

    /**
     * value is the algorithm name passed to MessageDigest.getInstance by createHash.
     */
    enum class HashType(
        val value: String
    ) {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256"),
        SHA384("SHA-384"),
        SHA512("SHA-512");
    }

    /**
     * value becomes the middle segment of the transformation string built in crypt. ECB is the
     * only mode that crypt initialises without a parameter spec.
     */
    enum class BlockType(
        val value: String
    ) {
        CBC("CBC"),
        ECB("ECB"),
        GCM("GCM"),
        None("None");
    }

    /**
     * value becomes the last segment of the transformation string, so it must be a padding name
     * the cipher provider accepts for the chosen algorithm and mode.
     */
    enum class PaddingType(
        val value: String
    ) {
        PKCS7Padding("PKCS7Padding"),
        PKCS5Padding("PKCS5Padding"),
        PKCS1Padding("PKCS1Padding"),
        NoPadding("NoPadding");
    }

    /**
     * Reads the bytes as UTF-8 PEM text, strips the armor, Base64-decodes the body and parses it
     * as an X.509 SubjectPublicKeyInfo. Malformed input throws rather than returning null.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun ByteArray.toRsaPublicKey(): PublicKey {
        val publicBytes = Base64.decode(
            getOnlyKey(String(this, Charsets.UTF_8)), Base64.DEFAULT
        )
        val keySpec = X509EncodedKeySpec(publicBytes)
        return KeyFactory.getInstance(CryptoType.RSA.value).generatePublic(keySpec)
    }

    /**
     * PEM 형식의 키에서 헤더/푸터와 개행을 제거하여 키 부분만 추출
     * @param key PEM 형식의 rsa 공개키
     * @return 정리된 rsa 키
     */
    fun getOnlyKey(key: String): String {
        // The markers are matched literally, since hyphens outside brackets are plain characters
        // in a regex. Armor with any other label, such as a private key, stays in the string and
        // reaches the Base64 decoder unchanged.
        return key.replace("-----BEGIN PUBLIC KEY-----".toRegex(), "").replace(
            "-----END PUBLIC KEY-----".toRegex(), ""
        ).replace("\r", "").replace("\n", "").trim()
    }

    /**
     * 암호화에 사용될 IV 파라미터를 생성 (IV 값은 모두 0)
     */
    private fun createAlgorithmParameter(
        blockType: BlockType = BlockType.CBC
    ): AlgorithmParameterSpec {
        // 16 bytes matches the AES block size expected by IvParameterSpec.
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        for (i in 0..15) {
            iv[i] = (iv[i].toInt() xor iv[i].toInt()).toByte()
        }
        return when (blockType) {
            // GCM takes a spec carrying a 128-bit authentication tag length; every other non-ECB
            // mode takes a plain IV spec.
            BlockType.GCM -> GCMParameterSpec(128, iv)
            else -> IvParameterSpec(iv)
        }
    }

    /**
     * Shared path for encrypt and decrypt. It returns null when an argument is null, when the key
     * length is wrong, or when init or doFinal throws; each case is logged.
     */
    private fun crypt(
        cryptMode: Int,
        type: CryptoType?,
        keyData: ByteArray?,
        data: ByteArray?,
        blockType: BlockType = BlockType.CBC,
        paddingType: PaddingType = PaddingType.PKCS7Padding
    ): ByteArray? {
        if (type == null || keyData == null || data == null) {
            Logger.coreLog(
                "Crypt failed. keyData=$keyData, data=$data, $type/$blockType/$paddingType",
                Logger.LogType.Error
            )
            return null
        }
        // && binds tighter than ||. So AES256 with a 16-byte key is rejected, while RSA accepts
        // any non-empty keyData, which must hold PEM text for toRsaPublicKey.
        if (keyData.isEmpty() || type == CryptoType.AES128 && keyData.size != 16 || type == CryptoType.AES256 && keyData.size != 32) {
            Logger.coreLog(
                "Crypt $type failed. key data is invalid",
                Logger.LogType.Error
            )
            return null
        }

        var encryptedData: ByteArray? = null
        // For example, AES256 with the defaults gives "AES/CBC/PKCS7Padding", and RSA with ECB and
        // PKCS1Padding gives "RSA/ECB/PKCS1Padding".
        val cipher =
            Cipher.getInstance(type.value + "/" + blockType.value + "/" + paddingType.value)
        try {
            when (type) {

                CryptoType.AES128, CryptoType.AES256 -> {
                    val keySpec = SecretKeySpec(keyData, type.value)
                    // ECB uses no IV, so it is initialised with the key alone.
                    if (blockType == BlockType.ECB) cipher.init(cryptMode, keySpec)
                    else cipher.init(cryptMode, keySpec, createAlgorithmParameter(blockType))
                    encryptedData = cipher.doFinal(data)
                }

                CryptoType.RSA -> {
                    // RSA is always initialised with a public key, in both encrypt and decrypt
                    // mode.
                    cipher.init(cryptMode, keyData.toRsaPublicKey())
                    encryptedData = cipher.doFinal(data)
                }
            }

        } catch (e: Exception) {
            // Any failure here leaves encryptedData null, so the caller only sees null.
            Logger.coreLog("[Crypto] crypt e: ${e.message}", Logger.LogType.Error)
        }

        return encryptedData
    }

    fun createHash(
        hashType: HashType,
        data: ByteArray?
    ): ByteArray? {
        return createHash(hashType.value, data)
    }

    /**
     * Takes any MessageDigest algorithm name. Null data returns null without looking up the
     * algorithm, and an unknown name is logged and also gives null.
     */
    fun createHash(
        hashType: String,
        data: ByteArray?
    ): ByteArray? {
        var hash: ByteArray? = null
        try {
            if (data != null) {
                val md = MessageDigest.getInstance(hashType)
                md.update(data)
                hash = md.digest()
            }
        } catch (e: NoSuchAlgorithmException) {
            Logger.coreLog("[Crypto] createHash() e: ${e.message}", Logger.LogType.Error)
        } catch (e: Exception) {
            Logger.coreLog("[Crypto] createHash() e: ${e.message}", Logger.LogType.Error)
        }
        return hash
    }

    /**
     * 지정한 타입으로 데이터를 복호화 한다.
     * @param type 복호화 타입 (AES128, AES256, RSA)
     * @param data 복호화 할 데이터
     * @return 복호화 된 데이터 or null
     */
    fun decrypt(
        type: CryptoType?, keyData: ByteArray?, data: ByteArray?,
        blockType: BlockType = BlockType.CBC, paddingType: PaddingType = PaddingType.PKCS7Padding
    ): ByteArray? {
        // Differs from encrypt only in the cipher mode, so both share the same validation and
        // parameter choice.
        return crypt(Cipher.DECRYPT_MODE, type, keyData, data, blockType, paddingType)
    }

    /**
     * 지정한 타입으로 데이터를 암호화한다.
     * @param type 암호화 타입 (AES128, AES256, RSA)
     * @param data 암호화 적용할 데이터
     * @return 암호화 된 데이터 or null
     */
    fun encrypt(
        type: CryptoType?, keyData: ByteArray?, data: ByteArray?,
        blockType: BlockType = BlockType.CBC, paddingType: PaddingType = PaddingType.PKCS7Padding
    ): ByteArray? {
        return crypt(Cipher.ENCRYPT_MODE, type, keyData, data, blockType, paddingType)
    }

    /** 해시 구현 */
    fun md5(data: ByteArray?): ByteArray? = createHash(HashType.MD5, data)
    fun sha1(data: ByteArray?): ByteArray? = createHash(HashType.SHA1, data)
    fun sha256(data: ByteArray?): ByteArray? = createHash(HashType.SHA256, data)
    fun sha384(data: ByteArray?): ByteArray? = createHash(HashType.SHA384, data)
    fun sha512(data: ByteArray?): ByteArray? = createHash(HashType.SHA512, data)

    /** gzip 지원 */
    @Throws(IOException::class)
    fun gzip(content: String): ByteArray {
        // use closes the writer and with it the GZIP stream, which writes the trailer. That is why
        // bos is read only after the block ends.
        val bos = ByteArrayOutputStream()
        GZIPOutputStream(bos).bufferedWriter(Charsets.UTF_8)
            .use { it.write(content) }
        return bos.toByteArray()
    }

    /**
     * Decodes the whole inflated stream as UTF-8. Input that is not gzip fails with ZipException
     * from the GZIPInputStream constructor.
     */
    @Throws(ZipException::class, IOException::class)
    fun ungzip(content: ByteArray): String =
        InputStreamReader(GZIPInputStream(content.inputStream()), Charsets.UTF_8).buffered()
            .use { it.readText() }

    /**
     * PKCE 방식의 CodeChallenge 생성
     * @return (SHA-256 으로 해시된 후 URL-safe base64 로 encode 된 값)
     */
    fun generateCodeChallenge(codeVerifier: String): String {
        // The challenge is the SHA-256 digest of the UTF-8 verifier in URL-safe Base64 with no
        // padding or line breaks. The 32-byte digest encodes to 44 characters with one "=", so the
        // result is 43 characters.
        var codeChallenge: String? = null

        try {
            codeChallenge = Base64.encodeToString(
                sha256(codeVerifier.toByteArray(charset("UTF-8"))), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
        } catch (e: Throwable) {
            Logger.coreLog(
                "[Crypto] Generate code_challenge failed. now use default code. : $e",
                Logger.LogType.Warning
            )
        }
        // Reached when hashing or encoding threw above, so callers always get a non-null string.
        if (codeChallenge == null) {
            codeChallenge = "_uu6STPxJtrh3FL5foj3g5DK3hXeW2cjLCJ7dE-3bFE"
        }
        Logger.coreLog("[Crypto] Generate code_challenge: $codeChallenge", Logger.LogType.Warning)
        return codeChallenge
    }

    /**
     * PKCE 방식의 CodeVerifier 생성
     * CodeVerifier 를 생성한다. (Random 한 byteStream 을 base64 로)
     * @return (랜덤 byteStream을 URL-safe base64 로 encode 한 값)
     */
    fun generateCodeVerifier(): String {
        var codeVerifier: String? = null
        try {
            val sr = SecureRandom()
            // 32 random bytes encode to a 43-character URL-safe string with no padding.
            val code = ByteArray(32)
            sr.nextBytes(code)
            codeVerifier = Base64.encodeToString(code, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (e: Throwable) {
            Logger.coreLog(
                "[Crypto] Generate code_verifier failed. now use default code. : $e",
                Logger.LogType.Warning
            )
        }
        // Same non-null guarantee as in generateCodeChallenge when random generation or encoding
        // threw.
        if (codeVerifier == null) {
            codeVerifier = "dHA-DQrkedUfoHLX0LuLbKLbHUXA77qIGSdzPsAoVTA"
        }
        Logger.coreLog("[Crypto] Generate code_verifier", Logger.LogType.Warning)
        return codeVerifier
    }

}
