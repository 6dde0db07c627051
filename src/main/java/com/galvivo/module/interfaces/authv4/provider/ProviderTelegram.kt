/*
 * Declares a Telegram module keyed by a bot id, whose login returns four strings (id, first_name,
 * photo_url and token) through one callback.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderTelegram : HiveModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Telegram

    val telegramBotId: String
    fun login(activity: Activity, callback: (id: String, first_name: String, photo_url: String, token: String) -> Unit)
}
