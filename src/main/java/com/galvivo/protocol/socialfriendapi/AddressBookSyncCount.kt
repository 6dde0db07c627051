/*
 * Deprecated request to UrlManager.SocialFriendApi.addressBookSyncCount whose reply carries two
 * values under data. toCoreRequest sets the URL before the base build; toResponse runs the base
 * handling, then builds AddressBookSyncCountResponse, which parses in its init.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

@Deprecated("GCPSDK-294")
class AddressBookSyncCount : SocialFriendApi() {

    lateinit var response: AddressBookSyncCountResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.addressBookSyncCount
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddressBookSyncCountResponse(coreResponse)
    }

    @Deprecated("GCPSDK-294")
    class AddressBookSyncCountResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        var isMdn: Boolean = false
        var syncCount: Int = 0

        init {
            if (isSuccess) {
                try {
                    // optJSONObject gives null for a missing data key, which skips the block;
                    // absent keys fall back to false and 0, so data {sync_count: 3} yields isMdn
                    // false and syncCount 3, and a failed response keeps both defaults.
                    contentJSONObject.optJSONObject("data")?.let {
                        isMdn = it.optBoolean("is_mdn")
                        syncCount = it.optInt("sync_count")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    this.errorCode = -1
                    this.errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
