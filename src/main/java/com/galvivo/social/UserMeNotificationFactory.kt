/*
 * Builds a new UserMeNotification request through its no-argument constructor, by reflection, each
 * time this object is invoked as a supplier.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.UserMeNotification

object UserMeNotificationFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return UserMeNotification::class.java.getDeclaredConstructor().newInstance()
    }
}
