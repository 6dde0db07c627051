/*
 * Used as the product-info callback for a subscription restore: a successful product lookup starts
 * restoreSubscription on the selected market with the caller's listener. On failure, an
 * empty-product-list error goes to IapV4Impl.onRestoreFinish.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import java.util.ArrayList

class RestoreSubscriptionProductInfoListener(private val listener: IAPV4.IAPV4RestoreListener) : IAPV4.IAPV4ProductInfoListener {
    override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
        // Only the lookup's success decides the branch; the returned products and balance go
        // unused.
        if (result.isSuccess) {
            LoggerImpl.w("[HiveIAP] restoreSubscription internal getProductInfo() success. try restore.")
            (IapV4Impl.markets[IapV4Impl.selectedMarket] as BaseMarketAPI).restoreSubscription(this@RestoreSubscriptionProductInfoListener.listener)
        } else {
            // The logged text names restoreSubscription, while the message built on the next line
            // and returned to the listener uses the restore wording.
            LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. plz try getProductInfo() first. : $result")
            val messageText = "[HiveIAP] restore product list is empty. plz try getProductInfo() first. : $result"
            IapV4Impl.onRestoreFinish(ResultAPI(-8, ResultAPI.Code.IAPV4EmptyProductList, messageText), null, listener)
        }
    }
}
