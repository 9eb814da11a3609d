/*
 * Draws two series from data as magenta and blue line charts over an eleven-row dashed grid, with
 * a vertical axis of numbers. SetInfo stores the series, derives a rounded range and step, and
 * asks for a redraw. On its first pass, onDraw sets up the shared Paint and size, then maps each
 * value to a y position using that range. Until SetInfo runs, a loading message is shown instead;
 * with empty series, a no-data message is drawn over the axes.
 */
package com.ew.mmad.custom.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

public class LineChartView extends View {
	/**
	 * Row 0 is drawn magenta and row 1 blue; row 1 must be at least as long as row 0, since row
	 * 0's indices are used to read row 1.
	 */
	public float[][] data;//需要显示的数据
	Paint paint;
	int width,height;//控件的宽度和高度
	float font_size=14;//画笔显示的文字大小
	int max=0;//数据中的最大值
	int min=99999999;//数据中的最小值
	float space;
	int divider;//分度值
	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Range example: values 63 to 137 give max 100+100=200, min 63-63=0 and divider 20, so the
	 * labels run 200, 180 … 0. With no values, max becomes 100 and min 0.
	 */
	public void SetInfo(float[][] AllData){
		data=AllData;
		max=-10;
		min=99999999;
		for(int i=0;i<data[0].length;i++){
			if(max<data[0][i]) max=(int)data[0][i];
			if(min>data[0][i]) min=(int)data[0][i];
			if(max<data[1][i]) max=(int)data[1][i];
			if(min>data[1][i]) min=(int)data[1][i];
		}
		max=100+(max/100)*100;
		if(min==99999999) min=0;
		min-=min%100;
		divider=(max-min)/10;
		// paint is only created on the first onDraw, so the label width is measured here only
		// after a draw has happened; otherwise that first draw measures it.
		if(width>0) space=paint.measureText(""+max);
		postInvalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// width doubles as the first-draw flag, so size is read once and later resizes keep the
		// first width and height.
		if(width==0){
			width=this.getWidth();
			height=this.getHeight();
			paint=new Paint();
			paint.setTextSize(font_size);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			space=paint.measureText(""+max);
		}
		canvas.drawColor(0xFFF4F4F4);//背景颜色
		canvas.translate(0, (height/11+font_size)/2);//使图顶部空出一段距离，避免画到上边框。

		if(data!=null){
			paint.setStrokeWidth(6);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			float dx=(width-20-space)/(data[0].length+1);//横向数据间隔
			// Points sit dx apart, starting half a step to the right of the label column of width
			// space.
			float px=10+dx/2+space;//起点x坐标
			// Pixels per data unit: the plot area is ten of the eleven rows, e.g. height 440 and
			// range 200 give 400/200 = 2.
			float d=((float)(height*10/11))/(max-min);//纵向数据换算
			for(int i=0;i<data[0].length;i++){
				paint.setColor(0xFFE1017E);
				if(i==0){
					float h=(data[0][i]-min)*d;
					// The first point has no predecessor, so a half-step flat stub leads into it;
					// y grows downward, so the value's height is subtracted from the baseline at
					// row ten.
					canvas.drawLine(px+(i-0.5f)*dx, height*10/11+font_size-h, px+i*dx, height*10/11+font_size-h, paint);
					canvas.drawCircle(px+i*dx, height*10/11+font_size-h, 2, paint);
				}
				else{
					float h1=(data[0][i-1]-min)*d;
					float h2=(data[0][i]-min)*d;
					canvas.drawLine(px+(i-1)*dx, height*10/11+font_size-h1, px+i*dx, height*10/11+font_size-h2, paint);
					canvas.drawCircle(px+i*dx, height*10/11+font_size-h2, 2, paint);
				}
				paint.setColor(0xFF00A0E9);
				if(i==0){
					float h=(data[1][i]-min)*d;
					canvas.drawLine(px+(i-0.5f)*dx, height*10/11+font_size-h, px+i*dx, height*10/11+font_size-h, paint);
					canvas.drawCircle(px+i*dx, height*10/11+font_size-h, 2, paint);
				}
				else{
					float h1=(data[1][i-1]-min)*d;
					float h2=(data[1][i]-min)*d;
					canvas.drawLine(px+(i-1)*dx, height*10/11+font_size-h1, px+i*dx, height*10/11+font_size-h2, paint);
					canvas.drawCircle(px+i*dx, height*10/11+font_size-h2, 2, paint);
				}
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			// Label i reads max minus i steps, so row ten carries min, matching the baseline used
			// for the data.
			for(int i=0;i<11;i++){
				drawText(canvas, 5+space, height*i/11+font_size, ""+(max-divider*i));
				paint.setColor(0xFFB5B5B5);
				Path path = new Path(); 
				path.moveTo(10+space, height*i/11+font_size);
				path.lineTo(width-10, height*i/11+font_size);
				// The dash effect is cleared after each grid line so the axes and text drawn later
				// stay solid.
				PathEffect effects = new DashPathEffect(new float[]{5,5,5,5},1);  
			    paint.setPathEffect(effects);  
				canvas.drawPath(path, paint);
				paint.setPathEffect(null);
			}

			paint.setStrokeWidth(2);
			paint.setColor(0xFFB5B5B5);
			canvas.drawLine(10+space, height*10/11+font_size, width-10, height*10/11+font_size, paint);	//x轴直线
			canvas.drawLine(10+space, 0, 10+space, height*10/11+font_size, paint);			//y轴直线
			paint.setStrokeWidth(1);
			// Legend at top right: each label is right-aligned just left of its colour swatch, at
			// fixed offsets from the width.
			drawText(canvas,width-120,10+font_size/2,"高压");
			drawText(canvas,width-50,10+font_size/2,"低压");
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(0xFFE1017E);
			canvas.drawRect(width-115,2+font_size/2,width-90,8+font_size/2,paint);
			paint.setColor(0xFF00A0E9);
			canvas.drawRect(width-45,2+font_size/2,width-20,8+font_size/2,paint);
			if(data[0].length==0){
				paint.setColor(0xFF000000);
				paint.setTextSize(font_size*2);
				String text="暂时没有数据可以显示";
				canvas.drawText(text, width/2-paint.measureText(text)/2, height/2, paint);
				paint.setTextSize(font_size);
			}
		}else{
			/**	正在加载数据显示，数据加载出来会自动显示	*/
			paint.setColor(0xFF000000);
			paint.setTextSize(font_size*2);
			String text="正在加载数据……";
			canvas.drawText(text, width/2-paint.measureText(text)/2, height/2, paint);
			paint.setTextSize(font_size);
		}
	}
	/**	在canvas的(x, y)位置画出字符串num，字符串靠右	*/
	public void drawText(Canvas canvas, float x, float y, String num) {
		paint.setColor(0xFF000000);//文字颜色
		// Subtracting the measured width makes x the right edge, so the numbers line up against
		// the axis.
		float w=paint.measureText(num);
		canvas.drawText(num, x-w, y, paint);
	}
}
