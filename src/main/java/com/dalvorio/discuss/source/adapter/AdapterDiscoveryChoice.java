/*
 * Feeds a RecyclerView with SearchBook entries held in a growing list: addData appends a batch and
 * redraws everything, onBindViewHolder fills each row with cover, name, author, last chapter and
 * kind, and a row tap passes that row's book to the listener set through setOnItemClickListener.
 * Colors come from DiscussHelper on every bind.
 */
package com.dalvorio.discuss.source.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.discuss.R;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.source.bean.SearchBook;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AdapterDiscoveryChoice extends RecyclerView.Adapter<AdapterDiscoveryChoice.SearchViewHolder> {
    /**
     * Only appended to, through addData, so positions already bound keep pointing at the same
     * book.
     */
    private List<SearchBook> data = new ArrayList<>();
    private Context context;
    private String searchKey;
    private OnItemClickListener onItemClickListener;

    public AdapterDiscoveryChoice(Context context) {
        this.context = context;
        this.searchKey = searchKey;
    }

    public void addData(List<SearchBook> data) {
        this.data.addAll(data);
        // Rebinds every row rather than only the new range; an empty batch still triggers a full
        // redraw.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull final SearchViewHolder holder, final int position) {
        // Glide shows the default book icon while loading, on a load error and when the cover url
        // is null.
        Glide.with(context).load(data.get(position).getCoverUrl()).placeholder(R.mipmap.book_icon_default).error(R.mipmap.book_icon_default).fallback(R.mipmap.book_icon_default).into(holder.pic);
        holder.title.setText(data.get(position).getName());
        holder.title.setTextColor(DiscussHelper.getItemTextColor());
        holder.author.setText(data.get(position).getAuthor());
        holder.coll.setText(data.get(position).getLastChapter());
        holder.tag.setText(data.get(position).getKind());
        // Captures position at bind time, which stays correct because data is never reordered or
        // shrunk. Taps before a listener is set are ignored.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(data.get(position));
                }
            }
        });
        // Background and title colors are reapplied on each bind, so a change in DiscussHelper's
        // colors shows once rows are rebound.
        holder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_find_book_item, null, false);
        return new SearchViewHolder(v);
    }

    class SearchViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private ImageView pic;
        private TextView title, author, coll, tag;

        public SearchViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            pic = itemView.findViewById(R.id.iv_book);
            title = itemView.findViewById(R.id.search_adapter_title);
            author = itemView.findViewById(R.id.search_adapter_author);
            coll = itemView.findViewById(R.id.search_adapter_coll);
            tag = itemView.findViewById(R.id.search_adapter_tag);
        }
    }

    public interface OnItemClickListener {
        void onClick(SearchBook sBook);
    }
}
