/*
 * Acts as the process-wide hub between the native Beluga engine and the app's screens: it holds
 * the singleton instance, the Beluga engine, an AudioProtocol, and state that other classes read
 * directly. As the BelugaInterface implementation it receives native callbacks and forwards them
 * to CallActivity, MainActivity, TransWaveActivity or SongPlayManager, but only when the target
 * reports itself instantiated. The expected order is onCreate, then initBeluga, then firstCall;
 * startAudioProto and stopAudioProto are then paired around voice use through a reference count.
 * Invitations and push messages become system notifications that share one id and one counter, and
 * that counter decides whether pendingInviteRoomId is set.
 */
package com.renlavex.ucs;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.dq.itopic.bean.BabyBean;
import com.dq.itopic.data.DBReq;
import com.dq.itopic.manager.ImgManager;
import com.dq.itopic.manager.MyUserBeanManager;
import com.dq.itopic.manager.SongPlayManager;
import com.dq.itopic.manager.VersionManager;
import com.dq.itopic.tools.JsonParser;
import com.renlavex.adapter.AttendeesItem;
import com.renlavex.audio.AudioProtocol;
import com.renlavex.beluga.api.BelugaInterface;
import com.renlavex.beluga.jni.Beluga;
import com.belrivia.yazai.R;
import com.belrivia.yazai.activity.CallActivity;
import com.belrivia.yazai.activity.MainActivity;
import com.belrivia.yazai.activity.TransWaveActivity;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UCSApplication extends Application implements BelugaInterface {
	private static final String	TAG = "UCS App";
	/**
	 * Of these actions, this class broadcasts BABY_REFRESH_ACTION_MESSAGE after pushed baby data
	 * is stored and SONG_REFRESH_ACTION_MESSAGE when getTgtPhase moves to a new phase.
	 */
	public static final String PHONE_REFRESH_ACTION_MESSAGE = "phone.refresh";
	public static final String BABY_REFRESH_ACTION_MESSAGE = "baby.refresh";
	public static final String COLOR_REFRESH_ACTION_MESSAGE = "color.refresh";
	public static final String SONG_REFRESH_ACTION_MESSAGE = "song.refresh";
	
	public static final int	FLAG_MUSIC_OVERALL = 0;
	public static final int	FLAG_MUSIC_INFO = 1;
	public static final int	FLAG_MUSIC_MOOD = 2;
	public static final int	FLAG_MUSIC_SETTING = 3;
	public static final int	FLAG_REGISTER = 4;
	
	/**
	 * getTgtPhase compares its computed phase against my_phase using these strings.
	 */
	public static final String PHASE_ONE = "phase_one";
	public static final String PHASE_TWO = "phase_two";
	public static final String PHASE_THREE = "phase_three";
	public static final String PHASE_FOUR = "phase_four";
	
	public static final int belugaAdpPort = 10101;
	public static final boolean useBelugaAdp = false;
	
	public static int IS_VOICE = 1;
	public static int IS_VIDEO = 2;
	public static int IS_H264VIDEO = 3;
	public static int IS_ZMQAUDIO = 4;
	public static int IS_MIX = 5;
	public static int IS_RESTART = 6;
	public static int IS_WAVE = 7;
	
	public static int SRC_SINGLE_ACTIVITY = 1;
	public static int SRC_ROOM_ACTIVITY = 2;
	public static int curActivity = SRC_SINGLE_ACTIVITY;
	
	public static int LOCAL_LOOPBACK_USER_ID = 0xF000000;
	public static int LOCAL_MONITOR_USER_ID = LOCAL_LOOPBACK_USER_ID + 1;
	
	public static int ROOM_PATH_LAN = 0;
	public static int ROOM_PATH_CLOUD = 1;

	/**
	 * Static and null until initBeluga runs, so getBelugaEngine returns null before that.
	 */
	private static Beluga beluga = null;
	/**
	 * Null until initBeluga. firstCall uses its presence to choose the final native flag (1 or 0),
	 * and the audio start and stop methods skip their thread work while it is null.
	 */
	private AudioProtocol audioProto = null;
	private static UCSApplication instance = null;
    private static boolean activityVisible = false;
    /**
     * Static, so firstCall does its work at most once per process.
     */
    private static boolean hasDoneFirstCall = false;
    
    public boolean bandwidthHigh = true;
    
    public static int KIND_MK = 0;
    public static int KIND_PB = 1;
    public static int KIND_WY = 2;
    public static int KIND_JT = 3;

    public static int QD_RT_DEVICE = 1; // device for routing
    public static int QD_MK_DEVICE = 2; // mobile phone
    public static int QD_WQ_DEVICE = 7;
    public static int QD_WY_DEVICE = 8;
    public static int QD_DZ_DEVICE = 9;
    public static int QD_AP_DEVICE = 10;
    public static int QD_PB_DEVICE = 11; // PAD/BOX
    public static int QD_JT_DEVICE = 12;
    
    /**
     * Chained values give OK 0, BUSY 1, ACCEPT 2, COMM_ERROR 3, REJECT 4, FINISH 5, MONITOR_QUIT
     * 6.
     */
    public static int CALL_RESULT_OK = 0;
    public static int CALL_RESULT_BUSY = CALL_RESULT_OK+1;
    public static int CALL_RESULT_ACCEPT = CALL_RESULT_BUSY+1;
    public static int CALL_RESULT_COMM_ERROR = CALL_RESULT_ACCEPT+1;
    public static int CALL_RESULT_REJECT = CALL_RESULT_COMM_ERROR+1;
    public static int CALL_RESULT_FINISH = CALL_RESULT_REJECT+1;
    public static int CALL_RESULT_MONITOR_QUIT = CALL_RESULT_FINISH+1;

    /**
     * onCreate overwrites this with KIND_JT. firstCall passes it to native code and sets the LAN
     * server UUID only when it equals KIND_JT.
     */
    public static int devType = KIND_JT;
    
    /**
     * Set through gotBelugaUsrId and GotUsrId. meetingRxInvite drops invitations whose sender
     * equals this id.
     */
    public int gUserId = 0;
	public String LAN_SVR_UUID = "lab";
    
    /**
     * Number of startAudioProto calls not yet matched by stopAudioProto; audio threads run only
     * while it is above zero.
     */
    public int refCnt = 0;
    /**
     * Guards checkInit. The manager fields and their getters are null until checkInit has run.
     */
    private boolean hadInit;
    private boolean hasBelugaInit = false; 
    
    public static String android_id;
    public static String CLOUD_SVR_IP = "203.0.113.10";
    
    /**
     * Last notification built. Once it is non-null, later notifications increment mMsgNotifCount
     * instead of resetting it to 1.
     */
    private Notification				mMsgNotif;
	/**
	 * Both display methods post under this id, so each new notification replaces the one before.
	 */
	private static final int			MESSAGE_NOTIF_ID = 3;
	/**
	 * Zero means no outstanding notification. meetingRxInvite and ParsePushInfoTask set
	 * pendingInviteRoomId only while it is zero.
	 */
	private int							mMsgNotifCount;
	private ParsePushInfoTask mTask;
    /**
     * Set from the room id when a "cry" or "toy" notification is shown; ParsePushInfoTask reuses
     * it as the room to invite.
     */
    public int toyUsrId = 0;
    /**
     * 24*30*3600 = 2,592,000 seconds, a 30-day month used by getTgtPhase.
     */
    public int oneMonthOffset = 24*30*3600;
    
    public int pendingInviteRoomId = 0;
    public String my_phase = PHASE_ONE;
    public int lastBabyUpdateTime = 0;
    
	private MyUserBeanManager myUserBeanManager;
	public SharePreferenceUtil preferenceUtil;
	private ImgManager imgManage;
	private VersionManager versionManager;
	private SongPlayManager songPlayManager;
	
    /**
     * Chained values run from ADD = 1 to CONNECT_OK = 20.
     */
    public static int SONG_CMD_ADD = 1;
    public static int SONG_CMD_DEL = SONG_CMD_ADD+1;
    public static int SONG_CMD_PLAY = SONG_CMD_DEL+1;
    public static int SONG_CMD_PAUSE = SONG_CMD_PLAY+1;
    public static int SONG_CMD_VOLUME = SONG_CMD_PAUSE+1;
    public static int SONG_CMD_LOOP = SONG_CMD_VOLUME+1;
    public static int SONG_CMD_COLOR_PLACATE = SONG_CMD_LOOP+1;
    public static int SONG_CMD_COLOR_EAT = SONG_CMD_COLOR_PLACATE+1;
    public static int SONG_CMD_COLOR_PLAY = SONG_CMD_COLOR_EAT+1;
    public static int SONG_CMD_COLOR_SLEEP = SONG_CMD_COLOR_PLAY+1;
    public static int SONG_CMD_COLOR_DEV = SONG_CMD_COLOR_SLEEP+1;
    public static int SONG_CMD_COLOR_COM = SONG_CMD_COLOR_DEV+1;
    public static int SONG_CMD_DUR_PLACATE = SONG_CMD_COLOR_COM+1;
    public static int SONG_CMD_DUR_EAT = SONG_CMD_DUR_PLACATE+1;
    public static int SONG_CMD_DUR_PLAY = SONG_CMD_DUR_EAT+1;
    public static int SONG_CMD_DUR_SLEEP = SONG_CMD_DUR_PLAY+1;
    public static int SONG_CMD_DUR_DEV = SONG_CMD_DUR_SLEEP+1;
    public static int SONG_CMD_BABY_DETECT = SONG_CMD_DUR_DEV+1;
    public static int SONG_CMD_NEXTSONG = SONG_CMD_BABY_DETECT+1;
    public static int SONG_CMD_CONNECT_OK = SONG_CMD_NEXTSONG+1;
    
    /**
     * While true, MediaCodec_VoiceRx drops incoming voice data.
     */
    public boolean muted = false;
    public static int	lastViewFlag		= FLAG_MUSIC_INFO;
    
    private List<Activity> activities = new ArrayList<Activity>();
    
    /**
     * Appends without checking for duplicates; exit and onTerminate finish every entry.
     */
    public void addActivity(Activity activity) {
    	activities.add(activity);
    }
    
    // finish all tracked activities and terminate the process
    public void exit() {
    	for (Activity activity : activities) {
    		activity.finish();
    	}
    	// Ends the process only after every tracked activity has been asked to finish.
    	System.exit(0);
    }
    
    @Override
    public void onTerminate() {
    	super.onTerminate();
    	for (Activity activity : activities) {
    		activity.finish();
    	}
    	System.exit(0);
    }
    
    /**
     * Parses the text before the first '-' as an integer, e.g. "2-abc" gives 2. A name with no '-'
     * is parsed whole. An empty or non-numeric prefix throws NumberFormatException.
     */
    public static int getDevType(String usrName) {
    	//default: parse from UUID
    	String[] usrUuid = usrName.split("-");
    	return Integer.valueOf(usrUuid[0]);
    }
    
	@Override
    public void onCreate( ) {
		super.onCreate();

		Log.d(TAG, "****************************************");
		Log.d(TAG, "************** QD UCS ******************");
		Log.d(TAG, "****************************************");
		
		// Assigned first so that instance() works for any code running after this point.
		instance = this;
		
		// Stored statically and sent to native code in firstCall.
		android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		
		preferenceUtil = new SharePreferenceUtil(this, "TOYUCS");
		
		// Forced here regardless of the field initializer.
		devType = KIND_JT;
		Log.d(TAG, "devType " + devType);
		Log.d(TAG, "cloud server IP " + CLOUD_SVR_IP);
		Log.d(TAG, "Build.SERIAL " + Build.SERIAL);
	}

    /**
     * Idempotent through hasBelugaInit. It must run before firstCall for the audio-protocol flag
     * to be 1, and before startAudioProto for threads to start.
     */
    public void initBeluga( ) {
    	
    	if (hasBelugaInit)
    		return;
    	
		beluga = new Beluga(this);
		audioProto = new AudioProtocol(this);
		
		hasBelugaInit = true;
    }
    
    public void firstCall() {
    	
    	// The flag is set before any native work, so a call that throws later is not retried by
    	// this method.
    	if (!hasDoneFirstCall) {
    		hasDoneFirstCall = true;
    	} else { // no more first call!
    		return;
    	}
    	
		Log.d(TAG, "----- Beluga firstCall -----");
		// The last argument tells native code whether Java-side audio (1) or the other path (0) is
		// in use.
		if (audioProto != null) {
			Log.d(TAG, "use audio proto");
	        Beluga.firstCallJNI(preferenceUtil.getMobileNumber(), android_id, CLOUD_SVR_IP, 0, devType, 1);			
		} else {
			Log.d(TAG, "use openSL");
	        Beluga.firstCallJNI(preferenceUtil.getMobileNumber(), android_id, CLOUD_SVR_IP, 0, devType, 0);
		}
		
		if (devType == KIND_JT) {
			Log.w(TAG, "must set the same LAN Svr Uuid as that for blg_test : " + LAN_SVR_UUID);
    		Beluga.SetLanSvrUuid(LAN_SVR_UUID);
		}
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

	// beluga instance for member function invocations
	public static Beluga getBelugaEngine() {
		// Returns null until initBeluga has created the engine.
		return beluga;
	}
	
    public int getMessageNotifCount() {
        return mMsgNotifCount;
    }

    public void resetMessageNotifCount() {
        mMsgNotifCount = 0;
    }
    
    /**
     * Clears the counter and the pending room, then cancels notification id 3. mMsgNotif is kept,
     * so the next display counts from 0 up to 1.
     */
    public void removeMessageNotification() {
        resetMessageNotifCount();
        pendingInviteRoomId = 0;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MESSAGE_NOTIF_ID);
    }
    
   // leverage the Application object's content to share globally
   public final static UCSApplication instance() {
	  // Throws until onCreate has stored the instance.
	  if (instance == null) {
		  throw new RuntimeException("UCSApplication not instantiated yet");
	  }
	  return instance;
   }

	public boolean isAudioProtoActive() {
		
		return (refCnt > 0);
	}
	
	// entry for AudioProto initialization
	public void startAudioProto() {
		
		// Example: two starts raise refCnt to 2, but threads start only on the first. The first
		// stop lowers it to 1 and just logs. The second reaches 0 and tears everything down.
		refCnt++;
		if (refCnt == 1) {
			// initialize voice proto
			if (audioProto != null) {
				audioProto.initThreads(); 
				audioProto.startThreads();
			}
			// Runs on the first start even when audioProto is null.
			Beluga.SetVoiceStream(1);
		} else {
			Log.d(TAG, "use existing audio proto");			
		}
	}
	
	// entry for AudioProto de-initialization
	public void stopAudioProto() {

		// The count never goes below zero. A stop at 0 leaves it at 0, so the teardown branch runs
		// again.
		if (refCnt>0) refCnt--;
		if (refCnt == 0) {
			// stop de-initialize voice proto
			if (audioProto != null) {
				// Teardown order: stop recording, stop output, then clear threads.
				audioProto.pauseRecording();
				audioProto.stopOutput();
				audioProto.clearThreads();
			}
			Beluga.SetVoiceStream(0);
			
		} else {
			Log.d(TAG, "refCnt " + refCnt);
		}
	}

	public void pauseRecording() {
		
		// Has no effect unless audio is active (refCnt above zero).
		if (refCnt > 0) {
			Log.d(TAG, "pause recording ");
			if (audioProto != null) {
				audioProto.pauseRecording();
			}
		}
	}
	
	public void resumeRecording() {
		
		if (refCnt > 0) {
			Log.d(TAG, "resume recording ");
			if (audioProto != null) {
				audioProto.resumeRecording();
			}
		}
	}
	
	/**
	 * Stores the id for the invitation self-check and always returns 0.
	 */
	public int GotUsrId(int uId) {
		
		gUserId = uId;
		return 0;
	}
	
	public int GotRoomId(int roomId) {
		
		Log.d(TAG, "T.B.D. gotRoomId " + roomId);
		return 0;
	}
	
	@Override
	public int MediaCodec_VideoRx(int usrId, byte[] pBuf,  int lBuf) {
		
		return 0;
	}
	
	// entry of JNI calling back for Voice		
	@Override
	public int MediaCodec_VoiceRx(int usrId, byte[] pBuf,  int lBuf) {
		
		// Voice is handed on only when a call screen exists, audioProto exists and muted is false.
		// Otherwise it is dropped, and the method returns 0 either way.
		if (CallActivity.isInstanciated()) {
			
			if ((audioProto != null) && !muted) {
				audioProto.processVoice(pBuf,lBuf);
			}
		}
		return 0;
	}

	// entry of JNI calling back for wave info		
	@Override
	public int MediaCodec_WaveRx(byte[] buf, int len) {
		
		String waveInfo;
		try {
			// Decodes the whole array as UTF-8, ignoring len, and only logs it. UTF-8 is always
			// available on Java, so the catch does not fire in practice.
			waveInfo = new String(buf,"UTF-8");
			Log.d(TAG, "Wave info : (" + waveInfo + ")");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		return 0;
	}
	
	// entry of JNI calling back for wavePcmFile		
	@Override
	public int MediaCodec_WaveFileDone(String wavePcmFile) {
				
		// The PCM file path is delivered only when TransWaveActivity exists; otherwise it is
		// ignored.
		if (TransWaveActivity.isInstanciated()) {
			TransWaveActivity.instance().gotWaveFile(wavePcmFile);
		}
		return 0;
	}
	
	// entry of JNI calling back for video rendering			
	@Override
	public int MediaCodec_VideoRxRender(final int usrId) {
		
	    if (CallActivity.isInstanciated()) {
	    	
	    	// Posts the surface update to CallActivity's handler. Inside, it re-checks the
	    	// instance because the activity may be gone before the runnable runs.
	    	CallActivity.instance().mRoutineHandler.post(new Runnable() {
				@Override
		        public void run() {
		        	if (!CallActivity.isInstanciated())
		        		return;
		        	
		    		AttendeesItem usr = CallActivity.instance().meetingUserCheck(usrId);
		    		if ((usr != null) && (usr.decodeSurface != null))
		    			usr.decodeSurface.update();
		        }
			});
	    }
	    return 0;
	}
	
	// entry of JNI to get a byte buffer		
	@Override
	public ByteBuffer decoderByteBuffer(int usrId) {
		
		// Returns null when there is no call screen, no attendee with usrId, or no decode surface
		// for it.
		ByteBuffer byteBuffer = null;
		
		if (CallActivity.isInstanciated()) {
			
			AttendeesItem usr = CallActivity.instance().meetingUserCheck(usrId);
			if  ((usr != null) && (usr.decodeSurface != null)) {
				Log.d(TAG, "return byte buffer for " + usrId);
				byteBuffer = usr.decodeSurface.mByteBuffer;
			}	
		}
		
		return byteBuffer;
	}
	
	@Override
	public int meetingInfoUpdate(int infoType, int sessionId, int userId) {
		
		Log.d(TAG, "got meeting update sId " + sessionId + ", uId " + userId + ", type " + infoType);
		
		// Returns -1 when no call screen can take the update, and 0 once forwarded.
		if (CallActivity.isInstanciated()) {
			
			CallActivity.instance().meetingInfoUpdate(infoType, sessionId, userId);
			return 0;
		}
		
		return -1;
	}

	@Override
	public int meetingRxInvite(int sType, int sessionId, int userId, int fromCloud, String topic) {
		
		if (MainActivity.isInstanciated()) {
			// Integers become final strings so the posted runnable can capture them and pass them
			// to displayMessageNotification.
			if (userId == instance.gUserId) {
				Log.w(TAG, "got invitation from myself? Ignore.");
				return 0;
			}
			final String user = Integer.toString(userId);
			final String room = Integer.toString(sessionId);
			final String type = Integer.toString(sType);
			final String fromCloudStr = Integer.toString(fromCloud);
			
			MainActivity.instance().mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (MainActivity.isInstanciated()) {
						
						// Only the first invitation, received while no call screen and no
						// notification exist, becomes pending. It stays pending until
						// removeMessageNotification clears the counter.
						if (!CallActivity.isInstanciated() && (mMsgNotifCount==0)) {
							Log.w(TAG, "pending invitation " + room);
							pendingInviteRoomId = Integer.parseInt(room);
						}
						// call to notify
						displayMessageNotification(type,room,user,fromCloudStr,topic);
					}
				}
			});
		}
		return 0;
	}
	
	@Override
	public int meetingRxAbortInvite(int sType, int sessionId, int userId, int fromCloud) {
		
		Log.d(TAG, "Rx Abort Invite, session " + sessionId);
		// remove notification
		Log.d(TAG, "remove notification ");
		// Clears the notification whatever session id the abort names.
		removeMessageNotification();
		return 0;
	}
	
	@Override
	public int errNotify(int error_type, int sessionId, int userId) {
		
		// Returns -1 when no call screen can take the error, and 0 once forwarded.
		if (CallActivity.isInstanciated()) {
			
			CallActivity.instance().errNotify(error_type, sessionId, userId);
			return 0;
		}
		
		return -1;
	}

	@Override
	public int chatroomInitCB(int error, int sessionId) {
		
		Log.d(TAG, "T.B.D chatroomInitCB,  code (" + error + ") + sId (" + sessionId + ")");
		
		// Returns -1 when no call screen can take the result, and 0 once forwarded.
		if (CallActivity.isInstanciated()) {
			
			CallActivity.instance().chatroomInitCB(error, sessionId);
			return 0;
		}
		
		return -1;
	}
	
	@Override
	public int MediaCodec_InfoRx(byte[] buf, int len, int type) {
		
		String message;
		try {
			// The whole array is decoded regardless of len. An empty array makes charAt(0) throw
			// StringIndexOutOfBoundsException, which this catch does not handle.
			message = new String(buf,"UTF-8");
			char c = message.charAt(0);
			// Type 0 carries JSON baby data parsed off the main thread. Other types are logged,
			// and only a message starting with '#' also posts a push notification.
			if (type == 0) {
				// Each type-0 message starts a new task; mTask refers only to the latest one.
				mTask = new ParsePushInfoTask();
				mTask.execute(message);
			} else {
				// cc notification/alert
				Log.w(TAG, "T.B.D push info type " + type + ", (" + message + ")");
				
				if (c=='#' && MainActivity.isInstanciated()) {  // battery low
					
					MainActivity.instance().mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (MainActivity.isInstanciated()) {
								displayPushNotification("芽儿听听的电量低于10%");
							}
						}
					});
				}
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		return 0;	
	}
	
	/**
	 * The room id, type, cloud flag and topic travel as string extras to CallActivity. With
	 * request code 0 and FLAG_UPDATE_CURRENT, the latest extras replace those of any earlier
	 * pending intent.
	 */
	public void displayMessageNotification(String sType, String roomId, String message, String fromCloud, String topic) {
        Intent     notifIntent = new Intent(this, CallActivity.class);
        notifIntent.putExtra("meetingRoomId", roomId);
        notifIntent.putExtra("sType", sType);
        notifIntent.putExtra("fromNotif", fromCloud);
        notifIntent.putExtra("srcTopic", topic);
        PendingIntent notifContentIntent = PendingIntent.getActivity(this, 0,
                notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (mMsgNotif == null) {
            mMsgNotifCount = 1;
        } else
            mMsgNotifCount++;

        Bitmap  bm = null;

        // A failed icon decode is swallowed, leaving bm null.
        try {
        	bm = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher);
        } catch (Exception loadException) {
            
        }
        String detailShow;
        // A "cry" or "toy" topic also parses roomId into toyUsrId; a non-numeric roomId throws
        // NumberFormatException. A null topic throws NullPointerException.
        if (topic.equals("cry")) {
        	detailShow = getResources().getString(R.string.baby_notify);
            toyUsrId = Integer.parseInt(roomId);
        } else if(topic.equals("toy")){
        	detailShow = getResources().getString(R.string.baby_call);
            toyUsrId = Integer.parseInt(roomId);
        }else{
        	detailShow = getResources().getString(R.string.family_call);
        }
        // The count passed is always 1, so the title is always the sender text, whatever
        // mMsgNotifCount holds.
        mMsgNotif = createMessageNotification(getApplicationContext(),
                                              1, "芽儿听听", detailShow, bm, notifContentIntent);

         NotificationManager mnotiManager=(NotificationManager) this
                                          .getSystemService(Context.NOTIFICATION_SERVICE);

         mnotiManager.notify(MESSAGE_NOTIF_ID, mMsgNotif);
		
	}
	
	/**
	 * Opens MainActivity with no extras. It shares the id and counter with invitation
	 * notifications, so it replaces any invitation currently shown.
	 */
	public void displayPushNotification(String message) {
        Intent     notifIntent = new Intent(this, MainActivity.class);
        PendingIntent notifContentIntent = PendingIntent.getActivity(this, 0,
                notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (mMsgNotif == null) {
            mMsgNotifCount = 1;
        } else
            mMsgNotifCount++;

        Bitmap  bm = null;

        try {
        	bm = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher);
        } catch (Exception loadException) {
        }
        
        mMsgNotif = createMessageNotification(getApplicationContext(),
                                              1, "芽儿听听", message, bm, notifContentIntent);

         NotificationManager mnotiManager=(NotificationManager) this
                                          .getSystemService(Context.NOTIFICATION_SERVICE);

         mnotiManager.notify(MESSAGE_NOTIF_ID, mMsgNotif);
		
	}
	
	/**
	 * Builds an auto-cancel notification with default vibrate, sound and lights, stamped with the
	 * current time. The title is the sender when msgCount is 1; otherwise, e.g. with 3, it reads
	 * "3 unread messages".
	 */
	public static Notification createMessageNotification(Context context,
            int msgCount, String msgSender, String msg, Bitmap contactIcon,
            PendingIntent intent) {
		
			String title;
			
			if (msgCount == 1)
				title = msgSender;
			else
				title = "%i unread messages".replace("%i", String.valueOf(msgCount));

			Notification notif = new Notification.Builder(context)
									.setContentTitle(title)
									.setContentText(msg)
									.setSmallIcon(R.drawable.ic_launcher)
									.setAutoCancel(true).setTicker(msg)
									.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
									.setWhen(System.currentTimeMillis()).getNotification();
			notif.contentIntent = intent;
			return notif;
	}

	/**
	 * Parses a pushed JSON baby list in the background and adds each entry to the database. Any
	 * exception there is printed and swallowed. onPostExecute then runs on the main thread to
	 * broadcast and possibly raise a notification.
	 */
	private class ParsePushInfoTask extends AsyncTask<String, Integer, String> {
		
		public ParsePushInfoTask() {
		}
	
		@Override
		protected void onPreExecute() {
			
			Log.i(TAG, "onPreExecute() called");
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			Log.i(TAG, "doInBackground(Params... params) called");
			try {
				//step 1: get the json data
				String jsonData = params[0];
				//step 2: fetch data from json data
				List<BabyBean> babyBeans = JsonParser.getBabyListData(jsonData).getItems();
				//step 3: update to DB
				int cnt = babyBeans.size();
				// An empty list performs no database writes.
				for (int i=0;i<cnt;i++) {
					
					BabyBean babyBean = babyBeans.get(i);			
					DBReq.getInstance(UCSApplication.instance()).addBaby(babyBean);
				}
					
			} catch (Exception e){
				e.printStackTrace();
			}
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Integer ... progresses) {
			
			Log.i(TAG, "onProgressUpdate(Progress... progresses) called");
		}
	
		@Override
		protected void onPostExecute(String result){
			
			Log.i(TAG, "onPostExecute(Result result) called");
	
			Intent mIntent = new Intent(BABY_REFRESH_ACTION_MESSAGE);
			sendBroadcast(mIntent); 
	
			// Runs even if parsing failed. toyUsrId is 0 unless an earlier "cry" or "toy"
			// notification set it.
			if (!CallActivity.isInstanciated() && (mMsgNotifCount==0)) {
	            Log.w(TAG, "T.B.D fake toy invitation " + toyUsrId);
				pendingInviteRoomId = toyUsrId;
				Log.w(TAG, "pending invitation " + pendingInviteRoomId);
	            // Showing this notification raises mMsgNotifCount above zero, so later pushes skip
	            // this branch until the count is reset.
	            displayMessageNotification(Integer.toString(KIND_JT),Integer.toString(toyUsrId),"N/A","1","cry");
			}
		}
	
		@Override
		protected void onCancelled(){
			
			Log.i(TAG, "onCancelled() called");
		}
	}
	
	@Override
	public int gotBelugaUsrId(int usrId) {
		
		GotUsrId(usrId);	
		return 0;
	}
	
	@Override
	public int gotSongProgress(int songId, int progress, int toyUsrId, int rand) {
		
		// Progress values are stored on SongPlayManager only when it is instantiated; otherwise
		// they are dropped.
		if (SongPlayManager.isInstanciated()) {
			SongPlayManager.instance().gotSongId = songId;
			SongPlayManager.instance().gotProgress = progress;
			SongPlayManager.instance().gotToyUsrId = toyUsrId;
			SongPlayManager.instance().gotToyRand = rand;
			
		}
		return 0;
	}
	
	public int RelayRoom(String srcUuid, String tgtUuid, int roomId, String topic) {
		Log.d(TAG, "T.B.D relay room from " + srcUuid + " to " + tgtUuid + ", room " + roomId + ", topic (" + topic + ")");
		return 0;
	}
	
	/**
	 * Runs once: the managers are built, then images are initialised, then user info is checked.
	 * Everything that reads the getters below depends on this having run.
	 */
	public void checkInit() {
		
		if(!hadInit){	
			myUserBeanManager = new MyUserBeanManager(this);
			imgManage = new ImgManager(this);
			versionManager = new VersionManager(this);
			songPlayManager = new SongPlayManager();
			imgManage.initImg();
			myUserBeanManager.checkUserInfo();
			
			Log.d(TAG, "check init");
			hadInit= true;
		}

		
	}
	
	public ImgManager getImgManage() {
		return imgManage;
	}

	public MyUserBeanManager getMyUserBeanManager() {
		return myUserBeanManager;
	}
	
	public VersionManager getVersionManager() {
		return versionManager;
	}
	
	/**
	 * Requires checkInit to have run, since getMyUserBeanManager is null before it. Month
	 * boundaries: up to 6 is phase 1, 7 to 12 is phase 2, 13 to 24 is phase 3, and anything larger
	 * is phase 4. A negative value also gives phase 1.
	 */
	public int getTgtPhase() {
		
		int tgtPhase = 0;
		String tmpPhase = PHASE_ONE;
		int birthStamp = getMyUserBeanManager().getTimestamp();
		int age = getMyUserBeanManager().getAgeNum(); 
		int nowStamp = (int)(System.currentTimeMillis()/1000);
		// months since the stored timestamp, offset by the stored age in months
		int monthDiff = ( (nowStamp - birthStamp) + age*oneMonthOffset ) / oneMonthOffset;
		// A monthDiff above 36 stays in phase four.
		if( monthDiff<=6 )
		{
			tgtPhase = 1;
			tmpPhase = PHASE_ONE;
		}
		else if( (monthDiff>6) && (monthDiff<=12) )
		{
			tgtPhase = 2;
			tmpPhase = PHASE_TWO;
		}
		else if( (monthDiff>12) && (monthDiff<=24) )
		{
			tgtPhase = 3;
			tmpPhase = PHASE_THREE;
		}
		else if( monthDiff>24 )
		{
			tgtPhase = 4;
			tmpPhase = PHASE_FOUR;
		}
		Log.d(TAG, "tgtPhase " + tgtPhase);
		
		// Broadcasts only on a change. Since my_phase starts as PHASE_ONE, a first result of phase
		// 1 sends nothing.
		if (!tmpPhase.equals(my_phase)) {
			my_phase = tmpPhase;
			Log.w(TAG, "phase change to " + my_phase);
			
			Intent mIntent = new Intent(SONG_REFRESH_ACTION_MESSAGE);
			sendBroadcast(mIntent); 
			
		}
		
		return tgtPhase;
	}
	
	public int getUpdatedToyId() {
		// Native id 0 means no scan yet, so the saved id is used. A different non-zero id is
		// saved. A matching id is returned unchanged.
		int toyId = Beluga.GetToyId();
		
		if (toyId == 0) {
			toyId = instance().preferenceUtil.getToyId();
			Log.d(TAG, "no scan yet. use save " + toyId);
		} else if (toyId != instance().preferenceUtil.getToyId()) {
			Log.w(TAG, "update toy id " + toyId);
			instance().preferenceUtil.setToyId(toyId);
		}
		
		return toyId;
	}
	
}
