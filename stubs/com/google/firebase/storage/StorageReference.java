/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which no registry here
 * serves: a reference to one stored object, a file under the storage folder of the app.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    public UploadTask putBytes(byte[] bytes) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(this))));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    /** Fails where nothing is stored, and where more than maxDownloadSizeBytes is. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        if (!file.isFile()) return Tasks.forException(new IOException("Object does not exist at location " + file));
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new IOException("The maximum allowed buffer size was exceeded"));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Names the stored version, as each upload gets its own token; readers of the file ignore the query. */
    public Task<Uri> getDownloadUrl() {
        if (!file.isFile()) return Tasks.forException(new IOException("Object does not exist at location " + file));
        return Tasks.forResult(Uri.fromFile(file).buildUpon().appendQueryParameter("token", String.valueOf(file.lastModified())).build());
    }
}
