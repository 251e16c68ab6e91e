// Stand-in for the sign-in SDK's AccessToken: the current token, none unless a test sets one.
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final String phoneHash;

    public AccessToken(String token, String userId, String phoneHash) {
        this.token = token;
        this.userId = userId;
        this.phoneHash = phoneHash;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * This only sets a static field, while the SDK also caches the new token and broadcasts the
     * change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getPhoneHash() {
        return phoneHash;
    }

    public String getToken() {
        return token;
    }
}
