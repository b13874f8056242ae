/*
 * Binds the review list shared with the fragment to rows, plus an optional footer row after the
 * last review that shows either a loading message or an end-of-list title. The fragment sets
 * hasFoot and noData through setFoot and setNoData and then calls notifyDataSetChanged.
 * getItemCount and getItemViewType read hasFoot to place the footer, and onBindViewHolder reads
 * noData to choose its text. Row taps are forwarded by position to the OnItemClickListener set by
 * the fragment. Colors and the book card background come from DiscussHelper at bind time, so a
 * theme change needs a rebind.
 */
package com.dalvorio.discuss.shuhuang.shuping;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class DuanPingMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * When true, one extra row follows the data; the change only shows after the next notify.
     */
    private boolean hasFoot;
    private String bottomTitle;
    /**
     * View types returned by getItemViewType; the footer type makes onCreateViewHolder build a
     * FootViewHolder.
     */
    public final static int TYPE_FOOT = 0;
    public final static int TYPE_DATA = 1;

    @Override
    public int getItemCount() {
        // Data size plus one when the footer is on: 20 reviews with a footer give 21 rows, and the
        // footer sits at position 20.
        return mData ==null?0:mData.size() + (hasFoot?1:0);

    }


    /**
     * The constructor stores the caller's list itself, so the fragment's changes show up after a
     * notify.
     */
    private List<Discuss> mData;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
        void onItemCommentClick(int position);
    }


    public DuanPingMainAdapter(List<Discuss> users){
        this.mData =users;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer can only be the position just past the last review; every other position is a
        // data row.
        if (position == mData.size() && hasFoot ){

            return TYPE_FOOT;
        }
        return TYPE_DATA;
    }



    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof  FootViewHolder){
            FootViewHolder viewHolder = (FootViewHolder) holder;
            viewHolder.text.setVisibility(View.VISIBLE);
            // While noData is false the footer shows the loading text; once the last page is
            // reached it shows bottomTitle, or empty text when that is unset.
            viewHolder.text.setText(!noData?"正在拼命加载....":(StringTools.isNotEmpty(bottomTitle)?bottomTitle:""));
            viewHolder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            viewHolder.text.setTextColor(DiscussHelper.getItemTextColor());
        }
        else {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.name.setText(DiscussHelper.getDisplayUser(mData.get(position).getUserName()));
            viewHolder.content.setText(DiscussHelper.formatComment (mData.get(position).getTitle().trim()));
            viewHolder.comm_count.setText(mData.get(position).getCommCount() +"");
            viewHolder.tip_count.setText(mData.get(position).getSameFeelCount() +"");
            viewHolder.pic.setImageURI(mData.get(position).getUserIcn());
            viewHolder.time.setText(StringTools.differTimeGMT(mData.get(position).getUpdateTime()));
            viewHolder.book_pic.setImageURI(mData.get(position).getBookIcn());
            viewHolder.book_title.setText(mData.get(position).getBookName());
            // A missing author falls back to a fixed placeholder, and the book type is appended
            // after " | " only when present, giving "author | type".
            String author =  StringTools.isEmpty (mData.get(position).getBookAuthor())?"佚名":mData.get(position).getBookAuthor();
            viewHolder.book_authhor.setText(author+(DensityUtil.isNull(mData.get(position).getBookType())?"":" | "+mData.get(position).getBookType()));
            // The user's grade is used as an index into DataConfig.levelImgs, so it must lie
            // within that array's range.
            viewHolder.lv.setImageResource(DataConfig.levelImgs[mData.get(position).getUserAchie().getGrade()]);

            // Click handlers capture the position at bind time. The whole row goes through
            // ClickUtil.bindSingleClick with 500, while the comment area uses a plain listener.
            // With no listener set, neither handler is attached on this bind.
            if (mListener != null) {
                ClickUtil.bindSingleClick(viewHolder.itemView, 500, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onItemClick(position);
                    }
                });
                viewHolder.commLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onItemCommentClick(position);
                    }
                });
            }



            // Colors are set on every bind so recycled rows follow the current day or night mode.
            viewHolder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            viewHolder.content.setTextColor(DiscussHelper.getItemTextColor());
            viewHolder.comm_count.setTextColor(DiscussHelper.getItemSubTextColor());
            viewHolder.tip_count.setTextColor(DiscussHelper.getItemSubTextColor());
            viewHolder.book_title.setTextColor(DiscussHelper.getItemTextColor());
            viewHolder.book_authhor.setTextColor(DiscussHelper.getItemSubTextColor());

            if (DiscussHelper.night)
                viewHolder.bookLayout.setBackground(viewHolder.bookLayout.getResources().getDrawable(R.mipmap.dialog_full_holo_dark));
            else
                viewHolder.bookLayout.setBackground(viewHolder.bookLayout.getResources().getDrawable(R.mipmap.dialog_full_holo_light));
        }


    }


    public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup viewGroup,int viewType){
        // With no parent given, the root's layout params from XML are not applied, so full width
        // and wrap height are set explicitly below.
        View layout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.duanping_main_item, null);



        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ItemViewHolder holder  = new ItemViewHolder(layout);

        return  holder;
    }


    public RecyclerView.ViewHolder onCreateFootViewHolder(ViewGroup viewGroup,int viewType){
        View  layout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_foot_progress1, null);

        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FootViewHolder footViewHolder = new FootViewHolder(layout);
        return  footViewHolder;
    }


    /**
     * Only stores the flag; the caller must notify for the row count to change.
     */
    public void setFoot(boolean hasFoot) {
        this.hasFoot = hasFoot;
    }

    public void setBottomTitle(String bottomTitle) {
        this.bottomTitle = bottomTitle;
    }

    /**
     * Holds the views of one review row, looked up once in the constructor so binding does no
     * further searches.
     */
    static public class ItemViewHolder extends RecyclerView.ViewHolder{

        SimpleDraweeView pic;
        SimpleDraweeView book_pic;
        TextView name;
        TextView content;
        TextView comm_count;
        TextView tip_count;
        TextView time;
        TextView book_title;
        TextView book_authhor;
        View itemView;
        View bookLayout;
        View commLay;
        ImageView lv;


        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            pic = (SimpleDraweeView) itemView.findViewById(R.id.shuhuang_main_item_user_pic);

            book_pic = itemView.findViewById (R.id.shuping_main_item_book_pic);
            bookLayout = itemView.findViewById (R.id.shuping_main_item_book_layout);
            name = (TextView) itemView.findViewById(R.id.shuhuang_main_item_user_name);
            time = (TextView) itemView.findViewById(R.id.shuhuang_main_item_time);
            content = (TextView) itemView.findViewById(R.id.shuhuang_main_item_user_help);
            book_title = (TextView) itemView.findViewById(R.id.shuping_main_item_book_title);
            book_authhor = (TextView) itemView.findViewById(R.id.shuping_main_item_book_author);
            comm_count =  (TextView) itemView.findViewById(R.id.shuhuang_main_item_comm_count);
            tip_count =  (TextView) itemView.findViewById(R.id.shuhuang_main_item_tip_count);
            commLay = itemView.findViewById(R.id.com_count_layout);
            lv = (ImageView) itemView.findViewById(R.id.shuhuang_main_item_user_lv);
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    class FootViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{


        private View rootView;
        private TextView text;

        public FootViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.category_foot_item_layout);
            text = (TextView) itemView.findViewById(R.id.category_foot_item_title);

            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than the footer gets a review row.
        if (viewType ==TYPE_FOOT)
            return onCreateFootViewHolder(parent,viewType);
        return onCreateDataViewHolder(parent,viewType);
    }


    /**
     * True once a reply had fewer than 10 items; it switches the footer from the loading text to
     * the end-of-list title.
     */
    private boolean noData;

    public void setNoData(boolean noData) {
        this.noData = noData;
    }
}
