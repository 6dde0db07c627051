package com.galvivo.module.interfaces

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import java.util.ArrayList
import org.json.JSONObject

/**
 * Interface with empty method bodies of Promotion
 *
 * [Promotion]
 */
internal interface HivePromotion : HiveModule {

    /**
     * This returns its answer directly as a Boolean instead of through a listener, unlike most
     * calls in this interface.
     */
    fun newsV2ShowOfferwall(): Boolean

    /**
     * This is a synchronous check with no listener, so the answer reflects state already held when
     * it is called.
     */
    fun newsV2IsShow(): Boolean

    /**
     * There is no result or callback, so callers get no confirmation that the finish took effect.
     */
    fun newsV2Finish()

    /**
     * 오퍼월 상태 리턴
     * [Promotion.OfferwallState] 리턴
     */
    fun getOfferwallState(): Promotion.OfferwallState

    /**
     * This takes no arguments and returns nothing, so callers have no result to check.
     */
    fun setAcquisitionAchieved()

    /**
     * 이벤트 받기 가능 상태로 전환하는 함수<br/>
     * [Promotion.EngagementListener]가 준비 되었을때 호출되는 함수<br/>
     */
    fun setEngagementReady(bEnabled: Boolean): ResultAPI

    /**
     * 이벤트 받기 리스너 등록 함수<br/>
     * [Promotion.setEngagementListener] 호출후에 받을 수 있음<br/>
     */
    fun setEngagementListener(listener: Promotion.EngagementListener)

    // region Review & Banner
    /**
     * 게임발송 푸시를 처리하는 함수
     * @param uri 처리할 uri.
     * @return Boolean 푸시 처리 여부 반환
     * - true :푸시처리
     * - false 푸시가 아님.
     */
    fun processUri(uri: String): Boolean

    /**
     * 리뷰 요청 함수<br/>
     * 지정된 조건이 충족되면 ui가 화면에 노출되는 함수이며,<br/>
     * ui가 노출되면 [com.galvivo.Promotion.PromotionViewListener] 콜백을 처리한다.<br/>
     * 그 밖의 조건에서는 리턴값을 처리하도록 로직 진행.
     *
     * @param listener [com.galvivo.Promotion.PromotionViewListener]
     */
    fun showReview(listener: Promotion.PromotionViewListener?)

    /**
     * 네이티브 리뷰 요청 함수
     */
    fun showNativeReview()

    /**
     * 프로모션 정보를 받는다.<br/>
     * APP Start 이후 반드시 호출를 1회 이상 호출을 해야지만,<br/>
     * showPromotion을 호출 가능하며,<br/>
     * 이벤트 정보를 얻는 유일한 방법이다.<br/>
     */
    fun updatePromotionData()

    /**
     * append additional informations to promotion Service API Spec
     */
    fun setAdditionalInfo(additionalInfo: String)

    /**
     * get appended additional informations to promotion Service API Spec
     */
    fun getAdditionalInfo(): String

    // endregion

    // region Native Ui
    /**
     * show promotion ui view
     * @param promotionViewType enum Promotion View(Exit/Banner/News)
     * @param isForced forceClose control
     */
    fun showPromotion(
        promotionViewType: Promotion.PromotionViewType,
        isForced: Boolean,
        menu: String?,
        listener: Promotion.PromotionViewListener?
    )

    /**
     * 다이얼로그 닫힘을 확인하는 함수.<br/>
     * @param resultAPI 결과값
     * - resultApi.privateErrorCode<br/>
     * == 0 다이얼로그 열림<br/>
     * != 0 다이얼로그 닫힘<br/>
     */
    fun needDialogClosed(resultAPI: ResultAPI)

    /**
     * 종료 팝업 UI를 화면에 노출 하는 함수.<br/>
     * 지정된 조건이 충족되면 UI가 화면에 노출되는 함수이며,<br/>
     * UI가 노출되면 please see [com.galvivo.Promotion.PromotionViewListener] 콜백을 처리한다.<br/>
     * 그 밖의 조건에서는 리턴값을 처리하도록 로직 진행.
     *
     * @param listener  [com.galvivo.Promotion.PromotionViewListener]
     */
    fun showExit(listener: Promotion.PromotionViewListener?)

    /**
     * Show News Service API format
     * @param menu 노출할 메뉴
     * @param giftPidList IAP 패키지 pid List
     * @param listener 콜백 리스너 처리.
     */
    fun showNews(
        menu: String,
        giftPidList: ArrayList<Int>? = null,
        listener: Promotion.PromotionViewListener
    )

    /**
     * inviteMessage and inviteLink are passed as given. The outcome comes back only through
     * PromotionShareListener, not through a return value.
     */
    fun showUAShare(
        inviteMessage: String, inviteLink: String, isIdentifier: Boolean,
        listener: Promotion.PromotionShareListener
    )
    // endregion

    // region NativeUiV2 Promotion

    /**
     * HTTP Callback Listener 기반의 프로모션 View 획득 API
     * @param promotionCustomType 가져오고자 하는 프로모션 페이지
     * @param contentKey 콘텐츠 키
     * @param listener [com.galvivo.Promotion.PromotionViewInfoListener]
     */
    fun getViewInfo(
        promotionCustomType: Promotion.PromotionCustomType,
        contentKey: String,
        listener: Promotion.PromotionViewInfoListener?
    )

    /**
     * HTTP Callback Listener 기반의 프로모션 View 획득 API
     * @param promotionCustomType 가져오고자 하는 프로모션 페이지
     * @param contentKey 콘텐츠 키
     * @param listener [com.galvivo.Promotion.PromotionViewListener]
     */
    fun showCustomContents(
        promotionCustomType: Promotion.PromotionCustomType,
        contentKey: String?,
        isHiveUiActivity: Boolean = false,
        listener: Promotion.PromotionViewListener?
    )

    /**
     * The module name is fixed to HiveModuleName.Promotion. This stays true even though the
     * declaration sits inside the NativeUiV2 region.
     */
    override fun getHiveModuleName(): String = HiveModuleName.Promotion
    // endregion

    // region App Invite
    /**
     * app invitation data
     * @param listener ServiceAPI Callback data handler
     */
    fun getAppInvitationData(listener: Promotion.AppInvitationDataListener?)

    /**
     * app invitation data
     * @param inviteUserInfo 초대 파라미터로 사용할 유저 계정 정보
     * @param listener ServiceAPI Callback data handler
     */
    fun getAppInvitationData(inviteUserInfo: String? = null, listener: Promotion.AppInvitationDataListener?)

    /**
     * 앱에 초대 받은 유저 요청
     * @param listener ServiceAPI Callback data handler
     */
    fun getAppInvitationSenderInfo(listener: Promotion.AppInvitationSenderInfoListener?)
    // endregion

    // region Offerwall
    /**
     * 오퍼월 UI를 화면에 노출 하는 함수.<br/>
     * @param listener [com.galvivo.Promotion.PromotionViewListener]
     */
    fun showOfferwall(listener: Promotion.PromotionViewListener?)
    // endregion

    /**
     * Server API 사용자 정보 API
     * @param listener [com.galvivo.Promotion.PromotionBadgeInfoListener]
     */
    fun getBadgeInfo(listener: Promotion.PromotionBadgeInfoListener?)

    /**
     * 컴패니언 프로모션 서버 api 전송 함수
     * @param params 서버에 전송할 parameter(json 포맷의 paramter)
     */
    fun requestCompanion(params: JSONObject, callback: (ResultAPI) -> Unit)

    /**
     * game designer promotion view API
     * @param campaignType 캠페인 타입 (enum)
     * @param bannerType 노출 위치 타입 (enum)
     * @param listener Callback handler
     */
    fun getBannerInfo(
        campaignType: Promotion.PromotionCampaignType,
        bannerType: Promotion.PromotionBannerType,
        listener: Promotion.PromotionBannerInfoListener?
    )

    /**
     * There is no listener or return value, so callers get no completion or error.
     * isAgreementDetermineBaseAccount defaults to false when omitted.
     */
    fun requestDownloadInfo(authType: String, isAgreementDetermineBaseAccount: Boolean = false)

    /**
     * This is the String-typed counterpart of getBannerInfo. It takes campaign and banner types as
     * raw strings instead of enums, so invalid values are not caught at compile time. It reports
     * through the same PromotionBannerInfoListener.
     */
    fun getBannerInfoString(
        campaignType: String,
        bannerType: String,
        listener: Promotion.PromotionBannerInfoListener?
    )
}
