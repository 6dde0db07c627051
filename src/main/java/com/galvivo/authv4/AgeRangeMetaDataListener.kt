/*
 * Resumes a waiting coroutine with whether the metadata JSON marks "is_used" true, treating data
 * that is missing or not valid JSON as false.
 */
package com.galvivo.authv4

import com.galvivo.Configuration
import com.galvivo.ResultAPI
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

class AgeRangeMetaDataListener(
    private val cont: CancellableContinuation<Boolean>
): Configuration.GetMetaDataListener {
    override fun onGetMetaData(result: ResultAPI, data: String) {
        // Checking isActive keeps a second or post-cancellation callback from resuming the
        // continuation again.
        if (cont.isActive) {
            // 파싱에 실패하면 false로 재개
            val isUsed = kotlin.runCatching {
                val json = JSONObject(data)
                json.optBoolean("is_used", false)
            }.getOrDefault(false)
            cont.resumeWith(Result.success(isUsed))
        }
    }
}
