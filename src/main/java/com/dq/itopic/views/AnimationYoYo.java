package com.dq.itopic.views;

import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Small view animations.
 */
public class AnimationYoYo {

	/**
	 * Shakes the view side to side for half a second, e.g. to point at an empty field.
	 */
	public static void shakeView(View view) {
		TranslateAnimation shake = new TranslateAnimation(0, 10 * view.getResources().getDisplayMetrics().density, 0, 0);
		shake.setInterpolator(new CycleInterpolator(5));
		shake.setDuration(500);
		view.startAnimation(shake);
	}
}
