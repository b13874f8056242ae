/*
 * Turns a list of books into RecyclerView rows, with an optional footer row placed after the last
 * book. The footer exists only while `setFoot(true)` is in effect, and it takes the position equal
 * to the list size, which is how `getItemViewType` tells it apart from book rows. The adapter
 * keeps the caller's list rather than a copy, so the caller changes that list and then notifies
 * the adapter. Colours are read from `DiscussHelper` each time a row is bound, and taps on a book
 * row are passed to the registered listener with the row position.
 */
package com.dalvorio.discuss.shuhuang.paihang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.been.BookAndDiscuss;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class PaiHangMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<BookAndDiscuss> mData;
    private Context context;
    private OnItemClickListener mListener;
    public static final int TYPE_FOOT = 0;
    public static final int TYPE_DATA = 1;
    private boolean hasFoot;
    /**
     * Default footer text, shown until `setFootTitle` replaces it.
     */
    private String title="拼命加载中....";

    public PaiHangMainAdapter(Context context, List<BookAndDiscuss> data) {
        this.context = context;
        this.mData = data;
    }

    @Override
    public int getItemCount() {
        // With 10 books and a footer the count is 11; with no footer it is 10, and a null list
        // gives 0.
        return mData == null ? 0 : hasFoot ? mData.size() + 1 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This position is reached only when the footer is counted, because otherwise the highest
        // position is size minus one.
        if (position == mData.size()) {
            return TYPE_FOOT;
        }
        return TYPE_DATA;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FootViewHolder) {
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            footViewHolder.text.setText(title);
            footViewHolder.text.setVisibility(View.VISIBLE);
            footViewHolder.rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            BookAndDiscuss book= mData.get(position);
            // The default icon is used while the image loads, when loading fails, and when the
            // icon address is null.
            Glide.with(context).load(book.getBookIcn())
                    .placeholder(R.mipmap.book_icon_default)
                    .error(R.mipmap.book_icon_default)
                    .fallback(R.mipmap.book_icon_default)
                    .into(itemViewHolder.pic);
            // Concatenating with an empty string turns each value into text whatever its type.
            itemViewHolder.name.setText(""+book.getBookName());
            itemViewHolder.name.setTextColor(DiscussHelper.getItemTextColor());
            itemViewHolder.author.setText(""+book.getBookAuthor());
            itemViewHolder.words.setText(DiscussHelper.createBookMetaText(book, false));
            itemViewHolder.tag.setText(DiscussHelper.getTagsDisplay(book.getTags()));
            itemViewHolder.hot.setText(""+book.getHeatDegree());

            // The click handler is attached only if a listener was set before this row was bound;
            // the fragment sets its listener when it creates the adapter.
            if (mListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured at bind time, not the holder's current
                        // position.
                        mListener.onItemClick(position);
                    }
                });
            }
            itemViewHolder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    public  interface OnItemClickListener {
        void onItemClick(int position);
    }

    public  static  class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView pic;//封面
        TextView name; //书名
        TextView author;//作者
        TextView words;//字数
        TextView hot;//热度
        TextView tag;//标签
        View itemView;
        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            pic = itemView.findViewById(R.id.iv_book_ic);
            name = itemView.findViewById(R.id.tv_book_name);
            author = itemView.findViewById(R.id.tv_book_author);
            words = itemView.findViewById(R.id.tv_book_words);
            hot = itemView.findViewById(R.id.tv_book_hot);
            tag = itemView.findViewById(R.id.tv_book_tag);
        }
    }

    public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated without a parent, so the layout file's root size is not applied;
        // the explicit full-width, wrap-height parameters take its place.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_paihang, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new ItemViewHolder(view);
    }

    public RecyclerView.ViewHolder onCreateFootViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_foot_progress1, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new FootViewHolder(view);
    }

    /**
     * An inner, non-static class, so each footer holder keeps a reference to the adapter instance.
     */
    class FootViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView text;

        public FootViewHolder(View itemView) {
            super(itemView);
            rootView=itemView.findViewById(R.id.category_foot_item_layout);
            text = (TextView) itemView.findViewById(R.id.category_foot_item_title);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than the footer type produces a book row.
        if (viewType == TYPE_FOOT) {
            return onCreateFootViewHolder(parent, viewType);
        }
        return onCreateDataViewHolder(parent, viewType);
    }

    /**
     * The row count changes only after the caller notifies the adapter of the change.
     */
    public void setFoot(boolean hasFoot) {this.hasFoot = hasFoot; }

    /**
     * The new text shows the next time the footer row is bound.
     */
    public void setFootTitle(String title) {this.title=title;}

}
