package com.galvivo

import com.galvivo.base.DataModel
import com.galvivo.core.StringUtil
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Promotion {

	/**
	 * Each key is paired with one PromotionBadgeTarget below as its promotionKey. Changing a
	 * string changes that target's key.
	 */
	private const val TIME_REQUESTED_CUSTOMBOARD = "promotion.time_requested_customboard"
	private const val TIME_REQUESTED_CUSTOMVIEW = "promotion.time_requested_customview"
	private const val TIME_REQUESTED_NEWS = "promotion.time_requested_new"
	private const val TIME_REQUESTED_NOTICE = "promotion.time_requested_notice"

	@JvmStatic
	val TAG: String = Promotion::class.java.simpleName

	/** @suppress */
	private val hivePromotion =
		HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion

	/**
	 * 배지 전시형 콘텐츠의 노출여부에 대한 콜백을 받는 리스너
	 */
	interface PromotionBadgeInfoListener {
		/**
		 * 배지 전시형 콘텐츠의 노출여부에 대한 콜백 함수
		 *
		 * @param result 결과
		 * @param badgeInfoList 타겟 컨텐츠별 배지 노출 정보 Array
		 */
		fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<PromotionBadge>?)
	}

	/**
	 * 배지 전시형 콘텐츠의 대상 컨텐츠 타입
	 */
	enum class PromotionBadgeTarget(val value: String, val promotionKey: String) {
		/** 새소식 */
		NEWS("news", TIME_REQUESTED_NEWS),
		/** 공지사항 */
		NOTICE("notice", TIME_REQUESTED_NOTICE),
		/** 커스텀 뷰 */
		CUSTOMVIEW("customview", TIME_REQUESTED_CUSTOMVIEW),
		/** 커스텀 게시판 */
		CUSTOMBOARD("customboard", TIME_REQUESTED_CUSTOMBOARD)
	}

	/**
	 * 배지 전시형 콘텐츠 관련 정보
	 *
	 * @param target 대상 콘텐츠 타입
	 * @param contentsKey 대상 콘텐츠 키 [전달 값 사용]
	 * @param badgeType 배지 전시타입
	 */
	class PromotionBadge(
		var target: PromotionBadgeTarget,
		var contentsKey: String,
		var badgeType: String
	) : DataModel()

	/**
	 * 배너 타입<br></br>
	 *  프로모션 매니저의 배너는 그레이트 배너 / 스몰 배너 / 롤링배너가 있습니다. <br></br>
	 *  롤링 배너의 경우 [PromotionBanner] 객체를 배열로 가지며 그레이트 배너 / 스몰 배너의 경우 [PromotionBanner] 객체만 존재하여 롤링 배너와 구분됩니다.<br></br>
	 *  - 그레이트 배너 : 대형 이미지 배너를 전시하는 타입입니다.<br></br>
	 *  - 스몰 배너 : 소형 이미지 배너를 전시하는 타입입니다.<br></br>
	 *  - 롤링 배너 : 다수의 이미지 배너가 교체되어 전시되는 타입입니다.<br></br>
	 */
	enum class PromotionBannerType(val value: String) {
		GREAT("great"),
		SMALL("small"),
		ROLLING("rolling");

		companion object {
			/**
			 * Case-sensitive linear match on value. Returns null for any string not listed,
			 * including "".
			 */
			fun get(value: String): PromotionBannerType? {
				for (type in values()) {
					if (value == type.value) {
						return type
					}
				}
				return null
			}
		}
	}

	/**
	 * Engagement 이벤트를 전달받는 리스너
	 */
	interface EngagementListener {
		/**
		 * 각각 지원하는 Engagement type에 따라 호출하는 함수.
		 *
		 * @param result 결과
		 * @param engagementEventType 엔게이지먼트 타입
		 * @param engagementEventState 엔게이지먼트 타입에 맞는 이벤트 타입 enum값.
		 * @param param engagementEventState 값에 해당하는 페이로드 데이터.
		 */
		fun onEngagement(
			result : ResultAPI,
			engagementEventType: EngagementEventType,
			engagementEventState: EngagementEventState,
			param: JSONObject?)
	}

	/**
	 * 프로모션 리스너
	 */
	interface PromotionViewListener {
		/**
		 * 콜백 함수
		 *
		 * @param result 결과
		 * @param promotionEventType 이벤트 타입
		 */
		fun onPromotionView(result : ResultAPI, promotionEventType: PromotionViewResultType)
	}

	/**
	 * showPromotion 결과.
	 */
	enum class PromotionViewResultType {
		/** 열기 */
		OPENED,
		/** 닫기 */
		CLOSED,
		/** 동영상 플레이 시작 */
		START_PLAYBACK,
		/** 동영상 플레이 종료 */
		FINISH_PLAYBACK,
		/** 앱 종료 필요 */
		NEED_TO_EXIT,
		/** 뒤로가기 처리 필요 */
		GOBACK
	}

	/**
	 * 프로모션 기능 타입
	 */
	enum class PromotionViewType(val value: String) {
		/**
		 * 배너 전시 (포지션 미지정)
		 */
		BANNERLEGACY("bannerlegacy"),

		/**
		 * 배너 전시 (포지션 지정)
		 */
		BANNER("banner"),

		/**
		 * 새소식
		 */
		NEWS("news"),

		/**
		 * 공지사항
		 */
		NOTICE("notice");

		companion object {
			/**
			 * Case-sensitive match on value. An unknown string gives null rather than a default
			 * type.
			 */
			fun get(value: String): PromotionViewType? {
				for (type in values()) {
					if (value == type.value) {
						return type
					}
				}
				return null
			}
		}
	}

	/**
	 * 배너 콘텐츠
	 */
	class PromotionBanner : DataModel {
		/** 이미지 url*/
		var imageUrl: String = ""
		/** 클릭 url*/
		var linkUrl: String = ""
		/** 노출시작일*/
		var displayStartDate: String = ""
		/** 노출종료일*/
		var displayEndDate: String = ""
		/** 링크 타입*/
		var typeLink: String = ""
		/** 배너 타입*/
		var typeBanner: String = ""
		/** 캠페인 타입*/
		var typeCampaign: String = ""
		/** 추가 정보*/
		var interworkData: String = ""
		/** pid*/
		var pid: Int = 0

		/**
		 * 노출시작일 (UnixTimeStamp)
		 */
		var utcStartDate: Long = 0

		/**
		 * 노출종료일 (UnixTimeStamp)
		 */
		var utcEndDate: Long = 0

		var originBannerJsonObj: JSONObject? = null

		/**
		 * Leaves every field at its default, i.e. "" for strings, 0 for pid and times, and a null
		 * originBannerJsonObj.
		 */
		internal constructor()

		/**
		 * 생성자
		 *
		 * @param bannerJsonObj 응답 데이터의 각 배너 정보 데이터
		 */
		constructor(bannerJsonObj: JSONObject) {
			// optInt and optString return 0 and "" for absent keys, so a sparse banner object
			// still builds.
			this.pid = bannerJsonObj.optInt("pid", 0)
			this.imageUrl = bannerJsonObj.optString("image")
			this.linkUrl = bannerJsonObj.optString("link")
			this.displayStartDate = bannerJsonObj.optString("start_date")
			this.displayEndDate = bannerJsonObj.optString("end_date")

			// If "start_unixtimestamp" is missing or 0, the value is read from the
			// "start_unixtimstamp" key instead. For example, a banner carrying only
			// "start_unixtimstamp": 12345 ends with utcStartDate = 12345. If both keys are absent,
			// the value stays 0.
			var utcStartDate = bannerJsonObj.optLong("start_unixtimestamp")
			if (utcStartDate == 0L) {
				utcStartDate = bannerJsonObj.optLong("start_unixtimstamp")
			}
			this.utcStartDate = utcStartDate

			// Same fallback as the start time. "end_unixtimestamp" wins when it is non-zero,
			// otherwise "end_unixtimstamp" is used, and 0 is left when both are absent.
			var utcEndDate = bannerJsonObj.optLong("end_unixtimestamp")
			if (utcEndDate == 0L) {
				utcEndDate = bannerJsonObj.optLong("end_unixtimstamp")
			}
			this.utcEndDate = utcEndDate

			this.typeLink = bannerJsonObj.optString("type_link")
			this.typeBanner = bannerJsonObj.optString("type_banner")
			this.typeCampaign = bannerJsonObj.optString("type_camp")
			this.interworkData = bannerJsonObj.optString("interwork_data")

			// Holds a reference to the caller's JSONObject, not a copy, so later edits to that
			// object show through here.
			this.originBannerJsonObj = bannerJsonObj
		}
	}

	/**
	 * 배너 콜백 정보 리스너
	 */
	interface PromotionBannerInfoListener {
		/**
		 * 콜백 함수
		 *
		 * @param result 결과
		 * @param bannerInfoList 응답 데이터의 각 배너 정보 데이터의 리스트
		 */
		fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<PromotionBanner>?)
	}

	/**
	 * UA 초대 데이터
	 *
	 * @param inviteCommonlink 공통 초대 링크
	 * @param inviteHivemsgLink 핸즈업 초대 링크
	 * @param inviteFacebookLink 핸즈업 Facebook 초대 링크
	 * @param inviteMessage 초대 메시지.
	 * @param qrcode QR code
	 * @param eachCampaignList 달성 회수에 관계 없이 친구를 초대할 때마다 수행해야 하는 미션 목록
	 * @param stageCampaignList 목표치 별로 수행해야 하는 미션 목록
	 */
	class AppInvitationData {

		var inviteMessage: String
		var qrcode: ByteArray?
		var inviteCommonLink: String
		var inviteHivemsgLink: String
		var inviteFacebookLink: String
		var eachCampaignList: ArrayList<AppInvitationCampaign>
		var stageCampaignList: ArrayList<AppInvitationCampaignStage>

		/**
		 * This takes a non-null qrcode, although the field is nullable. The string constructor
		 * assigns qrcode from StringUtil.toHexByteArray.
		 */
		internal constructor(
			inviteCommonlink: String,
			inviteHivemsgLink: String,
			inviteFacebookLink: String,
			inviteMessage: String,
			qrcode: ByteArray,
			eachCampaignList: ArrayList<AppInvitationCampaign>,
			stageCampaignList: ArrayList<AppInvitationCampaignStage>) {
			this.qrcode = qrcode
			this.inviteCommonLink = inviteCommonlink
			this.inviteHivemsgLink = inviteHivemsgLink
			this.inviteFacebookLink = inviteFacebookLink
			this.inviteMessage = inviteMessage
			this.eachCampaignList = eachCampaignList
			this.stageCampaignList = stageCampaignList
		}

		/**
		 * Throws on a null array. An array of length 0 returns an empty list.
		 */
		@Throws(JSONException::class)
		internal fun createCampaignList(arrCampaignInfo: JSONArray?): ArrayList<AppInvitationCampaign> {
			if (arrCampaignInfo == null) {
				throw JSONException("Invalid campaign list")
			}
			val campaignList = ArrayList<AppInvitationCampaign>()
			val count = arrCampaignInfo.length()
			for (index in 0 until count) {
				// getJSONObject throws if any element is not an object, so one bad entry rejects
				// the entire list rather than being skipped. Each element is re-serialized to a
				// string because the campaign constructors take a string.
				val campaign = arrCampaignInfo.getJSONObject(index).toString()
				campaignList.add(AppInvitationCampaign(campaign))
			}
			return campaignList
		}

		@Throws(JSONException::class)
		internal fun createCampaignStageList(arrCampaignInfo: JSONArray?): ArrayList<AppInvitationCampaignStage> {
			if (arrCampaignInfo == null) {
				throw JSONException("Invalid campaign stage list")
			}
			val campaignList = ArrayList<AppInvitationCampaignStage>()
			val count = arrCampaignInfo.length()
			for (index in 0 until count) {
				val campaign = arrCampaignInfo.getJSONObject(index).toString()
				campaignList.add(AppInvitationCampaignStage(campaign))
			}
			return campaignList
		}

		fun toJson(): JSONObject {
			val result = JSONObject()
			try {
				result.put("inviteMessage", inviteMessage)
				result.put("inviteCommonLink", inviteCommonLink)
				result.put("inviteHivemsgLink", inviteHivemsgLink)
				result.put("inviteFacebookLink", inviteFacebookLink)
				// When qrcode is null, the value put is null, and org.json's put then removes the
				// key, so "qrcode" is absent from the output rather than holding null.
				result.put("qrcode", qrcode?.let { with(StringUtil) { it.toHexString() } })

				val jaFirstCampaignList = JSONArray()
				// The arrays are always put, so "eachCampaignList" and "stageCampaignList" appear
				// even when empty, as [].
				if (eachCampaignList.isNotEmpty()) {
					for (campaign in eachCampaignList) {
						jaFirstCampaignList.put(campaign.toJson())
					}
				}
				result.put("eachCampaignList", jaFirstCampaignList)

				val jaSecondCampaignList = JSONArray()
				if (stageCampaignList.isNotEmpty()) {
					for (campaign in stageCampaignList) {
						jaSecondCampaignList.put(campaign.toJson())
					}
				}
				result.put("stageCampaignList", jaSecondCampaignList)

			} catch (e: JSONException) {
				// Exceptions are printed and swallowed, so callers may get a partially filled
				// object rather than an error.
				e.printStackTrace()
			} catch (e: Exception) {
				e.printStackTrace()
			}
			return result
		}

		/**
		 * The result always ends with a newline after the JSON text.
		 */
		override fun toString(): String {
			val result = StringBuffer()
			result.append("AppInvitationData ").append(toJson().toString()).append("\n")
			return result.toString()
		}

		@Throws(JSONException::class)
		constructor(jsonUaDataInfo: String) {
			// Blank input is rejected before parsing. Non-blank text that is not a JSON object
			// still throws from the JSONObject constructor.
			if (jsonUaDataInfo.isBlank()) {
				throw JSONException("jsonCampaignInfo is null")
			}
			val info = JSONObject(jsonUaDataInfo)
			// A missing "invite_link" or "campaigns" object aborts construction with a
			// JSONException. Missing scalar fields only fall back to opt* defaults.
			val jsonInviteLink = info.optJSONObject("invite_link") ?: throw JSONException("Invalid invite_link")
			inviteMessage = info.optString("invite_message")
			// The qrcode arrives as a hex string and is held as bytes. toJson turns it back into
			// hex with StringUtil.toHexString.
			qrcode = with(StringUtil) { jsonInviteLink.optString("qrcode").toHexByteArray() }
			inviteCommonLink = jsonInviteLink.optString("common")
			inviteHivemsgLink = jsonInviteLink.optString("hivemsg")
			inviteFacebookLink = jsonInviteLink.optString("facebook")
			val jsonCampaignList = info.optJSONObject("campaigns") ?: throw JSONException("Invalid campaigns")
			// Both "each" and "stage" arrays are required, because createCampaignList and
			// createCampaignStageList throw on null. An empty array is accepted and yields an
			// empty list.
			eachCampaignList = createCampaignList(jsonCampaignList.optJSONArray("each"))
			stageCampaignList = createCampaignStageList(jsonCampaignList.optJSONArray("stage"))
		}
	}

	/**
	 * App Invitation 달성 미션 데이터
	 *
	 * @param title 캠페인 타이틀
	 * @param description 캠페인에 대한 설명
	 * @param imageUrl
	 * @param order
	 * @param item
	 * @param count 미션 완료 횟수
	 * @param limit 미션 완료 인정 한도
	 * @param campaignId
	 */
	open class AppInvitationCampaign {

		var title: String
		var description: String
		var imageUrl: String
		var order: Int
		var item: JSONObject?
		var count: Int
		var limit: Int
		var campaignId: String

		internal constructor(
			title: String,
			description: String,
			imageUrl: String,
			order: Int,
			item: JSONObject,
			count: Int,
			limit: Int,
			campaignId: String) {
			this.title = title
			this.description = description
			this.imageUrl = imageUrl
			this.order = order
			this.item = item
			this.count = count
			this.limit = limit
			this.campaignId = campaignId
		}

		@Throws(JSONException::class)
		internal constructor(jsonCampaignInfo: String) {
			// Same blank check as AppInvitationData. Missing fields below default to "" or 0, and
			// a missing "item" leaves item null.
			if (jsonCampaignInfo.isBlank()) {
				throw JSONException("jsonCampaignInfo is blank")
			}
			val campaign = JSONObject(jsonCampaignInfo)
			title = campaign.optString("title")
			description = campaign.optString("description")
			imageUrl = campaign.optString("img")
			order = campaign.optInt("order")
			item = campaign.optJSONObject("item")
			count = campaign.optInt("count")
			limit = campaign.optInt("limit")
			campaignId = campaign.optString("campaign_id")
		}

		open fun toJson(): JSONObject {
			val result = JSONObject()
			try {
				result.put("title", title)
				result.put("description", description)
				result.put("imageUrl", imageUrl)
				result.put("order", order)
				// A null item likewise leaves "item" out of the JSON instead of writing a null
				// entry.
				result.put("item", item)
				result.put("count", count)
				result.put("limit", limit)
				result.put("campaignId", campaignId)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
			return result
		}

		override fun toString(): String {
			val result = StringBuffer()
			result.append("Campaign ").append(toJson().toString()).append("\n")
			return result.toString()
		}
	}

	/**
	 * APPInvitation달성 미션 데이터 단계형
	 *
	 * @param title 캠페인 타이틀
	 * @param description 캠페인에 대한 설명
	 * @param imageUrl
	 * @param order
	 * @param item
	 * @param count 미션 완료 횟수
	 * @param goalCount 현재 트래킹 수
	 * @param goalTotal 전체 트래킹 수
	 */
	class AppInvitationCampaignStage : AppInvitationCampaign {

		var goalCount: Int
		var goalTotal: Int

		internal constructor(
			title: String,
			description: String,
			imageUrl: String,
			order: Int, item: JSONObject,
			count: Int, limit: Int,
			campaignId: String, goalCount: Int,
			goalTotal: Int
		) : super(title, description, imageUrl, order, item, count, limit, campaignId) {
			this.goalCount = goalCount
			this.goalTotal = goalTotal
		}

		@Throws(JSONException::class)
		internal constructor(jsonCampaignInfo: String) : super(jsonCampaignInfo) {
			// Unlike the base class, which uses opt* reads, this uses getJSONObject/getInt, so a
			// stage entry without a "goal" object or its "count"/"total" ints throws. That
			// exception passes up through createCampaignStageList and fails the whole
			// AppInvitationData. The string is parsed a second time here because the super
			// constructor keeps no parsed object.
			val info = JSONObject(jsonCampaignInfo).getJSONObject("goal")
			goalCount = info.getInt("count")
			goalTotal = info.getInt("total")
		}

		/**
		 * The nested input {"goal":{"count":2,"total":5}} comes out flattened beside the base
		 * fields as "goalCount":2,"goalTotal":5.
		 */
		override fun toJson(): JSONObject {
			val result = super.toJson()
			try {
				result.put("goalCount", goalCount)
				result.put("goalTotal", goalTotal)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
			return result
		}
	}

	/**
	 * SenderInfo
	 *
	 * @param resultStatus 결과 상태
	 * @param senderVid 초대자 Vid
	 */
	class AppInvitationSenderInfo(var resultStatus: Int, var senderVid: String) {
		/**
		 * Used when only a status is known. senderVid is then "".
		 */
		internal constructor(resultStatus: Int) : this(resultStatus, "") {
		}

		fun toJson(): JSONObject {
			val result = JSONObject()
			try {
				result.put("resultStatus", resultStatus)
				result.put("senderVid", senderVid)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
			return result
		}

		override fun toString(): String {
			val result = StringBuffer()
			result.append("AppInvitationSenderInfo ").append(toJson().toString()).append("\n")
			return result.toString()
		}
	}

	/**
	 * 초대링크 처리 결과를 Callback받는 리스너
	 */
	interface AppInvitationSenderInfoListener {
		/**
		 * 콜백함수
		 *
		 * @param result 성공, 실패
		 * @param appInvitationSenderInfo 초대링크로 얻은 초대자 Vid와 성공/실패 여부
		 */
		fun onAppInvitationSenderInfo(result: ResultAPI, appInvitationSenderInfo: AppInvitationSenderInfo?)
	}

	/**
	 * 초대 관련 데이터를 Callback 받는 리스너
	 */
	interface AppInvitationDataListener {
		/**
		 * 콜백함수
		 *
		 * @param result 성공, 실패
		 * @param appInvitationData 초대 관련 데이터
		 */
		fun onAppInvitationData(result : ResultAPI, appInvitationData: AppInvitationData?)
	}

	/**
	 * 퍼블리셔가 요청할 수 있는 이벤트 타입을 제공한다.
	 */
	enum class EngagementEventType(val value : String) {
		/** engagement */
		EVENT_TYPE("engagement"),
		/** engagement promotion view */
		PROMOTION_VIEW("engagement_promotion_view"),
		/** engagement offerwall view */
		OFFERWALL_VIEW("engagement_offerwall_view"),
		/** engagement user_acquistion */
		USERACQUISTION("engagement_useracquistion"),
		/** engagement coupon */
		COUPON("engagement_coupon"),
		/** engagement login view */
		AUTH_LOGIN_VIEW("engagement_login"),
		/** engagement social inquiry view */
		SOCIAL_INQUIRY_VIEW("engagement_social_inquiry"),
		/** engagement social myinquiry view */
		SOCIAL_MYINQUIRY_VIEW("engagement_social_myinquiry"),
		/** engagement social profile view */
		SOCIAL_PROFILE_VIEW("engagement_social_profile"),
		/** engagement event */
		EVENT("engagement_event"),
		/** engagement iapupdated event */
		IAP_UPDATED("engagement_iapupdated"),
		/** engagement iappurchase event */
		IAP_PURCHASE("engagement_iappurchase"),
		/** engagement iappromote event */
		IAP_PROMOTE("engagement_iappromote"),
		/** engagement companion event */
		COMPANION("engagement_companion"),
		/** engagement community view */
		COMMUNITY_VIEW("engagement_community_view"),
		/** engagement appupdate_downloaded view */
		APPUPDATE_DOWNLOADED("engagement_appupdate_downloaded")
	}

	/**
	 * EngagementEvent state 값.
	 */
	enum class EngagementEventState(val value : String) {
		/** 시작 */
		BEGIN("engagement_begin"),
		/** 종료 */
		FINISH("engagement_finish"),
		/** 시작 */
		START("engagement_start"),
		/** 종료 */
		END("engagement_end")
	}

	/**
	 * 웹뷰 종류
	 */
	enum class PromotionWebviewType(val value : String) {
		/**
		 * 모든 종류의 콘텐츠
		 */
		ALL("all"),
		/**
		 * 새소식 타입 콘텐츠
		 */
		NEWS("news"),
		/**
		 * 공지사항 타입 콘텐츠
		 */
		NOTICE("notice"),
		/**
		 * 배너 콘텐츠형 (모든 배너 콘텐츠를 지원)
		 */
		BANNER("banner"),
		/**
		 * 배너형 콘텐츠
		 */
		SPOT("spot"),
		/**
		 * 커스텀 게시판형 콘텐츠
		 */
		CUSTOM_BOARD("custom_board"),
		/**
		 * 커스텀 뷰형 콘텐츠
		 */
		CUSTOM_VIEW("custom_view"),
		/**
		 * 오퍼월형 콘텐츠
		 */
		OFFERWALL("offerwall"),
		/**
		 * UA 전용 미션형 콘텐츠
		 */
		UA("ua"),
		/**
		 * 다이렉트형 콘텐츠
		 */
		DIRECT("direct"),
		/** 1:1 문의형 콘텐츠 */
		COMPANION("companion"),
		/**
		 * 배너 상세보기형(배너 상세 신규 진입 콘텐츠)
		 */
		BANNER_DETAIL("banner_detail")
		;

		companion object {
			/**
			 * Returns null for unknown values. Note that "custom_board" and "custom_view" use
			 * underscores, unlike the PromotionBadgeTarget values.
			 */
			fun get(value: String): PromotionWebviewType? {
				for (type in values()) {
					if (value == type.value) {
						return type
					}
				}
				return null
			}
		}
	}

	/**
	 * 커스텀 컨텐츠 타입
	 */
	enum class PromotionCustomType(val value: String) {
		/**
		 * 뷰형 임베디드
		 */
		VIEW("view"),
		/**
		 * 게시판형 스팟
		 */
		BOARD("board"),
		/**
		 * 팝업 배너(뷰형)
		 */
		SPOT("spot"),
		/**
		 * 다이렉트 커스툼 팝업 보기
		 */
		DIRECT("direct")
		;

		companion object {
			/**
			 * Case-sensitive lookup that yields null for unmatched strings.
			 */
			fun get(value: String): PromotionCustomType? {
				for (type in values()) {
					if (value == type.value) {
						return type
					}
				}
				return null
			}
		}
	}

	/**
	 * 캠패인 타입
	 * 컨텐츠 파라미터, 특정 구분 값
	 */
	enum class PromotionCampaignType(val value: String) {
		/** 타입 : 이벤트 */
		EVENT("event"),
		/** 타입 : 공지사항 */
		NOTICE("notice"),
		/** 타입 : 전체 */
		ALL("all"),
		/** 타입: 교차프로모션 */
		CROSS("cross")
		;

		companion object {
			/**
			 * Case-sensitive lookup that yields null for unmatched strings.
			 */
			fun get(value: String): PromotionCampaignType? {
				for (type in values()) {
					if (value == type.value) {
						return type
					}
				}
				return null
			}
		}
	}

	/**
	 * 친구 초대 결과 리스너
	 */
	interface PromotionShareListener {
		/**
		 * 콜백 함수
		 *
		 * @param result 결과
		 */
		fun onPromotionShare(result: ResultAPI)
	}

	/**
	 * 커스텀 컨텐츠 view 조회 결과
	 */
	class PromotionViewInfo internal constructor(var url: String, var postString: String) : DataModel() {}

	/**
	 * 커스텀 컨텐츠 view 조회 결과 리스너
	 */
	interface PromotionViewInfoListener {
		/**
		 * 콜백 함수
		 *
		 * @param result 결과
		 * @param viewInfo view 정보
		 */
		fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<PromotionViewInfo>?)
	}

	/**
	 * 커스텀 컨텐츠 view 조회 결과를 JSON 으로 받는 리스너
	 */
	interface PromotionViewInfoWithJSONListener {
		/**
		 * 콜백 함수
		 *
		 * @param result 결과
		 * @param viewData view 정보
		 */
		fun onReceiveInfo(result: ResultAPI, viewData: JSONObject?)
	}

	/**
	 * 프로모션 매니저 오퍼월 상태
	 */
	enum class OfferwallState(val value: String) {
		/** 전시가능함 */
		ENABLED("enabled"),
		/** 전시안됨 */
		DISABLED("disabled"),
		/** 알수 없음 */
		UNKNOWN("unknown");
	}

	/**
	 * 오퍼월 상태. 프로모션 라이브러리가 없으면 [OfferwallState.UNKNOWN]
	 */
	@JvmStatic
	val offerwallState: OfferwallState
		get() {
			// Returns UNKNOWN when the module is missing, matching the property's documentation.
			LoggerImpl.apiCalledLog(TAG, "")
			val state = hivePromotion?.getOfferwallState() ?: OfferwallState.UNKNOWN
			LoggerImpl.apiReturnLog(TAG, state.value)
			return state
		}

	/**
	 * 배지 전시형 콘텐츠의 노출여부를 받아옵니다.
	 *
	 * @param listener 콜백 리스너
	 */
	@JvmStatic
	fun getBadgeInfo(listener: PromotionBadgeInfoListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (hivePromotion != null) {
			hivePromotion.getBadgeInfo(listener)
		} else {
			// Without the module, the listener is called synchronously on the caller's thread,
			// before apiReturnLog, with code -13 / CommonLibraryMissing and a null list. The other
			// listener-based calls below follow the same pattern.
			listener.onReceiveInfo(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"), null)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 각 배너 콘텐츠 타입에 맞게 베너 콘텐츠를 받아옵니다.
	 *
	 * @param campaignType 캠페인 타입
	 * @param bannerType 배너 타입 [PromotionBannerType]
	 * @param listener 콜백 리스너
	 */
	@JvmStatic
	fun getBannerInfo(campaignType: PromotionCampaignType,
					  bannerType: PromotionBannerType,
					  listener: PromotionBannerInfoListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (hivePromotion != null) {
			hivePromotion.getBannerInfo(campaignType, bannerType, listener)
		} else {
			listener.onReceiveInfo(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"), null)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 커스텀 배너 콘텐츠를 받아옵니다.
	 *
	 * @param campaignType 캠페인 타입.
	 * @param bannerType 배너 종류.
	 * @param listener 콜백 리스너
	 */
	@JvmStatic
	fun getBannerInfoString(campaignType: String, bannerType: String, listener: PromotionBannerInfoListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (hivePromotion != null) {
			hivePromotion.getBannerInfoString(campaignType, bannerType, listener)
		} else {
			listener.onReceiveInfo(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"), null)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 커스텀 컨텐츠 view를 받아옵니다.
	 *
	 * @param promotionCustomType 커스텀 컨텐츠 타입
	 * @param contentKey 커스텀 컨텐츠 키
	 * @param listener 콜백 리스너
	 */
	@JvmStatic
	fun getViewInfo(promotionCustomType: PromotionCustomType, contentKey: String, listener: PromotionViewInfoListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (hivePromotion != null) {
			hivePromotion.getViewInfo(promotionCustomType, contentKey, listener)
		} else {
			listener.onReceiveInfo(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"), null)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 매니저에서 처리할 수 있는 deeplink 처리를 합니다.
	 *
	 * @param uri Deep link
	 * @return 결과
	 */
	@JvmStatic
	fun processURI(uri: String) : Boolean {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("uri = %s", uri))
		var result = false
		if (hivePromotion != null) {
			// Stays false when the module is missing, so the caller treats the URI as not handled.
			result = hivePromotion.processUri(uri)
		}
		LoggerImpl.apiReturnLog(TAG, "return : $result")
		return result
	}

	/**
	 * 컨텐츠를 호출할 때 필수적으로 요구되는 정보 설정
	 *
	 * @param additionalInfo 추가 정보를 json string 으로 넘깁니다.
	 */
	@JvmStatic
	fun setAdditionalInfo(additionalInfo: String) {
		// The format string is empty, so additionalInfo itself is never written to the log.
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("", *arrayOfNulls<Any>(0)))
		if (hivePromotion != null) {
			hivePromotion.setAdditionalInfo(additionalInfo)
		} else {
			LoggerImpl.w("Promotion Library Missing.")
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 퍼블리셔가 요청할 이벤트(EngagementEventType)를 전달받을 리스너 등록.
	 *
	 * @param listener 리스너
	 */
	@JvmStatic
	fun setEngagementListener(listener: EngagementListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (null != hivePromotion) {
			hivePromotion.setEngagementListener(listener)
		} else {
			LoggerImpl.w("Promotion Library Missing.")
		}
	}

	/**
	 * EngagementEventType에 지원하는 다음 이벤트 콜백 호출을 제어한다.
	 *
	 * @param bReady ready 상태 값 : true 또는 false
	 * @return 결과
	 */
	@JvmStatic
	fun setEngagementReady(bReady: Boolean): ResultAPI {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("bReady = %s", bReady))
		// Returns the module's result, or a -13 CommonLibraryMissing result when the module is
		// absent. Nothing is logged as a warning in that case.
		val result = hivePromotion?.setEngagementReady(bReady) ?: ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion")
		LoggerImpl.apiReturnLog(TAG, "result : $result")
		return result
	}

	/**
	 * 커스텀 컨텐츠를 호출합니다.
	 *
	 * @param promotionCustomType 커스텀 컨텐츠 타입
	 * @param contentsKey 커스텀 컨텐츠 키
	 * @param listener 콜백 리스너
	 */
	@JvmStatic
	fun showCustomContents(promotionCustomType: PromotionCustomType, contentsKey: String, listener: PromotionViewListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (hivePromotion != null) {
			// The third argument is true here and false in showCustomContentsOnGameWindow, which
			// is the only difference between the two calls.
			hivePromotion.showCustomContents(promotionCustomType, contentsKey, true, listener)
		} else {
			// Without the module, CLOSED is reported together with the CommonLibraryMissing
			// result, so callers waiting for a close event still get one.
			listener.onPromotionView(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"),PromotionViewResultType.CLOSED)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 커스텀 컨텐츠를 게임 창 위에 호출합니다.
	 *
	 * @param promotionCustomType 커스텀 컨텐츠 타입
	 * @param contentsKey 커스텀 컨텐츠 키
	 * @param listener 콜백 리스너
	 */
	@JvmStatic
	fun showCustomContentsOnGameWindow(promotionCustomType: PromotionCustomType, contentsKey: String, listener: PromotionViewListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (hivePromotion != null) {
			hivePromotion.showCustomContents(promotionCustomType, contentsKey, false, listener)
		} else {
			listener.onPromotionView(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"),PromotionViewResultType.CLOSED)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 게임 종료 전 exit 프로모션 콘텐츠를 호출합니다.
	 *
	 * @param listener 콜백 리스너
	 */
	@JvmStatic
	fun showExit(listener: PromotionViewListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (hivePromotion != null) {
			hivePromotion.showExit(listener)
		} else {
			listener.onPromotionView(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"),PromotionViewResultType.CLOSED)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 네이티브 Review요청하기
	 *
	 */
	@JvmStatic
	fun showNativeReview() {
		LoggerImpl.apiCalledLog(TAG, "")
		if (hivePromotion != null) {
			hivePromotion.showNativeReview()
		} else {
			LoggerImpl.w("Promotion Library Missing.")
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 새소식 게시판 콘텐츠를 호출합니다.
	 *
	 * @param menu 전달받은 menu에 해당하는 게시판 데이터를 보여줌
	 * @param giftPidList 게시물에 첨부되어 있는 gift pid를 사용자가 수령하지 않았을 시 팝업 처리를 위한 pid 배열
	 * @param listener 콜백 리스너
	 */
	@JvmStatic
	fun showNews(menu: String, giftPidList: ArrayList<Int>? = null, listener: PromotionViewListener, ) {
		// giftPidList has a default but there is no @JvmOverloads, so Java callers of this
		// @JvmStatic method must still pass all three arguments, using null for giftPidList.
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("menu = $menu" + ", listener = %s", listener))
		if (hivePromotion != null) {
			hivePromotion.showNews(menu, giftPidList, listener)
		} else {
			listener.onPromotionView(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"),PromotionViewResultType.CLOSED)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 오퍼월 콘텐츠를 호출합니다.
	 *
	 * @param listener 콜백 리스너
	 */
	@JvmStatic
	fun showOfferwall(listener: PromotionViewListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (hivePromotion != null) {
			hivePromotion.showOfferwall(listener)
		} else {
			listener.onPromotionView(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"),PromotionViewResultType.CLOSED)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 프로모션 콘텐츠를 호출합니다.
	 *
	 * @param promotionType  호출하고자 하는 프로모션 타입 [PromotionViewType]
	 * @param isForced 강제 호출 여부
	 * @param listener 콜백 리스너
	 */
	@JvmStatic
	fun showPromotion(promotionType: PromotionViewType, isForced: Boolean, listener: PromotionViewListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (hivePromotion != null) {
			// The third argument is always null from this entry point.
			hivePromotion.showPromotion(promotionType, isForced, null, listener)
		} else {
			listener.onPromotionView(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"),PromotionViewResultType.CLOSED)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * In App Review요청하기(비동기)
	 *
	 * @param listener 콜백 리스너
	 */
	@JvmStatic
	fun showReview(listener: PromotionViewListener) {
		LoggerImpl.apiCalledLog(TAG, "")
		if (hivePromotion != null) {
			hivePromotion.showReview(listener)
		} else {
			listener.onPromotionView(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"),PromotionViewResultType.CLOSED)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 친구 초대 기능을 호출합니다.
	 *
	 * @param inviteMessage 친구초대 메시지
	 * @param inviteLink 친구초대 링크
	 * @param listener 콜백 리스너
	 */
	@JvmStatic
	fun showUAShare(inviteMessage: String, inviteLink: String, listener: PromotionShareListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (hivePromotion != null) {
			hivePromotion.showUAShare(inviteMessage, inviteLink, true, listener)
		} else {
			listener.onPromotionShare(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"))
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 프로모션 서버에 유저 활동을 추적해주는 데이터를 업데이트 합니다.
	 */
	@JvmStatic
	fun updatePromotionData() {
		LoggerImpl.apiCalledLog(TAG, "")
		if (hivePromotion != null) {
			hivePromotion.updatePromotionData()
		} else {
			LoggerImpl.w("Promotion Library Missing.")
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * App Invitation 관련 정보를 요청합니다.
	 *
	 * @param listener 리스너
	 */
	@JvmStatic
	fun getAppInvitationData(listener: AppInvitationDataListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (hivePromotion != null) {
			hivePromotion.getAppInvitationData(listener)
		} else {
			listener.onAppInvitationData(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"), null)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

	/**
	 * 초대링크로 얻은 초대자 정보를 요청합니다.
	 *
	 * @param listener 리스너
	 */
	@JvmStatic
	fun getAppInvitationSenderInfo(listener: AppInvitationSenderInfoListener) {
		LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
		if (hivePromotion != null) {
			hivePromotion.getAppInvitationSenderInfo(listener)
		} else {
			listener
				.onAppInvitationSenderInfo(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"), null)
		}
		LoggerImpl.apiReturnLog(TAG, "")
	}

}
