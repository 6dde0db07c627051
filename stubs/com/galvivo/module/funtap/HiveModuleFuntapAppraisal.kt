// Stand-in for the Funtap appraisal module (the module that implements ProviderFuntapAppraisal over Funtap's
// SDK; it ships apart from this code and needs Funtap's service). Login is the device's account picker for
// Funtap accounts (DeviceAccount): the account picked is the Funtap user until logout. Characters saved while
// logged in are kept by user. The app key and the auto-save switch are the funtap provider's appKey and
// autoSaveCharacter in hive_config.xml.
package com.galvivo.module.funtap

import android.app.Activity
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntapAppraisal
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntapAppraisal.LoginResult
import com.galvivo.module.standin.DeviceAccount
import com.galvivo.module.standin.StandInInitializer

class HiveModuleFuntapAppraisal : ProviderFuntapAppraisal {
    private val config get() = ConfigurationImpl.getProviderFromHiveConfig("funtap")
    /** The Funtap user logged in, with the auth of this login. */
    var account: DeviceAccount? = null
        private set

    /** User id -> role id -> area id of the characters saved. */
    private val characters = LinkedHashMap<String, MutableMap<String, String>>()

    override val isLogin: Boolean get() = account != null
    override val autoSaveCharacter: Boolean get() = config.optBoolean("@autoSaveCharacter")
    override val appKey: String get() = config.optString("@appKey")

    override fun login(activity: Activity, callback: (LoginResult, appraisalIdA: String, appraisalIdB: String) -> Unit) =
        DeviceAccount.pick(activity, ACCOUNT_TYPE) { picked ->
            account = picked
            if (picked == null) callback(LoginResult.Cancel, "", "")
            else callback(LoginResult.Success, picked.userId, picked.token)
        }

    override fun logout() {
        account = null
    }

    override fun saveCharacter(activity: Activity, roleId: String, areaId: String) {
        account?.let { characters.getOrPut(it.userId) { LinkedHashMap() }[roleId] = areaId }
    }

    override fun saveCharacterIfAutoSaveEnabled(activity: Activity, roleId: String, areaId: String) {
        if (autoSaveCharacter) saveCharacter(activity, roleId, areaId)
    }

    companion object {
        const val ACCOUNT_TYPE = "vn.funtap.account"
    }
}

class FuntapAppraisalInitializer : StandInInitializer({ HiveModuleFuntapAppraisal() })
