/*
 * Shows a full-screen list of the fonts found in a folder, with toggles for anti-alias, bold,
 * italic, underline and shadow. The toggles write straight into AppConfig and redraw both reading
 * views. The folder field, folder chooser and scan fill AppConfig.fontNames, and a parallel
 * typefaces array caches one loaded Typeface per list position, so it is resized whenever that
 * list is rebuilt or shortened. Tapping a font, or getting a file from the download dialog, hands
 * a name or path to the FontSelectListener and closes the dialog; a long-press renames or deletes
 * font files outside the first three entries.
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.components.RoundButton;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

public class FontPickerDialog extends Dialog implements View.OnClickListener {
    View rootView,exitButton,findButton,downloadButton;
    TextView titleView,folderEdit;
    RoundButton antiAliasButton,boldButton,italicButton,underlineButton,shadowButton;
    ListView fontListView;
    Context context;
    FontSelectListener listener;
    /**
     * Indexed exactly like AppConfig.fontNames; null slots are filled lazily by the adapter the
     * first time a row is drawn.
     */
    private Typeface[] typefaces;
    /**
     * Set once any typeface load throws OutOfMemoryError; from then on getView neither loads nor
     * styles previews for the rest of this dialog's life.
     */
    private boolean outOfMemory=false;
    /**
     * Alias of this, so the anonymous download listener can dismiss the picker.
     */
    FontPickerDialog dialog=this;

    public FontPickerDialog(Context context,FontSelectListener listener){
        super(context,R.style.dialog_fullscreen);

        this.listener=listener;
        // Takes the Dialog's own context, built from the argument and the fullscreen style, rather
        // than the raw argument.
        this.context=this.getContext();
        // Only inflated here; child views are looked up later in initViews, called from onCreate.
        rootView = LayoutInflater.from(this.context).inflate(R.layout.font_list, null);
        setContentView(rootView);
    }

    @Override
    public void cancel() {
        // Asks the reading activity to refresh its background after 100 ms, but only while that
        // activity is still alive, then cancels normally.
        if (!FileUtils2.isActivityDestroyed(ActivityTxt.instance))
            ActivityTxt.instance.refreshBackgroundDelayed(100);
        super.cancel();
    }

    /**
     * Each button is checked by identity in separate ifs, so only the matching branch acts.
     */
    public void onClick(View paramView) {
        if (paramView == findButton)
            showFolderChooser();
        if (paramView == exitButton)
            cancel();
        if (paramView == downloadButton) {

            // The value is a search phrase, not an address, chosen by build and locale. The China
            // build wins outright, then country or language for Korean and Japanese, then language
            // alone for the rest, e.g. countryCode "KR" gives "korean ttf download" whatever the
            // language.
            String downloadUrl = "";
            if (AppConfig.isChinaBuild)
                downloadUrl = "字体下载";
            else if ((AppConfig.countryCode.equals("KR"))||(AppConfig.languageCode.equals("ko")))
                downloadUrl = "korean ttf download";
            else if ((AppConfig.countryCode.equals("JP"))||(AppConfig.languageCode.equals("ja")))
                downloadUrl = "japanese ttf download";
            else if ((AppConfig.languageCode.equals("ru")))
                downloadUrl = "russian ttf download";
            else if ((AppConfig.languageCode.equals("de")))
                downloadUrl = "german ttf download";
            else if ((AppConfig.languageCode.equals("pt")))
                downloadUrl = "portuguese ttf download";
            else if ((AppConfig.languageCode.equals("fr")))
                downloadUrl = "french ttf download";
            else if ((AppConfig.languageCode.equals("it")))
                downloadUrl = "italian ttf download";
            else if ((AppConfig.languageCode.equals("es")))
                downloadUrl = "spanish ttf download";
            else
                downloadUrl = "free ttf font download";

            // The download dialog calls back with a file path; a null path means nothing was
            // obtained, so the picker stays open.
            new CoverDownloadDialog(this.getContext(), new CoverDownloadDialog.ImageFileListener() {
                public void onGetImageFile(String path, Drawable paramDrawable) {

                    if (path == null)
                        return;
                    // Here the listener gets a full file path, whereas a list tap passes only the
                    // entry name.
                    listener.getFont(path);
                    dialog.dismiss();
                }
            }, null, downloadUrl, 2, false).show();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window style is applied before any view lookup, and initViews needs the rootView
        // inflated in the constructor.
        AppConfig.applyWindowStyle(getWindow(), 1.0F, true);
        initViews();
    }


    private void showFolderChooser() {
        // The chooser opens at whatever the folder field currently shows; a picked folder is
        // written back and then validated by applyFolder.
        MediaFolderDialog folderDialog = new MediaFolderDialog(context, context.getString(R.string.font_folder), folderEdit.getText().toString(),
                new MediaFolderDialog.FolderSelectListener() {
                    @Override
                    public void onGetFolder(String folder) {
                        folderEdit.setText(folder);
                        applyFolder();
                    }
                });
        folderDialog.show();
    }

    private void applyFolder() {
        String folder = folderEdit.getText().toString();
        // Strips one trailing slash so later joins of currentFontFolder + "/" + name do not
        // produce a double slash.
        if (folder.endsWith("/")) folder = folder.substring(0, folder.length() - 1);
        // On a missing folder the field falls back to the last accepted folder and the list is
        // left as it was.
        if (!FileUtils2.pathExists(folder)) {
            FileUtils2.showToast(context, AppConfig.getAppContext().getString(R.string.folder_not_exists));
            folderEdit.setText(AppConfig.currentFontFolder);
            return;
        }
        AppConfig.currentFontFolder = folder;
        AppConfig.scanFonts(folder);
        // The cache is reallocated at the new size before the new adapter exists, since entries
        // are matched to fonts only by position.
        typefaces = new Typeface[AppConfig.fontNames.size()];
        fontListView.setAdapter(new FontListAdapter());
    }

    /**
     * Each toggle flips its AppConfig flag, mirrors it on the button, redraws the reading views,
     * then notifies the adapter so previews repaint with the new paint settings.
     */
    private void setupToggleButtons() {
        antiAliasButton = rootView.findViewById(R.id.fc0);
        boldButton = rootView.findViewById(R.id.fc1);
        italicButton = rootView.findViewById(R.id.fc2);
        underlineButton = rootView.findViewById(R.id.fc3);
        shadowButton = rootView.findViewById(R.id.fc4);

        antiAliasButton.setChecked(AppConfig.antiAliasEnabled);
        boldButton.setChecked(AppConfig.boldEnabled);
        italicButton.setChecked(AppConfig.italicEnabled);
        // Underline goes through its own helper because its label also shows the line style.
        updateUnderlineButton();
        shadowButton.setChecked(AppConfig.shadowEnabled);

        antiAliasButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppConfig.antiAliasEnabled = !AppConfig.antiAliasEnabled;
                antiAliasButton.setChecked(AppConfig.antiAliasEnabled);
                refreshFonts();
                ((BaseAdapter) fontListView.getAdapter()).notifyDataSetChanged();
            }
        });

        boldButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppConfig.boldEnabled = !AppConfig.boldEnabled;
                boldButton.setChecked(AppConfig.boldEnabled);
                refreshFonts();
                ((BaseAdapter) fontListView.getAdapter()).notifyDataSetChanged();
            }
        });

        italicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppConfig.italicEnabled = !AppConfig.italicEnabled;
                italicButton.setChecked(AppConfig.italicEnabled);
                refreshFonts();
                ((BaseAdapter) fontListView.getAdapter()).notifyDataSetChanged();
            }
        });

        shadowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppConfig.shadowEnabled = !AppConfig.shadowEnabled;
                shadowButton.setChecked(AppConfig.shadowEnabled);
                // Turning shadow off clears it directly on both views with zero radius and offset
                // instead of recomputing typography.
                if (AppConfig.shadowEnabled)
                    refreshFonts();
                else {
                    AppConfig.primaryView.setShadow(0, 0, 0, 0xff000000);
                    AppConfig.secondaryView.setShadow(0, 0, 0, 0xff000000);
                    ActivityTxt.instance.refreshAndMark();
                }
                ((BaseAdapter) fontListView.getAdapter()).notifyDataSetChanged();
            }
        });

        underlineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Solid, dashed and none, in that order; the chosen index maps straight onto the
                // flags below.
                String[] items = {"实线", "虚线", "无"};
                PopupMenuHelper menu = new PopupMenuHelper(getContext(), v, items, new PopupMenuHelper.OnItemClickCallback() {
                    public void onClick(int index) {
                        // Index 2 only turns underline off and leaves virtualUnderline unchanged;
                        // index 1 gives enabled with virtualUnderline true, index 0 enabled with
                        // it false.
                        if (index == 2) {
                            AppConfig.underlineEnabled = false;
                        } else {
                            AppConfig.underlineEnabled = true;
                            AppConfig.virtualUnderline = (index == 1);
                        }
                        updateUnderlineButton();
                        refreshFonts();
                        ((BaseAdapter) fontListView.getAdapter()).notifyDataSetChanged();
                    }
                });
                menu.setParentView(rootView);
                menu.show(v);
            }
        });
    }

    /**
     * Order matters here: fonts must be scanned before the cache is sized and the adapter
     * attached, because getCount and getView read fontNames.
     */
    private void initViews() {
        titleView = rootView.findViewById(R.id.titleB);
        exitButton = rootView.findViewById(R.id.exitB);
        titleView.setText("字体");
        exitButton.setOnClickListener(this);
        findButton = rootView.findViewById(R.id.fontFind);
        findButton.setOnClickListener(this);


        folderEdit = rootView.findViewById(R.id.fontFolderEdit);
        folderEdit.setText(AppConfig.currentFontFolder);
        setupToggleButtons();
        folderEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFolderChooser();
            }
        });


        AppConfig.scanFonts(AppConfig.currentFontFolder);
        fontListView = rootView.findViewById(R.id.fontListView);
        fontListView.setDividerHeight(0);
        typefaces = new Typeface[AppConfig.fontNames.size()];
        AppConfig.setupListView(fontListView);
        fontListView.setAdapter(new FontListAdapter());

        // Scrolls to the current font only on an exact name match; the adapter's check mark also
        // accepts a name without extension.
        int fontIndex = AppConfig.fontNames.indexOf(AppConfig.currentFontName);
        if (fontIndex != -1) fontListView.setSelection(fontIndex);

        fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands over the list entry name, not a full path.
                listener.getFont(AppConfig.fontNames.get(position));
                dismiss();
            }
        });
        setupItemLongClick();

        downloadButton = rootView.findViewById(R.id.downloadB);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setOnClickListener(this);
    }

    /**
     * Recomputes typography from the AppConfig flags, then uses postInvalidate so both views are
     * redrawn on the UI thread, then has the activity refresh.
     */
    private void refreshFonts() {
        AppConfig.updateTypography();
        AppConfig.primaryView.postInvalidate();
        AppConfig.secondaryView.postInvalidate();
        ActivityTxt.instance.refreshAndMark();
    }

    private void setupItemLongClick() {
        fontListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                final String fontName = AppConfig.fontNames.get(position);
                // The file path is rebuilt from the current folder and the entry name.
                final String fontPath = AppConfig.currentFontFolder + "/" + fontName;
                final String noExtName = FileUtils2.getBaseNameNoExt(fontPath);

                // the first three entries are the built-in system fonts
                if ((position <= 2)||(!FileUtils2.isRegularFile(fontPath))) {
                    FileUtils2.showToast(getContext(), "内部字体不能改名或删除");
                    return true;
                }

                // Rename or delete, offered only for real files past the built-in entries; the
                // popup is titled with the name without extension.
                String[] items = {"改名", "删除"};
                PopupMenuHelper menu = new PopupMenuHelper(getContext(), view, items, noExtName, new PopupMenuHelper.OnItemClickCallback() {
                    public void onClick(int index) {
                        if (index == 0) {
                            final EditText t = new EditText(getContext());
                            t.setText(noExtName);
                            new PopupMenuHelper.DialogBuilder(getContext())
                                    .setTitle("改名")
                                    .setCustomView(t)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int btn) {
                                            // The typed name is sanitized first; a blank result or
                                            // the unchanged name closes the prompt with no action.
                                            String newNoExtName = FileUtils2.sanitizeFileName(t.getText().toString());
                                            if (FileUtils2.isBlank(newNoExtName) || newNoExtName.equals(noExtName)) return;
                                            String parentDir = FileUtils2.getParentDir(fontPath);
                                            // The new file keeps the old entry's extension and
                                            // folder, so only the base name changes.
                                            String newPath = parentDir + "/" + newNoExtName + FileUtils2.getExtension(fontName);
                                            if (FileUtils2.renameFile(fontPath, newPath, true)) {
                                                // The current font follows the rename whether it was
                                                // stored with or without its extension.
                                                if (noExtName.equals(AppConfig.currentFontName) || noExtName.equals(FileUtils2.getBaseNameNoExt(AppConfig.currentFontName))) {
                                                    AppConfig.currentFontName = newNoExtName + FileUtils2.getExtension(fontName);
                                                }
                                                // fontNames may hold the entry either with or
                                                // without extension, so both forms are looked up and
                                                // the replacement uses the same form; the position
                                                // stays the same, which keeps the typeface cache
                                                // aligned.
                                                int idx = AppConfig.fontNames.indexOf(noExtName);
                                                String newEntry = newNoExtName;
                                                if (idx == -1) {
                                                    idx = AppConfig.fontNames.indexOf(noExtName + FileUtils2.getExtension(fontName));
                                                    newEntry = newNoExtName + FileUtils2.getExtension(fontName);
                                                }
                                                if (idx != -1) {
                                                    AppConfig.fontNames.set(idx, newEntry);
                                                    ((BaseAdapter) fontListView.getAdapter()).notifyDataSetChanged();
                                                }
                                            } else {
                                                FileUtils2.showToast(getContext(), "字体改名失败");
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }

                        if (index == 1) {
                            // After a successful delete the entry is removed by name and the cache
                            // slot at the same position is dropped, so later rows shift together.
                            if (FileUtils2.deleteFile(fontPath)) {
                                AppConfig.fontNames.remove(fontName);
                                removeTypeface(position);
                                ((BaseAdapter) fontListView.getAdapter()).notifyDataSetChanged();
                            } else {
                                FileUtils2.showToast(getContext(), "删除字体失败");
                            }
                        }
                    }

                    // keeps the typeface cache aligned with the font list after a removal
                    private void removeTypeface(int position) {
                        // Copies every slot except position; e.g. length 5 and position 3 give
                        // length 4 holding old slots 0, 1, 2 and 4. An empty array is left as is.
                        if (typefaces.length == 0) return;
                        Typeface[] remaining = new Typeface[typefaces.length - 1];
                        for (int i = 0; i < position; i++) remaining[i] = typefaces[i];
                        for (int i = position + 1; i < typefaces.length; i++) remaining[i - 1] = typefaces[i];
                        typefaces = remaining;
                    }
                });
                menu.setParentView(rootView);
                // Shows the menu shifted left by half the row's width.
                menu.showAt(view, -view.getWidth() / 2, 0);
                return true;
            }
        });
    }

    private void updateUnderlineButton() {
        underlineButton.setChecked(AppConfig.underlineEnabled);
        // The label gets a suffix for dashed (虚) or solid (实) underline, and none when underline
        // is off.
        String udText = AppConfig.underlineEnabled ? (AppConfig.virtualUnderline ? "(虚)" : "(实)") : "";
        underlineButton.setText(AppConfig.formatText("下划线" + udText));
    }

    /**
     * Receives either a list entry name or, after a download, a full file path.
     */
    public static interface FontSelectListener {
        public void getFont(String fontPath);
    }

    /**
     * Rows read AppConfig.fontNames directly by position; getItem just returns the position.
     */
    public class FontListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return AppConfig.fontNames.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView != null) {
                textView = (TextView) convertView;
            } else {
                textView = (TextView) LayoutInflater.from(context).inflate(R.layout.font_list_item, null);
            }

            textView.setMaxHeight(AppConfig.dp(160));
            String fontName = AppConfig.fontNames.get(position);
            if (!outOfMemory) {
                // Each position is loaded at most once when it succeeds; an ordinary exception is
                // logged and leaves the slot null, so it is tried again the next time the row is
                // drawn.
                if (typefaces[position] == null) {
                    try {
                        typefaces[position] = AppConfig.loadTypeface(fontName, 0);
                    } catch (Exception e) {
                        AppConfig.logError(e);
                    } catch (OutOfMemoryError oom) {
                        outOfMemory = true;
                    }
                }
            }
            if (!outOfMemory) {
                textView.setBackgroundColor(0);
                textView.setTextSize(AppConfig.baseTextSize);
                textView.setTextColor(AppConfig.textColor);
                textView.getPaint().setAntiAlias(AppConfig.antiAliasEnabled);
                textView.getPaint().setFakeBoldText(AppConfig.boldEnabled);
                textView.getPaint().setUnderlineText(AppConfig.underlineEnabled);
                // Italic is simulated by skewing the glyphs (-0.25) rather than with an italic
                // typeface.
                textView.getPaint().setTextSkewX(AppConfig.italicEnabled ? -0.25f : 0);
                textView.setTypeface(typefaces[position]);

                if (AppConfig.shadowEnabled) {
                    // Dark text gets a black shadow, except on a plain black background with no
                    // image, where gray is used since black would not show; light text gets a
                    // semi-transparent gray shadow.
                    if (AppConfig.isDarkColor(AppConfig.textColor)) {
                        int shadowColor = AppConfig.hasBackgroundImage || (AppConfig.backgroundColor != Color.BLACK) ? Color.BLACK : Color.GRAY;
                        textView.setShadowLayer(AppConfig.toPx(1), AppConfig.toPx(0.5f), AppConfig.toPx(1), shadowColor);
                    } else {
                        textView.setShadowLayer(AppConfig.toPx(1), AppConfig.toPx(1), AppConfig.toPx(1), 0xaa888888);
                    }
                } else {
                    textView.getPaint().clearShadowLayer();
                }
            }

            // Marks a row when it equals the current font, or when the current name has no dot and
            // the entry is that name plus an extension, e.g. current "Serif" marks "Serif.ttf".
            boolean isSelected = fontName.equals(AppConfig.currentFontName)
                    || (!AppConfig.currentFontName.contains(".") && fontName.startsWith(AppConfig.currentFontName + "."));

            String displayName;
            // The first three positions are labelled as system fonts one to three; every later row
            // is labelled as a font preview.
            if (position == 0) {
                displayName = fontName + " (系统字体一)";
            } else if (position == 1) {
                displayName = fontName + " (系统字体二)";
            } else if (position == 2) {
                displayName = fontName + " (系统字体三)";
            } else {
                displayName = fontName + " (字体预览)";
            }

            textView.setText(AppConfig.formatText(displayName) + (isSelected ? " ✔" : ""));
            return textView;
        }
    }
}
