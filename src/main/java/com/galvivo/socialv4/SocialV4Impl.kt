/*
 * Routes the public share-photo and community calls to a provider adapter looked up by type, then
 * passes each adapter result to the caller's listener. Sharing is routed only for FACEBOOK and
 * community display only for HIVE. Any other type gets a SocialInvalidParam result at once. When
 * the lookup returns no adapter, the listener gets an error result instead, so every branch either
 * hands the listener on or calls it once itself.
 */
package com.galvivo.socialv4

import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.SocialV4.ProviderType
import com.galvivo.SocialV4.SocialV4SharePhotoListener
import com.galvivo.SocialV4.SocialV4ShowCommunityListener
import com.galvivo.SocialV4.ViewType
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveSocialV4
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter

/**
 * @class public class SocialV4Impl
 * @brief internal implementation class
 */

object SocialV4Impl : HiveSocialV4 {
    /**
     * Both overrides defer to the HiveSocialV4 default implementations and add nothing.
     */
    override fun getHiveModuleName(): String {
        return super.getHiveModuleName()
    }

    override fun getVersionInfo(): Map<String, String> {
        return super.getVersionInfo()
    }

    /**
     * Tag for this object's own log lines; the not-initialized branches log under
     * SocialV4.TAG instead.
     */
    val TAG = SocialV4Impl::class.java.simpleName

    /**
     * 입력한 Social Provider로 사진을 공유합니다.
     *
     * @param[providerType] Social Provider의 type
     */
    fun sharePhoto(
        providerType: ProviderType,
        listener: SocialV4SharePhotoListener
    ) {
        LoggerImpl.i(TAG, "Call sharePhoto(providerType: ${providerType.stringValue}")
        when (providerType) {
            ProviderType.FACEBOOK -> {
                // getInstance reads FACEBOOK from the registration map, so this is null until an
                // adapter of that type has been constructed.
                val facebookProvider = SocialV4ProviderAdapter.getInstance(ProviderType.FACEBOOK)
                if (null != facebookProvider) {
                    // The wrapper only forwards the adapter's ResultAPI, so the caller sees
                    // whatever the adapter reports, as often as it reports it.
                    facebookProvider.sharePhoto(object : SocialV4ProviderAdapter.SharePhotoListener {
                        override fun onShare(result: ResultAPI) {
                            listener.onShare(result)
                        }
                    })
                } else {
                    LoggerImpl.d(SocialV4.TAG, "SocialProvider is not initialized.")
                    // The missing-adapter case still answers the listener, here with
                    // CommonLibraryMissing rather than the SocialProviderNotInitialized that
                    // showCommunity uses.
                    listener.onShare(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Facebook does not exist"))
                }
            }
            else -> {
                LoggerImpl.d(TAG, "sharePhoto() ProviderType(${providerType}) is not supported")
                listener.onShare(ResultAPI(-2, ResultAPI.Code.SocialInvalidParam))
            }
        }
    }

    /**
     * 입력한 Social Provider의 커뮤니티를 표시합니다.
     *
     * @param[providerType] Social Provider의 type
     * @param[viewType] CommunityType
     * @param[url] 커뮤니티 URL
     */
    override fun showCommunity(
        providerType: ProviderType,
        viewType: ViewType,
        url: String?,
        listener: SocialV4ShowCommunityListener
    ) {
        LoggerImpl.i(TAG, "Call showCommunity(providerType: ${providerType.stringValue}, viewType: ${viewType.name})")
        when (providerType) {
            ProviderType.HIVE -> {
                // getInstance returns the HIVE adapter directly instead of reading the map; the
                // null check covers its nullable return type.
                val hiveProvider = SocialV4ProviderAdapter.getInstance(ProviderType.HIVE)
                if (null != hiveProvider) {
                    // url may be null and is passed on unchanged; the base adapter's showCommunity
                    // is empty, so the listener is answered only if the HIVE adapter overrides it.
                    hiveProvider.showCommunity(viewType, url, object: SocialV4ProviderAdapter.ShowCommunityListener {
                        override fun onShowCommunity(result: ResultAPI) {
                            listener.onShowCommunity(result)
                        }
                    })
                } else {
                    LoggerImpl.w(SocialV4.TAG, "SocialProvider is not initialized.")
                    listener.onShowCommunity(ResultAPI(-2, ResultAPI.Code.SocialProviderNotInitialized))
                }
            }
            else -> {
                LoggerImpl.d(TAG, "showCommunity() ProviderType(${providerType}) is not supported")
                listener.onShowCommunity(ResultAPI(-2, ResultAPI.Code.SocialInvalidParam))
            }
        }
    }
}
