/*
 * Builds a dialog in code that lists a folder: a ".." row, then subfolders, then, in FILE mode
 * only, files with an allowed extension. Tapping a folder opens it in place; tapping a file, or
 * pressing submit, picks it, which closes the dialog and passes the absolute path to the listener.
 * files and the adapter's labels are filled side by side, so a tapped row's position indexes
 * straight into files. Colours, height and extensions are read only while show builds the dialog,
 * so they must be set before it.
 */
package com.dalvorio.discuss.source.source;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that browses the storage from its root: in mode FILE a tap on a file (of the allowed
 * extensions) picks it; in mode DIRECTORY the submit button picks the folder shown.
 */
public class FilePicker {
    public static final int DIRECTORY = 0;
    public static final int FILE = 1;

    private final Activity activity;
    private final int mode;
    /**
     * Both backgrounds default to opaque white; topHeight is in dp and is converted in show.
     */
    private int backgroundColor = 0xFFFFFFFF, topBackgroundColor = 0xFFFFFFFF, topHeight = 40;
    private String[] allowExtensions;
    private OnFilePickListener onFilePickListener;
    /**
     * Browsing starts at the external storage root, and open keeps this updated to the folder now
     * shown.
     */
    private File current = Environment.getExternalStorageDirectory();
    /**
     * Same order as the adapter's labels: entry i is the file behind row i.
     */
    private final List<File> files = new ArrayList<>();
    private Dialog dialog;
    private TextView pathView, submitButton;
    private ArrayAdapter<String> adapter;

    public FilePicker(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
        // Made in the constructor so getSubmitButton can be styled before show adds it to the top
        // bar.
        submitButton = button(android.R.string.ok);
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setTopBackgroundColor(int color) {
        topBackgroundColor = color;
    }

    public void setTopHeight(int dp) {
        topHeight = dp;
    }

    public void setAllowExtensions(String[] extensions) {
        allowExtensions = extensions;
    }

    public void setOnFilePickListener(OnFilePickListener listener) {
        onFilePickListener = listener;
    }

    public View getSubmitButton() {
        return submitButton;
    }

    /**
     * Builds the whole dialog on every call, reading the current colours, height and folder.
     */
    public void show() {
        LinearLayout top = new LinearLayout(activity);
        top.setBackgroundColor(topBackgroundColor);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = button(android.R.string.cancel);
        pathView = new TextView(activity);
        pathView.setSingleLine();
        top.addView(cancel);
        // Weight 1 with zero width lets the path take all the space between cancel and submit.
        top.addView(pathView, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(submitButton);

        ListView list = new ListView(activity);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(backgroundColor);
        // topHeight turned into pixels; the default 40 at a density of 3 gives 120 px.
        root.addView(top, new LinearLayout.LayoutParams(-1, (int) (topHeight * activity.getResources().getDisplayMetrics().density)));
        root.addView(list, new LinearLayout.LayoutParams(-1, -1));

        dialog = new Dialog(activity);
        dialog.setContentView(root);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit picks the folder now shown, in either mode.
                pick(current);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = files.get(position);
                // Folders, including the ".." row, navigate; anything else is a file and is
                // picked.
                if (f.isDirectory()) open(f);
                else pick(f);
            }
        });
        open(current);
        dialog.show();
    }

    //列出目录: 上一级, 子目录, 然后是允许的文件(选目录时不列文件)
    private void open(File dir) {
        current = dir;
        pathView.setText(dir.getAbsolutePath());
        files.clear();
        adapter.clear();
        // The root has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null) {
            files.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] children = dir.listFiles();
        // listFiles gives null for an unreadable folder, which is treated as an empty one.
        if (children == null) children = new File[0];
        // File's natural order compares path names, so entries are listed by name.
        Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory()) {
                files.add(f);
                adapter.add(f.getName() + "/");
            }
        }
        for (File f : children) {
            // Files are listed only in FILE mode, and only when their extension is allowed.
            if (f.isFile() && mode == FILE && isAllowed(f.getName())) {
                files.add(f);
                adapter.add(f.getName());
            }
        }
    }

    private boolean isAllowed(String name) {
        // Without an extension list every file is allowed.
        if (allowExtensions == null) return true;
        for (String ext : allowExtensions) {
            // Case-insensitive, with the dot added here: "Book.TXT" matches the extension "txt".
            if (name.toLowerCase().endsWith("." + ext.toLowerCase())) return true;
        }
        return false;
    }

    private void pick(File f) {
        // The dialog closes before the listener runs, so the listener may open another dialog.
        dialog.dismiss();
        if (onFilePickListener != null) onFilePickListener.onFilePicked(f.getAbsolutePath());
    }

    private TextView button(int text) {
        TextView b = new TextView(activity);
        b.setText(text);
        // 12 dp of padding on the left and right only.
        int p = (int) (12 * activity.getResources().getDisplayMetrics().density);
        b.setPadding(p, 0, p, 0);
        return b;
    }

    public interface OnFilePickListener {
        void onFilePicked(String currentPath);
    }
}
