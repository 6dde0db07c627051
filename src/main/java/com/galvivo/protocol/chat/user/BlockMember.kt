/*
 * Blocks one player for another in a game by posting to a chat user endpoint built from gameIndex,
 * playerId and blockPlayerId. Callers set those fields, send toCoreRequest, then hand the reply to
 * toResponse.
 */
package com.galvivo.protocol.chat.user

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

/**
 * 사용자 차단
 */
class BlockMember : ProtocolRequest() {
	/**
	 * Reading this before toResponse has run throws, since it is lateinit.
	 */
	lateinit var response: BlockMemberResponse
		private set

	var gameIndex = -1
	var playerId = "empty"
	var blockPlayerId = "empty"

	override fun toCoreRequest(): Request {
		coreRequest.url = "${UrlManager.HiveChat.user}/games/$gameIndex/users/$playerId/block/$blockPlayerId"
		coreRequest.method = Request.MethodType.POST
		coreRequest.contentType = Request.ContentType.JSON
		coreRequest.body = jsonBody.toString().toByteArray()
		return super.toCoreRequest()
	}

	override fun toResponse(coreResponse: Response) {
		super.toResponse(coreResponse)
		response = BlockMemberResponse(coreResponse)
	}

	class BlockMemberResponse(coreResponse: Response) : ChatResponse(coreResponse) {

	}
}// 개별 응답 처리에 상속함
