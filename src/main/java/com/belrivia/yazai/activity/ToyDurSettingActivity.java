/*
 * Lets the user pick, for five scenes, how long music plays, from a fixed list of twelve durations
 * between 30 seconds and 30 minutes. On start-up, initView reads each stored duration in seconds,
 * shows its label and sends it to the native layer through Beluga.SetSong. Tapping a scene sets
 * entry_idx and opens a wheel dialog seeded by prepareDialog. The wheel listener updates
 * timeout_idx, and the OK button calls closeDialog, which saves and sends the new value only when
 * it differs from the stored one. The fields entry_idx, timeout_idx and durValue carry this state
 * between the calls, so the calls must run in that order.
 */
package com.belrivia.yazai.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dq.itopic.activity.BaseActivity;
import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;
import com.wangjie.wheelview.WheelView;

import java.util.Arrays;

public class ToyDurSettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UCS DurSetting";

    /**
     * Display labels for the wheel and the scene rows; position i pairs with TIMEOUTS_Value[i], so
     * both arrays must keep the same length and order.
     */
    private static final String[] TIMEOUTS = { "30 秒","50 秒","1 分钟", "2 分钟", "3 分钟", "5 分钟", "8 分钟", "10 分钟",
            "15 分钟", "20 分钟", "25 分钟" , "30 分钟" };

    /**
     * Durations in seconds, the unit stored in preferences and sent to SetSong; e.g. index 2 is
     * 60.
     */
    private static final int[] TIMEOUTS_Value = { 30, 50, 60, 120, 180, 300, 480, 600, 900, 1200, 1500 , 1800 };

    private LinearLayout scene_placate;
    private LinearLayout scene_eat;
    private LinearLayout scene_play;
    private LinearLayout scene_sleep;
    private LinearLayout scene_dev;
    private Button btn_back;

    private int idx_placate = 1;
    private int idx_eat = 2;
    private int idx_play = 3;
    private int idx_sleep = 4;
    private int idx_dev = 5;

    /**
     * Labels showing each scene's current duration text.
     */
    private TextView dur_placate_tv;
    private TextView dur_eat_tv;
    private TextView dur_play_tv;
    private TextView dur_sleep_tv;
    private TextView dur_dev_tv;
    private TextView dur_com_tv;

    /**
     * Scene whose dialog is open, set in onClick (1 to 5) and read by prepareDialog and
     * closeDialog to pick which preference to use.
     */
    private int entry_idx = 1;
    /**
     * Position in TIMEOUTS of the wheel's current choice; it is seeded by prepareDialog and
     * overwritten by the wheel listener.
     */
    private int timeout_idx = 3;

    /**
     * Scratch holder for the last stored duration read; each read overwrites it, so after initView
     * it holds the dev scene's value.
     */
    private int durValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toy_dur);
        initView();
        initListener();
        UCSApplication.instance().addActivity(this);
    }

    /**
     * Binds views and, for each scene, maps the stored seconds to a label via findEntry and
     * resends the duration to Beluga, so every duration is pushed each time the screen opens.
     */
    protected void initView() {
        btn_back = (Button) findViewById(R.id.toy_dur_btn_back);
        scene_placate = (LinearLayout) findViewById(R.id.scene_placate);
        scene_eat = (LinearLayout) findViewById(R.id.scene_eat);
        scene_play = (LinearLayout) findViewById(R.id.scene_play);
        scene_sleep = (LinearLayout) findViewById(R.id.scene_sleep);
        scene_dev = (LinearLayout) findViewById(R.id.scene_dev);
        dur_placate_tv = (TextView) findViewById(R.id.dur_placate_tv);
        durValue = UCSApplication.instance().preferenceUtil.getPlacateDur();
        // The label index comes from findEntry, so the stored seconds are expected to be one of
        // the TIMEOUTS_Value entries.
        dur_placate_tv.setText(TIMEOUTS[findEntry(durValue)]);
        Beluga.SetSong(UCSApplication.SONG_CMD_DUR_PLACATE, 0, 0, 0, 0, durValue, "N/A");
        dur_eat_tv = (TextView) findViewById(R.id.dur_eat_tv);
        durValue = UCSApplication.instance().preferenceUtil.getEatDur();
        dur_eat_tv.setText(TIMEOUTS[findEntry(durValue)]);
        Beluga.SetSong(UCSApplication.SONG_CMD_DUR_EAT, 0, 0, 0, 0, durValue, "N/A");
        dur_play_tv = (TextView) findViewById(R.id.dur_play_tv);
        durValue = UCSApplication.instance().preferenceUtil.getPlayDur();
        dur_play_tv.setText(TIMEOUTS[findEntry(durValue)]);
        Beluga.SetSong(UCSApplication.SONG_CMD_DUR_PLAY, 0, 0, 0, 0, durValue, "N/A");
        dur_sleep_tv = (TextView) findViewById(R.id.dur_sleep_tv);
        durValue = UCSApplication.instance().preferenceUtil.getSleepDur();
        dur_sleep_tv.setText(TIMEOUTS[findEntry(durValue)]);
        Beluga.SetSong(UCSApplication.SONG_CMD_DUR_SLEEP, 0, 0, 0, 0, durValue, "N/A");
        dur_dev_tv = (TextView) findViewById(R.id.dur_dev_tv);
        durValue = UCSApplication.instance().preferenceUtil.getDevDur();
        dur_dev_tv.setText(TIMEOUTS[findEntry(durValue)]);
        Beluga.SetSong(UCSApplication.SONG_CMD_DUR_DEV, 0, 0, 0, 0, durValue, "N/A");
    }

    protected void initListener() {
        btn_back.setOnClickListener(this);
        scene_placate.setOnClickListener(this);
        scene_eat.setOnClickListener(this);
        scene_play.setOnClickListener(this);
        scene_sleep.setOnClickListener(this);
        scene_dev.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // entry_idx is set before showPicker because prepareDialog, called inside it, reads it to
        // find the scene's stored duration.
        if(R.id.scene_placate == v.getId()) {
            entry_idx = 1;
            showPicker("哭闹");
        }else if(R.id.scene_eat == v.getId()) {
            entry_idx = 2;
            showPicker("吃饭");
        }else if(R.id.scene_play == v.getId()) {
            entry_idx = 3;
            showPicker("玩耍");
        }else if(R.id.scene_sleep == v.getId()) {
            entry_idx = 4;
            showPicker("睡前");
        }else if(R.id.scene_dev == v.getId()) {
            entry_idx = 5;
            showPicker("课程");
        }else if(R.id.toy_dur_btn_back == v.getId()) {
            this.finish();
        }

    }

    /**
     * Builds the wheel from TIMEOUTS, preselects the scene's stored choice and shows it in a
     * dialog whose OK button commits through closeDialog; dismissing the dialog any other way
     * leaves the stored value alone.
     */
    public void showPicker(String title) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View wheelView = factory.inflate(R.layout.wheel_view, null);
        WheelView wv = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
        // The offset of 2 here is the same 2 subtracted in onSelected below.
        wv.setOffset(2);
        wv.setItems(Arrays.asList(TIMEOUTS));
        timeout_idx = prepareDialog();
        wv.setSeletion(timeout_idx);
        wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            public void onSelected(int selectedIndex, String item) {
                // Undoes the offset set above so timeout_idx indexes TIMEOUTS directly, e.g. a
                // reported 4 becomes 2, the 60-second entry.
                timeout_idx = selectedIndex - 2;
                Log.w(TAG, "[Dialog]selectedIndex: " + timeout_idx + ", item: " + item);
            }
        });
        new AlertDialog.Builder(this)
                .setTitle("“" + title + "”场景的音乐播放时长")
                .setView(wheelView)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        closeDialog();
                    }
                })
                .show();
    }

    /**
     * Commits the choice for the scene in entry_idx. When timeout_idx differs from the stored
     * value's position, it updates the label, stores TIMEOUTS_Value[timeout_idx] seconds and sends
     * the same value to Beluga. Choosing the entry that is already stored writes nothing.
     */
    public void closeDialog() {
        Log.w(TAG, "T.B.D close dialog");
        int tmpIdx;
        switch (entry_idx) {
            case 1:
                durValue = UCSApplication.instance().preferenceUtil.getPlacateDur();
                tmpIdx = findEntry(durValue);
                if (timeout_idx != tmpIdx) {
                    Log.w(TAG, "select " + timeout_idx);
                    dur_placate_tv.setText(TIMEOUTS[timeout_idx]);
                    UCSApplication.instance().preferenceUtil.setPlacateDur(TIMEOUTS_Value[timeout_idx]);
                    Beluga.SetSong(UCSApplication.SONG_CMD_DUR_PLACATE, 0, 0, 0, 0, TIMEOUTS_Value[timeout_idx], "N/A");
                }
                break;
            case 2:
                durValue = UCSApplication.instance().preferenceUtil.getEatDur();
                tmpIdx = findEntry(durValue);
                if (timeout_idx != tmpIdx) {
                    Log.w(TAG, "select " + timeout_idx);
                    dur_eat_tv.setText(TIMEOUTS[timeout_idx]);
                    UCSApplication.instance().preferenceUtil.setEatDur(TIMEOUTS_Value[timeout_idx]);
                    Beluga.SetSong(UCSApplication.SONG_CMD_DUR_EAT, 0, 0, 0, 0, TIMEOUTS_Value[timeout_idx], "N/A");
                }
                break;
            case 3:
                durValue = UCSApplication.instance().preferenceUtil.getPlayDur();
                tmpIdx = findEntry(durValue);
                if (timeout_idx != tmpIdx) {
                    Log.w(TAG, "select " + timeout_idx);
                    dur_play_tv.setText(TIMEOUTS[timeout_idx]);
                    UCSApplication.instance().preferenceUtil.setPlayDur(TIMEOUTS_Value[timeout_idx]);
                    Beluga.SetSong(UCSApplication.SONG_CMD_DUR_PLAY, 0, 0, 0, 0, TIMEOUTS_Value[timeout_idx], "N/A");
                }
                break;
            case 4:
                durValue = UCSApplication.instance().preferenceUtil.getSleepDur();
                tmpIdx = findEntry(durValue);
                if (timeout_idx != tmpIdx) {
                    Log.w(TAG, "select " + timeout_idx);
                    dur_sleep_tv.setText(TIMEOUTS[timeout_idx]);
                    UCSApplication.instance().preferenceUtil.setSleepDur(TIMEOUTS_Value[timeout_idx]);
                    Beluga.SetSong(UCSApplication.SONG_CMD_DUR_SLEEP, 0, 0, 0, 0, TIMEOUTS_Value[timeout_idx], "N/A");
                }
                break;
            case 5:
                durValue = UCSApplication.instance().preferenceUtil.getDevDur();
                tmpIdx = findEntry(durValue);
                if (timeout_idx != tmpIdx) {
                    Log.w(TAG, "select " + timeout_idx);
                    dur_dev_tv.setText(TIMEOUTS[timeout_idx]);
                    UCSApplication.instance().preferenceUtil.setDevDur(TIMEOUTS_Value[timeout_idx]);
                    Beluga.SetSong(UCSApplication.SONG_CMD_DUR_DEV, 0, 0, 0, 0, TIMEOUTS_Value[timeout_idx], "N/A");
                }
                break;
        }
    }

    /**
     * Returns the TIMEOUTS position of the stored duration for entry_idx, defaulting to 2 (60
     * seconds) when entry_idx is none of 1 to 5; it also leaves that stored value in durValue.
     */
    public int prepareDialog() {
        int tmpIdx = 2;
        switch (entry_idx) {
            case 1:
                durValue = UCSApplication.instance().preferenceUtil.getPlacateDur();
                tmpIdx = findEntry(durValue);
                break;
            case 2:
                durValue = UCSApplication.instance().preferenceUtil.getEatDur();
                tmpIdx = findEntry(durValue);
                break;
            case 3:
                durValue = UCSApplication.instance().preferenceUtil.getPlayDur();
                tmpIdx = findEntry(durValue);
                break;
            case 4:
                durValue = UCSApplication.instance().preferenceUtil.getSleepDur();
                tmpIdx = findEntry(durValue);
                break;
            case 5:
                durValue = UCSApplication.instance().preferenceUtil.getDevDur();
                tmpIdx = findEntry(durValue);
                break;
        }
        return tmpIdx;
    }

    /**
     * Linear search for value in TIMEOUTS_Value that returns its index, e.g. 300 → 5; when no
     * entry matches, the loop ends at TIMEOUTS_Value.length, 12, e.g. 45 → 12.
     */
    public int findEntry(int value) {
        int i = 0;
        while (i < TIMEOUTS_Value.length) {
            if (TIMEOUTS_Value[i] == value) {
                break;
            }
            i++;
        }
        return i;
    }
}
