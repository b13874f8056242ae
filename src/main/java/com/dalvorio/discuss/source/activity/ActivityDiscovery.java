/*
 * Shows the discovery categories of one book source as a grid and opens a book list for the chosen
 * category. initData looks up the source by the URL passed in the extra "bookSource" and asks
 * MoonEngine for its discovery data. It shows a toast and leaves the grid empty if any step finds
 * nothing. initView then lays the categories out in a three-column grid, where long names are
 * rendered as full-width, unclickable section dividers. Tapping a normal cell starts
 * ActivityDiscoveryBookList with that category's details.
 */
package com.dalvorio.discuss.source.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.WB.SwipeBaseHeaderActivity;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.source.MoonEngine;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.bean.DiscoveryBean;
import com.dalvorio.source.bean.DiscoveryKindBean;
import com.dalvorio.source.dao.SourceController;
import com.dalvorio.baseapplication.tools.ToastTools;

import java.util.List;

public class ActivityDiscovery extends SwipeBaseHeaderActivity {
    TextView title;
    RecyclerView rv;
    View back,bar;
    BookSource bookSource;
    DiscoveryBean disBean;
    /**
     * Categories of the loaded source; the span lookup, adapter and click handler all index into
     * it by adapter position.
     */
    List<DiscoveryKindBean> items;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(DiscussHelper.getStatusBarBackColor(),false);
        setContentView(R.layout.activity_find);
        title = (TextView) findViewById(R.id.title);
        rv = (RecyclerView) findViewById(R.id.rv);
        back = findViewById(R.id.back);
        bar = findViewById(R.id.title_layout);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bar.setBackgroundColor(DiscussHelper.getStatusBarBackColor());
        rv.setBackgroundColor(DiscussHelper.getItemBackColor());

        initData();

    }

    /**
     * Each of the three lookups stops at its own toast, so initView runs only when the extra, the
     * stored source and its discovery data all exist.
     */
    private void initData(){

        String bookSourceUrl = getIntent().getStringExtra("bookSource");
        if(bookSourceUrl==null){
            ToastTools.showToastCenter(this,"没有发现数据");
        }
        else{
            bookSource = SourceController.getInstance().getBookSourceByUrl(bookSourceUrl);
            if (bookSource==null){
                //error
                ToastTools.showToastCenter(this,"发现数据有误");
            }else{
                disBean = MoonEngine.getInstance().getDiscoveryListByBookSource(bookSource);
                if (disBean==null){
                    ToastTools.showToastCenter(this,"该源没有发现数据");
                }else{
                    initView();
                }

            }
        }

    }

    private void initView(){
        items = disBean.getChildren();
        String name = disBean.getDiscoveryKindGroupBean().getSourceName();
        title.setText(name + "（发现）");

        // Number of grid columns, also used as the span of a divider row.
        int itemsNum = 3;

        GridLayoutManager layoutManager = new GridLayoutManager(ActivityDiscovery.this, itemsNum);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A divider takes all three spans, so a 20-character name gets its own row, while
                // shorter names share a row three at a time.
                return isDivider(position) ? itemsNum : 1;
            }
        });
        rv.setLayoutManager(layoutManager);

        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // Every cell gets 5dp on each side, so neighbouring cells end up 10dp apart and
                // outer cells 5dp from the edge.
                outRect.top = outRect.bottom = DensityUtil.dip2px(5.0F);
                outRect.left = outRect.right = DensityUtil.dip2px(5.0F);

            }
        });


        DiscoveryAdapter adapter = new DiscoveryAdapter();

        rv.setAdapter(adapter);

    }

    /**
     * A category name longer than 18 characters marks a section divider; one of exactly 18 is
     * still a normal cell.
     */
    private boolean isDivider(int position){
        return items.get(position).getKindName().length() > 18;
    }

    /**
     * Only one view type exists, and dividers and normal cells differ only in how onBindViewHolder
     * styles them.
     */
    class DiscoveryAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            DiscoveryItemHolder h = (DiscoveryItemHolder) holder;
            // The bound position is stored on the holder so its click handler knows which category
            // it shows.
            h.position = position;
            if (isDivider(position)) {
                // Dividers drop every "/" and space from the name and show it in gray with no
                // background, unlike the white-on-drawable normal cells.
                h.title.setText(items.get(position).getKindName().replace("/", "").replace(" ", ""));
                h.title.setTextColor(Color.GRAY);
                h.base.setBackground(null);
            } else {
                h.title.setText(items.get(position).getKindName());
                h.title.setTextColor(Color.WHITE);
                h.base.setBackgroundResource(R.drawable.bg_find_adapter);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so any root layout parameters in the XML do not apply.
            View v = LayoutInflater.from(ActivityDiscovery.this).inflate(R.layout.adapter_find, null);
            return new DiscoveryItemHolder(v, viewType);
        }
    }

    class DiscoveryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View base;
        TextView title;
        int position;

        public DiscoveryItemHolder(View v, int viewType) {
            super(v);
            base = v;
            title = (TextView) v.findViewById(R.id.title);
            base.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Taps on divider rows do nothing.
            if(isDivider(position)) return;
            DiscoveryKindBean bean = items.get(position);
            // The source name, category URL, category name and tag travel as string extras to the
            // book list screen.
            Intent intent = new Intent(ActivityDiscovery.this, ActivityDiscoveryBookList.class);
            intent.putExtra("name", disBean.getDiscoveryKindGroupBean().getSourceName());
            intent.putExtra("url", bean.getKindUrl());
            intent.putExtra("title", bean.getKindName());
            intent.putExtra("tag", bean.getTag());
            startActivity(intent);
        }
    }
}
