/*
 * Part of the stand-in for the file-picker library MaterialFilePicker, which no registry here
 * serves: the activity that MaterialFilePicker.start() starts. It lists the folders, and the files
 * whose names match the filter, under external storage; a folder opens, ".." goes up, and a file is
 * chosen: its path goes back to the caller in the extra "result_file_path" with RESULT_OK.
 */
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends Activity {

    public static final String RESULT_FILE_PATH = "result_file_path";
    public static final String EXTRA_FILTER = "filter";
    public static final String EXTRA_FILTER_DIRECTORIES = "filter_directories";

    private static final String UP = "..";

    private File root;
    private Pattern filter;
    private boolean filterDirectories;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pattern = getIntent().getStringExtra(EXTRA_FILTER);
        filter = Pattern.compile(pattern != null ? pattern : ".*");
        filterDirectories = getIntent().getBooleanExtra(EXTRA_FILTER_DIRECTORIES, false);
        root = Environment.getExternalStorageDirectory();

        // The screen is built in code from a plain TextView showing the path above a ListView,
        // where the library shows its own layout with a toolbar.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathText = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        pathText.setPadding(padding, padding, padding, padding);
        layout.addView(pathText);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        show(root);
    }

    private void open(File file) {
        if (file.isDirectory()) {
            show(file);
        } else {
            Intent result = new Intent();
            result.putExtra(RESULT_FILE_PATH, file.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private void show(File folder) {
        pathText.setText(folder.getAbsolutePath());
        entries.clear();
        adapter.clear();
        if (!folder.equals(root) && folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            adapter.add(UP);
        }
        File[] files = folder.listFiles();
        if (files == null) files = new File[0];
        // Folders first, then files, each by name.
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        for (File file : files) {
            boolean matches = filter.matcher(file.getName()).matches();
            if (file.isDirectory() ? (!filterDirectories || matches) : matches) {
                entries.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }
}
