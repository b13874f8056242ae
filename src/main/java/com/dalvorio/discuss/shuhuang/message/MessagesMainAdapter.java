/*
 * Shows a list of user messages in a RecyclerView, with an optional loading footer as the last
 * row. getItemCount adds one row when hasFoot is set, and getItemViewType marks the position just
 * past the last message as the footer. onCreateViewHolder then inflates either the footer layout
 * or the message layout to match. onBindViewHolder fills the footer with the current title, or
 * fills a message row by its action type. The data list, footer flag, footer title and click
 * listener are shared fields read on each bind, so setter changes appear only when rows are bound
 * again.
 */
package com.dalvorio.discuss.shuhuang.message;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.been.account.UserMessage;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.DiscussHelper;

import java.util.List;

public class MessagesMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<UserMessage> mData;
    /**
     * Default footer text, replaced by setFootTitle and read each time the footer is bound.
     */
    private String title = "拼命加载中....";

    /**
     * When true, getItemCount reports one extra row at position mData.size(), which is rendered as
     * the footer.
     */
    private boolean hasFoot;
    private OnItemClickListener mListener;
    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder.
     */
    public static final int TYPE_FOOT = 0;
    public static final int TYPE_DATA = 1;

    public MessagesMainAdapter(List<UserMessage> data) {
        mData = data;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows even when hasFoot is true. For example, 5 messages with a
        // footer give 6 rows: positions 0 to 4 are messages and 5 is the footer.
        return mData == null ? 0 : hasFoot ? mData.size() + 1 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the row one past the last message can be the footer. That position exists only when
        // hasFoot is true, because RecyclerView never asks about positions at or beyond
        // getItemCount.
        if (position == mData.size()) {
            return TYPE_FOOT;
        }
        return TYPE_DATA;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // The holder's class, set by onCreateViewHolder from the view type, decides which branch
        // fills the row.
        if (holder instanceof FootViewHolder) {
            FootViewHolder footholder = (FootViewHolder) holder;
            footholder.text.setText(title);
            footholder.text.setVisibility(View.VISIBLE);
            footholder.rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
            // The click handler is attached only if a listener exists at bind time, so a listener
            // set later takes effect only after this row is bound again.
            if (mListener != null) {
                footholder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onButtomClick();
                    }
                });
            }
        } else {
            ItemViewHolder itemholder = (ItemViewHolder) holder;
            UserMessage userMessage = mData.get(position);

            String actionUserName = userMessage.getActionUserName();

            // Stays empty for data types with no case below, such as 5, so contentFrom then shows
            // no label.
            String tag = "";
            // Maps the message's data type code to a bracketed label that several action types
            // show in contentFrom.
            switch (mData.get(position).getDataType()){ //消息类型(1-综合讨论,2-书荒,3-书单,4-书评,6-书籍)
                case 1:
                    tag = "[综合讨论]";
                    break;
                case 2:
                    tag = "[书荒]";
                    break;
                case 3:
                    tag = "[书单]";
                    break;
                case 4:
                    tag = "[书评]";
                    break;
                case 6:
                    tag = "[书籍]";
                    break;
            }

            // 11-digit numeric names (phone numbers) are masked in the middle
            if (StringTools.isNumber(actionUserName) && actionUserName.length() == 11) {
                // Keeps the first three characters and characters 7 to 10, for example 13812345678
                // becomes 138...5678.
                actionUserName = actionUserName.substring(0, 3) + "..." + actionUserName.substring(7, 11);
            } else {
                // Longer names are cut to six characters plus an ellipsis, for example abcdefgh
                // becomes abcdef...; names of six characters or fewer stay unchanged.
                if (actionUserName.length() > 6) actionUserName = actionUserName.substring(0, 6) + "...";
            }
            itemholder.name.setText(actionUserName);
            itemholder.time.setText(StringTools.differTimeGMT(userMessage.getCreateTime()));
            // Points appear only when positive; zero or a negative value hides the view.
            if(userMessage.getAchiev()>0){
                itemholder.jf.setText("积 分 + " + userMessage.getAchiev());
                itemholder.jf.setVisibility(View.VISIBLE);
            }else{
                itemholder.jf.setVisibility(View.GONE);
            }
            // Holders are recycled, so these views are reset on each bind before the branches
            // below hide what they don't use. Without this, a row reused after type 6 would keep
            // its title and content hidden.
            itemholder.title.setVisibility(View.VISIBLE);
            itemholder.content.setVisibility(View.VISIBLE);
            itemholder.contentFrom.setVisibility(View.VISIBLE);
            itemholder.attenTag.setVisibility(View.GONE);
            // Type 1 shows the divider, hides the title, and puts the formatted data content in
            // the body.
            if(userMessage.getActionType()==1){ //【EVENT】评论  【EVENT】@
                itemholder.dis.setVisibility(View.VISIBLE);
                itemholder.title.setVisibility(View.GONE);
                itemholder.messagePic.setImageURI(userMessage.getActionUserIcn());
                itemholder.content.setText(DiscussHelper.formatComment(userMessage.getDataCont()));
            }else if(userMessage.getActionType()==2){  // 【EVENT】删数据  通知
                itemholder.dis.setVisibility(View.GONE);

                itemholder.title.setText("内容被举报，已下架!");

                itemholder.name.setText("系统通知");
                // Builds a Fresco res URI ending in the bundled logo's resource id, so the image
                // loads from app resources instead of the network.
                itemholder.messagePic.setImageURI("res://xxx/" + (R.mipmap.logo));
                itemholder.content.setText(DiscussHelper.formatComment(userMessage.getDataCont()));
                itemholder.contentFrom.setText(tag);
            }else if(userMessage.getActionType()==3){
                itemholder.title.setText(DiscussHelper.formatComment(userMessage.getActionCont()));
                itemholder.dis.setVisibility(View.GONE);
                itemholder.contentFrom.setText(tag);
                itemholder.messagePic.setImageURI(userMessage.getActionUserIcn());
            }else if(userMessage.getActionType()==4){
                itemholder.title.setText(DiscussHelper.formatComment(userMessage.getActionCont()));
                itemholder.dis.setVisibility(View.GONE);
                itemholder.contentFrom.setText(tag);
                itemholder.messagePic.setImageURI(userMessage.getActionUserIcn());
            }else if(userMessage.getActionType()==5){
                itemholder.title.setText(DiscussHelper.formatComment(userMessage.getActionCont()));
                itemholder.dis.setVisibility(View.GONE);
                itemholder.contentFrom.setText(tag);
                itemholder.messagePic.setImageURI(userMessage.getActionUserIcn());
            }else if(userMessage.getActionType()==6){ //【EVENT】关注  通知
                itemholder.title.setVisibility(View.GONE);
                itemholder.dis.setVisibility(View.GONE);
                itemholder.contentFrom.setVisibility(View.GONE);
                itemholder.content.setVisibility(View.GONE);
                itemholder.attenTag.setVisibility(View.VISIBLE);
                itemholder.messagePic.setImageURI(userMessage.getActionUserIcn());
            }else if(userMessage.getActionType()==7){  //【ACCOUNT】账号锁定
                itemholder.dis.setVisibility(View.GONE);
                itemholder.contentFrom.setVisibility(View.GONE);
                itemholder.content.setVisibility(View.GONE);
                itemholder.name.setText("系统通知");
                itemholder.messagePic.setImageURI("res://xxx/" + (R.mipmap.logo));

                String str = userMessage.getActionCont();
                if (StringTools.isEmpty(str)) {
                    str = "账户被锁定，请联系管理员！";
                }
                itemholder.title.setText(str);
            }else if(userMessage.getActionType()==8) { //更新全部  通知
                itemholder.dis.setVisibility(View.GONE);
                // Uses the raw action user name, not the shortened one, because the name view is
                // replaced with a fixed label just below.
                itemholder.title.setText(userMessage.getActionUserName() + "  发布了新的内容！");

                itemholder.name.setText("动态提醒");
                itemholder.messagePic.setImageURI("res://xxx/" + (R.mipmap.logo));
                itemholder.content.setText(DiscussHelper.formatComment(userMessage.getDataCont()));
                itemholder.contentFrom.setText(tag);
            }else if(userMessage.getActionType()==9){
                itemholder.title.setText(DiscussHelper.formatComment(userMessage.getActionCont()));
                itemholder.dis.setVisibility(View.GONE);
                itemholder.contentFrom.setText(tag);
                itemholder.messagePic.setImageURI(userMessage.getActionUserIcn());
            }else if(userMessage.getActionType()==10) { //更新书单  通知
                itemholder.dis.setVisibility(View.GONE);
                itemholder.title.setText(userMessage.getActionUserName() + "  更新了书单！");

                itemholder.name.setText("动态提醒");
                itemholder.messagePic.setImageURI("res://xxx/" + (R.mipmap.logo));
                itemholder.content.setText(DiscussHelper.formatComment(userMessage.getDataCont()));
                itemholder.contentFrom.setText(tag);
            }else {
                // For any other action type the picture is hidden.
                itemholder.messagePic.setVisibility(View.GONE);
            }
            // Each handler reports the position captured at this bind; onShowAuthor fires from
            // both the picture and the name.
            if (mListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onItemClick(position);
                    }
                });
                itemholder.messagePic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onShowAuthor(position);
                    }
                });
                itemholder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onShowAuthor(position);
                    }
                });
            }
            // Background and title colours come from DiscussHelper on every bind, so a colour
            // change shows on rows as they are bound again.
            holder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
            itemholder.title.setTextColor(DiscussHelper.getItemTextColor());
        }
    }

    public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        // Inflating with no parent discards the root's XML layout params, so full-width,
        // wrap-height params are set explicitly on the next line.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_message_list_item, null);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ItemViewHolder dataholder = new ItemViewHolder(itemView);
        return dataholder;
    }

    public RecyclerView.ViewHolder onCreateFootViewHolder(ViewGroup parent, int viewType) {
        // Same parentless inflation and explicit layout params as the message row, but using the
        // footer layout.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_foot_progress1, null);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FootViewHolder footholder = new FootViewHolder(itemView);
        return footholder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than TYPE_FOOT gets a message row holder.
        if (viewType == TYPE_FOOT) return onCreateFootViewHolder(parent, viewType);
        else return onCreateDataViewHolder(parent, viewType);
    }

    /**
     * Changes only the count and view type logic; it does not notify the RecyclerView itself.
     */
    public void setFoot(boolean isHas) {
        hasFoot = isHas;
    }

    public void setFootTitle(String newTitle) {
        title = newTitle;
    }

    /**
     * Holds the footer's title text and its root view, which gets the background colour and the
     * footer click.
     */
    class FootViewHolder extends RecyclerView.ViewHolder {
        private TextView text;
        private View rootView;

        public FootViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.category_foot_item_layout);
            text = (TextView) view.findViewById(R.id.category_foot_item_title);
        }
    }

    /**
     * Looks up each message row view once by id so binding can reuse it. The itemView field holds
     * the same view passed to the base constructor.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        SimpleDraweeView messagePic;
        TextView name, attenTag, title, time, content, contentFrom, jf;
        View dis;

        public ItemViewHolder(View view) {
            super(view);
            this.itemView = view;
            messagePic = (SimpleDraweeView) itemView.findViewById(R.id.user_message_list_item_book_pic);
            name = (TextView) itemView.findViewById(R.id.user_message_list_item_user_name);
            attenTag= (TextView) itemView.findViewById(R.id.user_message_list_item_tag);
            title = (TextView) itemView.findViewById(R.id.user_message_list_item_title);
            time = (TextView) itemView.findViewById(R.id.user_message_list_item_time);
            content = (TextView) itemView.findViewById(R.id.user_message_list_item_content);
            contentFrom = (TextView) itemView.findViewById(R.id.user_message_list_item_content_from);
            dis = itemView.findViewById(R.id.user_message_list_item_dis);
            jf = (TextView) itemView.findViewById(R.id.tv_jf);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Callbacks for a tap on a message row, a tap on the picture or name of a row, and a tap on
     * the footer.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
        void onShowAuthor(int position);
        void onButtomClick();
    }
}
