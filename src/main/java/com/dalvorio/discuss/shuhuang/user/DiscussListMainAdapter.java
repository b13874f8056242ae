/*
 * Shows a list of Discuss posts in a RecyclerView, one row per post plus one trailing footer row
 * that carries the loading text. The row kind comes from the position: the index equal to the list
 * size is the footer, and lower indexes are posts. onBindViewHolder fills each post row with book
 * and user images, title, relative time, comment count and a name line, and passes taps to the
 * OnItemClickListener by position. setFoot only sets the flag that the footer reads the next time
 * it is bound.
 */
package com.dalvorio.discuss.shuhuang.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.been.Discuss;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.StringTools;

import java.util.List;

public class DiscussListMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only the reference is stored, so the caller's later changes to this list show after a notify
     * call.
     */
    private List<Discuss> mData;
    private boolean hasFoot;
    private OnItemClickListener mListener;
    public static final int TYPE_FOOT = 0;
    public static final int TYPE_DATA = 1;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public DiscussListMainAdapter(List<Discuss> data) {
        this.mData = data;
    }

    @Override
    public int getItemCount() {
        // With two posts the count is three, the last row being the footer; an empty list still
        // yields the footer alone, and a null list yields nothing.
        return mData == null ? 0 : mData.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is the single position equal to the data size, so data indexes run from 0 to
        // size minus 1.
        if (position == mData.size()) {
            return TYPE_FOOT;
        }
        return TYPE_DATA;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FootViewHolder) {
            FootViewHolder footholder = (FootViewHolder) holder;
            // The text stays visible but is empty when hasFoot is false, so the footer row keeps
            // its height.
            footholder.text.setText(hasFoot ? "拼命加载中...." : "");
            footholder.text.setVisibility(View.VISIBLE);
            footholder.rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
        } else {
            ItemViewHolder holder1 = (ItemViewHolder) holder;
            Discuss book = mData.get(position);
            holder1.bookPic.setImageURI(book.getBookIcn());
            holder1.userPic.setImageURI(book.getUserIcn());
            holder1.title.setText(book.getTitle());
            // The relative time uses the update time when it is non-empty and falls back to the
            // creation time otherwise.
            holder1.time.setText(StringTools.differTimeGMT(StringTools.isNotEmpty(book.getUpdateTime()) ? book.getUpdateTime() : book.getCreateTime()));
            holder1.comm.setText("评论：" + book.getCommCount());
            // INVISIBLE rather than GONE keeps the space of the comment label, so rows with zero
            // or a negative count line up with the others.
            holder1.comm.setVisibility(book.getCommCount() <= 0 ? View.INVISIBLE : View.VISIBLE);

            // A non-null tag takes the name slot; without one, the name comes from the poster's
            // user name through DiscussHelper.
            if (!DensityUtil.isNull(book.getTag())) {
                holder1.name.setText(book.getTag());
            } else {
                holder1.name.setText(DiscussHelper.getDisplayUser(book.getUserName()));
            }

            // The tap reports the position captured at this bind, and a recycled holder keeps its
            // old listener when mListener is null.
            if (mListener != null) {//设置监听回调
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mListener.onItemClick(position);
                    }
                });
            }

            // Colors are applied on each bind, so a full notify after a theme change recolors the
            // visible and recycled rows.
            holder1.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            holder1.title.setTextColor(DiscussHelper.getItemTextColor());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOT) {
            return onCreateFootViewHolder(parent, viewType);
        }
        return onCreateDataViewHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        // A null parent means the XML layout params are not applied, so the next line sets them
        // explicitly.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_discuss_list_item, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(view);
    }

    public RecyclerView.ViewHolder onCreateFootViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_foot_progress1, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new FootViewHolder(view);

    }

    public void setFoot(boolean b) {
        hasFoot = b;
    }

    class FootViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView text;

        private View rootView;

        public FootViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.category_foot_item_layout);
            text = itemView.findViewById(R.id.category_foot_item_title);
            // The empty onClick still makes the footer clickable, so taps on it are consumed with
            // no action.
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Caches the child views of a post row once, at creation, so onBindViewHolder only sets
     * content on them.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        SimpleDraweeView bookPic, userPic;
        TextView name, title, time, comm;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            bookPic = itemView.findViewById(R.id.user_discuss_list_item_book_pic);
            userPic = itemView.findViewById(R.id.user_discuss_list_item_user_pic);

            name = itemView.findViewById(R.id.user_discuss_list_item_user_name);
            title = itemView.findViewById(R.id.user_discuss_list_item_title);
            time = itemView.findViewById(R.id.user_discuss_list_item_time);
            comm = itemView.findViewById(R.id.user_discuss_list_item_comm);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }
}
