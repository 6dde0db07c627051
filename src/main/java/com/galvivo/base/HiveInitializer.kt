/*
 * Runs at app start through AndroidX App Startup, after the core initializer it depends on. It
 * registers the SDK lifecycle listeners, hands the auth and social modules to the module manager
 * and, if no install referrer is stored yet, fetches one in the background. Each newly stored
 * referrer is written with both "sent" flags reset.
 */
package com.galvivo.base

import android.content.Context
import android.util.Log
import androidx.startup.Initializer
import com.galvivo.HiveActivity
import com.galvivo.HiveSdkLifecycle
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.social.SocialHiveImpl
import com.galvivo.socialv4.SocialV4Impl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HiveInitializer : Initializer<HiveInitializer> {
	private val TAG = HiveInitializer::class.java.simpleName

	override fun create(context: Context): HiveInitializer {
		// Both the activity lifecycle and the standalone lifecycle report to the same
		// HiveSdkLifecycle object.
		HiveActivity.registerHiveActivityLifecycleListeners(HiveSdkLifecycle)
		HiveLifecycle.registerHiveLifecycleListeners(HiveSdkLifecycle)

		HiveModuleManager.discover(AuthImpl)
		HiveModuleManager.discover(AuthV4Impl)
		HiveModuleManager.discover(SocialHiveImpl)
		HiveModuleManager.discover(SocialV4Impl)

		Log.i(TAG, "$TAG " + " initialization successful")

		// A non-blank stored referrer skips the fetch, so the lookup runs only until one has been
		// saved.
		val referrer = Property.INSTANCE.getValue("auth.referrer")

		if (!referrer.isNullOrBlank()) {
			Log.d(TAG, "Already have referrer.")
		} else {
			Log.d(TAG, "No referrer yet. Call playServiceReferrerStart()")
			// The fetch runs on the IO dispatcher, so create() returns without waiting for it.
			CoroutineScope(Dispatchers.IO).launch {
				AnalyticsReferrerSender.playServiceReferrerStart(context) {
					// A null or blank result stores nothing, so the next start tries again.
					if (!it.isNullOrBlank()) {
						Log.d(TAG, "Save referrer.")
						Property.INSTANCE.setValue("auth.referrer", it)

						// referrer 저장했으니 referrer 발송 대상 상태로 전환
						Property.INSTANCE.setValue("auth.is_sent_referrer", "false")
						Property.INSTANCE.setValue("auth.is_sent_referrer_to_third_party", "false")
						// The three values are set in memory first and then persisted together by
						// this single write.
						Property.INSTANCE.writeProperties()
					}
				}
			}
		}

		return this
	}

	/**
	 * Declaring HiveCoreInitializer here makes App Startup run it before create().
	 */
	override fun dependencies(): List<Class<out Initializer<*>>> {
		return listOf(HiveCoreInitializer::class.java)
	}
}
