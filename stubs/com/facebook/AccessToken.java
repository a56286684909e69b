/*
 * Stand-in for Facebook Login (com.facebook.android:facebook-login), which cannot run here: it needs
 * the Facebook SDK initialised with an app id and Facebook's servers. A plain stand-in with the
 * members settings/AccountFragment calls: the access token a login returns.
 */
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
