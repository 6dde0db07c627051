package com.galvivo

import com.galvivo.authv4.AuthV4Account
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.helper.AuthV4Helper
import com.galvivo.authv4.helper.AuthV4HelperLegacy
import com.galvivo.authv4.helper.AuthV4HelperPlayGames
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import java.io.Serializable
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AuthHiveAPIs class provides functions want to call the App's (WEIVERSE, SOL Portal).
 * Use Hive.* to use Auth within your game. <br>
 * <br>
 * Example:<br>
 * <pre>
 * <code>
 * Hive.AuthV4.setup(new Hive.AuthV4.AuthV4SetupListener() {<br>
 * ...&nbsp;@Override<br>
 * ...&nbsp;public void onAuthV4Setup(ResultAPI result, final boolean isAutoSignIn, String did, ArrayList<ProviderType> idpList) {<br>
 * ...&nbsp;&nbsp;.....if(isAutoSignIn){<br>
 * ...&nbsp;&nbsp;&nbsp;.... //execute silent login (with talking to the game server)<br>
 * ...&nbsp;&nbsp;.....}else{<br>
 * ...&nbsp;&nbsp;&nbsp;.... //show the guide message to force user to sign in<br>
 * ...&nbsp;&nbsp;.....}<br>
 * ...&nbsp;}<br>
 * </code>
 * </pre>
 */
object AuthV4 {

    /**
     * Simple class name, used as the tag for every call and return log in this object.
     */
    @JvmStatic
    val TAG: String = AuthV4::class.java.simpleName

    /**
     * It is the model class with information of user's age range.
     *
     * @property    userStatus              User status
     * @property    ageLower                Lower age
     * @property    ageUpper                Upper age
     * @property    mostRecentApprovalDate  The date the age range was saved
     */
    class AgeRange : DataModel() {
        /**
         * Defaults are UNKNOWN (4) for userStatus, -1 for both age bounds and empty strings. An
         * AgeRange that was never filled keeps these values.
         */
        var userStatus = UserStatus.UNKNOWN.value
        var ageLower = -1
        var ageUpper = -1
        var mostRecentApprovalDate = ""
        var ageRangeId = ""

        override fun toString(): String {
            // An unmapped code prints as null next to the raw number. For example, userStatus 9
            // prints "null(9)".
            return "AgeRange(userStatus=${UserStatus.getUserStatus(userStatus)?.name}" +
                    "(${userStatus}), ageLower=$ageLower, ageUpper=$ageUpper, " +
                    "mostRecentApprovalDate=$mostRecentApprovalDate"
        }
    }

    /**
     * Defines the types of user status.
     *
     */
    enum class UserStatus(val value: Int) {
        /**
         * These codes are what AgeRange.userStatus holds; getUserStatus turns a code back into a
         * constant.
         */
        VERIFIED(0),
        SUPERVISED(1),
        SUPERVISED_APPROVAL_PENDING(2),
        SUPERVISED_APPROVAL_DENIED(3),
        UNKNOWN(4),
        REQUIRED(5),
        DECLARED(6);
        companion object{
            /**
             * The mapping is an explicit when, not a lookup over values(). A new constant needs
             * its own branch here, or its code comes back as null.
             */
            fun getUserStatus(value: Int): UserStatus? {
                return when (value) {
                    0 -> VERIFIED
                    1 -> SUPERVISED
                    2 -> SUPERVISED_APPROVAL_PENDING
                    3 -> SUPERVISED_APPROVAL_DENIED
                    4 -> UNKNOWN
                    5 -> REQUIRED
                    6 -> DECLARED
                    else -> null
                }
            }
        }
    }

    /**
     * Defines the return value of [AuthV4MaintenanceListener.onAuthV4Maintenance].
     *
     */
    enum class AuthV4MaintenanceActionType(val value: Int) {
        /**
         * UNDEFINED is the only negative code.
         */
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        /**
         * Returns the numeric code as text, not the name. For example, EXIT gives "2" and
         * UNDEFINED gives "-1".
         */
        fun getStringValue(): String {
            return value.toString()
        }

        companion object{
            @JvmStatic
            fun findValue(value: Int): AuthV4MaintenanceActionType?{
                // UNDEFINED(-1) has no branch, so findValue(-1) returns null rather than
                // UNDEFINED. Only 0 to 3 map to a constant.
                return when (value) {
                    0 -> TIMEOVER
                    1 -> OPEN_URL
                    2 -> EXIT
                    3 -> DONE
                    else -> null
                }
            }
        }

    }

    /**
     * One extra button on the maintenance popup. url applies when action is OPEN_URL.
     */
    class AuthV4MaintenanceExtraButton(

            var action: AuthV4MaintenanceActionType,
            var url: String,
            var button: String
    )

    /**
     * It is the model class with information of maintenance and blacklist.
     *
     * @param       type                    Maintenance(. 1 is the button located at center, 2 is the button located at left, right place of title
     * @param       title                   Title of popup
     * @param       message                 Message of popup
     * @param       button                  Text of button
     * @param       action                  [AuthV4MaintenanceActionType] enum of action after clicked button
     * @param       url                     Url will be opened when action = [AuthV4MaintenanceActionType.OPEN_URL]
     * @param       remainingTime           Remaining time until maintenance time is over
     * @param       customerButton          Text of customer center button (String length 0 is its button off)
     * @param       customerLink            Link of customer center button (String length 0 is its button off)
     */
    open class AuthV4MaintenanceInfo : DataModel {
        /**
         * type stays 0 when the last constructor is used, because that one takes no type.
         */
        var type = 0
        var title: String
        var message: String
        var button: String
        var action: AuthV4MaintenanceActionType
        var url: String
        var remainingTime = 0
        var startDate: String
        var endDate: String
        var customerButton = ""
        var customerLink = ""
        var exButtons: List<AuthV4MaintenanceExtraButton>? = null

        /**
         * customerButton and customerLink stay empty and exButtons stays null with this
         * constructor.
         */
        constructor(type: Int, title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String) {
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
        }

        /**
         * This is the only constructor that sets exButtons. The customer center fields stay empty.
         */
        constructor(type: Int, title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String, exButtons: List<AuthV4MaintenanceExtraButton>) {
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.exButtons = exButtons
        }

        /**
         * Only this constructor sets the customer center fields. type stays 0 and exButtons stays
         * null.
         */
        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String, customerButton: String, customerLink: String) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        override fun toString(): String {
            return "AuthV4MaintenanceInfo: \n" +
                    "    type: $type\n" +
                    "    title: $title\n" +
                    "    message: $message\n" +
                    "    button: $button\n" +
                    "    action: $action\n" +
                    "    url: $url\n" +
                    "    remainingTime: $remainingTime\n" +
                    "    startDate: $startDate\n" +
                    "    endDate: $endDate\n" +
                    "    customerButton: $customerButton\n" +
                    "    customerLink: $customerLink\n\n"
        }

    }

    /**
     * It is the model class with user's profile information.
     */
    open class ProfileInfo : DataModel, Serializable {
        var playerId: Long = 0
        var playerName: String
        var playerImageUrl: String

        /**
         * Every PlayerInfo constructor reaches this one implicitly before assigning its own
         * fields. The defaults here are what any field not assigned there keeps.
         */
        constructor() {
            this.playerName = ""
            this.playerImageUrl = ""
        }

        override fun toString(): String {
            return "${this.javaClass.simpleName} =\n" +
                    "    playerId: $playerId\n" +
                    "    playerName: $playerName\n" +
                    "    playerImageUrl: $playerImageUrl\n\n"
        }

        /**
         * Create one ProfileInfo object
         * @param playerId playerId
         * @param playerName playerName (Nickname or userId)
         * @param playerImageUrl profile image url
         */
        constructor(playerId: Long, playerName: String, playerImageUrl: String) {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
        }

        companion object {
            /**
             * Java serialization checks this id when reading. Changing it makes instances written
             * under the old value unreadable, and for PlayerInfo that shows up as null from
             * deserialize.
             */
            private const val serialVersionUID = 4839752348329L
        }
    }

    /**
     * It is the model class with user's + account information.
     */
    class PlayerInfo : ProfileInfo {
        /**
         * isNewUser and accessToken are not constructor parameters. They keep false and "" unless
         * assigned after construction.
         */
        var isNewUser = false
        var accessToken: String = ""
        var playerToken: String = ""
        var did: String = ""
        /**
         * Built-in providers are keyed by ProviderType and custom IdPs by their name string.
         * isGuest and toString read both maps.
         */
        var providerInfoData: HashMap<ProviderType, ProviderInfo> = HashMap()
        var customProviderInfoData: HashMap<String, ProviderInfo> = HashMap()

        /**
         * Delegates implicitly to ProfileInfo(), so playerId is 0, the strings are empty and both
         * maps are empty.
         */
        constructor() {}

        /**
         * Create one PlayerInfo object
         * @param    playerId       player id
         * @param    playerName     player name (Nickname or userId)
         * @param    playerImageUrl     profile image url
         * @param    playerToken        A token used to access the server of your game service
         * @param    did                Unique ID required by Hive
         * @param    providerInfoData   Information provided when attempting to sign in using IDP
         */

        constructor(playerId: Long, playerName: String, playerImageUrl: String, playerToken: String, did: String, providerInfoData: HashMap<ProviderType, ProviderInfo>) {
            // The map is stored as passed, not copied, so later changes made by the caller show up
            // in this PlayerInfo.
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
        }

        /**
         * Create one PlayerInfo object
         * @param    playerId       player id
         * @param    playerName     player name (Nickname or userId)
         * @param    playerImageUrl     profile image url
         * @param    playerToken        A token used to access the server of your game service
         * @param    did                Unique ID required by Hive
         * @param    providerInfoData   Information provided when attempting to sign in using IDP
         * @param    customProviderInfoData   Custom information provided when attempting to sign in using IDP
         */

        constructor(playerId: Long, playerName: String, playerImageUrl: String, playerToken: String, did: String, providerInfoData: HashMap<ProviderType, ProviderInfo>, customProviderInfoData: HashMap<String, ProviderInfo>) {
            // Both maps are kept by reference, not copied.
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
            this.customProviderInfoData = customProviderInfoData
        }

        /**
         * Returns whether is PlayerInfo don't include provider information.
         *
         * @return true if guest, false if not guest
         */
        fun isGuest(): Boolean {
            // A player counts as a guest only when both maps are empty. One custom provider entry
            // alone is enough to make this false.
            return providerInfoData.isEmpty() && customProviderInfoData.isEmpty()
        }


        /**
         * Delegates to Android.serialize; deserialize takes its string output back.
         */
        fun serialize(): String {
            return Android.serialize(this) ?: ""
        }

        override fun toString(): String {
            val string = StringBuilder()
            string.append(PlayerInfo::class.java.getSimpleName())
            string.append(" =\n")
            string.append("    playerId : ")
            string.append(playerId)
            string.append("\n")
            string.append("    playerName : ")
            string.append(playerName)
            string.append("\n")
            string.append("    playerImageUrl : ")
            string.append(playerImageUrl)
            string.append("\n")
            string.append("    playerToken : ")
            string.append(playerToken)
            string.append("\n")
            string.append("    did : ")
            string.append(did)
            string.append("\n")
            string.append("    isNewUser : ")
            string.append(isNewUser)
            string.append("\n")
            string.append("    providerInfoData : ")
            string.append("\n\n")
            for (type in providerInfoData.keys) {
                string.append("    " + type + " : ")
                string.append(providerInfoData[type])
                string.append("\n")
            }
            string.append("    customProviderInfoData : ")
            string.append("\n\n")
            for (type in customProviderInfoData.keys) {
                string.append("    " + type + " : ")
                string.append(customProviderInfoData[type])
                string.append("\n")
            }
            return string.toString()
        }

        companion object {
            /**
             * Same rule as ProfileInfo: a new value rejects PlayerInfo data written before the
             * change, and deserialize then returns null instead of throwing.
             */
            private const val serialVersionUID = 3738492374234L

            /**
             * Never throws and returns null in three cases: null or blank input, any exception
             * while reading, or a decoded object that is not a PlayerInfo. Callers cannot tell
             * these cases apart.
             */
            fun deserialize(hexString: String?): PlayerInfo? {
                var returnPlayerInfo: PlayerInfo? = null
                try {
                    if (hexString.isNullOrBlank()) {
                        return null
                    }
                    val returnObj = Android.deserialize(hexString)
                    // Anything decoded that is not a PlayerInfo is dropped, so the result stays
                    // null.
                    if (returnObj is PlayerInfo) {
                        returnPlayerInfo = returnObj
                    }
                } catch (e: Exception) {
                }
                return returnPlayerInfo
            }
        }
    }

    /**
     * It is the model class with user's identity information.
     *
     */
    class Identity : DataModel() {
        var phoneCode: String = ""

        var phoneNumber: String = ""

        var dateOfBirth: String = ""

        var hashedDi: String = ""
    }

    /**
     * It is the model class with user's provider information.
     */
    class ProviderInfo : DataModel, Serializable {
        var providerName: String = ""
        var providerType: ProviderType
        var providerUserId: String = ""
        var providerEmail: String = ""
        var providerAppId : String? = null

        /**
         * Delegates with an empty providerUserId, which fits a first login where no earlier user
         * id exists.
         */
        constructor(providerType: ProviderType) : this(providerType, "")

        /**
         * Create one ProviderInfo object
         * @param providerType IDP type
         * @param providerUserId UserID which is logined previous (Don't set when first login)
         *
         */
        constructor(providerType: ProviderType, providerUserId: String) {
            // For built-in types the name always mirrors the constant's value, for example GOOGLE
            // gives "GOOGLE". No constructor sets providerEmail, so it stays empty until assigned.
            this.providerName = providerType.value
            this.providerType = providerType
            this.providerUserId = providerUserId
        }

        /**
         * Same as the two-argument form, plus providerAppId, which otherwise stays null.
         */
        constructor(providerType: ProviderType, providerUserId: String, providerAppId: String?) {
            this.providerName = providerType.value
            this.providerType = providerType
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        /**
         * Create one ProviderInfo object
         * @param providerName Custom IdP name (If don't want to make own IdP name must set with providerType : CUSTOM)
         * @param providerUserId UserID which is logined previous (Don't set when first login)
         *
         */
        constructor(providerName: String, providerUserId: String) {
            // An unknown or differently cased name falls back to CUSTOM while providerName keeps
            // the text as given. For example, "google" becomes CUSTOM with providerName "google",
            // and "GOOGLE" becomes GOOGLE.
            this.providerName = providerName
            this.providerType = ProviderType.getProviderType(providerName) ?: ProviderType.CUSTOM
            this.providerUserId = providerUserId
        }

        /**
         * Same name rule as the two-argument form. This form also records providerAppId.
         */
        constructor(providerName: String, providerUserId: String, providerAppId: String?) {
            this.providerName = providerName
            this.providerType = ProviderType.getProviderType(providerName) ?: ProviderType.CUSTOM
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        override fun toString(): String {
            return "\n" +
                    "      providerName: $providerName\n" +
                    "      providerType: $providerType\n" +
                    "      providerUserId: $providerUserId\n" +
                    "      providerAppId: $providerAppId\n" +
                    "      providerEmail: $providerEmail\n"
        }

        companion object {
            /**
             * ProviderInfo is stored inside PlayerInfo's maps, so changing this id also makes
             * saved PlayerInfo data unreadable.
             */
            private const val serialVersionUID = 9834592837492L
        }
    }

    /**
     * Defines the types of IDP.
     * "Value" field is important because it is same with name of IdP.
     *
     * If IdP type is CUSTOM, you can create info of provider.
     * - providerName
     * - providerUSerId
     * - providerEmail
     *
     */
    enum class ProviderType(val value: String, val index: Int): Serializable {
        /**
         * value must equal the text used as the lookup key in getProviderType. index is its own
         * code, not the ordinal: VK has index 6 but ordinal 5, so reordering constants changes
         * ordinals but not index.
         */
        GUEST("GUEST", 0),
        HIVE("HIVE", 1),
        FACEBOOK("FACEBOOK", 2),
        GOOGLE("GOOGLE", 3),
        QQ("QQ", 4),
        VK("VK", 6),
        WECHAT("WECHAT", 7),
        APPLE("APPLE", 8),
        SIGNIN_APPLE("SIGNIN_APPLE", 9),
        LINE("LINE", 10),
        WEVERSE("WEVERSE", 12),
        GOOGLE_PLAY_GAMES("GOOGLE_PLAY_GAMES", 14),
        HUAWEI("HUAWEI", 15),
        FUNTAP("FUNTAP", 16),
        STEAM("STEAM", 18),
        X("X", 19),
        TELEGRAM("TELEGRAM", 20),
        XIAOMI("XIAOMI", 21),
        CUSTOM("CUSTOM", 98),
        AUTO("AUTO", 99);
        companion object {
            /**
             * Built once when the companion loads and keyed by value. If two constants shared a
             * value, the later one in declaration order would win.
             */
            private val map = HashMap<String, ProviderType>()
            init {
                for (type in ProviderType.values()) { map.put(type.value, type) }
            }
            @JvmStatic
            fun getProviderType(key: String): ProviderType? {
                return map[key]
            }
        }
    }

    @JvmStatic
    fun getAgeRange(listener: AuthV4GetAgeRangeListener) {
        val params: String = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.getAgeRange(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun setAutoLoginEnabled(enabled: Boolean, listener: AuthV4SetAutoLoginEnabledListener) {
        val params: String = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.setAutoLoginEnabled(enabled, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }


    @JvmStatic
    fun refreshAccessToken(listener: AuthV4RefreshAccessTokenListener) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        // Each call builds its own scope on Dispatchers.Default. Two quick calls run two
        // independent refreshes, and each one reports to its own listener.
        val coroutineScope = CoroutineScope(Dispatchers.Default)
        coroutineScope.launch{
            val resultApi = AuthV4Account.refreshWithResultApi()
            // The listener is always called on the main thread, whatever thread started the
            // refresh.
            withContext(Dispatchers.Main){
                // The token is passed only when the result is a success; on failure the listener
                // gets an empty string.
                listener.onAuthV4RefreshAccessToken(resultApi, if(resultApi.isSuccess)AuthV4Account.accessToken ?: "" else "")
            }
        }
        // launch returns at once, so this return log is written before the refresh finishes and
        // before the listener fires.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a function to check selected age by user.
     *
     * @param useCloseButton    Set close button visible or invisible
     * @param listener          Register a callback for the Age Gate popup call.
     */
    @JvmStatic
    fun checkAgeGate(useCloseButton: Boolean, listener: AuthV4AgeGateListener) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.checkAgeGate(useCloseButton, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a function to go to the city age agreement settings.
     *
     * @param description   The description about permission you want to get.
     * @param listener      Register a callback for the Show UpdatePermission call.
     */
    @JvmStatic
    fun showAgeRangeUpdatePermission(description: String, listener: AuthV4GetAgeRangeListener) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.showAgeRangeUpdatePermission(description, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * It is just as same as the function name.<br>
     * <br>
     * Called when status of connect attempt is "CONFLICT".<br>
     * It doesn't whether result of calling the function is SUCCESS or FAIL.<br>
     *
     * @param listener [AuthV4ResolveConflictListener] listener
     */
    @JvmStatic
    fun resolveConflict(listener: AuthV4ResolveConflictListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.resolveConflict(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /// Helper Area ///

    /**
     * AuthHiveHelper provides functions want to call the game server.<br>
     * Use Hive.AuthHiveHelper.* to use Auth within your game.<br>
     */
    object Helper {

        /**
         * Helper calls log under their own tag, separate from AuthV4.TAG.
         */
        val TAG : String = Helper::class.java.simpleName


        /**
         * It is the model class with information about a conflicting player.
         * using this class's json object for showConflict function.
         *
         */
        class ConflictSingleViewInfo(
                val playerId: Long
        ) {
            internal val playerData: MutableMap<String, Any> = LinkedHashMap()
            private var gameData: MutableMap<String, Any> = LinkedHashMap()

            /**
             * Sets value
             *
             * @param value
             */
            fun setValue(key: String, value: String) {
                // A repeated key replaces the earlier value. Insertion order is kept because the
                // maps are LinkedHashMap.
                gameData[key] = value
            }

            /**
             * Sets value
             *
             * @param value
             */
            fun setValue(key: String, value: Int) {
                // Stored as text, so 5 becomes "5".
                setValue(key, value.toString())
            }

            /**
             * Sets value
             *
             * @param value
             */
            fun setValue(key: String, value: Double) {
                // Stored as text, so 1.5 becomes "1.5" and 2.0 becomes "2.0".
                setValue(key, value.toString())
            }

            /**
             * Puts gameData back under "game_data" on every call, so the result reflects the
             * latest setGameData. It returns the live internal map, not a copy.
             */
            fun getPlayerData(): Map<String, Any> {
                playerData["game_data"] = gameData
                return playerData
            }

            /**
             * The given map is kept by reference. Later setValue calls write into the caller's
             * map.
             */
            fun setGameData(gameData: MutableMap<String, Any>) {
                this.gameData = gameData
            }

            /**
             * To json object json object.
             * using in 'showConflict' function.
             *
             * @return the json object
             */
            fun ToJSONObject(): JSONObject {
                var jsonObject: JSONObject
                // Builds the object from the current contents of playerData, with playerId stored
                // at the top level next to the nested object.
                val result = runCatching {
                    val returnObject = JSONObject()
                    returnObject.put("playerId", playerId)
                    
                    val conflictSingleViewObject = JSONObject()
                    val currentPlayerData = getPlayerData()
                    for (key in currentPlayerData.keys) {
                        conflictSingleViewObject.put(key, Android.mapToJSON(currentPlayerData.get(key)))
                    }
                    returnObject.put("conflictSingleViewInfo", conflictSingleViewObject)
                    returnObject
                }
                // Any failure while building gives an empty JSONObject, without even playerId, and
                // nothing is thrown.
                jsonObject = if(result.isFailure)JSONObject() else result.getOrThrow()
                return jsonObject
            }
        }

        /**
         * Achievements - increment [com.galvivo.AuthV4.Helper.AuthV4HelperListener]
         *
         * @param incrementalAchievementId
         * @param value
         */

        @JvmStatic
        fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")

            // Passes a null listener, so the outcome of this call is not reported to the caller.
            achievementsIncrement(incrementalAchievementId, value, null)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Achievements - increment [com.galvivo.AuthV4.Helper.AuthV4HelperListener] + with listener
         *
         * @param incrementalAchievementId -
         * @param value                    -
         * @param listener                 -
         */

        @JvmStatic
        fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")

            getHelper().achievementsIncrement(incrementalAchievementId, value, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Achievements - reveal [com.galvivo.AuthV4.Helper.AuthV4HelperListener]
         *
         * @param achievementId
         */

        @JvmStatic
        fun achievementsReveal(achievementId: String) {
            LoggerImpl.apiCalledLog(TAG, achievementId)

            // Passes a null listener, so the outcome of this call is not reported.
            achievementsReveal(achievementId, null)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Achievements - reveal [com.galvivo.AuthV4.Helper.AuthV4HelperListener] + with listener
         *
         * @param achievementId
         * @param listener
         */

        @JvmStatic
        fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)

            getHelper().achievementsReveal(achievementId, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Achievements - unlock [com.galvivo.AuthV4.Helper.AuthV4HelperListener]
         *
         * @param achievementId
         */

        @JvmStatic
        fun achievementsUnlock(achievementId: String) {
            LoggerImpl.apiCalledLog(TAG, achievementId)

            // Passes a null listener, so the outcome of this call is not reported.
            achievementsUnlock(achievementId, null)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Achievements - unlock [com.galvivo.AuthV4.Helper.AuthV4HelperListener] + with listener
         *
         * @param achievementId
         * @param listener
         */

        @JvmStatic
        fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)

            getHelper().achievementsUnlock(achievementId, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Connecting [com.galvivo.AuthV4.Helper.AuthV4HelperListener] Start with Play Game Services sign-in.
         * You should call this function when you call a function for
         * using GooglePlayGame.
         *
         * @param    providerType [com.galvivo.AuthV4.ProviderType] IDP supporting Google Play Game Service
         *                    Only [com.galvivo.AuthV4.ProviderType.GOOGLE_PLAY_GAMES]
         * @param     listener     Register a callback for Play Game Service.
         */

        @JvmStatic
        fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
            val params = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, params)

            getHelper().connect(providerType, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Disconnect [com.galvivo.AuthV4.Helper.AuthV4HelperListener] from Play Game Services.<br>
         * <br>
         * This function should be called when user taps log out button.<br>
         *
         * @param     providerType [com.galvivo.AuthV4.ProviderType] Disconnect From Google Play Game Service
         *             Only [com.galvivo.AuthV4.ProviderType.GOOGLE_PLAY_GAMES]
         * @param    listener      Register a callback for the Play Game Service.
         */

        @JvmStatic
        fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
            val params = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, params)

            getHelper().disconnect(providerType, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Chosen again on every call from com.galvivo.core.Configuration.googleLegacySupport. Every
         * Helper call made after the flag changes goes to the other implementation.
         */
        private fun getHelper(): AuthV4Helper {
            return if (com.galvivo.core.Configuration.googleLegacySupport) {
                AuthV4HelperLegacy
            } else {
                AuthV4HelperPlayGames
            }
        }

        @JvmStatic
        fun getIdpList(): ArrayList<ProviderType> {
            LoggerImpl.apiCalledLog(TAG, "")

            // The result is a new ArrayList, so callers can change it without touching the list
            // AuthV4.getIdpList returned.
            val idpList : ArrayList<ProviderType> = ArrayList( AuthV4.getIdpList())

            LoggerImpl.apiReturnLog(TAG, "getIDPList")

            return idpList
        }

        /**
         * Leaderboards[com.galvivo.AuthV4.Helper.AuthV4HelperListener] submit score
         *
         * @param leaderboardId -
         * @param score         -
         */

        @JvmStatic
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)

            // Passes a null listener, so the outcome of this call is not reported.
            leaderboardsSubmitScore(leaderboardId, score, null)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * [com.galvivo.AuthV4.Helper.AuthV4HelperListener] submit score. + with listener
         *
         * @param leaderboardId -
         * @param score         -
         * @param listener      -
         */

        @JvmStatic
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)

            getHelper().leaderboardsSubmitScore(leaderboardId, score, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }


        /**
         * Log out Completely to Play Game Services.
         * You should call this function after you want to disconnect the Play Game Service
         * And You should call defined callback function with success
         *
         * @param    listener                Register a callback for the Play Game Signout.
         */

        @JvmStatic
        fun playerDelete(listener: AuthV4HelperListener) {
            val params = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, params)

            getHelper().playerDelete(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Resolves a conflict detected with the account selected by the user.<br/>
         *<br/>
         *To use this function, a conflict must already exist.<br/>
         *- Checks whether a conflict exists through onAuthV4Helper callback<br/>
         *- When showConflict or resolveConflict is called and there is an existing account selected through Choose Account, the function exits without any action<br/>
         *- The success or failure of this function can be known through the callback<br/>
         * @param listener         Callback called when resolveConflict is completed.
         */

        @JvmStatic
        fun resolveConflict(listener: AuthV4HelperListener) {
            val params = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, params)

            getHelper().resolveConflict(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Show the view for Achievements in your GooglePlay Service.
         *
         * @param listener          Register a callback for the Achievements Show.
         */

        @JvmStatic
        fun showAchievements(listener: AuthV4HelperListener?) {
            val params = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, params)

            getHelper().showAchievements(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Understands whether duplicate accounts exist.<br/>
         *<br/>
         *To use this function, a duplicate account must exist. <br/>
         *- If the account does not actually exist, handle the restoration of the data from the game server.<br/>
         *- This method should be called when the duplicate account selection view is to be exposed to the user. <br/>
         *- If the image is not displayed, call the showConflict function again or handle the restoration of the data from the game server.<br/>
         * @param conflictData         ConflictSingleViewInfo
         * @param listener         Callback called when showConflict is completed.
         */

        @JvmStatic
        fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener) {
            val params = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, params)

            getHelper().showConflict(conflictData, listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun showConflict(listener: AuthV4HelperListener) {
            val params = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, params)

            getHelper().showConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Show the view for Leaderboard in your GooglePlay Service.
         *
         * @param listener         Register a callback for the Leaderboard Show.
         */

        @JvmStatic
        fun showLeaderboard(listener: AuthV4HelperListener) {
            val params = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, params)

            getHelper().showLeaderboard(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Start with Play Game Services sign-in.<br/>
         * You should call this function when you call a function for using GooglePlayGame.<br/>
         *
         * @param listener Register a callback for the Play Game Service.
         */

        @JvmStatic
        fun signIn(listener: AuthV4HelperListener?) {
            val params = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, params)

            getHelper().signIn(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Disconnect [com.galvivo.AuthV4.Helper.AuthV4HelperListener] from Play Game Services.
         * This function should be called when user taps log out button.
         *
         * @param listener – Register a callback for the Play Game Service.
         */

        @JvmStatic
        fun signOut(listener: AuthV4HelperListener) {
            val params = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, params)

            getHelper().signOut(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * The AuthHiveHelper switches the account to the user.
         */

        @JvmStatic
        fun switchAccount(listener: AuthV4HelperListener) {
            val params = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, params)

            getHelper().switchAccount(listener)

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Sync data from IDP's friend lists to HIVE server
         */
        @JvmStatic
        fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) {
            val params = String.format("listener = %s", listener)
            LoggerImpl.apiCalledLog(TAG, params)
            getHelper().syncAccount(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Callback listener for Play Game Service functions.
         */
        interface AuthV4HelperListener {

            /**
             * Returns the result of a function about Play Game Service using [AuthV4HelperListener].
             *
             * @param           result          Operation result (error code, etc.)
             * @param           playerInfo      Resolved [PlayerInfo]
             */
            fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?)
        }
    }

    /**
     * This is the function called the first time Auth is used.<br>
     *
     * @param listener [AuthV4SetupListener] listener
     */
    @JvmStatic
    fun setup(listener: AuthV4SetupListener?) {
        AuthV4Impl.setup(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * It is just as same as the function name. just logging out
     *
     * @param listener [AuthV4SignOutListener] listener
     */
    @JvmStatic
    fun playerDelete(listener: AuthV4SignOutListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.playerDelete(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This function should be called when the user tries to sign out.<br>
     * <br>
     * Again, the login process must do the same thing as the call to the signIn.<br>
     *
     * @param listener [AuthV4SignOutListener] listener
     */
    @JvmStatic
    fun signOut(listener: AuthV4SignOutListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.signOut(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Pop up IDP and sign in.<br>
     * Select an account upon successful login.<br>
     * <br>
     * When called with a function at startup, the priority of accounts required to sign in is returned together.<br>
     * idpCode of account that require login first according to priority. <br>
     * If it is successful, the remainder after that should get signUp information from the game server.<br>
     * <p>
     * In the state of NOT comply with the agreement, will return **SIGNIN_SHOW_NOT_AGREEMENT**.<br>
     * You have to set up for connect to server.<br>
     *
     * @param providerType IDP Type
     * @param listener     [AuthV4SignInListener] listener
     */
    @JvmStatic
    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener?) {
        // The provider is logged by its value string, for example "GOOGLE".
        val params = String.format("ProviderType = %s, listener = %s", providerType.value, listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.signIn(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Sign in with an auth key.<br>
     *
     * @param authKey  The necessary key value to create requestToken.
     * @param listener [AuthV4SignInListener] listener
     */
    @JvmStatic
    fun signInWithAuthKey(authKey: String?, listener: AuthV4SignInListener?) {
        // The auth key is a credential and is kept out of the log
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.signInWithAuthKey(authKey, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Sign in with a previously stored player id.<br>
     *
     * @param playerId      Stored player id to sign in with
     * @param useAutoSignIn Whether to use auto sign-in
     * @param listener      [AuthV4SignInListener] listener
     */
    @JvmStatic
    fun signInWithStoredPlayerId(playerId: Long, useAutoSignIn: Boolean, listener: AuthV4SignInListener?) {
        // The player id and auto sign-in flag are both written to the call log.
        val params = String.format("playerId = %s, useAutoSignIn = %b, listener = %s", playerId, useAutoSignIn, listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.signInWithStoredPlayerId(playerId, useAutoSignIn, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Connect accounts and attempt to sign in if connection succeeds.<br>
     * <br>
     * This is a function that connects accounts.<br>
     * When a call is called, select an account, and if successful, the account and the account that has been logged in are connected.<br>
     * When this function is called, the data is set to be transferred to to the account that has already been logged in.<br>
     * After proceeding with this function, call the signIn again, and if the signIn succeed,
     * return the playerInfo in same way as the sign-in.<br> And proceed with the part that should be proceeded.<br>
     *
     * @param providerType IDP Type
     * @param listener     [AuthV4ConnectListener] listener
     */
    @JvmStatic
    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        val params = String.format("ProviderType = " + providerType + ", listener = " + listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.connect(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Connect accounts and attempt to sign in and return player information if connection succeeds.<br>
     *
     * @param authKey  The necessary key value to create requestToken. (Get it from client SDK - WEVERSE, SLF)
     * @param listener [AuthV4ConnectListener] listener
     */
    @JvmStatic
    fun connectWithAuthKey(authKey: String?, listener: AuthV4ConnectListener?) {
        val params = String.format("listener = $listener")
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.connectWithAuthKey(authKey, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a function that registers a listener to detect a change between disabled and enabled provider.<br>
     * Only changes between disabled and enabled provider are detected.<br>
     * The status is automatically checked at ShowSignIn.<br>
     * @param listener [AuthV4CheckProviderListener] listener
     */
    @JvmStatic
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.setProviderChangedListener(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a function that checks whether a provider is disabled and returns result for one provider.<br>
     *
     * @param providerType IDP Type
     * @param listener [AuthV4CheckProviderListener] listener
     */
    @JvmStatic
    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        val params = String.format("ProviderType = " + providerType + ", listener = " + listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.checkProvider(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a function that offers valid providers in return.<br>
     */
    @JvmStatic
    fun getIdpList(): List<ProviderType> {
        LoggerImpl.apiCalledLog(TAG, "")

        val idpList = AuthV4Impl.getIdpList()

        LoggerImpl.apiReturnLog(TAG, "getIDPList")

        return idpList
    }

    /**
     * This is a function that checks whether maintenance value exists internally and returns the result.<br>
     *
     * @param isShow    - The flag to determine whether to show Maintenance.<br>
     * true: It calls when the caller ( if after 'AuthV4Setup', check the maintenance. If it is before then just register listener.)<br>
     * false: Asynchronous calls from the outside, just registering listener. <br>
     *
     * @param listener  [AuthV4MaintenanceListener] listener.<br>
     *
     * If you set true in 'isShow' value, you will get callback where you registered. (asynchronous)<br>
     *
     * If show maintenance (or blacklist), and the player click the first button, return is 'AuthV4MaintenanceActionType.EXIT' (= 2) at callback.<br>
     *
     */
    @JvmStatic
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val params = String.format("isShow = %b, listener = %s", isShow, listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.checkMaintenance(isShow, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a function that checks whether blacklist value exists internally and returns the result.<br>
     *
     * @param isShow   - The flag to determine whether to show Maintenance.<br>
     * true: It calls when the caller ( if after 'AuthV4Setup', check the maintenance. If it is before then just registering listener.)<br>
     * false: Asynchronous calls from the outside, just registering listener. <br>
     *
     * @param listener  [AuthV4MaintenanceListener] listener.<br>
     *
     * If you set true in 'isShow' value, you will get callback where you registered. (asynchronous)<br>
     *
     * If show maintenance (or blacklist), and the player click the first button, return is 'AuthV4MaintenanceActionType.EXIT' (= 2) at callback.<br>
     *
     */

    @JvmStatic
    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val params = String.format("isShow = %b, listener = %s", isShow, listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.checkBlacklist(isShow, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Selects the player to keep when an account conflict occurred.<br>
     *
     * @param selectedPlayerId  Id of the selected player
     * @param listener          [AuthV4SignInListener] listener
     */
    @JvmStatic
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?) {
        val params = "PlayerInfo = $selectedPlayerId, listener = $listener"
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.selectConflict(selectedPlayerId, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a function performed when there are duplicate account information values.<br>
     * <br>
     * Open the select duplicate screen and let the user select an option.<br>
     * The result is returned as a callback of the function 'connect'.<br>
     * - If user selects the account
     *
     * @param currentPlayerData   The data value of the current user (set in the original form)
     * @param conflictPlayerData   The data value of the conflict user (set in the original form)
     * @param listener    [AuthV4SignInListener] listener
     */
    @JvmStatic
    fun showConflictSelection(currentPlayerData: Map<String, Any>?, conflictPlayerData: Map<String, Any>?, listener: AuthV4SignInListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)
        
        AuthV4Impl.showConflictSelection(currentPlayerData, conflictPlayerData, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a send device authentication request function<br>
     * <br>
     * Device sign-in occurs in the following situations.<br>
     * If Sign-in to the AuthHive server was successful call the showDeviceManagement, it opens sign-in, etc.<br>
     * In addition, success/failure of the sign-in screen, errors will be sent to the callback.<br>
     *
     * @param listener [AuthV4ShowDeviceManagementListener] listener
     */
    @JvmStatic
    fun showDeviceManagement(listener: AuthV4ShowDeviceManagementListener) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.showDeviceManagement(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Open sign-in popup view of AuthHive.
     *
     * @param listener Callback called when showSignIn is completed.
     */
    @JvmStatic
    fun showSignIn(listener: AuthV4SignInListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.showSignIn(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Open AuthShowIdentityVerification popup view of AuthHive.
     *
     * @param listener Callback called when showIdentityVerification is completed.
     */

    @JvmStatic
    fun showIdentityVerification(listener: AuthV4ShowIdentityVerificationListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.showIdentityVerification(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a send chatbot inquiry request function
     *
     * @param additionalInfo Additional info to send with the chatbot inquiry.
     * @param listener Callback function.
     */

    @JvmStatic
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?) {
        val param = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, param)

        AuthV4Impl.showChatbotInquiry(additionalInfo, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a inquiry request function
     *
     * @param listener [AuthV4ShowInquiryListener] listener
     */
    @JvmStatic
    fun showInquiry(listener: AuthV4ShowInquiryListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.showInquiry(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a open my inquiry front page function
     *
     * @param listener [AuthV4ShowMyInquiryListener] listener
     */
    @JvmStatic
    fun showMyInquiry(listener: AuthV4ShowMyInquiryListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.showMyInquiry(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a function to open the terms of use page
     *
     * @param listener [AuthV4ShowTermsListener] listener
     */
    @JvmStatic
    fun showTerms(listener: AuthV4ShowTermsListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.showTerms(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a function to show player's profile.<br>
     *
     * @param playerId      ProfileInfo of player whose profile you want to get<br>
     * @param listener      Register a callback for the ShowProfile call.<br>
     */
    @JvmStatic
    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener?) {
        val params = String.format("playerId = %s, listener = %s", playerId, listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.showProfile(playerId, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a Create PlayerId List from Local
     * This function returns previously stored PlayerID List.
     *
     * @param listener      [AuthV4PlayerIdListListener] listener<br>
     */
    @JvmStatic
    fun getStoredPlayerIdList(listener: AuthV4PlayerIdListListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.getStoredPlayerIdList(listener) //callback

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a Get ProfileInfo List
     * This function get profileInfos of players whose ids you submit.
     *
     * @param listener      [AuthV4GetProfileListener] listener<br>
     */
    @JvmStatic
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.getProfile(playerIdList, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a Delete a playerId Entry
     * This function delete previously stored PlayerID List where id is matched.
     *
     * @param playerId Target player id to delete<br>
     * @param listener      [AuthV4DeletePlayerIdListener] listener<br>
     */
    @JvmStatic
    fun deleteStoredPlayerId(playerId: Long, listener: AuthV4DeletePlayerIdListener?) {
        val params = String.format("playerId = %s, listener = %s", playerId, listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.deleteStoredPlayerId(playerId, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a Save a playerId Entry
     * This function save currentPlayerId from Hive.SignIn Result.
     *
     * @param listener      [AuthV4StorePlayerIdListener] listener<br>
     */
    @JvmStatic
    fun storeCurrentPlayerId(listener: AuthV4StorePlayerIdListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.storeCurrentPlayerId(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This is a function to return the hashed DI value.<br/>
     *
     * @param listener  [AuthV4GetHashedDiListener] listener<br/>
     */
    @JvmStatic
    fun getHashedDi(listener: AuthV4GetHashedDiListener) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)
        
        AuthV4Impl.getHashedDi(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @Deprecated(message = "kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.requestPermissionViewData(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Returns the ageGateU13 configuration value.
     *
     * @return  When use ageGateU13 value.
     */
    @Deprecated(message = "4.10.1")
    fun getAgeGateU13(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")

        // Configuration here has no import, so it resolves to the class in this package, not the
        // com.galvivo.core.Configuration that Helper.getHelper reads.
        val result = Configuration.ageGateU13

        LoggerImpl.apiReturnLog(TAG, "getAgeGateU13 : $result")

        return result
    }

    /**
     * This is a function to display a pop-up to the user to confirm
     * whether the user is an adult.<br/><br/>
     *
     * @param listener Register a callback for the AdultConfirm popup call.
     */
    @JvmStatic
    @Deprecated(message = "25.7.0")
    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)
        
        AuthV4Impl.showAdultConfirm(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun isAutoSignIn(): Boolean{
        LoggerImpl.apiCalledLog(TAG, "")
        // Reads the current state from AuthV4Impl at each call; the value is not cached here.
        val isAutoSignIn = AuthV4Impl.isAutoSignIn
        LoggerImpl.apiReturnLog(TAG, "isAutoSignIn : $isAutoSignIn")
        return isAutoSignIn
    }

    @JvmStatic
    fun getPlayerInfo(): PlayerInfo?{
        LoggerImpl.apiCalledLog(TAG, "")
        // Returns the stored instance itself, not a copy, so changes made by the caller affect
        // what later calls return.
        val playerInfo = AuthV4Account.playerInfo
        // Only playerId is written at info level; the player token stays out of the log.
        LoggerImpl.iL(TAG, "PlayerInfo : ${playerInfo?.playerId}")
        // Only playerId goes into the return log; when there is no player, it reads "null".
        LoggerImpl.apiReturnLog(TAG, "getPlayerInfo : ${playerInfo?.playerId}")
        return playerInfo
    }

    @JvmStatic
    fun resetAgreement(){
        LoggerImpl.apiCalledLog(TAG, "")
        AuthV4Impl.resetAgreement()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun setFacebookPermission(permission: List<String>){
        LoggerImpl.apiCalledLog(TAG, "")
        AuthV4Impl.setFacebookPermission(permission)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?) {
        val params = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.getProviderFriendsList(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /** interfaces **/

    /**
     * Callback listener for [setup]
     */
    interface AuthV4SetupListener {

        /**
         * Returns the result of the [AuthV4.setup] function.<br>
         * <br>
         * If the isAutoSignin is true, call [AuthV4.signIn].
         * Currently, calling provides additional actions internally.<br>
         * - If maintenance has already been checked, it will be ignored.<br>
         * - If the login fails:<br>
         * &nbsp;&nbsp;1. If it is necessary to agree again, go to the agreement screen.<br>
         * &nbsp;&nbsp;2. If it is necessary to log in again, log in again.<br>
         * &nbsp;&nbsp;If the number of errors has increased, the login screen does not appear, but an error is returned through onAuthV4SignIn.
         * If not, show the login screen directly.<br>
         * &nbsp;&nbsp;If no errors have yet occurred, error information is returned and user behavior is required.
         * <br>
         * If you have already logged in before, proceed with the silent login.<br>
         * <br>
         * @param result [ResultAPI] Result of the function
         * @param isAutoSignIn true if can attempt silent login, false when you have to login with UI
         * @param did Unique Device Identification
         * @param providerTypeList A list of enables(Activated) IDP
         */
        fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<ProviderType>)
    }

    /**
     * Callback listener for [signIn] functions.<br>
     *
     */
    interface AuthV4SignInListener {

        /**
         * Returns the result of a function about [signIn] using [AuthV4SignInListener].<br>
         * <br>
         * - If there is no existing PlayerInfo, create a new one with playerId of 0.<br>
         * - In case of conflict, the provider that has been successfully logged in is saved and the playerId is initialized to 0.<br>
         * &nbsp;&nbsp;After that, use the URL provided together with the message to help the user make a decision.<br>
         * &nbsp;&nbsp;A structure that records provider information together with playerId is required.<br>
         * - Player information among different accounts (guests) may change depending on whether connect succeeded.<br>
         * &nbsp;&nbsp;(Ignore returned information when conflict occurs.)<br>
         *
         * @param   result              Operation result (error code, etc.)
         * @param   playerInfo    Logged in playerInfo
         */
        fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?)
    }

    /**
     * Callback listener for [signOut].<br>
     *
     */
    interface AuthV4SignOutListener {

        /**
         * Returns the result of a function about [signOut].<br>
         *
         * @param   result              Operation result (error code, etc.)
         */
        fun onAuthV4SignOut(result: ResultAPI)
    }

    /**
     * Callback listener for connect.
     *
     */
    interface AuthV4ConnectListener {

        /**
         * This is a callback when connect is completed.
         *
         * @param result              ResultAPI of connect function
         * @param conflictPlayer      PlayerInfo of the conflicting player
         */
        fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?)
    }

    /**
     * Callback listener for [resolveConflict].<br>
     *
     */
    interface AuthV4ResolveConflictListener {

        /**
         * Returns the result of a function to [resolveConflict].<br>
         *
         * @param   result              Operation result (error code, etc.)
         */
        fun onAuthV4ResolveConflict(result: ResultAPI)
    }

    /**
     * Callback listener for [showProfile].<br>
     *
     */
    interface AuthV4ShowProfileListener {

        /**
         * Returns the result of a function about ShowProfile using [AuthV4ShowProfileListener].<br>
         *
         * @param           result          Operation result (error code, etc.)
         */
        fun onAuthV4ShowProfile(result: ResultAPI)
    }

    interface AuthV4ShowDeviceManagementListener {
        fun onAuthV4ShowDeviceManagement(result: ResultAPI)
    }


    /**
     * Callback listener for [showIdentityVerification].<br>
     *
     */
    interface AuthV4ShowIdentityVerificationListener {

        /**
         * Returns the result of a function about ShowIdentityVerification using [AuthV4ShowIdentityVerificationListener].<br>
         *
         * @param           result          Operation result (error code, etc.)
         */
        fun onAuthV4ShowIdentityVerification(result: ResultAPI, identity: Identity?)
    }

    /**
     * Callback listener for [showChatbotInquiry].<br>
     */
    interface AuthV4ShowChatbotInquiryListener {

        /**
         * Returns the result of a function about ShowChatbotInquiry using [AuthV4ShowChatbotInquiryListener].<br>
         *
         * @param           result          Operation result (error code, etc.)
         */
        fun onAuthV4ShowChatbotInquiry(result: ResultAPI)
    }

    /**
     * Callback listener for [showInquiry].<br>
     *
     *
     */
    interface AuthV4ShowInquiryListener {

        /**
         * Returns the result of a function about ShowInquiry using [AuthV4ShowInquiryListener].<br>
         *
         * @param           result          Operation result (error code, etc.)
         */
        fun onAuthV4ShowInquiry(result: ResultAPI)
    }

    /**
     * Callback listener for [showMyInquiry].<br>
     *
     *
     */
    interface AuthV4ShowMyInquiryListener {

        /**
         * Returns the result of a function about ShowMyInquiry using [AuthV4ShowMyInquiryListener].<br>
         *
         * @param           result          Operation result (error code, etc.)
         */
        fun onAuthV4ShowMyInquiry(result: ResultAPI)
    }

    /**
     * Callback listener for [showTerms].<br>
     *
     *
     */
    interface AuthV4ShowTermsListener {

        /**
         * Returns the result of a function about ShowTerms using [AuthV4ShowTermsListener].<br>
         *
         * @param           result          Operation result (error code, etc.)
         */
        fun onAuthV4ShowTerms(result: ResultAPI)
    }

    /**
     * Callback listener for [getHashedDi].<br>
     *
     *
     */
    interface AuthV4GetHashedDiListener {

        /**
         * Returns the result of a function about getHashedDi using [AuthV4GetHashedDiListener].<br>
         *
         * @param           resultApi       Operation result (error code, etc.)
         * @param           hashedDi          DI value of the hashed account.
         */
        fun onAuthV4GetHashedDi(resultApi: ResultAPI, hashedDi: String)
    }

    /**
     * Callback listener for [getAgeRange].<br>
     *
     *
     */
    interface AuthV4GetAgeRangeListener {

        /**
         * Returns the result of a function about getAgeRange using [AuthV4GetAgeRangeListener].<br>
         *
         * @param           result          Operation result (error code, etc.)
         * @param           ageRange          Information of user's age range
         */
        fun onAuthV4GetAgeRange(result: ResultAPI, ageRange: AgeRange)
    }

    /**
     * Callback listener for [setAutoLoginEnabled].<br>
     *
     *
     */
    interface AuthV4SetAutoLoginEnabledListener {

        /**
         * Returns the result of a function about setAutoLoginEnabled using [AuthV4SetAutoLoginEnabledListener].<br>
         *
         * @param           resultApi       Operation result (error code, etc.)
         * @param           enabled          Whether auto login is enabled.
         */
        fun onAuthV4SetAutoLoginEnabled(resultApi: ResultAPI, enabled: Boolean)
    }

    interface AuthV4CheckProviderListener {
        /**
         * providerInfo is nullable, so a result may carry no provider details.
         */
        fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?)
    }

    interface AuthV4AgeGateListener {
        fun onAuthV4AgeGate(result: ResultAPI, dateOfBirth: String?)
    }

    interface AuthV4MaintenanceListener {
        /**
         * The list is nullable; callers check it before reading any entry.
         */
        fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?)
    }

    interface AuthV4GetProfileListener {
        /**
         * One ProfileInfo per returned player; the list may be null.
         */
        fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?)
    }

    interface AuthV4PlayerIdListListener {
        fun onAuthV4GetPlayerIdList(result: ResultAPI, playerIdList: ArrayList<Long>?)
    }

    interface AuthV4StorePlayerIdListener {
        fun onAuthV4StorePlayerId(result: ResultAPI)
    }

    interface AuthV4DeletePlayerIdListener {
        fun onAuthV4DeletePlayerId(result: ResultAPI)
    }

    interface AuthV4RefreshAccessTokenListener {
        /**
         * accessToken is empty whenever resultApi is not a success, as refreshAccessToken passes
         * it.
         */
        fun onAuthV4RefreshAccessToken(resultApi : ResultAPI, accessToken : String)
    }

    interface AuthV4ProviderFriendsListener {
        fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerUserIdList: Map<String, Long>?)
    }

    interface AuthV4DisconnectListener {
        fun onAuthV4Disconnect(result: ResultAPI)
    }

    /**
     * Kept only for showAdultConfirm, which is deprecated as well.
     */
    @Deprecated(message = "25.7.0")
    interface AuthV4AdultConfirmListener {
        @Deprecated(message = "25.7.0")
        fun onAuthV4AdultConfirm(result: ResultAPI)
    }

    /**
     * Takes the provider as a plain name, which is how custom providers are keyed in
     * PlayerInfo.customProviderInfoData. It passes the name to the String overload of
     * AuthV4Impl.disconnect.
     */
    @JvmStatic
    fun disconnectWithName(providerName: String?, listener: AuthV4DisconnectListener?) {
        val params = String.format("providerName = $providerName, listener = $listener")
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.disconnect(providerName, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Takes the built-in type and goes to the ProviderType overload of AuthV4Impl.disconnect. Use
     * disconnectWithName for providers known only by name.
     */
    @JvmStatic
    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) {
        val params = String.format("ProviderType = " + providerType + ", listener = " + listener)
        LoggerImpl.apiCalledLog(TAG, params)

        AuthV4Impl.disconnect(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }
}
