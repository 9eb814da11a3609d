/*
 * Shows a full-screen map with no title bar, centred on and marking the point whose latitude and
 * longitude arrive as the intent extras "seleLat" and "seleLng".
 */
package com.ew.mmad.serve;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.ew.mmad.R;

/**
 * The map centred on the chosen place (extras "seleLat" and "seleLng"), with its marker.
 */
public class ActivityServeHospitalMap extends Activity {

	MapView map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_serve_hospital_map);
		map = (MapView) findViewById(R.id.map);
		// A missing extra reads as 0, so without the extras the map centres on latitude 0,
		// longitude 0.
		LatLng point = new LatLng(getIntent().getDoubleExtra("seleLat", 0), getIntent().getDoubleExtra("seleLng", 0));
		map.setCenter(point);
		map.setMarker(point);
	}
}
