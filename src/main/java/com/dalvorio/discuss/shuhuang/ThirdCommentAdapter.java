/*
 * Lists BookThirdShuPing entries as one-line title rows. A long list is collapsed to three entries
 * plus a "more" row, and can be expanded to all entries plus a collapse row. The constructor
 * removes entries with duplicate post URLs from the passed list itself. Tapping a title opens its
 * post URL, tapping the "more" or collapse row toggles expanded and rebinds, and a long press
 * shows the title in a toast; the position reaches the shared listeners through the name view's
 * tag.
 */
package com.dalvorio.discuss.shuhuang;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.been.seekbook.BookThirdShuPing;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.DiscussHelper;

import java.util.List;

public class ThirdCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<BookThirdShuPing> mData;
    private Context mContext;
    public static final int DEFAULT_ITEMS = 3;
    public boolean expanded;

    public ThirdCommentAdapter(Context mContext, List<BookThirdShuPing> mData) {
        cleanData(mData);

        this.mData = mData;
        this.mContext = mContext;
    }

    //去掉重复
    public void cleanData(List<BookThirdShuPing> datas) {
        // Walks backwards and removes an entry when any earlier entry has the same post URL, so
        // the first occurrence stays, and indices still to be visited stay valid. URLs a, b, a
        // become a, b.
        for (int i = datas.size() - 1; i >= 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (datas.get(i).getPostUrl().equals(datas.get(j).getPostUrl())) {
                    datas.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A collapsed list of up to four entries shows them all; a longer one shows four slots,
        // the fourth being the "more" row. Expanding adds one slot for the collapse row, so 6
        // entries give 7.
        int count = (expanded || mData.size() < DEFAULT_ITEMS + 1) ? mData.size() : DEFAULT_ITEMS + 1;
        count = expanded ? count + 1 : count;
        return count;
    }

    public interface OnItemClickListener {
        public void onItemClick(int pos);
    }

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * The "more" row exists only when collapsed with more than four entries, and it sits at index
     * 3.
     */
    private boolean isClickMore(int pos) {
        return !expanded && mData.size() > DEFAULT_ITEMS + 1 && pos == DEFAULT_ITEMS;
    }

    /**
     * When expanded, the collapse row is the slot right after the last entry.
     */
    private boolean isClickLess(int pos) {
        return expanded && pos == mData.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        // The tag carries the bound position to the shared onClick and onLongTap listeners.
        viewHolder.name.setTag(position);
        if (isClickMore(position)) {
            viewHolder.name.setText(Html.fromHtml("·  <font color=\"#888888\">查看更多...</font>"));
        } else if (isClickLess(position)) {
            viewHolder.name.setText(Html.fromHtml("·  <font color=\"#888888\">收起列表</font>"));
        } else {
            viewHolder.name.setText(Html.fromHtml("· " + mData.get(position).getTitle() + " <font color=\"#888888\">(" + mData.get(position).getSource() + ")</font>"));
        }

        // The row's own click reports the position to the caller, while the name view's listeners
        // handle expanding, collapsing and opening.
        if (null != mListener) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemClick(position);
                }
            });
        }
        viewHolder.name.setOnClickListener(onClick);
        viewHolder.name.setOnLongClickListener(onLongTap);
    }

    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            if (isClickMore(pos)) {
                expanded = true;
                notifyDataSetChanged();
            } else if (isClickLess(pos)) {
                expanded = false;
                notifyDataSetChanged();
            } else
                DiscussHelper.openWebUrl(mContext, mData.get(pos).getPostUrl(), mData.get(pos).getTitle());
        }
    };

    View.OnLongClickListener onLongTap = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            int pos = (Integer) v.getTag();
            // The "more" and collapse rows have no title of their own to show.
            if (!isClickMore(pos) && !isClickLess(pos)) {
                DensityUtil.showToastText(mContext, mData.get(pos).getTitle(), Toast.LENGTH_LONG);
            }
            return true;
        }
    };


    public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.third_comment_main_item, null);
        viewItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        RecyclerView.ViewHolder holder = new ItemViewHolder(viewItem);
        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateDataViewHolder(parent, viewType);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView name;

        public ItemViewHolder(View view) {
            super(view);
            itemView = view;
            name = (TextView) view.findViewById(R.id.book_main_third_comm_title);
        }
    }
}
