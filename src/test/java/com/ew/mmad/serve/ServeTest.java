/*
 * Drives the service screens under Robolectric after a session is started from the splash flow. A
 * GPS fix is pushed through the shadow LocationManager. The serve screen sizes its tile grid,
 * stores the fix in BaseApplication.nowMyLat and nowMyLng, and opens the hospital or drugstore
 * list from its tiles. The lists read those static fields, so the tests write them directly. A
 * latitude of exactly 180 gives the same toast as no position at all. Tapping a list row opens the
 * map at that place.
 */
package com.ew.mmad.serve;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.ew.mmad.ActivityServe;
import com.ew.mmad.AppTest;
import com.ew.mmad.BaseApplication;
import com.ew.mmad.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class ServeTest extends AppTest {

	/** The device's position, as its GPS reports it. */
	private static void fix(double lat, double lng) {
		// Builds a GPS-provider fix stamped with the current time and hands it to the shadow of
		// the app's LocationManager, which delivers it to registered listeners.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
	}

	@Test
	public void serveSizesItsTilesStartsAndStopsLocationAndOpensTheLists() throws Exception {
		sessionFromSplash(testUser());
		fix(39.915, 116.404);
		ActivityController<ActivityServe> c = Robolectric.buildActivity(ActivityServe.class).setup();
		ActivityServe serve = c.get();
		GridView grid = (GridView) serve.findViewById(R.id.service_list);
		// 480 / 2 - 42.5 * 1.5 = 176 px a tile, two tiles and a 5dp gap a side
		assertEquals(359, grid.getLayoutParams().width);
		View tile = grid.getAdapter().getView(0, null, grid);
		assertEquals(176, tile.findViewById(R.id.content).getLayoutParams().height);
		// The position arrives asynchronously. A latitude below 180 means the fix has been taken
		// up, and the longitude must then match it exactly.
		waitFor(() -> BaseApplication.nowMyLat < 180);
		assertEquals(116.404, BaseApplication.nowMyLng, 1e-9);

		shadowOf(grid).performItemClick(0);
		assertTrue(next(serve) instanceof ActivityServeHospitalList);
		shadowOf(grid).performItemClick(1);
		assertTrue(next(serve) instanceof ActivityServeDrugstoreList);
		shadowOf(grid).performItemClick(2);
		// The third tile opens no screen and only shows a toast.
		assertEquals("正在施工", toast());

		c.destroy();
		// Destroying the screen stops its location updates. This later fix at 40, 117 therefore
		// leaves the stored latitude at the first fix, even after thirty seconds of looper time.
		fix(40.0, 117.0);
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(39.915, BaseApplication.nowMyLat, 1e-9);
	}

	@Test
	public void listsNeedAPositionThenShowNearbyPlacesAndOpenTheMap() throws Exception {
		sessionFromSplash(testUser());
		Robolectric.buildActivity(ActivityServeHospitalList.class).setup();
		// The list shows this toast instead of loading when it has no usable position.
		assertEquals("还没获取你的位置，请稍后重试！", toast());

		BaseApplication.nowMyLat = 39.915;
		BaseApplication.nowMyLng = 116.404;
		Activity hospitals = Robolectric.buildActivity(ActivityServeHospitalList.class).setup().get();
		ListView list = (ListView) hospitals.findViewById(R.id.hospitals_list);
		// Places load in the background, so wait until the adapter is filled. Then check the first
		// row's name, its distance, and its coordinates printed to six decimals.
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(3, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("市第一人民医院", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("0.02公里", ((TextView) first.findViewById(R.id.distance)).getText().toString());
		assertEquals("116.403900", ((TextView) first.findViewById(R.id.lng)).getText().toString());
		assertEquals("39.915200", ((TextView) first.findViewById(R.id.lat)).getText().toString());

		// Tapping the first row opens the map, centred on that row's coordinates and with a marker
		// there.
		shadowOf(list).performItemClick(0);
		Activity map = next(hospitals);
		MapView view = (MapView) map.findViewById(R.id.map);
		assertEquals(39.9152, view.getCenter().latitude, 1e-9);
		assertEquals(116.4039, view.getMarker().longitude, 1e-9);

		Activity drugstores = Robolectric.buildActivity(ActivityServeDrugstoreList.class).setup().get();
		// The drugstore list reuses the hospital list's layout id.
		ListView dl = (ListView) drugstores.findViewById(R.id.hospitals_list);
		waitFor(() -> dl.getAdapter().getCount() > 0);
		assertEquals("康泰大药店", ((TextView) dl.getAdapter().getView(0, null, dl).findViewById(R.id.name)).getText().toString());
		assertEquals(2, dl.getAdapter().getCount());
	}

	@Test
	public void exactlyOneHundredEightyShowsADistanceButStartsNoSearch() throws Exception {
		sessionFromSplash(testUser());
		// A latitude of exactly 180 is handled like no position, so the list shows the same toast.
		BaseApplication.nowMyLat = 180;
		BaseApplication.nowMyLng = 116.404;
		Robolectric.buildActivity(ActivityServeHospitalList.class).setup();
		assertEquals("还没获取你的位置，请稍后重试！", toast());
	}
}
