/*
 * Logs the parse failure and ends setup by clearing the in-progress flag. It then reports an
 * invalid-configuration result to the listener, along with false, an empty string and an empty
 * list.
 */
package com.galvivo.authv4

import android.util.Log

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

/**
 * XML 파일 파징 실패
 */
internal suspend fun AuthV4Impl.parseXmlError(setupListener: AuthV4.AuthV4SetupListener?) {
    Log.e("Hive", "parse error - check configuration xml file")
    // Cleared before notifying the listener, so the flag is already false when the callback runs.
    isInProgressSetup = false
    setupListener?.onAuthV4Setup(
        ResultAPI(
            -1,
            ResultAPI.Code.AuthV4InvalidConfigurationXml,
            "parse error - check configuration xml file"
        ),
        false,
        "",
        arrayListOf()
    )
}
