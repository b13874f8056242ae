// Stand-in for the tag cloud library's adapter (com.moxun:tagcloudlib, not served): the views of a TagCloudView and how popular each tag is.
package com.moxun.tagcloudlib.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class TagsAdapter {
    private TagCloudView cloud;

    public abstract int getCount();

    public abstract View getView(Context context, int position, ViewGroup parent);

    public abstract Object getItem(int position);

    /** 0 (least) and up; a more popular tag is drawn more strongly. */
    public abstract int getPopularity(int position);

    public abstract void onThemeColorChanged(View view, int themeColor, float alpha);

    void attach(TagCloudView cloud) {
        this.cloud = cloud;
    }

    public void notifyDataSetChanged() {
        if (cloud != null) cloud.setAdapter(this);
    }
}
