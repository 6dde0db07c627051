/*
 * Turns each HiveMatchMaking call into one request and one listener call. A call builds its
 * request, and withBody adds point and extraData where the API takes them. send then stamps the
 * matchId, runs the request through asSignedInPlayer, maps the reply to a ResultAPI and posts the
 * callback; sendGroup only picks MatchMakingGroupData as the wrapper. The object keeps no state
 * between calls.
 */
package com.galvivo.matchmaking

import android.os.Handler
import android.os.Looper
import com.galvivo.MatchMaking.MatchMakingData
import com.galvivo.MatchMaking.MatchMakingDataListener
import com.galvivo.MatchMaking.MatchMakingGroupData
import com.galvivo.MatchMaking.MatchMakingGroupDataListener
import com.galvivo.MatchMaking.MatchMakingResultListener
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveMatchMaking
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.asSignedInPlayer
import com.galvivo.protocol.matchmaking.CreateGroup
import com.galvivo.protocol.matchmaking.DeleteGroupMatching
import com.galvivo.protocol.matchmaking.DeleteRequesting
import com.galvivo.protocol.matchmaking.GetGroupInfoByGroupCode
import com.galvivo.protocol.matchmaking.GetGroupInfoByUser
import com.galvivo.protocol.matchmaking.GetRequestingStatus
import com.galvivo.protocol.matchmaking.JoinGroup
import com.galvivo.protocol.matchmaking.KickGroupUser
import com.galvivo.protocol.matchmaking.LeaveGroup
import com.galvivo.protocol.matchmaking.MatchMaking
import com.galvivo.protocol.matchmaking.MatchMaking.MatchMakingResponse
import com.galvivo.protocol.matchmaking.RequestGroupMatching
import com.galvivo.protocol.matchmaking.RequestMatchMaking
import com.galvivo.protocol.matchmaking.UpdateGroupUser
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * The match-making module behind [com.galvivo.MatchMaking]: each call sends its request of
 * protocol.matchmaking as the signed-in player and answers the listener on the main thread.
 */
object MatchMakingImpl : HiveMatchMaking {

    /**
     * MatchMakingData is built on failure too, around a null JSON, because send passes null
     * whenever the result is not a success.
     */
    override fun requestMatchMaking(matchId: Int, point: Int, extraData: String?, listener: MatchMakingDataListener) =
        send(Protocol { RequestMatchMaking() }.withBody(point, extraData), matchId, { it.response }) { result, data ->
            listener.onMatchMakingData(result, MatchMakingData(data))
        }

    override fun getRequestingStatus(matchId: Int, listener: MatchMakingDataListener) =
        send(Protocol { GetRequestingStatus() }, matchId, { it.response }) { result, data ->
            listener.onMatchMakingData(result, MatchMakingData(data))
        }

    /**
     * Whatever data the reply carries is dropped here; the listener gets only the ResultAPI.
     */
    override fun deleteRequesting(matchId: Int, listener: MatchMakingResultListener) =
        send(Protocol { DeleteRequesting() }, matchId, { it.response }) { result, _ ->
            listener.onMatchMakingResult(result)
        }

    override fun createGroup(matchId: Int, point: Int, extraData: String?, listener: MatchMakingGroupDataListener) =
        sendGroup(Protocol { CreateGroup() }.withBody(point, extraData), matchId, { it.response }, listener)

    /**
     * groupCode goes on the request object, while point and extraData go into the body through
     * withBody.
     */
    override fun joinGroup(matchId: Int, groupCode: String, point: Int, extraData: String?, listener: MatchMakingGroupDataListener) =
        sendGroup(Protocol { JoinGroup().also { it.groupCode = groupCode } }.withBody(point, extraData), matchId, { it.response }, listener)

    override fun leaveGroup(matchId: Int, listener: MatchMakingResultListener) =
        send(Protocol { LeaveGroup() }, matchId, { it.response }) { result, _ ->
            listener.onMatchMakingResult(result)
        }

    /**
     * targetPlayerId is set on the request object; this call sends no point or extraData.
     */
    override fun kickGroupUser(matchId: Int, targetPlayerId: Long, listener: MatchMakingGroupDataListener) =
        sendGroup(Protocol { KickGroupUser().also { it.targetPlayerId = targetPlayerId } }, matchId, { it.response }, listener)

    override fun getGroupInfoByUser(matchId: Int, listener: MatchMakingGroupDataListener) =
        sendGroup(Protocol { GetGroupInfoByUser() }, matchId, { it.response }, listener)

    /**
     * No match id is given here, so send stamps 0 onto this request's matchId.
     */
    override fun getGroupInfoByGroupCode(groupCode: String, listener: MatchMakingGroupDataListener) =
        sendGroup(Protocol { GetGroupInfoByGroupCode().also { it.groupCode = groupCode } }, 0, { it.response }, listener)

    override fun updateGroupUser(matchId: Int, ready: Boolean, point: Int, extraData: String?, listener: MatchMakingGroupDataListener) =
        // The request keeps ready as a field and as a body key; only the body is sent.
        sendGroup(Protocol { UpdateGroupUser().also { it.ready = ready } }.setParam(HiveKeys.KEY_ready, ready)
            .withBody(point, extraData), matchId, { it.response }, listener)

    override fun requestGroupMatching(matchId: Int, listener: MatchMakingGroupDataListener) =
        sendGroup(Protocol { RequestGroupMatching() }, matchId, { it.response }, listener)

    override fun deleteGroupMatching(matchId: Int, listener: MatchMakingGroupDataListener) =
        sendGroup(Protocol { DeleteGroupMatching() }, matchId, { it.response }, listener)

    /**
     * A null extraData is sent as an empty string rather than null; point is sent as given.
     */
    private fun <T : MatchMaking> Protocol<T>.withBody(point: Int, extraData: String?) =
        setParam(HiveKeys.KEY_point, point).setParam(HiveKeys.KEY_extraData, extraData ?: "")

    /**
     * Every group call ends here, so each group listener receives a MatchMakingGroupData, wrapping
     * a null JSON on failure.
     */
    private fun <T : MatchMaking> sendGroup(
        protocol: Protocol<T>, matchId: Int, response: (T) -> MatchMakingResponse,
        listener: MatchMakingGroupDataListener
    ) = send(protocol, matchId, response) { result, data ->
        listener.onMatchMakingGroupData(result, MatchMakingGroupData(data))
    }

    /**
     * Sends the request as the signed-in player (player token, player id and app id in the
     * headers, the access token when the account has one) on the protocol's thread, and calls back
     * on the main thread with the result and the answered JSON (null on failure).
     */
    private fun <T : MatchMaking> send(
        protocol: Protocol<T>, matchId: Int, response: (T) -> MatchMakingResponse,
        callback: (ResultAPI, JSONObject?) -> Unit
    ) {
        // Written on every call before signing, replacing whatever matchId the request object
        // held.
        protocol.protocol.matchId = matchId
        protocol.asSignedInPlayer().request {
            val res = response(it)
            // resultAPI builds the result from the server's msgCode and msg. That result alone
            // decides success, which gates both the warning and the data handed on.
            val result = res.resultAPI(res.msgCode, res.msg)
            // Failures are logged with the request class, for example "[MatchMaking] JoinGroup
            // failed: " followed by the result.
            if (result.isFailure) LoggerImpl.w("[MatchMaking] ${it.javaClass.simpleName} failed: $result")
            // A fresh Handler on the main looper for each reply moves the callback off the thread
            // that ran the request.
            Handler(Looper.getMainLooper()).post { callback(result, if (result.isSuccess) res.data else null) }
        }
    }
}
