/*
 * Binds book lists to RecyclerView rows, with an optional footer row after the last one. The
 * footer is a flag, not a list entry: getItemCount adds one row for it, and getItemViewType
 * returns TYPE_FOOT only for the position just past the data, so every data position maps straight
 * into mData. Each data row shows the list's text, author, up to three cover slots and counts.
 * Taps on a row or on its comment count reach OnItemClickListener with the row's position.
 */
package com.dalvorio.discuss.shuhuang.shudan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.been.seekbook.BookList;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.StringTools;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 书单列表：书单名、简介、作者、前三本书的封面、更新时间、点赞数和评论数，列表末尾可有一行加载提示
 */
public class BookListFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_FOOT = 0;
    public static final int TYPE_DATA = 1;
    private final List<BookList> mData;
    /**
     * Changes only what getItemCount and getItemViewType report; setFoot does not notify, so the
     * caller must refresh the adapter afterwards.
     */
    private boolean hasFoot;
    private OnItemClickListener mListener;

    public BookListFragmentAdapter(List<BookList> data) {
        mData = data;
    }

    public void setFoot(boolean hasFoot) {
        this.hasFoot = hasFoot;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        // With 5 lists and the footer on this gives 6 rows: positions 0–4 are data and 5 is the
        // footer; a null list gives 0 rows even with the footer on.
        return mData == null ? 0 : hasFoot ? mData.size() + 1 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 lists and the footer on, position 5 is TYPE_FOOT; with the footer off no position
        // reaches mData.size(), so every row is data.
        return position == mData.size() && hasFoot ? TYPE_FOOT : TYPE_DATA;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == TYPE_FOOT ? R.layout.category_foot_progress1 : R.layout.book_list_fragment_item, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return viewType == TYPE_FOOT ? new FootViewHolder(view) : new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Set on every bind, footer included, so rebound rows follow the current theme.
        holder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
        if (holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).text.setText("正在拼命加载....");
            ((FootViewHolder) holder).text.setTextColor(DiscussHelper.getItemTextColor());
            return;
        }
        ItemViewHolder h = (ItemViewHolder) holder;
        BookList list = mData.get(position);
        h.title.setText(list.getListName());
        h.intro.setText(list.getListIntro());
        h.author.setText(DiscussHelper.getDisplayUser(list.getUserName()));
        h.authorPic.setImageURI(list.getHeadUrl());
        // A null image array counts as empty, which hides all three slots.
        String[] imgs = list.getImgList() == null ? new String[0] : list.getImgList();
        for (int i = 0; i < 3; i++) {
            // Slots past the array length are hidden: with 2 images, slots 0 and 1 show and slot 2
            // is GONE; images beyond the third are never shown.
            h.picLayouts[i].setVisibility(i < imgs.length ? View.VISIBLE : View.GONE);
            if (i < imgs.length && StringTools.isNotEmpty(imgs[i])) h.pics[i].setImageURI(imgs[i]);
        }
        h.time.setText(StringTools.differTimeGMT(list.getUpdateTime()));
        h.tip.setText(String.valueOf(list.getLikeCount()));
        h.comm.setText(String.valueOf(list.getCommCount()));
        h.title.setTextColor(DiscussHelper.getItemTextColor());
        h.tip.setTextColor(DiscussHelper.getItemSubTextColor());
        h.comm.setTextColor(DiscussHelper.getItemSubTextColor());
        // With no listener set, rows are bound without click handlers.
        if (mListener != null) {
            ClickUtil.bindSingleClick(h.itemView, 500, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is fixed when the row is bound, so rows must be rebound after
                    // data changes for it to keep matching mData.
                    mListener.onItemClick(position);
                }
            });
            h.comm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemCommentClick(position);
                }
            });
        }
    }

    static class FootViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        FootViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.category_foot_item_title);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * tip shows the like count and comm shows the comment count.
         */
        final TextView title, intro, author, time, tip, comm;
        final SimpleDraweeView authorPic;
        /**
         * Index i in picLayouts and pics refers to the same cover slot, the i-th of the three pic
         * views.
         */
        final View[] picLayouts = new View[3];
        final SimpleDraweeView[] pics = new SimpleDraweeView[3];

        ItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.book_list_fragment_item_title);
            intro = view.findViewById(R.id.book_list_fragment_item_rep);
            author = view.findViewById(R.id.book_list_fragment_item_book_author);
            authorPic = view.findViewById(R.id.book_list_fragment_item_book_author_pic);
            time = view.findViewById(R.id.book_list_fragment_item_time);
            tip = view.findViewById(R.id.tip_count);
            comm = view.findViewById(R.id.comm_count);
            picLayouts[0] = view.findViewById(R.id.book_list_fragment_item_pic_1_layout);
            picLayouts[1] = view.findViewById(R.id.book_list_fragment_item_pic_2_layout);
            picLayouts[2] = view.findViewById(R.id.book_list_fragment_item_pic_3_layout);
            pics[0] = view.findViewById(R.id.book_list_fragment_item_pic_1);
            pics[1] = view.findViewById(R.id.book_list_fragment_item_pic_2);
            pics[2] = view.findViewById(R.id.book_list_fragment_item_pic_3);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemCommentClick(int position);
    }
}
