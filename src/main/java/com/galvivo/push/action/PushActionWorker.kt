/*
 * Runs the GET request queued by PushActionReceiver. It reads actionUrl from the input data, calls
 * Network.sync and maps the response to success or failure with no retry. A missing or empty URL
 * fails at once.
 */
package com.galvivo.push.action

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.galvivo.core.Network
import com.galvivo.core.Request

class PushActionWorker(
    context: Context,
    workerParams: WorkerParameters,
) : Worker(context, workerParams) {

    override fun doWork(): ListenableWorker.Result {
        val actionUrl = inputData.getString("actionUrl")
        if (actionUrl.isNullOrEmpty()) return ListenableWorker.Result.failure()

        val request = Request(actionUrl, Request.MethodType.GET)
        val response = Network.sync(request)

        return if (response.isSuccess) ListenableWorker.Result.success() else ListenableWorker.Result.failure()
    }
}
