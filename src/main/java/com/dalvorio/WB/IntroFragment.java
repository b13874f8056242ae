/*
 * Builds one intro slide from its page number and records the user's share choice in the static
 * selected, which IntroActivity reads when Done is pressed. selected is 0 when the share section
 * is hidden, 1 for the first radio option and 2 for the second. Page 1 shows the HTML asset
 * new.html instead of the choice.
 */
package com.dalvorio.WB;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brirator.aaa.AppConfig;
import com.xueyue.shuban.R;

public class IntroFragment extends Fragment {
    /**
     * Shared by every instance and the activity; each onCreateView may overwrite it, so the last
     * slide built sets the starting value.
     */
    public static int selected = 0;
    /**
     * The page index travels in the arguments bundle so it survives fragment re-creation.
     */
    public static IntroFragment newInstance(int index){
        IntroFragment fragment = new IntroFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("page",index);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setShadow(View v) {
        if (v instanceof TextView) {
            ((TextView) v).setShadowLayer(AppConfig.dp(1), AppConfig.dp(1), AppConfig.dp(1), Color.BLACK);
        } else if (v instanceof ViewGroup) {
            ViewGroup box = (ViewGroup) v;
            for (int i = 0; i < box.getChildCount(); i++) {
                View v2 = box.getChildAt(i);
                setShadow(v2);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        int index = bundle.getInt("page");
        // Index 1 picks the first layout; any other value, including a missing argument read as 0,
        // picks the second.
        View view = inflater.inflate(index==1?R.layout.intro_page1:R.layout.intro_page2,container,false);
        // When the share section is hidden, selected is reset to 0, so Done skips both the share
        // and the toast.
        if (AppConfig.isShareDisabled || AppConfig.isIntroSkipped()) {
            view.findViewById(R.id.sv).setVisibility(View.GONE);
            IntroFragment.selected = 0;
        } else { //分享开启
            TextView tv = (TextView) view.findViewById(R.id.tv);
            if (index == 1) {
                tv.setLineSpacing(0, 1.5f);
                String newS = AppConfig.readAsset("new.html");
                tv.setText(Html.fromHtml(newS));
            } else {
                // Defaults to the first option, but registered users with free-trial days left
                // start on the second; if rb1 is absent from the layout, selected stays 1 and no
                // listeners are set.
                IntroFragment.selected = 1;
                RadioButton rb1 = (RadioButton)view.findViewById(R.id.rb1);
                RadioButton rb2 = (RadioButton)view.findViewById(R.id.rb2);
                if (rb1 != null) {
                    if(AppConfig.isRegistered() && AppConfig.freeTrialDays>0){
                        rb1.setChecked(false); rb2.setChecked(true);
                        IntroFragment.selected = 2;
                    }
                    rb1.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            IntroFragment.selected = 1;
                        }
                    });
                    rb2.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            IntroFragment.selected = 2;
                        }
                    });
                }
            }
        }
        return view;
    }
}
