/*
 * Parses a URI string into its scheme, host, path and query, checks each against the accepted
 * values and builds a JSON form. The constructor runs the checks in order; a failed check only
 * overwrites validationResult, so the last failure wins. A parse error sets INVALIDURI and is
 * rethrown. The companion holds one shared map of query parameters that is handed out once and
 * then cleared.
 */
package com.galvivo.userengagement

import android.net.Uri
import com.galvivo.base.Android
import com.galvivo.module.interfaces.HiveUserEngagement
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserEngagementEvent(arg: String) {
    companion object {
        /**
         * Process-wide state shared by every instance and by the protocol extension in the same
         * package.
         */
        private var queryParameters = hashMapOf<String, String>()
        /**
         * Stored parameters are added only for keys the object lacks; for a null object the stored
         * map is left untouched.
         */
        fun appendQueryParameters(jsonObject: JSONObject?): JSONObject? {
            return jsonObject?.apply {
                val queryParametersThenClear = getQueryParametersThenClear()
                queryParametersThenClear.keys.forEach {
                    if (!has(it)) {
                        try {
                            put(it, queryParametersThenClear[it])
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            } ?: kotlin.run {
                null
            }
        }
        fun clearQueryParameters() {
            queryParameters.clear()
        }
        /**
         * Copies, then clears, so each stored parameter is handed out at most once.
         */
        fun getQueryParametersThenClear(): HashMap<String, String> {
            return hashMapOf<String, String>().apply {
                putAll(queryParameters)
                clearQueryParameters()
            }
        }
        fun setQueryParameters(parameters: HashMap<String, String>) {
            // Keeps the caller's map itself, so a later clear also empties that map.
            queryParameters = parameters
        }
    }

    enum class ValidationResult(val value: Int) {
        OK(0),
        FAIL(-1000),
        INVALIDURI(-1001),
        INVALIDSCHEME(-1002),
        INVALIDHOST(-1003),
        INVALIDJSONFORMAT(-1004),
        INVALIDPATH(-1005),
        UNKNOWNERROR(-2000)
    }

    private lateinit var uri: Uri
    private lateinit var queryParameterNames: Set<String>
    var scheme: String? = null
        get() {
            return field
        }
        private set

    var host: String? = null
        get() {
            return field
        }
        private set
    var path: String? = null
        get() {
            return field
        }
        private set
    var query: String? = null
        get() {
            return field
        }
        private set
    private var queryData: String? = null

    @Throws
    private fun toJsonQuery(): JSONObject? {
        return try {
            JSONObject().apply {
                // Each parameter name maps to its first value, so ?a=1&a=2 gives "a": "1".
                queryParameterNames.forEach {
                    put(it, uri.getQueryParameter(it))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            validationResult =
                ValidationResult.INVALIDJSONFORMAT
            null
        }
    }

    private fun validateHost(): Boolean {
        return when (host) {
            "hive", "game" -> {
                true
            }
            else -> {
                validationResult =
                    ValidationResult.INVALIDHOST
                false
            }
        }
    }

    private fun validatePath(): Boolean {
        return when (host) {
            "hive" -> {
                // For the "hive" host the path must resolve to an interwork API; a null path or an
                // unknown one fails.
                path?.let { HiveUserEngagement.InterworkApi.getInterworkApi(it) }?.run {
                    true
                } ?: kotlin.run {
                    validationResult =
                        ValidationResult.INVALIDPATH
                    false
                }
            }
            else -> {
                true
            }
        }
    }

    private fun validateScheme(): Boolean {
        return when (scheme) {
            "push", "interwork", "intent", Android.packageName -> {
                true
            }
            else -> {
                validationResult =
                    ValidationResult.INVALIDSCHEME
                false
            }
        }
    }

    fun getHashMapQuery(): HashMap<String, String> {
        return hashMapOf<String, String>().apply {
            queryParameterNames.forEach {
                put(it, uri.getQueryParameter(it))
            }
        }
    }

    var validationResult =
        ValidationResult.OK
        private set
    var ueJsonData: JSONObject? = JSONObject()

    /**
     * A failed check does not stop construction; with a bad scheme and a bad host,
     * validationResult ends as INVALIDHOST.
     */
    init {
        try {
            uri = Uri.parse(arg)
            scheme = uri.scheme
            validateScheme()

            host = uri.host
            validateHost()

            path = uri.path
            validatePath()

            query = uri.query
            queryParameterNames = uri.queryParameterNames
            // queryData is the value of a query parameter literally named "?".
            queryData = uri.getQueryParameter("?")

            // May be null when building the JSON failed, and then validationResult is
            // INVALIDJSONFORMAT.
            ueJsonData = toJsonWithQueryData()
        } catch (e: Exception) {
            e.printStackTrace()
            validationResult =
                ValidationResult.INVALIDURI
            throw e
        }
    }

    /**
     * Produces {"events":[{"index":0,"event":ueJsonData}]}, or null if building it throws.
     */
    fun toEventsString(): String? {
        val jsonArray = JSONArray()
        try {
            val jsonEventObject = JSONObject()
            jsonEventObject.put("index", 0)
            jsonEventObject.put("event", ueJsonData)
            jsonArray.put(0, jsonEventObject)
            val jsonObject = JSONObject()
            jsonObject.put("events", jsonArray)
            return jsonObject.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    @Throws
    fun toJson(): JSONObject? {
        return try {
            JSONObject().apply {
                put("scheme", scheme)
                put("host", host)
                put("path", path)
                // A null query object from a failed conversion leaves the "query" key out, since
                // putting null removes a key.
                put("query", toJsonQuery())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            validationResult =
                ValidationResult.INVALIDJSONFORMAT
            null
        }
    }

    fun toJsonWithQueryData(): JSONObject? {
        try {
        val json = toJson()
            json?.run {
                put("queryData", queryData)
                // The object from toJson gains a "queryData" key; a null from toJson is reported
                // as INVALIDJSONFORMAT.
                return json
            } ?: kotlin.run {
                validationResult =
                    ValidationResult.INVALIDJSONFORMAT
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            validationResult =
                ValidationResult.INVALIDJSONFORMAT
            return null
        }
    }
}
