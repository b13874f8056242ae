/*
 * Loads a stored source by URL, edits a JSON-made copy of it through a fixed number of rows, and
 * saves the copy back only when its URL and name are non-blank. save replaces the stored record,
 * deleting the old one when the URL changed, clears TS's source cache and posts a sticky
 * MessageEvent(0) so lists reload. If the extra is missing or no source matches, the screen closes
 * before its layout is even set.
 */
package com.dalvorio.discuss.source.source;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvorio.baseapplication.tools.ToastTools;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.TS;
import com.dalvorio.discuss.source.event.MessageEvent;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.dao.SourceController;
import com.dalvorio.source.utils.JsonUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Edits the fields of the source whose URL comes in the "bookSource" extra, one
 * SourceEditorItemLayout row each; saving stores it (under its new URL, if that was changed).
 */
public class ActivitySourceEditor extends AppCompatActivity {
    /**
     * Number of editor rows; each row gets its index from 0 up to 28.
     */
    private static final int FIELDS = 29;
    private String oldUrl;
    private BookSource bookSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oldUrl = getIntent().getStringExtra("bookSource");
        // A missing extra or an unknown URL leaves nothing to edit, so the screen closes at once.
        BookSource stored = oldUrl == null ? null : SourceController.getInstance().getBookSourceByUrl(oldUrl);
        if (stored == null) {
            finish();
            return;
        }
        // the rows write into a copy, so leaving without saving changes nothing
        bookSource = JsonUtils.gsonToObject(JsonUtils.objectToJson(stored), BookSource.class);
        setContentView(R.layout.activity_source_editor);
        ViewGroup rows = findViewById(R.id.rows);
        for (int i = 0; i < FIELDS; i++) {
            // Inflated against rows for its layout params but not attached, since addView does
            // that on the next line.
            SourceEditorItemLayout row = (SourceEditorItemLayout) LayoutInflater.from(this).inflate(R.layout.source_editor_item, rows, false);
            rows.addView(row);
            // Every row gets the same copy, so save finds all edits in bookSource.
            row.addData(i, bookSource);
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // URL and name are required; text of only spaces counts as empty.
        if (isEmpty(bookSource.getBookSourceUrl()) || isEmpty(bookSource.getBookSourceName())) {
            ToastTools.showToastCenter(this, getString(R.string.source_editor_required));
            return;
        }
        // If the URL was changed, for example from a to b, the record under a is deleted first, so
        // b does not sit beside a stale copy.
        if (!oldUrl.equals(bookSource.getBookSourceUrl())) SourceController.getInstance().deleteSourceById(oldUrl);
        SourceController.getInstance().insertOrReplace(bookSource);
        // The cached sources are reset before the event, so receivers that reload see the saved
        // record.
        TS.resetSourcesCache();
        // Posting sticky means a list that registers later still receives the reload.
        EventBus.getDefault().postSticky(new MessageEvent(0));
        finish();
    }

    private static boolean isEmpty(String s) {
        // Null, empty and whitespace-only strings all count as empty.
        return s == null || s.trim().isEmpty();
    }
}
