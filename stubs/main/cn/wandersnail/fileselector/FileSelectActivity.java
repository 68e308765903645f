package cn.wandersnail.fileselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Part of the fileselector stand-in: lists a folder of the shared storage, folders first. A tap on
 * a folder opens it, a tap on a file picks it (mode 0); in mode 1 the bottom button picks the open
 * folder.
 */
public class FileSelectActivity extends Activity {
    private final ArrayList<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView tvPath;
    private File dir;
    private FileSelector selector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selector = FileSelector.current != null ? FileSelector.current : new FileSelector();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView tvTitle = new TextView(this);
        tvTitle.setText(selector.getTitle());
        tvTitle.setTextSize(18);
        tvTitle.setTextColor(0xFFFFFFFF);
        tvTitle.setBackgroundColor(selector.getThemeColor());
        tvTitle.setPadding(32, 32, 32, 32);
        tvPath = new TextView(this);
        tvPath.setPadding(32, 16, 32, 16);
        ListView lv = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener((parent, view, position, id) -> {
            File file = entries.get(position);
            if (file.isDirectory()) {
                open(file);
            } else if (selector.getSelectionMode() == 0) {
                finishWith(file);
            }
        });
        root.addView(tvTitle, new LinearLayout.LayoutParams(-1, -2));
        root.addView(tvPath, new LinearLayout.LayoutParams(-1, -2));
        root.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1));
        if (selector.getSelectionMode() == 1) {
            TextView btnOk = new TextView(this);
            btnOk.setText(android.R.string.ok);
            btnOk.setGravity(Gravity.CENTER);
            btnOk.setTextColor(0xFFFFFFFF);
            btnOk.setBackgroundColor(selector.getThemeColor());
            btnOk.setPadding(32, 32, 32, 32);
            btnOk.setOnClickListener(v -> finishWith(dir));
            root.addView(btnOk, new LinearLayout.LayoutParams(-1, -2));
        }
        setContentView(root);
        open(Environment.getExternalStorageDirectory());
    }

    private void open(File folder) {
        dir = folder;
        tvPath.setText(folder.getAbsolutePath());
        File[] files = selector.getFilenameFilter() == null ? folder.listFiles() : folder.listFiles(selector.getFilenameFilter());
        entries.clear();
        if (folder.getParentFile() != null && !folder.equals(Environment.getExternalStorageDirectory())) {
            entries.add(folder.getParentFile());
        }
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                if (file.isDirectory() || selector.getSelectionMode() == 0) {
                    entries.add(file);
                }
            }
        }
        adapter.clear();
        for (File file : entries) {
            adapter.add(file.equals(folder.getParentFile()) ? ".." : (file.isDirectory() ? file.getName() + "/" : file.getName()));
        }
    }

    private void finishWith(File file) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(FileSelector.EXTRA_PATHS, paths));
        finish();
    }
}
