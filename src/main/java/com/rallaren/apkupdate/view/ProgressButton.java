/*
 * A TextView that also works as a progress bar. setStyle builds three rounded drawables,
 * setProgress switches to the progress background and asks for a redraw, and onDraw paints a fill
 * under the text whose width follows progress. Reaching maxProgress restores the idle background
 * and sets finished, after which setProgress is ignored until resetProgress clears it.
 */
package com.rallaren.apkupdate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

public class ProgressButton extends TextView
{
    /** 圆角角度 */
    public float cornerRadius = 0f;
    /** 边宽 */
    public float strokeWidth = 0f;
    /** 最大进度 */
    public int maxProgress = 100;
    /** 最小进度 */
    public int minProgress = 0;
    /** 当前进度 */
    public int progress;
    /** 待机背景 */
    public GradientDrawable idleBackground;
    /** 进度背景 */
    public GradientDrawable progressBackground;
    /** 进度填充 */
    public GradientDrawable progressFill;
    /** 是否完成 */
    public boolean finished;

    public ProgressButton(Context context)
    {
        super(context);
    }

    /**
     * 重置进度条动画
     */
    public void resetProgress()
    {
        this.finished = false;
        this.progress = minProgress;
    }

    /**
     * 设置进度条样式
     */
    public void setStyle(float strokeWidth, float cornerRadius, int idleColor, int progressBackgroundColor, int progressFillColor)
    {
        // setStyle must run before any draw with progress above minProgress, because onDraw uses
        // progressFill without a null check. It also resets the range to 0..100 and progress to 0.
        progressBackground = new GradientDrawable();
        progressFill = new GradientDrawable();
        idleBackground = new GradientDrawable();

        this.strokeWidth = strokeWidth;
        this.cornerRadius = cornerRadius;
        idleBackground.setColor(idleColor);
        progressBackground.setColor(progressBackgroundColor);
        progressFill.setColor(progressFillColor);
        progress = 0;
        minProgress = 0;
        maxProgress = 100;
        // 设置Radius
        idleBackground.setCornerRadius(cornerRadius);
        progressBackground.setCornerRadius(cornerRadius);
        // The fill is inset by strokeWidth on every side, so its radius shrinks by the same amount
        // to stay concentric with the background's corners.
        progressFill.setCornerRadius((cornerRadius - this.strokeWidth));
        // 设置背景
        setBackground(idleBackground);
        finished = false;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // 如果进度大于最小进度，小于最大进度
        if(progress > minProgress && progress <= maxProgress && !finished)
        {
            // With minProgress 0 this is the filled share of the width: progress 50 of 100 on a
            // 400 px view gives 200. The width is then raised to at least one corner diameter, so
            // radius 10 and width 8 become 20.
            float width = getMeasuredWidth() * (((float)(progress - minProgress) / maxProgress - minProgress));
            // 如果小于圆角值
            if(width < cornerRadius * 2)
            {
                // 设置宽度
                width = cornerRadius * 2;
            }
            // 设置边界
            progressFill.setBounds((int)strokeWidth, (int)strokeWidth, (int)(width - strokeWidth), getMeasuredHeight() - (int)strokeWidth);
            // The fill is drawn before super.onDraw, so the label text ends up on top of it.
            progressFill.draw(canvas);
            // 如果进度等于最大进度
            if(progress == maxProgress)
            {
                // 设置待机背景
                setBackground(idleBackground);
                // 已完成
                finished = true;
            }
        }
        // 调用父类方法
        super.onDraw(canvas);
    }

    /**
     * 进度条动画
     */
    public void setProgress(int progress)
    {
        // 如果没有完成
        if(!finished)
        {
            // 设置当前进度
            this.progress = progress;
            // 设置背景
            setBackground(progressBackground);
            // Triggers onDraw, which paints the new fill width and, at maxProgress, sets finished.
            invalidate();
        }
    }
}
