/*
 * Adapter for a list of user tasks that mixes two kinds of rows. Items with a non-empty tag become
 * section header rows showing that tag. All other items become task rows showing name,
 * introduction and points, plus a finished marker. getItemViewType chooses the row kind from the
 * item alone, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it in.
 */
package com.dalvorio.discuss.shuhuang.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.been.seekbook.UserTask;
import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.DiscussHelper;

import java.util.List;

public class UserTasksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_TAG = 0;
    public static final int TYPE_DATA = 1;

    /**
     * The caller's list is kept by reference, so changes to it show only after the caller notifies
     * the adapter.
     */
    private List<UserTask> mData;

    public UserTasksAdapter(List<UserTask> data){
        this.mData = data;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * An item whose tag is non-empty is treated as a section header, whatever its other fields
     * hold.
     */
    @Override
    public int getItemViewType(int position) {
        UserTask bean = mData.get(position);
        if(StringTools.isNotEmpty(bean.getTag())){
            return TYPE_TAG;
        }

        return TYPE_DATA;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // FootViewHolder is the holder created for TYPE_TAG rows, so this branch binds section
        // headers.
        if(holder instanceof FootViewHolder){
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            footViewHolder.text.setText(mData.get(position).getTag());
            footViewHolder.rootView.setBackgroundColor(DiscussHelper.getItemBackColor());
        }else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            UserTask bean = mData.get(position);
            itemViewHolder.name.setText(bean.getTaskName());
            itemViewHolder.intro.setText(bean.getTaskIntro());
            // Points are shown with a leading plus sign, so a task worth 5 reads "+5" followed by
            // the unit text.
            itemViewHolder.jf.setText("+" + bean.getTaskIntegral() + " 积分");

            // The finished marker depends only on AccountData's record for the task's type and
            // count, not on any field of the task itself.
            if(AccountData.hasFinishTask(mData.get(position).getTaskType(),mData.get(position).getTaskNum())){
                itemViewHolder.finishTag.setVisibility(View.VISIBLE);
            }else {
                itemViewHolder.finishTag.setVisibility(View.GONE);
            }

            // The background is set on every bind so rows follow the current day/night colour when
            // they are recycled.
            itemViewHolder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
        }
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the root layout parameters from the XML, so
        // full-width, wrap-height parameters are set here by hand.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_tasks_item, null);
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new ItemViewHolder(view);
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateTagViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_tasks_tag, null);
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new FootViewHolder(view);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == TYPE_TAG){
            return onCreateTagViewHolder(parent, viewType);
        }else {
            return onCreateDataViewHolder(parent, viewType);
        }
    }

    /**
     * Holds a section header row; its single text view shows the item's tag.
     */
    class FootViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView text;
        public FootViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            text = (TextView) itemView.findViewById(R.id.title);

        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView name,intro,jf;
        View itemView,finishTag;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            name = itemView.findViewById(R.id.tv_user_task_title);
            intro = itemView.findViewById(R.id.tv_user_task_intro);
            jf = itemView.findViewById(R.id.tv_user_task_jf);
            finishTag = itemView.findViewById(R.id.tag_finish);
        }

    }

    /**
     * Listener for row taps; it is stored through setOnItemClickListener.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }
}
