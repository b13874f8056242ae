/*
 * Shows a shuffled two-column grid of at most MAX_BOOKS suggested books from the shared
 * S.suggestFreeBooks list, each with a checkbox, and saves the checked ones to the current shelf.
 * Selection lives on each JsonBook's selected flag, so it survives view recycling. updateAddButton
 * recounts those flags into the static selectedCount after every change, and the add handler
 * relies on that count for its toast. onCreate trims the shared list in place and wires the
 * buttons before building the list. The back key is disabled, so the screen closes only through
 * the ignore or add buttons, or at once when the list is empty.
 */
package com.dalvorio.seekbooks;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.WB.JsonBook;
import com.dalvorio.WB.S;
import com.dalvorio.WB.WB;
import com.dalvorio.components.ShelfImageView;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;

import java.util.Collections;

public class HotBookAct extends BaseActivity implements View.OnClickListener {
    /**
     * onCreate removes random entries until the shared list holds no more than this many.
     */
    public static final int MAX_BOOKS = 10;
    /**
     * Static and rebuilt from scratch by updateAddButton, so it is only current after that method
     * has run following a selection change.
     */
    public static int selectedCount = 0;
    RecyclerView recyclerView;
    TextView addToShelfButton;

    class BookViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        CheckBox checkBox;
        ShelfImageView coverView;
        View itemView;
        TextView extraText;
        /**
         * Set on each bind to the adapter position this holder currently shows.
         */
        int position;

        public BookViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            checkBox = itemView.findViewById(R.id.check);
            coverView = itemView.findViewById(R.id.cover);
        }

    }

    class BookAdapter extends RecyclerView.Adapter {
        /**
         * One listener serves every row; it finds its book through the checkbox tag set in
         * onBindViewHolder, so the selection state lives on the JsonBook rather than on the view.
         */
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                JsonBook jb = (JsonBook) buttonView.getTag();
                jb.selected = isChecked;
                updateAddButton();
            }
        };

        @Override
        public int getItemCount() {
            return S.suggestFreeBooks.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BookViewHolder vh = (BookViewHolder) holder;
            vh.position = position;

            JsonBook jb = S.suggestFreeBooks.get(position);
            vh.titleView.setText((position + 1) + ". " + jb.bookName);

            // The listener is detached before setChecked, so that restoring a recycled checkbox
            // does not fire the old listener and overwrite the selection of the book it showed
            // before.
            vh.checkBox.setOnCheckedChangeListener(null);
            vh.checkBox.setChecked(jb.selected);
            vh.checkBox.setTag(jb);
            vh.checkBox.setOnCheckedChangeListener(checkedListener);

            // Only URLs starting with "http" (which includes https) are loaded; for any other
            // value this bind leaves the cover view unchanged.
            if (jb.coverUrl != null && jb.coverUrl.startsWith("http"))
                vh.coverView.setImageURI(jb.coverUrl);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(HotBookAct.this).inflate(R.layout.hot_book_item, null);
            return new BookViewHolder(view);
        }
    }

    private void addBookToShelf(JsonBook jb) {
        // The shelf entry is the book directory plus "<bookName>.wbpub". The JSON is saved before
        // the path is added to the shelf named AppConfig.shelfName.
        String filePath = WebBook.getBookDirPath(jb.bookName, jb.author) + "/" + jb.bookName + ".wbpub";
        WebBook.saveJsonBook(jb);
        WB.addToShelf(filePath, AppConfig.shelfName);
    }

    private void setupList() {
        GridLayoutManager lm = new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Even adapter positions get 18dp on the left and none on the right; odd positions
                // get 4dp on each side. For example, position 3 gets 4dp and 4dp. Every item gets
                // 4dp above and below.
                int itemPosition = parent.getChildAdapterPosition(view);
                int gap = AppConfig.dip2px(4.0F);
                outRect.top = outRect.bottom = gap;
                if (itemPosition % 2 == 0) {
                    outRect.left = AppConfig.dip2px(18.0F);
                    outRect.right = AppConfig.dip2px(0.0F);
                } else {
                    outRect.left = AppConfig.dip2px(4.0F);
                    outRect.right = AppConfig.dip2px(4.0F);
                }
            }
        });
        BookAdapter adapter = new BookAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void updateAddButton() {
        // Recounts from zero, so a null or empty list gives 0. With three books checked, the
        // button reads "加入书架 (3)", with the count in grey.
        selectedCount = 0;
        if (!FileUtils2.isEmpty(S.suggestFreeBooks))
            for (JsonBook b : S.suggestFreeBooks)
                if (b.selected)
                    selectedCount++;
        if (selectedCount == 0)
            addToShelfButton.setText(" 不用了 ");
        else
            addToShelfButton.setText(Html.fromHtml("加入书架 <font color=\"#888888\">(" + selectedCount + ")</font>"));
    }

    @Override
    public void onClick(View view) {
        // Select-all and select-none change every flag and then refresh the whole list, so each
        // checkbox rebinds to its new state without firing its listener. The button is then
        // recounted.
        if (view.getId() == R.id.all) {
            for (JsonBook b : S.suggestFreeBooks)
                b.selected = true;
            recyclerView.getAdapter().notifyDataSetChanged();
            updateAddButton();
        }
        if (view.getId() == R.id.none) {
            for (JsonBook b : S.suggestFreeBooks)
                b.selected = false;
            recyclerView.getAdapter().notifyDataSetChanged();
            updateAddButton();
        }
        if (view.getId() == R.id.ignore) {
            this.finish();
        }

        if (view.getId() == R.id.addToShelf) {
            // If storage permission is not granted, the handler returns without saving anything
            // and the screen stays open.
            if (!AppConfig.checkStoragePermission(this, "请注意, 把书籍加入书架需要应用获取本地存储空间的权限以缓存书籍信息, 是否进行权限设置?"))
                return;

            for (JsonBook b : S.suggestFreeBooks)
                if (b.selected)
                    addBookToShelf(b);
            // The shelf-change notice and the toast are sent only when something was added; the
            // screen finishes either way.
            if (selectedCount > 0) {
                WB.notifyShelfListChanged();
                FileUtils2.showToast(this, "已把" + selectedCount + "本书籍加入到" + AppConfig.shelfName);
            }
            finish();
        }
    }

    /**
     * The empty body swallows the back key, so the user has to choose ignore or add.
     */
    @Override
    public void onBackPressed() {
        //禁用返回键
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppConfig.applyWindowStyle(this, true);
        setContentView(R.layout.hot_books);

        // With no suggestions there is nothing to show, so the activity closes before any views
        // are looked up.
        if (FileUtils2.isEmpty(S.suggestFreeBooks)) {
            finish();
            return;
        }

        // The shuffle and the random removals change the shared list itself, so later readers see
        // the shorter list. For example, 14 books leads to 4 removals.
        Collections.shuffle(S.suggestFreeBooks);
        while (S.suggestFreeBooks.size() > MAX_BOOKS)
            S.suggestFreeBooks.remove(FileUtils2.random(S.suggestFreeBooks.size()));

        recyclerView = findViewById(R.id.rv);

        addToShelfButton = findViewById(R.id.addToShelf);
        addToShelfButton.setOnClickListener(this);

        View allButton = findViewById(R.id.all);
        allButton.setOnClickListener(this);

        View noneButton = findViewById(R.id.none);
        noneButton.setOnClickListener(this);

        View ignoreButton = findViewById(R.id.ignore);
        ignoreButton.setOnClickListener(this);

        // Must run after addToShelfButton has been assigned, because it writes the button's label.
        updateAddButton();
        setupList();
    }

    @Override
    protected void onResume() {
        // The window style is applied again on each resume, before super.onResume().
        AppConfig.applyWindowStyle(this, true);
        super.onResume();
    }
}
