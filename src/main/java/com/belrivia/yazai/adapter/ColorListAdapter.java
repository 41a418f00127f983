/*
 * Shows a list of colour ints given through setData, one swatch per row, and recycles row views
 * through a ViewHolder kept in the view tag.
 */
package com.belrivia.yazai.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrivia.yazai.R;

import java.util.List;

/**
 * Palette rows: each row is a swatch filled with its colour.
 */
public class ColorListAdapter extends BaseAdapter{
	
	public List<Integer> mBeansList;
	private LayoutInflater mInflater;
	
	/**
	 * Stores the caller's list reference. getCount reads it with no null check, so it has to be
	 * set before the list view asks for rows.
	 */
	public void setData(List<Integer> list){
		mBeansList = list;
	}
	public ColorListAdapter(Context context){
		mInflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return mBeansList.size();
	}

	public Object getItem(int position) {
		// Returns null past the end instead of throwing.
		return position >= getCount() ? null : mBeansList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when there is none to recycle; a recycled row carries its
		// holder as the tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_color_item, null);
			holder.item_color = convertView.findViewById(R.id.color_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.item_color.setBackgroundColor(mBeansList.get(position));
		
		return convertView;
	}

	class ViewHolder {
		public View item_color;
	}

}
