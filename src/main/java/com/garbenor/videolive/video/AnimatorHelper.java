/*
 * Plays a 260 ms pop-in on a view: an AnimationSet sharing one linear interpolator runs a scale
 * from 0 to 1 together with a fade from fully transparent to 0.96 alpha.
 */
package com.garbenor.videolive.video;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

public class AnimatorHelper {

	private static final int ANIMAL_DURATION = 260;
	
	// 尺寸动画-开始和结束比例
	private static final float ANIMAL_SCAL_START = 0.0F;
	private static final float ANIMAL_SCAL_END = 1.0F;

	// 透明度动画-开始和结束比例
	private static final float ANIMAL_ALPHA_START = 0.0F;
	private static final float ANIMAL_ALPHA_END = 0.96F;

	// 显示
	public static void scaleShowView(final View view, final int centerX,
			final int centerY) {
		// The scale pivots on (centerX, centerY), so the view grows outward from that point.
		AnimationSet set = new AnimationSet(true);

		Interpolator linearInterpolato = new LinearInterpolator();
		set.setInterpolator(linearInterpolato);
		int duration = ANIMAL_DURATION;
		final ScaleAnimation mTRAnimalYScrnDisp = new ScaleAnimation(
				ANIMAL_SCAL_START, ANIMAL_SCAL_END, ANIMAL_SCAL_START,
				ANIMAL_SCAL_END, centerX, centerY);
		mTRAnimalYScrnDisp.setDuration(duration);

		AlphaAnimation aa = new AlphaAnimation(ANIMAL_ALPHA_START,
				ANIMAL_ALPHA_END);
		aa.setDuration(duration);
		set.addAnimation(aa);
		set.addAnimation(mTRAnimalYScrnDisp);
		view.startAnimation(set);
	}

	public static void scaleShowView(View v,View from) {
		int[] location = new int[2];
		from.getLocationOnScreen(location);
		// Pivot is from's horizontal centre and one fifth down its height, in screen coordinates;
		// e.g. from at (100, 400), 200 wide and 52 high, gives (200, 410) since 52*1/5 is 10 in
		// integer math.
		scaleShowView(v, location[0]+from.getWidth()/2, location[1]+from.getHeight()*1/5);
	}
}
