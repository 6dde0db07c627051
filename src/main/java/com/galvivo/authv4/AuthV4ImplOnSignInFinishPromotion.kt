package com.galvivo.authv4

/**
 * 프로모션 다운로드 요청
 */
internal fun requestSignInPromotionDownload() {
    AuthV4Impl.requestPromotionDownloadInfo(true)
}
