/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here
 * serves: the result of a sign-in. The callers read nothing from it but whether the task succeeded.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
