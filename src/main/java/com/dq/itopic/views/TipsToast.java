/*
 * Builds a Toast whose view is the toast_tips layout, inflated with no parent, showing the
 * tips_error image in its icon and the given text in its message. setIcon later swaps the icon on
 * that same view through getView, so it needs a toast made by makeText_2, which sets that view.
 */
package com.dq.itopic.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrivia.yazai.R;

/**
 * Toast on the toast_tips layout: an icon (the error icon unless set) above the message.
 */
public class TipsToast extends Toast {

	public TipsToast(Context context) {
		super(context);
	}

	@SuppressWarnings("deprecation")
	public static TipsToast makeText_2(Context context, CharSequence text, int duration) {
		TipsToast result = new TipsToast(context);
		View v = LayoutInflater.from(context).inflate(R.layout.toast_tips, null);
		((ImageView) v.findViewById(R.id.tips_icon)).setImageResource(R.drawable.tips_error);
		((TextView) v.findViewById(R.id.tips_msg)).setText(text);
		result.setView(v);
		result.setDuration(duration);
		return result;
	}

	@SuppressWarnings("deprecation")
	public void setIcon(int resId) {
		((ImageView) getView().findViewById(R.id.tips_icon)).setImageResource(resId);
	}
}
