/*
 * Draws a pill-shaped on/off switch: green with the white knob at the right end when on, and grey
 * with the knob at the left when off. A click flips the state through setStatus, which redraws the
 * view. It then reports the new status as 1 or 0, along with the index given to setIndex, to the
 * listener if one is set. Calling setStatus from code only redraws and never notifies the
 * listener.
 */
package com.ew.mmad.custom.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a tap flips it and tells the listener the new status (1 on, 0 off) and the
 * list row it stands for.
 */
public class SlideSwitch extends View {

	public interface OnSwitchChangedListener {
		void onSwitchChanged(SlideSwitch obj, int status, int index);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean on;
	private int index;
	private OnSwitchChangedListener listener;

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is flipped before the listener runs, so the status passed to it and
				// isOn() both give the new value.
				setStatus(!on);
				if (listener != null)
					listener.onSwitchChanged(SlideSwitch.this, on ? 1 : 0, index);
			}
		});
	}

	public void setStatus(boolean on) {
		this.on = on;
		invalidate();
	}

	public boolean isOn() {
		return on;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		// The default size is 52 by 28 dp scaled by the screen density, so at density 2 it is 104
		// by 56 px. resolveSize lets an exact or smaller size from the parent win.
		setMeasuredDimension(resolveSize((int) (52 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), w = getWidth();
		paint.setColor(on ? Color.rgb(0x4c, 0xaf, 0x50) : Color.rgb(0xbd, 0xbd, 0xbd));
		canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		// The knob's radius is 3 px less than half the height, so it sits inside the track. Its
		// centre is half a height from the chosen edge: with w 104 and h 56 that is x 28 when off
		// and x 76 when on.
		canvas.drawCircle(on ? w - h / 2 : h / 2, h / 2, h / 2 - 3, paint);
	}
}
