/*
 * Sends the cpi request only when needed, then on every path marks cpi as progressed and calls
 * requestLogin, whether or not the request succeeded. Without the account basis, cpi is sent only
 * when download info was updated. With it, an update clears the list of sent player ids, and cpi
 * is sent only for a player id not yet recorded.
 */
package com.galvivo.promotion

import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

/**
 * 다운로드 정보 요청
 *
 * @param isAgreementDetermineBaseAccount true 이면 현재 계정 기준으로 cpi 호출
 */
suspend fun requestDownloadInfo(isAgreementDetermineBaseAccount: Boolean, authType: String) {
    if (!isAgreementDetermineBaseAccount) {
        if (PromotionImpl.isUpdatedDownloadInfo()) {
            val response = PromotionNetwork.cpi(authType, null, false)
            if (response.response.isSuccess) {
                // Only a successful response clears the deferred deeplink info and saves the
                // download info version.
                PromotionImpl.removeDeferredDeeplinkInfo()
                PromotionImpl.saveDownloadInfoVersion()
            }
            // progressedCpi is set before requestLogin even when the cpi response failed.
            PromotionImpl.progressedCpi = true
            PromotionImpl.requestLogin()
        } else {
            PromotionImpl.progressedCpi = true
            PromotionImpl.requestLogin()
        }
    } else {
        val currentAccount = HiveLifecycle.getAccount()
        if (PromotionImpl.isUpdatedDownloadInfo()) {
            // Clearing the list after an update makes every account eligible to send cpi again.
            Property.INSTANCE.removeValue("promotion.sent_cpi_player_id_list")
            Property.INSTANCE.writeProperties()
        }
        if (PromotionImpl.isSentCpiPlayerId(currentAccount.accountId)) {
            PromotionImpl.progressedCpi = true
            PromotionImpl.requestLogin()
        } else {
            val response = PromotionNetwork.cpi(authType, currentAccount, true)
            if (response.response.isSuccess) {
                PromotionImpl.removeDeferredDeeplinkInfo()
                PromotionImpl.saveDownloadInfoVersion()
                // The player id is stored only on success, so a failed account is tried again on
                // the next call.
                PromotionImpl.saveSentCpiPlayerId(currentAccount.accountId)
            }
            PromotionImpl.progressedCpi = true
            PromotionImpl.requestLogin()
        }
    }
}
