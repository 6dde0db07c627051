/*
 * Promotion handlers keep everything in memory per app id. The host fills contents, menus, review
 * prompts, invite campaigns, coupons and deferred links through the add and set methods. Each
 * endpoint then reads a RestCall body and returns a JSONObject. Most endpoints go through asUser,
 * which takes the app from game.appid and the user from user.vid, or from "did:" plus the did when
 * vid is blank or NOT_SIGNED_IN, and asks auth before running the answer. Nothing is stored as
 * visible: live recomputes it on every request by keeping contents whose start..end window, in
 * epoch seconds, holds the current time. banners and menuBanners narrow that further by campaign
 * and banner type. Player actions bump counters in records through count. The "answered" key that
 * reviewClick writes later makes review return state 0. Every public method is @Synchronized, so
 * the shared maps, nextId and records change one call at a time.
 */
package server

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The promotion and user-engagement part of the backend stand-in ([BackendServer]), held in memory
 * per app id. The host adds what an app's promotion offers: contents ([addContent]: banners, and
 * web contents by view type and content key), news menus ([addMenu]), the review prompt
 * ([setReview]), invitation campaigns ([addInviteCampaign], [invite], [inviteMessages]), coupons
 * ([addCoupon]) and links clicked before install ([addDeferredLink]); the server keeps what the
 * players did with them ([records]: opens, clicks, exit and review choices, companions, counts).
 *
 * Plain JSON both ways, answered {result_code (200 success), result_message, ...}; the news
 * navigation {result} or {errors}, coupons {code (100 success), msg}. The user of a request is
 * its vid (blank or "-703": not signed in, then its did); a vid sent with a player token must be
 * that player's, and an access token sent must be a live one of the vid's player (else HTTP 401).
 * A content's url names this server's page for its view type (/news, /custom/view, ...): those
 * pages themselves are not served.
 */
class PromotionEndpoints(private val auth: AuthV4Endpoints) {

    private class Content(
        val pid: Int, val type: String, val key: String, val campaign: String, val bannerType: String,
        val image: String, val link: String, val style: String, val start: Long, val end: Long
    ) {
        val updated = now()
    }

    private class Menu(val id: Int, val title: String, val campaign: String, val bannerType: String)
    private class Campaign(val id: String, val title: String, val limit: Int, val stage: Boolean, val item: JSONObject)
    private class Coupon(var left: Int, val end: Long) {
        val users = HashSet<String>()
    }
    private class DeferredLink(val width: Int, val height: Int, val device: String, val url: String)

    private val contents = HashMap<String, MutableList<Content>>()
    private val menus = HashMap<String, MutableList<Menu>>()
    private val reviews = HashMap<String, Pair<String, JSONObject>>()
    private val campaigns = HashMap<String, MutableList<Campaign>>()
    /** app -> receiver vid -> sender vid. */
    private val invitations = HashMap<String, MutableMap<String, String>>()
    private val coupons = HashMap<Pair<String, String>, Coupon>()
    private val deferredLinks = HashMap<String, MutableList<DeferredLink>>()
    private var nextId = 1

    /** The message each app's invitation carries. */
    val inviteMessages = HashMap<String, String>()

    /** Dismissed banners stay hidden this many days (sent to the client). */
    var dontShowAgainDays = 1

    /** How long a news badge lasts, in seconds (sent to the client). */
    var badgeExpireSeconds = 7 * DAY

    /**
     * What players did, counted: "open/<pid>", "click/<pid>", "exit/<app>/<button>",
     * "review/<app>/<button>", "answered/<app>/<user>", "companion/<app>" (and "companion/<app>/<cid>" for a
     * link's), "count/<app>/<api>".
     */
    val records = HashMap<String, Int>()

    /**
     * A content of an app shown for [days] from now: type "banner" (campaign event, notice or
     * cross; banner type great, small or rolling), or a web content of a view type (news, notice,
     * custom_view, custom_board, spot, direct, offerwall) with its content key. [style] is how
     * its page or link opens (fullscreen, frame, external, inappbrowser). Returns its pid.
     */
    @Synchronized fun addContent(
        appId: String, type: String, contentKey: String = "", campaign: String = "event", bannerType: String = "great",
        image: String = "", link: String = "", style: String = "fullscreen", days: Int = 30
    ): Int = (nextId++).also { pid ->
        contents.getOrPut(appId) { ArrayList() } += Content(pid, type, contentKey, campaign, bannerType, image, link, style, now(), now() + days * DAY)
    }

    /** A news menu listing the app's banners of that campaign (fixed_notice: the notices menu) and banner type. Returns its id. */
    @Synchronized fun addMenu(appId: String, title: String, campaign: String = "event", bannerType: String = "great"): Int =
        (nextId++).also { menus.getOrPut(appId) { ArrayList() } += Menu(it, title, campaign, bannerType) }

    /** The app asks its players for a review at [url]; [label] {title, msg, ok, no, next}; [customLabel] makes it the custom dialog. */
    @Synchronized fun setReview(appId: String, url: String, label: JSONObject, market: String = "google", customLabel: JSONObject? = null) {
        reviews[appId] = url to JSONObject().put("market", market).put("label", label)
            .put("use_custom_review", if (customLabel != null) 1 else 0).put("custom_label", customLabel)
    }

    /** An invitation mission: counted per invited player up to [limit]; a [stage] mission has that as its goal. */
    @Synchronized fun addInviteCampaign(appId: String, title: String, limit: Int, stage: Boolean = false, item: JSONObject = JSONObject()) {
        campaigns.getOrPut(appId) { ArrayList() } += Campaign("${nextId++}", title, limit, stage, item)
    }

    /** The player [receiverVid] came to the app through [senderVid]'s invitation. */
    @Synchronized fun invite(appId: String, senderVid: String, receiverVid: String) {
        invitations.getOrPut(appId) { HashMap() }[receiverVid] = senderVid
    }

    /** A coupon code of the app: [quantity] uses in all, one per player, for [days]. */
    @Synchronized fun addCoupon(appId: String, code: String, quantity: Int = 1, days: Int = 30) {
        coupons[appId to code] = Coupon(quantity, now() + days * DAY)
    }

    /** A link opened before install on a screen of [width] x [height] (CSS pixels) and, when not blank, that device model. */
    @Synchronized fun addDeferredLink(appId: String, width: Int, height: Int, url: String, device: String = "") {
        deferredLinks.getOrPut(appId) { ArrayList() } += DeferredLink(width, height, device, url)
    }

    // ---------------------------------------------------------------- promotion

    /** /api/init: the contents of the requested view type to show now, or the companion report. */
    @Synchronized fun init(call: RestCall) = asUser(call) { app, _ ->
        val request = call.body.optJSONObject("promotion") ?: JSONObject()
        val type = request.textOf("type_webview")
        val key = request.textOf("content_key")
        val hidden = request.optJSONArray("dont_show_again_click_pid").strings()
            .takeIf { request.textOf("forced") == "off" }.orEmpty()
        val views = when (type) {
            "companion" -> emptyList<JSONObject>().also {
                count("companion/$app")
                request.optJSONObject("deeplink")?.textOf("cid")?.takeIf { it.isNotBlank() }?.let { count("companion/$app/$it") }
            }
            "offerwall" -> listOf(
                JSONObject().put("type_webview", type).put("url", page(call, type, 0)).put("style", "fullscreen")
                    .put("state", if (live(app).any { it.type == type }) 1 else 0)
            )
            "banner", "banner_detail" -> live(app).filter {
                it.type == "banner" && "${it.pid}" !in hidden && (it.campaign != "cross" || request.optBoolean("show_cross_promotion", true))
            }.map { it.view(call) }
            else -> live(app).filter { it.type == type && (key.isBlank() || it.key == key) }.map { it.view(call) }
        }
        val banners = live(app).filter { it.type == "banner" }
        ok().put("count", views.size).put("webview", JSONArray(views)).put("use_cutout", false)
            .put("dont_show_again_period", dontShowAgainDays)
            .put("image_list", JSONArray(banners.filter { request.optBoolean("is_image_download") && it.image.isNotBlank() }.map { it.image }))
            .put("activate_cross_pid_list", JSONArray(banners.filter { it.campaign == "cross" }.map { "${it.pid}" }))
    }

    /** /api/banner: the live banners of a campaign ("all": any) and banner type; great and small are one banner. */
    @Synchronized fun banner(call: RestCall) = asUser(call) { app, _ ->
        val found = banners(app, call.body.optJSONObject("promotion"))
        val shown = if (found.isNotEmpty() && found[0].bannerType != "rolling") found.take(1) else found
        ok().put("count", shown.size).put("banner", JSONArray(shown.map { banner ->
            JSONObject().put("pid", banner.pid).put("image", banner.image).put("link", banner.link)
                .put("start_date", date(banner.start)).put("end_date", date(banner.end))
                .put("start_unixtimestamp", banner.start).put("end_unixtimestamp", banner.end)
                .put("type_link", banner.link.substringBefore(':', "")).put("type_banner", banner.bannerType).put("type_camp", banner.campaign)
        }))
    }

    /** /api/banner/list: the banners of one news menu. */
    @Synchronized fun bannerList(call: RestCall) = asUser(call) { app, _ ->
        ok().put("banner", JSONArray(banners(app, call.body.optJSONObject("promotion")).map { banner ->
            JSONObject().put("pid", banner.pid).put("image", banner.image).put("link", banner.link).put("view_type", banner.style)
                .put("start_unixtimestamp", banner.start).put("end_unixtimestamp", banner.end).put("type_camp", banner.campaign)
        }))
    }

    /** /api/dashboard/nav: the app's news menus, each with the time its banners last changed. */
    @Synchronized fun navigation(call: RestCall): JSONObject {
        val app = call.body.textOf("appid")
        val error = when {
            app.isBlank() -> "appid is required"
            call.body.textOf("vid").let { it.isNotBlank() && auth.playerOf(app, it, call.body.textOf("player_token")) == null } -> "invalid player token"
            auth.rejectsToken(call, call.body.textOf("vid").ifBlank { null }) -> return JSONObject()
            else -> null
        }
        if (error != null) return JSONObject().put("errors", JSONArray().put(JSONObject().put("message", error)))
        return JSONObject().put("result", JSONObject().put("gift_box_icon_url", "").put("badge_expire_second", badgeExpireSeconds)
            .put("menu_list", JSONArray(menus[app].orEmpty().mapIndexed { order, menu ->
                JSONObject().put("id", menu.id).put("order", order + 1).put("title", menu.title)
                    .put("promotion_type", menu.campaign).put("banner_type", menu.bannerType)
                    .put("last_banner_updated", menuBanners(app, menu).maxOfOrNull { it.updated } ?: 0)
                    .put("contents", JSONObject().put("area", "native").put("link", "").put("accept", "banner"))
            })))
    }

    /**
     * /api/getbadge: a "new" badge for each news or notice menu and custom view or board content
     * key that changed after the user last opened it (click_info) or that the user never opened.
     */
    @Synchronized fun badge(call: RestCall) = asUser(call) { app, _ ->
        val clicks = HashMap<String, Long>()
        call.body.optJSONObject("promotion")?.optJSONArray("click_info")?.let { info ->
            (0 until info.length()).mapNotNull { info.optJSONObject(it) }.forEach {
                clicks[it.textOf("dashboard_nav_id").ifBlank { it.textOf("content_key") }] = it.optLong("click_time")
            }
        }
        val badges = menus[app].orEmpty().map { (if (it.campaign == "fixed_notice") "notice" else "news") to "${it.id}" to menuBanners(app, it) } +
            live(app).filter { it.type == "custom_view" || it.type == "custom_board" }.groupBy { it.type.replace("_", "") to it.key }.toList()
        ok().put("badge", JSONArray(badges.filter { (target, changed) -> changed.any { it.updated > (clicks[target.second] ?: -1) } }
            .map { (target, _) -> JSONObject().put("target", target.first).put("contentsKey", target.second).put("badgeType", "new") }))
    }

    /** /news/log_open/banner_image: one more open of the banner. */
    @Synchronized fun logOpen(call: RestCall) = asUser(call) { _, _ ->
        ok().put("count", count("open/${call.body.optJSONObject("promotion")?.optInt("pid")}"))
    }

    /** /news/log_click/banner_image: one more click of the banner, with the click's id and tracking tail. */
    @Synchronized fun logClick(call: RestCall) = asUser(call) { _, _ ->
        count("click/${call.body.optJSONObject("promotion")?.optInt("pid")}")
        ok().put("click_id", nextId++).put("click_tail", UUID.randomUUID().toString().replace("-", ""))
    }

    /** /api/moregames: the exit popup, its more-games page the app's first live cross banner's link. */
    @Synchronized fun moreGames(call: RestCall) = asUser(call) { app, _ ->
        ok().put("url", live(app).firstOrNull { it.type == "banner" && it.campaign == "cross" }?.link.orEmpty()).put("label", JSONObject())
    }

    /** /api/moregames/click: the exit popup's button the user chose. */
    @Synchronized fun exitClick(call: RestCall) = asUser(call) { app, _ -> ok().put("count", count("exit/$app/${button(call)}")) }

    /** /api/review/click: the review prompt's button the user chose; ok or no answers it for good. */
    @Synchronized fun reviewClick(call: RestCall) = asUser(call) { app, user ->
        if (button(call) != "next") count("answered/$app/$user")
        ok().put("count", count("review/$app/${button(call)}"))
    }

    /** /api/review: the app's review prompt (state 1) until the user answered it ok or no. */
    @Synchronized fun review(call: RestCall) = asUser(call) { app, user ->
        val review = reviews[app]
        if (review == null || records.containsKey("answered/$app/$user")) ok().put("state", 0).put("market", review?.second?.optString("market").orEmpty())
        else ok().put("state", 1).put("url", review.first).also { answer -> review.second.keys().forEach { answer.put(it, review.second.get(it)) } }
    }

    /** /api/invoice/increase_count: counts a use of an api (api_name) of the app. */
    @Synchronized fun increaseCount(call: RestCall): JSONObject {
        val app = call.body.textOf("appid")
        return when {
            app.isBlank() || call.body.textOf("api_name").isBlank() -> promotion(400, "appid and api_name are required")
            auth.rejectsToken(call, call.body.textOf("vid").ifBlank { null }) -> JSONObject()
            else -> ok().put("count", count("count/$app/${call.body.textOf("api_name")}"))
        }
    }

    /** /ua/user: the signed-in player's invitation links and missions, counted from the players they invited. */
    @Synchronized fun uaUser(call: RestCall) = asUser(call) { app, user ->
        if (user !in signedIn(call)) return@asUser promotion(403, "sign in first")
        val invited = invitations[app].orEmpty().values.count { it == user }
        val info = call.body.optJSONObject("promotion")?.textOf("invite_user_info").orEmpty()
        val link = "http://${call.headers["Host"]}/ua/invite?appid=${encode(app)}&sender=${encode(user)}" +
            (if (info.isNotBlank()) "&info=${encode(info)}" else "")
        val missions = campaigns[app].orEmpty().mapIndexed { order, campaign ->
            JSONObject().put("campaign_id", campaign.id).put("title", campaign.title).put("order", order + 1).put("item", campaign.item)
                .put("count", minOf(invited, campaign.limit)).put("limit", campaign.limit)
                .apply { if (campaign.stage) put("goal", JSONObject().put("count", minOf(invited, campaign.limit)).put("total", campaign.limit)) }
        }
        ok().put("invite_message", inviteMessages[app].orEmpty())
            .put("invite_link", JSONObject().put("common", link).put("hivemsg", "$link&via=hivemsg").put("facebook", "$link&via=facebook").put("qrcode", ""))
            .put("campaigns", JSONObject().put("each", JSONArray(missions.filter { !it.has("goal") })).put("stage", JSONArray(missions.filter { it.has("goal") })))
    }

    /** /ua/getSenderVid: who invited the receiver (receiver_vid); no result when nobody did. */
    @Synchronized fun uaSenderInfo(call: RestCall) = asUser(call) { app, _ ->
        val sender = invitations[app]?.get(call.body.textOf("receiver_vid"))
        ok().apply { sender?.let { put("result", JSONObject().put("sender_vid", it)) } }
    }

    // ---------------------------------------------------------------- user engagement

    /** /api/deferredMatch: the link last opened before install on this screen size (and model), used up once matched. */
    @Synchronized fun deferredMatch(call: RestCall) = asUser(call) { app, _ ->
        val user = call.body.optJSONObject("user") ?: JSONObject()
        val links = deferredLinks[app].orEmpty()
        val link = links.lastOrNull {
            "${it.width}" == user.textOf("width") && "${it.height}" == user.textOf("height") && (it.device.isBlank() || it.device == user.textOf("device"))
        }
        if (link == null) promotion(204, "no link matches this device")
        else ok().put("result", JSONObject().put("deeplink_url", link.url)).also { deferredLinks[app]?.remove(link) }
    }

    /** /ci/coupon/coupon_use/submit: uses a coupon for the player (user); codes as the client's CouponConsumeResult. */
    @Synchronized fun consumeCoupon(call: RestCall): JSONObject {
        val app = call.body.textOf("appid")
        val user = call.body.optLong("user")
        val coupon = coupons[app to call.body.textOf("coupon")]
        fun answer(code: Int, msg: String) = JSONObject().put("code", code).put("msg", msg)
        return when {
            app.isBlank() -> answer(204, "appid is required")
            user == 0L || call.body.textOf("coupon").isBlank() -> answer(200, "user and coupon are required")
            auth.rejectsToken(call, "$user") -> JSONObject()
            coupon == null -> answer(301, "no such coupon")
            coupon.end < now() -> answer(306, "the coupon has expired")
            "$user" in coupon.users -> answer(304, "already used by this player")
            coupon.left <= 0 -> answer(305, "no uses left")
            else -> answer(100, "success").also { coupon.left--; coupon.users += "$user" }
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Runs [answer] for the request's app (game.appid) and user; refuses a vid whose player token
     * does not match, and an access token that is not the vid's.
     */
    private fun asUser(call: RestCall, answer: (app: String, user: String) -> JSONObject): JSONObject {
        val user = call.body.optJSONObject("user") ?: JSONObject()
        val app = call.body.optJSONObject("game")?.textOf("appid").orEmpty()
        val vid = user.textOf("vid").takeIf { it.isNotBlank() && it != NOT_SIGNED_IN }
        return when {
            app.isBlank() -> promotion(400, "game.appid is required")
            vid != null && user.textOf("player_token").isNotBlank() && vid !in signedIn(call) -> promotion(403, "invalid player token")
            auth.rejectsToken(call, vid) -> JSONObject()
            else -> answer(app, vid ?: "did:" + user.textOf("did"))
        }
    }

    /** The vid of the request's user when its player token is that player's, else nothing. */
    private fun signedIn(call: RestCall): Set<String> {
        val user = call.body.optJSONObject("user") ?: JSONObject()
        val app = call.body.optJSONObject("game")?.textOf("appid").orEmpty()
        return setOfNotNull(auth.playerOf(app, user.textOf("vid"), user.textOf("player_token"))?.let { "${it.id}" })
    }

    private fun button(call: RestCall) = call.body.optJSONObject("promotion")?.textOf("type_button").orEmpty()

    private fun live(app: String) = contents[app].orEmpty().filter { now() in it.start..it.end }

    private fun banners(app: String, request: JSONObject?): List<Content> {
        val campaign = request?.textOf("type_camp").orEmpty()
        return live(app).filter {
            it.type == "banner" && (campaign == "all" || campaign == it.campaign) && it.bannerType == request?.textOf("type_banner")
        }
    }

    private fun menuBanners(app: String, menu: Menu) =
        banners(app, JSONObject().put("type_camp", menu.campaign).put("type_banner", menu.bannerType))

    private fun Content.view(call: RestCall) = JSONObject()
        .put("pid", pid).put("type_webview", type).put("content_key", key).put("type_camp", campaign).put("state", 1)
        .put("url", page(call, type, pid)).put("style", if (type == "banner") "banner" else style)
        .apply {
            if (type == "banner") put(
                "banner_detail", JSONObject().put("bucket_number", 0).put("image", image).put("link", link)
                    .put("interwork_url", if (link.startsWith("interwork:")) link else "").put("type_link", link.substringBefore(':', ""))
            )
        }

    /** This server's page for a content of the view type. */
    private fun page(call: RestCall, type: String, pid: Int) = "http://${call.headers["Host"]}" + when (type) {
        "notice" -> "/news/notice"
        "spot" -> "/news/spot"
        "direct" -> "/news/direct"
        "custom_view" -> "/custom/view"
        "custom_board" -> "/custom/board"
        "offerwall" -> "/offerwall"
        "news" -> "/news"
        else -> "/news/banner"
    } + "?pid=$pid"

    private fun count(key: String) = records.merge(key, 1, Int::plus)!!

    private fun ok() = promotion(200, "success")

    private fun promotion(code: Int, message: String) = JSONObject().put("result_code", code).put("result_message", message)

    private fun JSONArray?.strings() = (0 until (this?.length() ?: 0)).map { this!!.optString(it) }.toSet()

    private fun date(seconds: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(seconds * 1000))

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    private companion object {
        const val DAY = 86_400L
        const val NOT_SIGNED_IN = "-703"
        fun now() = System.currentTimeMillis() / 1000
    }
}
