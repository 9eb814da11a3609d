/*
 * Lists places near the user's last known position, found by a Baidu POI nearby search for the
 * keyword, and opens ActivityServeHospitalMap at a tapped entry. onCreate sets up the title bar,
 * adapter and click listener, then calls searchProcess, which starts the search only when
 * BaseApplication holds coordinates below 180; otherwise it shows a toast. The result arrives
 * later in onGetPoiResult, which stores the places in poiList and tells the adapter to redraw. The
 * adapter and the item click both index poiList by row position. The PoiSearch made in onCreate is
 * destroyed in onDestroy.
 */
package com.ew.mmad.serve;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.utils.DistanceUtil;
import com.ew.mmad.ActivityMore;
import com.ew.mmad.BaseApplication;
import com.ew.mmad.R;
import com.ew.mmad.custom.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ActivityServeHospitalList extends FragmentActivity implements
		OnGetPoiSearchResultListener {
	/**
	 * Created in onCreate with this activity as its result listener, and destroyed in onDestroy.
	 */
	private PoiSearch mPoiSearch = null;
	ListView hospitals_list;
	/** What the list searches for and its title; the drugstore list sets its own. */
	String keyword = "医院", title = "附近医院";
	private View.OnClickListener toBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActivityServeHospitalList.this.finish();
		}
	};
	private View.OnClickListener toMoreActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityServeHospitalList.this,
					ActivityMore.class);
			startActivity(intent);
		}
	};
	/**
	 * Sends the tapped place's coordinates as the "seleLat" and "seleLng" extras; rows exist only
	 * once poiList is filled, so the position always indexes a loaded place.
	 */
	AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
	 
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(ActivityServeHospitalList.this,
					ActivityServeHospitalMap.class);
			intent.putExtra("seleLat", poiList.get(position).location.latitude);
			intent.putExtra("seleLng", poiList.get(position).location.longitude);
			startActivity(intent);
		}
	};

	/**
	 * Draws one row per entry in poiList; getCount reports 0 while poiList is null, so the list
	 * stays empty until the first successful result.
	 */
	BaseAdapter hospitals_adapter=new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 初始化视图对象
			ViewHolder viewHolder;
			// A row is inflated only when no recycled view is offered; its four TextViews are
			// cached in a ViewHolder tag so reused rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						parent.getContext()).inflate(
						R.layout.item_hospitals,
						null);
				// 存放控件到viewHolder
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.name);
				viewHolder.distance = (TextView) convertView.findViewById(
						R.id.distance);
				viewHolder.lng = (TextView) convertView.findViewById(
						R.id.lng);
				viewHolder.lat = (TextView) convertView.findViewById(
						R.id.lat);
				convertView.setTag(viewHolder);
			} else {
				// 取出缓存控件
				viewHolder = (ViewHolder) convertView.getTag();
			}

				viewHolder.name.setText(poiList.get(position).name);
				// Distance is written only when both stored coordinates are below 181.
				// DistanceUtil gives metres, so dividing by 1000 gives kilometres: 2345 m shows as
				// 2.35 with the two-decimal format.
				if (BaseApplication.nowMyLat<181 && BaseApplication.nowMyLng<181){
					LatLng poiLoc=new LatLng(BaseApplication.nowMyLat,BaseApplication.nowMyLng);
				double dis = DistanceUtil.getDistance(poiList.get(position).location, poiLoc)/1000;
				viewHolder.distance.setText( String.format("%.2f公里", dis));
				}
				viewHolder.lng.setText(String.format("%f", poiList.get(position).location.longitude));
				viewHolder.lat.setText(String.format("%f", poiList.get(position).location.latitude));

			return convertView;
		}
 
		@Override
		public long getItemId(int position) {
			return position;
		}
 
		@Override
		public Object getItem(int position) {
			// Returns the index, not the PoiInfo; code that needs the place reads poiList
			// directly.
			return position;
		}
 
		@Override
		public int getCount() {
			return poiList == null ? 0 : poiList.size();
		}
	};
	/**
	 * Null until the first NO_ERROR result, then replaced as a whole by each later one.
	 */
	List<PoiInfo> poiList=null;

 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_serve_hospital_list);
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);

		TitleView mTitle = (TitleView) this.findViewById(R.id.title_view);
		hospitals_list=(ListView)findViewById(R.id.hospitals_list);

		mTitle.getTitleBackAndMenu(title, toBackListener,
				toMoreActivityListener);
		hospitals_list.setAdapter(hospitals_adapter);
		hospitals_list.setOnItemClickListener(itemClickListener);
		// Runs after the adapter is attached, so a result can refresh the list when it arrives.
		searchProcess();
	}
 
	@Override
	protected void onDestroy() {
		// Releases the search object before the activity is torn down; it is not used after this.
		mPoiSearch.destroy();
		super.onDestroy();
	}
 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
 
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
 
	public void searchProcess() {
		// Searches only when both stored coordinates are below 180; otherwise a long toast asks
		// the user to retry later and no request is made.
		if (BaseApplication.nowMyLat<180 && BaseApplication.nowMyLng<180){
		PoiNearbySearchOption poiNearbySearchOption = new PoiNearbySearchOption();
		poiNearbySearchOption.location(new LatLng(BaseApplication.nowMyLat,
				BaseApplication.nowMyLng));
		poiNearbySearchOption.keyword(keyword);
		// 50000 m is a 50 km radius; each page holds up to 50 places.
		poiNearbySearchOption.radius(50000);//范围50000米
		poiNearbySearchOption.pageCapacity(50);//容量为50个
		mPoiSearch.searchNearby(poiNearbySearchOption);
		}else Toast.makeText(this, "还没获取你的位置，请稍后重试！",
		 Toast.LENGTH_LONG).show();
	}
 
	@Override
	public void onGetPoiResult(PoiResult result) {
		// Null or not-found results leave the current list as it is; NO_ERROR replaces it,
		// AMBIGUOUS_KEYWORD shows a toast, and any other error code is ignored.
		if (result == null
				|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			poiList =result.getAllPoi();
			hospitals_adapter.notifyDataSetChanged();
		} else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			Toast.makeText(this, "抱歉，没有找到！",
					Toast.LENGTH_LONG).show();
		}
	}
 
	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
	 
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
 
	public class ViewHolder {
 
		// 名字
		public TextView name;
		//距离
		public TextView distance;
		// 经度
		public TextView lng;
		//纬度
		public TextView lat;
 
	}

}
