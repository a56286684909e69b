/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which cannot sign in
 * without Google Play services: the client, whose sign-in intent asks for Google's account picker.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() { }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
