// Stand-in for the sign-in SDK's LoginManager: records log-in requests and never signs in; logOut clears the token and profile.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    /** The permissions of each log-in request, in order. */
    public final List<Collection<String>> loginRequests = new ArrayList<Collection<String>>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Leaves the user signed out. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("LoginManager", "log-in asked for " + permissions + "; the stand-in does not sign in");
        loginRequests.add(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
