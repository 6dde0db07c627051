/*
 * Implements the GoogleInAppReview module: it reports version strings for itself and for the
 * bundled Play review library, and starts Google Play's in-app review flow. launchReviewFlow first
 * checks Play services, then finds out which review library is on the classpath by looking up
 * classes by name. On the UI thread it sends the call either to a path that uses the review API
 * directly or to a reflection path that reaches the older task and listener types through a
 * dynamic proxy. Both paths ask for a ReviewInfo asynchronously and launch the review only if that
 * request succeeded. Apart from TAG, no state is kept between calls.
 */
package com.galvivo.promotion.google.inappreview

import android.app.Activity
import android.content.Context
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import java.lang.reflect.Proxy
import java.util.Properties

class InAppReview : GoogleInAppReview {
    val TAG: String = "GoogleInAppReview"

    private enum class VERSION {
        LATEST, LEGACY, NONE
    }

    /**
     * The module entry always holds the fixed version string. The library version is read from
     * "review.properties" through the class loader of HiveActivity.recentActivity. If any step of
     * that read throws, runCatching swallows it and the map is returned with only the module
     * entry.
     */
    override fun getVersionInfo(): Map<String, String> {
        val map: MutableMap<String, String> = HashMap()
        map[ModuleCheckName.hive_Promotion_Google_Inappreview] = "26.4.0"
        runCatching {
            val properties = Properties()
            properties.load(HiveActivity.recentActivity.classLoader.getResourceAsStream("review.properties"))
            map[ModuleCheckName.google_Play_Review] = properties.getProperty("version")
        }
        return map
    }

    /**
     * A class counts as present if Class.forName loads it; any Exception, such as
     * ClassNotFoundException, gives false instead of propagating.
     */
    private fun findClassForName(classPath: String): Boolean {
        return try {
            Class.forName(classPath)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * If ReviewManagerFactory is absent, the result is NONE. If it is present, the presence of the
     * old com.google.android.play.core.tasks.Task class picks LEGACY. For example, factory present
     * and Task missing gives LATEST.
     */
    private fun getIncludedLibraryVersion(): VERSION {
        if (!findClassForName("com.google.android.play.core.review.ReviewManagerFactory")) {
            return VERSION.NONE
        }
        return if (findClassForName("com.google.android.play.core.tasks.Task")) {
            VERSION.LEGACY
        } else {
            VERSION.LATEST
        }
    }

    /**
     * Calls the review API directly. Only exceptions thrown while creating the manager or
     * registering the listener are caught here. The launched flow's own outcome is not observed.
     */
    @MainThread
    private fun reviewUsingLatestLibrary(activity: Activity) {
        try {

            val reviewManager = ReviewManagerFactory.create(activity)
            val request = reviewManager.requestReviewFlow()

            // The listener runs once the ReviewInfo request finishes. Launching needs the same
            // activity and the same manager instance that made the request.
            request.addOnCompleteListener { task ->
                LoggerImpl.d(TAG, "[reviewUsingLatestLibrary] isSuccessful : ${task.isSuccessful}")
                if (task.isSuccessful) {
                    // We can get the ReviewInfo object
                    val reviewInfo = task.result

                    // Launch Review Flow;
                    reviewManager.launchReviewFlow(activity, reviewInfo)

                } else {
                    // There was some problem, continue regardless of the result.
                    LoggerImpl.w(TAG, "[reviewUsingLatestLibrary] reviewInfo failed : $task")
                }
            }

        } catch (ex: java.lang.Exception) {
            LoggerImpl.w(TAG, "[reviewUsingLatestLibrary] exception: $ex")
        }
    }

    /**
     * Every review call here goes through reflection and class names, so the code has no static
     * link to the legacy Task or OnCompleteListener types. Exceptions during setup, such as a
     * missing class or method, are caught and logged.
     */
    @MainThread
    private fun reviewUsingLegacyLibrary(activity: Activity) {
        try {
            // Create ReviewManagerFactory instance by java reflection
            val reviewManagerFactoryClass = ReviewManagerFactory::class.java
            // create is static on the factory, so it is invoked with a null receiver.
            val createMethod = reviewManagerFactoryClass.getDeclaredMethod("create", Context::class.java)
            val reviewManager = createMethod.invoke(null, activity)

            // Request review flow by java reflection
            val requestReviewFlowMethod = reviewManager.javaClass.getDeclaredMethod("requestReviewFlow")
            val request = requestReviewFlowMethod.invoke(reviewManager)

            // Load OnCompleteListener class with Legacy version library.
            val onCompleteListenerName = "com.google.android.play.core.tasks.OnCompleteListener"
            // Throws ClassNotFoundException when the legacy listener type is absent. The catch
            // below handles it.
            val onCompleteListenerClass: Class<*> = Class.forName(onCompleteListenerName)

            // Register OnCompleteListener by java reflection
            val proxyInstance = Proxy.newProxyInstance(
                InAppReview::class.java.classLoader,
                arrayOf(onCompleteListenerClass)
            ) { proxy, method, args ->
                if (method.name == "onComplete") {
                    // args[0] is the completed legacy Task passed to onComplete.
                    val taskClassName = "com.google.android.play.core.tasks.Task"
                    val taskClass = Class.forName(taskClassName)
                    val isSuccessMethod = taskClass.getDeclaredMethod("isSuccessful")
                    val isSuccess = isSuccessMethod.invoke(args[0])
                    // Going through toString and parseBoolean turns a null return into false, and
                    // only the string "true" into true.
                    val isSuccessful = java.lang.Boolean.parseBoolean(isSuccess?.toString())
                    LoggerImpl.d(TAG, "[reviewUsingLegacyLibrary] isSuccessful : $isSuccessful")
                    if (isSuccessful) {
                        val taskClassName = "com.google.android.play.core.tasks.Task"
                        val taskClass = Class.forName(taskClassName)
                        val getResultMethod = taskClass.getDeclaredMethod("getResult")
                        val reviewInfo = getResultMethod.invoke(args[0])

                        // getDeclaredMethod only sees methods declared on the manager's exact
                        // runtime class, with exactly these parameter types.
                        val launchReviewFlowMethod = reviewManager.javaClass
                            .getDeclaredMethod("launchReviewFlow", Activity::class.java, ReviewInfo::class.java)
                        launchReviewFlowMethod.invoke(reviewManager, activity, reviewInfo)
                    }
                }
                // onComplete returns void, so null is returned.
                return@newProxyInstance null
            }
            // The listener is attached with the legacy listener interface as the parameter type,
            // so the proxy's interface must match it.
            val onCompleteMethod = request.javaClass.getDeclaredMethod("addOnCompleteListener", onCompleteListenerClass)
            onCompleteMethod.invoke(request, proxyInstance)
        } catch (ex: java.lang.Exception) {
            LoggerImpl.w(TAG, "[reviewUsingLegacyLibrary] exception: $ex")
        }
    }

    /**
     * Safe to call from any thread. The Play services check and the library probe run on the
     * caller's thread, and only the review work moves to the UI thread. If Play services are
     * unavailable, the method returns before touching the review library.
     */
    @AnyThread
    override fun launchReviewFlow(activity: Activity) {
        if (!Android.isGooglePlayServicesAvailable(activity, false)) {
            LoggerImpl.i(TAG, "[review] GooglePlayServices is not available")
            return
        }
        val version = getIncludedLibraryVersion()
        LoggerImpl.i(TAG, "[review] getIncludedLibraryVersion() = ${version.name}")
        // runOnUiThread runs the block at once when already on the UI thread, and otherwise posts
        // it.
        activity.runOnUiThread {
            when (version) {
                VERSION.LATEST -> reviewUsingLatestLibrary(activity)
                VERSION.LEGACY -> reviewUsingLegacyLibrary(activity)
                // With no review library present, nothing is shown; the case is only logged.
                VERSION.NONE -> LoggerImpl.i("[review] in-app review library is not included.")
            }
        }
    }


}
