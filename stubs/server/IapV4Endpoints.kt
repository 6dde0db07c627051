package server

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * The purchase part of the backend stand-in ([BackendServer]): every IAP v4 call goes to
 * /api_v4/call with its "api" field (market, product, pre-purchase, purchase, post-purchase), in
 * plain JSON both ways, answered as {result, result_msg, ...}. It holds each app's products (the
 * host adds them with [addProduct]; they are sold in the Google Play market, id 2) and the
 * purchases it was told of, by order id. A purchase counts only when the store's purchase data
 * says it is paid (purchaseState 1); the buyer is the signed-in player of vid with its player
 * token (vid_sessionkey), checked against [auth]. Refunds the host adds ([addRefund]) make the
 * player's sign-ins answer refund user until repaid: /api_v4/refund/info lists them and
 * /api_v4/verify_repayment takes a paid receipt of the product for one of them.
 */
class IapV4Endpoints(private val auth: AuthV4Endpoints) {

    private class Product(val pid: String, val type: String, val price: Double, val currency: String, val title: String)

    /** A purchase the client reported, by order id: finished once a post-purchase said it was given to the player. */
    class Purchase(val appId: String, val vid: String, val pid: String) {
        var finished = false
            internal set
    }

    /** A purchase the store refunded to the player of vid, who repays it (with a paid store receipt of it) before playing again. */
    class Refund(val appId: String, val vid: String, val index: Int, val pid: String, val quantity: Int, val time: String) {
        /** The order id of the store purchase that repaid it. */
        @Volatile var repaidBy: String? = null
            internal set
    }

    /** The page where a player picks the store to pay in, when the app offers several ("" for none). */
    var marketSelectUrl = ""

    /** The repayment screen's guide, and its customer support page ("" for none). */
    var repaymentGuide = "Refunded purchases" to "Purchases refunded by the store must be paid again before you play."
    var customerSite = ""

    private val refunds = CopyOnWriteArrayList<Refund>()

    init {
        auth.owesRepayment = { player -> refunds.any { it.appId == player.appId && it.vid == "${player.id}" && it.repaidBy == null } }
    }

    private val products = HashMap<String, LinkedHashMap<String, Product>>()
    private val updated = HashMap<String, String>()
    private val purchases = HashMap<String, Purchase>()
    /** (app, vid, pid) of each pre-purchase not yet followed by its purchase. */
    private val pending = HashSet<Triple<String, String, String>>()

    /** The app sells this product: type "consumable" or "subscription". */
    @Synchronized fun addProduct(appId: String, marketPid: String, type: String = "consumable", price: Double = 0.0, currency: String = "USD", title: String = marketPid) {
        products.getOrPut(appId) { LinkedHashMap() }[marketPid] = Product(marketPid, type, price, currency, title)
        updated[appId] = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
    }

    /** The purchases of the app that the client reported, by order id. */
    @Synchronized fun purchases(appId: String): Map<String, Purchase> = purchases.filterValues { it.appId == appId }

    /** Whether the player of vid started a purchase of marketPid (pre-purchase) that no purchase report followed yet. */
    @Synchronized fun isPrePurchased(appId: String, vid: String, marketPid: String) = Triple(appId, vid, marketPid) in pending

    /** The store refunded the purchase of marketPid to the player of vid: the player's sign-ins answer refund user until it is repaid. */
    fun addRefund(appId: String, vid: String, marketPid: String, quantity: Int = 1) =
        Refund(appId, vid, refunds.size + 1, marketPid, quantity, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())).also { refunds.add(it) }

    /** /api_v4/refund/info: the repayment guide and the refunds the player of vid has not repaid. */
    @Synchronized fun refundInfo(call: RestCall): JSONObject {
        val (app, vid) = call.body.textOf("appid") to call.body.textOf("vid")
        if (app.isBlank() || vid.isBlank()) return fail(INVALID, "appid and vid are required")
        if (auth.rejectsToken(call, vid)) return JSONObject()
        return ok().put("guide_title", repaymentGuide.first).put("guide_content", repaymentGuide.second)
            .put("customer_site", JSONObject().put("mobile", customerSite))
            .put("refund_list", JSONArray(refunds.filter { it.appId == app && it.vid == vid && it.repaidBy == null }.map {
                JSONObject().put("refund_idx", it.index).put("market_id", GOOGLE_PLAY).put("market_pid", it.pid)
                    .put("refund_time", it.time).put("quantity", it.quantity)
            }))
    }

    /** /api_v4/verify_repayment: a paid store receipt of the refunded product repays the refund (refund_idx) of the player of vid; a receipt repays once. */
    @Synchronized fun verifyRepayment(call: RestCall): JSONObject {
        val body = call.body
        val (app, vid) = body.textOf("appid") to body.textOf("vid")
        if (auth.rejectsToken(call, vid.ifBlank { null })) return JSONObject()
        val refund = refunds.firstOrNull { it.appId == app && it.vid == vid && "${it.index}" == body.textOf("refund_idx") }
            ?: return fail(INVALID, "no refund ${body.textOf("refund_idx")} of $vid")
        val data = runCatching { JSONObject(JSONObject(body.textOf("hiveiap_receipt")).getString("purchase_data")) }.getOrNull()
            ?: return fail(INVALID, "hiveiap_receipt has no purchase_data")
        val orderId = data.optString("orderId").ifBlank { data.optString("purchaseToken") }
        return when {
            data.optJSONArray("productIds")?.optString(0) != refund.pid -> fail(UNKNOWN_PRODUCT, "the receipt is not of ${refund.pid}")
            data.optInt("purchaseState") != PAID -> fail(NOT_PAID, "the store has not been paid for $orderId")
            refund.repaidBy != null || refunds.any { it.repaidBy == orderId } -> fail(KNOWN_PURCHASE, "$orderId or refund ${refund.index} was used already")
            else -> ok().also { refund.repaidBy = orderId }
        }
    }

    @Synchronized fun call(call: RestCall): JSONObject {
        val body = call.body
        val app = body.textOf("appid")
        if (app.isBlank()) return fail(INVALID, "appid is required")
        val vid = body.textOf("vid")
        val catalog = products[app].orEmpty()
        if (body.textOf("api") in SIGNED_IN && auth.playerOf(app, vid, body.textOf("vid_sessionkey")) == null) return fail(NEED_SIGN_IN, "sign in first")
        if (auth.rejectsToken(call, vid.ifBlank { null })) return JSONObject()
        return when (body.textOf("api")) {
            "market" -> ok().put("market_select_url", marketSelectUrl).put("market_list", JSONArray().apply {
                if (catalog.isNotEmpty()) put(
                    JSONObject().put("market_id", GOOGLE_PLAY).put("market_app_id", app).put("receipt_level", 1)
                        .put("market_pid_list", JSONArray(catalog.values.filter { it.type != "subscription" }.map { it.pid }))
                        .put("market_subs_pid_list", JSONArray(catalog.values.filter { it.type == "subscription" }.map { it.pid }))
                        .put("update_date", updated[app])
                )
            })
            "product" -> {
                val store = body.optJSONArray("market_product_list") ?: JSONArray()
                val offered = (0 until store.length()).mapNotNull { store.optJSONObject(it) }.associateBy { it.optString("product_id") }
                val wanted = body.textOf("market_pid_type")
                ok().put("update_date", updated[app]).put("product_list", JSONArray(catalog.values
                    .filter { (it.type == "subscription") == (wanted == "subscription") && it.pid in offered }
                    .map { product ->
                        val detail = offered.getValue(product.pid)
                        val micros = detail.optLong("price_amount_micros", -1)
                        JSONObject().put("market_pid", product.pid).put("product_type", product.type)
                            .put("currency", detail.optString("price_currency_code").ifBlank { product.currency })
                            .put("price", if (micros >= 0) micros / 1_000_000.0 else product.price)
                            .put("display_price", detail.optString("price").ifBlank { "${product.price} ${product.currency}" })
                            .put("title", detail.optString("title").ifBlank { product.title })
                            .put("description", detail.optString("description"))
                    }))
            }
            "pre-purchase" -> {
                val pid = body.textOf("market_pid")
                when {
                    pid !in catalog -> fail(UNKNOWN_PRODUCT, "$pid is not sold by $app")
                    body.textOf("purchase_vid").let { it.isNotBlank() && it != vid } -> fail(INVALID, "purchase_vid is not the signed-in player")
                    else -> ok().put("market_pid", pid).also { pending.add(Triple(app, vid, pid)) }
                }
            }
            "purchase", "post-purchase" -> {
                val data = runCatching { JSONObject(JSONObject(body.textOf("hiveiap_receipt")).getString("purchase_data")) }.getOrNull()
                    ?: return fail(INVALID, "hiveiap_receipt has no purchase_data")
                val pid = data.optJSONArray("productIds")?.optString(0).orEmpty()
                val orderId = data.optString("orderId").ifBlank { data.optString("purchaseToken") }
                val known = purchases[orderId]
                when {
                    pid !in catalog -> fail(UNKNOWN_PRODUCT, "$pid is not sold by $app")
                    data.optInt("purchaseState") != PAID -> fail(NOT_PAID, "the store has not been paid for $orderId")
                    known == null && body.optInt("request_type") == 1 && Triple(app, vid, pid) !in pending -> fail(INVALID, "no pre-purchase of $pid")
                    body.textOf("api") == "purchase" -> {
                        if (known == null) purchases[orderId] = Purchase(app, vid, pid)
                        pending.remove(Triple(app, vid, pid))
                        ok().put("hiveiap_info", JSONObject().put("order_id", orderId).put("market_pid", pid)
                            .put("detail_code", if (known == null) NEW_PURCHASE else KNOWN_PURCHASE))
                    }
                    known == null || known.appId != app -> fail(UNKNOWN_ORDER, "no purchase $orderId was reported")
                    else -> ok().put("hiveiap_info", JSONObject().put("order_id", orderId).put("market_pid", pid)
                        .put("detail_code", if (known.finished) KNOWN_PURCHASE else NEW_PURCHASE))
                        .also { known.finished = known.finished || body.textOf("finalization_msg") == "success" }
                }
            }
            else -> fail(INVALID, "unknown api ${body.textOf("api")}")
        }
    }

    private fun ok() = JSONObject().put("result", 0).put("result_msg", "success")

    private fun fail(code: Int, message: String) = JSONObject().put("result", code).put("result_msg", message)

    private companion object {
        const val GOOGLE_PLAY = 2
        const val PAID = 1
        const val INVALID = 1000006
        const val NEED_SIGN_IN = 1000010
        const val UNKNOWN_PRODUCT = 1000020
        const val NOT_PAID = 1000030
        const val UNKNOWN_ORDER = 1000040
        /** Detail codes under 2000000 tell the client to report the revenue. */
        const val NEW_PURCHASE = 1000000
        const val KNOWN_PURCHASE = 2000000
        val SIGNED_IN = setOf("pre-purchase", "purchase", "post-purchase")
    }
}
