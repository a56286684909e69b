/*
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which no registry
 * here serves. The in-process tree has no access rules and no network, so it never reports an error;
 * the type and its code are here for the callers' onCancelled.
 */
package com.google.firebase.database;

public class DatabaseError {

    public static final int PERMISSION_DENIED = -3;

    private final int code;

    DatabaseError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
