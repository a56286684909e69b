/*
 * Stand-in for Facebook Login (com.facebook.android:facebook-login), which cannot run here: it needs
 * the Facebook SDK initialised with an app id and Facebook's servers. Tells the login's request
 * code from the app's own.
 */
package com.facebook;

import com.facebook.login.LoginManager;

public final class FacebookSdk {

    private FacebookSdk() { }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode == LoginManager.REQUEST_CODE;
    }
}
