package com.dalvorio.discuss.shuhuang;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when the list nears its end. A new load can only start after the item count has
 * grown past the count seen at the last load.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    private int previousTotal = 0; //上一次的总量
    private boolean loading = true;//判断是否还在加载更多数据
    int visibleItemCount, totalItemCount, firstVisibleItem;//非固定值
    private int currentPage = 1; //当前页面的编号
    private LinearLayoutManager mLinearLayoutManager;

    int oldY;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = mLinearLayoutManager.getItemCount();
        firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        if (totalItemCount <= 0) return;

        if (loading) {
            // The loading flag is cleared only when the item count has grown. The scroll delta
            // is stored when it differs from the last stored delta by more than 50.
            if (totalItemCount > previousTotal) {
                //滚动幅度变化超过50时记录
                if (Math.abs(dy - oldY) > 50)
                    oldY = dy;

                loading = false;//说明数据已经加载完毕；
                previousTotal = totalItemCount;//记录数据总量的变化
            }
        }
        // Triggers when five or fewer items remain below the first visible one. Example: with 20
        // items, 8 visible and the first at 7, 12 <= 12, so the next page is requested.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {
            //此时需要刷新
            currentPage++;
            onLoadMore(currentPage);
            loading = true;//当再次拉动的时候,loading变为true.
        }
    }

    //重新设置当前页面的编号
    public void setPage(int p) {
        // Resetting previousTotal to 0 lets the next non-empty count clear the loading flag again.
        currentPage = p;
        previousTotal = 0;
        totalItemCount = 0;
    }

    //提供一个抽象方法，在Activity中监听到这个EndlessRecyclerOnScrollListener
    //并且实现这个方法
    public abstract void onLoadMore(int currentPage);
}
