/*
 * Binds a list of MusicBean entries to list rows, turning a tap on a row's picture into a play or
 * pause command and a tap on its star icon into a favorite toggle. Both tap handlers change the
 * shared bean list in place, write through DBReq, then call notifyDataSetChanged so getView
 * repaints every row from the updated beans. Playback state is kept in the SongPlayManager
 * singleton and MainActivity's instance, while the bottom-bar views passed to the constructor are
 * updated directly. setData must be called before the list asks for rows, because getCount reads
 * mBeansList without a null check.
 */
package com.belrivia.yazai.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dq.itopic.bean.MusicBean;
import com.dq.itopic.data.DBReq;
import com.dq.itopic.manager.SongPlayManager;
import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;
import com.belrivia.yazai.activity.MainActivity;
import com.belrivia.yazai.activity.ScanSettingActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MusicDetailListAdapter extends BaseAdapter {

	private static final String TAG = "UCS InfoListAdapter";
	/**
	 * Shared with the tap handlers, which change playState and favorite on its entries; setData
	 * replaces it without refreshing the list.
	 */
	public List<MusicBean> mBeansList;
	private LayoutInflater mInflater;
	private Context mContext;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Bottom-bar views owned by the hosting screen; the picture tap handler sets their text and
	 * icon and makes rel_bootom visible.
	 */
	private RelativeLayout rel_bootom;
	private TextView tv_playname;
	private ImageView iv_play;
	private ProgressBar progressBar;

	public MusicDetailListAdapter(Context context, RelativeLayout rel_bootom, TextView tv_playname, ImageView iv_play,
			ProgressBar progressBar) {
		mInflater = LayoutInflater.from(context);
		this.rel_bootom = rel_bootom;
		this.tv_playname = tv_playname;
		this.iv_play = iv_play;
		this.progressBar = progressBar;
		mContext = context;
	}

	public void setData(List<MusicBean> beans) {
		mBeansList = beans;
	}

	public int getCount() {
		return mBeansList.size();
	}

	public Object getItem(int position) {
		// A position at or past the end returns null instead of throwing, e.g. position 5 on a
		// 5-entry list.
		return position >= getCount() ? null : mBeansList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when the list offers no recycled view; the ViewHolder in the
		// view's tag lets recycled rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_music_develop_info_item_detail, null);
			holder.item_name = (TextView) convertView.findViewById(R.id.music_develop_info_item_detail_name);
			holder.item_desc = (TextView) convertView.findViewById(R.id.music_develop_info_item_detail_desc);
			holder.item_pic = (ImageView) convertView.findViewById(R.id.music_develop_info_item_detail_pic);
			holder.item_storestate =
					(ImageView) convertView.findViewById(R.id.music_develop_info_item_detail_storestate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MusicBean bean = mBeansList.get(position);

		// The literal "N/A" marks a missing name and is shown as an empty label.
		if (!bean.getName().equals("N/A")) {
			holder.item_name.setText(bean.getName());
		} else {
			holder.item_name.setText("");
		}
		holder.item_desc.setText(bean.getDesc());
		// A nonzero picId is a bundled drawable; otherwise ImageLoader fetches the thumbnail from
		// the cloud server's thumbimg path, named by the bean's img.
		if (bean.getPicId() != 0) {
			holder.item_pic.setImageResource(bean.getPicId());
		} else {
			String url = "http://" + UCSApplication.CLOUD_SVR_IP + "/itopic/media/music/thumbimg/" + bean.getImg();
			imageLoader.displayImage(url, holder.item_pic);
		}

		// playState 1 paints the name yellow; any other value uses the normal text color.
		if (bean.getPlayState() == 1) {
			holder.item_name.setTextColor(UCSApplication.instance().getResources().getColor(R.color.yellow));
		} else {
			holder.item_name.setTextColor(UCSApplication.instance().getResources().getColor(R.color.text));
		}

		// Entries with id "0" get no play handler and a hidden favorite icon; every other id later
		// goes through Integer.parseInt, so it must be numeric.
		if (!bean.getId().equals("0")) {
			holder.item_pic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty host mobile number leads to the setup dialog instead of playback.
					if (!UCSApplication.instance().preferenceUtil.getHostMobileNumber().equals("")) {
						if (Beluga.GetToyIp() == 0) {
							Log.d(TAG, "T.B.D set songTgtSwitch");
						}
						int selectToy = UCSApplication.instance().preferenceUtil.getSongTgt();
						for (int i = 0; i < mBeansList.size(); i++) {
							// Entries whose getId() returns the same String object as the tapped
							// bean take the play or pause branch; every other entry is set to
							// playState 0.
							if (mBeansList.get(i).getId() == bean.getId()) {
								// A bean at 0 starts playing; one at 1 is paused.
								if (bean.getPlayState() == 0) {
									tv_playname.setText(bean.getName());
									mBeansList.get(i).setPlayState(1);
									iv_play.setImageResource(R.drawable.btn_white_pause_selector);
									// db
									DBReq.getInstance(UCSApplication.instance()).updateMusicLastvisit(bean.getId(),
											(int) (System.currentTimeMillis() / 1000));
									// play
									Log.d(TAG, "adapter play song " + bean.getId());
									String newSongFile = "http://media-store.example/music/"
											+bean.getFile()+ ".mp3";
                                    boolean changedSong = true;
									// changedSong is false when the tapped song's file equals the
									// current one, and MainActivity receives this flag before
									// curSongFile is overwritten.
									if (SongPlayManager.instance().curSongFile.equals(newSongFile)) {
										changedSong = false;
									}
									MainActivity.instance().changedSong = changedSong;
                                    SongPlayManager.instance().curSongFile = newSongFile;

									// A song target of 2 sends volume then play commands through
									// Beluga; any other value lets MainActivity play the song.
									if (selectToy == 2) {
										// control toy
                                            Beluga.SetSong(UCSApplication.SONG_CMD_VOLUME, 0, 0, 0, 0, UCSApplication.instance().preferenceUtil.getSpkVolume(), "N/A");
                                        // The mode and phases follow this song's own subtype.
                                        if (bean.getSubtype().equals("GROWTH")) {
                                            // The GROWTH branch passes 0 as the fourth argument
                                            // and copies the bean's four phase strings; other
                                            // subtypes pass 1 and reset the phases to "N/A".
                                            SongPlayManager.instance().genRand();
                                            Beluga.SetSong(UCSApplication.SONG_CMD_PLAY, Integer.parseInt(bean.getId()), 0, 0, 0, 0, "N/A");
                                            SongPlayManager.instance().phaseOne = bean.getPhaseOne();
                                            SongPlayManager.instance().phaseTwo = bean.getPhaseTwo();
                                            SongPlayManager.instance().phaseThree = bean.getPhaseThree();
                                            SongPlayManager.instance().phaseFour = bean.getPhaseFour();
                                        } else {
                                            SongPlayManager.instance().genRand();
                                            Beluga.SetSong(UCSApplication.SONG_CMD_PLAY, Integer.parseInt(bean.getId()), 0, 1, 0, 0, "N/A");
                                            SongPlayManager.instance().phaseOne   = "N/A";
                                            SongPlayManager.instance().phaseTwo   = "N/A";
                                            SongPlayManager.instance().phaseThree = "N/A";
                                            SongPlayManager.instance().phaseFour  = "N/A";
                                        }
										SongPlayManager.instance().pauseSongFile = "N/A";
										MainActivity.instance().toPauseSong();
									} else {
										// control phone
										MainActivity.instance().toPlaySong();
									}
									// Set after both branches, so the manager holds the id, state
									// 1 and subtype of the song just started.
									SongPlayManager.instance().songId = Integer.parseInt(bean.getId());
									SongPlayManager.instance().playState = 1;
									SongPlayManager.instance().subtype = bean.getSubtype();

								} else {
									mBeansList.get(i).setPlayState(0);
									iv_play.setImageResource(R.drawable.btn_play_selector);
									Log.d(TAG, "adapter pause song " + bean.getId());
									// The target 2 path sends a pause command; otherwise
									// MainActivity pauses and curSongFile is remembered as
									// pauseSongFile.
									if (selectToy == 2) {
										Beluga.SetSong(UCSApplication.SONG_CMD_PAUSE, Integer.parseInt(bean.getId()), 0, 0, 0, 0, "N/A");
									} else {
										MainActivity.instance().toPauseSong();
										SongPlayManager.instance().pauseSongFile = SongPlayManager.instance().curSongFile;
									}
									SongPlayManager.instance().playState = 0;
								}
							} else {
								mBeansList.get(i).setPlayState(0);
							}
						}
						// Repainting every row lets the yellow highlight follow the new play
						// states.
						rel_bootom.setVisibility(View.VISIBLE);
						notifyDataSetChanged();
					} else {
						//pop setting dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						// The dialog's single button opens ScanSettingActivity from MainActivity's
						// instance, and a touch outside dismisses it.
						builder.setTitle("请先绑定家庭的芽儿听听").setNegativeButton(
								mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Intent i = new Intent(mContext, ScanSettingActivity.class);
										MainActivity.instance().startActivity(i);
									}
								});
						Dialog alert = builder.create();
						alert.setCanceledOnTouchOutside(true);
						alert.show();
					}
				}
			});
		} else {
			// A recycled view must not keep the tap handler of the song it showed before.
			holder.item_pic.setOnClickListener(null);
		}


		// A favorite of 0 shows the empty icon; any other value shows the filled one.
		if (bean.getFavorite() == 0) {
			holder.item_storestate.setImageResource(R.drawable.no_collection);
		} else {
			holder.item_storestate.setImageResource(R.drawable.collection);
		}
		if (!bean.getId().equals("0")) {
			holder.item_storestate.setVisibility(View.VISIBLE);
			holder.item_storestate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped bean's favorite flips first, then each matching entry gets the
					// new value stored with the current time in seconds.
					int favorite = 0;
					if (bean.getFavorite() == 0) {
						bean.setFavorite(1);
						favorite = 1;
					} else {
						bean.setFavorite(0);
						favorite = 0;
					}
					for (int i = 0; i < mBeansList.size(); i++) {
						if (mBeansList.get(i).getId() == bean.getId()) {
							mBeansList.get(i).setFavorite(favorite);
							DBReq.getInstance(UCSApplication.instance()).updateMusicFavorite(bean.getId(), favorite,
									(int) (System.currentTimeMillis() / 1000));
						}
					}
					notifyDataSetChanged();
				}
			});
		} else {
			// INVISIBLE keeps the icon's space, so rows for id "0" keep the same layout.
			holder.item_storestate.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Cached child views for one row, stored as the row view's tag.
	 */
	class ViewHolder {
		public TextView item_name;
		public TextView item_desc;
		public ImageView item_pic;
		public ImageView item_storestate;
	}

}
