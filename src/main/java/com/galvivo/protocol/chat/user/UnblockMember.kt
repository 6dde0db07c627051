/*
 * Removes a block that one player set on another by sending a DELETE to the same path that
 * BlockMember posts to. The reply goes through toResponse into response.
 */
package com.galvivo.protocol.chat.user

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

/**
 * 사용자 차단 해제
 */
class UnblockMember : ProtocolRequest() {
	lateinit var response: UnblockMemberResponse
		private set

	var gameIndex = -1
	var playerId = "empty"
	var blockedPlayerId = "empty"

	override fun toCoreRequest(): Request {
		coreRequest.url = "${UrlManager.HiveChat.user}/games/$gameIndex/users/$playerId/block/$blockedPlayerId"
		// Unlike the block request, this one sets no body or content type.
		coreRequest.method = Request.MethodType.DELETE
		return super.toCoreRequest()
	}

	override fun toResponse(coreResponse: Response) {
		super.toResponse(coreResponse)
		response = UnblockMemberResponse(coreResponse)
	}

	class UnblockMemberResponse(coreResponse: Response) : ChatResponse(coreResponse) {

	}
}// 개별 응답 처리에 상속함
