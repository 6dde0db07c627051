/*
 * Wraps a ResultAPI in an exception whose message comes from that result, with constructors that
 * build the result from a code plus a message or cause.
 */
package com.galvivo.iapv4

import com.galvivo.ResultAPI

class IapException @JvmOverloads constructor(
    result: ResultAPI,
    e: Exception? = null
) : Exception(result.message, e) {

    /**
     * Replacing this later within the module leaves the exception message unchanged.
     */
    var iapResult: ResultAPI = result
        internal set

    constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String) : this(
        ResultAPI(resultCode, code, resultMsg)
    )

    constructor(resultCode: Int, code: ResultAPI.Code, e: Exception) : this(
        ResultAPI(resultCode, code, e.toString()), e
    )

    constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String, e: Exception) : this(
        ResultAPI(resultCode, code, resultMsg),
        e
    )
}
