// Stand-in for the Facebook SDK's LoginManager (com.facebook.android:facebook-login), whose login needs the
// Facebook app or Facebook's web service and cannot run here. Logging in shows the device's account picker for
// Facebook accounts; the account the user (or host) picks there becomes the logged-in user, with the
// permissions asked for, and the result reaches the callback through the CallbackManager.
package com.facebook.login;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphStore;
import com.facebook.internal.CallbackManagerImpl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginManager {
    public static final String ACCOUNT_TYPE = "com.facebook.auth.login";
    private static final LoginManager instance = new LoginManager();

    private List<String> requestedPermissions = new ArrayList<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new ArrayList<>(permissions);
        Intent picker = AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE},
                null, null, null, null);
        activity.startActivityForResult(picker, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        // Treated exactly like a read login; the SDK rejects read permissions passed here with a
        // FacebookException.
        logInWithReadPermissions(activity, permissions);
    }

    public void logOut() {
        // Clears only the access token; the SDK's logOut also clears the current Profile and
        // AuthenticationToken.
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (resultCode != Activity.RESULT_OK || name == null || name.isEmpty()) {
            if (callback != null) callback.onCancel();
            return true;
        }
        // Permissions granted earlier to the same user stay granted, as with the SDK.
        String userId = GraphStore.addUser(name);
        Set<String> permissions = new HashSet<>(requestedPermissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && userId.equals(current.getUserId())) permissions.addAll(current.getPermissions());
        AccessToken token = new AccessToken(FacebookSdk.getApplicationId(), userId, permissions);
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) callback.onSuccess(new LoginResult(token));
        return true;
    }
}
