/*
 * Shows a full-screen share dialog with one button per sharing channel, and sends an invite
 * message and link through the chosen channel. Installed apps are detected once, channels listed
 * in Configuration as unsupported are removed, and the result becomes a queue. While building the
 * layout, init() takes one channel off the front of that queue for each button and places the
 * buttons into up to three rows, depending on tablet or portrait mode. A click dispatches on the
 * button's channel to a chooser, an SMS composer, the Facebook module or the clipboard, and then
 * records a SHARE analytics event.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.galvivo.HiveActivity
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebook
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton

import java.util.LinkedList
import java.util.PriorityQueue
import java.util.Queue

class PromotionUAShareDialog(
    private val activity: Activity,
    private val inviteMessage: String,
    private val inviteLink: String,
    private val isIdentifier: Boolean = true
) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen), View.OnClickListener {
    /**
     * Holds the same LinkedList instance as filteredInstallSnsTypeList once init() runs, so each
     * remove() here also empties that list.
     */
    private var snsTypeQueue: Queue<SnsType>? = null

    /**
     * Each constant pairs a package name, or a label for non-app channels, with the numeric code
     * sent as the "st" link parameter and as the analytics sns_type.
     */
    enum class SnsType(val value: Pair<String, Int>) {
        DEFAULT(Pair("DEFAULT", 10)),

        SMS(Pair("SMS", 13)),
        URL(Pair("URL", 14)),
        KAKAO(Pair("com.kakao.talk", 20)),
        LINE(Pair("jp.naver.line.android", 21)),
        WHATSAPP(Pair("com.whatsapp", 22)),
        FACEBOOK(Pair("com.facebook.katana", 23)),
        MESSENGER(Pair("com.facebook.orca", 24)),
        WECHAT(Pair("com.tencent.mm", 25)),
        X(Pair("com.twitter.android", 26)),
        TELEGRAM(Pair("org.telegram.messenger", 27));

        fun getIdentifier() = value.second

        fun getPackage() = value.first

        companion object {
            /**
             * Matches by package, not by enum name; for example "com.whatsapp" gives WHATSAPP,
             * while any unmatched string falls back to URL.
             */
            fun getEnum(value: String): SnsType {
                values().forEach {
                    if (value == it.getPackage()) {
                        return it
                    }
                }
                return URL
            }
        }
    }

    private val installSnsTypeList by lazy {
        // A PriorityQueue holds the enum constants as a heap ordered by declaration order.
        val typeQueue: Queue<SnsType> = PriorityQueue()
        val packageManager = activity.packageManager
        SnsType.values().forEach { snsType ->
            try {
                // A channel counts as installed only if the package manager returns a launch
                // intent for its package; lookup errors are swallowed so one bad package cannot
                // stop the scan.
                if (packageManager.getLaunchIntentForPackage(snsType.getPackage()) != null) {
                    typeQueue.add(snsType)
                }
            } catch (ignore: Exception) {
            }
        }
        // URL and SMS are added without any check, so the list always has at least these two
        // entries before filtering.
        typeQueue.add(SnsType.URL)
        typeQueue.add(SnsType.SMS)

        typeQueue
    }

    private val unsupportedUAShareTypeList by lazy {
        val typeList: ArrayList<SnsType> = ArrayList()
        Configuration.unsupportedUAShareType?.forEach {
            try {
                // Configuration entries are matched by enum name, such as "KAKAO", not by package;
                // names that fail valueOf are logged and skipped.
                typeList.add(SnsType.valueOf(it))
            } catch (t: Throwable) {
                LoggerImpl.d("[PromotionUAShareDialog] Failed enumValueOf(" + it + ")\n" + t.message)
            }
        }

        typeList
    }

    private val filteredInstallSnsTypeList by lazy {
        // Copies the installed channels into a FIFO list, keeping only those not marked
        // unsupported, so init() can consume them in iteration order.
        val typeQueue: Queue<SnsType> = LinkedList()
        installSnsTypeList.forEach { snsType ->
            if (unsupportedUAShareTypeList.contains(snsType).not()) {
                typeQueue.offer(snsType)
            }
        }

        typeQueue
    }

    /**
     * Window setup: there is no title, a touch outside does not dismiss, and the translucent
     * background dims what lies behind it by 0.8.
     */
    init {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setCanceledOnTouchOutside(false)
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val lpWindow = this.window?.attributes
        lpWindow?.dimAmount = 0.8f
        this.window?.attributes = lpWindow
    }

    companion object {
        private const val REQUEST_CODE_SEND_TEXT = 1626
        private const val REQUEST_CODE_SEND_SMS = 1627
    }

    private fun copyClipBoard() {
        val clipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText("label", getInviteString(SnsType.URL)))

        Toast.makeText(activity, Resource.getString("hive_promotion_share_clipboard"), Toast.LENGTH_SHORT).show()
    }

    private fun getInviteLink(snsType: SnsType): String {
        // When isIdentifier is false, every channel gets the raw link unchanged.
        return if (isIdentifier) getInviteLinkAppendIdentifier(snsType) else inviteLink
    }

    private fun getInviteLinkAppendIdentifier(snsType: SnsType): String {
        val inviteUrl = Uri.parse(inviteLink)
        val uriBuilder = inviteUrl.buildUpon()
        // Appends the channel code as "st", keeping any existing query; for example, a link with
        // query c=1 shared via LINE ends with c=1&st=21.
        uriBuilder.appendQueryParameter("st", snsType.getIdentifier().toString())
        return uriBuilder.build().toString()
    }

    private fun getInviteString(snsType: SnsType): String {
        return StringBuilder().apply {
            // With an empty message, only the link is shared; otherwise the message comes first,
            // then a newline, then the link.
            if (inviteMessage.isEmpty()) {
                append(getInviteLink(snsType))
            } else {
                append(inviteMessage)
                append("\n")
                append(getInviteLink(snsType))
            }
        }.toString()
    }

    private fun init() {
        snsTypeQueue = filteredInstallSnsTypeList
        var leftMarginSize = 0
        var topMarginSize = 0

        // The count is read before the loop below drains the shared queue, so it still reflects
        // the number of buttons to build.
        val installSnsCount = filteredInstallSnsTypeList.size
        val isTablet = activity.resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_tablet)
        val isPortrait = activity.resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_portrait)

        setContentView(Resource.getLayoutId(activity, "promotion_ua_dialog"))

        val clDialog = findViewById<ConstraintLayout>(Resource.getViewId(activity, "promotion_ua_root"))

        findViewById<TextView>(Resource.getViewId(activity, "promotion_ua_share_textview_share"))
            .apply {
                text = Resource.getString("hive_promotion_share_title")
            }

        findViewById<HiveAnimationButton>(Resource.getViewId(activity, "promotion_ua_share_btn_close_image"))
            .setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    dismiss()
                }
            })

        val llRow1 = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row1"))
        llRow1.removeAllViews()

        val llRow2 = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row2"))
        llRow2.removeAllViews()

        val llRow3 = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row3"))
        llRow3.removeAllViews()

        // Each iteration takes the next channel from the queue. Buttons are placed by index:
        // tablets put 0-3 in row 1 and the rest in row 2; portrait phones use rows of three (index
        // 4 goes to row 2); landscape phones put 0-4 in row 1. Rows after the first are made
        // visible only when they receive a button.
        repeat(installSnsCount) {
            val button = View.inflate(activity, R.layout.promotion_ua_dialog_btn, null) as FrameLayout
            (button.findViewById<View>(Resource.getViewId(activity, "promotion_ua_share_button")) as PromotionUAShareButton).apply {
                snsTypeQueue?.remove()?.let { type -> buttonSNSType = type }
                setTouchEffect { view -> this@PromotionUAShareDialog.onClick(view) }
            }
            val rowCount: Int
            if (isTablet) {
                if (it >= 4) {
                    llRow2.addView(button)
                    llRow2.visibility = View.VISIBLE
                } else {
                    llRow1.addView(button)
                }
                rowCount = 4
            } else {
                if (isPortrait) {
                    if (it >= 6) {
                        llRow3.addView(button)
                        llRow3.visibility = View.VISIBLE
                    } else if (it >= 3) {
                        llRow2.addView(button)
                        llRow2.visibility = View.VISIBLE
                    } else {
                        llRow1.addView(button)
                    }
                    rowCount = 3
                } else {
                    if (it >= 5) {
                        llRow2.addView(button)
                        llRow2.visibility = View.VISIBLE
                    } else {
                        llRow1.addView(button)
                    }
                    rowCount = 5
                }
            }

            val ll = button.layoutParams as LinearLayout.LayoutParams
            // With three or more buttons, every button except the first in its row gets a left
            // gap; for example, in portrait, index 4 gets one since 4 % 3 = 1. With fewer buttons,
            // only index 1 gets the two-button gap.
            if (installSnsCount >= 3) {
                if (it % rowCount != 0) {
                    val spaceMargin = R.dimen.com_galvivo_sdk_ua_share_3btn_left_margin
                    if (spaceMargin > 0) ll.setMargins(activity.resources.getDimensionPixelSize(spaceMargin), 0, 0, 0)
                }
            } else {
                if (it % 2 != 0) {
                    val spaceMargin = R.dimen.com_galvivo_sdk_ua_share_2btn_left_margin
                    if (spaceMargin > 0) ll.setMargins(activity.resources.getDimensionPixelSize(spaceMargin), 0, 0, 0)
                }
            }
        }

        val clp = clDialog.layoutParams as ConstraintLayout.LayoutParams

        val popupTopMargin = R.dimen.com_galvivo_sdk_ua_share_btn_area_top_margin
        if (popupTopMargin > 0) topMarginSize = activity.resources.getDimensionPixelSize(popupTopMargin)

        // With three or more buttons, the row area gets a left inset and rows 2 and 3 get a top
        // gap.
        if (installSnsCount >= 3) {
            val popupLeftMargin = R.dimen.com_galvivo_sdk_ua_share_3btn_area_left_margin
            if (popupLeftMargin > 0) {
                leftMarginSize = activity.resources.getDimensionPixelSize(popupLeftMargin)
                setBottomBodyMargin(topMarginSize, leftMarginSize)
            }
        }

        // Widens the popup: phones with five or more buttons use the five-button width, while
        // tablets with four or more and phones with exactly four use the four-button width; fewer
        // buttons keep the layout's width.
        if (installSnsCount >= 5 && isTablet.not()) {
            val popupWidth = R.dimen.com_galvivo_sdk_ua_share_popup_5btn_width
            if (popupWidth > 0) clp.width = activity.resources.getDimensionPixelSize(popupWidth)
        } else if (installSnsCount >= 4) {
            val popupWidth = R.dimen.com_galvivo_sdk_ua_share_popup_4btn_width
            if (popupWidth > 0) clp.width = activity.resources.getDimensionPixelSize(popupWidth)
        }
    }

    private fun sendSms() {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // The sms: scheme with no number lets the messaging app pick the recipient, and the
            // body goes in the "sms_body" extra.
            data = Uri.parse("sms:")
            putExtra("sms_body", getInviteString(SnsType.SMS))
        }
        HiveActivity.recentActivity.startActivityForResultCatching(intent, REQUEST_CODE_SEND_SMS)
    }

    private fun sendText(snsType: SnsType) {
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, getInviteString(snsType))
            type = "text/plain"

            // Pins the send intent to the channel's app package, so the chooser offers only that
            // app's share targets.
            val pkg = snsType.getPackage()
            if (pkg.isNotEmpty()) {
                setPackage(pkg)
            }
        }

        val title = Resource.getString("hive_promotion_share_selectapp")
        val chooser = Intent.createChooser(intent, title)
        HiveActivity.recentActivity.startActivityForResultCatching(chooser, REQUEST_CODE_SEND_TEXT)
    }

    private fun setBottomBodyMargin(targetTopMarginSize: Int, targetLeftMarginSize: Int) {
        for (i in 1 until 4) {
            val ll =
                findViewById<LinearLayout>(
                    Resource.getViewId(
                        activity,
                        "promotion_ua_share_bottom_body_row$i"
                    )
                )
            val paramsll = ll.layoutParams as LinearLayout.LayoutParams
            // Row 1 keeps a zero top margin so the gap appears only between rows; every row gets
            // the same left inset.
            paramsll.setMargins(targetLeftMarginSize, if (i == 1) 0 else targetTopMarginSize, 0, 0)
        }
    }

    private fun shareFacebook() {
        (HiveModuleManager.getHiveModule(ProviderFacebook::class.java.name) as? ProviderFacebook)?.let { module ->
            val uri = Uri.parse(getInviteLink(SnsType.FACEBOOK))
            module.shareDialog(activity, uri, inviteMessage)
        }
    }

    override fun onClick(v: View) {
        // Every button built in init() is a PromotionUAShareButton whose channel was set from the
        // queue, which is what makes this cast hold.
        val snsType = (v as PromotionUAShareButton).buttonSNSType

        when (snsType) {
            SnsType.KAKAO, SnsType.LINE, SnsType.WHATSAPP, SnsType.MESSENGER, SnsType.WECHAT, SnsType.X, SnsType.TELEGRAM -> {
                sendText(snsType)
            }
            SnsType.FACEBOOK -> {
                shareFacebook()
            }
            SnsType.URL -> {
                copyClipBoard()
            }
            SnsType.SMS -> {
                sendSms()
            }
            SnsType.DEFAULT -> {
            }
            else -> {
                sendText(snsType)
            }
        }

        // The SHARE event is sent right after the action is launched, whether or not the user
        // completes it; DEFAULT neither shares nor reports.
        if (snsType != SnsType.DEFAULT) {
            val map = mapOf("sns_type" to snsType.getIdentifier())
            AnalyticsImpl.sendStandardEvent(AnalyticsProviderAdapter.StandardEventType.SHARE, map)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Builds the content and buttons first, then hides the system bars on the now-populated
        // window.
        init()

        Util.hideSystemUI(this.window)
    }
}
