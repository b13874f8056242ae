/*
 * Shows a mixed search result list in a RecyclerView, where each SearchResult's type picks one of
 * three row layouts. Type 1 is a book list with up to three covers, type 2 is a community post,
 * and any other type is a single book row. getItemViewType and onBindViewHolder read the same
 * type, so the holder built in onCreateViewHolder always matches the cast made when binding. The
 * query text set through setTitle is highlighted in names and titles, and taps are reported to the
 * registered listener by adapter position.
 */
package com.dalvorio.discuss.search;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.been.seekbook.SearchResult;
import com.dalvorio.baseapplication.tools.StringTools;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.baseapplication.tools.ClickUtil;

import java.io.File;
import java.util.List;

public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is kept as given, so changes to it appear only after a notify call on this
     * adapter.
     */
    private List<SearchResult> mData;
    private OnItemClickListener mListener;
    /**
     * Search text passed to DensityUtil.highlight; it stays null until setTitle is called.
     */
    private String title;

    public BookListAdapter(List<SearchResult> data) {
        this.mData = data;
    }

    /**
     * Builds the secondary line of a book row: the word count first, then the display update time,
     * with two spaces between them only when both exist. For example, words "3000" and no update
     * time give "字数 3000", and neither value gives an empty string.
     */
    public static String createBookMetaText(SearchResult book) {
        StringBuffer sb = new StringBuffer();
        String words=book.getWords();
        if (StringTools.isNotEmpty(words))sb.append("字数 "+words);
        String lastTime=book.getLastTime();
        if (!DensityUtil.isNull(lastTime)) {
            if (sb.length()>0)sb.append("  ");
            sb.append(DiscussHelper.getDisplayBookUpdateTime(lastTime));
        }
        return sb.toString();
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row type is the raw SearchResult type. onCreateViewHolder maps 1 and 2 to their own
        // layouts and every other value to the book row.
        return mData.get(position).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // This is the same type that getItemViewType returns, so the cast below matches the holder
        // created for this position.
        int type=mData.get(position).getType();
        if (type==1) {//书单
            final ShuDanItemViewHolder viewHolder = (ShuDanItemViewHolder) holder;
            viewHolder.title.setText(DensityUtil.highlight(mData.get(position).getBookList().getListName(),title));
            viewHolder.intro.setText(mData.get(position).getBookList().getListIntro());
            viewHolder.author.setText(DiscussHelper.getDisplayUser(mData.get(position).getBookList().getUserName()));
            viewHolder.authorPic.setImageURI(mData.get(position).getBookList().getHeadUrl());
            // The covers shown depend on the image count. With none, all three slots are hidden;
            // with one, only slot 1 shows; with two, slots 2 and 3 show the first and second
            // images; with three or more, all slots show the first three. An empty URL leaves that
            // view's current image as it is.
            String[] imgs=mData.get(position).getBookList().getImgList();
            if (imgs.length==0){
                viewHolder.picLayout1.setVisibility(View.GONE);
                viewHolder.picLayout2.setVisibility(View.GONE);
                viewHolder.picLayout3.setVisibility(View.GONE);
            }else if (imgs.length==1){
                if (com.dalvorio.discuss.tools.StringTools.isNotEmpty(imgs[0]))viewHolder.pic1.setImageURI(imgs[0]);
                viewHolder.picLayout1.setVisibility(View.VISIBLE);
                viewHolder.picLayout2.setVisibility(View.GONE);
                viewHolder.picLayout3.setVisibility(View.GONE);
            }else if (imgs.length==2){
                if (com.dalvorio.discuss.tools.StringTools.isNotEmpty(imgs[0]))viewHolder.pic2.setImageURI(imgs[0]);
                if (com.dalvorio.discuss.tools.StringTools.isNotEmpty(imgs[1]))viewHolder.pic3.setImageURI(imgs[1]);
                viewHolder.picLayout1.setVisibility(View.GONE);
                viewHolder.picLayout2.setVisibility(View.VISIBLE);
                viewHolder.picLayout3.setVisibility(View.VISIBLE);
            }else {
                if (com.dalvorio.discuss.tools.StringTools.isNotEmpty(imgs[0]))viewHolder.pic1.setImageURI(imgs[0]);
                if (com.dalvorio.discuss.tools.StringTools.isNotEmpty(imgs[1]))viewHolder.pic2.setImageURI(imgs[1]);
                if (com.dalvorio.discuss.tools.StringTools.isNotEmpty(imgs[2]))viewHolder.pic3.setImageURI(imgs[2]);
                viewHolder.picLayout1.setVisibility(View.VISIBLE);
                viewHolder.picLayout2.setVisibility(View.VISIBLE);
                viewHolder.picLayout3.setVisibility(View.VISIBLE);
            }

            // The counts are prefixed with an empty string so that setText gets text instead of an
            // int, which TextView would treat as a string resource id.
            viewHolder.time.setText(com.dalvorio.discuss.tools.StringTools.differTimeGMT(mData.get(position).getBookList().getUpdateTime()));
            viewHolder.tip.setText(""+mData.get(position).getBookList().getLikeCount());
            viewHolder.comm.setText(""+mData.get(position).getBookList().getCommCount());

            // A listener is bound only if one was set before binding, and it reports the position
            // captured at bind time.
            if (mListener != null){
                ClickUtil.bindSingleClick(viewHolder.itemView, 500, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onItemClick(position);
                    }
                });
            }
            viewHolder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            viewHolder.title.setTextColor(DiscussHelper.getItemTextColor());
            viewHolder.comm.setTextColor(DiscussHelper.getItemSubTextColor());
            viewHolder.tip.setTextColor(DiscussHelper.getItemSubTextColor());

        } else if (type==2) {//社区
            final SheQuItemViewHolder itemHolder = (SheQuItemViewHolder) holder;
            itemHolder.name.setText(DiscussHelper.getDisplayUser(mData.get(position).getDiscuss().getUserName()));
            itemHolder.content.setText(DensityUtil.highlight(mData.get(position).getDiscuss().getTitle(),title));
            itemHolder.comm_count.setText(""+mData.get(position).getDiscuss().getCommCount());
            itemHolder.tip_count.setText(""+mData.get(position).getDiscuss().getSameFeelCount());
            // The tip-count layout is hidden for community rows, although both counts are still
            // filled in.
            itemHolder.commLayout.setVisibility(View.GONE);
            itemHolder.pic.setImageURI(mData.get(position).getDiscuss().getUserIcn());
            String showTime = com.dalvorio.discuss.tools.StringTools.differTimeGMT(mData.get(position).getDiscuss().getUpdateTime());
            // When differTimeGMT returns the 很久前 text, the row shows no time at all.
            if ("很久前".equals(showTime))showTime="";
            itemHolder.time.setText(showTime);

            if (mListener != null){
                ClickUtil.bindSingleClick(holder.itemView, 500, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onItemClick(position);
                    }
                });
            }

            itemHolder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            itemHolder.name.setTextColor(DiscussHelper.getItemSubTextColor());
            itemHolder.tip_count.setTextColor(DiscussHelper.getItemSubTextColor());
            itemHolder.comm_count.setTextColor(DiscussHelper.getItemSubTextColor());
            itemHolder.content.setTextColor(DiscussHelper.getItemTextColor());
        } else {
            // Handles types 0 and 3 and any unknown type, all of which are built by
            // onCreateHotDataViewHolder.
            final HotItemViewHolder viewHolder = (HotItemViewHolder) holder;
            viewHolder.name.setText(DensityUtil.highlight(mData.get(position).getBookName(), title));
            viewHolder.content.setText(DensityUtil.highlight(mData.get(position).getBookAuthor(), title));
            viewHolder.tag.setText(mData.get(position).getTag());
            viewHolder.words.setText(createBookMetaText(mData.get(position)));//字数+更新时间
            String url=mData.get(position).getBookIcn();
            // A local file path is turned into a file Uri; anything else goes to the view as a URL
            // string.
            if (DensityUtil.isFile(url))viewHolder.pic.setImageURI(Uri.fromFile(new File(url)));
            else viewHolder.pic.setImageURI(url);
            // addInfo is read as a public field of SearchResult and shown as it is.
            viewHolder.hot.setText(mData.get(position).addInfo);

            if (mListener != null){
                // Unlike the other two row kinds, the book row uses a plain click listener instead
                // of ClickUtil.bindSingleClick.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onItemClick(position);
                    }
                });
            }

            viewHolder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            viewHolder.name.setTextColor(DiscussHelper.getItemSubTextColor());
            viewHolder.content.setTextColor(DiscussHelper.getItemTextColor());
            viewHolder.words.setTextColor(DiscussHelper.getItemTextColor());
            viewHolder.tag.setTextColor(DiscussHelper.getItemTextColor());
        }

    }

    public RecyclerView.ViewHolder onCreateHotDataViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the XML root's layout params are dropped. The
        // next line therefore sets full width and wrap-content height explicitly.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_book_list_item, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        return new HotItemViewHolder(v);
    }

    public RecyclerView.ViewHolder onCreateSheQuDataViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shuhuang_main_item, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        return new SheQuItemViewHolder(v);
    }
    public RecyclerView.ViewHolder onCreateShuDanDataViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_list_fragment_item, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        return new ShuDanItemViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 0 and 3 are listed explicitly, but they get the same book row as any unmatched
        // type.
        if (viewType == 0)return onCreateHotDataViewHolder(parent, viewType);

        if (viewType == 2)return onCreateSheQuDataViewHolder(parent, viewType);

        if (viewType == 1)return onCreateShuDanDataViewHolder(parent, viewType);

        if (viewType == 3)return onCreateHotDataViewHolder(parent, viewType);

        return onCreateHotDataViewHolder(parent, viewType);
    }

    /**
     * Holder for the single-book row. The tag view is hidden at creation, and binding sets only
     * its text and color, never its visibility.
     */
    public static class HotItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        SimpleDraweeView pic;
        TextView name, content,hot,words,tag;

        public HotItemViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            pic = (SimpleDraweeView) itemView.findViewById(R.id.search_main_item_book_pic);
            name = (TextView) itemView.findViewById(R.id.search_main_item_book_name);
            content = (TextView) itemView.findViewById(R.id.search_main_item_book_author);
            hot = (TextView) itemView.findViewById(R.id.search_hot);
            words = (TextView) itemView.findViewById(R.id.search_main_item_book_words);
            tag = (TextView) itemView.findViewById(R.id.search_main_item_book_tag);
            tag.setVisibility(View.GONE);
        }
    }


    public static class ShuDanItemViewHolder extends RecyclerView.ViewHolder{
        /**
         * picLayout1 to picLayout3 wrap pic1 to pic3, and onBindViewHolder shows or hides them
         * according to the image count.
         */
        View itemView,picLayout,picLayout1,picLayout2,picLayout3;
        TextView title,intro,author,time,tip,comm;
        SimpleDraweeView authorPic,pic1,pic2,pic3;
        public ShuDanItemViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            picLayout = itemView.findViewById(R.id.book_list_fragment_item_pic_layout);
            picLayout1 = itemView.findViewById(R.id.book_list_fragment_item_pic_1_layout);
            picLayout2 = itemView.findViewById(R.id.book_list_fragment_item_pic_2_layout);
            picLayout3 = itemView.findViewById(R.id.book_list_fragment_item_pic_3_layout);
            authorPic = itemView.findViewById(R.id.book_list_fragment_item_book_author_pic);
            pic1 = itemView.findViewById(R.id.book_list_fragment_item_pic_1);
            pic2 = itemView.findViewById(R.id.book_list_fragment_item_pic_2);
            pic3 = itemView.findViewById(R.id.book_list_fragment_item_pic_3);
            author = itemView.findViewById(R.id.book_list_fragment_item_book_author);
            title = itemView.findViewById(R.id.book_list_fragment_item_title);
            intro = itemView.findViewById(R.id.book_list_fragment_item_rep);
            time = itemView.findViewById(R.id.book_list_fragment_item_time);
            tip = itemView.findViewById(R.id.tip_count);
            comm = itemView.findViewById(R.id.comm_count);
            // The tag area of the shared item layout is always hidden in search results.
            itemView.findViewById(R.id.layout_tags).setVisibility(View.GONE);
        }
    }

    public static class SheQuItemViewHolder extends RecyclerView.ViewHolder{
        View itemView,commLayout;
        SimpleDraweeView pic;
        TextView name,time,content,comm_count,tip_count;

        public SheQuItemViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView=itemView;
            pic=itemView.findViewById(R.id.shuhuang_main_item_user_pic);
            name=itemView.findViewById(R.id.shuhuang_main_item_user_name);
            time=itemView.findViewById(R.id.shuhuang_main_item_time);
            content=itemView.findViewById(R.id.shuhuang_main_item_user_help);
            commLayout = itemView.findViewById(R.id.shuhuang_main_item_tip_count_layout);
            comm_count=itemView.findViewById(R.id.shuhuang_main_item_comm_count);
            tip_count=itemView.findViewById(R.id.shuhuang_main_item_tip_count);
            // As with book-list rows, the tag area of the shared community layout is hidden.
            itemView.findViewById(R.id.layout_tags).setVisibility(View.GONE);
        }
    }

    /**
     * The listener should be set before rows are bound; rows bound earlier get no listener until
     * they are bound again.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * The new text only affects rows bound afterwards, so visible rows need a rebind to update
     * their highlighting.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Receives the adapter position captured when the row was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
