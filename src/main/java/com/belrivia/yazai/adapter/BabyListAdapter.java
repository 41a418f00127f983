/*
 * Supplies list rows from BabyBean items, each showing a duration text and a progress bar. The
 * bar's primary progress is the bean's normal value and its secondary progress is its cry value.
 * The host calls setData before rows are requested, and getView reuses row views through a
 * ViewHolder stored as the row's tag.
 */
package com.belrivia.yazai.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dq.itopic.bean.BabyBean;
import com.belrivia.yazai.R;

import java.util.List;

public class BabyListAdapter extends BaseAdapter{
	
  
	public List<BabyBean> mBeansList;
	private LayoutInflater mInflater;
	
	/**
	 * Keeps the caller's list by reference and does not refresh the view. getCount dereferences
	 * the list, so it must be non-null before the list view first asks for rows.
	 */
	public void setData(List<BabyBean> list){
		mBeansList = list;
	}
	public BabyListAdapter(Context context){
		mInflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return mBeansList.size();
	}

	
	public Object getItem(int position) {
		// A position at or past the end yields null instead of throwing, but a negative position
		// still reaches List.get.
		return position >= getCount() ? null : mBeansList.get(position);
	}

	
	public long getItemId(int position) {
		return position;
	}
	
	
	@SuppressLint("InflateParams") 
	@SuppressWarnings("static-access")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_comm_item, null);
			holder.item_durtion = (TextView)convertView.findViewById(R.id.test_item_durtion);
			holder.item_progressBar = (ProgressBar)convertView.findViewById(R.id.test_item_progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final BabyBean bean = mBeansList.get(position);
		holder.item_durtion.setText(bean.getDuration());
		holder.item_progressBar.setProgress(bean.getNormal());
		holder.item_progressBar.setSecondaryProgress(bean.getCry());
		
		return convertView;
	}

	class ViewHolder {
		public TextView item_durtion;
		public ProgressBar item_progressBar;
	}

}
