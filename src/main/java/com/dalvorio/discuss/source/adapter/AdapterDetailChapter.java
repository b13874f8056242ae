/*
 * Holds chapters appended through addData and shows each title in a padded TextView built in code,
 * with no layout file. Taps report the row's position to an optional listener, which is looked up
 * when the tap happens.
 */
package com.dalvorio.discuss.source.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.source.bean.BookChapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapter titles of a book, one row each; a tap reports the chapter's position.
 */
public class AdapterDetailChapter extends RecyclerView.Adapter<AdapterDetailChapter.ChapterHolder> {
    /**
     * The adapter's own list; addData only appends to it and nothing clears it.
     */
    private final List<BookChapter> data = new ArrayList<>();
    private final Context context;
    private OnItemClickListener onItemClickListener;

    public AdapterDetailChapter(Context context) {
        this.context = context;
    }

    /**
     * Appends and refreshes everything, so passing the same chapters twice lists them twice.
     */
    public void addData(List<BookChapter> chapters) {
        data.addAll(chapters);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public ChapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView title = new TextView(context);
        // 12 dp turned into pixels; at a density of 2 this gives 24 px on every side.
        int p = (int) (12 * context.getResources().getDisplayMetrics().density);
        title.setPadding(p, p, p, p);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        title.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return new ChapterHolder(title);
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, final int position) {
        holder.title.setText(data.get(position).getTitle());
        holder.title.setTextColor(DiscussHelper.getItemTextColor());
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so it may be set after rows are bound.
                if (onItemClickListener != null) onItemClickListener.onClick(position);
            }
        });
    }

    static class ChapterHolder extends RecyclerView.ViewHolder {
        TextView title;

        ChapterHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }
}
