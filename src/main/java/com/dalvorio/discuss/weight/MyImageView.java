/*
 * Adds no behavior to AppCompatImageView and provides only the constructors used from code and
 * from XML inflation.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 帖子内容里的图片（宽度随布局，高度按图片比例由 ContentShowView 设置）
 */
public class MyImageView extends AppCompatImageView {

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
