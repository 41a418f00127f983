/*
 * Binds MusicDevelopInfoBean items to tiles of a GridView, each showing a name over the bean's
 * picture resource. A pause icon is visible only while the bean's play state is nonzero. Tapping a
 * tile flips that bean's play state and redraws the grid, so the icon follows the state stored in
 * the bean itself.
 */
package com.belrivia.yazai.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrivia.yazai.R;
import com.belrivia.yazai.bean.MusicDevelopInfoBean;

import java.util.List;

public class MusciDevelopInfoDiyListAdapter extends BaseAdapter{
	
  
	public List<MusicDevelopInfoBean> mBeansList;
	private LayoutInflater mInflater;
	
	public void setData(List<MusicDevelopInfoBean> list){
		mBeansList = list;
	}
	public MusciDevelopInfoDiyListAdapter(Context context){
		mInflater = LayoutInflater.from(context);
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
		// The parent is cast to GridView, so this adapter can only back a GridView; any other
		// container throws ClassCastException here.
		GridView grid = (GridView)parent;
		grid.getColumnWidth();
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_music_develop_info_diy_item, null);
			holder.item_name = (TextView)convertView.findViewById(R.id.music_develop_info_item_diy_name);
			holder.item_pause = (ImageView)convertView.findViewById(R.id.music_develop_info_item_diy_pause);
			holder.item_ll = (LinearLayout)convertView.findViewById(R.id.music_develop_info_diy_item_ll);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final MusicDevelopInfoBean bean = mBeansList.get(position);
		holder.item_name.setText(bean.getName());
		holder.item_ll.setBackgroundResource(bean.getPicId());
		if(bean.getPlayState() == 0){
			holder.item_pause.setVisibility(View.INVISIBLE);
		} else {
			holder.item_pause.setVisibility(View.VISIBLE);
		}
		// A new listener is attached on every bind, so a recycled tile toggles the bean now at
		// this position rather than the one it was first inflated for.
		holder.item_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// State 0 becomes 1 and any other value becomes 0. Only the tapped bean changes,
				// so several tiles can be playing at once.
				if(bean.getPlayState() == 0){
					bean.setPlayState(1);
				} else{
					bean.setPlayState(0);
				}
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}

	class ViewHolder {
		public TextView item_name;
		public ImageView item_pause;
		public LinearLayout item_ll;
	}

}
