/*
 * Shows followed users in a RecyclerView, one row per UserInfo plus one trailing footer row that
 * carries the loading text. The row kind depends only on the position: the index equal to the list
 * size is the footer, and every lower index is a user row. onBindViewHolder sets the avatar and
 * nickname, writes fixed text into the other labels, and passes row taps to the
 * OnItemClickListener by position. setFoot sets a flag that the footer reads only when it is next
 * bound.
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
import com.dalvorio.baseapplication.been.account.UserInfo;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;

import java.util.List;

public class UserAttentionMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only the reference is stored, so the owning activity can refill this list in place and call
     * notifyDataSetChanged.
     */
    private List<UserInfo> mData;
    private boolean hasFoot;
    private OnItemClickListener mListener;
    public static final int TYPE_FOOT = 0;
    public static final int TYPE_DATA = 1;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public UserAttentionMainAdapter(List<UserInfo> data) {
        this.mData = data;
    }

    @Override
    public int getItemCount() {
        // Adds the footer row: five users give six rows, an empty list gives just the footer, and
        // a null list gives zero rows.
        return mData == null ? 0 : mData.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position below the list size is a user row.
        if (position == mData.size()) {
            return TYPE_FOOT;
        }
        return TYPE_DATA;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FootViewHolder) {
            FootViewHolder footholder = (FootViewHolder) holder;
            footholder.text.setVisibility(View.VISIBLE);
            // The footer stays visible either way; with hasFoot false it shows an empty string.
            footholder.text.setText(hasFoot ? "拼命加载中...." : "");
            footholder.rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
        } else {
            ItemViewHolder holder1 = (ItemViewHolder) holder;
            UserInfo book = mData.get(position);
            holder1.pic.setImageURI(book.getHeadPic());
            holder1.name.setText(book.getPetName());
            // These three labels do not depend on the UserInfo: the activity text is fixed, and
            // the follow and fan counts are cleared.
            holder1.action.setText("动态：" + "未知");
            holder1.attention.setText("");
            holder1.fans.setText("");

            // The listener captures the position from this bind, and when mListener is null a
            // recycled holder keeps any listener it already had.
            if (mListener != null) {//设置监听回调
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mListener.onItemClick(position);
                    }
                });
            }

            // Background and name colors are set on each bind, so a notifyDataSetChanged after a
            // theme change recolors the rows.
            holder1.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            holder1.name.setTextColor(DiscussHelper.getItemTextColor());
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
        // With a null parent the XML layout params are ignored, so the next line sets full width
        // and wrapped height.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_attention_list_item, null);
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
            // The no-op onClick makes the footer clickable, so taps on it do nothing and reach no
            // item listener.
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Finds the avatar and the four labels once, when the row is created, for reuse on every bind.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        SimpleDraweeView pic;
        TextView name, action, attention, fans;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            pic = itemView.findViewById(R.id.user_attention_list_item_user_pic);
            name = itemView.findViewById(R.id.user_attention_list_item_user_name);
            action = itemView.findViewById(R.id.user_attention_list_item_user_action);
            attention = itemView.findViewById(R.id.user_attention_list_item_user_attention);
            fans = itemView.findViewById(R.id.user_attention_list_item_user_fans);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }
}
