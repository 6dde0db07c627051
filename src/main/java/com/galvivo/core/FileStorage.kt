/*
 * Wraps whole-file byte reads, writes, deletes and existence checks so that failures come back as
 * null or false, after an error log, rather than as exceptions. Every method is synchronized on
 * this single object, so calls from different threads run one at a time.
 */
package com.galvivo.core

import java.io.File

object FileStorage {
    @Synchronized
    fun read(sourceFile: File): ByteArray? {
        return try {
            sourceFile.readBytes()
        } catch (e: Exception) {
            Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error)
            null
        }
    }

    @Synchronized
    fun write(targetFile: File, contents: ByteArray): Boolean {
        return try {
            // Replaces any existing contents of the file instead of appending.
            targetFile.writeBytes(contents)
            true
        } catch (e: Exception) {
            Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error)
            false
        }
    }

    @Synchronized
    fun delete(targetFile: File): Boolean {
        return try {
            targetFile.delete()
        } catch (e: Exception) {
            Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error)
            false
        }
    }

    @Synchronized
    fun isExistFile(targetFile: File): Boolean {
        return try {
            // A directory at the path counts as missing, so only a regular file yields true.
            targetFile.exists() && !targetFile.isDirectory
        } catch (e: Exception) {
            false
        }
    }
}
