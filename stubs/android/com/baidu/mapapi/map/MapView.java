/*
 * Stand-in for Baidu's MapView (a map renderer is not rebuilt here): a plain view that shows the
 * point it is centred on and its marker, with their coordinates.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

public class MapView extends View {

	private static final double METRES_PER_DEGREE = 111320.0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LatLng center;
	private LatLng marker;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xe8, 0xf0, 0xd8));
	}

	public void setCenter(LatLng center) {
		this.center = center;
		invalidate();
	}

	public LatLng getCenter() {
		return center;
	}

	public void setMarker(LatLng marker) {
		this.marker = marker;
		invalidate();
	}

	public LatLng getMarker() {
		return marker;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (center == null) {
			return;
		}
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		paint.setColor(Color.GRAY);
		canvas.drawLine(cx, 0, cx, getHeight(), paint);
		canvas.drawLine(0, cy, getWidth(), cy, paint);
		if (marker != null) {
			// A fixed 2 metres per pixel is used here. Baidu's own map view draws at a zoom level
			// that can be changed.
			float metresPerPixel = 2f;
			float mx = cx + (float) ((marker.longitude - center.longitude) * METRES_PER_DEGREE
					* Math.cos(Math.toRadians(center.latitude)) / metresPerPixel);
			float my = cy - (float) ((marker.latitude - center.latitude) * METRES_PER_DEGREE / metresPerPixel);
			paint.setColor(Color.RED);
			canvas.drawCircle(mx, my, 16, paint);
		}
		paint.setColor(Color.BLACK);
		paint.setTextSize(28);
		canvas.drawText(String.format(Locale.US, "%.6f, %.6f", center.latitude, center.longitude), 16, getHeight() - 16, paint);
	}
}
