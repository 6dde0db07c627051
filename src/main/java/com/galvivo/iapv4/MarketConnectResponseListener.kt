/*
 * Collects the connect answers of all store modules started by one marketConnect call and turns
 * them into one result for the caller. Each answer increases a counter, and a successful one adds
 * its market type. When the counter reaches the number of markets in the server response, a
 * summary is posted to the main thread; it sets IapV4Impl.isInitialized and, when exactly one
 * market succeeded, IapV4Impl.selectedMarket. A OneStore sign-in answer is passed to the caller at
 * once.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import java.util.ArrayList

internal class MarketConnectResponseListener(
  private val listener: IAPV4.IAPV4MarketInfoListener,
  private val responseMarketList: ArrayList<IapV4Impl.IAPV4Market>,
  private val handler: Handler
) : IAPV4.IAPV4MarketInfoListener {
  var marketIds = arrayListOf<IAPV4.IAPV4Type>()
  var initializedMarketCount = 0

  @Synchronized
  override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
    LoggerImpl.i("[HiveIAP] onMarketListener: $result, market: $iapV4TypeList")
    initializedMarketCount++
    if (result.isSuccess) {
      iapV4TypeList?.let { marketIds.add(it[0]) }
    }

    if (result.errorCode == -8 && result.code == ResultAPI.Code.IAPV4OneStoreNeedSignIn) {
      LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: need Onestore SignIn")
      listener.onIAPV4MarketInfo(
        ResultAPI(-8, ResultAPI.Code.IAPV4OneStoreNeedSignIn, "[HiveIAP] ResponseMarket need Onestore login"),
        null
      )
      return
    }

    // Example: two markets where one connects and the other reports -13 give a count of 2 with one
    // id, so that market becomes selected even if the stored property named the other.
    if (initializedMarketCount == responseMarketList.size) {
      handler.post {
        val market = arrayListOf<IAPV4.IAPV4Type>()
        when (marketIds.size) {
          0 -> {
            IapV4Impl.isInitialized = false
            LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
            listener.onIAPV4MarketInfo(
              ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] ResponseMarket market initialize error"),
              null
            )
          }
          1 -> {
            IapV4Impl.selectedMarket = marketIds[0].value
            market.add(0, marketIds[0])

            IapV4Impl.isInitialized = true
            LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success, market: ${IapV4Impl.selectedMarket}")
            listener.onIAPV4MarketInfo(ResultAPI(0, ResultAPI.Code.Success, "success"), market)

            IapV4LogSender.doWork()
          }
          else -> {
            for ((i, type) in marketIds.withIndex()) {
              market.add(i, type)
            }
            IapV4Impl.isInitialized = true
            LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success")
            listener.onIAPV4MarketInfo(ResultAPI(0, ResultAPI.Code.Success, "success"), market)

            IapV4LogSender.doWork()
          }
        }
      }
    }
  }
}
