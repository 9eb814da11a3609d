/*
 * Shows a two-by-two grid of four colored service tiles and starts location updates through the
 * application's shared location client. Tile size comes from the screen width and density stored
 * in the shared session. It is computed in onCreate and applied to the grid in onResume, so
 * onCreate must run first. Tapping a tile opens the hospital list or drugstore list, or shows a
 * toast. The title bar's left button opens the login group and finishes this screen, and its menu
 * button opens the more screen.
 */
package com.ew.mmad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClientOption;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.login.ActivityLoginGroup;
import com.ew.mmad.serve.ActivityServeDrugstoreList;
import com.ew.mmad.serve.ActivityServeHospitalList;
import com.ew.mmad.util.SessionConfig;
import com.umeng.analytics.MobclickAgent;

import telvino.util.Session;

public class ActivityServe extends Activity {
	GridView service_list;
	/**
	 * Parallel arrays indexed by grid position; getCount uses title's length, so content and color
	 * need at least as many entries or getView goes out of bounds.
	 */
	String[] title = new String[] { "医院", "药店", "血压专科", " " };
	String[] content = new String[] { "常见病挂号", "配送服务", "医生咨询", "中医服务" };
	/**
	 * Fully opaque ARGB background colors, one per tile.
	 */
	int[] color = new int[] { 0xff00A0EA, 0xffBD32A7, 0xffED6942, 0xff22AD38 };
	/**
	 * Side length in pixels of one square tile; overwritten in onCreate.
	 */
	int height = 160;
	float density;
	Session session = Session.getSession();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serve);

		TitleView mTitle = (TitleView) findViewById(R.id.title_view);
		service_list = (GridView) findViewById(R.id.service_list);

		mTitle.getTitleBackAndMenu("服务", titleBtnLeftListener, toMoreActivityListener);

		service_list.setAdapter(service_adapter);

		service_list.setOnItemClickListener(itemClickListener);

		// Both session values must already be stored: a missing key yields null, and unboxing null
		// here throws NullPointerException.
		int width = (Integer) session.get(SessionConfig.WIDTH);
		density = (Float) session.get(SessionConfig.DENSITY);
		// Two tiles per row minus a density-scaled margin, e.g. width 1080 and density 3 give 540
		// - 127.5 = 412.5, truncated to 412.
		height = (int) (width / 2 - 42.5 * density);

		// Options are set before start() so the first request already uses them.
		InitLocation();
		BaseApplication.mLocationClient.start();
		Log.i("rocBaidu", "onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Grid is two tiles plus a density-scaled gap wide and high, e.g. 412 * 2 + 5 * 3 = 839
		// pixels.
		service_list.getLayoutParams().width = (int) (height * 2 + 5 * density);
		service_list.getLayoutParams().height = (int) (height * 2 + 5 * density);

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the client started in onCreate so updates don't outlive this screen.
		BaseApplication.mLocationClient.stop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void InitLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		option.setCoorType("gcj02");//设置返回结果的坐标系类型
		option.setScanSpan(10000);//设置发起定位请求的间隔时间为10000ms
		option.setIsNeedAddress(true);//返回的定位结果包含地址信息
		BaseApplication.mLocationClient.setLocOption(option);
	}

	private View.OnClickListener titleBtnLeftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityServe.this, ActivityLoginGroup.class);
			startActivity(intent);
			finish();
		}
	};
	
	private View.OnClickListener toMoreActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityServe.this, ActivityMore.class);
			startActivity(intent);
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions follow the order of the title array: 0 hospital, 1 drugstore, 2 and 3 only
			// show an under-construction toast.
			switch (position) {
			case 0:
				Intent intent = new Intent(ActivityServe.this, ActivityServeHospitalList.class);
				startActivity(intent);
				break;
			case 1:
				Intent intentDrug = new Intent(ActivityServe.this, ActivityServeDrugstoreList.class);
				startActivity(intentDrug);
				break;
			case 2:
				Toast.makeText(ActivityServe.this, "正在施工", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(ActivityServe.this, "正在施工", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reuses recycled tile views through a ViewHolder stored as the view's tag, so findViewById
	 * runs only when a view is first inflated.
	 */
	BaseAdapter service_adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service, null);
				holder = new ViewHolder();
				holder.layout = (RelativeLayout) convertView;
				holder.content = (TextView) convertView.findViewById(R.id.content);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each tile shows its title and its content text on two lines.
			holder.content.setText(title[position] + "\n" + content[position]);
			holder.layout.setBackgroundColor(color[position]);

			// With no layout params, new ones fill the width at tile height; otherwise the text is
			// made a square of tile height on each side.
			if (holder.content.getLayoutParams() == null) {
				holder.content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height));
			} else {
				holder.content.getLayoutParams().height = height;
				holder.content.getLayoutParams().width = height;
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			// Items carry no data of their own; the position itself is returned.
			return position;
		}

		@Override
		public int getCount() {
			return title.length;
		}
	};

	public class ViewHolder {
		public RelativeLayout layout;
		public TextView content;
	}

}
