/*
 * Draws a square ring centred in the view: a grey full circle as the track, then a coloured arc
 * that starts at twelve o'clock (-90 degrees) and sweeps clockwise for progress times 360 degrees.
 * setProgress stores the value and invalidates, so the next onDraw repaints with it. Unless the
 * parent's measure spec decides otherwise, the view asks for 40dp on each side.
 */
package com.dq.itopic.view.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Volume ring: a grey track with a coloured arc from the top, clockwise, for a progress of 0.0 to 1.0.
 */
public class VolumCircleBar extends View {

	private double progress = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public VolumCircleBar(Context context) {
		super(context);
	}

	public VolumCircleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(double progress) {
		this.progress = progress;
		invalidate();
	}

	public double getProgress() {
		return progress;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		// The stroke is a tenth of the shorter side, and the rect is inset by half of it so the
		// stroke stays inside the bounds; for example, a 40px side gives a 4px stroke on a circle
		// from 2 to 38.
		float stroke = size / 10;
		mRect.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
		mRect.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(0xFFDDDDDD);
		canvas.drawArc(mRect, 0, 360, false, mPaint);
		mPaint.setColor(0xFF3DA8F5);
		canvas.drawArc(mRect, -90, (float) (360 * progress), false, mPaint);
	}
}
