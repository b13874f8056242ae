/*
 * Runs paired spring animations on a view's X and Y scale so that it shrinks, grows or wobbles
 * evenly. Each method builds two SpringAnimations toward the same final scale with the same spring
 * settings and starts them together. Only the X animation has an end listener, so visibility
 * changes and the AfterAnimate callback fire once, when the X spring settles.
 */
package com.dalvorio.discuss.tools;

import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

public class AnimalTools {

    /**
     * Shrinks from scale 1 to size with a stiff spring of damping ratio 1, so it does not
     * overshoot. It then hides the view with GONE and calls afterAnimate if one was given.
     */
    public static void doCollapse(final View view, float size, final AfterAnimate afterAnimate){

        SpringAnimation animationX = new SpringAnimation(view, DynamicAnimation.SCALE_X,size); //设置初始位置和状态
        SpringAnimation animationY = new SpringAnimation(view, DynamicAnimation.SCALE_Y,size); //设置初始位置和状态
        animationX.getSpring().setStiffness(400f);  //控制弹簧属性
        animationX.getSpring().setDampingRatio(1f);
        animationX.setStartValue(1f);

        // The listener ignores the canceled flag, so a cancelled collapse still hides the view and
        // reports done.
        animationX.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                view.setVisibility(View.GONE);
                if (afterAnimate!=null){
                    afterAnimate.onDone();
                }
            }
        });

        animationY.getSpring().setStiffness(400f);  //控制弹簧属性
        animationY.getSpring().setDampingRatio(1f);
        animationY.setStartValue(1f);
        animationX.start();
        animationY.start();
    }

    /**
     * Grows from scale 0 to size with a softer spring whose damping ratio of 0.625 lets it
     * overshoot and settle back.
     */
    public static void doExpand(final View view, final float size, final AfterAnimate afterAnimate) {
        SpringAnimation animationX = new SpringAnimation(view, DynamicAnimation.SCALE_X,size); //设置初始位置和状态
        SpringAnimation animationY = new SpringAnimation(view, DynamicAnimation.SCALE_Y,size); //设置初始位置和状态
        animationX.getSpring().setStiffness(200f);  //控制弹簧属性
        animationX.getSpring().setDampingRatio(0.625f);
        animationX.setStartValue(0);

        animationY.getSpring().setStiffness(200f);  //控制弹簧属性
        animationY.getSpring().setDampingRatio(0.625f);
        animationY.setStartValue(0);

        animationX.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                view.setVisibility(View.VISIBLE);

                if (afterAnimate!=null){
                    afterAnimate.onDone();
                }
            }
        });

        animationX.start();
        animationY.start();
        // Made visible right after the springs start so the growth can be seen; the end listener
        // sets VISIBLE again before it calls afterAnimate.
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Springs from scale 1 to size with damping ratio 0.5, which settles with more bounce than
     * doExpand and has no end callback.
     */
    public static void startJdllyAnimal(View view, float size) {
        SpringAnimation animationX = new SpringAnimation(view, DynamicAnimation.SCALE_X,size); //设置初始位置和状态
        SpringAnimation animationY = new SpringAnimation(view, DynamicAnimation.SCALE_Y,size); //设置初始位置和状态
        animationX.getSpring().setStiffness(200f);  //控制弹簧属性
        animationX.getSpring().setDampingRatio(0.5f);
        animationX.setStartValue(1f);

        animationY.getSpring().setStiffness(200f);  //控制弹簧属性
        animationY.getSpring().setDampingRatio(0.5f);
        animationY.setStartValue(1f);

        animationX.start();
        animationY.start();
    }

    /**
     * Optional callback, run once when the X-scale spring of doCollapse or doExpand ends.
     */
    public interface AfterAnimate{
        void onDone();
    }
}
