/*
 * Wraps a permission-view listener so that each callback is logged and then passed on. Before
 * logging, the two skip codes are folded into one code and the two in-progress codes into another.
 * The log line and the wrapped listener both get the same folded result.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

class PermissionViewDataForwarder(private val fApiName: String, private val listener: Permission.PermissionViewDataListener) :
    Permission.PermissionViewDataListener {
    override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {

        var loggingResult = result
        when (result.code)
        {
            // Either skip code is replaced by a new result with 0 and AuthSkipPermissionView, so
            // any message carried by the incoming result is dropped.
            ResultAPI.Code.AuthSkipPermissionView,
            ResultAPI.Code.AuthV4SkipPermissionView
                -> loggingResult = ResultAPI(0, ResultAPI.Code.AuthSkipPermissionView)
            ResultAPI.Code.AuthInProgressRequestPermissionViewData,
            ResultAPI.Code.AuthV4InProgress
                -> loggingResult = ResultAPI(0, ResultAPI.Code.AuthInProgressRequestPermissionViewData)
            else
                ->{}
        }

        LoggerImpl.apiCallbackLog(
            AuthV4.TAG,
            fApiName,
            "$loggingResult${data?.toString() ?: ""}"
        )
        listener.onPermissionViewData(loggingResult, data)
    }
}
