/*
 * Supplies the forum's six tab pages to a ViewPager, pairing each fragment created in the
 * constructor with the title at the same index in tabTitles. It also forwards refresh and reselect
 * events to those fragments by position.
 */
package com.dalvorio.discuss.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalvorio.discuss.BaseFragment;
import com.dalvorio.discuss.shuhuang.paihang.PaiHangFragment;
import com.dalvorio.discuss.shuhuang.shudan.ZhuTiFragment;
import com.dalvorio.discuss.shuhuang.shuhuan.ShuHuanFragment;
import com.dalvorio.discuss.shuhuang.shuping.ChangPingFragment;
import com.dalvorio.discuss.shuhuang.shuping.DuanPingFragment;
import com.dalvorio.discuss.shuhuang.synthesize.ZongHeFragment;

import java.util.ArrayList;
import java.util.List;

public class ForumPageAdapter extends FragmentPagerAdapter {
    /**
     * The order must match the fragments added in the constructor, because getPageTitle reads this
     * array by position.
     */
    public final String[] tabTitles = new String[]{"御笔封题墨未乾，君恩重许拜金銮", "综合", "书荒", "短评", "长评", "书单"};

    private List<BaseFragment> mFragments = new ArrayList<>();

    public ForumPageAdapter(FragmentManager fm) {
        super(fm);
        // The fragments are created once here, and getItem returns these same instances instead of
        // building new ones.
        mFragments.add(new PaiHangFragment());
        mFragments.add(new ZongHeFragment());
        mFragments.add(new ShuHuanFragment());
        mFragments.add(new DuanPingFragment());
        mFragments.add(new ChangPingFragment());
        mFragments.add(new ZhuTiFragment());
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);

    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    /**
     * Both forwarders throw IndexOutOfBoundsException for a position outside 0 to 5.
     */
    public void refreshPage(int position){
        mFragments.get(position).onRefresh();
    }

    public void selectPosition(int position){
        mFragments.get(position).onReselected();
    }
}
