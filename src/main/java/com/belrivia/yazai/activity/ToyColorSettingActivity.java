/*
 * Shows the device colour chosen for each of six scenes and keeps it in step with stored
 * preferences and the native Beluga layer. On creation, initView reads each stored colour, paints
 * the matching swatch view and sends the colour through Beluga.SetSong. Tapping a scene row opens
 * ColorSettingActivity with that scene's index and label. A "color.refresh" broadcast carrying an
 * index and a colour then repaints the swatch, saves the colour, resends it and refreshes the
 * beacon. The receiver is registered only after the views are bound, and it is unregistered in
 * onDestroy.
 */
package com.belrivia.yazai.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dq.itopic.activity.BaseActivity;
import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;

public class ToyColorSettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UCS ColorSetting";

    /**
     * Tappable rows, one per scene; initListener attaches a click handler to each that starts the
     * colour picker.
     */
    private LinearLayout scene_placate;
    private LinearLayout scene_eat;
    private LinearLayout scene_play;
    private LinearLayout scene_sleep;
    private LinearLayout scene_dev;
    private LinearLayout scene_com;
    private Button btn_back;

    /**
     * Scene indices sent as the "idx" extra; they equal the case labels in
     * MessageReceiver.onReceive, so changing one means changing the other.
     */
    private int idx_placate = 1;
    private int idx_eat = 2;
    private int idx_play = 3;
    private int idx_sleep = 4;
    private int idx_dev = 5;
    private int idx_com = 6;

    /**
     * Scene labels; their current text is passed on as the picker's "title" extra.
     */
    private TextView color_placate_tv;
    private TextView color_eat_tv;
    private TextView color_play_tv;
    private TextView color_sleep_tv;
    private TextView color_dev_tv;
    private TextView color_com_tv;

    /**
     * Colour swatches whose background is set to the scene colour at start-up and on each refresh
     * broadcast.
     */
    private View color_placate_btn;
    private View color_eat_btn;
    private View color_play_btn;
    private View color_sleep_btn;
    private View color_dev_btn;
    private View color_com_btn;

    /**
     * Held so onDestroy can unregister the same instance that registerMessageReceiver created.
     */
    private MessageReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toy_color);
        // Views are bound before the receiver is registered because onReceive writes to the swatch
        // fields, which are null until initView runs.
        initView();
        initListener();
        UCSApplication.instance().addActivity(this);
        registerMessageReceiver();
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver; it is registered once per onCreate, so each creation is matched
        // by one unregister here.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("color.refresh");
        // From API 33 (TIRAMISU) a context-registered receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering "color.refresh" here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMessageReceiver, filter);
        }
    }

    /**
     * Handles "color.refresh" by applying one scene's new colour to its view, the stored
     * preferences and the native layer, then refreshing the beacon.
     */
    public class MessageReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("color.refresh")) {
                Bundle bundle = intent.getExtras();
                // Both extras are decimal strings; the colour is a signed ARGB int, e.g. opaque
                // 0xFF336699 arrives as "-13408615".
                String idx_str = bundle.getString("idx");
                String color_str = bundle.getString("color");
                // Integer.parseInt throws NumberFormatException for a missing (null) or
                // non-numeric extra, so the sender must supply both.
                int idx = Integer.parseInt(idx_str);
                int value = Integer.parseInt(color_str);
                // An index outside 1..6 matches no case: nothing is painted or saved, but
                // SetBeacon below still runs.
                switch (idx) {
                    case 1:
                        color_placate_btn.setBackgroundColor(value);
                        UCSApplication.instance().preferenceUtil.setPlacateColor(value);
                        // The swatch keeps the full ARGB value, while the mask clears the alpha
                        // byte before SetSong, e.g. 0xFF336699 is sent as 0x336699.
                        Beluga.SetSong(UCSApplication.SONG_CMD_COLOR_PLACATE, 0, 0, 0, 0, value&0xFFFFFF, "N/A");
                        break;
                    case 2:
                        color_eat_btn.setBackgroundColor(value);
                        UCSApplication.instance().preferenceUtil.setEatColor(value);
                        Beluga.SetSong(UCSApplication.SONG_CMD_COLOR_EAT, 0, 0, 0, 0, value&0xFFFFFF, "N/A");
                        break;
                    case 3:
                        color_play_btn.setBackgroundColor(value);
                        UCSApplication.instance().preferenceUtil.setPlayColor(value);
                        Beluga.SetSong(UCSApplication.SONG_CMD_COLOR_PLAY, 0, 0, 0, 0, value&0xFFFFFF, "N/A");
                        break;
                    case 4:
                        color_sleep_btn.setBackgroundColor(value);
                        UCSApplication.instance().preferenceUtil.setSleepColor(value);
                        Beluga.SetSong(UCSApplication.SONG_CMD_COLOR_SLEEP, 0, 0, 0, 0, value&0xFFFFFF, "N/A");
                        break;
                    case 5:
                        color_dev_btn.setBackgroundColor(value);
                        UCSApplication.instance().preferenceUtil.setDevColor(value);
                        Beluga.SetSong(UCSApplication.SONG_CMD_COLOR_DEV, 0, 0, 0, 0, value&0xFFFFFF, "N/A");
                        break;
                    case 6:
                        color_com_btn.setBackgroundColor(value);
                        UCSApplication.instance().preferenceUtil.setComColor(value);
                        Beluga.SetSong(UCSApplication.SONG_CMD_COLOR_COM, 0, 0, 0, 0, value&0xFFFFFF, "N/A");
                        break;
                }
                // Runs after any refresh so the beacon is updated with the application's current
                // target phase.
                Beluga.SetBeacon(UCSApplication.instance().getTgtPhase());
            }
        }

    }

    /**
     * Binds all views and, for each of the six scenes in turn, reads the stored colour, paints its
     * swatch and pushes the colour to Beluga, so opening this screen resends every colour even if
     * none changed.
     */
    protected void initView() {
        btn_back = (Button) findViewById(R.id.toy_color_btn_back);
        scene_placate = (LinearLayout) findViewById(R.id.scene_placate);
        scene_eat = (LinearLayout) findViewById(R.id.scene_eat);
        scene_play = (LinearLayout) findViewById(R.id.scene_play);
        scene_sleep = (LinearLayout) findViewById(R.id.scene_sleep);
        scene_dev = (LinearLayout) findViewById(R.id.scene_dev);
        scene_com = (LinearLayout) findViewById(R.id.scene_com);
        color_placate_tv = (TextView) findViewById(R.id.color_placate_tv);
        color_eat_tv = (TextView) findViewById(R.id.color_eat_tv);
        color_play_tv = (TextView) findViewById(R.id.color_play_tv);
        color_sleep_tv = (TextView) findViewById(R.id.color_sleep_tv);
        color_dev_tv = (TextView) findViewById(R.id.color_dev_tv);
        color_com_tv = (TextView) findViewById(R.id.color_com_tv);

        color_placate_btn = findViewById(R.id.color_placate_btn);
        int placate_color = UCSApplication.instance().preferenceUtil.getPlacateColor();
        color_placate_btn.setBackgroundColor(placate_color);
        // Same alpha-clearing mask as in onReceive, so the native side receives only the 24-bit
        // RGB part.
        Beluga.SetSong(UCSApplication.SONG_CMD_COLOR_PLACATE, 0, 0, 0, 0, placate_color&0xFFFFFF, "N/A");

        color_eat_btn = findViewById(R.id.color_eat_btn);
        int eat_color = UCSApplication.instance().preferenceUtil.getEatColor();
        color_eat_btn.setBackgroundColor(eat_color);
        Beluga.SetSong(UCSApplication.SONG_CMD_COLOR_EAT, 0, 0, 0, 0, eat_color&0xFFFFFF, "N/A");

        color_play_btn = findViewById(R.id.color_play_btn);
        int play_color = UCSApplication.instance().preferenceUtil.getPlayColor();
        color_play_btn.setBackgroundColor(play_color);
        Beluga.SetSong(UCSApplication.SONG_CMD_COLOR_PLAY, 0, 0, 0, 0, play_color&0xFFFFFF, "N/A");

        color_sleep_btn = findViewById(R.id.color_sleep_btn);
        int sleep_color = UCSApplication.instance().preferenceUtil.getSleepColor();
        color_sleep_btn.setBackgroundColor(sleep_color);
        Beluga.SetSong(UCSApplication.SONG_CMD_COLOR_SLEEP, 0, 0, 0, 0, sleep_color&0xFFFFFF, "N/A");

        color_dev_btn = findViewById(R.id.color_dev_btn);
        int dev_color = UCSApplication.instance().preferenceUtil.getDevColor();
        color_dev_btn.setBackgroundColor(dev_color);
        Beluga.SetSong(UCSApplication.SONG_CMD_COLOR_DEV, 0, 0, 0, 0, dev_color&0xFFFFFF, "N/A");

        color_com_btn = findViewById(R.id.color_com_btn);
        int com_color = UCSApplication.instance().preferenceUtil.getComColor();
        color_com_btn.setBackgroundColor(com_color);
        Beluga.SetSong(UCSApplication.SONG_CMD_COLOR_COM, 0, 0, 0, 0, com_color&0xFFFFFF, "N/A");
    }

    /**
     * Each scene row starts ColorSettingActivity with its index as a string, the same form
     * onReceive parses, and its label text as the title.
     */
    protected void initListener() {
        btn_back.setOnClickListener(this);
        scene_placate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ToyColorSettingActivity.this,
                        ColorSettingActivity.class);
                intent.putExtra("idx",String.valueOf(idx_placate));
                intent.putExtra("title",color_placate_tv.getText());
                startActivity(intent);
            }
        });
        scene_eat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ToyColorSettingActivity.this,
                        ColorSettingActivity.class);
                intent.putExtra("idx",String.valueOf(idx_eat));
                intent.putExtra("title",color_eat_tv.getText());
                startActivity(intent);
            }
        });
        scene_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ToyColorSettingActivity.this,
                        ColorSettingActivity.class);
                intent.putExtra("idx",String.valueOf(idx_play));
                intent.putExtra("title",color_play_tv.getText());
                startActivity(intent);
            }
        });
        scene_sleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ToyColorSettingActivity.this,
                        ColorSettingActivity.class);
                intent.putExtra("idx",String.valueOf(idx_sleep));
                intent.putExtra("title",color_sleep_tv.getText());
                startActivity(intent);
            }
        });
        scene_dev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ToyColorSettingActivity.this,
                        ColorSettingActivity.class);
                intent.putExtra("idx",String.valueOf(idx_dev));
                intent.putExtra("title",color_dev_tv.getText());
                startActivity(intent);
            }
        });
        scene_com.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ToyColorSettingActivity.this,
                        ColorSettingActivity.class);
                intent.putExtra("idx",String.valueOf(idx_com));
                intent.putExtra("title",color_com_tv.getText());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Only the back button is routed here; the scene rows have their own listeners.
        if(R.id.toy_color_btn_back == v.getId()) {
            this.finish();
        }

    }

}
