/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which resolves here but
 * cannot sign in without Google Play services, which no device here has. A plain stand-in with the
 * members settings/AccountFragment calls: the sign-in API it names and its sign-out.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() { }
}
