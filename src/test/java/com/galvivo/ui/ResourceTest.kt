/*
 * Looks resources up by name through Resource and checks that they match the ids in the code's R
 * classes. It covers layouts, styles, views in an inflated layout, a raw file and a
 * declare-styleable array. A name with no resource gives 0.
 */
package com.galvivo.ui

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.galvivo.ui.view.HiveAnimationButton
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceTest {

    @Test
    fun resourcesAreFoundByNameWithTheIdsOfTheCheckedInR() {
        val context = RuntimeEnvironment.getApplication()
        // Names resolve in the manifest's package to the ids that the code's R classes hold.
        val layout = Resource.getLayoutId(context, "hive_default_popup")
        assertEquals(R.layout.hive_default_popup, layout)
        assertEquals(R.style.Theme_Hive_AppCompat_Translucent, Resource.getStyleId(context, "Theme.Hive.AppCompat.Translucent"))
        // An unknown name gives 0, not an exception, so callers must check for 0.
        assertEquals(0, Resource.getLayoutId(context, "no_such_layout"))

        // The layout inflates, and its views are found by name.
        val popup = LayoutInflater.from(ContextThemeWrapper(context, R.style.HiveTheme)).inflate(layout, null)
        val close = popup.findViewById<HiveAnimationButton>(Resource.getViewId(context, "hive_default_popup_dialog_close"))
        assertEquals(R.id.hive_default_popup_dialog_close, close.id)

        // The error page the web views load, and a styleable read by reflection.
        assertTrue(Resource.readFile(Resource.openRawResource(context, "hive_error_embed"))!!.contains("Android.retry"))
        // The styleable array is looked up by name and must equal R's array entry for entry.
        assertArrayEquals(R.styleable.ShadowLayout, Resource.getResourceDeclareStyleableIntArray(context, "ShadowLayout"))
    }
}
