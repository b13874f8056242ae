/*
 * Adapter over a list the caller shares by reference, with an optional footer row after the last
 * post. getItemCount adds one row when hasFoot is set, and getItemViewType gives TYPE_FOOT only
 * for the position equal to the list size. The footer shows a loading message until noData is set,
 * then shows bottomTitle or empty text. Post rows bind the post's fields and the day/night colors
 * from DiscussHelper, and pass row taps and comment-area taps to the listener by position. The
 * setters only store values, so the caller must notify the adapter for them to show.
 */
package com.dalvorio.discuss.shuhuang.shuping;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.been.Discuss;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.config.DataConfig;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.DiscussHelper;

import java.util.List;

public class ChangPingMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_FOOT = 0;
    public static final int TYPE_DATA = 1;
    /**
     * The same list instance the caller holds, not a copy, so the caller's adds, removes and
     * clears show up after a notify.
     */
    private List<Discuss> mData;
    /**
     * When true, one extra footer row follows the data.
     */
    private boolean hasFoot;
    /**
     * When true, the footer shows the end text instead of the loading message.
     */
    private boolean noData;
    private String bottomTitle;
    private OnItemClickListener mListener;


    public ChangPingMainAdapter(List<Discuss> discussList) {
        mData = discussList;
    }

    public void setNoData(boolean noData) {
        this.noData = noData;
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows; for example, 5 posts with a footer give 6 rows.
        int count = mData == null ? 0 : hasFoot ? mData.size() + 1 : mData.size();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 posts and a footer, position 5 is the footer and positions 0 to 4 are posts.
        if (position == mData.size() && hasFoot)
            return TYPE_FOOT;
        return TYPE_DATA;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Footer text: the loading message while more may come, otherwise bottomTitle, or empty
        // text when bottomTitle is empty.
        if (holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).text.setVisibility(View.VISIBLE);
            ((FootViewHolder) holder).text.setText(noData ? StringTools.isNotEmpty(bottomTitle) ? bottomTitle : "" : "正在拼命加载....");
            ((FootViewHolder) holder).itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            ((FootViewHolder) holder).text.setTextColor(DiscussHelper.getItemTextColor());
        } else {
            ((ItemViewHolder) holder).name.setText(DiscussHelper.getDisplayUser(mData.get(position).getUserName()));
            ((ItemViewHolder) holder).content.setText(mData.get(position).getTitle());
            ((ItemViewHolder) holder).comm_count.setText("" + mData.get(position).getCommCount());
            ((ItemViewHolder) holder).tip_count.setText("" + mData.get(position).getSameFeelCount());
            ((ItemViewHolder) holder).pic.setImageURI(mData.get(position).getUserIcn());
            ((ItemViewHolder) holder).time.setText(StringTools.differTimeGMT(mData.get(position).getUpdateTime()));
            ((ItemViewHolder) holder).book_pic.setImageURI(mData.get(position).getBookIcn());
            ((ItemViewHolder) holder).book_title.setText(mData.get(position).getBookName());
            // Falls back to "佚名" when there is no author, and appends " | " and the book type only
            // when a type is set, giving "author | type".
            String author = StringTools.isEmpty(mData.get(position).getBookAuthor()) ? "佚名" : mData.get(position).getBookAuthor();
            ((ItemViewHolder) holder).book_authhor.setText(author + (DensityUtil.isNull(mData.get(position).getBookType()) ? "" : " | " + mData.get(position).getBookType()));
            ((ItemViewHolder) holder).lv.setImageResource(DataConfig.levelImgs[mData.get(position).getUserAchie().getGrade()]);
            // Click handlers are bound only when a listener is set. They use the position captured
            // at bind time, and the row click goes through ClickUtil.bindSingleClick with 500.
            if (mListener != null) {
                ClickUtil.bindSingleClick(((ItemViewHolder) holder).itemView, 500, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onItemClick(position);
                    }
                });

                ((ItemViewHolder) holder).commLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onItemCommentClick(position);
                    }
                });
            }
            // istop equal to 2 shows the top tag, and below it a contType of 2 shows the splendid
            // tag.
            boolean isTopDiscuss = mData.get(position).getIstop() == 2 ? true : false;
            ((ItemViewHolder) holder).top_tag.setVisibility(isTopDiscuss ? View.VISIBLE : View.GONE);

            ((ItemViewHolder) holder).tag_splendidness.setVisibility(mData.get(position).getContType() == 2 ? View.VISIBLE : View.GONE);
            ((ItemViewHolder) holder).itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            ((ItemViewHolder) holder).content.setTextColor(DiscussHelper.getItemTextColor());
            ((ItemViewHolder) holder).comm_count.setTextColor(DiscussHelper.getItemSubTextColor());
            ((ItemViewHolder) holder).tip_count.setTextColor(DiscussHelper.getItemSubTextColor());
            ((ItemViewHolder) holder).book_title.setTextColor(DiscussHelper.getItemTextColor());
            ((ItemViewHolder) holder).book_authhor.setTextColor(DiscussHelper.getItemSubTextColor());
            // The book block gets the dark or light dialog background to match the night flag.
            if (DiscussHelper.night)
                ((ItemViewHolder) holder).bookLayout.setBackground(((ItemViewHolder) holder).bookLayout.getResources().getDrawable(R.mipmap.dialog_full_holo_dark));
            else
                ((ItemViewHolder) holder).bookLayout.setBackground(((ItemViewHolder) holder).bookLayout.getResources().getDrawable(R.mipmap.dialog_full_holo_light));
        }
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so full-width, wrap-height layout params are set by hand.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.changping_main_item, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new ItemViewHolder(view);
    }

    public RecyclerView.ViewHolder onCreateFootViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_foot_progress1, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new FootViewHolder(view);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // TYPE_FOOT builds the footer holder, and every other type builds a post holder.
        if (viewType == TYPE_FOOT) {
            holder = onCreateFootViewHolder(parent, viewType);
        } else {
            holder = onCreateDataViewHolder(parent, viewType);
        }
        return holder;
    }

    public void setBottomTitle(String bottomTitle) {
        this.bottomTitle = bottomTitle;
    }

    /**
     * Only stores the flag; the row count changes at the next notify.
     */
    public void setFoot(boolean hasFoot) {
        this.hasFoot = hasFoot;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Holds the footer's title text; its root view's clicks come to the onClick method here.
     */
    class FootViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView text;
        private View rootView;

        public FootViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.category_foot_item_layout);
            text = itemView.findViewById(R.id.category_foot_item_title);
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Looks up every view of one post row once, when the holder is created, so binding does not
     * search the layout again.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        SimpleDraweeView pic;
        SimpleDraweeView book_pic;
        View bookLayout;
        TextView name, time, content, book_title, book_authhor;
        TextView comm_count, tip_count;
        ImageView lv, top_tag, tag_splendidness;
        View commLay;

        public ItemViewHolder(View view) {
            super(view);
            itemView = view;
            pic = view.findViewById(R.id.shuhuang_main_item_user_pic);
            book_pic = view.findViewById(R.id.shuping_main_item_book_pic);
            bookLayout = view.findViewById(R.id.shuping_main_item_book_layout);
            name = view.findViewById(R.id.shuhuang_main_item_user_name);
            time = view.findViewById(R.id.shuhuang_main_item_time);
            content = view.findViewById(R.id.shuhuang_main_item_user_help);
            book_title = view.findViewById(R.id.shuping_main_item_book_title);
            book_authhor = view.findViewById(R.id.shuping_main_item_book_author);
            comm_count = view.findViewById(R.id.shuhuang_main_item_comm_count);
            tip_count = view.findViewById(R.id.shuhuang_main_item_tip_count);
            commLay = view.findViewById(R.id.com_count_layout);
            lv = view.findViewById(R.id.shuhuang_main_item_user_lv);
            top_tag = view.findViewById(R.id.ic_tag_top);
            tag_splendidness = view.findViewById(R.id.ic_tag_splendidness);
        }
    }

    /**
     * index is the adapter position of the tapped post row, which is also its index in the shared
     * list.
     */
    public interface OnItemClickListener {
        void onItemClick(int index);

        void onItemCommentClick(int index);
    }
}
