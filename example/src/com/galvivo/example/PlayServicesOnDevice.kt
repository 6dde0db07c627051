/*
 * Makes GoogleApiAvailability report Play services as available under Robolectric, so the
 * library's Google paths run as they would on a phone.
 */
package com.galvivo.example

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's part that Robolectric's device lacks: Google Play services installed and current, as the
 * real GoogleApiAvailability finds them on a phone. Use with
 * `@Config(shadows = [PlayServicesOnDevice::class], instrumentedPackages = ["com.google.android.gms.common"])`.
 * One test class a sandbox: the Google provider (an object) keeps the sign-in module of the sandbox's first
 * test, built with that test's Application, so a later test's sign-in screen would start from a gone
 * Application. A class of its own gets one with another instrumentedPackages list (which keys the sandbox).
 */
@Implements(GoogleApiAvailability::class)
class PlayServicesOnDevice {
    /**
     * Both overloads answer SUCCESS, whatever the context or minimum version asked for.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS
}
