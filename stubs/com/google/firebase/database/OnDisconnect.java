/*
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which no registry
 * here serves. The client's connection is the process itself, and the tree ends with it, so what
 * is to be removed on disconnect goes with the process and nothing is left to do.
 */
package com.google.firebase.database;

public class OnDisconnect {

    OnDisconnect() { }

    public void removeValue() { }
}
