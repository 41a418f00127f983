/*
 * Feeds a list view with MusicDevelopBean rows, filling each with a count, the description shown
 * in two places, and a category chosen from the bean's type. setData hands over the list that the
 * other methods read. getView inflates a row once, caches its child views in a ViewHolder set as
 * the row's tag, and on reuse only rebinds the values.
 */
package com.belrivia.yazai.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrivia.yazai.R;
import com.belrivia.yazai.bean.MusicDevelopBean;

import java.util.List;

public class MusciCoverListAdapter extends BaseAdapter{
	
	private static final String TAG = "UCS Cover";
  
	public List<MusicDevelopBean> mBeansList;
	private LayoutInflater mInflater;
	
	/**
	 * Keeps the given list by reference, and getCount and getView read it directly. It must
	 * therefore be set and non-null before rows are requested.
	 */
	public void setData(List<MusicDevelopBean> list){
		mBeansList = list;
	}
	public MusciCoverListAdapter(Context context){
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mBeansList.size();
	}

	@Override
	public Object getItem(int position) {
		// An index at or beyond the size yields null instead of an exception.
		return position >= getCount() ? null : mBeansList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, so ids are not stable across data changes.
		return position;
	}
	
	
	@SuppressLint("InflateParams") @SuppressWarnings("static-access")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_music_develop_item, null);
			holder.item_name = (TextView)convertView.findViewById(R.id.music_develop_item_name);
			holder.item_count = (TextView)convertView.findViewById(R.id.music_develop_item_count);
			holder.item_desc = (TextView)convertView.findViewById(R.id.music_develop_item_desc);
			holder.item_ll = (LinearLayout)convertView.findViewById(R.id.music_develop_item_ll);
			holder.item_bg_desc = (TextView)convertView.findViewById(R.id.music_develop_item_bg_desc);
			holder.item_bg_ll = (LinearLayout)convertView.findViewById(R.id.music_develop_item_bg_ll);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		MusicDevelopBean bean = mBeansList.get(position);
		holder.item_count.setText(bean.getCount());
		holder.item_desc.setText(bean.getDesc());
		holder.item_bg_desc.setText(bean.getDesc());
		// Types 1 to 5 each pick one background drawable and one name string; for example, type 3
		// gives the dev background and the music_develop_type3 text. Any other type sets neither,
		// so a recycled row keeps the background and name of the item it last showed.
		if(bean.getType() == 1){
			holder.item_bg_ll.setBackgroundResource(R.drawable.growth);
			holder.item_name.setText(R.string.music_develop_type1);
		} else if(bean.getType() == 2){
			holder.item_bg_ll.setBackgroundResource(R.drawable.daily);
			holder.item_name.setText(R.string.music_develop_type2);
		} else if(bean.getType() == 3){
			holder.item_bg_ll.setBackgroundResource(R.drawable.dev);
			holder.item_name.setText(R.string.music_develop_type3);
		} else if(bean.getType() == 4){
			holder.item_bg_ll.setBackgroundResource(R.drawable.mood);
			holder.item_name.setText(R.string.music_develop_type4);
		} else if(bean.getType() == 5){
			holder.item_bg_ll.setBackgroundResource(R.drawable.diy);
			holder.item_name.setText(R.string.music_develop_type5);
		}
		return convertView;
	}

	class ViewHolder {
		public TextView item_name;
		public TextView item_count;
		public TextView item_desc;
		public TextView item_bg_desc;
		public LinearLayout item_ll;
		public LinearLayout item_bg_ll;
	}

}
