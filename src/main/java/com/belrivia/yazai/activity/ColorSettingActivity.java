/*
 * Shows a fixed palette of colours in a list and reports the one the user taps. The caller must
 * start it with "title" and "idx" extras: the title labels the screen, and idx is passed back
 * untouched so the receiver knows which setting the colour belongs to. A tap sends a
 * "color.refresh" broadcast carrying idx and the chosen colour, then closes the screen. The
 * palette is built once in initView through getColorData, which also attaches the adapter.
 */
package com.belrivia.yazai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dq.itopic.activity.BaseActivity;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;
import com.belrivia.yazai.adapter.ColorListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ColorSettingActivity extends BaseActivity implements OnClickListener, OnItemClickListener{
	private static final String TAG = "UCS Color";
	private Button btn_back;
	private String titleStr;
	/**
	 * Key passed back in the result broadcast; this screen never reads or changes its contents.
	 */
	private String idx;
	private TextView titleTv;
	private ListView mListView;
	private ColorListAdapter listAdapter;
	/**
	 * Holds the palette in display order, so a list position maps directly to its colour value.
	 */
	private List<Integer> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color);
		// getExtras() is dereferenced without a check, so starting this screen without extras
		// throws here.
		Bundle extras = getIntent().getExtras();
		titleStr = extras.getString("title");
		idx = extras.getString("idx");
		initView();
		initListener();
		UCSApplication.instance().addActivity(this);
	}
	protected void initView(){
		btn_back			= (Button) findViewById(R.id.color_btn_back);
		titleTv				= (TextView)findViewById(R.id.color_title);
		titleTv.setText(titleStr);
		mListView			= (ListView) findViewById(R.id.color_listview);
		mListView.setOnItemClickListener(this);
		listAdapter			= new ColorListAdapter(this);
		list 				= new ArrayList<Integer>();
		// Must run after mListView and listAdapter are assigned, because getColorData attaches the
		// adapter to the list view.
		getColorData();
	}
	protected void initListener(){
		btn_back.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if (R.id.color_btn_back == v.getId()) {
			this.finish();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent.getId() == R.id.color_listview){
			Log.w(TAG,"color clicked, position " + position + ", color " + list.get(position));
			// The result goes out as a broadcast rather than through setResult, so only a receiver
			// registered for "color.refresh" sees it.
			Intent i = new Intent("color.refresh");
			i.putExtra("idx", idx);
			// The colour is sent as the decimal text of the int. Each literal here has its top
			// byte set, so the text is negative, and the receiver has to parse it back as a signed
			// int.
			i.putExtra("color", String.valueOf(list.get(position)));
			sendBroadcast(i);
			finish();
		}
	}
	
	/**
	 * Fills the palette in a fixed order; the order of the add calls sets each colour's list
	 * position. The adapter is given the list only after every entry is added, and
	 * notifyDataSetChanged makes the list view draw them.
	 */
	private void getColorData(){
		list.add(0xff2f70e1);
		list.add(0xff53d76a);
		list.add(0xffddaa3b);
		list.add(0xffe5000f);
		list.add(0xffffffff);
		list.add(0xfffaebd7);
		list.add(0xfffdf5e6);
		list.add(0xfffffff0);
		list.add(0xfffff5ee);
		list.add(0xfff8f8ff);
		list.add(0xfffffafa);
		list.add(0xfffaf0e6);
		
		list.add(0xff1ca0aa);
		list.add(0xff6799aa);
		list.add(0xff8ddaf7);
		list.add(0xff63a1f7);
		list.add(0xff70dbdb);
		list.add(0xff00b2ee);
		list.add(0xff0d4f8b);
		list.add(0xff4372aa);
		list.add(0xff5971ad);
		list.add(0xff6495ed);
		list.add(0xffbedce6);
		list.add(0xff0d1a23);
		
		list.add(0xff17899b);
		list.add(0xffc8d5db);
		list.add(0xff66a9fb);
		list.add(0xff019875);
		list.add(0xff63d64a);
		list.add(0xff7ef27c);
		list.add(0xff4de28c);
		list.add(0xffb0e2ac);
		list.add(0xff636f57);
		list.add(0xff458b00);
		list.add(0xff20570e);
		list.add(0xff5b7222);
		
		list.add(0xff6b8e23);
		list.add(0xff86c67c);
		list.add(0xffd8ffe7);
		list.add(0xff38ed38);
		list.add(0xff57796b);
		list.add(0xffe9575f);
		list.add(0xff971b10);
		list.add(0xfff1a7a2);
		list.add(0xffe41f36);
		list.add(0xffff5f9a);
		list.add(0xffcd5c5c);
		list.add(0xffbe2625);
		
		list.add(0xfff08080);
		list.add(0xff50041c);
		list.add(0xfff2473f);
		list.add(0xffff6347);
		list.add(0xffff69b4);
		list.add(0xffffe4e1);
		list.add(0xffbb1224);
		list.add(0xff690562);
		list.add(0xffcf64eb);
		list.add(0xffe5b4eb);
		list.add(0xff8c5de4);
		list.add(0xffbf5fff);
		
		list.add(0xff8b668b);
		list.add(0xffcc99cc);
		list.add(0xff872657);
		list.add(0xffff1493);
		list.add(0xff360b58);
		list.add(0xff879fed);
		list.add(0xffda70d6);
		list.add(0xffd7aa33);
		list.add(0xffc0f227);
		list.add(0xffe5e33a);
		list.add(0xffcdab2d);
		list.add(0xfffef1b5);
		
		list.add(0xff8b7512);
		list.add(0xfff0e2bb);
		list.add(0xfff0eed7);
		list.add(0xfff5f5dc);
		list.add(0xfff2bb61);
		list.add(0xffb86625);
		list.add(0xfff8c58f);
		list.add(0xfffa9a4f);
		list.add(0xffed9121);
		list.add(0xfff79137);
		
		listAdapter.setData(list);
		mListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}
}
