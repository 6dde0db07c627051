/*
 * Receives a provider's friend ID list and stores the IDs as comma-joined chunks in a reference
 * shared with the caller. Each branch counts the latch down once. An empty list also notifies the
 * listener with success and an empty map, and a failure notifies it with code -8 and a null map.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ProviderFriendsListCallback(
    private val mUids: Ref.ObjectRef<ArrayList<String>>,
    private val listener: AuthV4.AuthV4ProviderFriendsListener,
    private val providerType: AuthV4.ProviderType,
    private val latch: CountDownLatch,
) : AuthV4ProviderAdapter.ProviderFriendsListener {
    override fun onProviderFriendsListener(
        result: ResultAPI,
        providerUserIdList: ArrayList<String>?
    ) {
        if (result.isSuccess()) {
            LoggerImpl.i(
                AuthV4.TAG,
                "Result Success........... + ${providerUserIdList?.size}"
            )

            // Drops IDs from any earlier call; when the incoming list is null or empty, this
            // cleared list is what the shared reference keeps.
            mUids.element.clear()
            if (!providerUserIdList.isNullOrEmpty()) {

                // Join the ids into comma separated chunks of at most 100 ids each
                val uidsList = ArrayList<String>()
                val tempStringBuffer = StringBuffer()
                var index = 0
                var listIndex = 0

                for (uid in providerUserIdList) {
                    tempStringBuffer.append(uid)
                    index++

                    if (index % 100 != 0 && index != providerUserIdList.size) {
                        tempStringBuffer.append(",")
                    }

                    LoggerImpl.dL(AuthV4.TAG, " check Buffer $tempStringBuffer")
                    // A chunk closes at every 100th ID and at the last ID, so 250 IDs give chunks
                    // of 100, 100 and 50 IDs, and exactly 100 IDs give a single chunk.
                    if (index % 100 == 0 || index == providerUserIdList.size) {

                        uidsList.add(tempStringBuffer.toString())
                        LoggerImpl.dL(
                            AuthV4.TAG,
                            " complete uids $listIndex = ${uidsList[listIndex]}"
                        )
                        // The buffer is reset only when more IDs follow, so listIndex always
                        // matches the chunk that was just logged.
                        if (providerUserIdList.size != index) {
                            tempStringBuffer.setLength(0)
                            listIndex++
                        }
                    }
                }

                mUids.element = uidsList
            } else {
                LoggerImpl.i(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Friend : 0.")
                val msg = ResultAPI(
                    0,
                    ResultAPI.Code.Success,
                    "[getProviderFriendsList] provider getFriend Friend : 0."
                )
                listener.onGetProviderFriendsList(msg, providerType, HashMap())
            }

            latch.countDown()
        } else {
            mUids.element.clear()

            // Here the latch is released before the listener runs, while in the empty-list case
            // the listener runs first.
            latch.countDown()

            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Fail.")
            val msg = ResultAPI(
                -8,
                ResultAPI.Code.AuthV4ResponseFailGetFriendList,
                "[getProviderFriendsList] provider getFriend Fail.",
            )
            listener.onGetProviderFriendsList(msg, providerType, null)
        }
    }
}
