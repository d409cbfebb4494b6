// Stand-in for the Facebook SDK (not the real SDK): an access token and the current one.
package com.facebook;

import java.util.Date;

public class AccessToken {

    private static volatile AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final Date mExpires;

    /** A null expiry never expires. */
    public AccessToken(String token, String userId, Date expires) {
        mToken = token;
        mUserId = userId;
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public boolean isExpired() {
        return mExpires != null && mExpires.before(new Date());
    }

    public String getUserId() {
        return mUserId;
    }

    public String getToken() {
        return mToken;
    }
}
