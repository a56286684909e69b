/*
 * Stand-in for the file-picker library MaterialFilePicker (com.nbsp.materialfilepicker), which no
 * registry here serves: a small working replacement, written from the calls in
 * settings/BackupRestoreFragment. It is the builder: withActivity names the activity that gets the
 * result, withRequestCode its request code, withFilter the file names to list, withFilterDirectories
 * whether folders must match that pattern too, and start() starts FilePickerActivity.
 */
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.util.regex.Pattern;

public class MaterialFilePicker {

    private Activity activity;
    private int requestCode;
    private Pattern filter;
    private boolean filterDirectories;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MaterialFilePicker withFilter(Pattern filter) {
        this.filter = filter;
        return this;
    }

    public MaterialFilePicker withFilterDirectories(boolean filterDirectories) {
        this.filterDirectories = filterDirectories;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        if (filter != null) intent.putExtra(FilePickerActivity.EXTRA_FILTER, filter.pattern());
        intent.putExtra(FilePickerActivity.EXTRA_FILTER_DIRECTORIES, filterDirectories);
        activity.startActivityForResult(intent, requestCode);
    }
}
