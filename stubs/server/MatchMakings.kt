package server

import java.time.Instant
import java.util.Random
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * The match-making part of the backend stand-in ([BackendServer]): player requests and groups,
 * held in memory per app (the appId header; each app gets a game index) and match id. The caller
 * is the player of the playerId header with a player token in Authorization. Two waiting players
 * are matched with each other (the nearest points first); two groups that request matching are
 * matched as teams 0 and 1. Answers are plain JSON: the data on 200, {code, reason} on a failure.
 */
class MatchMakings {

    private class Ticket(val playerId: Long, val point: Int, val extraData: String) {
        val time: String = Instant.now().toString()
        var matching: JSONObject? = null
    }

    private class Member(val playerId: Long, var ready: Boolean, var point: Int, var extraData: String)

    private class Group(val code: String, var owner: Long) {
        val members = LinkedHashMap<Long, Member>()
        var requestTime: String? = null
        var matching: JSONObject? = null
    }

    private class Match(val gameIndex: Int, val matchId: Int) {
        val tickets = LinkedHashMap<Long, Ticket>()
        val groups = LinkedHashMap<String, Group>()
        fun groupOf(playerId: Long) = groups.values.firstOrNull { playerId in it.members }
    }

    private val games = HashMap<String, Int>()
    private val matches = HashMap<Pair<Int, Int>, Match>()
    private val random = Random()
    private var matchings = 0

    private fun fail(status: Int, reason: String) = status to JSONObject().put("code", status).put("reason", reason)

    /** Runs [answer] for the calling player and the match of the path's first group, under one lock. */
    private fun asPlayer(call: RestCall, answer: (Long, Match) -> Pair<Int, JSONObject>): Pair<Int, JSONObject> = synchronized(this) {
        val playerId = call.headers["playerId"]?.toLongOrNull()
        val app = call.headers["appId"].orEmpty()
        if (playerId == null || app.isBlank() || call.headers["Authorization"].isNullOrBlank()) return fail(403, "sign in first")
        val gameIndex = games.getOrPut(app) { games.size + 1 }
        val matchId = call.path.firstOrNull()?.toIntOrNull() ?: 0
        answer(playerId, matches.getOrPut(gameIndex to matchId) { Match(gameIndex, matchId) })
    }

    private fun Match.info() = JSONObject().put("gameIndex", gameIndex).put("matchId", matchId)

    private fun playerInfo(playerId: Long, point: Int, extraData: String) =
        JSONObject().put("playerId", playerId).put("point", point).put("extraData", extraData)

    private fun matched(key: String, infos: JSONArray) =
        JSONObject().put("status", "matched").put("matchingId", "${++matchings}").put(key, infos)

    private fun Match.ticketAnswer(ticket: Ticket) = 200 to JSONObject()
        .put("playerId", ticket.playerId).put("matchInfo", info()).put("requestingStatus", "requesting")
        .put("requestingInfo", JSONObject().put("requestTimeUtc", ticket.time).put("point", ticket.point).put("extraData", ticket.extraData))
        .put("matchingInfo", ticket.matching ?: JSONObject().put("status", "matching"))

    private fun Match.groupAnswer(group: Group) = 200 to JSONObject()
        .put("groupCode", group.code).put("ownerPlayerId", group.owner).put("matchInfo", info())
        .put("memberInfos", JSONArray(group.members.values.map {
            playerInfo(it.playerId, it.point, it.extraData).put("ready", it.ready)
        }))
        .put("requestingStatus", if (group.requestTime != null) "requesting" else "notRequesting")
        .apply {
            group.requestTime?.let {
                put("requestingInfo", JSONObject().put("requestTimeUtc", it))
                put("matchingInfo", group.matching ?: JSONObject().put("status", "matching"))
            }
        }

    /** POST /{matchId}/request {point, extraData}: queues the player and matches them with the nearest waiting one. */
    fun request(call: RestCall) = asPlayer(call) { playerId, match ->
        if (playerId in match.tickets) return@asPlayer fail(409, "already requesting")
        val ticket = Ticket(playerId, call.body.optInt("point"), call.body.optString("extraData"))
        match.tickets.values.filter { it.matching == null }.minByOrNull { abs(it.point - ticket.point) }?.let { other ->
            val matching = matched("privateInfos", JSONArray(listOf(other, ticket).map { playerInfo(it.playerId, it.point, it.extraData) }))
            other.matching = matching
            ticket.matching = matching
        }
        match.tickets[playerId] = ticket
        match.ticketAnswer(ticket)
    }

    /** GET /{matchId}/request. */
    fun requestStatus(call: RestCall) = asPlayer(call) { playerId, match ->
        match.tickets[playerId]?.let { match.ticketAnswer(it) } ?: fail(404, "no request")
    }

    /** DELETE /{matchId}/request. */
    fun deleteRequest(call: RestCall) = asPlayer(call) { playerId, match ->
        if (match.tickets.remove(playerId) == null) fail(404, "no request") else 200 to JSONObject()
    }

    /** POST /{matchId}/group {point, extraData}: a new group with the player as owner. */
    fun createGroup(call: RestCall) = asPlayer(call) { playerId, match ->
        if (match.groupOf(playerId) != null) return@asPlayer fail(409, "already in a group")
        var code: String
        do {
            code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        } while (matches.values.any { code in it.groups })
        val group = Group(code, playerId)
        group.members[playerId] = Member(playerId, false, call.body.optInt("point"), call.body.optString("extraData"))
        match.groups[code] = group
        match.groupAnswer(group)
    }

    /** POST /{matchId}/groups/code/{code}/member {point, extraData}. */
    fun joinGroup(call: RestCall) = asPlayer(call) { playerId, match ->
        val group = match.groups[call.path[1]] ?: return@asPlayer fail(404, "no such group")
        when {
            match.groupOf(playerId) != null -> fail(409, "already in a group")
            group.requestTime != null -> fail(409, "the group is requesting matching")
            else -> {
                group.members[playerId] = Member(playerId, false, call.body.optInt("point"), call.body.optString("extraData"))
                match.groupAnswer(group)
            }
        }
    }

    /** DELETE /{matchId}/group: the next member becomes owner; an empty group ends; a waiting request ends. */
    fun leaveGroup(call: RestCall) = asPlayer(call) { playerId, match ->
        val group = match.groupOf(playerId) ?: return@asPlayer fail(404, "not in a group")
        leave(match, group, playerId)
        200 to JSONObject()
    }

    private fun leave(match: Match, group: Group, playerId: Long) {
        group.members.remove(playerId)
        if (group.matching == null) group.requestTime = null
        if (group.members.isEmpty()) match.groups.remove(group.code)
        else if (group.owner == playerId) group.owner = group.members.keys.first()
    }

    /** DELETE /{matchId}/group/members/{playerId}: the owner removes a member. */
    fun kick(call: RestCall) = asPlayer(call) { playerId, match ->
        val group = match.groupOf(playerId) ?: return@asPlayer fail(404, "not in a group")
        val target = call.path[1].toLong()
        when {
            group.owner != playerId -> fail(403, "only the owner kicks")
            target == playerId || target !in group.members -> fail(400, "no such member")
            else -> { leave(match, group, target); match.groupAnswer(group) }
        }
    }

    /** GET /{matchId}/group. */
    fun groupOfUser(call: RestCall) = asPlayer(call) { playerId, match ->
        match.groupOf(playerId)?.let { match.groupAnswer(it) } ?: fail(404, "not in a group")
    }

    /** GET /client/groups?code=: a group of the caller's app by code. */
    fun groupByCode(call: RestCall) = asPlayer(call) { _, caller ->
        val match = matches.values.firstOrNull { it.gameIndex == caller.gameIndex && call.query["code"] in it.groups }
        match?.let { it.groupAnswer(it.groups.getValue(call.query["code"]!!)) } ?: fail(404, "no such group")
    }

    /** POST /{matchId}/group/memberinfo {ready, point, extraData}. */
    fun updateMember(call: RestCall) = asPlayer(call) { playerId, match ->
        val group = match.groupOf(playerId) ?: return@asPlayer fail(404, "not in a group")
        group.members.getValue(playerId).apply {
            ready = call.body.optBoolean("ready")
            point = call.body.optInt("point")
            extraData = call.body.optString("extraData")
        }
        match.groupAnswer(group)
    }

    /** POST /{matchId}/group/request: the owner, all others ready, asks; two asking groups are matched as teams. */
    fun requestGroup(call: RestCall) = asPlayer(call) { playerId, match ->
        val group = match.groupOf(playerId) ?: return@asPlayer fail(404, "not in a group")
        when {
            group.owner != playerId -> fail(403, "only the owner requests")
            group.requestTime != null -> fail(409, "already requesting")
            group.members.values.any { !it.ready && it.playerId != group.owner } -> fail(400, "a member is not ready")
            else -> {
                group.requestTime = Instant.now().toString()
                match.groups.values.firstOrNull { it !== group && it.requestTime != null && it.matching == null }?.let { other ->
                    val teams = JSONArray(listOf(other, group).mapIndexed { index, team ->
                        JSONObject().put("teamIndex", index).put("playerInfos",
                            JSONArray(team.members.values.map { playerInfo(it.playerId, it.point, it.extraData) }))
                    })
                    other.matching = matched("teamInfos", teams)
                    group.matching = other.matching
                }
                match.groupAnswer(group)
            }
        }
    }

    /** DELETE /{matchId}/group/request: the owner withdraws a request not yet matched. */
    fun deleteGroupRequest(call: RestCall) = asPlayer(call) { playerId, match ->
        val group = match.groupOf(playerId) ?: return@asPlayer fail(404, "not in a group")
        when {
            group.owner != playerId -> fail(403, "only the owner withdraws")
            group.requestTime == null -> fail(404, "no request")
            group.matching != null -> fail(409, "already matched")
            else -> { group.requestTime = null; match.groupAnswer(group) }
        }
    }
}
