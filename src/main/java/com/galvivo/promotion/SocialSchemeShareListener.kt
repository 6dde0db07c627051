/*
 * Receives a promotion share result and only writes it to the info log; nothing else is done with
 * it.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

class SocialSchemeShareListener : Promotion.PromotionShareListener {
    override fun onPromotionShare(result: ResultAPI) {
        LoggerImpl.i("""[Promotion] handleHiveSocialScheme showUAShare(result: $result)""")
    }
}
