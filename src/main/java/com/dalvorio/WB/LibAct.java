/*
 * Screen for experimental features: a header showing only back and title, entries themed to the
 * current colours, and one click handler that dispatches on view id.
 */
package com.dalvorio.WB;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvorio.seekbooks.ActivityMain;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

public class LibAct extends SwipeBaseHeaderActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Checks are separate ifs rather than else-if; each id matches at most one branch, and a
        // title click does nothing.
        if(v.getId()== R.id.head_back)
            finish();
        if(v.getId()== R.id.head_title)
            ;

        if(v.getId()==R.id.suggestLay) {
            // Suggestions need at least 5 hours of total reading time; below that, only a message
            // is shown.
            if(AppConfig.totalReadTime<FileUtils2.hoursToMillis(5))
                FileUtils2.showMessage(this, AppConfig.localize("您的阅读时间不足5个小时, 无法做出有效推荐, 欢迎攒够阅历后再来."));
            else
                startActivity(new Intent(this, SuggestAct.class));
        }
        if(v.getId()==R.id.webLay) {
            // Does nothing when the main activity has no live instance.
            if(ActivityMain.instance!=null)
                ActivityMain.instance.toggleWebService(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_act);
        ((TextView)findViewById(R.id.head_title)).setText(AppConfig.localize("实验室功能"));
        findViewById(R.id.head_progress).setVisibility(View.GONE);
        findViewById(R.id.head_button1).setVisibility(View.GONE);
        findViewById(R.id.head_menu).setVisibility(View.GONE);

        findViewById(R.id.base).setBackgroundColor(AppConfig.getBackgroundColor());
        ViewGroup box = (ViewGroup)findViewById(R.id.base2);
        // Only ViewGroup children of base2 get the child background; other views keep their own.
        for (int i=0; i<box.getChildCount();i++){
            if(box.getChildAt(i) instanceof ViewGroup)
                box.getChildAt(i).setBackgroundColor(AppConfig.getChildBackgroundColor());
        }
        // Night mode is applied last, over the colours set above.
        if (AppConfig.nightMode)
            AppConfig.applyNightMode(findViewById(R.id.base));

        findViewById(R.id.head_back).setOnClickListener(this);
        findViewById(R.id.head_title).setOnClickListener(this);
        findViewById(R.id.suggestLay).setOnClickListener(this);
        findViewById(R.id.webLay).setOnClickListener(this);
    }
}
