/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here
 * serves: one provider a user is signed in with.
 */
package com.google.firebase.auth;

public interface UserInfo {

    String getProviderId();
}
