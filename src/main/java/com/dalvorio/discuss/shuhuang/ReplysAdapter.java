/*
 * Binds a list of Replys into a RecyclerView of reply rows, with an optional footer row after the
 * data that shows a caller-set title. Each data row shows the commenter, an optional "reply to"
 * target, a level badge, a floor label derived from its position, the like state and a formatted
 * time. Taps, long presses and content expansion are reported to one OnItemClickListener by
 * position. Callers set userId, louzhu, the footer flag and the title through setters, and
 * onBindViewHolder reads them on every bind.
 */
package com.dalvorio.discuss.shuhuang;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.been.seekbook.Replys;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.config.DataConfig;
import com.dalvorio.discuss.editor.ContentShowComm;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.DiscussHelper;

import java.util.List;

public class ReplysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //2个不同的holder的类型
    public static final int TYPE_FOOT = 0;
    public static final int TYPE_DATA = 1;
    private boolean hasFoot = true;
    private List<Replys> mData;
    private Activity context;

    private String bottomTitle;
    private String louzhu;
    private String userId = "";

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Maps a zero-based row position to its floor label: positions 0 and 1 get fixed labels, and
     * every later position shows position plus one, so position 2 becomes "3楼".
     */
    private String exchangeLou(int lou) {
        if (lou == 0)
            return "沙发";
        else if (1 == lou)
            return "地板";
        else
            return (lou + 1) + "楼";
    }

    public ReplysAdapter(Activity context, List<Replys> mData) {
        this.context = context;
        this.mData = mData;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, with no footer either; otherwise the footer adds one row,
        // so 10 replies with hasFoot give 11 rows.
        return null == (mData) ? 0 : (hasFoot ? mData.size() + 1 : mData.size());
    }

    /**
     * Callbacks receive the adapter position the row was bound at; this adapter ignores the
     * boolean returned by onItemDis.
     */
    public interface OnItemClickListener {
        public void onItemClick(int pos);

        public boolean onItemDis(int pos);

        public void onItemInform(int pos);

        public void onItemInformLimit(int pos);

        public void onShowAuthor(int pos);
    }

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // 最后一个item设置为footerView
        if (position == mData.size() && hasFoot) {
            // With hasFoot, the slot right after the last reply, index mData.size(), is the
            // footer; every other position is a data row.
            return TYPE_FOOT;
        } else {
            return TYPE_DATA;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Footer rows only show bottomTitle in the theme colors and get no listeners.
        if (holder instanceof FootViewHolder) {
            FootViewHolder viewHolder = (FootViewHolder) holder;
            viewHolder.text.setVisibility(View.VISIBLE);
            viewHolder.text.setText(bottomTitle);
            viewHolder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            viewHolder.text.setTextColor(DiscussHelper.getItemTextColor());
            return;
        }

        ItemViewHolder viewHolder = (ItemViewHolder) holder;

        // Listeners are attached only when a listener is set at bind time, and each one captures
        // this bind's position. The pic and the name both open the author, a tap on inform and a
        // long press on the row both report onItemInform, and a long press on inform reports
        // onItemInformLimit.
        if (null != mListener) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemClick(position);
                }
            });

            viewHolder.dis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemDis(position);
                }
            });

            viewHolder.inform.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemInform(position);
                }
            });

            viewHolder.inform.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mListener.onItemInformLimit(position);
                    return true;
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mListener.onItemInform(position);
                    return true;
                }
            });

            viewHolder.pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onShowAuthor(position);
                }
            });

            viewHolder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onShowAuthor(position);
                }
            });
        }

        String replyUname = mData.get(position).getReplyUname();
        String html = "<font color='#A58D5E'>" + DiscussHelper.getDisplayUser(mData.get(position).getCommUname()) + "</font>";
        // When there is no reply target, or the target is louzhu, the row shows the commenter's
        // level badge indexed by getUserAchie's grade; otherwise the name line becomes "commenter
        // 回复 target:" and the badge is hidden.
        if (!StringTools.isNotEmpty(replyUname) || replyUname.equals(louzhu)) {  //如果是楼主的回复评论不显示，楼中楼
            viewHolder.lv.setImageResource(DataConfig.levelImgs[mData.get(position).getUserAchie().getGrade()]);
            viewHolder.lv.setVisibility(View.VISIBLE);
        } else {
            html += "<font color='#888888'> 回复 </font><font color='#A58D5E'>" + DiscussHelper.getDisplayUser(replyUname) + ": </font>";
            viewHolder.lv.setVisibility(View.GONE);
        }
        viewHolder.name.setText(Html.fromHtml(html));
        // A tap on the content view triggers the same onItemClick as the row, and its expand
        // callback rebinds every row through notifyDataSetChanged.
        viewHolder.content.setText(context, mData.get(position).getReplyId(), mData.get(position).getCommCont(), true, new ContentShowComm.OnItemClickListener() {

            @Override
            public void onClick() {
                if (null != mListener)
                    mListener.onItemClick(position);//点击后就触发该消息的回复
            }

            @Override
            public void notifyExpand() {
                notifyDataSetChanged();
            }
        });

        // The author tag appears only when commUid and userId are both non-empty and equal, so it
        // stays hidden until setUserId supplies an id.
        if (StringTools.isNotEmpty(mData.get(position).getCommUid()) && StringTools.isNotEmpty(userId) && mData.get(position).getCommUid().equals(userId)) {
            viewHolder.louzhu.setText("楼主");
            viewHolder.louzhu.setVisibility(View.VISIBLE);
        } else {
            viewHolder.louzhu.setVisibility(View.GONE);
        }

        viewHolder.lou.setText(exchangeLou(position));
        String imgUrl = mData.get(position).getCommUicn();
        viewHolder.pic.setImageURI(imgUrl);

        String time = mData.get(position).getCommTime();

        viewHolder.time.setText(StringTools.differTimeGMT(time));
        int count = mData.get(position).getLikeCount();
        // Negative like counts are shown as 0.
        viewHolder.dis.setText((count < 0 ? 0 : count) + "");

        // Both branches set the selection and the color because holders are recycled and would
        // otherwise keep another row's like state.
        if (AccountData.getInstance().hasDis(mData.get(position).getReplyId())) {
            viewHolder.dis.setSelected(true);
            viewHolder.dis.setTextColor(0xfff55a5d);
        } else {
            viewHolder.dis.setSelected(false);
            viewHolder.dis.setTextColor(0xffA58D5E);
        }

        viewHolder.content.content.setTextIsSelectable(true);

        viewHolder.reply.setText("回复");
        viewHolder.reply.setBackground(null);
        viewHolder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
        // Only the last data row gets 20dp of bottom padding; other rows reset it to 0 for the
        // same recycling reason.
        viewHolder.itemView.setPadding(0, 0, 0, (position == mData.size() - 1 ? DensityUtil.dp2px(20.0F) : 0));
    }

    public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the layout root's params, so full-width, wrap-content
        // params are set here explicitly.
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_main_item, null);
        viewItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        RecyclerView.ViewHolder holder = new ItemViewHolder(viewItem);
        return holder;
    }

    public RecyclerView.ViewHolder onCreateFootViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_foot_progress1, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new FootViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TYPE_FOOT comes only from the footer slot in getItemViewType; every other type builds a
        // reply row.
        if (viewType == TYPE_FOOT) {
            return onCreateFootViewHolder(parent, viewType);
        }
        return onCreateDataViewHolder(parent, viewType);
    }

    /**
     * Caches the child views of one reply row, looked up once per holder.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        SimpleDraweeView pic;
        TextView name, time;
        TextView lou;
        ContentShowComm content;
        RadioButton dis;
        ImageView inform, lv;
        TextView reply, louzhu;

        public ItemViewHolder(View view) {
            super(view);
            itemView = view;
            pic = (SimpleDraweeView) view.findViewById(R.id.shuhuang_main_comm_pic);
            name = (TextView) view.findViewById(R.id.shuhuang_main_comm_auther);
            time = (TextView) view.findViewById(R.id.shuhuang_main_comm_time);
            lou = (TextView) view.findViewById(R.id.shuhuang_main_comm_lou);
            content = view.findViewById(R.id.shuhuang_main_item_comm_content);
            dis = view.findViewById(R.id.shuhuang_main_comm_dis_bt);
            reply = (TextView) view.findViewById(R.id.shuhuang_main_reply_count);
            inform = view.findViewById(R.id.comment_adapter_del);
            louzhu = (TextView) view.findViewById(R.id.comment_main_auther_tag);
            lv = view.findViewById(R.id.comment_main_user_lv);
        }
    }

    class FootViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView text;

        public FootViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.category_foot_item_layout);
            text = (TextView) itemView.findViewById(R.id.category_foot_item_title);
        }
    }

    // 添加脚部item
    public void setFoot(boolean foot) {
        // getItemCount and getItemViewType both read this flag, so it decides whether the extra
        // footer slot exists.
        hasFoot = foot;
    }

    /**
     * Name of the thread's original poster; replies addressed to this name are shown without the
     * "reply to" prefix.
     */
    public void setLouzhu(String louzhu) {
        this.louzhu = louzhu;
    }

    public void setBottomTitle(String bottomTitle) {
        this.bottomTitle = bottomTitle;
    }
}
