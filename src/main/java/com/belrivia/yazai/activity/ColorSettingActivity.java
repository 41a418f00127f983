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
	private String idx;
	private TextView titleTv;
	private ListView mListView;
	private ColorListAdapter listAdapter;
	private List<Integer> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color);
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
			Intent i = new Intent("color.refresh");
			i.putExtra("idx", idx);
			i.putExtra("color", String.valueOf(list.get(position)));
			sendBroadcast(i);
			finish();
		}
	}
	
	private void getColorData(){
		list.add(-13668127);
		list.add(-11282582);
		list.add(-2250181);
		list.add(-1769457);
		list.add(-1);
		list.add(-332841);
		list.add(-133658);
		list.add(-16);
		list.add(-2578);
		list.add(-460545);
		list.add(-1286);
		list.add(-331546);
		
		list.add(-14901078);
		list.add(-9987670);
		list.add(-7480585);
		list.add(-10247689);
		list.add(-9380901);
		list.add(-16731410);
		list.add(-15904885);
		list.add(-12356950);
		list.add(-10915411);
		list.add(-10185235);
		list.add(-4268826);
		list.add(-15918557);
		
		list.add(-15234661);
		list.add(-3615269);
		list.add(-10049029);
		list.add(-16672651);
		list.add(-10234294);
		list.add(-8457604);
		list.add(-11672948);
		list.add(-5184852);
		list.add(-10260649);
		list.add(-12219648);
		list.add(-14657778);
		list.add(-10784222);
		
		list.add(-9728477);
		list.add(-7944580);
		list.add(-2555929);
		list.add(-13046472);
		list.add(-11044501);
		list.add(-1484961);
		list.add(-6874352);
		list.add(-940126);
		list.add(-1827018);
		list.add(-41062);
		list.add(-3318692);
		list.add(-4315611);
		
		list.add(-1015680);
		list.add(-11533284);
		list.add(-899265);
		list.add(-40121);
		list.add(-38476);
		list.add(-6943);
		list.add(-4517340);
		list.add(-9894558);
		list.add(-3185429);
		list.add(-1723157);
		list.add(-7578140);
		list.add(-4235265);
		
		list.add(-7641461);
		list.add(-3368500);
		list.add(-7920041);
		list.add(-60269);
		list.add(-13235368);
		list.add(-7888915);
		list.add(-2461482);
		list.add(-2643405);
		list.add(-4132313);
		list.add(-1711302);
		list.add(-3298515);
		list.add(-69195);
		
		list.add(-7637742);
		list.add(-990533);
		list.add(-987433);
		list.add(-657956);
		list.add(-869535);
		list.add(-4692443);
		list.add(-473713);
		list.add(-353713);
		list.add(-1208031);
		list.add(-552649);
		
		listAdapter.setData(list);
		mListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}
}
