/*
 * Shows the baby statistics screen: six two-hour slots ending at the current slot, a comment
 * chosen from the total cry count, a call button and a refresh label. updateTodayData builds the
 * slots from records stored through DBReq and fills the shared list that the adapter displays.
 * UpdateBabyAsyncTask downloads new records from the cloud server, stores them through DBReq and
 * then calls updateTodayData again. The same rebuild runs when a "baby.refresh" broadcast arrives.
 * The receiver is registered in onCreate and unregistered in onDestroy, and the call and refresh
 * actions first require a bound host mobile number.
 */
package com.belrivia.yazai.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dq.itopic.activity.BaseActivity;
import com.dq.itopic.bean.BabyBean;
import com.dq.itopic.bean.BabyListResponse;
import com.dq.itopic.data.DBReq;
import com.dq.itopic.tools.HttpUtil;
import com.dq.itopic.tools.JsonParser;
import com.renlavex.ucs.CheckConnectivity;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;
import com.belrivia.yazai.adapter.BabyListAdapter;
import com.belrivia.yazai.view.MyListView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommActivity extends BaseActivity implements OnClickListener {
	private static String TAG = "UCS Comm";
	private Button btn_call;
	private TextView feelLabel;
	private TextView commentLabel;
	private TextView historyLabel;
	private MyListView mListView;
	private BabyListAdapter listAdapter;
	/**
	 * Stays null until the first updateTodayData call, which creates it together with the adapter;
	 * later calls clear and refill the same list so the adapter keeps its reference.
	 */
	private List<BabyBean> list		= null;
	private MessageReceiver mMessageReceiver;
	private UpdateBabyAsyncTask mTask;
	private static boolean todayFlag = true;
	private int tstWaveCnt = 1;
	private int lastUpdateTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comm);
		btn_call 			= (Button) findViewById(R.id.test_btn_call);
		feelLabel 			= (TextView) findViewById(R.id.feelLabel);
		historyLabel 		= (TextView) findViewById(R.id.historyLabel);
		mListView 			= (MyListView) findViewById(R.id.test_listview);
		commentLabel 		= (TextView) findViewById(R.id.comment_tv);
		btn_call.setOnClickListener(this);
		historyLabel.setOnClickListener(this);
		
		updateTodayData();
		
		registerMessageReceiver();
		UCSApplication.instance().addActivity(this);
		
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate. The pending task is cancelled without
		// interrupting it, so AsyncTask calls onCancelled instead of onPostExecute and no views
		// are touched after the activity is gone.
		unregisterReceiver(mMessageReceiver);
		if (mTask != null) {
			mTask.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Throttles automatic refreshes to at most one per 60 seconds. The last-update time lives
		// on the application object, so the limit also holds across new instances of this
		// activity.
		int now = (int) (System.currentTimeMillis() / 1000);
		if(now > UCSApplication.instance().lastBabyUpdateTime + 60){
			mTask = new UpdateBabyAsyncTask();
			String url = "update baby statistic on resume";
			mTask.execute(new String[]{ url });
			// The time is recorded when the task starts, not when it succeeds, so a failed
			// download is not retried on resume for another 60 seconds.
			UCSApplication.instance().lastBabyUpdateTime = now;
		}
		super.onResume();
	}

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("baby.refresh");
		registerReceiver(mMessageReceiver, filter);	
	}

	public void onClick(View v) {
		if (R.id.test_btn_call == v.getId()) {
			inRoom();
		}else if(R.id.historyLabel == v.getId()){
			// The manual refresh has no throttle, but it needs a bound host number; without one,
			// checkBindToy shows its dialog instead.
			if(checkBindToy()){
				Toast.makeText(getApplicationContext(), "正在刷新数据", Toast.LENGTH_SHORT).show();
				mTask = new UpdateBabyAsyncTask();
				String url = "update baby statistic";
				mTask.execute(new String[]{ url });
			}
		}
	}
	
	/**
	 * Builds six slot beans for the current two-hour slot and the five before it, and uses the
	 * stored bean whose dayhour matches a slot's start second. The list ends up with the oldest
	 * slot first, and the summed cry count picks the comment.
	 */
	private void updateTodayData() {
		//get history and update today data
		int cryTotal = 0;
		
		Log.d(TAG, "update baby statistic data");
		
		if (list == null) {			
			list = new ArrayList<BabyBean>();
			listAdapter = new BabyListAdapter(this);
			listAdapter.setData(list);
			mListView.setAdapter(listAdapter);
		} else {
			list.clear();
		}
		
		List<BabyBean> tmplist = new ArrayList<BabyBean>();
		
		long timestamp = System.currentTimeMillis();
		int timestampSec = (int)(timestamp/1000);
		// Rounds the millisecond clock down to a multiple of 7,200,000 ms (two hours) since the
		// epoch. The rounding is on UTC epoch time while the label below is formatted in the
		// device time zone, so the printed hours depend on the zone offset.
		timestamp = (timestamp / (1000*3600*2)) * (1000*3600*2); 
		
		for (int i = 0; i < 6; i++) {
			BabyBean bean = new BabyBean();
			SimpleDateFormat formatter = new SimpleDateFormat ("HH");      
			Date curDate =  new Date(timestamp);
			// Each slot is labelled with its start hour, for example "14:00".
			bean.setDuration(formatter.format(curDate) + ":00");	 
 
			bean.setNormal(0);
			bean.setCry(0);
			bean.setDayhourDirect(String.valueOf(timestamp / 1000));
			
			// Steps back one slot, so index 0 is the current slot and index 5 is ten hours
			// earlier.
			timestamp -= (1000*3600*2);
			tmplist.add(bean);
		}

		// Reads the stored records; if the store is empty, all six slots keep zero counts.
		ArrayList<BabyBean> babyBeans = DBReq.getInstance(getUCSApplication()).getBabyBean();
		int size = babyBeans.size();
		
		for (int i = 0; i < 6; i++) {
			BabyBean bean = tmplist.get(i);
			int idx = size;
			// idx counts down from size while size - idx walks the records from first to last, so
			// the first matching record wins when two share a dayhour.
			while(idx > 0) {
				BabyBean srcBean = babyBeans.get(size - idx);
				if(Integer.parseInt(bean.getDayhour()) == Integer.parseInt(srcBean.getDayhour())) {
					if (i == 0) {
						// For the current slot, normal becomes the percent of the slot that has
						// elapsed; for example, 5400 s into the slot gives 5400 * 100 / 7200 = 75.
						int tmpTime = timestampSec % 7200;
						tmpTime = (tmpTime * 100) / 7200;
						srcBean.setNormal(tmpTime);
					}
					tmplist.set(i, srcBean);
					break;
				}
				idx--;
			}
			
			// The current slot gets the elapsed percentage again when it has no cries, which also
			// covers a slot that no stored record matched.
			if (i == 0) {
				bean = tmplist.get(i);
				if (bean.getCry() == 0) {
					int tmpTime = timestampSec % 7200;
					tmpTime = (tmpTime * 100) / 7200;
					bean.setNormal(tmpTime);
					tmplist.set(i, bean);
				}
			}
			
		}
		
		for(int i = 0; i < 6; i++){
			// Copies the slots in reverse, so the adapter shows the oldest slot first and the
			// current slot last.
			list.add(tmplist.get(6-i-1));
		}
		
		for (int i = 0; i < 6; i++) {
			BabyBean bean = list.get(i);
			cryTotal += bean.getCry();
		}
		
		listAdapter.notifyDataSetChanged();
	    // Tiers by total cries over the six slots: 0, then 1 to 4, then 5 to 9, then 10 or more;
	    // for example, a total of 7 selects the third message.
	    if (cryTotal == 0) {
			String styledText =
			"评语：今天宝宝非常乖，<font color='black'><b>没有哭</b></font>。情绪和状态非常好，" +
			"建议播放<font color='black'><b>“潜能激发”</b></font>音乐给宝宝听，激发宝宝脑潜力。";
			commentLabel.setText(Html.fromHtml(styledText), TextView.BufferType.SPANNABLE);
	    } else if (cryTotal < 5) {
			String styledText =
			"评语：宝宝今天挺乖，<font color='black'><b>哭得很少</b></font>。建议爸爸妈妈多陪陪宝宝" +
			"，多和宝宝聊天，并给予更多爱的抱抱，建议给宝宝播放“情绪管理”中的<font color='black'><b>优雅音乐</b></font>，" +
			"有助于宝宝保持心情愉悦。";
			commentLabel.setText(Html.fromHtml(styledText), TextView.BufferType.SPANNABLE);
	    } else if (cryTotal < 10) {
			String styledText =
			"评语：今天宝宝情绪有点低落，<font color='black'><b>经常哭闹</b></font>。可能因缺少爸爸妈妈的陪伴而产生寂寞感，" +
			"希望爸爸妈妈多陪伴宝宝，并随时为宝宝营造安稳舒适的周边环境。建议给宝宝播放“情绪管理”中的" +
			"<font color='black'><b>安抚</b></font>哭闹的音乐，有助于安抚宝宝的低落情绪。";
			commentLabel.setText(Html.fromHtml(styledText), TextView.BufferType.SPANNABLE);
	    } else {
			String styledText =
			"评语：今天宝宝不停地<font color='black'><b>哭闹</b></font>。可给宝宝测量一下体温看宝宝是否生病了，" +
			"或注意是否哪方面没照顾到位。建议爸爸妈妈多陪陪宝宝，" +
			"给宝宝听“情绪管理”的<font color='black'><b>舒缓</b></font>音乐，助于安抚宝宝情绪。";
			commentLabel.setText(Html.fromHtml(styledText), TextView.BufferType.SPANNABLE);
	    }
	}
	
	private void setHistoryData() {
		list.clear();
	}
	
	public void inRoom() {
		Log.i(TAG, "goto chatroom");

		// Without a network connection, only a dialog is shown, and neither the bound-toy check
		// nor the call runs.
		boolean networkok = CheckConnectivity.isConnected(UCSApplication.instance());
		if(!networkok){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.no_network_available))
				.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
					}
				});
			Dialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}else{
			if(checkBindToy()){		
				int toyId = UCSApplication.instance().preferenceUtil.getToyId();
				
				// A toy id of 0 counts as not set, and the tap then does nothing.
				if (toyId != 0) {
					Intent roomIntent = new Intent(this,CallActivity.class);	
		
					// Both branches use the toy id as the room id; a pending invite only adds the
					// local mobile number as srcTopic and clears the message notification.
					if (UCSApplication.instance().pendingInviteRoomId != 0){
						Log.d(TAG, "see pending meeting room " + UCSApplication.instance().pendingInviteRoomId);
						roomIntent.putExtra("meetingRoomId", "" + toyId);
						roomIntent.putExtra("srcTopic", UCSApplication.instance().preferenceUtil.getMobileNumber());
					
						UCSApplication.instance().removeMessageNotification();
					} else {
						roomIntent.putExtra("meetingRoomId", "" + toyId);
					}
					roomIntent.putExtra("meetingTgtUuid", UCSApplication.instance().preferenceUtil.getHostMobileNumber());
					
					roomIntent.putExtra("sType", String.valueOf(UCSApplication.devType));						
					startActivity(roomIntent);
				}
			}
		}
		
			
	}
	private boolean checkBindToy(){
		// An empty host mobile number means no toy is bound. The dialog's button opens
		// ScanSettingActivity, and the method returns false at once without waiting for the
		// dialog.
		if(UCSApplication.instance().preferenceUtil.getHostMobileNumber().equals("")){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请先绑定家庭的芽儿听听")
				.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(CommActivity.this,ScanSettingActivity.class);
						startActivity(i);
					}
				});
			Dialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Downloads new baby records for the bound host number and user and stores each one through
	 * DBReq. The two flags set on the background thread are read in onPostExecute, which AsyncTask
	 * runs afterwards on the UI thread, to choose between a network-failure toast, an up-to-date
	 * toast and a rebuild of the slots.
	 */
	private class UpdateBabyAsyncTask extends AsyncTask<String, Integer, String> {
		boolean gotRsp  = false;
		boolean updated = false; 
		
		@Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute() called");
        }

		@Override
		protected String doInBackground(String... params) {			
			Log.i(TAG, "doInBackground(Params... params) called");
			// Any failure, including a bad response, is caught here, leaves gotRsp false and is
			// reported as a network problem.
			try {
				Map<String, String> map = new HashMap<String, String>();
				String tmpMobileStr = UCSApplication.instance().preferenceUtil.getHostMobileNumber();
				int usr = UCSApplication.instance().gUserId;
				long ts = System.currentTimeMillis()/1000;
				String response = HttpUtil.getMsg("http://" + UCSApplication.CLOUD_SVR_IP + "/itopic/api/baby/refresh" + "?mobile=" + tmpMobileStr + "&usr=" +usr + "&ts=" + ts);
				BabyListResponse dataResponse = JsonParser.getBabyListResponse(response);
				// A null parse result leaves gotRsp false, so it is reported as a network failure
				// rather than as no new data.
				if(null != dataResponse){
					List<BabyBean> tmpList = dataResponse.getData().getItems();
					int size = tmpList.size();
					gotRsp = true;
					if (size > 0) {
						updated = true;
						for(int i = 0; i < size; i++){
							BabyBean b = tmpList.get(i);
							DBReq.getInstance(UCSApplication.instance()).addBaby(b);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
        protected void onProgressUpdate(Integer... progresses) {
            Log.i(TAG, "onProgressUpdate(Progress... progresses) called");
        }
		
		@Override
        protected void onPostExecute(final String result) {
            Log.i(TAG, "onPostExecute(Result result) called");
            
            if (!gotRsp) {
    			Toast.makeText(getApplicationContext(), "无法更新数据，请检查网络", Toast.LENGTH_SHORT).show();
            } else if (!updated) {
    			Toast.makeText(getApplicationContext(), "已经是最新的数据", Toast.LENGTH_SHORT).show();
            } else {
            	// Rebuilds from the store, so the newly saved records appear in the slots.
            	updateTodayData();
            }          
        }
		
		 @Override
         protected void onCancelled() {
             Log.i(TAG, "onCancelled() called");
         }
	}
	
	public class MessageReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Any component can send "baby.refresh" to make this screen rebuild its slots from the
			// store without downloading anything.
			if (intent.getAction().equals("baby.refresh")) {
				updateTodayData();
			} 
		}
	}

}
