/*
 * Binds a list of BookSource records to rows that show each source's name as a checkbox, its
 * group, its test progress and message, a discovery button and a more icon. Taps on the discovery
 * button and the more icon go to the OnClickListener given at construction, along with the row
 * position. Checkbox toggles are written straight into the bound BookSource and saved through
 * SourceController. The adapter keeps the caller's list reference, so the caller must notify it
 * after changing that list.
 */
package com.dalvorio.discuss.source.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.source.bean.BookSource;
import com.dalvorio.source.dao.SourceController;

import java.util.List;

public class SourceAdapter extends RecyclerView.Adapter<SourceAdapter.SearchViewHolder> {
    private List<BookSource> data;
    private Context context;
    private String searchKey;
    OnClickListener onClickListener;

    public SourceAdapter(Context context, List<BookSource> data, OnClickListener onClickListener) {
        this.data = data;
        this.context = context;
        this.searchKey = searchKey;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    @Override
    @NonNull
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_source_item, null, false);
        return new SearchViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull final SearchViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        // The discovery button appears only when the source has a discovery URL rule; otherwise
        // GONE removes it from the layout so it takes no space.
        if (StringTools.isNotEmpty(data.get(position).getRuleFindUrl())) {
            viewHolder.bt_discovery.setVisibility(View.VISIBLE);
            viewHolder.bt_discovery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onOpenDiscovery(position);
                }
            });
        }else {
            viewHolder.bt_discovery.setVisibility(View.GONE);
        }
        // The name is wrapped in a font tag and parsed by Html.fromHtml so it renders in gray.
        viewHolder.selected.setText(Html.fromHtml("<font color=\"#888888\">" + data.get(position).getBookSourceName() + "</font>"));
        // An empty group shows nothing, and a group such as "A" shows as "(A)".
        viewHolder.group.setText(DensityUtil.isNull(data.get(position).getBookSourceGroup()) ? "" : "(" + data.get(position).getBookSourceGroup() + ")");
        // testState drives two views: 0 hides both the spinner and the result area, 1 shows both,
        // and any other value such as 2 shows the result message without the spinner.
        viewHolder.progressBar.setVisibility(data.get(position).getTestState() == 1 ? View.VISIBLE : View.GONE);
        viewHolder.result.setText(data.get(position).getTestMsg());
        viewHolder.validLay.setVisibility((data.get(position).getTestState() != 0) ? View.VISIBLE : View.GONE);

        // The new listener is attached before setChecked so that, on a recycled holder, a state
        // change fires this row's listener; the listener left from the previous row would
        // otherwise write this checkbox state into that other row's enable flag.
        viewHolder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle saves the whole BookSource immediately.
                data.get(position).setEnable(isChecked);
                SourceController.getInstance().insertOrReplace(data.get(position));
            }
        });
        viewHolder.selected.setChecked(data.get(position).getEnable());
        viewHolder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onPop(position, viewHolder.more);
            }
        });

        viewHolder.itemView.setBackgroundColor(DiscussHelper.getItemBackColor());
        // The first row gets 16dp top padding and later rows 8dp, with 12dp left, 0 right and 8dp
        // bottom.
        viewHolder.itemView.setPadding(DensityUtil.dp(12.0F), DensityUtil.dp(position == 0 ? 16.0F : 8.0F), 0, DensityUtil.dp(8.0F));
    }


    class SearchViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private ProgressBar progressBar;
        private TextView group;
        private TextView result;
        private View validLay;
        private CheckBox selected;
        ImageView more;
        TextView bt_discovery;

        public SearchViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            validLay = itemView.findViewById(R.id.validLay);
            result = itemView.findViewById(R.id.tv_test_result);
            group = itemView.findViewById(R.id.groupTv);
            selected = itemView.findViewById(R.id.CheckBox);
            bt_discovery = itemView.findViewById(R.id.bt_disovery);
            more = itemView.findViewById(R.id.more);
            progressBar = itemView.findViewById(R.id.progress_check);
        }
    }

    /**
     * Both callbacks receive the adapter position, and onPop also gets the more icon view that was
     * tapped.
     */
    public interface OnClickListener {
        void onPop(int pos, View view);

        void onOpenDiscovery(int pos);
    }
}
