package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Single shared state holder: isInitialized, selectedMarket and markets are read here and written
 * by MarketConnectResponseListener.
 */
internal object IapV4Impl {
  // Connects the market first if needed, then requests product info from the selected market
  private suspend fun getProductInfoBody(listener: IAPV4.IAPV4ProductInfoListener, handler: Handler) {
    if (!isInitialized) {
      LoggerImpl.w("[HiveIAP] getProductInfo need market initialize. Try to internal marketConnect.")

      // Suspends until marketConnect reports back; the isActive check keeps a late or repeated
      // callback from resuming an already finished or cancelled wait.
      val marketConnectResult = suspendCancellableCoroutine<ResultAPI> { continuation ->
        marketConnect(object : IAPV4.IAPV4MarketInfoListener {
          override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
            LoggerImpl.d("[HiveIAP] getProductInfo: internal marketConnect result: $result")
            if (continuation.isActive) {
              continuation.resume(result)
            }
          }
        })
      }

      // A failed internal connect ends the request here with -8 IAPV4NeedMarketConnect, delivered
      // on the main thread; the product list is null and the count 0.
      if (marketConnectResult.isFailure) {
        withContext(Dispatchers.Main) {
          listener.onIAPV4ProductInfo(
            ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] getProductInfo need market initialize"),
            null,
            0
          )
        }
        return
      }
    }

    // A selectedMarket of 0 means no market is chosen yet, which happens when several markets
    // connected. The user picks one, and markets[selectedMarket] is only read inside the posted
    // block, after the choice is stored.
    if (selectedMarket == 0) {
      LoggerImpl.d("[HiveIAP] no selected market")
      showMarketSelection(object : IAPV4.IAPV4MarketInfoListener {
        override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
          if (result.isSuccess) {
            handler.post {
              (markets[selectedMarket]!! as BaseMarketAPI).getProductInfo(listener)
            }
          } else {
            LoggerImpl.e("[HiveIAP] getProductInfo showMarketSelection failed")
            handler.post {
              listener.onIAPV4ProductInfo(result, null, 0)
            }
          }
        }
      })
    } else {
      (markets[selectedMarket]!! as BaseMarketAPI).getProductInfo(listener)
    }
  }

  // SUBSCRIPTION
  private suspend fun getSubscriptionProductInfoBody(listener: IAPV4.IAPV4ProductInfoListener, handler: Handler) {
    // Same connect-then-select flow as getProductInfoBody, but it ends in the market's
    // getSubscriptionProductInfo.
    if (!isInitialized) {
      LoggerImpl.w("[HiveIAP] getSubscriptionProductInfo need market initialize. Try to internal marketConnect.")

      val marketConnectResult = suspendCancellableCoroutine<ResultAPI> { continuation ->
        marketConnect(object : IAPV4.IAPV4MarketInfoListener {
          override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
            LoggerImpl.d("[HiveIAP] getSubscriptionProductInfo: internal marketConnect result: $result")
            if (continuation.isActive) {
              continuation.resume(result)
            }
          }
        })
      }

      if (marketConnectResult.isFailure) {
        withContext(Dispatchers.Main) {
          listener.onIAPV4ProductInfo(
            ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] getSubscriptionProductInfo need market initialize"),
            null,
            0
          )
        }
        return
      }
    }

    // As in getProductInfoBody, 0 means several markets connected and none is chosen yet.
    if (selectedMarket == 0) {
      LoggerImpl.d("[HiveIAP] no selected market")
      showMarketSelection(object : IAPV4.IAPV4MarketInfoListener {
        override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
          if (result.isSuccess) {
            handler.post {
              (markets[selectedMarket]!! as BaseMarketAPI).getSubscriptionProductInfo(listener)
            }
          } else {
            LoggerImpl.e("[HiveIAP] getSubscriptionProductInfo showMarketSelection failed")
            handler.post {
              listener.onIAPV4ProductInfo(result, null, 0)
            }
          }
        }
      })
    } else {
      (markets[selectedMarket]!! as BaseMarketAPI).getSubscriptionProductInfo(listener)
    }
  }
}
