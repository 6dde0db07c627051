/*
 * SocialV4 is a static entry point for photo sharing and community pages. Each call logs its
 * arguments, hands off to SocialV4Impl, then logs the return, so results reach the caller only
 * through the listener interfaces below. All three showCommunity overloads end in the same
 * SocialV4Impl call, filling in the view type or url when the caller omits it.
 */
package com.galvivo

import com.galvivo.logger.LoggerImpl
import com.galvivo.socialv4.SocialV4Impl

object SocialV4 {

    /**
     * Simple class name "SocialV4", used as the log tag for every call here.
     */
    @JvmStatic
    val TAG: String = SocialV4::class.java.simpleName

    /**
     * 사진 공유 API
     */
    fun sharePhoto(providerType: ProviderType, listener: SocialV4SharePhotoListener) {
        // The provider is logged by its numeric code, so HUAWEI appears as "13" rather than its
        // name.
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.stringValue, listener))
        SocialV4Impl.sharePhoto(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 공통 커뮤니티 페이지 보여주기 API
     */
    fun showCommunity(providerType: ProviderType, listener: SocialV4ShowCommunityListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.stringValue, listener))
        // Defaults to a FullScreen view with no url.
        SocialV4Impl.showCommunity(providerType, ViewType.FullScreen, null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 공통 커뮤니티 페이지 보여주기 API
     */
    fun showCommunity(providerType: ProviderType, viewType: ViewType, listener: SocialV4ShowCommunityListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, viewType = %s, listener = %s", providerType.stringValue, viewType, listener))
        // The url is passed as null here.
        SocialV4Impl.showCommunity(providerType, viewType, null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 공통 커뮤니티 페이지 보여주기 API
     */
    fun showCommunity(providerType: ProviderType, url: String?, listener: SocialV4ShowCommunityListener) {
        // The url is forwarded but left out of this log line.
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.stringValue, listener))
        SocialV4Impl.showCommunity(providerType, ViewType.FullScreen, url, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 프로바이더 타입
     */
    enum class ProviderType(val value: Int, val description: String) {
        /**
         * Codes are not contiguous: 5 through 12 are not used by any entry.
         */
        HIVE(1, "HIVE"),
        FACEBOOK(2, "FACEBOOK"),
        GOOGLE(3, "GOOGLE"),
        QQ(4, "QQ"),
        HUAWEI(13, "HUAWEI"),
        OPPO(14, "OPPO"),
        VIVO(15, "VIVO"),
        XIAOMI(16, "XIAOMI"),
        GOOGLE_PLAY_GAMES(17, "GOOGLE_PLAY_GAMES");

        /**
         * Computed from value on each read, so GOOGLE_PLAY_GAMES gives "17", not its description.
         */
        val stringValue: String
            get() = value.toString()
    }

    enum class ViewType {
        FullScreen, Frame
    }

    /**
     * SocialV4 사진 공유 결과 수신
     */
    interface SocialV4SharePhotoListener {
        fun onShare(result: ResultAPI)
    }

    /**
     * SocialV4 SNS - 커뮤니티 페이지 보기 결과 수신 Listener
     */
    interface SocialV4ShowCommunityListener {
        fun onShowCommunity(result: ResultAPI)
    }
}
