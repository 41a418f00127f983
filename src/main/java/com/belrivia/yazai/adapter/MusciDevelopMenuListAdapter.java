/*
 * Shows a menu list of titles. Checked items get a blue background with white text, and unchecked
 * ones get a white background with the text color. The Context given to the constructor is kept to
 * resolve those colors each time a row is bound.
 */
package com.belrivia.yazai.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrivia.yazai.R;
import com.belrivia.yazai.bean.MusicDevelopMenuItemBean;

import java.util.List;

public class MusciDevelopMenuListAdapter extends BaseAdapter{
	
  
	/**
	 * The list is held by reference from setData and read without a null check, so it must be set
	 * before the list view asks for rows.
	 */
	public List<MusicDevelopMenuItemBean> mBeansList;
	private LayoutInflater mInflater;
	private Context mContext;
	
	public void setData(List<MusicDevelopMenuItemBean> list){
		mBeansList = list;
	}
	public MusciDevelopMenuListAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public int getCount() {
		return mBeansList.size();
	}

	public Object getItem(int position) {
		return position >= getCount() ? null : mBeansList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	
	@SuppressLint("InflateParams") @SuppressWarnings("static-access")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_music_develop_menu_item, null);
			holder.item_title = (TextView)convertView.findViewById(R.id.music_develop_menu_item_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		MusicDevelopMenuItemBean bean = mBeansList.get(position);
		holder.item_title.setText(bean.getTitle());
		// Both branches set the background and text color, so a recycled row never carries over
		// the highlight of the item it showed before.
		if(bean.isChecked()){
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.blue));
			holder.item_title.setTextColor(mContext.getResources().getColor(R.color.white));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			holder.item_title.setTextColor(mContext.getResources().getColor(R.color.text));
		}
		
		return convertView;
	}

	class ViewHolder {
		public TextView item_title;
	}

}
