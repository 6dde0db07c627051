// Stand-in for Google sign-in's GoogleSignInClient (com.google.android.gms:play-services-auth), which needs
// Google Play services and cannot run here. See GoogleSignIn: the sign-in intent is the device's account
// picker, a silent sign-in answers with the account signed in last while the device still has it (else with the
// Google account the device has then), and sign-out forgets it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.json.JSONException;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        GoogleSignIn.pendingOptions = options;
        return AccountManager.newChooseAccountIntent(null, null, new String[]{GoogleSignIn.ACCOUNT_TYPE},
                null, null, null, null);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Account[] onDevice = AccountManager.get(context).getAccountsByType(GoogleSignIn.ACCOUNT_TYPE);
        if (GoogleSignIn.signedInAccount == null || onDevice.length == 0) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        for (Account account : onDevice) {
            if (account.name.equals(GoogleSignIn.signedInName)) {
                return Tasks.forResult(GoogleSignIn.signedInAccount);
            }
        }
        try {
            GoogleSignIn.signedInName = onDevice[0].name;
            GoogleSignIn.signedInAccount = GoogleSignIn.accountFor(onDevice[0].name, options);
        } catch (JSONException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.toString())));
        }
        return Tasks.forResult(GoogleSignIn.signedInAccount);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedInAccount = null;
        return Tasks.forResult(null);
    }
}
