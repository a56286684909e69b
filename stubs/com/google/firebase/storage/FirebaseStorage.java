/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which no registry here
 * serves: a small working replacement that keeps each stored object as a file under the app's files
 * folder (files/firebase-storage/<path>). Like the real client it takes no Context: it finds the
 * application as the process's current one (a new application, as each Robolectric test has, gets
 * its own folder).
 */
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final Context application;
    private final File root;

    private FirebaseStorage(Context application) {
        this.application = application;
        root = new File(application.getFilesDir(), "firebase-storage");
    }

    public static synchronized FirebaseStorage getInstance() {
        Context application;
        try {
            application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to keep the storage in", e);
        }
        if (instance == null || instance.application != application) instance = new FirebaseStorage(application);
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }
}
