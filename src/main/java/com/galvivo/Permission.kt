/*
 * Provides a facade for fetching permission explanation data. requestPermissionViewData logs the
 * call, hands the listener to PermissionImpl, and logs the return. The outcome reaches the caller
 * only through PermissionViewDataListener, as a ResultAPI plus nullable PermissionViewData. That
 * data holds intro text and two lists of PermissionViewUnitData, each tagged with a numbered
 * PermissionCategory.
 */
package com.galvivo

import com.galvivo.logger.LoggerImpl
import com.galvivo.permission.PermissionImpl

import java.util.ArrayList

@Deprecated(message="4.16.2, GCPSDK4-906")
object Permission {

    val TAG: String = Permission::class.java.simpleName

    @Deprecated(message="4.16.2, GCPSDK4-906")
    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        // Only used as the trace text; it holds the listener's toString output.
        val apiName = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, apiName)
        PermissionImpl.requestPermissionViewData(listener)
        // The return log is empty because the method returns nothing; results come via the
        // listener.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @Deprecated(message="4.16.2, GCPSDK4-906")
    interface PermissionViewDataListener {
        /**
         * Callback for the result from requesting PermissionViewData.
         *
         * @param  result information of the request.
         * @param  data the requested PermissionViewData.
         */
        fun onPermissionViewData(result: ResultAPI, data: PermissionViewData?)
    }

    @Deprecated(message="4.16.2, GCPSDK4-906")
    class PermissionViewData internal constructor(
            var contents: String,
            var permissions: MutableList<PermissionViewUnitData>,
            var commons: MutableList<PermissionViewUnitData>
    ) {
        /**
         * Renders a header, the contents, then each unit as a blank line followed by title,
         * contents, native name and category name. One permission and no commons gives eight
         * lines.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("\n")
            sb.append("==== PermissionViewData ====").append("\n")
            sb.append("\n")
            sb.append(contents).append("\n")
            for (permission in permissions) {
                sb.append("\n")
                sb.append(permission.title).append("\n")
                sb.append(permission.contents).append("\n")
                sb.append(permission.nativePermissionName).append("\n")
                sb.append(permission.permissionCategory).append("\n")
            }
            // Commons use the same format with no separating header, so the output does not
            // distinguish them from permissions.
            for (common in commons) {
                sb.append("\n")
                sb.append(common.title).append("\n")
                sb.append(common.contents).append("\n")
                sb.append(common.nativePermissionName).append("\n")
                sb.append(common.permissionCategory).append("\n")
            }
            return sb.toString()
        }
    }

    @Deprecated(message="4.16.2, GCPSDK4-906")
    class PermissionViewUnitData internal constructor(
            var title: String,
            var contents: String,
            var nativePermissionName: String,
            var permissionCategory: PermissionCategory
    )

    @Deprecated(message="4.16.2, GCPSDK4-906")
    enum class PermissionCategory(val id: Int) {
        /**
         * Ids are explicit rather than ordinal, and Other's id is not contiguous, so mapping
         * should use id.
         */
        Camera(1),
        Contacts(2),
        Location(3),
        Microphone(4),
        Phone(5),
        Photo(6),
        Push(7),
        Storage(8),
        Common(9),
        Other(99999);
    }
}
