/*
 * Tests sharing, runtime permission requests and launch parameters through PlatformHelper from a
 * signed-in game's host activity. The share helper fills a PlatformShare, and the started chooser
 * intent is read back from Robolectric's record of started activities. Results are fed back by
 * calling the host's result and permission callbacks directly, in place of the system.
 */
package com.galvivo.platformhelper

import com.galvivo.Game
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Share, runtime permissions and launch parameters, from a signed-in game's host activity. */
@RunWith(StartupRobolectricTestRunner::class)
class PlatformHelperTest : Game() {

    /**
     * Null means the listener has not been called; true and false are the two answers the tests
     * look for.
     */
    private var shared: Boolean? = null
    private val shareListener = object : PlatformHelper.PlatformHelperListener {
        override fun onShare(isSuccess: Boolean?) { shared = isSuccess }
    }

    /**
     * The vararg becomes the share's media array; with no media given, the array is empty.
     */
    private fun share(type: Int, text: String, vararg media: String) = PlatformShare().also {
        it.shareType = type
        it.text = text
        it.media = arrayOf(*media)
    }

    @Test
    fun textShareOpensTheChooserAndItsResultReachesTheListener() {
        PlatformHelper.share(share(PlatformShare.SHARE_TEXT, "come play"), shareListener)
        val chooser = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // The chooser carries the actual send intent in its EXTRA_INTENT extra.
        val send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "come play", "Share"),
            listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_SUBJECT)))

        // A cancelled chooser still reports the share as successful.
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertEquals(true, shared)
    }

    @Test
    fun mediaShareSendsTheStreamsAndNoMediaIsRefused() {
        PlatformHelper.share(share(PlatformShare.SHARE_MEDIA, "shot", "content://pics/1.png", "content://pics/2.png"), shareListener)
        val send = shadowOf(host).nextStartedActivityForResult.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(listOf(Uri.parse("content://pics/1.png"), Uri.parse("content://pics/2.png")),
            send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))

        // A media share with no media starts no chooser and answers false at once.
        PlatformHelper.share(share(PlatformShare.SHARE_MEDIA, "nothing"), shareListener)
        assertEquals(false, shared)
        assertNull(shadowOf(host).nextStartedActivityForResult)
    }

    @Test
    fun permissionsAreRequestedAndAnsweredGrantedAndDenied() {
        val answers = ArrayList<Triple<ResultAPI, List<String>, List<String>>>()
        val listener = object : PlatformHelper.RequestUserPermissionsListener {
            override fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>) { answers += Triple(result, granted, denied) }
        }
        val asked = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        PlatformHelper.requestUserPermissions(asked.toList(), listener)
        val request = shadowOf(host).lastRequestedPermission
        assertEquals(asked.toList(), request.requestedPermissions.toList())

        // Both results use the same request code; only the first may produce an answer, so exactly
        // one entry is expected below.
        host.onRequestPermissionsResult(request.requestCode, asked, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        host.onRequestPermissionsResult(request.requestCode, asked, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // The granted and denied lists follow the grant results index by index: CAMERA is granted
        // and RECORD_AUDIO is denied.
        assertEquals(listOf(Triple(ResultAPI.Code.Success, listOf(Manifest.permission.CAMERA), listOf(Manifest.permission.RECORD_AUDIO))),
            answers.map { Triple(it.first.code, it.second, it.third) })

        // An empty request gets its own error code, read from the latest answer.
        PlatformHelper.requestUserPermissions(emptyList(), listener)
        assertEquals(ResultAPI.Code.PlatformHelperEmptyPermissions, answers.last().first.code)
    }

    @Test
    fun launchParametersAreNotSupported() {
        val (result, parameters) = TestHost.await<Pair<ResultAPI, String>> { done ->
            PlatformHelper.getLaunchParameters(object : PlatformHelper.PlatformHelperParametersListener {
                override fun onParameters(result: ResultAPI, parameters: String) = done(result to parameters)
            })
        }
        // Launch parameters are not supported, and the call answers with an empty string.
        assertEquals(ResultAPI.Code.CommonNotSupported to "", result.code to parameters)
    }
}
