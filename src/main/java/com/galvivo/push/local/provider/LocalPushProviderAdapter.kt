/*
 * Routes local-push register and unregister calls through a single swappable provider. The
 * companion holds the active provider, which starts as the Android default object, and each
 * companion method forwards to it. setExternalLocalPushProvider replaces that provider for every
 * later call. The instance methods are empty by default, so a subclass handles only the operations
 * it overrides.
 */
package com.galvivo.push.local.provider

import com.galvivo.Push
import com.galvivo.push.PushImpl
import java.util.ArrayList
import org.json.JSONObject

internal abstract class LocalPushProviderAdapter (providerType: PushImpl.LocalPushType) {

    companion object {
        // Provider that all companion calls are forwarded to; replaceable by an external provider
        private var targetProvider: LocalPushProviderAdapter = LocalPushProviderAndroidDefault

        /**
         * Returns whichever provider is current when read, which can differ from the default once
         * an external one is set.
         */
        val instance get() = targetProvider

        fun setExternalLocalPushProvider(provider: LocalPushProviderAdapter) {
            targetProvider = provider
        }
        fun registerLocalPush(jsonObj: JSONObject) {
            targetProvider.registerLocalPush(jsonObj)
        }

        open fun unregisterAllLocalPush() {
            targetProvider.unregisterAllLocalPush()
        }

        fun unregisterLocalPush(pushID: Int) {
            targetProvider.unregisterLocalPush(pushID)
        }

        /**
         * Takes a non-null list but passes it to the provider method, which also accepts null.
         */
        open fun unregisterLocalPushes(noticeIDs: ArrayList<Int>) {
            targetProvider.unregisterLocalPushes(noticeIDs)
        }

        fun registerLocalPush(
            localPush: Push.LocalPush?,
            listener: Push.LocalPushListener?
        ) {
            targetProvider.registerLocalPush(localPush, listener)
        }

    }
    open fun registerLocalPush(jsonObj: JSONObject) {}

    open fun unregisterAllLocalPush() {}

    open fun unregisterLocalPush(noticeID: Int) {}

    open fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {}

    open fun registerLocalPush(localPush: Push.LocalPush?, listener: Push.LocalPushListener?) {}
}
