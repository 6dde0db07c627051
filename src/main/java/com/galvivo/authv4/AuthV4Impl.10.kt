package com.galvivo.authv4

import android.os.Parcel
import android.os.Parcelable
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.AuthV4StorePlayerIdListener
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code.AuthV4InProgress
import com.galvivo.ResultAPI.Code.AuthV4InvalidProviderType
import com.galvivo.ResultAPI.Code.AuthV4NeedSignIn
import com.galvivo.ResultAPI.Code.AuthV4NotInitialized
import com.galvivo.ResultAPI.Code.AuthV4ProviderAlreadyDisconnected
import com.galvivo.ResultAPI.Code.AuthV4SessionExist
import com.galvivo.ResultAPI.Code.AuthV4SessionNotExist
import com.galvivo.ResultAPI.Code.AuthV4SessionProcessingFail
import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AuthV4Impl : HiveAuthV4 {
    @Synchronized
    override fun signOut(listener: AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // A null listener ends the call with only a log line; no callback fires and the progress
        // flag is untouched.
        if (listener == null) {
            LoggerImpl.e(AuthV4.getTAG(), "[signOut] AuthV4SignOutListener is null")
            return
        }
        if (!isSetup) {
            LoggerImpl.w(AuthV4.getTAG(), "[signOut] Need AuthV4 setup first")
            onSignOutFinish(ResultAPI(-7, AuthV4NotInitialized, "[signOut] Need AuthV4 setup first"), fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.getTAG(), "[signOut] Sign is already in progress")
            onSignOutFinish(ResultAPI(-3, AuthV4InProgress, "[signOut] Sign is already in progress"), fApiName, listener)
            return
        }

        // The flag is set before either sign-out path starts, so any signIn, signOut or disconnect
        // arriving meanwhile is answered with AuthV4InProgress.
        isInProgressSign = true

        val currentPlayerInfo = AuthV4Account.readPlayerInfo()
        val isCurrentPlayer = if (currentPlayerInfo != null) {
            AuthV4Account.accountPlayerIdList.contains(currentPlayerInfo.playerId)
        } else {
            false
        }
        // A player whose id is in the stored list is signed out locally, otherwise through the network
        if (isCurrentPlayer) {
            LoggerImpl.d("[signOut] isCurrentPlayer : $isCurrentPlayer")
            internalSignOut(fApiName, listener)
            return
        }
        // Player info is read again here instead of reusing currentPlayerInfo, so this may be null
        // when no player is stored.
        AuthV4Network.signOut(AuthV4Account.readPlayerInfo()) { api, signOut -> signOutResult(fApiName, listener, api, signOut) }
    }

    /**
     * Unlike its neighbours this is not synchronized, and the listener may be null; it is passed
     * through to internalStorePlayerId as given.
     */
    fun storeCurrentPlayerId(listener: AuthV4StorePlayerIdListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (!isSetup) {
            LoggerImpl.w(AuthV4.getTAG(), "[storeCurrentPlayerId] Need AuthV4 setup first")
            internalStorePlayerId(ResultAPI(-7, AuthV4NotInitialized, "[storeCurrentPlayerId] Need AuthV4 setup first"), fApiName, listener)
            return
        }
        // Both the persisted player info and the in-memory one must exist before the list is
        // written.
        if (AuthV4Account.readPlayerInfo() == null || AuthV4Account.playerInfo == null) {
            LoggerImpl.w(AuthV4.getTAG(), "[storeCurrentPlayerId] Need sign in first.")
            internalStorePlayerId(ResultAPI(-9, AuthV4NeedSignIn, "[storeCurrentPlayerId] Need sign in first."), fApiName, listener)
            return
        }
        // With 50 ids already stored the write is refused, so this path never stores a 51st.
        if (AuthV4Account.accountPlayerIdList.size >= 50) {
            LoggerImpl.w(AuthV4.getTAG(), "[storeCurrentPlayerId] Can't save session more than 50.")
            internalStorePlayerId(ResultAPI(-9, AuthV4SessionProcessingFail, "[storeCurrentPlayerId] Can't save session more than 50."), fApiName, listener)
            return
        }
        if (AuthV4Account.writePlayerInfoList().not()) {
            LoggerImpl.w(AuthV4.getTAG(), "[storeCurrentPlayerId] Save session failed.")
            internalStorePlayerId(ResultAPI(-8, AuthV4SessionProcessingFail, "[storeCurrentPlayerId] Save session failed."), fApiName, listener)
            return
        }
        internalStorePlayerId(ResultAPI(), fApiName, listener)
    }

    @Synchronized
    override fun disconnect(providerName: String?, listener: AuthV4DisconnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // Read once, so the provider lookup and the network call use the same player snapshot.
        val playerInfo = AuthV4Account.playerInfo
        if (listener == null) {
            LoggerImpl.e(AuthV4.getTAG(), "[disconnect] AuthV4DisconnectListener is null.")
            return
        }
        if (!isSetup) {
            LoggerImpl.w(AuthV4.getTAG(), "[disconnect] Need AuthV4 setup first.")
            onDisconnectFinish(ResultAPI(-7, AuthV4NotInitialized, "[disconnect] Need AuthV4 setup first."), fApiName, listener)
            return
        }
        // Blank names are rejected the same as null, with AuthV4InvalidProviderType.
        if (providerName.isNullOrBlank()) {
            LoggerImpl.w(AuthV4.getTAG(), "[disconnect] ProviderType is null.")
            onDisconnectFinish(ResultAPI(-1, AuthV4InvalidProviderType, "[disconnect] ProviderType is null."), fApiName, listener)
            return
        }
        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.getTAG(), "[disconnect] Sign is already in progress.")
            onDisconnectFinish(ResultAPI(-3, AuthV4InProgress, "[disconnect] Sign is already in progress."), fApiName, listener)
            return
        }
        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.getTAG(), "[disconnect] Need sign in first.")
            onDisconnectFinish(ResultAPI(-9, AuthV4NeedSignIn, "[disconnect] Need sign in first."), fApiName, listener)
            return
        }
        // Names that map to no ProviderType are looked up as custom providers, keyed by the raw
        // name.
        val providerType = AuthV4.ProviderType.getProviderType(providerName)
        val providerInfo = if (providerType != null) {
            playerInfo.providerInfoData[providerType]
        } else {
            playerInfo.customProviderInfoData[providerName]
        }
        if (providerInfo == null) {
            LoggerImpl.w(AuthV4.getTAG(), "[disconnect] this provider type is already disconnected, connect first.")
            onDisconnectFinish(
                ResultAPI(-1, AuthV4ProviderAlreadyDisconnected, "[disconnect] this provider type is already disconnected, connect first."),
                fApiName, listener
            )
            return
        }

        // The flag is raised only after every check has passed, so an early return never leaves it
        // set.
        isInProgressSign = true

        AuthV4Network.disconnect(playerInfo, providerInfo) { api, result -> disconnectResult(providerType, playerInfo, providerName, fApiName, listener, api, result) }
    }

    @Synchronized
    override fun signIn(providerType: ProviderType, tokenFromWeb: String?, listener: AuthV4SignInListener?) {
        // Delegates with reSignIn set to false.
        signIn(providerType, tokenFromWeb, false, listener)
    }

    private fun processGamerId(authKey: String, fApiName: String, listener: AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.getTAG(), "processGamerId(authKey)")
        AuthV4Network.isGamerId(authKey) { api, isGamer, signature, url -> processGamerIdResult(authKey, fApiName, listener, api, isGamer, signature, url) }
    }

    @Synchronized
    fun signIn(providerType: ProviderType, tokenFromWeb: String? = null, reSignIn: Boolean = false, listener: AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.getTAG(), "[SignIn] AuthV4SignInListener is null")
            return
        }
        if (!isSetup) {
            LoggerImpl.w(AuthV4.getTAG(), "[SignIn] Need AuthV4 setup first")
            onSignInFinish(ResultAPI(-7, AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first"), null, fApiName, listener)
            return
        }
        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.getTAG(), "[SignIn] Sign is already in progress")
            onSignInFinish(ResultAPI(-3, AuthV4InProgress, "[SignIn] Sign is already in progress"), null, fApiName, listener)
            return
        }
        val playerInfo = AuthV4Account.readPlayerInfo()
        // A stored session allows only AUTO, and no stored session forbids AUTO. Stored session
        // with AUTO, or no session with a real provider, goes on to sign in.
        if (playerInfo != null) {
            if (providerType != ProviderType.AUTO) {
                LoggerImpl.w(AuthV4.getTAG(), "[SignIn] Exist remain session. please SignOut first.")
                onSignInFinish(ResultAPI(-1, AuthV4SessionExist, "[SignIn] Exist remain session. please SignOut first."), null, fApiName, listener)
                return
            }
        } else if (providerType == ProviderType.AUTO) {
            LoggerImpl.w(AuthV4.getTAG(), "[SignIn] Does not exist remain session. please SignIn Provider.")
            onSignInFinish(ResultAPI(-1, AuthV4SessionNotExist, "[SignIn] Does not exist remain session. please SignIn Provider."), null, fApiName, listener)
            return
        }
        // The lock held by this method covers only the checks above; signInAsync runs later on a
        // background dispatcher, outside it.
        CoroutineScope(Dispatchers.Default).launch { signInAsync(reSignIn, providerType, tokenFromWeb, fApiName, listener) }
    }

    class Agreement : DataModel, Parcelable {
        var parameter: Map<String, String?>? = null
        var did: String? = null
        var country: String? = null
        var show: Boolean = false
        var VIEWMODE: ViewMode? = null
        var type: String? = null
        var url: String? = null
        var groupCode: String? = null
        var version: Int = 0
        var reviewUrl: String? = null
        var scheme: String? = null
        var agreementExUrl: String? = null

        enum class ViewMode(val value: String) {
            REQUIRE("require"),
            OPTION("option");

            companion object {
                // Looks up a view mode by its value, not by its name
                private val map = HashMap<String, ViewMode>()

                /**
                 * Filled once when the companion loads; if two modes shared a value, the later one
                 * would win.
                 */
                init {
                    for (mode in values()) {
                        map[mode.value] = mode
                    }
                }

                fun getViewMode(key: String?): ViewMode? {
                    return map[key]
                }
            }
        }

        @JvmOverloads
        constructor(did: String?, country: String?, show: Boolean, viewMode: ViewMode, type: String?, url: String?, groupCode: String?, version: Int, reviewUrl: String?, scheme: String?, agreementExUrl: String? = null) {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = viewMode
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
            this.agreementExUrl = agreementExUrl
        }

        constructor(source: Parcel) {
            readFromParcel(source)
        }

        /**
         * Reads must follow the exact order of writeToParcel; a field added to one must be added
         * to the other at the same position.
         */
        private fun readFromParcel(source: Parcel) {
            did = source.readString()
            country = source.readString()
            // show travels as 1 or 0; any value other than 1 reads back as false.
            show = source.readInt() == 1
            // A null or unknown string yields a null VIEWMODE instead of throwing.
            VIEWMODE = ViewMode.getViewMode(source.readString())
            type = source.readString()
            url = source.readString()
            groupCode = source.readString()
            version = source.readInt()
            reviewUrl = source.readString()
            scheme = source.readString()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun toString(): String {
            return "Agreement : \n" +
                    "  did: $did\n" +
                    "  country: $country\n" +
                    "  show: $show\n" +
                    "  VIEWMODE: $VIEWMODE\n" +
                    "  type: $type\n" +
                    "  url: $url\n" +
                    "  groupCode: $groupCode\n" +
                    "  version: $version\n" +
                    "  reviewUrl: $reviewUrl\n" +
                    "  scheme: $scheme\n"

        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(did)
            dest.writeString(country)
            dest.writeInt(if (show) 1 else 0)
            // A null view mode is written as a null string, which getViewMode turns back into
            // null.
            dest.writeString(VIEWMODE?.value)
            dest.writeString(type)
            dest.writeString(url)
            dest.writeString(groupCode)
            dest.writeInt(version)
            dest.writeString(reviewUrl)
            dest.writeString(scheme)
        }

        companion object CREATOR : Parcelable.Creator<Agreement> {
            override fun createFromParcel(parcel: Parcel): Agreement {
                return Agreement(parcel)
            }

            override fun newArray(size: Int): Array<Agreement?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        /**
         * Kept in the companion, so one flag is shared by every AuthV4Impl instance.
         */
        private var isInProgressSign = false
        var isSetup = false
    }
}
