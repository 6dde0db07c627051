/*
 * Routes deep links and push actions that reach an activity into UserEngagement.processUri, and
 * ties engagement readiness to sign-in and sign-out. Constructing the object registers it with
 * both HiveLifecycle and HiveActivity, so the callbacks below start arriving straight away.
 * onNewIntent and onResume check the intent's data URI first and then its "action" extra. onResume
 * also falls back to the cached push data. Once a source is processed successfully it is cleared,
 * so a later resume does not handle it again. Directlink URIs, whose scheme ends in ".directlink",
 * are unwrapped first: the URI that gets processed is the "scheme" field of the URL-encoded JSON
 * held in the "payload" query parameter.
 */
package com.galvivo.userengagement

import android.app.Activity
import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.push.data.CachedPushActiveAppData
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

class UserEngagementLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {
    init {
        // Registering in init means creating an instance is enough to hook it up, so callers need
        // not keep a reference.
        HiveLifecycle.registerHiveLifecycleListeners(this)
        HiveActivity.registerHiveActivityLifecycleListeners(this)
    }

    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        // Pending events are handled before readiness is set, including in standalone mode.
        UserEngagement.handleEvents()

        // In standalone mode a no-op listener is installed and readiness is switched on at once;
        // otherwise readiness is left to the caller through setEngagementReady.
        if (HiveLifecycle.isStandAlone) {
            UserEngagement.engagementListener = object : HiveUserEngagement.UserEngagementListener {
                override fun onEngagement(
                    result: ResultAPI,
                    eventType: HiveUserEngagement.EventType,
                    eventState: HiveUserEngagement.EventState,
                    param: JSONObject?
                ) {
                    // No-op listener; events are ignored here.
                }
            }
            UserEngagement.setEngagementReady(true)
        }
    }

    override fun onSignOut() {
        UserEngagement.setEngagementReady(false)
    }

    override fun onProcessUri(uri: String) {
        UserEngagement.processUri(uri)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        // The data URI takes precedence, and only one source is handled per call: the "action"
        // extra is read only when there is no data string.
        if (intent?.dataString != null) {
            LoggerImpl.dL("[UserEngagement] onNewIntent::intent.getDataString : " + intent.dataString)
            LoggerImpl.dR("[UserEngagement] onNewIntent::intent.getDataString")

            intent.dataString?.let { data ->
                if (isValidDirectlinkScheme(data)) {
                    LoggerImpl.dL(
                        "[UserEngagement] onNewIntent, Directlink scheme data = ${getDirectlinkPayloadScheme(data)}"
                    )
                    // If the payload cannot be read, getDirectlinkPayloadScheme returns "" and
                    // that empty string is what gets passed to processUri.
                    if (UserEngagement.processUri(getDirectlinkPayloadScheme(data))) {
                        // The data is cleared only on success, so a handled link is not processed
                        // again if the same intent is read later.
                        intent.data = null
                    }
                } else {
                    LoggerImpl.dL("UserEngagementLifecycle onNewIntent, processUri data = $data")
                    if (UserEngagement.processUri(data)) {
                        intent.data = null
                    }
                }
            }
        } else {
            if (intent?.getStringExtra("action") != null) {
                LoggerImpl.dL("UserEngagementLifecycle onNewIntent, intent action = ${intent.getStringExtra("action")}")
                LoggerImpl.dL("[UserEngagement] onNewIntent::intent.getStringExtra(\"action\") : " + intent.getStringExtra("action"))
                LoggerImpl.dR("[UserEngagement] onNewIntent::intent.getStringExtra(\"action\")")
                intent.getStringExtra("action")?.let { action ->
                    if (UserEngagement.processUri(action)) {
                        intent.removeExtra("action")
                        // The cached push data is cleared along with the extra, because otherwise
                        // onResume's fallback would replay the same action.
                        CachedPushActiveAppData.clear()
                    }
                }
            } else {
                LoggerImpl.d("[UserEngagement] onNewIntent::intent has no value")
            }
        }
    }

    /**
     * Uses the same source order as onNewIntent, reading the activity's current intent, and adds a
     * third source: the cached push data.
     */
    override fun onResume(activity: Activity) {
        val intent = activity.intent
        if (intent?.dataString != null) {
            LoggerImpl.dL("[UserEngagement] onResume::intent.getDataString : " + intent.dataString)
            LoggerImpl.dR("[UserEngagement] onResume::intent.getDataString")


            intent.dataString?.let { data ->
                if (isValidDirectlinkScheme(data)) {
                    LoggerImpl.dL(
                        "UserEngagementLifecycle onResume, Directlink scheme data = ${getDirectlinkPayloadScheme(data)}"
                    )
                    if (UserEngagement.processUri(getDirectlinkPayloadScheme(data))) {
                        intent.data = null
                    }
                } else {
                    LoggerImpl.dL("UserEngagementLifecycle onResume, processUri data = $data")
                    if (UserEngagement.processUri(data)) {
                        intent.data = null
                    }
                }
            }
        } else if (intent?.getStringExtra("action") != null) {
            LoggerImpl.dL("UserEngagementLifecycle onResume, intent action = ${intent.getStringExtra("action")}")
            LoggerImpl.dL("[UserEngagement] onResume::intent.getStringExtra(\"action\") :" + intent.getStringExtra("action"))
            LoggerImpl.dR("[UserEngagement] onResume::intent.getStringExtra(\"action\") :")

            intent.getStringExtra("action")?.let { action ->
                if (UserEngagement.processUri(action)) {
                    intent.removeExtra("action")
                    CachedPushActiveAppData.clear()
                }
            }
        } else {
            // The cached push action is used only when the intent carries neither a data string
            // nor an "action" extra.
            if (CachedPushActiveAppData.getString("action") != null) {
                val action = CachedPushActiveAppData.getString("action") ?: ""
                LoggerImpl.dL("[UserEngagement] onResume::CachedPushActiveAppData.getData(\"action\") :$action")
                LoggerImpl.dR("[UserEngagement] onResume::CachedPushActiveAppData.getData(\"action\") :")
                if (UserEngagement.processUri(action)) {
                    // The cache is cleared only when processing succeeds, so a failed action is
                    // tried again on the next resume.
                    CachedPushActiveAppData.clear()
                }
            } else {
                LoggerImpl.d("[UserEngagement] onResume::intent has no value")
            }
        }
    }

    /**
     * Returns "" in several cases: when there is no query, when no parameter starts with
     * "payload=", when decoding or JSON parsing throws, or when "scheme" is missing, since
     * getString throws and the exception is swallowed. The first payload parameter found wins.
     */
    private fun getDirectlinkPayloadScheme(url: String): String {
        try {
            val uri = URI(url)
            // rawQuery keeps the percent-encoding, so an encoded "&" inside the payload does not
            // split it; the value is decoded only after splitting.
            val query = uri.rawQuery ?: return ""
            for (param in query.split("&")) {
                if (param.startsWith("payload=")) {
                    val payloadJson = param.removePrefix("payload=")
                    val payloadDecoded = URLDecoder.decode(payloadJson, "UTF-8")
                    val payload = JSONObject(payloadDecoded)
                    return payload.getString("scheme")
                }
            }
        } catch (_: Exception) {
        }
        return ""
    }

    private fun isValidDirectlinkScheme(url: String): Boolean {
        try {
            val scheme = URI(url).scheme ?: return false
            return scheme.endsWith(".directlink")
        } catch (_: Exception) {
        }
        return false
    }
}
