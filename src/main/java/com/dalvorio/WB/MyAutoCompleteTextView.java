/*
 * Extends the auto-complete field with a right-hand clear icon, a search-history dropdown and
 * history saved to a file. initAutoSavePref reads a key list from a file under
 * AppConfig.xmlFilesFolder into keys and installs ItemAdapter. The adapter's filter narrows keys
 * by case-insensitive substring, and its rows also show keysAdd plus a trailing clear-history row.
 * setDropDownEvents wires clicks, the IME search action and item clicks to doTextSelected, which
 * trims the text, writes it back, stores it through addAutoSaveKey and notifies OnTextSelected.
 * The view registers itself as its own touch and focus listener and forwards events to listeners
 * given through the overridden setters.
 */
package com.dalvorio.WB;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.util.ArrayList;

/**
 * Implements the touch and focus listeners itself so the clear-icon handling runs before any
 * listener a caller supplies.
 */
public class MyAutoCompleteTextView extends AutoCompleteTextView implements
        View.OnTouchListener, View.OnFocusChangeListener {
    /**
     * Right compound drawable taken at construction, or the platform presence_offline icon when
     * none is set; its bounds are fixed once so setCompoundDrawables can reuse it.
     */
    private Drawable clearIcon;
    /**
     * Caller listeners stored by the overridden setters; the view itself stays registered with
     * super, so these run only after its own handling.
     */
    private android.view.View.OnTouchListener touchListener;
    private OnFocusChangeListener focusListener;
    /**
     * Used only to show the soft keyboard after the clear icon empties the text; may stay null.
     */
    private Activity act;
    /**
     * File name under AppConfig.xmlFilesFolder for the history; when empty, add, delete and save
     * return without doing anything.
     */
    String savePref;

    public MyAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Most-recent-first history; it is only assigned in initAutoSavePref, so that must run with a
     * non-empty name before the adapter or history methods use it.
     */
    public ArrayList<String> keys; // 提示历史
    /**
     * Extra suggestions set from outside, shown after the history rows; the filter does not narrow
     * them and they get no delete button.
     */
    public ArrayList<CharSequence> keysAdd;

    /**
     * Row order is the filtered history (objects), then keysAdd, then one clear-history row; e.g.
     * 3 history keys and 2 extras give positions 0–2 history, 3–4 extras, 5 the clear row, count
     * 6.
     */
    class ItemAdapter extends BaseAdapter implements Filterable {

        ArrayList<String> objects;

        public ItemAdapter() {
            // Starts as the same list object as keys, so edits to either show in both until the
            // filter publishes a separate list.
            objects = keys;
        }

        @Override
        public int getCount() {
            // When objects is empty the clear row is dropped too, so only keysAdd rows are
            // counted.
            int n = keysAdd != null ? keysAdd.size() : 0;
            return (FileUtils2.isEmptyList(objects) ? 0 : objects.size() + 1) + n;
        }

        @Override
        public Object getItem(int pos) {
            // Returns the position itself; the item click listener reads the row text from the
            // view tag instead.
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Reads the position stored in the button tag; positions past objects map into keysAdd,
         * though getView shows the button only for history rows.
         */
        View.OnClickListener onDelete = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (Integer) v.getTag();

                String s = pos < objects.size() ? objects.get(pos) : keysAdd.get(pos - objects.size()).toString();
                AppConfig.log("delete:" + s);

                // Removes from keys and rewrites the file when savePref is set; the two removals
                // below also cover a filtered objects list that is a different list from keys.
                deleteAutoSaveKey(s);
                objects.remove(s);

                keys.remove(s);

                notifyDataSetChanged();
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 重用convertView
            if (convertView == null) {
                // 该布局记录下拉菜单中每一项的布局，相当于ListView中item的布局
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.web_hint_item, null);
            }

            // Positions beyond the current count, which can happen after a filter publish or a
            // deletion, return the row unfilled.
            if (position > getCount() - 1)
                return convertView;

            try {
                TextView textView = convertView.findViewById(butterknife.R.id.title);
                ImageView delete = convertView.findViewById(R.id.delete);

                textView.setTextColor(AppConfig.getTextColor());
                convertView.setBackgroundColor(AppConfig.getBackgroundColor());

                // The last row becomes the clear-history entry only when history rows exist; its
                // tag is the clear_search_keys text, which the item click listener compares to
                // detect it.
                if (position == getCount() - 1 && !FileUtils2.isEmptyList(objects)) {
                    String s = getContext().getString(R.string.clear_search_keys);

                    textView.setText(Html.fromHtml("<i><font color=\"#888888\">" + s + "</font></i>"));
                    convertView.setTag(s);
                    delete.setVisibility(View.GONE);
                } else {
                    int n = objects == null ? 0 : objects.size();
                    CharSequence txt = position < n ? objects.get(position) : keysAdd.get(position - n);

                    // Typed text is highlighted inside the suggestion; with nothing typed the
                    // plain text is shown.
                    String input = getText().toString();

                    if (input.length() == 0)
                        textView.setText(txt);
                    else
                        textView.setText(FileUtils2.highlightText(txt, input, null));
                    // The tag holds the suggestion text so the item click listener can read it
                    // without the adapter.
                    convertView.setTag(txt.toString());
                    delete.setVisibility(View.VISIBLE);
                    delete.setTag(position);
                    delete.setOnClickListener(onDelete);
                    // Overrides the VISIBLE set above so keysAdd rows never show a delete button.
                    delete.setVisibility(position < objects.size() ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                // A failure while filling a row is logged and the row is returned as is, so the
                // dropdown keeps drawing.
                AppConfig.error(e);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        private Filter filter = new Filter() {

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Replaces objects with the filtered list; a zero count invalidates the data so
                // the popup stops showing stale rows.
                objects = (ArrayList<String>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // An empty constraint publishes keys itself, restoring the shared-list state set
                // in the constructor.
                if (constraint == null || constraint.length() == 0) {
                    filterResults.values = keys;
                    filterResults.count = keys.size();
                } else {
                    // We perform filtering operation
                    String condition = constraint.toString().toLowerCase();
                    ArrayList<String> newItems = new ArrayList<String>();
                    for (String one : keys) {
                        if (one.toLowerCase().contains(condition)) {
                            newItems.add(one);
                        }
                    }
                    filterResults.values = newItems;
                    filterResults.count = newItems.size();
                }
                return filterResults;
            }
        };
    }

    public MyAutoCompleteTextView(Context context,
                                  AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyAutoCompleteTextView(Context context,
                                  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Moves an existing key to the front instead of duplicating it; e.g. keys [a, b, c] with b
     * gives [b, a, c]; then refreshes the adapter and rewrites the file.
     */
    public void addAutoSaveKey(String searchKey) {
        if (FileUtils2.isEmpty(savePref))
            return;
        if (FileUtils2.isEmpty(searchKey))
            return;

        if (keys.contains(searchKey))
            keys.remove(searchKey);
        keys.add(0, searchKey);
        updateKeysAdapter();

        doAutoSavePref();
    }

    /**
     * Rewrites the file only when the key was present, so an unknown key causes no write.
     */
    public void deleteAutoSaveKey(String searchKey) {
        if (FileUtils2.isEmpty(savePref))
            return;
        if (keys.contains(searchKey)) {
            keys.remove(searchKey);
            doAutoSavePref();
        }
    }

    /**
     * Serialises the whole list with FileUtils2.listToString and overwrites the file; each history
     * change calls it so the file follows keys.
     */
    public void doAutoSavePref() {
        if (FileUtils2.isEmpty(savePref))
            return;
        String s = FileUtils2.listToString(keys);
        FileUtils2.writeFile(AppConfig.xmlFilesFolder + "/" + savePref, s);
    }

    /**
     * Sets savePref, parses the file into a new keys list and creates or refreshes the adapter;
     * with an empty name it stops after storing the name and keys stays as it was.
     */
    public void initAutoSavePref(String savePref) {
        this.savePref = savePref;
        if (FileUtils2.isEmpty(savePref))
            return;

        String s = FileUtils2.readFile(AppConfig.xmlFilesFolder + "/" + this.savePref);
        keys = FileUtils2.stringToList(s);

        // remove null string
        for (int i = keys.size() - 1; i >= 0; i--) {
            if (FileUtils2.isEmpty(keys.get(i))) {
                keys.remove(i);
            }
        }

        updateKeysAdapter();
    }

    private void init() {
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(
                    android.R.drawable.presence_offline);
        }
        // setCompoundDrawables uses the drawable's own bounds, so they must be set here first.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(),
                clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        // Registers through super because the overridden setters below only store caller listeners
        // and would not install this view.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        // Both callbacks set the icon from whether the current text is empty.
        addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                boolean bool = ((!FileUtils2.isEmptyText(editable)));
                setClearIconVisible(bool);
            }

            public void beforeTextChanged(CharSequence charSequence,
                                          int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence charSequence,
                                      int start, int before,
                                      int count) {
                boolean bool = ((!FileUtils2.isEmptyText(charSequence)));
                setClearIconVisible(bool);
            }
        });
    }

    /**
     * The icon shows only while focused with text; the caller's listener is then called with the
     * same arguments.
     */
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(!FileUtils2.isEmptyText(getText()));
        } else {
            setClearIconVisible(false);
        }
        if (focusListener != null)
            focusListener.onFocusChange(view, hasFocus);
    }

    /**
     * SystemClock.elapsedRealtime stamps of the last selection and last dropdown open, used to
     * throttle showDropDown2.
     */
    long doSelectTime, showDropDownTime;

    /**
     * Opens the dropdown only when it is closed, more than 1000 ms after the last selection and
     * more than 200 ms after the last open; e.g. a click 500 ms after choosing an item does
     * nothing.
     */
    public void showDropDown2() {
        long it = SystemClock.elapsedRealtime() - doSelectTime;

        if (!isPopupShowing() && it > 1000 && SystemClock.elapsedRealtime() - showDropDownTime > 200) {
            showDropDownTime = SystemClock.elapsedRealtime();
            showDropDown();
        }
    }

    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // 回退键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * A touch in the strip where the icon sits consumes the event and, on release, clears the text
     * and asks for the keyboard; e.g. width 600, right padding 10 and icon width 40 make any x
     * above 550 a hit.
     */
    public boolean onTouch(View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // An up event on an unfocused view calls performClick, which runs the click listener
            // from setDropDownEvents.
            if (!view.hasFocus()) {
                view.performClick();
            }
        }

        // The icon area is checked only while a right drawable is set, which setClearIconVisible
        // removes when the icon is hidden.
        if (getCompoundDrawables()[2] != null) {
            boolean b = (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());
            if (b) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (act != null) {
                        InputMethodManager imm = (InputMethodManager) act
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.showSoftInput(this, 0);
                    }
                }
                return true;
            }
        }

        // Other touches go to the caller's listener; returning false lets normal text editing
        // continue.
        if (touchListener != null)
            return this.touchListener.onTouch(view, event);
        return false;
    }

    public void setActivity(Activity act) {
        this.act = act;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener focusListener) {
        this.focusListener = focusListener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Replaces only the right drawable and keeps the other three as they are.
     */
    protected void setClearIconVisible(boolean visible) {
        Drawable drawableRight = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], drawableRight,
                getCompoundDrawables()[3]);
    }

    /**
     * Call after construction to turn on the dropdown behaviour; a threshold of 1 shows
     * suggestions from the first typed character.
     */
    public void setDropDownEvents() {

        setThreshold(1);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDropDown2();
            }
        });

        // Single-line mode makes the IME offer the search action instead of a newline.
        setSingleLine();
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                AppConfig.log("actionId:" + actionId);
                // Both paths return false, so the IME's default handling still runs after the
                // search starts.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String contents = getText().toString();
                    doTextSelected(contents);
                    return false;
                }
                return false;
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                AppConfig.log("itemClick:" + pos + ":" + view);
                String s = (String) view.getTag();
                // The clear row empties both lists in place, so the adapter's shared reference
                // sees it, then saves the empty list.
                if (s.equals(getContext().getString(R.string.clear_search_keys))) {
                    if (keys != null)
                        keys.clear();
                    if (keysAdd != null)
                        keysAdd.clear();
                    doAutoSavePref();

                    setText("");
                } else
                    doTextSelected(s);
            }
        });
    }

    /**
     * 进入搜索的代码
     *
     * @param s 文本
     */
    private void doTextSelected(String s) {
        // Stamped before any check, so showDropDown2 ignores clicks for the next second even when
        // s turns out empty.
        doSelectTime = SystemClock.elapsedRealtime();
        s = s.trim();

        if (FileUtils2.isEmpty(s))
            return;

        try {

            // 提取关键字
            String firstKind = s;
            // The keyword is the text before " (" or else before " /", then after the first "]";
            // e.g. "[x] Title (Author)" becomes "Title".
            if (firstKind.contains(" ("))
                firstKind = s.substring(0, s.indexOf(" ("));
            else if (firstKind.contains(" /"))
                firstKind = firstKind.substring(0, firstKind.indexOf(" /"));

            if (firstKind.contains("]"))
                firstKind = firstKind.substring(firstKind.indexOf("]") + 1).trim();

            setText(firstKind);

            // Text containing " /" is still passed on but is not stored in history.
            if (!s.contains(" /"))
                addAutoSaveKey(firstKind);

            // The listener receives the full trimmed text, not the extracted keyword.
            if (onTextSelected != null)
                onTextSelected.onSelected(s);

            // 关闭键盘
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any exception in this block, including from the listener, is logged by the catch
            // below.
            imm.hideSoftInputFromWindow(getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            AppConfig.error(e);
        }
    }

    /**
     * The first call creates the adapter; later calls only notify it, since it reads keys and
     * keysAdd directly.
     */
    public void updateKeysAdapter() {
        if (this.getAdapter() == null) {
            ItemAdapter ia = new ItemAdapter();
            setAdapter(ia);
        } else {
            ((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Called from doTextSelected after the history has been updated.
     */
    OnTextSelected onTextSelected;

    public void setOnTextSelected(OnTextSelected onTextSelected) {
        this.onTextSelected = onTextSelected;
    }

    public interface OnTextSelected {
        void onSelected(String s);
    }
}
