/*
 * A full-screen dialog that browses folders and returns either the folder being shown or a sound
 * file tapped in it. It keeps the same flow as the file picker: the constructor picks the start
 * folder, onCreate binds the views, and showFolder has loadEntries fill the shared entries list
 * that the adapter and click handler both index. Here the list puts subfolders before files. When
 * soundFilesOnly is set, the list shows only sound files; tapping one previews it and marks it
 * selected. OK hands the listener that file, or the current folder if no file was tapped.
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaFolderDialog extends Dialog implements View.OnClickListener {
    Context context;
    TextView titleView;
    Button okButton;
    View exitButton;
    Button cancelButton;
    ListView listView;
    View rootView;
    String title, currentFolder;
    /**
     * When true, only sound files are listed, they get a sound icon, and tapping one selects and
     * previews it; when false, tapping a file does nothing.
     */
    boolean soundFilesOnly;

    FolderSelectListener listener;
    ArrayList<String> entries;
    /**
     * Path of the tapped sound file; while null, OK reports currentFolder instead.
     */
    String selectedFolder;

    public MediaFolderDialog(Context context, String title, String currentFolder, FolderSelectListener listener) {
        // Defaults to listing every non-hidden file, with no selection of files.
        this(context, title, currentFolder, listener, false);
    }

    public MediaFolderDialog(Context context, String title, String currentFolder, FolderSelectListener listener, boolean soundFilesOnly) {
        super(context, R.style.dialog_fullscreen);
        // A non-folder start path falls back to the folder of AppConfig.lastPath.
        if (!FileUtils2.isFolder(currentFolder))
            currentFolder = FileUtils2.folderOf(AppConfig.lastPath);
        this.listener = listener;
        this.currentFolder = currentFolder;
        this.title = title;
        this.soundFilesOnly = soundFilesOnly;
        this.context = getContext();
        LayoutInflater mInflater = LayoutInflater.from(this.context);
        rootView = mInflater.inflate(R.layout.folder_selector, null);
        setContentView(rootView);
    }

    private Comparator<? super String> nameComparator = new Comparator<String>() {
        public int compare(String object1, String object2) {
            return object1.compareToIgnoreCase(object2);
        }
    };

    private void loadEntries(String path) {
        File file = new File(path);
        // A null result, from an unreadable or non-directory path, leaves only the ".." row, or
        // nothing at "/".
        File[] files = file.listFiles();
        ArrayList<String> folder = new ArrayList<String>();
        ArrayList<String> subFiles = new ArrayList<String>();
        if (files != null) {
            for (File file1 : files) {
                String fileName = file1.getName();
                if (fileName.startsWith(".")) continue; //去掉隐藏文件
                if (file1.isDirectory()) {
                    folder.add(fileName);
                }
                if (file1.isFile()) {
                    // With soundFilesOnly false, every non-hidden file is listed.
                    if (!soundFilesOnly || isSoundFile(file1.getName())) subFiles.add(file1.getName());
                }
            }
        }
        Collections.sort(folder, nameComparator);
        Collections.sort(subFiles, nameComparator);
        entries = new ArrayList<String>();
        // Dot-prefixed names are skipped above, so only this synthetic row starts with "..", which
        // is how the adapter and click handler detect it.
        if (!path.equals("/")) entries.add("..");
        // Folders come first here, before files, each group sorted ignoring case.
        entries.addAll(folder);
        entries.addAll(subFiles);
    }

    /**
     * Returns the text before the last slash, or "/" if that slash is first; for example
     * "/sdcard/Music" gives "/sdcard". On API 24 and later a result of "/" becomes "/storage", or
     * "/sdcard" when the path is "/storage". The user therefore moves between those two and does
     * not reach the root.
     */
    protected String parentFolder(String path) {
        int i = path.lastIndexOf("/");
        String dir = "/";
        if (i != 0) dir = path.substring(0, i);
        if ((android.os.Build.VERSION.SDK_INT >= 24) & dir.equals("/")) {
            if (path.equals("/storage")) return "/sdcard";
            else return "/storage";
        }
        return dir;
    }

    /**
     * Matches on the lowercased name's ending only, so "SONG.MP3" matches and a full path works as
     * well as a bare name.
     */
    public boolean isSoundFile(String name) {
        name = name.toLowerCase();
        boolean b = name.endsWith(".mp3")  || name.endsWith(".3gp")
                || name.endsWith(".flac") || name.endsWith(".aac") || name.endsWith(".flac")
                || name.endsWith(".mid") || name.endsWith(".wav") || name.endsWith(".ogg");
        return b;
    }

    private void showFolder(final String newFolderPath) {
        try {
            loadEntries(newFolderPath);
            // The folder becomes current only after loading succeeds; an exception keeps the old
            // folder and is logged.
            currentFolder = newFolderPath;
            titleView.setText(context.getString(R.string.select_path) + " " + currentFolder);
            listView.setAdapter(new FolderListAdapter());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    String fileName = entries.get(position);
                    if (fileName.startsWith("..")) showFolder(parentFolder(currentFolder));
                    else {
                        // At "/" the prefix is dropped so the tested path is "/name", not
                        // "//name".
                        if (!FileUtils2.isFolder(((currentFolder.equals("/") ? "" : currentFolder) + "/" + fileName))) {
                            // Selecting a file does not close the dialog: it stores the path,
                            // plays a preview, and waits for OK.
                            if (soundFilesOnly && isSoundFile(currentFolder + "/" + fileName)) {
                                selectedFolder = currentFolder + "/" + fileName;
                                AppConfig.previewSound(getContext(), selectedFolder);
                                titleView.setText("已选择: " + fileName);
                            }
                        } else showFolder((currentFolder.equals("/") ? "" : currentFolder)
                                    + "/" + entries.get(position));
                    }
                }
            });

        } catch (Exception e) {
            AppConfig.logError(e);
        }
    }

    public class FolderListAdapter extends BaseAdapter {

        public FolderListAdapter() {
        }

        @Override
        public int getCount() {
            return (entries != null) ? entries.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout;
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                layout = (LinearLayout) mInflater.inflate(R.layout.folder_item, null);
            } else {
                layout = (LinearLayout) convertView;
            }

            try {
                TextView siteName = (TextView) layout.findViewById(R.id.siteName);
                ImageView sitebookImage = (ImageView) layout.findViewById(R.id.sitebookImage);
                String value = entries.get(position);

                // Each branch sets the icon, size, colour and skew, so recycled rows never keep
                // another entry's look.
                if (value.startsWith("..")) {
                    sitebookImage.setImageResource(R.drawable.root2);
                    siteName.setTextSize(16);
                    siteName.setTextColor(0xffffffff);
                    siteName.getPaint().setTextSkewX(-0.25f);
                } else if (FileUtils2.isFolder(currentFolder + "/" + value)) {
                    sitebookImage.setImageResource(R.drawable.iconfolder);
                    siteName.setTextSize(16);
                    siteName.setTextColor(0xff424242);
                    siteName.getPaint().setTextSkewX(0);
                } else if (soundFilesOnly && isSoundFile(currentFolder + "/" + value)) {
                    sitebookImage.setImageResource(R.drawable.sound);
                    siteName.setTextSize(16);
                    siteName.setTextColor(0xff424242);
                    siteName.getPaint().setTextSkewX(0);
                } else {
                    sitebookImage.setImageDrawable(null);
                    siteName.setTextSize(14);
                    siteName.setTextColor(0xff7a7a7a);
                    siteName.getPaint().setTextSkewX(0);
                }

                siteName.setText(value);

            } catch (Exception e) {
                AppConfig.logError(e);
            }
            return layout;
        }
    }

    /**
     * Called from onCreate once the constructor has set the content view; it ends by listing the
     * start folder.
     */
    private void setupViews() {
        titleView = (TextView) rootView.findViewById(R.id.titleB);
        titleView.setText(title);
        exitButton = rootView.findViewById(R.id.exitB);
        exitButton.setOnClickListener(this);
        titleView.setTextSize(16);
        listView = (ListView) rootView.findViewById(R.id.listView1);
        okButton = (Button) rootView.findViewById(R.id.okB);
        cancelButton = (Button) rootView.findViewById(R.id.cancelB);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        showFolder(currentFolder);
    }

    @Override
    public void onClick(View view) {
        if (view == okButton) {
            // For example, in "/sdcard/Music" with no file tapped, OK passes "/sdcard/Music";
            // after tapping "a.mp3" it passes "/sdcard/Music/a.mp3".
            if (selectedFolder != null) {
                if (listener != null) listener.onGetFolder(selectedFolder);
            } else {if (listener != null) listener.onGetFolder(currentFolder);}
            // The dialog closes after OK whether or not a listener is set.
            cancel();
        }
        if ((view == exitButton) || (view == cancelButton)) {
            cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfig.setDialogSize(getWindow(), 0.75f, true);

        setupViews();

        AppConfig.applyDialogTheme(rootView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so it never closes the dialog; it goes up one level except at
        // "/".
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!currentFolder.equals("/"))
                showFolder(parentFolder(currentFolder));
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public interface FolderSelectListener {
        /**
         * Receives either a folder path or, after a sound file was tapped, that file's path.
         */
        void onGetFolder(String newName);
    }


}
