/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which cannot sign in
 * without Google Play services: the signed-in account, with the ID token the sign-in returned.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
