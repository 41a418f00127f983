/*
 * Draws a two-state switch entirely in onDraw from mState and flips that state on each completed
 * touch or click. Every touch is consumed, and only ACTION_UP calls performClick, which inverts
 * mState, redraws and notifies the listener. setState changes the state without notifying.
 */
package com.belrivia.yazai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch: a rounded track with a round knob, green with the knob right when on, grey with the
 * knob left when off. Each tap flips it and tells the listener.
 */
public class SwitchButton extends View {

	public interface OnChangeListener {
		void onChange(SwitchButton sb, boolean state);
	}

	private static final int COLOR_ON = 0xFF4CD964;
	private static final int COLOR_OFF = 0xFFCCCCCC;

	private boolean mState = false;
	private OnChangeListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public SwitchButton(Context context) {
		super(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only 1 turns the switch on; any other int turns it off, and the listener is not called.
	 */
	public void setState(int state) {
		mState = state == 1;
		invalidate();
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default size is 50 by 30 dp, so 100 by 60 pixels at density 2, unless the parent's
		// spec fixes or limits it.
		float d = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * d), widthMeasureSpec),
				resolveSize((int) (30 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		mRect.set(0, 0, w, h);
		mPaint.setColor(mState ? COLOR_ON : COLOR_OFF);
		// A corner radius of half the height makes the track's ends fully round.
		canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
		// The knob is two pixels smaller than the track's half-height, which leaves a rim of track
		// colour around it, and its centre sits half a height from the chosen end.
		float r = h / 2 - 2;
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(mState ? w - h / 2 : h / 2, h / 2, r, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		// Returns true for every action so the view keeps the gesture up to ACTION_UP; a touch
		// that is released anywhere still toggles.
		return true;
	}

	@Override
	public boolean performClick() {
		// Calling super keeps click listeners and accessibility events working; the state flips on
		// every call, programmatic ones included.
		super.performClick();
		mState = !mState;
		invalidate();
		if (mListener != null) {
			mListener.onChange(this, mState);
		}
		return true;
	}
}
