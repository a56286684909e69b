/*
 * Stand-in for Facebook Login (com.facebook.android:facebook-login), which cannot run here: it needs
 * the Facebook SDK initialised with an app id and Facebook's servers. The error of a failed login.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
