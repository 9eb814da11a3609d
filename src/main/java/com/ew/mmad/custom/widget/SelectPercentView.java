/*
 * Draws a horizontal slider with one mark per integer from min to max, plus an arrow bitmap the
 * user drags; the chosen mark index is kept in point and reported as point + min. Touches inside
 * the bar's hit band set target_x. The update Runnable, run on a Handler, moves the arrow position
 * temp_x toward it over 500 ms in 50 ms steps, then snaps to the nearest mark when no finger is
 * down. Mark spacing temp_width comes from the width cached on first draw and is recomputed by
 * setNum. OnPointChange receives the value after every touch event and every setNum.
 */
package com.ew.mmad.custom.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ew.mmad.R;

import telvino.util.ImageResource;

public class SelectPercentView extends View{
	ImageResource ir = ImageResource.instance();
	private Matrix matrix;
	Bitmap slide_bar;
	Bitmap slide_point_left;
	Bitmap slide_point_right;
	Bitmap slide_arrow;
	Handler handler;
	
	/**
	 * Arrow x that the animation moves toward; temp_x is the arrow's current left edge.
	 */
	int target_x;
	int temp_x;
	int temp_space;
	int temp_width;
	int radius;
	int temp_height;
	int width;
	
	/**
	 * Milliseconds left in the current animation. It is always set to 500 and lowered by d_time,
	 * so it stays a multiple of 50.
	 */
	int remain;
	int d_time = 50;
	/**
	 * True after a touch inside the hit band; the update Runnable snaps to a mark only while it is
	 * false.
	 */
	boolean inside = false;
	Paint paint = new Paint();
	
	/**
	 * Zero-based index of the selected mark; getPoint adds min to it.
	 */
	private int point;
	int min=1;
	int max=10;
	
	public SelectPercentView(Context context) {
		super(context);
		initialize();
	}
	public SelectPercentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public SelectPercentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		if (matrix == null)
			matrix = new Matrix();
		slide_bar = ir.getBitmap(getResources(), R.drawable.slide_bar);
		slide_point_left = ir.getBitmap(getResources(), R.drawable.slide_point_left);
		slide_point_right = ir.getBitmap(getResources(), R.drawable.slide_point_right);
		slide_arrow = ir.getBitmap(getResources(), R.drawable.slide_arrow);
		paint.setAntiAlias(true);
		temp_height = 20;
		temp_space = 30;
		radius = 10;
		temp_x = temp_space-5;
		handler = new Handler();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Fixes the height at 90 px (2*20+50); onDraw and setNum later set it to 100.
		getLayoutParams().height = temp_height*2+50;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Width is cached on the first draw, so later size changes are not picked up. Example:
		// width 476 with min 1 and max 10 gives (476-76)/9 = 44, which puts mark i at x = 30 +
		// 44*i. max must exceed min, since their difference divides the width.
		if(width ==0){
			width = getWidth();
			temp_width = (width-(temp_space+8)*2)/(max-min);
			getLayoutParams().height = temp_height*2+60;
		}
		drawBitmap(canvas,slide_bar,temp_space+8,temp_height,width-(temp_space+8)*2,18,255);
		// Only the first and last marks get end-cap bitmaps. Labels are drawn for min, for max and
		// for the selected mark, which is larger (30 instead of 22) and fully opaque.
		for(int i=0;i<(max-min+1);i++){
			if(i==0){
				drawBitmap(canvas,slide_point_left,temp_space+temp_width*i,temp_height,16,18,255);
			}else if((max-min)==i){
				drawBitmap(canvas,slide_point_right,temp_space+temp_width*i,temp_height,16,18,255);
			}
			if(point!=i){
				paint.setColor(0xaa000000);
				paint.setTextSize(22f);
			}else{
				paint.setColor(0xff000000);
				paint.setTextSize(30f);
			}
			if(i==0 && point != i){
				canvas.drawText(min+"",temp_space+temp_width*i - paint.measureText(min+"")/2+5.5f , temp_height+60, paint);
			}else if((max-min)==i && point!=i){
				canvas.drawText(max+"", temp_space+temp_width*i - paint.measureText(max+"")/2+5.5f, temp_height+60, paint);
			}else if(point == i){
				canvas.drawText((min+i) + "", temp_space+temp_width*i - paint.measureText((min+i) + "")/2 + 7.5f, temp_height+60, paint);
			}
		}
		drawBitmap(canvas,slide_arrow,temp_x,temp_height-12,26,46,255);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x =event.getX();
		float y = event.getY();
		int action = event.getAction();
		// Hit band: y between 10 and 53 and x between 20 and width-30, with radius widening the
		// bar area.
		if(y>temp_height-radius && y<temp_height+23+radius && x>temp_space-radius && x<(width-temp_space)){
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				target_x = (int)x;
				remain = 500;
				handler.removeCallbacks(update);
				handler.post(update);
				break;
			case MotionEvent.ACTION_MOVE:
				target_x = (int)x;
				remain = 500;
				handler.removeCallbacks(update);
				handler.post(update);
				break;
			case MotionEvent.ACTION_UP:
				// Compares the finger with each mark centre (left edge plus 8, half the 16 px cap)
				// and keeps the closest. A mark farther than temp_width from the finger is never
				// taken, so point can stay unchanged. target_x then puts the arrow's left edge 5
				// px left of the mark's left edge, e.g. 25 + 44*3 = 157 for index 3.
				int min = temp_width;
				for(int j=0;j<(max-this.min+1);j++){
					if(min>(Math.abs(temp_space+temp_width*j+8-x))){
						point = j;
						min = (int)Math.abs(temp_space+temp_width*j+8-x);
					}
				}
				target_x = temp_space-5+point*temp_width;
				remain = 500;
				handler.removeCallbacks(update);
				handler.post(update);
				inside = false;
				break;
			}
			inside = true;
		}else{
			// A finger that leaves the band after being inside still snaps the arrow on move or
			// release; touches that start outside are ignored.
			if(inside){
				switch (action) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					int min = temp_width;
					for(int j=0;j<(max-this.min+1);j++){
						if(min>(Math.abs(temp_space+temp_width*j+8-x))){
							point = j;
							min = (int)Math.abs(temp_space+temp_width*j+8-x);
						}
					}
					target_x = temp_space-5+point*temp_width;
					remain = 500;
					handler.removeCallbacks(update);
					handler.post(update);
					break;
				}
			}
			inside = false;
		}
		// Reported on every touch event, whether or not point changed.
		if(onPointChange!=null){
			onPointChange.setValue(getPoint());
		}
		return true;
	}

	public int getPoint(){
		return point+min;
	}
	
	/**
	 * Resets the selection to the first mark. If called before the first draw, width is 0 and the
	 * spacing computed here does not hold, but onDraw recomputes it because width is still 0.
	 * Needs layout params, so the view must already have a parent.
	 */
	public void setNum(int min,int max){
		point = 0;
		this.min = min;
		this.max = max;
		temp_width = (width-(temp_space+8)*2)/(max-min);
		temp_x = temp_space-5+point*temp_width;
		getLayoutParams().height = temp_height*2+60;
		if(onPointChange!=null){
			onPointChange.setValue(getPoint());
		}
		postInvalidate();
	}
	
	/**
	 * Scales the bitmap into a width-by-height box placed at (x, y); a height of 0 keeps the
	 * aspect ratio by using the width scale for both axes. setScale resets the shared matrix, so
	 * translations from earlier calls do not accumulate.
	 */
	private void drawBitmap(Canvas canvas,Bitmap pic, int x, int y, int width, int height, int alpha) {
		int pic_width = pic.getWidth();
		int pic_height = pic.getHeight();
		if (height == 0) {
			matrix.setScale((width * 1.0f) / (pic_width),
					(width * 1.0f) / (pic_width));
		} else {
			matrix.setScale((width * 1.0f) / (pic_width),
					(height * 1.0f) / (pic_height));
		}
		matrix.postTranslate(x, y);
		Paint p = new Paint();
		p.setAlpha(alpha);
		canvas.drawBitmap(pic, matrix, p);
	}
	
	// Moves the arrow step by step towards target_x; once there and not touched, snaps to the nearest point
	Runnable update = new Runnable() {

		@Override
		public void run() {
			remain -= d_time;
			if (remain <=0) {
				temp_x = target_x;
				handler.removeCallbacks(update);
				// Once the animation ends with no finger down, a new target on the nearest mark is
				// set and the animation restarts, so the arrow glides onto the mark; it stops once
				// the arrow stands on it.
				if(!inside){
					int min = temp_width;
					for(int j=0;j<(max-SelectPercentView.this.min+1);j++){
						if(min>(Math.abs(temp_space+temp_width*j+8-(temp_x)))){
							point = j;
							min = (int)Math.abs(temp_space+temp_width*j+8-(temp_x));
						}
					}
					target_x = temp_space-5+point*temp_width;
					if (target_x != temp_x) {
						remain = 500;
						handler.post(update);
					}
				}
			} else {
				// remain/d_time is the number of ticks left and is at least 1 here. Example: with
				// 90 px to go and remain now 450, there are 9 ticks and dx = 10. The final tick,
				// at remain 0, sets temp_x to target_x exactly, absorbing integer rounding.
				int dx = (target_x-temp_x) / (remain / d_time);
				temp_x += dx;
				handler.postDelayed(update, d_time);
			}
			postInvalidate();
		}
	};
	OnPointChange onPointChange;
	public void setOnPointChange(OnPointChange onPointChange){
		this.onPointChange = onPointChange;
	}
	public interface OnPointChange{
		void setValue(int value);
	}
}
