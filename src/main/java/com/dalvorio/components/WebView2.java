/*
 * Routes every loadUrl and postUrl through adjustUrl. adjustUrl returns once destroyed is set,
 * drops URLs that FileUtils2.shouldSkipUrl flags, and rewrites the rest with S.fillAffilicateUrl
 * before loading. In night mode a translucent black layer is drawn over the page.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.dalvorio.WB.S;
import com.dalvorio.baseapplication.zhou.ZhouBase;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

public class WebView2 extends WebView {
    public boolean destroyed = false;
    public boolean stop = false;

    public WebView2(Context context) {
        super(context);
    }

    public WebView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WebView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void adjustUrl(String url, byte[] postData) {
        if (destroyed) {
            return;
        }
        try {
            if (FileUtils2.shouldSkipUrl(url))
                return;
            url = S.fillAffilicateUrl(url);
            // Calls the super methods directly; calling the overridden ones would re-enter
            // adjustUrl.
            if (postData != null)
                super.postUrl(url, postData);
            else
                super.loadUrl(url);
        } catch (Exception e) {
            // On an exception the error is logged and the load is skipped.
            AppConfig.logError(e);
        }
    }

    @Override
    public void loadUrl(String url) {
        adjustUrl(url, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (AppConfig.nightMode){
            canvas.drawColor(Color.argb(ZhouBase.nightAlfa, 0, 0, 0));
        }
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        adjustUrl(url, postData);
    }
}
