/*
 * Each call returns a new NoticePopupSettleBill, created reflectively, so its no-argument
 * constructor must stay accessible.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.NoticePopupSettleBill

internal object NoticePopupSettleBillRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest =
        NoticePopupSettleBill::class.java.getDeclaredConstructor().newInstance()
}
