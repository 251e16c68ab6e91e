// Stand-in for the sign-in SDK's Profile: the current user's profile, none unless a test sets one.
package com.facebook;

public class Profile {

    private static Profile current;

    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /**
     * This only sets a static field, while the SDK also caches the profile.
     */
    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getName() {
        return name;
    }
}
