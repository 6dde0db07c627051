// Stand-in for the Facebook SDK's FacebookServiceException (com.facebook.android:facebook-core): a graph
// call that the service answered with an error.
package com.facebook;

public class FacebookServiceException extends FacebookException {
    private final FacebookRequestError requestError;

    public FacebookServiceException(FacebookRequestError requestError, String message) {
        super(message);
        this.requestError = requestError;
    }

    public final FacebookRequestError getRequestError() {
        return requestError;
    }
}
