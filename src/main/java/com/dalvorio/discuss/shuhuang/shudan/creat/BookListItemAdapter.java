/*
 * Binds a list of BookListInfo rows plus one trailing footer row in a RecyclerView. Each data row
 * shows title, author, cover, tags, word count and update time, and an appraisal text. Appraisals
 * longer than 200 characters are cut short and expand on the first tap. Books on the block list
 * get placeholder text instead. Remove, edit, row and footer taps go to the OnItemRemoveListener
 * registered through setOnItemClickListener. setEdite, setErr and setFinish only change flags, so
 * the caller must notify the adapter for bound rows to redraw.
 */
package com.dalvorio.discuss.shuhuang.shudan.creat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.baseapplication.been.seekbook.BookListInfo;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.baseapplication.tools.StringTools;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;

import java.util.ArrayList;
import java.util.List;

public class BookListItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * TYPE_FOOT is returned only for the extra position equal to mData.size().
     */
    public static final int TYPE_FOOT = 0;
    public static final int TYPE_DATA = 1;
    /**
     * finish is checked before err when the footer is bound, so finish wins if both are set;
     * nothing in this class sets either back to false.
     */
    boolean finish = false;
    boolean err = false;
    /**
     * The list is kept by reference, so changes the caller makes show up after a notify call.
     */
    private List<BookListInfo> mData;
    private OnItemRemoveListener mListener;
    private boolean isEdite;

    public BookListItemAdapter(List<BookListInfo> mData) {
        this.mData = mData;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 books, positions 0–2 are data rows and position 3 is the footer, which matches
        // getItemCount returning size()+1.
        if (position == mData.size()) {
            return TYPE_FOOT;
        }
        return TYPE_DATA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        if (viewType == TYPE_FOOT) {
            return onCreateFootViewHolder(parent, viewType);
        }
        return onCreateDataViewHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, final int viewType) {
        // The view is inflated without a parent, so its layout params are set explicitly to make
        // the row fill the width.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_list_item_book_item, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(v);
    }

    public RecyclerView.ViewHolder onCreateFootViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_foot_progress1, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new FootViewHolder(v);
    }

    /**
     * With words "120000" and a last time set, the result is "字数 120000", two spaces, then the
     * formatted time. If the word count is empty, the time appears with no leading spaces. If both
     * are missing, the result is "".
     */
    public static String createBookMetaText(BookListInfo book){
        StringBuffer sb = new StringBuffer();
        String str=book.getBookWords();
        if (StringTools.isNotEmpty(str))
            sb.append("字数 "+ str);

        str=book.getLastTime();
        if (! DensityUtil.isNull(str)) {
            if (sb.length() > 0) sb.append("  ");
            sb.append(DiscussHelper.getDisplayBookUpdateTime(str));
        }
        return sb.toString();

    }

    /**
     * Holds the info ids of appraisals the user has expanded. It is shared by all rows and entries
     * are never removed.
     */
    List<String> expands= new ArrayList<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FootViewHolder) {
            FootViewHolder holder1 = (FootViewHolder) holder;
            holder1.text.setVisibility(View.VISIBLE);
            // Only the finished footer forwards taps, to onFootClick. The other two states install
            // empty listeners so a recycled footer does nothing.
            if (finish) {
                holder1.text.setText("点评论图标查看评论");
                holder1.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onFootClick();
                    }
                });
            } else if (err) {
                holder1.text.setText("没有数据");
                holder1.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {
                holder1.text.setText("正在加载中...");
                holder1.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        } else {
            ItemViewHolder holder1 = (ItemViewHolder) holder;
            DensityUtil.log(mData.get(position).getBookName());
            holder1.title.setText(mData.get(position).getBookName());
            holder1.author.setText(mData.get(position).getBookAuthor());
            holder1.pic.setImageURI(mData.get(position).getBookIcn());

            //显示标签
            holder1.type.setText(DiscussHelper.getTagsDisplay(mData.get(position).getBookTag()));
            holder1.words.setText(createBookMetaText(mData.get(position)));
            String str=mData.get(position).getBookAppraise();
            // The block check runs after the normal fields are filled. It overwrites title, author
            // and picture, and blanks the appraisal so it binds as empty text.
            if (DensityUtil.bookInBlockList(mData.get(position).getBookName())) {
                holder1.title.setText("书籍已被屏蔽");
                holder1.author.setText("书籍已被屏蔽");
                holder1.pic.setImageURI("");
                str="";
            }
            // A 250-character appraisal shows its first 190 characters plus an HTML "more" suffix.
            // Texts of 191–200 characters stay whole, because 200 is the threshold and 190 the cut
            // length.
            if (str.length()>200){
                String info=str.substring(0,190)+ "...<small><font color='#55A772'> 查看更多</font></small>";
                holder1.recomm.setText(DiscussHelper.toHtml(info));
                ClickUtil.bindSingleClick(holder1.recomm, 200, new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // The first tap shows the full HTML appraisal and records the id. A later
                        // tap on an expanded item calls onItemClick. On rebind the text is
                        // truncated again while the id stays in expands, so a tap then goes
                        // straight to onItemClick.
                        if (!expands.contains(mData.get(position).getInfoId())){
                            ((TextView)v).setText(DiscussHelper.toHtml(mData.get(position).getBookAppraise()));
                            expands.add(mData.get(position).getInfoId());
                            // Relayout lets the row grow to fit the longer text.
                            v.requestLayout();
                        }else {
                            mListener.onItemClick(position);
                        }
                    }
                });
            }else {
                holder1.recomm.setText(DiscussHelper.toHtml(str));
                // A recycled holder may still carry the expand listener from a long appraisal, so
                // it is cleared here.
                holder1.recomm.setOnClickListener(null);
                holder1.recomm.setClickable(false);
            }

            // Click listeners are attached only once a listener is registered. Each one captures
            // the position this row was bound at.
            if (mListener != null) {
                holder1.remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onItemRemove(position);
                    }
                });
                holder1.edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onItemEdit(position);
                    }
                });
                holder1.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on a blocked book's row is ignored.
                        if (!DensityUtil.bookInBlockList(mData.get(position).getBookName()))
                        mListener.onItemClick(position);
                    }
                });
            }
            // Remove visibility follows isEdite. After setEdite, bound rows change only once the
            // adapter is notified.
            if (isEdite) {
                holder1.remove.setVisibility(View.VISIBLE);
            } else {
                holder1.remove.setVisibility(View.GONE);
            }
            // Colors are read from DiscussHelper on every bind, so a day/night switch takes effect
            // after a notify. Footer colors are set only when the holder is created.
            holder1.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            holder1.title.setTextColor(DiscussHelper.getItemTextColor());
            holder1.author.setTextColor(DiscussHelper.getItemSubTextColor());
            holder1.recomm.setTextColor(DiscussHelper.getItemSubTextColor());
            holder1.line.setBackgroundColor(DiscussHelper.getLine2Color());
        }

    }

    @Override
    public int getItemCount() {
        // The +1 is the footer. An empty list still shows one row, the footer alone.
        return mData.size() + 1;
    }

    public void setOnItemClickListener(OnItemRemoveListener listener) {
        mListener = listener;
    }

    public void setEdite(boolean edite) {
        isEdite = edite;
    }

    public void setErr(){
        err = true;
    }

    public void setFinish(){
        finish = true;
    }

    /**
     * Every callback receives the adapter position from when the row was bound.
     */
    public interface OnItemRemoveListener {
        void onItemRemove(int position);
        void onItemEdit(int position);
        void onItemClick(int position);
        void onFootClick();
    }

    class FootViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView text;
        public FootViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.category_foot_item_layout);
            text = (TextView) itemView.findViewById(R.id.category_foot_item_title);
            rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
        }
    }

    /**
     * The itemView field shadows the superclass field but holds the same root view.
     */
    public static class ItemViewHolder extends  RecyclerView.ViewHolder {
        SimpleDraweeView pic;
        TextView title;
        TextView author;
        TextView type;
        TextView edit;
        View remove;
        View line;
        TextView recomm;
        TextView words;
        View itemView;

        public ItemViewHolder(View vh) {
            super(vh);
            this.itemView = vh;
            pic = (SimpleDraweeView)vh.findViewById(R.id.book_list_creat_book_pic);
            title = (TextView) vh.findViewById(R.id.book_list_creat_book_title);
            author = (TextView)vh.findViewById(R.id.book_list_creat_book_author);
            type = (TextView)vh.findViewById(R.id.book_list_creat_book_type);
            remove=vh.findViewById(R.id.book_list_creat_book_remove);
            line=vh.findViewById(R.id.book_list_creat_book_line);
            edit=(TextView) vh.findViewById(R.id.book_list_creat_book_edit);
            recomm=(TextView) vh.findViewById(R.id.book_list_creat_book_recomm);
            words=(TextView) vh.findViewById(R.id.book_list_creat_book_words);
        }
    }
}
