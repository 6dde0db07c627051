// Stand-in for Google sign-in's GoogleSignIn entry point (com.google.android.gms:play-services-auth), which
// needs Google Play services and cannot run here. Signing in shows the device's account picker for Google
// accounts; the account picked there becomes the signed-in account, and a silent sign-in answers with it
// until sign-out while the device has it, else with the Google account the device has then. GoogleSignInAccount and GoogleSignInOptions are the real ones (play-services-base).
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";

    /** The account of the last sign-in, until sign-out. */
    static GoogleSignInAccount signedInAccount;
    /** The device account name of [signedInAccount]. */
    static String signedInName;
    /** The options of the client that last handed out a sign-in intent. */
    static GoogleSignInOptions pendingOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        try {
            signedInAccount = accountFor(name, pendingOptions);
            signedInName = name;
        } catch (JSONException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.toString())));
        }
        return Tasks.forResult(signedInAccount);
    }

    /**
     * The account for a device account name, with what the options asked for: a stable id made from the
     * name, the email and a display name for the email and profile scopes, a fresh id token and server auth
     * code when requested. Built from the library's own stored form of an account.
     */
    static GoogleSignInAccount accountFor(String name, GoogleSignInOptions options) throws JSONException {
        Set<String> scopes = new HashSet<>();
        for (Scope scope : options.getScopes()) {
            scopes.add(scope.getScopeUri());
        }
        String id = Long.toString(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits() & Long.MAX_VALUE);
        JSONObject stored = new JSONObject()
                .put("id", id)
                .put("obfuscatedIdentifier", id)
                .put("expirationTime", Long.toString(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new JSONArray(scopes));
        if (scopes.contains(Scopes.EMAIL)) {
            stored.put("email", name);
        }
        if (scopes.contains(Scopes.PROFILE)) {
            stored.put("displayName", name.split("@", 2)[0]);
        }
        if (options.isIdTokenRequested()) {
            stored.put("tokenId", UUID.randomUUID().toString());
        }
        if (options.isServerAuthCodeRequested()) {
            stored.put("serverAuthCode", UUID.randomUUID().toString());
        }
        return GoogleSignInAccount.zab(stored.toString());
    }
}
