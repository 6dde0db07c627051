// Stand-in for the Facebook SDK's FacebookOperationCanceledException (com.facebook.android:facebook-core).
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
