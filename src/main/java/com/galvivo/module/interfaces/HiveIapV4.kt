package com.galvivo.module.interfaces

import com.galvivo.IAPV4
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import java.util.ArrayList

/**
 * Interface with empty method bodies of IAPV4
 *
 * [IAPV4]
 */
internal interface HiveIapV4 : HiveModule{

    /**
     * 사용자 계정에 할당된 UUID 값을 반환한다.<br>
     * 딜레이 없이 즉시 반환한다.
     *
     * @return  텍스트 타입의 UUID 값을 반환한다.<br>
     * 아무런 값이 없는 경우는 공백을 반환한다.
     */
    fun getAccountUuid(): String?

    /**
     * get current selected market enum type.
     */
    fun getSelectedMarket(): IAPV4.IAPV4Type

    /**
     * 하이브 백엔드에서 상품의 정보를 받아온다.
     *
     * @param listener 상품의 정보를 받아온다.<br />
     * [IAPV4ProductInfoListener] 참조
     */
    fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener)

    /**
     * private marketPidList를 이용해서 상품 정보를 받아옴
     */
    fun getMarketProductInfo(marketPidList: ArrayList<String>?, listener: IAPV4.IAPV4ProductInfoListener)

    /**
     * 하이브 백엔드에서 구독 상품의 정보를 받아온다.
     *
     * @param listener 상품의 정보를 받아온다.<br />
     * [IAPV4ProductInfoListener] 참조
     */
    fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener)

    /**
     * Connect to Market (Google, Amazon, Huawei, iOS etc)
     * @param listener [com.galvivo.IAPV4.IAPV4MarketInfoListener]
     */
    fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener)

    /**
     * show Market Selection dialog\
     * @param listener show dialog result, set market.
     */
    fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener)

    /**
     * set market manually
     * @param type new market type
     */
    fun setMarketSelection(type: IAPV4.IAPV4Type)

    /**
     * 입력 파라미터 정보를 기반으로 상품에 대한 구매를 진행한다.
     *
     * @param marketPid 구매할 상품의 마켓 pid.<br />
     * [getProductInfo] 호출시 받은 상품 정보 참조.
     * @param iapPayload 개발자 측에서 문자열 형태의 부가적인 데이터를 구매에 추가할 경우 사용 한다.<br />
     * 구글 플레이 등의 마켓으로 해당 값이 전달 되며, 콜백 리스너로 receipt 데이터로 마켓에서 받아 진다.<br />
     * 해당 값은 [transactionFinish] 호출 시에 같이 전달된다.
     * @param listener 구매 결과를 명시한 콜백 리스너.<br />
     */
    fun purchase(
        marketPid: String,
        iapPayload: String?,
        quantity: Int,
        listener: IAPV4.IAPV4PurchaseListener
    )

    /**
     * use this method when use Subscription API
     * A Infinite 구독 상품 구매
     * @param param product info (product id, subscription id, developerPayload etc.)
     */
    fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener)

/**
 * A Infinite 구독 상품 복원
 */
    fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener)

/**
 * A Infinite 구독 상품 환불 (void)
 * @param marketPid 마켓 상품id
 * @param iapPayload 결제 페이로드
 * @param quantity 수량
 * @param refundIndex 환불 타입 상세
 * @param listener 환불 핸들러
 */
    fun voidPurchase(
        marketPid: String,
        iapPayload: String?,
        quantity: Int,
        refundIndex: Int,
        listener: IAPV4.IAPV4PurchaseListener
    )

/**
 * A Infinite 구독 상품 환불 (복원)
 */
    fun voidRestore(listener: IAPV4.IAPV4RestoreListener)

    /**
     * 사용자가 결제한 기록을 기반으로 상품을 복원한다.
     */
    fun restore(listener: IAPV4.IAPV4RestoreListener)

    /**
     * **Caution - 입력 파라미터로 전달된 pid로 mapping된 item들을
    IAPV4 서버 및 market 서버에 완료 처리한다.
    구매 처리 완료에 대한 콜백을 수신하게 되면
    clientContent에 해당하는 내용의 보상 지급을 게임 서버에
    요청해야 하며 정상적으로 보상지급이 완료되면
    반드시 pid에 대한 transactionFinish를 호출 해야 한다.
    - 이 함수를 호출하지 않으면 구매했던 항목을 다시 구매 할 수 없다.
     *
     * @param marketPid finish item pid.
     * @param listener IAP 마무료 리스너 정보
     */
    fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)

    /**
     * **Caution - 입력 파라미터로 전달된 marketPidList에 해당하는 pid들에 대한 transactionFinish를 호출 해야 한다.
    - 이 함수를 호출하지 않으면 구매한 항목(소비성 소모품)에 대해 다시 구매 할 수 없다.
     *
     * @param marketPidList Could input multiple objects.
     * @param listener
     */
    fun transactionMultiFinish(
        marketPidList: ArrayList<String>,
        listener: IAPV4.IAPV4TransactionMultiFinishListener
    )

    /**
     * void Transaction finish - execute `void purchase flow` include `void validate` with auto
     * @param marketPid execute item pid
     * @param listener IAP 마무료 리스너 정보
     */
    fun voidTransactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)

    /**
     * IAP 서버와 마켓 서버에서 재화정보를 조회하여 가져온다.
     */
    fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener)

    /**
     * Show ui charge item list Service API
     * @param listener result handler, If Service API response is Success, get user balance info
     */
    fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener)

    /**
     * 하이브에서 제공되는 인앱메시지를 출력하기 위한 함수이다.
     * 특정 시점이 되었을때 인자로 값을 전달해주면 서버에서 해당 시점에 처리되어야할 내용을 처리하고
     * 그 결과를 콜백으로 전달해준다.
     *
     * @param index 특정 시점에 사용될 값
     * @param callback 처리 결과를 전달받는 콜백
     */
    fun showInAppMessages(index: Int, callback: ((Int) -> Unit)? = null)

    /**
     * 추가적인 PID 판매 요청 함수.
     */
    fun setPromotePurchaseMarketPid(marketPID: String)

    /**
     * 추가적인 PID 판매가 셋팅되어있는지 여부를 체크한다.
     */
    fun checkPromotePurchase(listener: IAPV4.IAPV4CheckPromotePurchaseListener)

    /**
     * sdkType defaults to null, so callers can ask for a market's SDK version by passing only the
     * market type. The return type is a non-null String, so callers do not need a null check,
     * though the text may still be empty. The function takes an explicit IAPV4Type instead of
     * reading the selected market, so versions for markets other than the one from
     * getSelectedMarket can be queried.
     */
    fun getMarketSDKVersion(type: IAPV4.IAPV4Type, sdkType: String? = null): String

    /**
     * The module name is fixed to HiveModuleName.IapV4 for every implementation that does not
     * override it. It is the only member with a body in this interface.
     */
    override fun getHiveModuleName(): String = HiveModuleName.IapV4
}
