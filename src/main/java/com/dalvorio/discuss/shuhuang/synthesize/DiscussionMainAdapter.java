/*
 * Feeds a RecyclerView with discussion rows from a list it does not own, plus an optional last row
 * that reads either as loading or as no more data. The owner flips hasFoot and noData through the
 * setters, then refreshes the adapter itself, because neither setter notifies. getItemCount and
 * getItemViewType together decide that the footer is the position one past the data. Each bind
 * reapplies DiscussHelper's colours and, when a listener is set, wires row and comment-area clicks
 * that report the bound position.
 */
package com.dalvorio.discuss.shuhuang.synthesize;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.been.Discuss;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.config.DataConfig;
import com.dalvorio.discuss.tools.StringTools;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 讨论列表（综合、书荒）：每行一个讨论，列表末尾可有一行加载提示
 */
public class DiscussionMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type of the footer row; TYPE_DATA marks a discussion row.
     */
    public static final int TYPE_FOOT = 0;
    public static final int TYPE_DATA = 1;
    private final List<Discuss> mData;
    /**
     * hasFoot adds one row after the data; noData only changes that row's text, so it has no
     * effect without hasFoot.
     */
    private boolean hasFoot, noData;
    private OnItemClickListener mListener;

    public DiscussionMainAdapter(List<Discuss> data) {
        mData = data;
    }

    /**
     * Only stores the flag; the caller must notify the adapter for the row to appear or go.
     */
    public void setFoot(boolean hasFoot) {
        this.hasFoot = hasFoot;
    }

    public void setNoData(boolean noData) {
        this.noData = noData;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows; otherwise, for example, 10 discussions give 11 rows with the
        // footer and 10 without.
        return mData == null ? 0 : hasFoot ? mData.size() + 1 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 discussions and hasFoot set, only position 10 is the footer; a null list never
        // gets here, because getItemCount reports 0 rows.
        return position == mData.size() && hasFoot ? TYPE_FOOT : TYPE_DATA;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the layout root's own params, which is why full-width
        // params are set on the next line.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == TYPE_FOOT ? R.layout.category_foot_progress1 : R.layout.shuhuang_main_item, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return viewType == TYPE_FOOT ? new FootViewHolder(view) : new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The background is set on every bind, so a theme change shows once rows are rebound.
        holder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
        if (holder instanceof FootViewHolder) {
            TextView text = ((FootViewHolder) holder).text;
            // The footer text is chosen at bind time, so after setNoData the footer must be
            // rebound to change.
            text.setText(noData ? "没有更多了" : "正在拼命加载....");
            text.setTextColor(DiscussHelper.getItemTextColor());
            return;
        }
        ItemViewHolder h = (ItemViewHolder) holder;
        Discuss d = mData.get(position);
        h.name.setText(DiscussHelper.getDisplayUser(d.getUserName()));
        h.title.setText(d.getTitle());
        h.commCount.setText(String.valueOf(d.getCommCount()));
        h.tipCount.setText(String.valueOf(d.getSameFeelCount()));
        h.pic.setImageURI(d.getUserIcn());
        // The update time is shown when it is non-empty; otherwise the creation time is shown.
        h.time.setText(StringTools.differTimeGMT(StringTools.isNotEmpty(d.getUpdateTime()) ? d.getUpdateTime() : d.getCreateTime()));
        // The user's grade is used as an index into DataConfig.levelImgs; a row without
        // achievement data skips this line.
        if (d.getUserAchie() != null) h.lv.setImageResource(DataConfig.levelImgs[d.getUserAchie().getGrade()]);
        // A top value of 2 shows the pinned tag and a content type of 2 shows the highlight tag;
        // any other value hides them.
        h.topTag.setVisibility(d.getIstop() == 2 ? View.VISIBLE : View.GONE);
        h.splendidness.setVisibility(d.getContType() == 2 ? View.VISIBLE : View.GONE);
        h.title.setTextColor(DiscussHelper.getItemTextColor());
        h.commCount.setTextColor(DiscussHelper.getItemSubTextColor());
        h.tipCount.setTextColor(DiscussHelper.getItemSubTextColor());
        // Click handlers are attached only if a listener was set before this bind, and they report
        // the position captured at bind time.
        if (mListener != null) {
            // The whole row goes through ClickUtil.bindSingleClick with 500, while the comment
            // area below gets a plain listener.
            ClickUtil.bindSingleClick(h.itemView, 500, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemClick(position);
                }
            });
            h.commLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemCommentClick(position);
                }
            });
        }
    }

    /**
     * Holds the footer's text view, looked up once when the holder is created.
     */
    static class FootViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        FootViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.category_foot_item_title);
        }
    }

    /**
     * Caches every view a discussion row binds, so bind does no id lookups.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView pic;
        final TextView name, time, title, commCount, tipCount;
        final ImageView lv, topTag, splendidness;
        final View commLay;

        ItemViewHolder(View view) {
            super(view);
            pic = view.findViewById(R.id.shuhuang_main_item_user_pic);
            name = view.findViewById(R.id.shuhuang_main_item_user_name);
            time = view.findViewById(R.id.shuhuang_main_item_time);
            title = view.findViewById(R.id.shuhuang_main_item_user_help);
            commCount = view.findViewById(R.id.shuhuang_main_item_comm_count);
            tipCount = view.findViewById(R.id.shuhuang_main_item_tip_count);
            commLay = view.findViewById(R.id.com_count_layout);
            lv = view.findViewById(R.id.shuhuang_main_item_user_lv);
            topTag = view.findViewById(R.id.ic_tag_top);
            splendidness = view.findViewById(R.id.ic_tag_splendidness);
        }
    }

    /**
     * onItemClick is for a tap on the row and onItemCommentClick for a tap on its comment-count
     * area.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemCommentClick(int position);
    }
}
