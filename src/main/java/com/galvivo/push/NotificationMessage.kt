/*
 * Handles a tapped push notification as a short-lived activity that never shows its own UI. It
 * reads the intent extras and reports an open when the "open" extra is non-blank. It then records
 * the push, clears the badge and stored notification messages, and either opens a "web" URL in a
 * viewer or launches the named component with the same extras. Every path ends in finish().
 */
package com.galvivo.push

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.data.CachedPushActiveAppData

class NotificationMessage : Activity() {
  private val TAG: String = "NotificationMessage"
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val extras = intent.extras ?: Bundle()

    // Falls back to the application context so the push helpers called below have a context even
    // when core initialization has not run.
    if(!HiveCoreInitializer.isInitContextInitialized) {
      Configuration.context = applicationContext
    }

    extras.getString("open")?.let { open ->
      if (open.isBlank()) {
        return@let
      }

      // A failed open report is only logged; the rest of onCreate proceeds either way.
      PushNetwork.opens(extras) { openResponse ->
        if (openResponse.response.isFailure) {
          LoggerImpl.wL(Push.TAG, "[NotificationMessage::onCreate] <PushNetwork.opens> failed ${openResponse.response}")
          LoggerImpl.wR(Push.TAG, "[NotificationMessage::onCreate] <PushNetwork.opens> failed")
        }
      }
    }

    PushConfig.saveReceivedPush(this, extras)
    PushConfig.clearBadge(this)
    MsgsOfNoticeID.clearAllMsgs(this)
    val activeUrl: String? = extras.getString("active")
    // "web" prefixed values carry a URL after a one-character separator
    if (activeUrl != null && !activeUrl.isBlank() && activeUrl.length > 3
      && activeUrl.subSequence(0, 3) == "web"
    ) {
      // Skips "web" plus the separator, so a value of "web" followed by one character and then a
      // URL yields just the URL.
      val url = activeUrl.substring(4)
      val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      this.startActivityCatching(viewIntent) {
        it.printStackTrace()
      }
    } else {
      // A missing "packageName" defaults to this app, so the launch then depends only on
      // "className".
      val packageName: String? = extras.getString("packageName") ?: application.packageName
      val className: String? = extras.getString("className")
      if (packageName != null && className != null) {
        val componentName = ComponentName(packageName, className)
        if (!isLaunchableComponent(componentName)) {
          LoggerImpl.wL(Push.TAG, "[NotificationMessage::onCreate] component not launchable: $componentName")
          finish()
          return
        }
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setComponent(componentName)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtras(extras)
        // Extras are cached before the launch, so the target can read them even if its intent
        // extras are lost.
        CachedPushActiveAppData.save(extras)
        this.startActivityCatching(intent)
      }
    }
    finish()
  }

  private fun isLaunchableComponent(componentName: ComponentName): Boolean {
    // Components in other packages are not checked here; only activities in this app must be
    // exported, and an unknown class counts as not launchable.
    if (componentName.packageName != packageName) {
      return true
    }
    return try {
      packageManager.getActivityInfo(componentName, 0).exported
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
  }
}
