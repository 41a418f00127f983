/*
 * Lists MusicDevelopInfoBean items with a play/pause button on each row and drives a bottom player
 * bar owned by the host screen. Tapping a row's button makes that row the only playing one and
 * writes its name and icon into the bar. It also updates the SongPlayManager singleton's queue,
 * subtype and play state. Each row's own icon is derived from the bean's play state at bind time,
 * so state changes appear only through notifyDataSetChanged.
 */
package com.belrivia.yazai.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dq.itopic.bean.MusicBean;
import com.dq.itopic.data.DBReq;
import com.dq.itopic.manager.SongPlayManager;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;
import com.belrivia.yazai.bean.MusicDevelopInfoBean;

import java.util.ArrayList;
import java.util.List;

public class MusciDevelopInfoListAdapter extends BaseAdapter{
	
	private static final String TAG = "UCS InfoListAdapter";
  
	public List<MusicDevelopInfoBean> mBeansList;
	private LayoutInflater mInflater;
	private TextView tv_playname ;
	private ImageView iv_play ;
	private ProgressBar progressBar;
	private RelativeLayout rel_bootom;
	
	public void setData(List<MusicDevelopInfoBean> list){
		mBeansList = list;
	}
	/**
	 * The four views belong to the host layout. The adapter only writes text, icons and visibility
	 * to them and does not inflate them.
	 */
	public MusciDevelopInfoListAdapter(Context context,RelativeLayout rel_bootom,TextView tv_playname ,
			ImageView iv_play,ProgressBar progressBar){
		mInflater = LayoutInflater.from(context);
		this.rel_bootom = rel_bootom;
		this.tv_playname = tv_playname;
		this.iv_play = iv_play;
		this.progressBar = progressBar;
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
			convertView = mInflater.inflate(R.layout.activity_music_develop_info_item, null);
			holder.item_desc = (TextView)convertView.findViewById(R.id.music_develop_info_item_desc);
			holder.item_play = (ImageView)convertView.findViewById(R.id.music_develop_info_item_play);
			holder.item_ll = (LinearLayout)convertView.findViewById(R.id.music_develop_info_item_ll);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final MusicDevelopInfoBean bean = mBeansList.get(position);
		holder.item_desc.setText(bean.getDesc());
		holder.item_ll.setBackgroundResource(bean.getPicId());
		if(bean.getPlayState() == 0){
			holder.item_play.setImageResource(R.drawable.btn_play_selector);
		} else {
			holder.item_play.setImageResource(R.drawable.btn_pause_selector);
		}
		// The listener captures this row's bean, and rebinding it on every getView keeps a
		// recycled button tied to its current item.
		holder.item_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rows are matched to the tapped bean by description text rather than by index,
				// and every other row is set to 0. For example, tapping row 2 while row 1 plays
				// leaves row 1 at 0, row 2 at 1 and row 3 at 0.
				for(int i = 0 ; i< mBeansList.size();i++){
					if(mBeansList.get(i).getDesc().equals(bean.getDesc())){
						if(bean.getPlayState() == 0){
							tv_playname.setText(bean.getName());
							mBeansList.get(i).setPlayState(1);
							iv_play.setImageResource(R.drawable.btn_white_pause_selector);
							// The shared song queue is rebuilt only when the subtype changes.
							// Replaying the current subtype keeps the existing queue.
							if (!SongPlayManager.instance().subtype.equals(bean.getSubtype())) {
								Log.d(TAG, "change subtype from " + SongPlayManager.instance().subtype + " to " + bean.getSubtype());
								// The queue is emptied before the new songs are added, so it holds
								// only tracks of the new subtype for the user's age phase.
								SongPlayManager.instance().curSongList.clear();
								String phase = UCSApplication.instance().getMyUserBeanManager().getAge();
								ArrayList<MusicBean> musicBeans = DBReq.getInstance(UCSApplication.instance()).getMusicBean(phase, bean.getSubtype(), false, false);
								SongPlayManager.instance().curSongList.addAll(musicBeans);
								SongPlayManager.instance().subtype = bean.getSubtype();
							}
							SongPlayManager.instance().playState = 1;
						} else {
							// Tapping a playing row pauses it and resets both the bottom-bar icon
							// and the manager's play state to 0.
							mBeansList.get(i).setPlayState(0);
							iv_play.setImageResource(R.drawable.btn_play_selector);
							SongPlayManager.instance().playState = 0;
						}
					} else {
						mBeansList.get(i).setPlayState(0);
					}
				}
				// The bar is shown on every tap, including a pause, and then the list redraws so
				// each row's icon matches its new state.
				rel_bootom.setVisibility(View.VISIBLE);
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}

	class ViewHolder {
		public TextView item_desc;
		public ImageView item_play;
		public LinearLayout item_ll;
	}

}
