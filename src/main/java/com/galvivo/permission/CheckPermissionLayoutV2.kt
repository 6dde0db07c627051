/*
 * Builds a full-screen view that lists which permission groups need a rationale and lets the user
 * dismiss it. On construction it maps each permission from
 * CheckPermission.getShouldShowRationalePermissions() to a platform permission group, removes
 * duplicates, and stores the result in permissionList, with a single "Common" entry in commonList
 * when any group was found. With a listener, it inflates its popup layout into itself and makes it
 * the activity's content. It then adds one title-and-description row per group that has both
 * strings. The OK button, back key and finish() all end in the listener's onFinished, and
 * configuration changes rebuild the layout and rows.
 */
package com.galvivo.permission

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.Permission
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

/**
 * Extends RelativeLayout and is built only in code from an Activity, which supplies the layout
 * inflater, the content view and the package manager used for permission lookups. The listener
 * decides whether any UI is built, and it is the only way the view reports that it was dismissed.
 */
@Deprecated("4.16.2, GCPSDK4-906")
@SuppressLint("ViewConstructor")
internal class CheckPermissionLayoutV2 @JvmOverloads constructor(
    private val activity: Activity,
    private val finishedListener: OnFinishedListener? = null
) : RelativeLayout(activity) {

    /**
     * Called once per finish() or back key press, and only when a listener was passed to the
     * constructor.
     */
    interface OnFinishedListener {
        fun onFinished()
    }

    // 퍼미션 내용 화면 스크롤
    private lateinit var permissionLayoutContentView: LinearLayout
    /**
     * Bound in resetUI from the inflated popup; pressing it ends in finish().
     */
    private lateinit var permissionLayoutButtonOK: TextView

    /**
     * Distinct permission group names, for example Manifest.permission_group.CAMERA, in the order
     * the HashSet de-duplication left them. The order is not the order in which the permissions
     * were returned.
     */
    var permissionList = ArrayList<String>()
        private set
    /**
     * Holds "Common" once the group scan finds at least one group, and stays empty otherwise.
     */
    var commonList = ArrayList<String>()
        private set
    /**
     * Row layouts added by the last resetUI pass, kept so the next pass can empty them before it
     * builds new ones.
     */
    private var textViewArr = arrayListOf<LinearLayout>()
    private val mContext: Context = activity.applicationContext
    /**
     * View.inflate with a non-null root attaches to that root and returns it, so after inflation
     * this holds this view itself.
     */
    private var rootView: RelativeLayout? = null

    /**
     * Order matters: the layout must exist before resetUI looks up its views, and the group lists
     * must be filled before resetUI reads them.
     */
    init {
        @Suppress("DEPRECATION")
        if (finishedListener != null) {
            // The popup layout is looked up by name at runtime and attached as children of this
            // view. The view then replaces the activity's whole content.
            rootView = inflate(
                activity,
                context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName),
                this
            ) as RelativeLayout

            activity.setContentView(rootView)
        }

        // From Android Q the static table in getOldPermissionGroup maps each permission to a
        // group. Earlier versions ask the package manager which group each permission belongs to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkPermissionGroupAndroidQ(activity)
        } else {
            checkPermissionGroup(activity)
        }

        @Suppress("DEPRECATION")
        if (finishedListener != null) {
            textViewArr = ArrayList<LinearLayout>()

            // resetUI finds its views inside the inflated popup, so it runs under the same
            // listener check. Without a listener no views exist, and the two lists are only data
            // for callers.
            resetUI()
        }
    }

    /**
     * The context parameter is not read; lookups go through the activity's package manager. Only
     * the nine listed groups are kept, and permissions whose info, group name or group info is
     * missing are dropped without a log.
     */
    private fun checkPermissionGroup(context: Context) {
        permissionList.clear()

        try {
            // Each permission has its own try block, so one unknown permission name is logged and
            // skipped without stopping the loop.
            for (strPermission in CheckPermission.getShouldShowRationalePermissions()) {
                try {
                    val permissionInfo = activity.packageManager.getPermissionInfo(strPermission, 0)
                    if (permissionInfo != null) {
                        val groupName = permissionInfo.group
                        if (groupName != null) {
                            val permissionGroupInfo = activity.packageManager.getPermissionGroupInfo(groupName, 0)

                            if (permissionGroupInfo != null) {
                                val permissionGroup = permissionGroupInfo.name
                                if (permissionGroup != null) {
                                    // Groups outside this list, or custom groups, fall through the
                                    // when without being added.
                                    when (permissionGroup) {
                                        Manifest.permission_group.CONTACTS,
                                        Manifest.permission_group.PHONE,
                                        Manifest.permission_group.CALENDAR,
                                        Manifest.permission_group.CAMERA,
                                        Manifest.permission_group.SENSORS,
                                        Manifest.permission_group.LOCATION,
                                        Manifest.permission_group.STORAGE,
                                        Manifest.permission_group.MICROPHONE,
                                        Manifest.permission_group.SMS,
                                        -> {
                                            permissionList.add(permissionGroup)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[CheckPermissionLayoutV2] $strPermission Exception : $e")
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w("[CheckPermissionLayoutV2] $e")
        }

        // 중복값 제거
        val checkHashSet = HashSet(permissionList)
        // Rebuilding through a HashSet leaves one entry per group. For example, READ_CONTACTS and
        // WRITE_CONTACTS both map to CONTACTS, and only one CONTACTS entry remains.
        permissionList.clear()

        permissionList.addAll(checkHashSet)

        // With no groups, commonList stays as it was and resetUI adds no rows.
        if (permissionList.size > 0) {
            commonList.add("Common")
        }
    }

    /**
     * The context parameter is not read. A permission missing from the table maps to an empty
     * string and is left out.
     */
    private fun checkPermissionGroupAndroidQ(context: Context) {
        // Replaces the list object instead of clearing it, so a list a caller obtained earlier no
        // longer tracks this one.
        permissionList = ArrayList<String>()
        try {
            for (permission in CheckPermission.getShouldShowRationalePermissions()) {
                val oldPermissionGroup = getOldPermissionGroup(permission)
                if (oldPermissionGroup.isNotBlank()) {
                    permissionList.add(oldPermissionGroup)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w("checkPermissionGroupAndroidQ exception: " + e.message)
        }

        // Same de-duplication as the older path. Two location permissions, for example, collapse
        // to one LOCATION entry.
        val checkHashSet = HashSet(permissionList)
        permissionList.clear()

        permissionList.addAll(checkHashSet)

        // A fresh list is created before "Common" is added, so this path leaves exactly one entry.
        if (permissionList.size > 0) {
            commonList = ArrayList<String>()
            commonList.add("Common")
        }
    }

    // 퍼미션 명을 해당 퍼미션 그룹 명으로 변환 (해당 없으면 빈 문자열)
    private fun getOldPermissionGroup(permission: String): String {
        // Pure lookup with no platform call; several permissions share one group, and the else
        // branch returns "" so callers can test with isNotBlank.
        return when (permission) {
            Manifest.permission.ACCEPT_HANDOVER,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
            "android.permission.ACCESS_UCE_OPTIONS_SERVICE",
            Manifest.permission.USE_SIP,
            -> {
                Manifest.permission_group.PHONE
            }

            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            -> {
                Manifest.permission_group.CONTACTS
            }

            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            -> {
                Manifest.permission_group.CALENDAR
            }

            Manifest.permission.CAMERA,
            -> {
                Manifest.permission_group.CAMERA
            }

            Manifest.permission.USE_BIOMETRIC,
            Manifest.permission.USE_FINGERPRINT,
            Manifest.permission.BODY_SENSORS,
            -> {
                Manifest.permission_group.SENSORS
            }

            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            -> {
                Manifest.permission_group.LOCATION
            }

            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            -> {
                Manifest.permission_group.STORAGE
            }

            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS,
            "android.permission.READ_CELL_BROADCASTS",
            Manifest.permission.SEND_SMS,
            -> {
                Manifest.permission_group.SMS
            }

            Manifest.permission.RECORD_AUDIO,
            -> {
                Manifest.permission_group.MICROPHONE
            }

            else -> {
                ""
            }
        }
    }

    /**
     * 퍼미션 클래스 리셋
     */
    private fun resetUI() { // generate contents
        // Both views come from the popup inflated into this view and are found by resource name,
        // so the popup layout must be attached first.
        permissionLayoutContentView = findViewById(
            context.resources.getIdentifier(
                "hive_permission_scroll_content_linear",
                "id",
                context.packageName
            )
        )
        permissionLayoutButtonOK = findViewById(
            context.resources.getIdentifier(
                "hive_permission_dialog_main_button",
                "id",
                context.packageName
            )
        )

        // Sets the touch handler again on every pass; the OK button then calls finish().
        permissionLayoutButtonOK.setTouchEffect {
            finish()
        }

        // Rows from an earlier pass are emptied and forgotten before new rows are built, so
        // repeated calls do not pile up stale entries in the list.
        for (textView in textViewArr) {
            textView.removeAllViews()
        }
        textViewArr.clear()

        // An index loop is used because the last index gets special margin handling below.
        var i = 0
        val cntPer = permissionList.size
        while (i < cntPer) {
            // 내용이 하나라도 없다면 무시
            if (getContentsStr(permissionList.get(i), 0).isBlank() || getContentsStr(
                    permissionList.get(i),
                    1
                ).isBlank()
            ) {
                // Groups whose title or description is empty are skipped. CONTACTS is one of them,
                // since getContentsStr has no CONTACTS case and returns "" for it.
                i++
                continue
            }

            // Inflated without a parent so it can be added to the scrolling content container
            // below.
            val viewRoot: LinearLayout = inflate(
                activity,
                context.resources.getIdentifier("hive_permission_content", "layout", context.packageName),
                null
            ) as LinearLayout

            val viewTitle = viewRoot.findViewById<TextView>(
                context.resources.getIdentifier("hive_permission_string_text_view", "id", context.packageName)
            )

            // The text colour depends on the theme: dark text on HiveLight, white text on every
            // other theme.
            val fontColor = if (Configuration.hiveTheme == HiveTheme.HiveLight) "#2d3137" else "#ffffff" // 폰트 색상 테마 대응을 위한 하드 코딩

            // The title is bold and coloured, followed by a line break and the plain description.
            // Each call to getContentsStr looks the strings up again.
            val htmlText: Spanned = Html.fromHtml(
                "<font face='sans-serif' color='" + fontColor + "'> <b> " + getContentsStr(
                    permissionList.get(
                        i
                    ), 0
                ) + " </b></font> <br> " + getContentsStr(permissionList.get(i), 1), Html.FROM_HTML_MODE_LEGACY
            )

            viewTitle.text = htmlText

            // Margins are zeroed only when the current index is the last group. If that last group
            // was skipped, no row has its margins changed.
            if (i == cntPer - 1) {
                val layoutParams = viewTitle.getLayoutParams() as LinearLayout.LayoutParams

                layoutParams.setMargins(0, 0, 0, 0)
            }

            // Added to textViewArr so the next resetUI pass can empty it, and to the container so
            // it is shown.
            textViewArr.add(viewRoot)
            permissionLayoutContentView.addView(viewRoot)


            i++
        }

        // The check uses the group count, not the count of rows actually added. The message
        // therefore appears whenever any group exists, even if every row was skipped.
        if (cntPer > 0) {
            val mainText = findViewById<TextView>(
                context.resources.getIdentifier(
                    "hive_permission_dialog_message",
                    "id",
                    context.packageName
                )
            )
            mainText.visibility = VISIBLE
        }

        // The listener removes itself on the first global layout, so it runs at most once per
        // resetUI call.
        permissionLayoutButtonOK.getViewTreeObserver().addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                permissionLayoutButtonOK.getViewTreeObserver().removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Does nothing without a listener; it does not remove the view or close the activity.
     */
    fun finish() {
        finishedListener?.onFinished()
    }

    /**
     * Only "Common" yields text; any other name gives two empty strings. A missing resource also
     * becomes "". An index of 0 returns the title and 1 the description; any other index throws
     * IndexOutOfBoundsException.
     */
    fun getCommonContentsStr(commonName: String, index: Int): String {
        var strTitle = ""
        var strContent = ""

        if (commonName == "Common") {
            strTitle = Resource.getString("hive_permission_common_title") ?: ""
            strContent = Resource.getString("hive_permission_common_desc") ?: ""
        }

        val listString = ArrayList<String>()
        listString.add(strTitle)
        listString.add(strContent)

        // Both strings are built even though only one is returned.
        return listString.get(index)
    }

    /**
     * 퍼미션 명에 따른 목적 스트링 생성
     *
     * @param groupName 퍼미션 독립변수
     * @param index     value메시지 종류(0 : 퍼미션 명, 1 : 퍼미션 내용)
     * @return String
     */
    fun getContentsStr(groupName: String, index: Int): String {
        // Eight groups have strings here. CONTACTS and unknown names leave both strings empty,
        // which resetUI treats as "no row".
        var strTitle = ""
        var strContent = ""

        when (groupName) {
            Manifest.permission_group.PHONE -> {
                strTitle = Resource.getString("hive_permission_phone_title") ?: ""
                strContent = Resource.getString("hive_permission_phone_desc") ?: ""
            }

            Manifest.permission_group.CALENDAR -> {
                strTitle = Resource.getString("hive_permission_calendar_title") ?: ""
                strContent = Resource.getString("hive_permission_calendar_desc") ?: ""
            }

            Manifest.permission_group.CAMERA -> {
                strTitle = Resource.getString("hive_permission_camera_title") ?: ""
                strContent = Resource.getString("hive_permission_camera_desc") ?: ""
            }

            Manifest.permission_group.SENSORS -> {
                strTitle = Resource.getString("hive_permission_sensors_title") ?: ""
                strContent = Resource.getString("hive_permission_sensors_desc") ?: ""
            }

            Manifest.permission_group.LOCATION -> {
                strTitle = Resource.getString("hive_permission_location_title") ?: ""
                strContent = Resource.getString("hive_permission_location_desc") ?: ""
            }

            Manifest.permission_group.STORAGE -> {
                strTitle = Resource.getString("hive_permission_storage_title") ?: ""
                strContent = Resource.getString("hive_permission_storage_desc") ?: ""
            }

            Manifest.permission_group.SMS -> {
                strTitle = Resource.getString("hive_permission_sms_title") ?: ""
                strContent = Resource.getString("hive_permission_sms_desc") ?: ""
            }

            Manifest.permission_group.MICROPHONE -> {
                strTitle = Resource.getString("hive_permission_microphone_title") ?: ""
                strContent = Resource.getString("hive_permission_microphone_desc") ?: ""
            }
        }

        val listString = ArrayList<String>()
        listString.add(strTitle)
        listString.add(strContent)

        // An index of 0 returns the title and 1 the description; any other index throws
        // IndexOutOfBoundsException.
        return listString.get(index)
    }

    /**
     * Maps a group name, or "Common", to a category. CALENDAR, SENSORS, SMS, null and unknown
     * names all map to Other.
     */
    fun getPermissionViewCategory(permissionName: String?): Permission.PermissionCategory {
        return when (permissionName) {
            Manifest.permission_group.CONTACTS -> {
                Permission.PermissionCategory.Contacts
            }

            Manifest.permission_group.PHONE -> {
                Permission.PermissionCategory.Phone
            }

            Manifest.permission_group.CAMERA -> {
                Permission.PermissionCategory.Camera
            }

            Manifest.permission_group.LOCATION -> {
                Permission.PermissionCategory.Location
            }

            Manifest.permission_group.STORAGE -> {
                Permission.PermissionCategory.Storage
            }

            Manifest.permission_group.MICROPHONE -> {
                Permission.PermissionCategory.Microphone
            }

            "Common" -> {
                Permission.PermissionCategory.Common
            }

            else -> {
                Permission.PermissionCategory.Other
            }
        }
    }

    /**
     * 퍼미션 동의 여부 타이틀
     *
     * @return String
     */
    fun getTitleStr(): String {
        // Returns "" when Resource has no string for the key.
        return Resource.getString("hive_permission_ui_title") ?: ""
    }

    /**
     * Back키 동작 이벤트
     */
    fun onBackKeyDown() {
        // Handled the same way as the OK button: the listener is told and nothing else happens
        // here.
        finish()
    }

    /**
     * The popup is rebuilt on every configuration change, even for a view made without a listener.
     * The new views are then bound and the rows rebuilt from the lists kept in memory.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)

        // Because rootView is this view, this clears the old popup before a new copy is inflated
        // into the same parent.
        rootView?.removeAllViews()

        // Re-inflating picks up resources for the new configuration, such as orientation-specific
        // layouts.
        rootView = inflate(
            activity,
            context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName),
            this
        ) as RelativeLayout
        activity.setContentView(rootView)

        // resetUI must follow inflation because it rebinds the content container and button from
        // the new views.
        resetUI()
    }

    /**
     * 루트 뷰의 하위 뷰 해제
     */
    fun release() {
        // Clears only the inflated children; the lists and the listener keep their values.
        rootView?.removeAllViews()
    }

    /**
     * 퍼미션 동의 여부 타이틀
     *
     * @param res 리소스 factory instance
     * @return String
     */
    fun getTitleStr(res: Resources): String {
        // The identifier is found through the application context, but the string comes from the
        // passed Resources. A name that cannot be found gives identifier 0, and getString then
        // throws Resources.NotFoundException.
        return res.getString(
            mContext.resources.getIdentifier(
                "hive_permission_ui_title",
                "string",
                mContext.packageName
            )
        )
    }

    /**
     * 퍼미션 명에 따른 목적 스트링 생성
     *
     * @param res         리소스 factory instance
     * @param commonName  퍼미션 독립변수
     * @param index       value메시지 종류(0 : 퍼미션 명, 1 : 퍼미션 내용)
     * @return String
     */
    fun getCommonContentsStr(res: Resources, commonName: String, index: Int): String {
        // Unlike the Resource-based overload, a missing string here throws instead of becoming "".
        // A name other than "Common" still returns "".
        var strTitle = ""
        var strContent = ""

        if (commonName == "Common") {
            // The identifier is taken from this view's context, while the getContentsStr overload
            // uses the application context. Both search the same package name.
            strTitle = res.getString(
                context.resources.getIdentifier(
                    "hive_permission_common_title",
                    "string",
                    context.packageName
                )
            )
            strContent = res.getString(
                context.resources.getIdentifier(
                    "hive_permission_common_desc",
                    "string",
                    context.packageName
                )
            )
        }
        val listString = ArrayList<String>()
        listString.add(strTitle)
        listString.add(strContent)

        return listString.get(index)
    }

    /**
     * 퍼미션 명에 따른 목적 스트링 생성
     *
     * @param res         리소스 factory instance
     * @param groupName   퍼미션 독립변수
     * @param index       value메시지 종류(0 : 퍼미션 명, 1 : 퍼미션 내용)
     * @return String
     */
    fun getContentsStr(res: Resources, groupName: String, index: Int): String {
        // Covers the same eight groups as the Resource-based overload. An unknown group returns
        // "", and a known group whose string cannot be found throws.
        var strTitle = ""
        var strContent = ""

        // Identifiers come from mContext, and the string values come from res. This lets a caller
        // supply Resources for another configuration, such as another locale.
        when (groupName) {
            Manifest.permission_group.PHONE -> {
                strTitle = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_phone_title",
                        "string",
                        mContext.packageName
                    )
                )
                strContent = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_phone_desc",
                        "string",
                        mContext.packageName
                    )
                )
            }

            Manifest.permission_group.CALENDAR -> {
                strTitle = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_calendar_title",
                        "string",
                        mContext.packageName
                    )
                )
                strContent = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_calendar_desc",
                        "string",
                        mContext.packageName
                    )
                )
            }

            Manifest.permission_group.CAMERA -> {
                strTitle = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_camera_title",
                        "string",
                        mContext.packageName
                    )
                )
                strContent = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_camera_desc",
                        "string",
                        mContext.packageName
                    )
                )
            }

            Manifest.permission_group.SENSORS -> {
                strTitle = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_sensors_title",
                        "string",
                        mContext.packageName
                    )
                )
                strContent = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_sensors_desc",
                        "string",
                        mContext.packageName
                    )
                )
            }

            Manifest.permission_group.LOCATION -> {
                strTitle = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_location_title",
                        "string",
                        mContext.packageName
                    )
                )
                strContent = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_location_desc",
                        "string",
                        mContext.packageName
                    )
                )
            }

            Manifest.permission_group.STORAGE -> {
                strTitle = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_storage_title",
                        "string",
                        mContext.packageName
                    )
                )
                strContent = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_storage_desc",
                        "string",
                        mContext.packageName
                    )
                )
            }

            Manifest.permission_group.SMS -> {
                strTitle = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_sms_title",
                        "string",
                        mContext.packageName
                    )
                )
                strContent = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_sms_desc",
                        "string",
                        mContext.packageName
                    )
                )
            }

            Manifest.permission_group.MICROPHONE -> {
                strTitle = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_microphone_title",
                        "string",
                        mContext.packageName
                    )
                )
                strContent = res.getString(
                    mContext.resources.getIdentifier(
                        "hive_permission_microphone_desc",
                        "string",
                        mContext.packageName
                    )
                )
            }
        }

        val listString = ArrayList<String>()
        listString.add(strTitle)
        listString.add(strContent)

        // An index of 0 returns the title and 1 the description; any other index throws
        // IndexOutOfBoundsException.
        return listString.get(index)
    }
}
