/*
 * Draws a bar chart of an int array over an 11-line dashed value grid, with a legend and
 * placeholder messages. SetInfo stores the data, derives a rounded max, min and per-line step,
 * then requests a redraw. onDraw captures the size and creates the Paint on its first run, scales
 * each value to a bar height, and labels the grid through drawText. Until SetInfo is called, it
 * shows a loading message instead.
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

public class BarChartView	extends View {
	int width;	//整个宽度
	int height;	//整个高度
	
	float font_size=28;
	
	int max=0;	//最大值
	int min=99999999;	//最小值
	int divider;	//每格的值
	public int[] data;
	Paint paint;
	
	float space;	//左侧空间
	
	
	public BarChartView(Context context,AttributeSet attr)
	{
		super(context,attr);
	}
	
	public void SetInfo(int[] AllData)
	{
		data=AllData;
		min=99999999;
		max=-10;
		for(int i=0;i<data.length;i++)
		{
			if(max<data[i])
				max=data[i];
			if(min>data[i])
				min=data[i];
		}
		
		// Rounds max up past the next hundred: 1234 and 1200 both give 1300. With empty data max
		// is still -10, and because -10/100 is 0 in Java, the result is 100.
		max=(max/100)*100+100;
		
		if(min==99999999)
			min=0;
		// Drops min to its hundred, so 456 becomes 400, and divider for 1300 and 400 is 90. A
		// negative min moves toward zero: -150 % 100 is -50, which gives -100.
		min=min-min%100;
		divider=(max-min)/10;
		
		// paint exists only after the first onDraw sets width; until then onDraw does this
		// measurement itself.
		if(width>0)
			space=paint.measureText(max+"");
		postInvalidate();
	}
	
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			if(width==0)
			{
				this.width=getWidth();
				this.height=getHeight();
				paint =new Paint();
				paint.setTextSize(font_size);
				paint.setAntiAlias(true);
				space=paint.measureText(max+"");
			}
			
			canvas.drawColor(0xFFF4F4F4);
			canvas.translate(0, 20);
			
			if(data!=null)
			{
				paint.setStyle(Paint.Style.FILL);
				// dx is computed only when there is data, so empty data leaves it at 0 instead of
				// dividing by zero.
				float dx = 0;
				if(data.length>0)
					dx = (width-20-space)/data.length;// 每个x轴坐标的间隙
				float px = 10+space+dx/2;// 第一个数据x轴坐标
				// Pixels per data unit: the labelled grid's span from max to min, height*10/11,
				// divided by the value range.
				float d = (float) (height*10/11)/(float) (max-min);
				int i = 0;

				for (i = 0; i < data.length; i++) {
					paint.setColor(0xFFFBD4B3);
					float h = d * (data[i] - min);
					// Each bar rises by h from the bottom grid line at height*10/11 + font_size,
					// inset 1 px on each side. For example, width 720, space 50 and 7 values give
					// dx of about 92.9.
					canvas.drawRect(i * dx + px - dx / 2 + 1, height * 10 / 11
							+ font_size - h, i * dx + px + dx / 2 - 1,
							height * 10 / 11 + font_size, paint);
					paint.setColor(0xFFE95412);
					canvas.drawRect(i * dx + px - dx / 2 + 1, height * 10 / 11
							+ font_size - h, i * dx + px + dx / 2 - 1,
							height * 10 / 11 + font_size - h - 5, paint);
				}

				paint.setStrokeWidth(1);
				for (i = 0; i < 11; i++) {
					paint.setStyle(Paint.Style.FILL);
					drawText(canvas, 5+space, height * i / 11 + font_size, ""+(max-divider*i));
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(0xFFB5B5B5);
					Path path = new Path();
					path.moveTo(10+space, height * i / 11 + font_size);
					path.lineTo(width-10, height * i / 11 + font_size);
					PathEffect effects = new DashPathEffect(new float[] { 5, 5,
							5, 5 }, 1);
					paint.setPathEffect(effects);
					canvas.drawPath(path, paint);
					paint.setPathEffect(null);
				}
				paint.setStrokeWidth(2);
				paint.setColor(0xFFB5B5B5);
				// （X轴）
				canvas.drawLine(10+space, height * 10 / 11 + font_size,
						width-10, height * 10 / 11 + font_size, paint);
				// （Y轴）
				canvas.drawLine(10+space, 0, 10+space, height * 10 / 11
						+ font_size, paint);

				paint.setStrokeWidth(1);
				paint.setStyle(Paint.Style.FILL);
				drawText(canvas, width-50, 5 + font_size, "步数");
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(0xFFE95412);
				canvas.drawRect(width-45, font_size/2+7.5f, width-20, font_size/2+12.5f, paint);
				if(data.length==0)
				{
					paint.setColor(0xff000000);
					String text="暂时没有数据可以显示";
					canvas.drawText(text, this.width/2-paint.measureText(text)/2,this.height/2,paint);
				}
			}
			else	//data == null
			{
				paint.setColor(0xff000000);
				String text="正在加载数据……";
				canvas.drawText(text, this.width/2-paint.measureText(text)/2,this.height/2,paint);
			}
		}

	
		/**
		 * Draws num in black with its right edge at x.
		 */
		public void drawText(Canvas canvas, float x, float y, String num) {
			paint.setColor(0xff000000);
			canvas.drawText(num, x - paint.measureText(num), y, paint);
		}
}
