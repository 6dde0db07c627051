/*
 * Keeps a string-to-string map for one named file in memory and saves it to disk encrypted with
 * AES-256. The constructor loads and decrypts the file once; after that, get, set, remove and keys
 * work only on the in-memory map. Changes reach disk only when write() serializes the whole map,
 * encrypts it and overwrites the file. Every public member locks on the instance.
 */
package com.galvivo.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.ObjectOutputStream

open class Property(
    val fileName: String,
    pathName: String = HiveCoreInitializer.initContext.filesDir.path + "/hive",
    fixedKey: Boolean = false
) {
    private val parentFile: File = File(pathName)
    private val file = File(parentFile, fileName)
    private var map: MutableMap<String, String> = mutableMapOf()

    private val sId = "78340ad18524p61547"
    /**
     * With fixedKey false the Android id is used, so the key depends on the device; it falls back
     * to the constant when no id is returned. A file written under one id can be read back only
     * under the same id.
     */
    private val id = if (fixedKey) sId else Platform.getAndroidId() ?: sId
    // AES key: first 32 hex characters of the SHA-256 of the id
    private val cryptoKey = Crypto.sha256(id.toByteArray())?.let { with(StringUtil) { it.toHexString() } }?.substring(0, 32)?.toByteArray()
    init {
        try {
            // The directory is created before the file so that createNewFile has a parent to
            // create the file in.
            if (!parentFile.exists()) {
                parentFile.mkdirs()
            }
            // A missing file is created empty, and the throw skips the read; the catch logs it as
            // a warning and map stays empty.
            if (!FileStorage.isExistFile(file)) {
                file.createNewFile()
                throw FileNotFoundException("[$fileName] Property File not Found.")
            }
            val freadBytes = FileStorage.read(file)
            freadBytes?.let {
                val decryptBytes = Crypto.decrypt(Crypto.CryptoType.AES256, cryptoKey, it)
                var decryptMap : MutableMap<String, String>? = null
                // If decryption returns null, or the bytes turn back into an empty map, the empty
                // map from the field initializer is kept.
                decryptBytes?.let {
                    decryptMap = it.toMutableMap<String, String>()?.toMutableMap()
                }
                if (decryptMap?.isNotEmpty() == true) {
                    map = decryptMap!!
                }
            }
        }catch (e: Exception){
            Logger.coreLog("[${fileName}] Property init failed. $e", Logger.LogType.Warning)
        }
    }

    @Synchronized
    fun delete(): Boolean {
        // Clears memory first, so the object keeps working as an empty store even if the file
        // delete fails.
        map.clear()
        val delete = FileStorage.delete(file)
        Logger.coreLog("[${fileName}] Property.delete = $delete", Logger.LogType.Error)
        return delete
    }

    @Synchronized
    operator fun get(key: String): String? {
        val value = map[key]
        Logger.coreLog("[${fileName}] Property.get : $key, $value", Logger.LogType.Debug)
        return value
    }

    fun keys(): Set<String> {
        return synchronized(this) {
            map.keys
        }
    }

    @Synchronized
    fun remove(key: String) {
        map.remove(key)
        Logger.coreLog("[${fileName}] Property.remove : $key", Logger.LogType.Error)
    }

    /**
     * Only changes memory; write() must be called to save it.
     */
    @Synchronized
    operator fun set(key: String, value: String) {
        map[key] = value
        Logger.coreLog("[${fileName}] Property.set : $key, $value", Logger.LogType.Debug)
    }

    @Synchronized
    fun write(): Boolean {

        return try {
            val bos = ByteArrayOutputStream()
            // The whole map is written with Java serialization, and use closes the stream so the
            // bytes are flushed into bos before toByteArray.
            ObjectOutputStream(bos).use { objOut ->
                objOut.writeObject(this.map)
            }
            val bytes = bos.toByteArray()
            val encBytes = Crypto.encrypt(Crypto.CryptoType.AES256, cryptoKey, bytes)
            var ret : Boolean? = null
            encBytes?.let {
                val wret = FileStorage.write(file, it)
                if (!wret) {
                    Logger.coreLog("[${fileName}] Property.write = $wret", Logger.LogType.Error)
                }
                ret = wret
            }
            ret ?: kotlin.run {
                Logger.coreLog("[${fileName}] Property.write failed.", Logger.LogType.Error)
                false
            }
        } catch (e: Exception) {
            Logger.coreLog("[${fileName}] Property.write Exception. $e", Logger.LogType.Error)
            false
        }
    }

    @Synchronized
    operator fun get(key: String, defValue: String): String {
        // Delegates to the one-argument get, so a missing key logs twice and returns defValue; for
        // example get("k", "x") with no "k" returns "x".
        val value = get(key)?:defValue
        Logger.coreLog("[${fileName}] Property.get(def) : $key, $value", Logger.LogType.Debug)
        return value
    }
}
