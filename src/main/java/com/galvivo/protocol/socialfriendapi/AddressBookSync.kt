/*
 * Deprecated request to UrlManager.SocialFriendApi.addressBookSync: jsonBody is seeded at
 * construction, toCoreRequest sets the URL before the base build, and toResponse stores the reply
 * as an AddressBookSyncResponse with no fields of its own.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

@Deprecated("GCPSDK-294")
class AddressBookSync : SocialFriendApi() {

    lateinit var response: AddressBookSyncResponse
        private set

    init {
        // Done in init, so HiveKeys.KEY_address is already in jsonBody whenever toCoreRequest
        // runs.
        jsonBody.put(HiveKeys.KEY_address)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.addressBookSync
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddressBookSyncResponse(coreResponse)
    }

    @Deprecated("GCPSDK-294")
    class AddressBookSyncResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
