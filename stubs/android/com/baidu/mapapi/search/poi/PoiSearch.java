/*
 * Stand-in for Baidu's place search (the search server can't be had here). It searches the small
 * data file pois.txt beside it (name, latitude, longitude a line): names that hold the keyword,
 * within the radius, nearest first, at most pageCapacity. The result goes to the listener on the
 * main thread.
 */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {

	private OnGetPoiSearchResultListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchNearby(final PoiNearbySearchOption option) {
		if (option.location == null) {
			return false;
		}
		final List<PoiInfo> found = new ArrayList<PoiInfo>();
		for (PoiInfo poi : load()) {
			if (poi.name.contains(option.keyword)
					&& DistanceUtil.getDistance(poi.location, option.location) <= option.radius) {
				found.add(poi);
			}
		}
		Collections.sort(found, new Comparator<PoiInfo>() {
			@Override
			public int compare(PoiInfo a, PoiInfo b) {
				return Double.compare(DistanceUtil.getDistance(a.location, option.location),
						DistanceUtil.getDistance(b.location, option.location));
			}
		});
		final PoiResult result = new PoiResult(found.subList(0, Math.min(found.size(), option.pageCapacity)));
		main.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}

	private static List<PoiInfo> load() {
		List<PoiInfo> list = new ArrayList<PoiInfo>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				PoiSearch.class.getResourceAsStream("pois.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split(",");
				if (f.length == 3) {
					PoiInfo poi = new PoiInfo();
					poi.name = f[0];
					poi.location = new LatLng(Double.parseDouble(f[1]), Double.parseDouble(f[2]));
					list.add(poi);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return list;
	}
}
