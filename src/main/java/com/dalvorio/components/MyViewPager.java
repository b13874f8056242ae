/*
 * A ViewPager whose paging can be switched off: while interceptBlocked or touchBlocked is set, it
 * neither intercepts nor handles touches and leaves them to child views. Exceptions from the base
 * intercept logic are logged and treated as no intercept.
 */
package com.dalvorio.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.brirator.aaa.AppConfig;

public class MyViewPager extends ViewPager {
    
    public boolean interceptBlocked, touchBlocked;
    
    public MyViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	try {
    		return !interceptBlocked && !touchBlocked && super.onInterceptTouchEvent(event);
    	} catch (Throwable e) {
    		AppConfig.logError(e);
    		return false;
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return !interceptBlocked && !touchBlocked && super.onTouchEvent(event);
    }
    
    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
