/*
 * Declares a VK module whose login hands a VkUser and an error code to a callback.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderVk : HiveModule {
    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Vk
    val vkClientId: String
    fun login(activity: Activity, callback: (vkUser: VkUser, errorCode: String) -> Unit)
    /**
     * A mutable holder whose fields all start empty, so unset fields read as empty strings, not
     * null.
     */
    class VkUser {
        var id: String = ""
        var name: String = ""
        var avatar: String = ""
        var email: String = ""
        var idToken: String = ""

        // Builds one indented line per field under a heading.
        override fun toString(): String {
            return "VK User\n" +
                    "  id: $id\n" +
                    "  name: $name\n" +
                    "  avatar: $avatar\n" +
                    "  email: $email\n" +
                    "  idToken: $idToken\n"
        }
    }
}
