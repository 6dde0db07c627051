/*
 * Sends a request whose URL depends on subPath and wraps a reply holding only the common error
 * fields. SocialApi builds the body, and the response is read after toResponse.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * if subPath is blank, the device registered URL is used for executing.
 */
class UndefinedRequest : SocialApi() {

    /**
     * if subPath is blank then the device registered URL is used,
     * else the undefined request URL followed by subPath
     *
     *  error code:
     * 0    정상 응답
     * 2    DB Error
     * 100	등록된 디바이스가 아닙니다.
     * 107	UID에 연동된 게스트 ID를 찾을 수 없습니다. 로그인이 필요합니다.
     * 1000	잘못된 파라메터
     * 1001	DB Error
     * 3016	사용 중지된 계정입니다.
     * 9999 botcheck 불량 단말
     *
     *  return value:
     * uid	하이브 계정 고유 아이디
     */
    lateinit var response: UndefinedRequestResponse
        private set

    override fun toCoreRequest(): Request {
        // Blank includes whitespace: subPath "  " uses deviceRegistered, while "abc" is appended
        // directly to undefinedRequest with no separator added.
        coreRequest.url =
            if (subPath.isBlank()) UrlManager.SocialApi.deviceRegistered else "${UrlManager.SocialApi.undefinedRequest}$subPath"

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = UndefinedRequestResponse(coreResponse)
    }

    class UndefinedRequestResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

}
