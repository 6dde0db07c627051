/*
 * Wraps core hashing and AES-128 calls with string conversion, Base64 encoding and key derivation,
 * and adds RSA public-key encryption. The AES methods all funnel into the two ByteArray-key
 * overloads, which derive the key from a hex hash and turn every exception into a logged null.
 * String overloads map that null to an empty string. RSA encryption takes a PEM or bare Base64
 * public key and lets its exceptions reach the caller.
 */
package com.galvivo.base

import android.util.Base64
import com.galvivo.core.Logger
import com.galvivo.core.StringUtil
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object Crypto{
	fun createHash(cryptoHashType: com.galvivo.core.Crypto.HashType, data: ByteArray): String {
		// A null hash from the core becomes an empty string rather than a hex string.
		return com.galvivo.core.Crypto.createHash(cryptoHashType.value, data)?.let { with(StringUtil) { it.toHexString() } }?: ""
	}

	fun decryptAES(cryptoHashType: com.galvivo.core.Crypto.HashType, cryptoKey: String, cipherText: String): String {
		// The cipher text string is Base64 text; its UTF-8 bytes are decoded, decrypted and read
		// back as UTF-8, and any failure yields "".
		return decryptAES(cryptoHashType, cryptoKey, cipherText.toByteArray(Charsets.UTF_8))?.toString(Charsets.UTF_8)?: ""
	}

	fun decryptAES(cryptoHashType: com.galvivo.core.Crypto.HashType, cryptoKey: String, cipherText: ByteArray): ByteArray? {
		return decryptAES(cryptoHashType, cryptoKey.toByteArray(Charsets.UTF_8), cipherText)
	}

	fun encryptAES(cryptoHashType: com.galvivo.core.Crypto.HashType, cryptoKey: String, plainText: String) : String {
		// CRLF is passed as the Base64 flag, so the encoded output follows that flag's line-ending
		// rule.
		return encryptAES(cryptoHashType, cryptoKey, plainText.toByteArray(Charsets.UTF_8), Base64.CRLF)?.toString(Charsets.UTF_8)?: ""
	}

	fun encryptAES(cryptoHashType: com.galvivo.core.Crypto.HashType, cryptoKey: String, plainText: ByteArray, base64Flag: Int) : ByteArray?{
		return encryptAES(cryptoHashType, cryptoKey.toByteArray(Charsets.UTF_8), plainText, base64Flag)
	}

	fun decryptAES(cryptoHashType: com.galvivo.core.Crypto.HashType, cryptoKey: ByteArray, cipherText: ByteArray): ByteArray? {
		return try {
			// The AES key is the first 16 hex characters of the key's hash, which makes 16 ASCII
			// bytes (128 bits). If the hash came back empty, substring throws, and the catch turns
			// that into null.
			val key = createHash(cryptoHashType, cryptoKey).substring(0, 16)
			com.galvivo.core.Crypto.decrypt(com.galvivo.core.Crypto.CryptoType.AES128, key.toByteArray(), with(StringUtil) { cipherText.toBase64Decode(Base64.CRLF) })
		} catch (e: Exception) {
			Logger.e("[Crypto] decryptAES()\ne: ${e.message}")
			null
		}

	}

	fun encryptAES(cryptoHashType: com.galvivo.core.Crypto.HashType, cryptoKey: ByteArray, plainText: ByteArray, base64Flag: Int) : ByteArray? {
		return try {
			val key = createHash(cryptoHashType, cryptoKey).substring(0, 16)
			// Encryption output is Base64-encoded with the caller's flag, and a null cipher result
			// stays null.
			com.galvivo.core.Crypto.encrypt(com.galvivo.core.Crypto.CryptoType.AES128, key.toByteArray(), plainText)?.let { with(StringUtil) { it.toBase64Encode(base64Flag) } }
		} catch (e: Exception) {
			Logger.e("[Crypto] encryptAES()\ne: ${e.message}")
			null
		}
	}

	@Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class,
		BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
	/**
	 * With PKCS#1 padding, the UTF-8 data must fit the key size minus 11 bytes; for example, a
	 * 2048-bit key takes at most 245 bytes. The result is single-line Base64 (NO_WRAP).
	 */
	fun encryptRSA(data: String, key: String) : String {
		val rsaPublicKey = key.toRsaPublicKey()
		val cipher = Cipher.getInstance("RSA/None/PKCS1Padding")
		cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey)

		val encrypted = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
		return Base64.encodeToString(encrypted, Base64.NO_WRAP)
	}

	/**
	 * Strips the PEM header and footer lines and all newlines, leaving only the Base64 body of the
	 * key.
	 */
	fun getOnlyKey(key: String) : String {
		return key
			.replace(Regex("-----BEGIN PUBLIC KEY-----"), "")
			.replace(Regex("-----END PUBLIC KEY-----"), "")
			.replace("\n", "")
			.trim()
	}

	@Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
	fun String.toRsaPublicKey() : PublicKey {
		val keyBytes = Base64.decode(getOnlyKey(this), Base64.DEFAULT)
		val keySpec = X509EncodedKeySpec(keyBytes)

		val keyFactory = KeyFactory.getInstance("RSA")

		return keyFactory.generatePublic(keySpec)!!
	}
}
