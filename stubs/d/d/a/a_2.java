/*
 * Stand-in for the file-picker library MaterialFilePicker, which no registry here serves, under the
 * obfuscated name the app calls (d.d.a.a_2): a small working replacement, written from the calls in
 * settings/BackupRestoreFragment. It is the builder: a(Activity) names the activity that gets the
 * result, a(int) its request code, a(Pattern) the file names to list, a(boolean) whether folders
 * must match that pattern too, and c() starts FilePickerActivity.
 */
package d.d.a;

import android.app.Activity;
import android.content.Intent;

import java.util.regex.Pattern;

public class a_2 {

    private Activity activity;
    private int requestCode;
    private Pattern filter;
    private boolean filterDirectories;

    public a_2 a(Activity activity) {
        this.activity = activity;
        return this;
    }

    public a_2 a(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public a_2 a(Pattern filter) {
        this.filter = filter;
        return this;
    }

    public a_2 a(boolean filterDirectories) {
        this.filterDirectories = filterDirectories;
        return this;
    }

    public void c() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        if (filter != null) intent.putExtra(FilePickerActivity.EXTRA_FILTER, filter.pattern());
        intent.putExtra(FilePickerActivity.EXTRA_FILTER_DIRECTORIES, filterDirectories);
        activity.startActivityForResult(intent, requestCode);
    }
}
