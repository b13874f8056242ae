/*
 * Binds a user's comment list into a RecyclerView, with an optional footer that always reads as
 * loading. The footer is the position one past the data and only exists while hasFoot is set;
 * setFoot does not notify, so the owner must refresh the adapter. Holders are plain anonymous
 * ViewHolders, so each bind looks its text views up by id in the row.
 */
package com.dalvorio.discuss.shuhuang.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.StringTools;

import java.util.List;

/**
 * 用户的评论列表：评论内容、所评内容的类型和时间，列表末尾可有一行加载提示
 */
public class CommentsListMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_FOOT = 0;
    public static final int TYPE_DATA = 1;
    private final List<Comments> mData;
    private boolean hasFoot;
    private OnItemClickListener mListener;

    public CommentsListMainAdapter(List<Comments> data) {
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
        // For example, 20 comments give 21 rows with the footer and 20 without; a null list gives
        // 0.
        return mData == null ? 0 : hasFoot ? mData.size() + 1 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the index equal to the list size can be the footer, and only while hasFoot is set.
        return position == mData.size() && hasFoot ? TYPE_FOOT : TYPE_DATA;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == TYPE_FOOT ? R.layout.category_foot_progress1 : R.layout.user_message_list_item, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The holder caches nothing; onBindViewHolder finds the views by id on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        holder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
        // The footer is recognised by its position rather than by holder class, because both kinds
        // use the same anonymous holder type.
        if (getItemViewType(position) == TYPE_FOOT) {
            ((TextView) holder.itemView.findViewById(R.id.category_foot_item_title)).setText("正在拼命加载....");
            return;
        }
        Comments c = mData.get(position);
        TextView content = holder.itemView.findViewById(R.id.user_message_list_item_content);
        // The comment text goes through DiscussHelper.formatComment before it is shown.
        content.setText(DiscussHelper.formatComment(c.getCont()));
        content.setTextColor(DiscussHelper.getItemTextColor());
        ((TextView) holder.itemView.findViewById(R.id.user_message_list_item_type)).setText(StringTools.getDiscussName(c.getCommType()));
        ((TextView) holder.itemView.findViewById(R.id.user_message_list_item_time)).setText(StringTools.differTimeGMT(c.getCreateTime()));
        // A row gets a click handler only if a listener was set before this bind, and it reports
        // the position captured then.
        if (mListener != null) holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(position);
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
