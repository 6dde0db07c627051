package com.galvivo

import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushImpl
import java.io.Serializable
import org.json.JSONObject

object Push {
    @JvmStatic
    val TAG = Push::class.java.simpleName

    /**
     * 포그라운드 푸시 설정 정보 조회 API
     * @param listener
     */
    @JvmStatic
    fun getForegroundPush(listener: PushSettingListener) {
        // apiReturnLog runs as soon as PushImpl returns and carries no result. The outcome reaches
        // the caller only through the listener.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PushImpl.getForegroundPush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 원격 푸시 토큰 및 푸시 설정 정보 조회 API
     * @param listener
     */
    @JvmStatic
    fun getRemotePush(listener: RemotePushListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PushImpl.getRemotePush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로컬 푸시 등록 API
     * @param localPush
     * @param listener
     */
    @JvmStatic
    fun registerLocalPush(localPush: LocalPush, listener: LocalPushListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("localPush = %s, listener = %s", localPush.toString(), listener))
        PushImpl.registerLocalPush(localPush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 푸시 권한을 요청하는 API
     */
    @JvmStatic
    fun requestPushPermission() {
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.requestPushPermission()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 포그라운드 푸시 설정 정보 변경/등록 API
     * @param pushSetting
     * @param listener
     */
    @JvmStatic
    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("pushSetting = %s, listener = %s", pushSetting.toString(), listener))
        PushImpl.setForegroundPush(pushSetting, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 원격 푸시 토큰 및 푸시 설정 정보 변경/등록 API
     * @param remotePush
     * @param listener
     */
    @JvmStatic
    fun setRemotePush(remotePush: RemotePush?, listener: RemotePushListener) {
        // remotePush may be null. It is passed on unchanged, and the log shows "null" through %s.
        LoggerImpl.apiCalledLog(TAG, String.format("pushToken = %s, listener = %s", remotePush?.toString(), listener))
        PushImpl.setRemotePush(remotePush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 모든 로컬 푸시 해제 API
     */
    @JvmStatic
    fun unregisterAllLocalPushes() {
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.unregisterAllLocalPush()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로컬 푸시 해제 API
     * @param noticeID
     */
    @JvmStatic
    fun unregisterLocalPush(noticeID: Int) {
        LoggerImpl.apiCalledLog(TAG, String.format("localPush = %s", noticeID))
        PushImpl.unregisterLocalPush(noticeID)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로컬 푸시 해제 API
     * @param noticeIDs noticeID 리스트
     */
    @JvmStatic
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        // The ids are not logged. The list, which may be null, is passed on as is.
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.unregisterLocalPushes(noticeIDs)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 포그라운드 푸시 설정 정보
     */
    class PushSetting constructor(
        /**
         * 원격 푸시 알림 수신 및 원격 푸시 토큰 자동 등록 활성화 여부를 리턴합니다.
         */
        var isRemotePushEnabledWhileRunning: Boolean,
        /**
         * 거점형 푸시 활성화 여부를 리턴합니다.
         */
        var isLocalPushEnabledWhileRunning: Boolean,
    ) : DataModel() {
        /**
         * The no-argument form turns off both remote and local push while the app is running.
         */
        constructor() : this(false, false)
    }

    /**
     * 포그라운드 푸시 설정 정보 수신 인터페이스
     */
    interface PushSettingListener {
        /**
         * 포그라운드 푸시 설정 정보 수신
         * @param result
         * @param pushSetting
         */
        fun onPushSetting(result: ResultAPI, pushSetting: PushSetting?)
    }

    /**
     * 로컬 푸시로 전달할 알림 메세지
     */
    open class LocalPush : DataModel(), Serializable {
        /**
         * 알림을 구분하는 식별자. 로컬 푸시 해제에 사용된다.
         */
        var noticeID = 0

        /**
         * 알림창(Notification)에 표시하는 제목
         */
        var title: String = ""

        /**
         * 알림창(Notification)에 표시하는 메세지
         */
        var msg: String = ""

        /**
         * 발송일시
         */
        var after: Long = 0

        /**
         * Notification 그룹 ID
         */
        var groupId: String = ""

        /**
         * 확장 알림창에 표시되는 메시지
         */
        var bigmsg: String = ""

        /**
         * 상태 바에 표시할 내용
         */
        var ticker: String = ""

        /**
         * 알림 타입(custom 값 지정 가능)
         */
        var type: String = ""

        /**
         * 아이콘 이미지 url
         */
        var icon: String = ""

        /**
         * 사운드(확장자 제외한 파일 이름)
         */
        var sound: String = ""

        /**
         * 활성 여부. Y:활성, N:비활성
         */
        var active: String = ""

        /**
         * 브로드캐스트 발생 Action
         */
        var broadcastAction: String = ""

        /**
         * 거점버리기 사용 여부. 0 : 미사용, 1 : 사용.
         */
        var buckettype = 0

        /**
         * 거점버리기 시 사용하는 시간 크기. buckettype이 1인 경우에 사용한다.
         */
        var bucketsize = 6

        /**
         * 이미지 첨부. url 형태
         */
        var bigpicture: String = ""

        /**
         * 아이콘 백그라운드 color
         */
        var icon_color: String = ""

        /**
         * Copies every field one by one. A field added to this class must also be added here and
         * in the JSON overload, or copies will silently reset it to its default.
         */
        fun setData(localPush: LocalPush) {
            noticeID = localPush.noticeID
            title = localPush.title
            msg = localPush.msg
            after = localPush.after
            groupId = localPush.groupId
            bigmsg = localPush.bigmsg
            ticker = localPush.ticker
            type = localPush.type
            icon = localPush.icon
            sound = localPush.sound
            active = localPush.active
            broadcastAction = localPush.broadcastAction
            buckettype = localPush.buckettype
            bucketsize = localPush.bucketsize
            bigpicture = localPush.bigpicture
            icon_color = localPush.icon_color
        }

        /**
         * Keys missing from the JSON fall back to the same values a new instance starts with: ""
         * for strings, 0 for numbers, and 6 for bucketsize. A partial payload therefore never
         * leaves a stale value from an earlier push, because every field is overwritten.
         */
        fun setData(jsonPushData: JSONObject) {
            noticeID = jsonPushData.optInt("noticeID")
            title = jsonPushData.optString("title")
            msg = jsonPushData.optString("msg")
            after = jsonPushData.optLong("after", 0)
            groupId = jsonPushData.optString("groupId")
            bigmsg = jsonPushData.optString("bigmsg")
            ticker = jsonPushData.optString("ticker")
            type = jsonPushData.optString("type")
            icon = jsonPushData.optString("icon")
            sound = jsonPushData.optString("sound")
            active = jsonPushData.optString("active")
            broadcastAction = jsonPushData.optString("broadcastAction")
            buckettype = jsonPushData.optInt("buckettype", 0)
            // The fallback 6 matches the field's own default, so a missing "bucketsize" behaves
            // like an untouched instance. It only matters when buckettype is 1.
            bucketsize = jsonPushData.optInt("bucketsize", 6)
            bigpicture = jsonPushData.optString("bigpicture")
            icon_color = jsonPushData.optString("icon_color")
        }

        companion object {
            /**
             * LocalPush is Serializable. If this value changes, instances serialized earlier will
             * fail to deserialize with InvalidClassException.
             */
            private const val serialVersionUID: Long = 6567070215768967
        }
    }

    /**
     * 로컬 푸시 등록 요청 결과를 수신 인터페이스
     */
    interface LocalPushListener {
        /**
         * 로컬 푸시 등록 요청 성공 여부 수신
         *
         * @param result
         * @param localPush
         */
        fun onRegisterLocalPush(result: ResultAPI, localPush: LocalPush?)
    }

    /**
     * 원격 푸시 요청 결과
     */
    class RemotePush constructor(
        /**
         * 광고 푸시 알림 수신 여부 값. 기본은 동의.
         */
        var isAgreeNotice: Boolean,
        /**
         * 야간 시간대 광고 푸시 알림 수신 여부 값. 기본은 비동의.
         */
        var isAgreeNight: Boolean, // true: 수신동의, false: 수신거부
    ) : DataModel() {
        /**
         * The no-argument form follows the documented defaults: notices are agreed to, and
         * night-time notices are refused.
         */
        constructor() : this(true, false)
    }

    /**
     * 원격 푸시 요청 결과 Listener
     */
    interface RemotePushListener {
        /**
         * 원격 푸시 요청 결과 수신
         *
         * @param result 에러 결과
         * @param remotePush 원격 푸시 데이터
         */
        fun onPushToken(result: ResultAPI, remotePush: RemotePush?)
    }
}
