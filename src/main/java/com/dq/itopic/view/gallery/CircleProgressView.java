/*
 * Draws a grey full ring, then a blue arc that starts at the top and sweeps clockwise for
 * mProgress percent of 360 degrees, then the percentage and the hint text centred inside. Each
 * setter stores its value and invalidates. Progress is used as given, so values above 100 still
 * draw a full ring and print their own number.
 */
package com.dq.itopic.view.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring for a progress of 0 to 100 with the percentage in the middle and a hint line below it.
 */
public class CircleProgressView extends View {

	private int mProgress = 0;
	private String mTxtHint1 = "";
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public CircleProgressView(Context context) {
		super(context);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	public void setmTxtHint1(String txtHint1) {
		mTxtHint1 = txtHint1;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Default size is a 150 dp square, which is 450 px at density 3.
		int size = (int) (150 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		// The stroke is one twelfth of the shorter side, and the rect is inset by half the stroke
		// so the ring's outer edge touches the bounds. A 120 px view gives a 10 px stroke and a
		// rect from 5 to 115.
		float stroke = size / 12;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		mRect.set(cx - size / 2 + stroke / 2, cy - size / 2 + stroke / 2, cx + size / 2 - stroke / 2, cy + size / 2 - stroke / 2);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(0xFFDDDDDD);
		canvas.drawArc(mRect, 0, 360, false, mPaint);
		mPaint.setColor(0xFF3DA8F5);
		// Angle -90 starts at twelve o'clock; 25 percent sweeps 90 degrees.
		canvas.drawArc(mRect, -90, 360 * mProgress / 100f, false, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(0xFF333333);
		mPaint.setTextSize(size / 5);
		// The text baseline sits on the centre, so the percentage is drawn above it and the hint
		// one sixth of the size lower.
		canvas.drawText(mProgress + "%", cx, cy, mPaint);
		mPaint.setColor(0xFF888888);
		mPaint.setTextSize(size / 10);
		canvas.drawText(mTxtHint1, cx, cy + size / 6, mPaint);
	}
}
