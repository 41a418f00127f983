// Stand-in for the third-party wheel view (not on Maven Central), written from its caller ToyDurSettingActivity.
package com.wangjie.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker: offset blank rows above and below the items, 2 * offset + 1 rows shown. It snaps to
 * the nearest item when scrolling stops and reports offset + the item's index.
 */
public class WheelView extends ScrollView {

	public static class OnWheelViewListener {
		public void onSelected(int selectedIndex, String item) {
		}
	}

	private final LinearLayout views;
	private final List<String> items = new ArrayList<String>();
	private final int itemHeight;
	private int offset = 1;
	private int selectedIndex = 1;
	private int lastScrollY;
	private OnWheelViewListener listener;

	private final Runnable checkStop = new Runnable() {
		public void run() {
			if (getScrollY() == lastScrollY) {
				snap();
			} else {
				lastScrollY = getScrollY();
				postDelayed(this, 50);
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		itemHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setItems(List<String> list) {
		items.clear();
		for (int i = 0; i < offset; i++)
			items.add("");
		items.addAll(list);
		for (int i = 0; i < offset; i++)
			items.add("");
		views.removeAllViews();
		for (String item : items) {
			TextView tv = new TextView(getContext());
			tv.setText(item);
			tv.setTextSize(18);
			tv.setGravity(Gravity.CENTER);
			views.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
		}
		refreshColors();
		requestLayout();
	}

	public void setSeletion(final int position) {
		selectedIndex = position + offset;
		refreshColors();
		post(new Runnable() {
			public void run() {
				scrollTo(0, position * itemHeight);
			}
		});
		report();
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (2 * offset + 1), MeasureSpec.EXACTLY));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			lastScrollY = getScrollY();
			removeCallbacks(checkStop);
			postDelayed(checkStop, 50);
		}
		return super.onTouchEvent(ev);
	}

	private void snap() {
		int i = Math.round(getScrollY() / (float) itemHeight);
		i = Math.max(0, Math.min(i, items.size() - 2 * offset - 1));
		smoothScrollTo(0, i * itemHeight);
		selectedIndex = i + offset;
		refreshColors();
		report();
	}

	private void refreshColors() {
		for (int i = 0; i < views.getChildCount(); i++) {
			((TextView) views.getChildAt(i)).setTextColor(i == selectedIndex ? 0xFF0288CE : 0xFFBBBBBB);
		}
	}

	private void report() {
		if (listener != null && selectedIndex < items.size()) {
			listener.onSelected(selectedIndex, items.get(selectedIndex));
		}
	}
}
