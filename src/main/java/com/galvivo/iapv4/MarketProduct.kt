package com.galvivo.iapv4

import org.json.JSONException
import org.json.JSONObject

/**
 * Product data from a market; each subclass defines its JSON form, and toJSONObject may throw
 * JSONException.
 */
abstract class MarketProduct {
    @Throws(JSONException::class)
    abstract fun toJSONObject(): JSONObject

    /**
     * 마켓에 등록된 상품 ID
     */
    var marketPid: String = ""

    /**
     * 상품 가격
     */
    var marketPrice: Double = 0.0

    /**
     * 상품 통화
     */
    var marketCurrency: String = ""

    /**
     * 상품 타이틀
     */
    var marketTitle: String = ""

    /**
     * 상품 설명
     */
    var marketDescription: String = ""

    /**
     * 영수증 정보
     */
    var receipt: String? = null
}
