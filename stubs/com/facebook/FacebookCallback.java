// Stand-in for the Facebook SDK's FacebookCallback (com.facebook.android:facebook-core): the answer of a
// login, share or game-request flow, delivered through a CallbackManager.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
