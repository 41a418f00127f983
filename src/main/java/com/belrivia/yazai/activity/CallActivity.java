/*
 * Runs one call in a chat room through the Beluga native layer. onCreate either starts the room,
 * when opened from an invitation notification, or invites the target into the given room, and it
 * also starts the app's audio protocol. The native side then reports back through chatroomInitCB,
 * meetingInfoUpdate and errNotify, which hop to the UI thread before touching views. The static
 * instance lets those callers reach the live activity. The first joining attendee starts a
 * one-second duration timer, and the last one leaving, an init error or a network error ends the
 * call through endCall, which acts at most once.
 */
package com.belrivia.yazai.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dq.itopic.activity.BaseActivity;
import com.renlavex.adapter.AttendeesItem;
import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.DecodeSurface;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The call with the toy's room: invites the room (or answers an invitation from its
 * notification), shows the peer's video, the status and the duration, and mutes the microphone.
 */
public class CallActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "UCS Call";
	/** Values of meetingInfoUpdate's type: a user joined or left the room. */
	public static final int MEETING_USER_JOIN = 1;
	public static final int MEETING_USER_LEAVE = 2;

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points to this activity, so a
	 * newer call screen created before an old one is destroyed keeps its reference.
	 */
	private static CallActivity instance;
	/**
	 * Created with the activity on the UI thread, so the duration tick runs there; onDestroy
	 * removes all its callbacks.
	 */
	public Handler mRoutineHandler = new Handler();
	public int meetingSType;
	/** -1 until the room answers, then chatroomInitCB's error code. */
	public int cbOK = -1;
	private TextView tv_status;
	private TextView tv_durtion;
	private Button btn_mute;
	private DecodeSurface peerSurface;
	private final List<AttendeesItem> attendees = new ArrayList<AttendeesItem>();
	private int durationSecs = 0;
	private boolean micMuted = false;
	/**
	 * Guards endCall so the room is quit and the activity finished once, even if a leave, an error
	 * and the end button all arrive.
	 */
	private boolean ended = false;

	public static final boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Throws instead of returning null, so a caller that cannot be sure a call screen exists has
	 * to check isInstanciated first.
	 */
	public static final CallActivity instance() {
		if (instance == null) {
			throw new RuntimeException("CallActivity not instantiated yet");
		}
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		tv_status = (TextView) findViewById(R.id.call_tv_status);
		tv_durtion = (TextView) findViewById(R.id.call_tv_durtion);
		btn_mute = (Button) findViewById(R.id.call_btn_voice_mute);
		peerSurface = (DecodeSurface) findViewById(R.id.decode_surface_peer);
		btn_mute.setOnClickListener(this);
		findViewById(R.id.call_btn_end).setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		// Room id and sType arrive as strings: a missing room id becomes 0 and a missing sType
		// falls back to the app's devType. parseInt throws on non-numeric text.
		int roomId = Integer.parseInt(extras.getString("meetingRoomId", "0"));
		meetingSType = Integer.parseInt(extras.getString("sType", "" + UCSApplication.devType));
		// Set before the Beluga calls below, so instance() already returns this activity when any
		// callback from them arrives.
		instance = this;
		UCSApplication.curActivity = UCSApplication.SRC_ROOM_ACTIVITY;
		UCSApplication.instance().addActivity(this);
		UCSApplication.instance().startAudioProto();
		// Only the presence of fromNotif picks the branch, not its value.
		if (extras.getString("fromNotif") != null) {
			// answering an invitation from its notification
			UCSApplication.instance().removeMessageNotification();
			Beluga.StartChatroom(meetingSType);
		} else {
			Beluga.InviteChatroom(roomId, extras.getString("srcTopic"), meetingSType,
					extras.getString("meetingTgtUuid"));
		}
		tv_status.setText(R.string.calling);
	}

	@Override
	protected void onDestroy() {
		// Cancels the duration tick before the activity goes away, so it stops updating views that
		// are being torn down.
		mRoutineHandler.removeCallbacksAndMessages(null);
		UCSApplication.instance().stopAudioProto();
		UCSApplication.curActivity = UCSApplication.SRC_SINGLE_ACTIVITY;
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (R.id.call_btn_end == v.getId()) {
			endCall();
		} else if (R.id.call_btn_voice_mute == v.getId()) {
			// Toggles local recording and passes the new state to the native layer as 1 for muted
			// or 0 for unmuted.
			micMuted = !micMuted;
			if (micMuted) {
				UCSApplication.instance().pauseRecording();
				btn_mute.setText("取消静音");
			} else {
				UCSApplication.instance().resumeRecording();
				btn_mute.setText(R.string.call_voice_mute);
			}
			Beluga.Rec_SetSelfAudioMute(micMuted ? 1 : 0);
		}
	}

	/**
	 * Linear search by user id; returns null when the user is not in the attendee list.
	 */
	public AttendeesItem meetingUserCheck(int uId) {
		for (AttendeesItem item : attendees) {
			if (item.uId == uId) {
				return item;
			}
		}
		return null;
	}

	public void meetingInfoUpdate(final int type, final int sId, final int uId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A second join for the same uId is ignored. Every joiner is bound to the one peer
				// surface, so the latest joiner takes it over.
				if (type == MEETING_USER_JOIN && meetingUserCheck(uId) == null) {
					AttendeesItem item = new AttendeesItem(uId, sId, "" + uId);
					peerSurface.u = uId;
					item.decodeSurface = peerSurface;
					attendees.add(item);
					tv_status.setText(R.string.in_room);
					// Only the first attendee starts the timer, so later joins don't post a second
					// tick chain. Example: join A gives size 1 and posts the tick; join B gives
					// size 2 and posts nothing.
					if (attendees.size() == 1) {
						mRoutineHandler.postDelayed(durationTick, 1000);
					}
				} else if (type == MEETING_USER_LEAVE && meetingUserCheck(uId) != null) {
					// A leave for an unknown uId is ignored; once the list is empty the call ends.
					attendees.remove(meetingUserCheck(uId));
					if (attendees.isEmpty()) {
						endCall();
					}
				}
			}
		});
	}

	/**
	 * Every error type is logged and ends the call; the status text is set first, but finish
	 * follows right after.
	 */
	public void errNotify(final int type, final int sId, final int uId) {
		Log.w(TAG, "error " + type + " sId " + sId + " uId " + uId);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv_status.setText(R.string.video_conference_network_error);
				endCall();
			}
		});
	}

	public void chatroomInitCB(final int error, final int sId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stores the code for outside readers. 0 means the room is ready and the status
				// switches to waiting for the peer; any other code ends the call.
				cbOK = error;
				if (error != 0) {
					tv_status.setText(R.string.video_conference_network_error);
					endCall();
				} else {
					tv_status.setText(R.string.wait_peer);
				}
			}
		});
	}

	/**
	 * Re-posts itself every second, and durationSecs counts the ticks, so 125 shows as 02:05.
	 * Minutes are not capped, so 6000 seconds shows as 100:00.
	 */
	private final Runnable durationTick = new Runnable() {
		@Override
		public void run() {
			durationSecs++;
			tv_durtion.setText(String.format("%02d:%02d", durationSecs / 60, durationSecs % 60));
			mRoutineHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Stops the tick and quits the native room before finishing; the handler's other callbacks are
	 * cleared in onDestroy.
	 */
	private void endCall() {
		if (ended) {
			return;
		}
		ended = true;
		mRoutineHandler.removeCallbacks(durationTick);
		Beluga.QuitChatroom();
		finish();
	}
}
