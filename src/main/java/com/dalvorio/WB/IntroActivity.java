/*
 * Shows the two-page first-run intro and, when Done is pressed, finishes first-time setup and then
 * either launches a social share or closes. Which path Done takes depends on
 * IntroFragment.selected, which the second slide's radio buttons set.
 */
package com.dalvorio.WB;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.DiscussHelper;
import com.github.paolorotolo.appintro.AppIntro2;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

public class IntroActivity extends AppIntro2 {
    public static void start(Activity act, int resultCode){
        AppConfig.log("intro act start");
        // A resultCode of -1 starts the intro without expecting a result; any other value is used
        // as the request code.
        if(resultCode!=-1)
            act.startActivityForResult(new Intent(act,IntroActivity.class),resultCode);
        else
            act.startActivity(new Intent(act,IntroActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setImmersiveMode(true, true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        addSlide(IntroFragment.newInstance(1));
        addSlide(IntroFragment.newInstance(2));

        setScrollDurationFactor(3);
        setDepthAnimation();

        setImageSkipButton(null);
        setBarColor(Color.WHITE);
        setIndicatorColor(0x77666666,0x44666666);

        // The privacy tip is shown on each creation while DiscussHelper.privacyOk is false.
        if(!DiscussHelper.privacyOk){
            Privacy.showPrivacyTip(this);
        }

    }


    @Override
    public void onDonePressed(Fragment currentFragment) {
        // The setting key gets a timestamp only if sharing is enabled and no value is stored yet,
        // and clearing needsSetup makes this block run once. The store site is appended when
        // storeLevel is below 3, more than one site is chosen and the store is not among them.
        if(AppConfig.needsSetup){
            //first setup
            if(!AppConfig.isShareDisabled)
                if(!FileUtils2.hasStoredValue(AppConfig.getSettingKey()))
                    FileUtils2.saveString(AppConfig.getSettingKey(),System.currentTimeMillis()+"");

            AppConfig.needsSetup = false;
            if(DensityUtil.storeLevel<3 && S.inited && S.store!=null) {
                if(S.getSites().size() > 1 && !S.getSites().contains(S.store)) {
                    S.getSites().add(S.store);
                    S.saveSelectedSites();
                }
            }
            if (!S.disableFreeSource)
                S.validateFreeBookSource();
        }

        // With selected 1, the activity finishes only from the share callback; otherwise it
        // finishes at once, showing a reminder toast for choice 2.
        if(!AppConfig.isShareDisabled && IntroFragment.selected==1) {
            AboutAct.doSocialShare(IntroActivity.this,new AboutAct.AfterShare(){
                @Override
                public void OnShared() {
                    finish();
                }
            }, false, 0);
            AppConfig.logEvent("doShare","intro_click","",1);
        } else {
            if(IntroFragment.selected==2)
                FileUtils2.showToast(IntroActivity.this, "碰到喜欢看书的朋友，记得推荐书伴给他们哦", 1);
            finish();
        }

    }

    /**
     * The bottom bar's colour: AppIntro2 of the served version (4.1.0) has no setter for it.
     */
    public void setBarColor(int color) {
        findViewById(R.id.bottom).setBackgroundColor(color);
    }

    @Override
    public void onBackPressed() {
        //忽略返回键
    }
}
