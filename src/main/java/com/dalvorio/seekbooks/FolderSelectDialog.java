/*
 * A full-screen dialog that lets the user browse the device's folders and pick one file whose name
 * matches a given file type. The constructor picks the start folder and inflates the layout, and
 * onCreate sizes the window, binds the views and shows that folder. showFolder has loadFolder fill
 * the shared entries list: a ".." row except at "/", then the matching files, then subfolders,
 * each group sorted ignoring case. The adapter draws rows from entries and the click handler reads
 * from it too. Tapping a file reports its path to the listener and closes the dialog; tapping a
 * folder, tapping ".." or pressing Back lists another folder.
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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

public class FolderSelectDialog extends Dialog implements View.OnClickListener {
    Context context;
    TextView titleView;
    Button okButton;
    View exitButton;
    Button cancelButton;
    ListView listView;
    View rootView;
    String title, currentFolder, fileType;

    FileSelectListener listener;
    ArrayList<String> entries;
    /**
     * Full path of the last file tapped, and null until one is tapped; the OK button reports it.
     */
    String selectedFile;
    /**
     * Number of matching files in the last listing, set by loadFolder; showFolder adds a note to
     * the title when it is zero.
     */
    private int fileCount = 0;

    public FolderSelectDialog(Context context, String title, String currentFolder, FileSelectListener listener, String fileType) {
        super(context, R.style.dialog_fullscreen);
        // An invalid or non-folder start path falls back to the folder of AppConfig.lastPath.
        if (!FileUtils2.isFolder(currentFolder))
            currentFolder = FileUtils2.folderOf(AppConfig.lastPath);
        this.listener = listener;
        this.currentFolder = currentFolder;
        this.title = title;
        this.fileType = fileType;
        this.context = getContext();
        LayoutInflater mInflater = LayoutInflater.from(this.context);
        rootView = mInflater.inflate(R.layout.folder_selector, null);
        // The content is set in the constructor so rootView exists before onCreate calls
        // setupViews.
        setContentView(rootView);
    }

    /**
     * Sorts names ignoring case, so "apple" comes before "Banana" and "banana".
     */
    private Comparator<? super String> nameComparator = new Comparator<String>() {
        public int compare(String object1, String object2) {
            return object1.compareToIgnoreCase(object2);
        }
    };

    private void loadFolder(String path) {
        File file = new File(path);
        // listFiles returns null for a path that is not a readable directory; the listing then
        // holds only the ".." row, or nothing at "/".
        File[] files = file.listFiles();
        ArrayList<String> folder = new ArrayList<String>();
        ArrayList<String> fileList = new ArrayList<String>();
        if (files != null) {
            for (File file1 : files) {
                String fileName = file1.getName();
                if (fileName.startsWith(".")) continue; //去掉隐藏文件
                if (file1.isDirectory()) folder.add(fileName);
                // Only files accepted by matchesFileType are listed and counted; directories are
                // listed whatever their names.
                if (file1.isFile() && matchesFileType(file1.getName())) fileList.add(file1.getName());
            }
        }
        fileCount = fileList.size();
        Collections.sort(folder, nameComparator);
        Collections.sort(fileList, nameComparator);
        entries = new ArrayList<String>();
        // Names starting with "." were skipped above, so the ".." row is the only entry with that
        // prefix; the adapter and click handler rely on this to recognise it.
        if (!path.equals("/")) entries.add("..");
        entries.addAll(fileList);
        entries.addAll(folder);
    }

    /**
     * Takes the text before the last slash, and "/" when that slash is the first character. For
     * example "/sdcard/Books" gives "/sdcard". On API 24 and later a result of "/" is replaced:
     * "/sdcard" gives "/storage" and "/storage" gives "/sdcard". This keeps the user from climbing
     * to the root there.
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

    public boolean matchesFileType(String name) {
        // The file type filter and name are handed to FileUtils2 with its last flag set to false.
        boolean b = FileUtils2.matchesFileType(fileType, name, false);
        return b;
    }

    private void showFolder(final String path) {
        try {
            // currentFolder changes only after the listing loads, so an exception leaves the old
            // folder current and is only logged.
            loadFolder(path);
            currentFolder = path;
            // Html.fromHtml renders the <br><small> part as a smaller second line, shown only when
            // the folder has no matching file.
            titleView.setText(Html.fromHtml(currentFolder + (fileCount > 0 ? "" : "<br><small>" + AppConfig.localize("(当前目录无符合格式文件: ") + fileType + ")</small>")));
            listView.setAdapter(new FileListAdapter());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    String fileName = entries.get(position);
                    if (fileName.startsWith("..")) showFolder(parentFolder(currentFolder));
                    else {
                        // At "/" the prefix is dropped so the path becomes "/name" and not
                        // "//name".
                        if (!FileUtils2.isFolder((currentFolder.equals("/") ? "" : currentFolder) + "/" + fileName)) {
                            selectedFile = currentFolder + "/" + fileName;
                            titleView.setText("已选择: " + fileName);
                            // Without a listener the choice is only shown in the title and the
                            // dialog stays open.
                            if (listener != null) {
                                listener.onGetFile(selectedFile);
                                FolderSelectDialog.this.cancel();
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

    /**
     * Binds rows from the outer entries list and currentFolder as they are when each row is drawn.
     */
    public class FileListAdapter extends BaseAdapter {

        public FileListAdapter() {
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
            // Recycled rows are reused to avoid inflating a new layout for every row.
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

                // Each branch sets the icon, size, colour and skew, so a recycled row never keeps
                // the style of the entry it showed before.
                if (value.startsWith("..")) {
                    sitebookImage.setImageResource(R.drawable.root2);
                    siteName.setTextSize(16);
                    siteName.setTextColor(0xffffffff);
                    siteName.getPaint().setTextSkewX(-0.25f);
                } else
                    if (FileUtils2.isFolder(currentFolder + "/" + value)) {
                        sitebookImage.setImageResource(R.drawable.iconfolder);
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
     * Runs from onCreate, after the constructor has set the content view, and ends by listing the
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

        // The include2 section of the shared folder_selector layout is hidden in this dialog.
        findViewById(R.id.include2).setVisibility(View.GONE);

        showFolder(currentFolder);
    }

    @Override
    public void onClick(View view) {
        if (view == okButton) {
            // OK reports a file only if one was tapped and a listener exists, but it closes the
            // dialog in every case.
            if (selectedFile != null && listener != null) listener.onGetFile(selectedFile);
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
        // Back is always consumed, so it never closes the dialog; it goes up one level unless the
        // current folder is "/".
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!currentFolder.equals("/"))
                showFolder(parentFolder(currentFolder));
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Receives the full path of the chosen file.
     */
    public interface FileSelectListener {
        void onGetFile(String file);
    }


}
