/*
 * Makes the package manager report a set of requested permissions, then asks for the permission
 * notice through both Permission and AuthV4. Only the dangerous permissions must appear, grouped
 * by category. getPermissionViewData builds the notice for a given language, and must leave the
 * locale of the game's screen as it was.
 */
@file:Suppress("DEPRECATION")

package com.galvivo.authv4

import com.galvivo.Game
import android.Manifest
import android.content.pm.PermissionInfo
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The notice describing the permissions a game asks for (Permission, AuthV4, Configuration). */
@RunWith(StartupRobolectricTestRunner::class)
class PermissionViewTest : Game() {

    /** The game's manifest asks for [permissions]; the dangerous ones are not granted yet. */
    private fun gameAsksFor(vararg permissions: String) {
        val app = RuntimeEnvironment.getApplication()
        val packages = shadowOf(app.packageManager)
        // Replaces the requested permissions in the app's own package info held by the shadow
        // package manager.
        packages.getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf(*permissions)
        // Declares CAMERA dangerous in the camera group so the notice can classify it; INTERNET
        // gets no such entry.
        packages.addPermissionInfo(PermissionInfo().apply {
            name = Manifest.permission.CAMERA
            group = Manifest.permission_group.CAMERA
            protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
        })
    }

    /**
     * viaAuthV4 picks AuthV4.requestPermissionViewData over Permission's. Both take the same
     * listener, so one helper checks both.
     */
    private fun request(viaAuthV4: Boolean): Pair<ResultAPI, Permission.PermissionViewData?> = answer { done ->
        val listener = object : Permission.PermissionViewDataListener {
            override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) = done(result to data)
        }
        if (viaAuthV4) AuthV4.requestPermissionViewData(listener) else Permission.requestPermissionViewData(listener)
    }

    @Test
    fun requestPermissionViewDataDescribesTheDangerousPermissionsTheGameAsksFor() {
        gameAsksFor(Manifest.permission.INTERNET, Manifest.permission.CAMERA)
        for (viaAuthV4 in listOf(false, true)) {
            val (result, data) = request(viaAuthV4)
            assertTrue("requestPermissionViewData: $result", result.isSuccess)
            // INTERNET is dropped and CAMERA comes back as the one Camera category, through both
            // entry points.
            assertEquals(listOf(Permission.PermissionCategory.Camera), data!!.permissions.map { it.permissionCategory })
            // single() also fails if more than one permission is listed.
            assertTrue(data.contents.isNotBlank() && data.permissions.single().title.isNotBlank())
        }
    }

    @Test
    fun requestPermissionViewDataIsSkippedWhenTheGameAsksForNoDangerousPermission() {
        gameAsksFor(Manifest.permission.INTERNET)
        // With no dangerous permission requested, both entry points answer
        // AuthV4SkipPermissionView.
        assertEquals(ResultAPI.Code.AuthV4SkipPermissionView, request(viaAuthV4 = false).first.code)
        assertEquals(ResultAPI.Code.AuthV4SkipPermissionView, request(viaAuthV4 = true).first.code)
    }

    @Test
    fun getPermissionViewDataDescribesEveryPermissionGroupInTheLanguageAskedFor() {
        // Asked directly with a language, the notice describes the permission groups regardless of
        // what the manifest requests, and each has a title and text.
        val data = Configuration.getPermissionViewData(Configuration.HiveLanguage.LanguageEN)!!
        assertTrue(data.contents.isNotBlank())
        assertTrue(Permission.PermissionCategory.Camera in data.permissions.map { it.permissionCategory })
        assertTrue(data.permissions.all { it.title.isNotBlank() && it.contents.isNotBlank() })

        // another language for the text only: the game's screen keeps its own
        val screen = HiveActivity.recentActivity
        // The recent activity's locale is read before and after a Korean request, and equality
        // shows only the notice text changes.
        val before = screen.resources.configuration.locales[0]
        Configuration.getPermissionViewData(Configuration.HiveLanguage.LanguageKO)
        assertEquals(before, screen.resources.configuration.locales[0])
    }
}
