// Stand-in for the Facebook SDK's FacebookRequestError (com.facebook.android:facebook-core): the error the
// stand-in's graph answers a request with (see GraphStore).
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public FacebookException getException() {
        return new FacebookServiceException(this, errorMessage);
    }

    @Override
    public String toString() {
        // HttpStatus is always 400 here; the SDK prints the status the server returned.
        return "{HttpStatus: 400, errorCode: " + errorCode + ", errorType: " + errorType
                + ", errorMessage: " + errorMessage + "}";
    }
}
