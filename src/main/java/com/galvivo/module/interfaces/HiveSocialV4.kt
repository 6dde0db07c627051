/*
 * Exposes only the community screen of SocialV4; provider type, view type and listener are
 * required, while the url may be null.
 */
package com.galvivo.module.interfaces

import com.galvivo.SocialV4
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The part of SocialV4 that other modules reach through HiveModuleManager
 *
 * [SocialV4]
 */
interface HiveSocialV4 : HiveModule {

    fun showCommunity(
        providerType: SocialV4.ProviderType,
        viewType: SocialV4.ViewType,
        url: String?,
        listener: SocialV4.SocialV4ShowCommunityListener
    )

    override fun getHiveModuleName(): String = HiveModuleName.SocialV4
}
