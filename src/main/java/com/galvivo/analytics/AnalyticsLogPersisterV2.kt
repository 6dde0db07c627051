/*
 * Keeps analytics logs as JSON objects in an in-memory deque and backs them up to files under
 * logPath in the app's files directory. saveLogFile writes the whole deque to one new file,
 * optionally AES-encrypted, and clears the deque only on success; loadLogFile reads saved files
 * back in name order, appends their entries and deletes each loaded file. getLogTransaction hands
 * batches from the front of the deque to a HiveLogTransaction, which commit drops and rollback
 * returns to the front. Most methods synchronize on the instance.
 */
package com.galvivo.analytics

import android.text.format.Time
import android.util.Log
import com.galvivo.base.Crypto
import com.galvivo.core.Crypto.HashType
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.ui.Resource
import java.io.File
import java.util.Deque
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Analytics logger v2 로그 백업 저장기
 */


class AnalyticsLogPersisterV2(var logPath: String) {
    /**
     * Caps how many saved files one loadLogFile call reads.
     */
    private val LOG_MAX_COUNT = 1000

    var logDeque: Deque<JSONObject> = LinkedList()

    @Volatile private var tickCounter = 0

    /**
     * Open transactions by id; commit removes its entry, rollback does not.
     */
    internal var transactions = HashMap<String, Any>()

    init {
        val context = HiveCoreInitializer.initContext
        val dir = File(context.filesDir, logPath)
        if (!dir.exists()) dir.mkdirs()
        tickCounter = 0
    }

    /**
     * 인자로 넘겨받은 파일패스를 가진 파일을 삭제한다.
     * @param filePath 삭제할 로그파일 패스
     */
    @Synchronized
    fun deleteLogFile(filePath: String): Boolean {
        val context = HiveCoreInitializer.initContext
        if (!Resource.isExistFile(context, filePath)) {
            return false
        }

        val outputFile = File(context.filesDir, filePath)
        return outputFile.delete()
    }

    /**
     * 로그 파일명을 생성한다.
     * 1. 현재 시간을 long 값으로 얻는다.
     * 2. tickCounter 를 증가시키고(99 를 넘으면 0) 시간 뒤에 붙여 파일명으로 쓴다.
     */
    @Synchronized
    fun generateLogFileName(): String {
        val now = Time()
        now.setToNow()
        val mSec = now.toMillis(false)
        // The name is the millisecond time followed by a counter from 0 to 99 with no padding;
        // e.g. 123456 and counter 7 give "1234567". The counter keeps names apart within one
        // millisecond.
        tickCounter++
        if (tickCounter > 99) {
            tickCounter = 0
        }
        return "" + mSec + tickCounter
    }

    @Synchronized
    fun getLogCount(): Int = logDeque.size

    @Synchronized
    fun getLogTransaction(maxLog: Int): HiveLogTransaction {
        val transactionId = generateLogFileName()
        val transaction = HiveLogTransaction(this, transactionId)

        transactions.put(transactionId, transaction)

        val tLogs = LinkedList<JSONObject>()
        // Takes at most the current count, so an empty deque yields a transaction with no logs.
        val size = if (maxLog >= getLogCount()) getLogCount() else maxLog
        for (i in 0 until size) {
            val jsonObj = popLogs() ?: continue
            tLogs.add(jsonObj)
        }

        transaction.setLogDeque(tLogs)

        return transaction
    }

    fun getSavedLogFileList(maxCount: Int): Array<String> {
        val context = HiveCoreInitializer.initContext
        val dir = File(context.filesDir, logPath)

        if (!dir.exists()) return arrayOf()

        val list = dir.list() ?: arrayOf()

        // Sorted as strings, which sets the order in which loadLogFile restores logs.
        list.sort()

        if (list.size > maxCount) {
            return list.copyOfRange(0, maxCount)
        }

        return list
    }

    @Synchronized
    fun loadLogFile(isCrypt: Boolean) {
        Log.w("ANALYTICSLOG"," loadLogFile Called ")
        val logFileList = getSavedLogFileList(LOG_MAX_COUNT)
        for (strFile in logFileList) {
            // logPath is joined to the name with no separator, so it must end with one to point
            // into the directory made in init.
            val filePath = logPath + strFile
            val context = HiveCoreInitializer.initContext
            if (!Resource.isExistFile(context, filePath)) {
                break
            }

            try {
                val outputFile = File(context.filesDir, filePath)
                var data = Resource.readFile(outputFile) ?: return
                var logs = String(data)
                // The AES key is the MD5 hash of the bare file name, as in saveLogFile, so a
                // renamed file cannot be decrypted.
                if (isCrypt) {
                    val algorithm = HashType.MD5
                    logs = Crypto.decryptAES(
                            algorithm,
                            Crypto.createHash(algorithm, strFile.toByteArray()),
                            logs
                    )
                }
                val splitLogs = JSONArray(logs)
                for (i in 0 until splitLogs.length()) {
                    val obj = splitLogs.getJSONObject(i)
                    logDeque.add(obj)
                }
                // Deleted only after every entry is queued; a file that fails to read, decrypt or
                // parse stays on disk.
                this@AnalyticsLogPersisterV2.deleteLogFile(filePath)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    @Synchronized
    fun popLogs(): JSONObject? {
        return try {
            // LinkedList.pop throws on an empty deque, which becomes null here.
            logDeque.pop()
        } catch (ignored: Exception) {
            null
        }
    }

    @Synchronized
    fun pushBackLogs(jsonLogData: JSONObject): Boolean {
        logDeque.addLast(jsonLogData)
        return true
    }

    @Synchronized
    fun pushFrontLogs(jsonLogData: JSONObject): Boolean {
        logDeque.addFirst(jsonLogData)
        return true
    }

    @Synchronized
    fun removeTransaction(transactionId: String) {
        transactions.remove(transactionId)
    }

    @Synchronized
    fun saveLogFile(isCrypt: Boolean): Boolean {
        val fileName = generateLogFileName()
        val context = HiveCoreInitializer.initContext
        val filePath = logPath + fileName

        var isSuccess = false
        try {
            val jsonLogs = JSONArray(logDeque)

            for (i in 0 until jsonLogs.length()) {
                jsonLogs.getJSONObject(i)
            }

            var strData = jsonLogs.toString()

            if (isCrypt) {
                val algorithm = HashType.MD5
                strData = Crypto.encryptAES(algorithm, Crypto.createHash(algorithm, fileName.toByteArray()), strData)
            }

            val outputFile = File(context.filesDir, filePath)
            Resource.writeFile(outputFile, strData)

            isSuccess = true
        } catch (e:Exception) {
            e.printStackTrace()
        }

        // Cleared only after a successful write, so a failed save keeps the logs in memory.
        if (isSuccess) logDeque.clear()

        return isSuccess
    }

    /**
     * Holds a batch popped by getLogTransaction; key is the id registered in transactions.
     */
    inner class HiveLogTransaction(private val mLogPersister:AnalyticsLogPersisterV2, internal var key: String) {
        var logs: Deque<JSONObject> = LinkedList()

        /**
         * Forgets the transaction; its logs are not put back.
         */
        fun commit() {
            mLogPersister.removeTransaction(key)
        }

        /**
         * Each log goes to the front in turn, so a batch [a, b, c] returns ahead of queued logs as
         * c, b, a. The transaction stays registered.
         */
        fun rollback() {
            val it = logs.iterator()
            while (it.hasNext()) {
                mLogPersister.pushFrontLogs(it.next())
            }
        }

        fun setLogDeque(argDeque: Deque<JSONObject>) {
            logs = argDeque
        }
    }
}
