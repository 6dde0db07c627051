/*
 * Lists the matchmaking calls. Solo requests are answered with data and group calls with group
 * data, while deleteRequesting and leaveGroup report only a result.
 */
package com.galvivo.module.interfaces

import com.galvivo.MatchMaking
import com.galvivo.MatchMaking.MatchMakingDataListener
import com.galvivo.MatchMaking.MatchMakingGroupDataListener
import com.galvivo.MatchMaking.MatchMakingResultListener
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The match-making module behind [MatchMaking]
 */
interface HiveMatchMaking : HiveModule {

    fun requestMatchMaking(matchId: Int, point: Int, extraData: String?, listener: MatchMakingDataListener)

    fun getRequestingStatus(matchId: Int, listener: MatchMakingDataListener)

    fun deleteRequesting(matchId: Int, listener: MatchMakingResultListener)

    fun createGroup(matchId: Int, point: Int, extraData: String?, listener: MatchMakingGroupDataListener)

    /**
     * groupCode is required, while extraData may be null, as in the other calls that take it.
     */
    fun joinGroup(matchId: Int, groupCode: String, point: Int, extraData: String?, listener: MatchMakingGroupDataListener)

    fun leaveGroup(matchId: Int, listener: MatchMakingResultListener)

    fun kickGroupUser(matchId: Int, targetPlayerId: Long, listener: MatchMakingGroupDataListener)

    fun getGroupInfoByUser(matchId: Int, listener: MatchMakingGroupDataListener)

    /**
     * The only call without a matchId; the group code alone picks the group.
     */
    fun getGroupInfoByGroupCode(groupCode: String, listener: MatchMakingGroupDataListener)

    /**
     * Sends the ready flag together with point and extraData in one call.
     */
    fun updateGroupUser(matchId: Int, ready: Boolean, point: Int, extraData: String?, listener: MatchMakingGroupDataListener)

    fun requestGroupMatching(matchId: Int, listener: MatchMakingGroupDataListener)

    fun deleteGroupMatching(matchId: Int, listener: MatchMakingGroupDataListener)

    override fun getHiveModuleName(): String = HiveModuleName.MatchMaking
}
