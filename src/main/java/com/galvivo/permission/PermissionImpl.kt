/*
 * Builds localized permission-explanation data for a permission screen and answers callback-based
 * requests for it. getPermissionViewData forces the given language onto a copy of the recent
 * activity's configuration, then asks CheckPermissionLayoutV2 for two strings for each of nine
 * fixed permission groups, keeping only groups where both strings exist. requestPermissionViewData
 * rejects overlapping calls with an in-progress flag and marks that a request happened. It then
 * reports either a skip result or Success with data built from the layout's own permission and
 * common lists. hasCalledRequestPermissionViewData reads that mark, also turning it on when a
 * stored property is non-empty.
 */
package com.galvivo.permission

import android.Manifest
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.Permission.PermissionViewData
import com.galvivo.Permission.PermissionViewUnitData
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.core.configuration.HiveLanguage
import com.galvivo.logger.LoggerImpl
import java.util.Locale

@Deprecated("4.16.2, GCPSDK4-906")
object PermissionImpl {
    private const val TAG = "Permission"

    private var isInProgressRequestPermissionViewData = false
    private var hasCalledRequestPermissionViewData = false

    fun getPermissionViewData(language: HiveLanguage): Permission.PermissionViewData {
        val activity = HiveActivity.recentActivity
        // The configuration is copied so that changing its locale does not touch the activity's
        // own resources.
        val configuration: Configuration = Configuration(activity.resources.configuration)
        // The two Chinese script tags map to script-specific locales; any other value is used as a
        // plain language code, so "ko" becomes Locale("ko").
        if(language.value == "zh-hans") {
            configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
        } else if (language.value == "zh-hant") {
            configuration.setLocale(Locale.TRADITIONAL_CHINESE)
        } else {
            configuration.setLocale(Locale(language.value))
        }
        // Strings read from this context's resources resolve in the chosen locale, while the
        // activity keeps its current one.
        val localizedContext = activity.createConfigurationContext(configuration)
        val resource = localizedContext.resources
        val permissionList = mutableListOf<String>()

        // The order of these adds fixes the order of the returned list.
        permissionList.add(Manifest.permission_group.PHONE)
        permissionList.add(Manifest.permission_group.STORAGE)
        permissionList.add(Manifest.permission_group.CONTACTS)
        permissionList.add(Manifest.permission_group.MICROPHONE)
        permissionList.add(Manifest.permission_group.LOCATION)
        permissionList.add(Manifest.permission_group.CAMERA)
        permissionList.add(Manifest.permission_group.SMS)
        permissionList.add(Manifest.permission_group.CALENDAR)
        permissionList.add(Manifest.permission_group.SENSORS)

        val commonList = mutableListOf<String>()
        commonList.add("Common")

        val layout = CheckPermissionLayoutV2(activity)
        val title = layout.getTitleStr(resource)
        var list = mutableListOf<Permission.PermissionViewUnitData>()
        for (value in permissionList) {
            // Each group is looked up twice, with 0 and with 1 as the last argument, giving the
            // two strings stored in one unit.
            val contents = layout.getContentsStr(resource, value, 0)
            val contentsStr = layout.getContentsStr(resource, value, 1)
            val permissionCategory = layout.getPermissionViewCategory(value)

            // A group is dropped when either string is empty; with no localized text for SENSORS,
            // for example, that group is absent from the result.
            if(contents.isEmpty() || contentsStr.isEmpty()) {
                continue
            }
            list.add(PermissionViewUnitData(contents, contentsStr, value, permissionCategory))
        }

        var commonPermissionList = mutableListOf<Permission.PermissionViewUnitData>()
        // Common entries are built only when at least one group survived; otherwise the result has
        // a blank title and two empty lists.
        if(list.size > 0) {
            for (value in commonList) {
                val contents = layout.getCommonContentsStr(resource, value, 0)
                val contentsStr = layout.getCommonContentsStr(resource, value, 1)
                val permissionCategory = layout.getPermissionViewCategory(value)

                // Unlike the group loop, only the second string is checked here, so an empty first
                // string is still kept.
                if(contentsStr.isEmpty()) {
                    continue
                }
                commonPermissionList.add(
                    PermissionViewUnitData(
                        contents,
                        contentsStr,
                        value,
                        permissionCategory
                    )
                )
            }

            return PermissionViewData(title, list, commonPermissionList)
        } else {
            return PermissionViewData("", mutableListOf(), mutableListOf())
        }
    }

    /**
     * Once set to true, the flag stays true for the process, because nothing in this object sets
     * it back to false.
     */
    fun hasCalledRequestPermissionViewData(): Boolean {
        if (Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN).isNullOrEmpty().not()) {
            hasCalledRequestPermissionViewData = true
        }
        return hasCalledRequestPermissionViewData
    }

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener?) {
        // The caller's name is captured now, on the caller's stack, because the rejection block
        // below runs later on the main thread.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        // An overlapping call gets a -3 AuthV4InProgress result, posted to the main looper, and
        // leaves the running request's state unchanged.
        if(isInProgressRequestPermissionViewData) {
            Handler(Looper.getMainLooper()).post {
                LoggerImpl.e(Permission.TAG, "requestPermissionViewData is already in progress!")

                val result = ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgress,
                    "requestPermissionViewData is already in progress!"
                )
                LoggerImpl.apiCallbackLog(
                    Permission.TAG,
                    callMethodName,
                    result.toString()
                )
                listener?.onPermissionViewData(
                    result,
                    null
                )
            }
            return
        } else {
            isInProgressRequestPermissionViewData = true
        }

        // This is set before any outcome is known, so even a request that ends in a skip counts as
        // called.
        hasCalledRequestPermissionViewData = true

        // The skip result is returned when CheckPermission.isChecked is true, when no permission
        // needs a rationale, or when the layout has no permissions.
        if(CheckPermission.isChecked.not()) {
            LoggerImpl.i(TAG, "requestPermissionViewData : ")

            val list = CheckPermission.getShouldShowRationalePermissions()
            if(list.size > 0) {
                val activity = HiveActivity.recentActivity

                val layout = CheckPermissionLayoutV2(activity)
                val permissionList = layout.permissionList
                if (permissionList.isEmpty()) {
                    LoggerImpl.i(TAG, "requestPermissionViewData : ")

                    // The flag is cleared before each callback so that the listener can start a
                    // new request from inside it.
                    isInProgressRequestPermissionViewData = false

                    listener?.onPermissionViewData(ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView), null)
                    return
                }

                // Unlike getPermissionViewData, entries are not filtered for empty strings, and
                // the layout reads its strings without an explicit locale-specific Resources.
                var list = mutableListOf<Permission.PermissionViewUnitData>()
                for (value in permissionList) {
                    val contents = layout.getContentsStr(value, 0)
                    val contentsStr = layout.getContentsStr(value, 1)
                    val permissionCategory = layout.getPermissionViewCategory(value)
                    list.add(PermissionViewUnitData(contents, contentsStr, value, permissionCategory))
                }
                val commonList = layout.commonList
                var commonPermissionList = mutableListOf<Permission.PermissionViewUnitData>()
                for (value in commonList) {
                    val contents = layout.getCommonContentsStr(value, 0)
                    val contentsStr = layout.getCommonContentsStr(value, 1)
                    val permissionCategory = layout.getPermissionViewCategory(value)
                    commonPermissionList.add(PermissionViewUnitData(contents, contentsStr, value, permissionCategory))
                }
                val title = layout.getTitleStr()
                val result = PermissionViewData(
                    title,
                    list,
                    commonPermissionList
                )
                isInProgressRequestPermissionViewData = false
                // Only this branch delivers data; every other path passes null with a result code.
                listener?.onPermissionViewData(ResultAPI(0, ResultAPI.Code.Success), result)

                return
            }  else {
                LoggerImpl.i(TAG, "requestPermissionViewData : ")

                isInProgressRequestPermissionViewData = false

                listener?.onPermissionViewData(ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView), null)
                return
            }
        } else {
            LoggerImpl.i(TAG, "requestPermissionViewData : ")

            isInProgressRequestPermissionViewData = false

            listener?.onPermissionViewData(ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView), null)
            return
        }
    }
}
