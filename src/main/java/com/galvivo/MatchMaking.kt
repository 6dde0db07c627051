/*
 * Wraps an optional matchmaking module behind static entry points and turns its JSON payloads into
 * typed result objects. Each public call forwards its arguments and listener to a HiveMatchMaking
 * delegate that is looked up once. If there is no delegate, the call answers the listener at once
 * with a library-missing ResultAPI and an empty data object. The nested data classes parse JSON in
 * their constructors. The base class fills the request and matching fields first; MatchMakingData
 * or MatchMakingGroupData then add their own fields and, only for a "matched" status, the player
 * or team results. Every toJson writes a flat shape whose keys differ from the input's.
 */
package com.galvivo

import com.galvivo.base.DataModel
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveMatchMaking
import java.util.ArrayList
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

object MatchMaking {
    /**
     * Resolved on first access and cached by lazy, including a null result. If the lookup yields
     * nothing, or an object that is not a HiveMatchMaking, the safe cast gives null. The lookup is
     * never retried, so every later call takes the library-missing path.
     */
    private val matchMakingDelegate: HiveMatchMaking? by lazy {
        HiveModuleManager.getHiveModule(HiveMatchMaking::class.java.name) as? HiveMatchMaking
    }

    /**
     * Like each public entry below, this delegates to the module and falls back through the elvis
     * operator. The listener is called synchronously with the library-missing error and a
     * default-constructed data object whenever the safe-call chain yields null, which includes an
     * absent delegate.
     */
    @JvmStatic
    fun createGroup(
        matchId: Int, point: Int, extraData: String?,
        listener: MatchMakingGroupDataListener
    ) =
        getMatchMaking()?.createGroup(matchId, point, extraData, listener) ?: listener.onMatchMakingGroupData(
            getLibraryMissingError(), MatchMakingGroupData())

    /**
     * A null array gives an empty list, never null. optJSONObject returns null for an entry that
     * is not an object, and the constructor then keeps its defaults, so the list length equals the
     * array length. For example, [{"playerId":5},"x"] gives two members, the second with playerId
     * 0 and ready false.
     */
    private fun createMatchMemberInfoList(array: JSONArray?): ArrayList<MatchMemberInfo> {
        array?.let {
            val matchMemberInfoList = arrayListOf<MatchMemberInfo>()
            for (i in 0 until it.length()) {
                matchMemberInfoList.add(MatchMemberInfo(it.optJSONObject(i)))
            }
            return matchMemberInfoList
        }

        return arrayListOf()
    }

    /**
     * Uses the same null and non-object handling as createMatchMemberInfoList. It serves both the
     * top-level privateInfos results and each team's playerInfos.
     */
    private fun createMatchingPlayerInfoList(array: JSONArray?): ArrayList<MatchingResultPlayerInfo> {
        array?.let {
            val matchMemberInfoList = arrayListOf<MatchingResultPlayerInfo>()
            for (i in 0 until it.length()) {
                matchMemberInfoList.add(MatchingResultPlayerInfo(it.optJSONObject(i)))
            }
            return matchMemberInfoList
        }

        return arrayListOf()
    }

    /**
     * Each element is parsed by MatchingResultTeamInfo, which calls back into
     * createMatchingPlayerInfoList for its players. A missing team array and a team without a
     * playerInfos array therefore both end as empty lists.
     */
    private fun createMatchingTeamInfoList(array: JSONArray?): ArrayList<MatchingResultTeamInfo> {
        array?.let {
            val matchingResultTeamInfoList = arrayListOf<MatchingResultTeamInfo>()
            for (i in 0 until it.length()) {
                matchingResultTeamInfoList.add(MatchingResultTeamInfo(it.optJSONObject(i)))
            }
            return matchingResultTeamInfoList
        }

        return arrayListOf()
    }

    @JvmStatic
    fun deleteGroupMatching(matchId: Int, listener: MatchMakingGroupDataListener) =
        getMatchMaking()?.deleteGroupMatching(matchId, listener) ?: listener.onMatchMakingGroupData(
            getLibraryMissingError(), MatchMakingGroupData())

    /**
     * Takes the result-only listener, so the fallback reports just the error, with no data object.
     */
    @JvmStatic
    fun deleteRequesting(matchId: Int, listener: MatchMakingResultListener) =
        getMatchMaking()?.deleteRequesting(matchId, listener) ?: listener.onMatchMakingResult(
            getLibraryMissingError())

    @JvmStatic
    fun getGroupInfoByGroupCode(
        groupCode: String,
        listener: MatchMakingGroupDataListener
    ) = getMatchMaking()?.getGroupInfoByGroupCode(groupCode, listener) ?: listener.onMatchMakingGroupData(
        getLibraryMissingError(), MatchMakingGroupData())

    @JvmStatic
    fun getGroupInfoByUser(matchId: Int, listener: MatchMakingGroupDataListener) =
        getMatchMaking()?.getGroupInfoByUser(matchId, listener) ?: listener.onMatchMakingGroupData(getLibraryMissingError(), MatchMakingGroupData())

    /**
     * Built fresh on each call. It pairs the fixed numeric code -13 with CommonLibraryMissing and
     * is the only error this object creates itself.
     */
    private fun getLibraryMissingError(): ResultAPI {
        return ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "MatchMaking library missing.")
    }

    /**
     * The single access point for the cached delegate; every public entry reads it through here.
     */
    private fun getMatchMaking() = matchMakingDelegate

    @JvmStatic
    fun getRequestingStatus(matchId: Int, listener: MatchMakingDataListener) =
        getMatchMaking()?.getRequestingStatus(matchId, listener) ?: listener.onMatchMakingData(
            getLibraryMissingError(), MatchMakingData())

    @JvmStatic
    fun joinGroup(
        matchId: Int,
        groupCode: String,
        point: Int,
        extraData: String?,
        listener: MatchMakingGroupDataListener
    ) = getMatchMaking()?.joinGroup(matchId, groupCode, point, extraData, listener) ?: listener.onMatchMakingGroupData(
        getLibraryMissingError(), MatchMakingGroupData())

    /**
     * targetPlayerId is a Long, the same type as playerId in MatchMemberInfo, so an id taken from
     * memberInfoList can be passed as is.
     */
    @JvmStatic
    fun kickGroupUser(
        matchId: Int, targetPlayerId: Long,
        listener: MatchMakingGroupDataListener
    ) =
        getMatchMaking()?.kickGroupUser(matchId, targetPlayerId, listener) ?: listener.onMatchMakingGroupData(
            getLibraryMissingError(), MatchMakingGroupData())

    @JvmStatic
    fun leaveGroup(matchId: Int, listener: MatchMakingResultListener) =
        getMatchMaking()?.leaveGroup(matchId, listener) ?: listener.onMatchMakingResult(
            getLibraryMissingError())

    @JvmStatic
    fun requestGroupMatching(matchId: Int, listener: MatchMakingGroupDataListener) =
        getMatchMaking()?.requestGroupMatching(matchId, listener) ?: listener.onMatchMakingGroupData(
            getLibraryMissingError(), MatchMakingGroupData())

    @JvmStatic
    fun requestMatchMaking(
        matchId: Int,
        point: Int,
        extraData: String?,
        listener: MatchMakingDataListener
    ) =
        getMatchMaking()?.requestMatchMaking(matchId, point, extraData, listener) ?: listener.onMatchMakingData(
            getLibraryMissingError(), MatchMakingData())

    @JvmStatic
    fun updateGroupUser(
        matchId: Int, ready: Boolean, point: Int,
        extraData: String?, listener: MatchMakingGroupDataListener
    ) =
        getMatchMaking()?.updateGroupUser(matchId, ready, point, extraData, listener) ?: listener.onMatchMakingGroupData(
            getLibraryMissingError(), MatchMakingGroupData())

    /**
     * The data argument is never null on the fallback path. There it is a default MatchMakingData
     * with empty strings, zero numbers, matchingType "unknown" and null result lists.
     */
    interface MatchMakingDataListener {
        fun onMatchMakingData(result: ResultAPI, data: MatchMakingData)
    }

    interface MatchMakingGroupDataListener {
        fun onMatchMakingGroupData(result: ResultAPI, data: MatchMakingGroupData)
    }

    interface MatchMakingResultListener {
        fun onMatchMakingResult(result: ResultAPI)
    }

    /**
     * The value strings, not the enum constants, are what is stored in
     * IMatchMakingData.matchingType and written by toJson.
     */
    enum class MatchingType(val value: String) {
        PLAYER(value = "player"),
        TEAM(value = "team"),
        UNKNOWN(value = "unknown")
    }

    /**
     * The base of both result types. matchingType is never read from JSON here; it stays "unknown"
     * unless a subclass sets it. Missing nested objects leave the defaults of empty strings and
     * zero ints.
     */
    open class IMatchMakingData : DataModel {
        var requestStatus: String = ""
        var requestTimeUtc: String = ""
        var matchingStatus: String = ""
        var matchingId: String = ""
        var matchingType: String = MatchingType.UNKNOWN.value
        var requestGameIndex: Int = 0
        var requestMatchId: Int = 0

        constructor() {}

        /**
         * Reads three nested objects and one top-level key. For example,
         * {"matchInfo":{"gameIndex":2,"matchId":7},"matchingInfo":{"status":"matched","matchingId":"m1"}}
         * sets requestGameIndex 2, requestMatchId 7, matchingStatus "matched" and matchingId "m1".
         * It leaves requestStatus and requestTimeUtc empty.
         */
        constructor(jsonData: JSONObject?) {
            jsonData?.let {
                // matchInfo
                it.optJSONObject("matchInfo")?.let {
                    // optInt returns the default 0 when the key is missing or cannot be converted
                    // to an int, so 0 cannot be told apart from an absent value.
                    this.requestGameIndex = it.optInt("gameIndex", 0)
                    this.requestMatchId = it.optInt("matchId", 0)
                }

                // requestingStatus
                this.requestStatus = it.optString("requestingStatus")

                // requestingInfo
                it.optJSONObject("requestingInfo")?.let {
                    this.requestTimeUtc = it.optString("requestTimeUtc")
                }

                // matchingInfo
                it.optJSONObject("matchingInfo")?.let {
                    this.matchingStatus = it.optString("status")
                    this.matchingId = it.optString("matchingId")
                }
            }
        }

        /**
         * Writes a flat object whose keys differ from the constructor's nested input, such as
         * requestGameIndex instead of matchInfo.gameIndex. The output therefore cannot be fed back
         * into the JSON constructor to rebuild the same values.
         */
        open fun toJson(): JSONObject {
            val json = JSONObject()
            // Any throw from put skips the remaining puts, and the partly filled object is still
            // returned.
            try {
                json.put("requestGameIndex", this.requestGameIndex)
                json.put("requestMatchId", this.requestMatchId)
                json.put("requestStatus", this.requestStatus)
                json.put("requestTimeUtc", this.requestTimeUtc)
                json.put("matchingStatus", this.matchingStatus)
                json.put("matchingId", this.matchingId)
                json.put("matchingType", this.matchingType)

            } catch (ignore: Throwable) {
            }

            return json
        }
    }

    /**
     * One player in a matching result. The JSON constructor starts from the primary defaults and
     * overwrites all three fields when jsonData is non-null; missing keys give 0, 0 and an empty
     * string.
     */
    data class MatchingResultPlayerInfo(
        var playerId: Long = 0,
        var point: Int = 0,
        var extraData: String = ""
    ) {
        constructor(jsonData: JSONObject?) : this() {
            jsonData?.let {
                this.playerId = it.optLong("playerId")
                this.point = it.optInt("point", 0)
                this.extraData = it.optString("extraData")
            }
        }
    }

    /**
     * teamIndex defaults to -1 in both constructors, so a team read without a teamIndex key can be
     * told apart from team 0.
     */
    data class MatchingResultTeamInfo(
        var teamIndex: Int = -1,
        var playerInfos: ArrayList<MatchingResultPlayerInfo> = arrayListOf()
    ) {
        constructor(jsonData: JSONObject?) : this() {
            jsonData?.let {
                this.teamIndex = it.optInt("teamIndex", -1)
                this.playerInfos = createMatchingPlayerInfoList(it.optJSONArray("playerInfos"))
            }
        }
    }

    /**
     * The data passed to MatchMakingDataListener. The JSON constructor sets at most one of the two
     * result lists, and both stay null unless the status is "matched".
     */
    class MatchMakingData : IMatchMakingData {
        var requestPlayerId: Long = 0
        var requestPoint: Int = 0
        var requestExtraData: String = ""
        var matchingPlayerInfoList: ArrayList<MatchingResultPlayerInfo>? = null
        var matchingTeamInfoList: ArrayList<MatchingResultTeamInfo>? = null

        constructor() {}

        /**
         * super(jsonData) runs before this body, so matchingStatus is already filled when it is
         * compared below.
         */
        constructor(jsonData: JSONObject?) : super(jsonData) {
            jsonData?.let {
                // playerId
                this.requestPlayerId = it.optLong("playerId")

                // requestingInfo
                it.optJSONObject("requestingInfo")?.let {
                    // point
                    this.requestPoint = it.optInt("point", 0)

                    // extraData
                    this.requestExtraData = it.optString("extraData")
                }

                // The result lists are read only for the exact string "matched". Any other status
                // leaves both lists null and matchingType "unknown".
                if (this.matchingStatus == "matched") {

                    // matchingInfo
                    it.optJSONObject("matchingInfo")?.let {

                        // players information
                        if (it.has("privateInfos")) {
                            // privateInfos takes precedence: since let is inline, this return
                            // leaves the constructor, and teamInfos is not read even if both keys
                            // are present. If the key exists but is not an array, the list is
                            // empty yet matchingType is still set to "player".
                            this.matchingPlayerInfoList = createMatchingPlayerInfoList(it.optJSONArray("privateInfos"))
                            this.matchingType = MatchingType.PLAYER.value
                            return
                        }

                        // teams information
                        if (it.has("teamInfos")) {
                            // Reached only when privateInfos is absent. If a matched result has
                            // neither key, both lists stay null and matchingType remains
                            // "unknown".
                            this.matchingTeamInfoList = createMatchingTeamInfoList(it.optJSONArray("teamInfos"))
                            this.matchingType = MatchingType.TEAM.value
                            return
                        }
                    }
                }
            }
        }

        /**
         * Extends the base JSON. The list keys are written only when the lists are non-null, so an
         * unmatched result has no matchingPlayerInfoList or matchingTeamInfoList key.
         */
        override fun toJson(): JSONObject {
            val json = super.toJson()
            try {
                // playerId
                json.put("requestPlayerId", this.requestPlayerId)

                // point
                json.put("requestPoint", this.requestPoint)

                // extraData
                json.put("requestExtraData", this.requestExtraData)

                // matchingPlayerInfoList
                this.matchingPlayerInfoList?.let {
                    val arr = JSONArray()
                    it.forEach {
                        val playerId = it.playerId
                        val point = it.point
                        val extraData = it.extraData

                        // The per-entry try skips a player whose put fails, while the remaining
                        // players are still written.
                        try {
                            val obj = JSONObject()
                            obj.put("playerId", playerId)
                            obj.put("point", point)
                            obj.put("extraData", extraData)
                            arr.put(obj)

                        } catch (ex: Throwable) {
                        }
                    }
                    json.put("matchingPlayerInfoList", arr)
                }

                // matchingTeamInfoList
                this.matchingTeamInfoList?.let {
                    val arr = JSONArray()
                    it.forEach {
                        val teamIndex = it.teamIndex
                        val playerInfos = it.playerInfos

                        // The team-level puts sit outside any per-entry try. A failure here
                        // reaches the outer catch and drops this team, all later teams and the
                        // matchingTeamInfoList key itself.
                        val teamJson = JSONObject()
                        teamJson.put("teamIndex", teamIndex)

                        val playerInfosJson = JSONArray()
                        playerInfos.forEach {
                            val playerId = it.playerId
                            val point = it.point
                            val extraData = it.extraData

                            try {
                                val obj = JSONObject()
                                obj.put("playerId", playerId)
                                obj.put("point", point)
                                obj.put("extraData", extraData)
                                playerInfosJson.put(obj)

                            } catch (ex: Throwable) {
                            }
                        }
                        teamJson.put("playerInfos", playerInfosJson)
                        arr.put(teamJson)
                    }
                    json.put("matchingTeamInfoList", arr)
                }

            } catch (ignore: Throwable) {
            }

            return json
        }
    }

    /**
     * The data passed to MatchMakingGroupDataListener. Unlike MatchMakingData, it reads only
     * teamInfos from a matched result and ignores privateInfos, so matchingType ends as either
     * "unknown" or "team".
     */
    class MatchMakingGroupData : IMatchMakingData {
        var groupCode: String = ""
        var ownerPlayerId: Long = 0
        var memberInfoList: ArrayList<MatchMemberInfo>? = null
        var matchingTeamInfoList: ArrayList<MatchingResultTeamInfo>? = null

        constructor() {}

        constructor(jsonData: JSONObject?) : super(jsonData) {
            // With non-null JSON, memberInfoList is always a list, empty when memberInfos is
            // missing, while groupCode and ownerPlayerId fall back to an empty string and 0. With
            // null JSON or the no-arg constructor, memberInfoList stays null.
            jsonData?.let {
                // groupCode
                this.groupCode = it.optString("groupCode")

                // ownerPlayerId
                this.ownerPlayerId = it.optLong("ownerPlayerId")

                // memberInfos
                this.memberInfoList = createMatchMemberInfoList(it.optJSONArray("memberInfos"))

                // As in MatchMakingData, the base constructor has already set matchingStatus. Team
                // results are added alongside the member list rather than replacing it.
                if (this.matchingStatus == "matched") {

                    // matchingInfo
                    it.optJSONObject("matchingInfo")?.let {
                        // teams information
                        if (it.has("teamInfos")) {
                            this.matchingTeamInfoList = createMatchingTeamInfoList(it.optJSONArray("teamInfos"))
                            this.matchingType = MatchingType.TEAM.value
                        }
                    }
                }
            }
        }

        /**
         * Uses the same layout as MatchMakingData.toJson, except that each member entry also
         * carries ready and there is no matchingPlayerInfoList key.
         */
        override fun toJson(): JSONObject {
            val json = super.toJson()
            try {
                // groupCode
                json.put("groupCode", this.groupCode)

                // ownerPlayerId
                json.put("ownerPlayerId", this.ownerPlayerId)

                // memberInfoList
                this.memberInfoList?.let {
                    val arr = JSONArray()
                    it.forEach {
                        val playerId = it.playerId
                        val ready = it.ready
                        val point = it.point
                        val extraData = it.extraData

                        // A member whose put fails is skipped, and the other members are still
                        // written.
                        try {
                            val obj = JSONObject()
                            obj.put("playerId", playerId)
                            obj.put("ready", ready)
                            obj.put("point", point)
                            obj.put("extraData", extraData)
                            arr.put(obj)

                        } catch (ex: Throwable) {
                        }
                    }
                    json.put("memberInfoList", arr)
                }

                // matchingTeamInfoList
                this.matchingTeamInfoList?.let {
                    val arr = JSONArray()
                    it.forEach {
                        val teamIndex = it.teamIndex
                        val playerInfos = it.playerInfos

                        // As in MatchMakingData, a failure in these team-level puts ends all
                        // remaining serialization through the outer catch.
                        val teamJson = JSONObject()
                        teamJson.put("teamIndex", teamIndex)

                        val playerInfosJson = JSONArray()
                        playerInfos.forEach {
                            val playerId = it.playerId
                            val point = it.point
                            val extraData = it.extraData

                            try {
                                val obj = JSONObject()
                                obj.put("playerId", playerId)
                                obj.put("point", point)
                                obj.put("extraData", extraData)
                                playerInfosJson.put(obj)

                            } catch (ex: Throwable) {
                            }
                        }
                        teamJson.put("playerInfos", playerInfosJson)
                        arr.put(teamJson)
                    }
                    json.put("matchingTeamInfoList", arr)
                }

            } catch (ignore: Throwable) {
            }

            return json
        }
    }

    /**
     * A group member as listed in memberInfos. optBoolean gives false for a missing key or a value
     * that is neither a boolean nor a boolean string, so ready is false in those cases too.
     */
    data class MatchMemberInfo(
        var playerId: Long = 0,
        var ready: Boolean = false,
        var point: Int = 0,
        var extraData: String = ""
    ) {
        constructor(jsonData: JSONObject?) : this() {
            jsonData?.let {
                this.playerId = it.optLong("playerId")
                this.ready = it.optBoolean("ready")
                this.point = it.optInt("point", 0)
                this.extraData = it.optString("extraData")
            }
        }
    }
}
