/*
 * Holds the outcome of a library call as an immutable triple: a number, a named case and a
 * message, none of them null once the constructors have run. Every constructor ends in the
 * three-argument one. Those given only a code derive the number from it (0 for Success, -1
 * otherwise), so a server number such as a Code's value must be passed explicitly. isSuccess and
 * getResult read the number, getCode and getResultCode the case, and toJson gives all three under
 * fixed keys for the engine bridge.
 */
package com.galvivo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result every API call reports: a number (errorCode, 0 for success), a [Code] that names the
 * case, and a message. Only errorCode decides success, so ResultAPI(0, RefundUser) is a success
 * whose code still marks the refund user, and ResultAPI(-6, Success) is a failure.
 */
public class ResultAPI {

    /**
     * The only number isSuccess accepts; every other value, negative or positive, is a failure.
     */
    public static final int RESULT_SUCCESS = 0;

    /**
     * Set once; getErrorCode and getResult both return it.
     */
    private final int errorCode;
    @NonNull
    private final Code code;
    @NonNull
    private final String errorMessage;

    /** A success with an empty message. */
    public ResultAPI() {
        // The same as ResultAPI(0, Success, "").
        this(RESULT_SUCCESS, Code.Success, "");
    }

    public ResultAPI(@NonNull Code code) {
        // The message is empty and the number comes from code, as in the next constructor.
        this(code, "");
    }

    /** The number follows from the code: 0 for Success, -1 for every other code. */
    public ResultAPI(@NonNull Code code, @Nullable String errorMessage) {
        // Code values are not used here: ResultAPI(RefundUser, null) has errorCode -1 and an empty
        // message, not 2300. Pass the number to the int constructor to keep it.
        this(code == Code.Success ? RESULT_SUCCESS : -1, code, errorMessage);
    }

    public ResultAPI(int errorCode, @NonNull Code code) {
        // Keeps errorCode as given, whatever code says.
        this(errorCode, code, "");
    }

    public ResultAPI(int errorCode, @NonNull Code code, @Nullable String errorMessage) {
        this.errorCode = errorCode;
        this.code = code;
        // A null message becomes the empty string, so getErrorMessage, getMessage and toJson never
        // see null.
        this.errorMessage = errorMessage == null ? "" : errorMessage;
    }

    public int getErrorCode() {
        // The raw number: 0 or -1 from the code-only constructors, or whatever the int
        // constructors were given.
        return errorCode;
    }

    @NonNull
    public Code getCode() {
        // May be any entry, whatever the number; only the code-only constructors tie the two
        // together.
        return code;
    }

    @NonNull
    public String getErrorMessage() {
        // Empty for results built without a message.
        return errorMessage;
    }

    /** The same text as getErrorMessage. */
    @NonNull
    public String getMessage() {
        return errorMessage;
    }

    /** The number, to compare with RESULT_SUCCESS. */
    public int getResult() {
        return errorCode;
    }

    @NonNull
    public Code getResultCode() {
        // Same as getCode.
        return code;
    }

    public boolean isSuccess() {
        // Reads the number alone: ResultAPI(0, AuthV4NetworkError) is a success, since the code
        // takes no part.
        return errorCode == RESULT_SUCCESS;
    }

    public boolean isFailure() {
        // Exactly the negation of isSuccess, so one of the two is true for every result.
        return !isSuccess();
    }

    /** The form the engine bridge sends back: errorCode, code (its name) and errorMessage. */
    @NonNull
    public JSONObject toJson() {
        // For example, ResultAPI(AuthV4NetworkError, "timeout") gives errorCode -1, code
        // "AuthV4NetworkError" and errorMessage "timeout". The code goes out by its enum name, so
        // renaming an entry changes what the engine receives.
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", errorCode);
            json.put("code", code.name());
            json.put("errorMessage", errorMessage);
        } catch (JSONException ignored) {
        }
        // A new object on each call; changing it leaves the result untouched.
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        // The code prints as its entry name, since Code does not override toString.
        return "ResultAPI{errorCode=" + errorCode + ", code=" + code + ", errorMessage=" + errorMessage + "}";
    }

    /**
     * Every case a result can name. value is the server's number for the entries that have one
     * (for example RefundUser, the 2300 a web dialog or a sign-in answers); -1 for the others.
     */
    public enum Code {
        /**
         * Success is the only entry whose code-only results get errorCode 0.
         */
        Success(0),
        AuthAgreementFail_DoExit,
        AuthBlackListUser,
        AuthCanceled,
        AuthDormantUser,
        AuthFailGetProfile,
        AuthHIVESocialLoginCancelled,
        AuthInProgressLoginLogout,
        AuthInProgressRequestPermissionViewData,
        AuthInvalidAccountSession,
        AuthInvalidGuestSession,
        AuthInvalidParamLoginType,
        AuthInvalidParamSessionKey,
        AuthInvalidParamVID,
        AuthInvalidSelectedAccountURL,
        AuthInvalidSelectedVID,
        AuthInvalidServerResponse,
        AuthInvalidUser(1801),
        AuthJsonException,
        AuthMaintenanceActionDefault_DoExit,
        AuthMaintenanceActionDone,
        AuthMaintenanceActionExit_DoExit,
        AuthMaintenanceActionOpenURL_DoExit,
        AuthMaintenanceTimeover_DoExit,
        AuthNetworkErrorCheckMaintenance,
        AuthNetworkErrorGuestLogin,
        AuthNetworkErrorLoginCenterLogin,
        AuthNetworkErrorLoginCenterSignOut,
        AuthNetworkErrorProcessLoginType,
        AuthNetworkErrorRequestAdultConfirm,
        AuthNetworkErrorRequestUpdate,
        AuthNetworkErrorShowLoginSelection,
        AuthNotInitialized,
        AuthResponseFailCheckMaintenance,
        AuthServerResponseNotSuccessful,
        AuthSkipPermissionView,
        AuthUserCanceled,
        AuthUserInBlacklist,
        AuthUserInBlacklistActionDefault_DoExit,
        AuthUserInBlacklistActionDone,
        AuthUserInBlacklistActionExit_DoExit,
        AuthUserInBlacklistActionOpenURL_DoExit,
        AuthUserInBlacklistTimeover_DoExit,
        AuthV4AlreadyAuthorized,
        AuthV4AppleCancel,
        AuthV4CancelDialog,
        AuthV4ConflictPlayer(1002),
        AuthV4ConflictPlayerHandlingFail,
        AuthV4DuplicateAccount,
        AuthV4FacebookCancel,
        AuthV4FacebookInvalidResponseData,
        AuthV4FacebookResponseError,
        AuthV4FacebookResponseFailGetFriends,
        AuthV4GoogleLoginCancel,
        AuthV4GoogleLogout,
        AuthV4GoogleNotSupported,
        AuthV4GoogleResponseFailAchievementsIncrement,
        AuthV4GoogleResponseFailAchievementsReveal,
        AuthV4GoogleResponseFailAchievementsUnlock,
        AuthV4GoogleResponseFailLeaderboardsSubmitScore,
        AuthV4GoogleResponseFailLogin,
        AuthV4GoogleResponseFailLogout,
        AuthV4GoogleResponseFailPGSGetPlayerId,
        AuthV4GoogleResponseFailShowAchievements,
        AuthV4GoogleResponseFailShowLeaderboards,
        AuthV4HIVECancel,
        AuthV4HelperImplifiedLoginFail,
        AuthV4InProgress,
        AuthV4InProgressSignIn,
        AuthV4InvalidCertification(4002),
        AuthV4InvalidConfigurationXml,
        AuthV4InvalidConflictInfo,
        AuthV4InvalidParam,
        AuthV4InvalidParamDid,
        AuthV4InvalidParamPlayerID,
        AuthV4InvalidPlayeridList,
        AuthV4InvalidProviderType,
        AuthV4InvalidResponseData,
        AuthV4InvalidSavedPlayerInfo,
        AuthV4InvalidSession,
        AuthV4InvalidSigninSelection,
        AuthV4JsonException,
        AuthV4MaintenanceActionDefault_DoExit,
        AuthV4MaintenanceActionDone,
        AuthV4MaintenanceActionExit_DoExit,
        AuthV4MaintenanceActionOpenURL_DoExit,
        AuthV4MaintenanceTimeover_DoExit,
        AuthV4NeedSignIn,
        AuthV4NetworkError,
        AuthV4NotInitialized,
        AuthV4NotSupportedProviderType,
        AuthV4OnRunningV1,
        AuthV4PlayerChange,
        AuthV4PlayerResolved,
        AuthV4ProfileResponseFail,
        AuthV4ProviderAlreadyConnected,
        AuthV4ProviderAlreadyDisconnected,
        AuthV4ProviderLoginCancel,
        AuthV4ProviderLoginError,
        AuthV4ProviderMissingKey,
        AuthV4ProviderNotSupportGetFriends,
        AuthV4ResponseFailCheckProvider,
        AuthV4ResponseFailGetFriendList,
        AuthV4ResponseFailProviderUserID,
        AuthV4ServerResponseError,
        AuthV4ServiceShutdown(6003),
        AuthV4SessionExist,
        AuthV4SessionNotExist,
        AuthV4SessionProcessingFail,
        AuthV4SignOutNotAllowGuestLogout(1006),
        AuthV4SigninFirst,
        AuthV4SkipPermissionView,
        AuthV4UnKnown,
        AuthV4UserInBlacklist,
        AuthV4WebviewDialogError,
        AuthV4WeverseInProgressLoginLogout,
        AuthV4WeverseLoginCancel,
        AuthV4WeverseNotSupported,
        CommonHTTPNetworkError,
        CommonLibraryMissing,
        CommonNotSupported,
        CommonUnknown,
        ExistSameAction,
        IAPV4CancelPayment,
        IAPV4EmptyMarketList,
        IAPV4EmptyMarketURL,
        IAPV4EmptyParamMarketPID,
        IAPV4EmptyProductList,
        IAPV4Exception,
        IAPV4FailMarketConnect,
        IAPV4FailPayment,
        IAPV4FailToRestore,
        IAPV4FinishMarketPidEmpty,
        IAPV4InProgressMarketConnect,
        IAPV4InProgressMarketSelect,
        IAPV4InProgressPurchasing,
        IAPV4InProgressRestoring,
        IAPV4MarketNotSupportedAPI,
        IAPV4NeedMarketConnect,
        IAPV4NeedRestore,
        IAPV4NeedSignIn,
        IAPV4NetworkError,
        IAPV4NotInitialize,
        IAPV4NotSupportedMarket,
        IAPV4NothingToRestore,
        IAPV4OneStoreNeedSignIn,
        IAPV4PlayStoreFinishFail,
        IAPV4PlayStorePending,
        IAPV4PlayStoreQueryInventoryFail,
        IAPV4PlayStoreSetupFail,
        IAPV4ProductInfoJsonException,
        IAPV4ProductInfoRequestNull,
        IAPV4ProductNotExist,
        IAPV4PromoteMarketPidEmpty,
        IAPV4PurchaseParamJsonException,
        IAPV4ResponseError,
        IAPV4ServerResponseError,
        PlatformHelperEmptyPermissions,
        PlatformHelperInvalidParam,
        PlatformHelperNotSupported,
        PromotionAlreadyShowing,
        PromotionInvalidResponseData,
        PromotionNetworkError,
        PromotionNotInitialized,
        PromotionServerResponseError,
        PromotionShareFailed,
        PromotionShowDialogFail,
        PushAgeGateUnder13,
        PushInvalidParamLocalPush,
        PushInvalidParamRemotePush,
        PushNotInitialized,
        RealNameVerification(2100),
        RefundUser(2300),
        SocialCancelConnect,
        SocialCancelGetPictureFromGallery,
        SocialCancelSharePhoto,
        SocialFacebookCancelGetFriends,
        SocialFacebookCancelGetProfile,
        SocialFacebookCancelPost,
        SocialFacebookCancelSendMessage,
        SocialFacebookCancelShowInvitation,
        SocialFacebookException,
        SocialFacebookInvalidParamPost,
        SocialFacebookOperationException,
        SocialFacebookResponseFailGetFriends,
        SocialFacebookResponseFailGetProfile,
        SocialFacebookResponseFailPost,
        SocialFacebookResponseFailSendMessage,
        SocialFacebookResponseFailShowInvitation,
        SocialFacebookServiceException,
        SocialGoogleCancelConnect,
        SocialGoogleResponseFailConnect,
        SocialHIVEInvalidParamGetProfiles,
        SocialHIVEInvalidParamSendInvitationMessage,
        SocialHIVEInvalidParamSendMessage,
        SocialHIVEInvalidSession,
        SocialHIVENetworkErrorDeviceRegistered,
        SocialHIVENetworkErrorFriendsReceiveList,
        SocialHIVENetworkErrorFriendsRejectRequest,
        SocialHIVENetworkErrorFriendsRequest,
        SocialHIVENetworkErrorGetFriends,
        SocialHIVENetworkErrorGuestAuth,
        SocialHIVENetworkErrorGuestCreate,
        SocialHIVENetworkErrorGuestGenerate,
        SocialHIVENetworkErrorGuestKey,
        SocialHIVENetworkErrorGuestLogin,
        SocialHIVENetworkErrorGuestStatusSaveData,
        SocialHIVENetworkErrorMessageNotiCount,
        SocialHIVENetworkErrorSaveDataDelete,
        SocialHIVENetworkErrorSaveDataDownload,
        SocialHIVENetworkErrorSaveDataUpload,
        SocialHIVENetworkErrorSendInvitationMessage,
        SocialHIVENetworkErrorSendMessage,
        SocialHIVENetworkErrorUploadImage,
        SocialHIVENetworkErrorUserMeNotification,
        SocialHIVENetworkErrorWallWrite,
        SocialHIVENotInitialized,
        SocialHIVEResponseFail,
        SocialHIVEResponseFailGetBadgeInfo,
        SocialHIVEResponseFailGetFriends,
        SocialHIVEResponseFailGetMyProfile,
        SocialHIVEResponseFailGetProfiles,
        SocialHIVEResponseFailSendMessage,
        SocialHIVEResponseFailSetMyProfile,
        SocialHIVESocialDialogClosed,
        SocialHIVESocialRequestError,
        SocialInvalidParam,
        SocialNeedSignIn,
        SocialProviderNotInitialized,
        SocialResponseFailConnect,
        SocialResponseFailDismissDialog,
        SocialResponseFailGetPictureFromGallery,
        SocialResponseFailSharePhoto,
        UserEngagementAlreadySetReady,
        UserEngagementEmptyCouponId,
        UserEngagementEmptyMarketPid,
        UserEngagementListenerNotRegistered,
        UserEngagementNotLogined,
        UserEngagementResponseFail;

        /**
         * The server's number for this case, or -1 when the entry declares none; set once per
         * entry.
         */
        private final int value;

        Code() {
            // Used by every entry declared without a number, such as AuthCanceled, so getValue
            // gives -1 for it.
            this(-1);
        }

        Code(int value) {
            // AuthInvalidUser(1801), for example, lands here and keeps 1801.
            this.value = value;
        }

        public int getValue() {
            // Separate from ResultAPI's errorCode: nothing in this class copies one into the
            // other.
            return value;
        }
    }
}
