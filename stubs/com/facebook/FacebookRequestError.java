// Stand-in for the Facebook SDK (not the real SDK): the error of a failed Graph request.
package com.facebook;

public class FacebookRequestError {

    private final String mErrorMessage;

    public FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
