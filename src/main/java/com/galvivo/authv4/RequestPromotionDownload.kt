/*
 * Requests promotion download info from AuthV4Impl, always passing false.
 */
package com.galvivo.authv4

internal fun requestPromotionDownload() {
    AuthV4Impl.requestPromotionDownloadInfo(false)
}
