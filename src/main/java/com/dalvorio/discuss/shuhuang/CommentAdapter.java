/*
 * Binds a list of comments into RecyclerView rows, with an optional header view before them and an
 * optional footer row after them. An adapter position becomes a comment index by subtracting the
 * header, and every OnItemClickListener callback carries that index. The setters only store values
 * and notify nothing, so the caller must refresh the list after changing them.
 */
package com.dalvorio.discuss.shuhuang;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.been.seekbook.Comments;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.config.DataConfig;
import com.dalvorio.discuss.editor.ContentShowComm;
import com.dalvorio.discuss.tools.StringTools;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 评论列表：可在最前放一个头部（帖子内容），末尾放一行提示。回调里的位置是评论在列表里的序号（不算头部）。
 * 作者本人的评论标“楼主”；可删除时（帖子作者）长按一条评论为删除，否则为举报
 */
public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 2, TYPE_FOOT = 0, TYPE_DATA = 1;
    private final Activity context;
    private final List<Comments> mData;
    private View header;
    /**
     * hasFoot adds one row after the comments, and canDel makes a row's long press delete instead
     * of report.
     */
    private boolean hasFoot, canDel;
    /**
     * userId starts empty, so louzhu stays hidden on every row until setUserId gives a non-empty
     * id.
     */
    private String bottomTitle, userId = "";
    private OnItemClickListener mListener;

    public CommentAdapter(Activity context, List<Comments> data) {
        this.context = context;
        mData = data;
    }

    public void setFoot(boolean hasFoot) {
        this.hasFoot = hasFoot;
    }

    public void setBottomTitle(String bottomTitle) {
        this.bottomTitle = bottomTitle;
    }

    public void setCanDel(boolean canDel) {
        this.canDel = canDel;
    }

    public void setHasHeader(View header) {
        this.header = header;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    private int headerCount() {
        return header == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // Example: a header, 10 comments and a footer give 12 rows, with 0 the header, 1–10 the
        // comments and 11 the footer.
        return headerCount() + (mData == null ? 0 : mData.size()) + (hasFoot ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) return TYPE_HEADER;
        // The footer is the row just past the last comment. Example: with a header and 10
        // comments, position 11 − 1 = 10 equals the size.
        return position - headerCount() == mData.size() ? TYPE_FOOT : TYPE_DATA;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The same header view is handed out for every header holder, so it is first taken off
            // any earlier parent, because a view that has a parent cannot be added again.
            if (header.getParent() != null) ((ViewGroup) header.getParent()).removeView(header);
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(header) {
            };
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == TYPE_FOOT ? R.layout.category_foot_progress1 : R.layout.comment_main_item, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return viewType == TYPE_FOOT ? new FootViewHolder(view) : new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int adapterPosition) {
        // The header is shown as given and is never bound.
        if (getItemViewType(adapterPosition) == TYPE_HEADER) return;
        holder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
        if (holder instanceof FootViewHolder) {
            TextView text = ((FootViewHolder) holder).text;
            // Without a bottomTitle the footer shows the loading text.
            text.setText(bottomTitle == null ? "正在拼命加载...." : bottomTitle);
            text.setTextColor(DiscussHelper.getItemTextColor());
            return;
        }
        // Turns the adapter position into a comment index. Example: adapter position 3 with a
        // header is comment 2, shown as floor 3.
        final int pos = adapterPosition - headerCount();
        ItemViewHolder h = (ItemViewHolder) holder;
        Comments c = mData.get(pos);
        h.name.setText(DiscussHelper.getDisplayUser(c.getUserName()));
        h.pic.setImageURI(c.getUserIcn());
        h.time.setText(StringTools.differTimeGMT(c.getCreateTime()));
        h.lou.setText((pos + 1) + "楼");
        // grade indexes DataConfig.levelImgs directly.
        if (c.getUserAchie() != null) h.lv.setImageResource(DataConfig.levelImgs[c.getUserAchie().getGrade()]);
        h.louzhu.setVisibility(StringTools.isNotEmpty(userId) && userId.equals(c.getUserId()) ? View.VISIBLE : View.GONE);
        h.reply.setText(c.getReplyCount() > 0 ? c.getReplyCount() + "回复" : "回复");
        // A negative count shows as 0.
        int count = Math.max(c.getSameFeelCount(), 0);
        h.dis.setText(String.valueOf(count));
        // The liked state comes from the local account data, not from the comment itself.
        boolean liked = AccountData.getInstance().hasDis(c.getCommId());
        h.dis.setChecked(liked);
        h.dis.setTextColor(liked ? 0xfff55a5d : 0xffA58D5E);
        h.content.setText(context, c.getCommId(), c.getCont(), true, new ContentShowComm.OnItemClickListener() {
            @Override
            public void onClick() {
                if (mListener != null) mListener.onItemClick(pos);
            }

            @Override
            public void notifyExpand() {
                // Expanding a comment's text rebinds every row.
                notifyDataSetChanged();
            }
        });
        // With no listener the row gets no click handlers, and rows bound before
        // setOnItemClickListener gain them only when they bind again.
        if (mListener == null) return;
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pos is fixed at bind time, so rows must rebind after the list changes for
                // callbacks to report current indexes.
                mListener.onItemClick(pos);
            }
        });
        h.reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(pos);
            }
        });
        h.dis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean returned by onItemDis is ignored here.
                mListener.onItemDis(pos);
            }
        });
        h.inform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemInform(pos);
            }
        });
        h.inform.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the report icon goes to onItemInformLimit, while a plain tap
                // goes to onItemInform.
                mListener.onItemInformLimit(pos);
                return true;
            }
        });
        h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Whether this deletes or reports depends on canDel at the moment of the press,
                // not at bind time.
                if (canDel) mListener.onItemDel(pos);
                else mListener.onItemInform(pos);
                return true;
            }
        });
        // One handler serves both the avatar and the name.
        View.OnClickListener author = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShowAuthor(pos);
            }
        };
        h.pic.setOnClickListener(author);
        h.name.setOnClickListener(author);
    }

    static class FootViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        FootViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.category_foot_item_title);
        }
    }

    /**
     * Each inflated row looks up its views once and reuses them on every bind.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView pic;
        final TextView name, time, lou, reply, louzhu;
        final ContentShowComm content;
        final RadioButton dis;
        final ImageView inform, lv;

        ItemViewHolder(View view) {
            super(view);
            pic = view.findViewById(R.id.shuhuang_main_comm_pic);
            name = view.findViewById(R.id.shuhuang_main_comm_auther);
            time = view.findViewById(R.id.shuhuang_main_comm_time);
            lou = view.findViewById(R.id.shuhuang_main_comm_lou);
            content = view.findViewById(R.id.shuhuang_main_item_comm_content);
            dis = view.findViewById(R.id.shuhuang_main_comm_dis_bt);
            reply = view.findViewById(R.id.shuhuang_main_reply_count);
            inform = view.findViewById(R.id.comment_adapter_del);
            louzhu = view.findViewById(R.id.comment_main_auther_tag);
            lv = view.findViewById(R.id.comment_main_user_lv);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);

        void onItemDel(int pos);

        boolean onItemDis(int pos);

        void onItemInform(int pos);

        void onItemInformLimit(int pos);

        void onShowAuthor(int pos);
    }
}
