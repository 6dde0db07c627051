/*
 * Checks that a Property file is stored encrypted on disk and can be read back by a fresh
 * instance. The core initializer runs first because it provides the context whose files directory
 * holds the "hive" folder.
 */
package com.galvivo.core

import androidx.startup.AppInitializer
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PropertyTest {

    @Before
    fun startCore() {
        // Runs the core initializer through AndroidX Startup, so HiveCoreInitializer.initContext
        // is set before Property is used.
        AppInitializer.getInstance(RuntimeEnvironment.getApplication())
            .initializeComponent(HiveCoreInitializer::class.java)
    }

    @Test
    fun writtenValueIsReadBackEncryptedFromAnotherInstance() {
        Property("test.dat").apply {
            set("player", "12345-secret")
            // write() persists the values to the file and reports success.
            assert(write())
        }
        val stored = File(HiveCoreInitializer.initContext.filesDir, "hive/test.dat").readBytes()
        // ISO-8859-1 maps each byte to exactly one character, so this scans the raw bytes for the
        // plaintext.
        assertFalse(String(stored, Charsets.ISO_8859_1).contains("12345-secret"))
        // A new instance must load and decrypt the file itself, because it shares no memory with
        // the writer.
        assertEquals("12345-secret", Property("test.dat")["player"])
    }
}
