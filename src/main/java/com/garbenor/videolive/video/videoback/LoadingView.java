/*
 * A three-bar loading indicator that pulses each bar by scaling it to the absolute value of a
 * linear animator. The animator runs from -1 to 1 every 1500 ms and repeats without end. init
 * inflates the layout, sets the bar pivots and builds the animator. The visibility and window
 * attach and detach callbacks start or end it. Bar two and bar three use the same value shifted
 * back by 0.25 each and wrapped into the -1..1 range, so the pulse ripples across the bars.
 */
package com.garbenor.videolive.video.videoback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.video.R;

public class LoadingView extends LinearLayout implements ValueAnimator.AnimatorUpdateListener{

    private View bar1;
    private View bar2;
    private View bar3;
    private ValueAnimator animate;
    /**
     * Amount subtracted from the animated value for each following bar. For example, at value 0.9
     * the scales are 0.9, 0.65 and 0.4; at -0.9 bar two gets -1.15+2=0.85.
     */
    private final float threevalue=0.25f;

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public LoadingView(Context context) {
        super(context);
        init();
    }
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Ends the animator for any reported visibility other than VISIBLE, so the repeating
        // animation does not keep driving scale updates while hidden.
        if(visibility==View.VISIBLE){
            if(animate!=null){
                animate.start();
            }
        }else{
            if(animate!=null){
                animate.end();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isStarted check keeps this from restarting an animator that onVisibilityChanged has
        // already started.
        if(animate!=null && getVisibility()==View.VISIBLE && !animate.isStarted()){
            animate.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the infinite animator before detaching, so no updates keep arriving for a view that
        // is off the window.
        if(animate!=null){
            animate.end();
        }
        super.onDetachedFromWindow();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_loading, this);
        bar1=findViewById(R.id.load1);
        bar2=findViewById(R.id.load2);
        bar3=findViewById(R.id.load3);
        // Measures with UNSPECIFIED to get bar one's natural size before any layout pass. That
        // size is the only one read, and all three bars pivot on bar one's centre.
        bar1.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        ViewHelper.setPivotX(bar1, bar1.getMeasuredWidth() / 2);
        ViewHelper.setPivotY(bar1, bar1.getMeasuredHeight() / 2);
        ViewHelper.setPivotX(bar2, bar1.getMeasuredWidth() / 2);
        ViewHelper.setPivotY(bar2, bar1.getMeasuredHeight() / 2);
        ViewHelper.setPivotX(bar3, bar1.getMeasuredWidth() / 2);
        ViewHelper.setPivotY(bar3, bar1.getMeasuredHeight() / 2);
        animate=new ValueAnimator();
        animate.addUpdateListener(this);
        animate.setInterpolator(new LinearInterpolator());
        animate.setDuration(1500);

        animate.setRepeatCount(ValueAnimator.INFINITE);
        // Starting at -1 makes the absolute value fall from 1 to 0 at mid-cycle and rise back to
        // 1, giving one shrink-and-grow per cycle.
        animate.setFloatValues(-1, 1);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value=(Float) animation.getAnimatedValue();
        float newvalue=Math.abs(value);
        ViewHelper.setScaleX(bar1, newvalue);
        ViewHelper.setScaleY(bar1, newvalue);
        // each following bar lags the previous one by a quarter of the cycle
        value-=threevalue;
        // Wraps back into -1..1 by adding the full range of 2, so the lagging bar continues from
        // the other end of the cycle.
        if(value<-1){
            value+=2;
        }
        float scale2=Math.abs(value);
        ViewHelper.setScaleY(bar2, scale2);
        ViewHelper.setScaleX(bar2, scale2);

        value-=threevalue;
        if(value<-1){
            value+=2;
        }
        float scale3=Math.abs(value);
        ViewHelper.setScaleY(bar3, scale3);
        ViewHelper.setScaleX(bar3, scale3);
    }
    
}
