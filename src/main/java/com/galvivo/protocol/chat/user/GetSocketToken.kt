/*
 * Exchanges Hive SDK credentials for a chat socket token. The constructor fills jsonBody,
 * toCoreRequest posts it as JSON to the player's hive-token endpoint, and toResponse parses the
 * reply. On success the response holds the socket address, the token and the game index.
 */
package com.galvivo.protocol.chat.user

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

/**
 * Socket Token 발급 with Hive SDK Token
 */
class GetSocketToken : ProtocolRequest() {
	lateinit var response: GetSocketTokenResponse
		private set

	var playerId = "empty"

	init {
		// The three keys are added once at construction, so the body is ready before toCoreRequest
		// serialises it.
		jsonBody.put(HiveKeys.KEY_appId)
		jsonBody.put(HiveKeys.KEY_did)
		jsonBody.put(HiveKeys.KEY_hiveSdkToken)
	}

	override fun toCoreRequest(): Request {
		coreRequest.url = "${UrlManager.HiveChat.user}/users/$playerId/hive-token"
		coreRequest.method = Request.MethodType.POST
		coreRequest.contentType = Request.ContentType.JSON
		coreRequest.body = jsonBody.toString().toByteArray()
		return super.toCoreRequest()
	}

	override fun toResponse(coreResponse: Response) {
		super.toResponse(coreResponse)
		response = GetSocketTokenResponse(coreResponse)
	}

	class GetSocketTokenResponse(coreResponse: Response) : ChatResponse(coreResponse) {
		var socketAddress = ""// Socket 연결을 위한 주소
		var token = ""// Socket 사용자 검증
		/**
		 * A missing key leaves 0 here and empty strings in the other two fields. A failed reply
		 * keeps all three defaults.
		 */
		var gameIndex = 0

		init {
			try {
				if (coreResponse.isSuccess) {
					val dataObject = contentJSONObject.optJSONObject("data")
					if (dataObject != null) {
						gameIndex = dataObject.optInt("gameIndex")
						socketAddress = dataObject.optString("socketAddress")
						token = dataObject.optString("token")
					}
				}
			} catch (e: Exception) {
				Logger.protocolLog("$e", Logger.LogType.Warning)
				resultMessage = "[Exception] $e"
			}

		}
	}// 개별 응답 처리에 상속함
}
