/*
 * Used as the product-info callback for a restore: a successful product lookup starts restore on
 * the selected market. A failed lookup returns an empty-product-list error through
 * IapV4Impl.onRestoreFinish.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import java.util.ArrayList

class RestoreProductInfoListener(private val listener: IAPV4.IAPV4RestoreListener) : IAPV4.IAPV4ProductInfoListener {
    override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
        // Only the result's success matters here; the product list and balance are ignored.
        if (result.isSuccess) {
            LoggerImpl.w("[HiveIAP] restore internal getProductInfo() success. try restore.")
            (IapV4Impl.markets[IapV4Impl.selectedMarket] as BaseMarketAPI).restore(this@RestoreProductInfoListener.listener)
        } else {
            val messageText = "[HiveIAP] restore product list is empty. plz try getProductInfo() first. : $result"
            LoggerImpl.w(messageText)
            // The same text that was logged becomes the error message given to the restore
            // listener.
            IapV4Impl.onRestoreFinish(ResultAPI(-8, ResultAPI.Code.IAPV4EmptyProductList, messageText), null, listener)
        }
    }
}
