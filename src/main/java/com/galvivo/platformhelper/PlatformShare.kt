/*
 * Holds a share request. Text, media strings and subject live in one map keyed by the DATA_
 * constants, and each getter returns an empty value when its entry is missing or has the wrong
 * type.
 */
package com.galvivo.platformhelper

class PlatformShare {
    companion object {
        const val SHARE_TEXT = 1
        const val SHARE_MEDIA = 2

        const val SHARE_TYPE = "shareType"
        const val DATA_TEXT = "shareText"
        const val DATA_MEDIA = "shareMedia"
        const val DATA_SUBJECT = "shareSubject"
    }

    /**
     * Starts at 0, which matches neither SHARE_TEXT nor SHARE_MEDIA.
     */
    var shareType = 0
    private val shareData = HashMap<String, Any>()

    var text: String
        get() = shareData[DATA_TEXT] as? String ?: ""
        set(value) {
            shareData[DATA_TEXT] = value
        }

    var media: Array<String>
        get() = shareData[DATA_MEDIA] as? Array<String> ?: arrayOf()
        set(value) {
            shareData[DATA_MEDIA] = value
        }

    var subject: String
        get() = shareData[DATA_SUBJECT] as? String ?: ""
        set(value) {
            shareData[DATA_SUBJECT] = value
        }
}
