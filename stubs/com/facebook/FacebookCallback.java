/*
 * Stand-in for Facebook Login (com.facebook.android:facebook-login), which cannot run here: it needs
 * the Facebook SDK initialised with an app id and Facebook's servers. What a login ends in.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
