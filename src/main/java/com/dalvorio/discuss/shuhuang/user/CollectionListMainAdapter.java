/*
 * Shows a list of Movement entries in a RecyclerView, one row per entry plus one trailing footer
 * row that carries the loading text. getItemCount, getItemViewType and onCreateViewHolder decide
 * the row kind from its position: the index equal to the list size is the footer, and every lower
 * index is a data row. onBindViewHolder fills data rows from the list given to the constructor and
 * passes taps and delete presses to the OnItemClickListener by position. setFoot only flips a
 * flag, so the footer text changes only after the caller refreshes the adapter.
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
import com.dalvorio.baseapplication.been.account.Movement;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.tools.StringTools;

import java.util.List;

public class CollectionListMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only the reference is stored, so entries the caller later adds or removes show up after a
     * notify call.
     */
    private List<Movement> mData;
    /**
     * True shows the loading text in the footer; false shows an empty string, but the footer row
     * still takes its place.
     */
    private boolean hasFoot;
    private OnItemClickListener mListener;
    public static final int TYPE_FOOT = 0;
    public static final int TYPE_DATA = 1;

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemDel(int position);
    }

    public CollectionListMainAdapter(List<Movement> data) {
        this.mData = data;
    }

    @Override
    public int getItemCount() {
        // One extra row holds the footer: three entries give four rows, an empty list gives one
        // footer row, and a null list gives no rows.
        return mData == null ? 0 : mData.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With three entries, position 3 is the footer and positions 0 to 2 are data rows.
        if (position == mData.size()) {
            return TYPE_FOOT;
        }
        return TYPE_DATA;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FootViewHolder) {
            FootViewHolder footholder = (FootViewHolder) holder;
            // This text is read only at bind time, so a setFoot call shows only once the footer
            // row is bound again.
            footholder.text.setText(hasFoot ? "拼命加载中...." : "");
            footholder.text.setVisibility(View.VISIBLE);
            footholder.rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
        } else {
            CollectionListMainAdapter.ItemViewHolder holder1 = (CollectionListMainAdapter.ItemViewHolder) holder;
            Movement book = mData.get(position);

            int type = book.getContType();
            // The name view shows the category name derived from the content type, not a user
            // name.
            String classTemp = StringTools.getDiscussName(type);

            holder1.name.setText(classTemp);
            holder1.title.setText(book.getCont());
            holder1.time.setText(StringTools.differTimeGMT(book.getCreateTime()));

            // The click reports the position captured at bind time, and a recycled holder bound
            // while mListener is null keeps whatever click listener it had before.
            if (mListener != null) {//设置监听回调
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mListener.onItemClick(position);
                    }
                });
            }

            // The delete control is bound through ClickUtil with 200 as the interval argument, and
            // it reports the same bind-time position to onItemDel.
            ClickUtil.bindSingleClick(holder1.del, 200, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemDel(position);
                }
            });

            // Colors are set again on every bind, so notifyDataSetChanged after a theme switch
            // repaints the recycled rows.
            holder1.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            holder1.title.setTextColor(DiscussHelper.getItemTextColor());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TYPE_FOOT comes only from the last position, so every other view type builds a data row.
        if (viewType == TYPE_FOOT) {
            return onCreateFootViewHolder(parent, viewType);
        }
        return onCreateDataViewHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the root layout params from the XML, so the next line
        // sets full width and wrapped height by hand.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_collection_list_item, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CollectionListMainAdapter.ItemViewHolder(view);
    }

    public RecyclerView.ViewHolder onCreateFootViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_foot_progress1, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CollectionListMainAdapter.FootViewHolder(view);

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
            // Registering this empty handler makes the footer clickable, so taps on it are taken
            // with no effect.
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Looks up each child view once, when the row is created, so binding does not repeat the
     * findViewById calls; del is the view that triggers onItemDel.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        SimpleDraweeView bookPic, userPic;
        TextView name, title, time, comm;
        View del;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            bookPic = itemView.findViewById(R.id.user_collection_list_item_book_pic);
            userPic = itemView.findViewById(R.id.user_collection_list_item_user_pic);

            name = itemView.findViewById(R.id.user_collection_list_item_user_name);
            title = itemView.findViewById(R.id.user_collection_list_item_title);
            time = itemView.findViewById(R.id.user_collection_list_item_time);
            comm = itemView.findViewById(R.id.user_collection_list_item_comm);
            del = itemView.findViewById(R.id.del);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }
}
