package com.galvivo.authv4

/**
 * 프로모션 다운로드 요청
 */
internal fun AuthV4ImplOnSignInFinishPromotion() {
    AuthV4Impl.requestPromotionDownloadInfo(true)
}
