/*
 * Hooks the chat module into app startup: when androidx.startup runs this initializer, it hands
 * ChatImpl to HiveModuleManager.discover, only after the core and base initializers listed as
 * dependencies have run.
 */
package com.galvivo.chat

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers ChatImpl as the HiveChat module through androidx.startup.
 */
class ChatInitializer : Initializer<ChatInitializer> {
    override fun create(context: Context): ChatInitializer {
        HiveModuleManager.discover(ChatImpl)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
