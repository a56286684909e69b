/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which cannot sign in
 * without Google Play services: the sign-out, which holds no Google session here, so it succeeds at
 * once and tells its callback so on the main looper.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
