/*
 * Fetches the players that one player has blocked in a game with a GET to a chat user endpoint.
 * toResponse wraps the reply in GetBlockMembersResponse, which pulls the blockedUsers array out of
 * the reply's data object.
 */
package com.galvivo.protocol.chat.user

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse
import org.json.JSONArray

/**
 * 차단 사용자 조회
 */
class GetBlockMembers : ProtocolRequest() {
	lateinit var response: GetBlockMembersResponse
		private set

	var gameIndex = -1
	var playerId = "empty"

	override fun toCoreRequest(): Request {
		// If the caller sets nothing, gameIndex -1 and playerId "empty" go into the path
		// unchanged.
		coreRequest.url = "${UrlManager.HiveChat.user}/games/$gameIndex/users/$playerId/blocks"
		coreRequest.method = Request.MethodType.GET
		return super.toCoreRequest()
	}

	override fun toResponse(coreResponse: Response) {
		super.toResponse(coreResponse)
		response = GetBlockMembersResponse(coreResponse)
	}

	class GetBlockMembersResponse(coreResponse: Response) : ChatResponse(coreResponse) {
		/**
		 * Stays null when the call failed, data is missing, or blockedUsers is absent or not an
		 * array.
		 */
		var blockedUsersJsonArray: JSONArray? = null

		init {
			try {
				if (coreResponse.isSuccess) {
					val dataObject = contentJSONObject.optJSONObject("data")
					if (dataObject != null) {
						blockedUsersJsonArray = dataObject.optJSONArray("blockedUsers")
					}
				}
			} catch (e: Exception) {
				// A parse error is logged and reported through resultMessage rather than thrown.
				Logger.protocolLog("$e", Logger.LogType.Warning)
				resultMessage = "[Exception] $e"
			}

		}
	}// 개별 응답 처리에 상속함
}
