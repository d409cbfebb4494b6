// Stand-in for the Facebook SDK (not the real SDK): the logged-in user's names.
package com.facebook;

public class Profile {

    private static volatile Profile sCurrent;

    private final String mFirstName;
    private final String mLastName;

    public Profile(String firstName, String lastName) {
        mFirstName = firstName;
        mLastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        sCurrent = profile;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }
}
