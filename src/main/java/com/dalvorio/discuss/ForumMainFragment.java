/*
 * Hosts the forum's tabbed pager. initView inflates the layout, applies day/night colors, links
 * the tab bar to the pager and registers itself as DiscussHelper.forumInstance. The pager's
 * adapter is built only on the first onVisible call, which restores the last selected page from
 * stored settings. Page selections are saved back to the same setting and kept in lastPage so that
 * refreshCurPage can reload the current page. Every visible call also updates the static visable
 * flag and runs BoardControler.executeBoards.
 */
package com.dalvorio.discuss;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.dalvorio.baseapplication.event.JiFenEvent;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.tablayout.TabLayout;
import com.dalvorio.discuss.main.BoardControler;
import com.dalvorio.discuss.main.ForumPageAdapter;
import com.dalvorio.discuss.tools.LogTools;
import com.dalvorio.discuss.tools.Tools;

import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForumMainFragment extends BaseFragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View base;
    private View signSuccessIv;
    private View signSuccessDelIv;
    public boolean ready;
    private Disposable animation;
    private View signImg;
    private View sign;
    private View splitter;
    private View signSuccessLayout;


    /**
     * Rounds density times dp; at density 3.0, dpToPx(10) gives 30 px.
     */
    private int dpToPx(int dp) {
       return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    private void initDiscussFragments() {
        forumPageAdapter = new ForumPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(forumPageAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Kept for refreshCurPage and stored under the current_discuss key, so the next
                // initDiscussFragments reopens this page.
                lastPage = position;
                Tools.setInformain("current_discuss", position, getContext());
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Falls back to the first page when nothing is stored.
        int layout = Tools.getInformain("current_discuss", 0, getContext());
        viewPager.setCurrentItem(layout);
    }

    /**
     * Null until the first onVisible, which is why refreshCurPage checks it before use.
     */
    ForumPageAdapter forumPageAdapter;
    /**
     * Updated by onPageSelected; the setCurrentItem restore runs after the listener is added, so a
     * restored page other than 0 is recorded here too.
     */
    int lastPage;

    public void refreshCurPage(){
        if(forumPageAdapter != null){
            forumPageAdapter.refreshPage(lastPage);
        }
    }


    public void initData() {

    }

    @Override
    public void dayNightChange(NightBlackModeEvent event) {
        super.dayNightChange(event);
        // Uses the same night/day split as initView, applied again when the mode event arrives.
        splitter.setBackgroundColor(DiscussHelper.night ? 0xFF606060 : 0x44888888);
        base.setBackgroundColor(DiscussHelper.getItemBackColor());
        DiscussHelper.setTabColor(tabLayout);
    }

    @Override
    public ViewGroup initView() {
        ViewGroup v = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.activity_main_fragment, null);
        base = v.findViewById(R.id.base);
        signSuccessIv = v.findViewById(R.id.iv_user_task_sign_success_back);
        signSuccessDelIv = v.findViewById(R.id.iv_user_task_sign_success_del);
        base.setBackgroundColor(DiscussHelper.getItemBackColor());
        tabLayout = (TabLayout) v.findViewById(R.id.main_tablayout);
        splitter = v.findViewById(R.id.splitter);
        splitter.setBackgroundColor(DiscussHelper.night ? 0xFF606060 : 0x44888888);

        DiscussHelper.setTabColor(tabLayout);
        tabLayout.setSelectedTabIndicatorWidth(dpToPx(10));
        tabLayout.setSelectedTabIndicatorHeight(dpToPx(2));
        tabLayout.setNeedSwitchAnimation(true);
        viewPager=(ViewPager) v.findViewById(R.id.main_viewpager);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                LogTools.H("onTabSelected");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                LogTools.H("onTabUnselected");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the current tab passes its position to the adapter.
                int position = tab.getPosition();
                forumPageAdapter.selectPosition(position);
            }
        });

        // Published as a static reference in DiscussHelper.
        DiscussHelper.forumInstance = this;

        initData();
        return v;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void jifenChange(JiFenEvent event) {
        DiscussHelper.updateUserPicAndLevel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Static, so it reflects whichever instance changed visibility last.
     */
    public static boolean visable;

    @Override
    protected void onInvisible() {
        visable = false;
    }

    @Override
    protected void onVisible(Boolean firstVisble) {
        visable = true;
        // Pages are built once, on the first visibility, rather than in initView.
        if(firstVisble) {
        	initDiscussFragments();
        }
        // Runs on every visibility, not just the first.
        BoardControler.executeBoards(getActivity());
    }
}
