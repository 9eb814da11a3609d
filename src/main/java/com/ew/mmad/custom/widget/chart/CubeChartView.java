/*
 * Draws a line chart of float values on an x axis split into eight slots, with points at its seven
 * tick marks, beside an 11-label y axis. SetInfo truncates the values to int to find the range,
 * rounds that range outward and requests a redraw. On its first draw, onDraw captures the size and
 * creates the Paint, then joins each point to the previous one. Until SetInfo is called, it shows
 * a loading message.
 */
package com.ew.mmad.custom.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CubeChartView	extends View {
	int width;	//整个宽度
	int height;	//整个高度
	
	float font_size=20;
	
	int max=0;	//最大值
	int min=99999999;	//最小值
	int divider;	//每格的值
	public float[] data;
	Paint paint;
	
	float space;	//左侧空间
	int line=10;	//刻度线长度
	float max_data;
	int[] day;
	String[] time = {"周日","周一","周二","周三","周四","周五",
			"周六",};
	
	
	public CubeChartView(Context context,AttributeSet attr)
	{
		super(context,attr);
	}
	
	public void SetInfo(int[] day, float[] AllData)
	{
		this.day = day;
		data=AllData;
		max=-10;
		min=99999999;
		for(int i=0;i<data.length;i++)
		{
			if(max<data[i])
				max=(int) data[i];
			if(min>data[i])
				min=(int) data[i];
		}
		max_data=max;
		// max_data keeps the truncated top value. max is then cut to its ten and raised by 20, so
		// 23.7 is read as 23 and gives 40. A min of 18.2 becomes 10. Empty data gives max 10 and
		// min 0.
		max=(max/10)*10+20;
		
		if(min==99999999)
			min=0;
		min=min-min%10;
		divider=(max-min)/10;
		
		if(width>0)
			space=paint.measureText(""+max);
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
				paint.setStyle(Paint.Style.STROKE);
				space=paint.measureText(""+max);
			}
			
			canvas.drawColor(0xFFF4F4F4);
			if(data!=null)
			{
				// width and height are ints, so both steps are truncated before they become float.
				float dx=(width-20)/8;//每个x轴坐标的间隙
				float dy=(height-20)/10;// 每个y轴坐标的间隙
				//折线图
				paint.setColor(0xFF009FE9);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setStrokeWidth(3);
				for(int i=0;i<data.length;i++)
				{
					// The first point gets a flat lead-in from the y axis, and later segments rise
					// from the previous value's height. With height 400, min 10 and max 40, a
					// value of 23.7 lands at 390 - 13.7*380/30, about 216.5.
					if(i==0)
						canvas.drawLine(dx*i+(10+space), height-10-(data[i]-min)*(height-20)/(max-min), dx*(i+1)+(10+space), height-10-(data[i]-min)*(height-20)/(max-min), paint);
					else
						canvas.drawLine(dx*i+(10+space), height-10-(data[i-1]-min)*(height-20)/(max-min), dx*(i+1)+(10+space), height-10-(data[i]-min)*(height-20)/(max-min), paint);
					canvas.drawCircle((10+space)+dx*(i+1), height-10-(data[i]-min)*(height-20)/(max-min), 3, paint);
				}
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(1);
				paint.setColor(0xff000000);
				//Vertical
				canvas.drawLine(10+space, 10, 10+space, height-10, paint);
				// Labels use (max-min)*i/10 in int arithmetic, running from max at the top down to
				// min.
				for(int i=0 ; i<11 ; i++)
				{
					if(i<10)
					{
						//mark
						canvas.drawLine(10+space, 10+i*dy+line, 10+space+line, i*dy+10, paint);
					}
					//divider
					drawText(canvas, 5+space, 10+i*dy+line, "" + (max - (max - min) * i / 10));
				}
				//horizontal
				canvas.drawLine(10+space, height-10, width-10, height-10, paint);
				for(int i=0 ; i<7 ; i++)
				{
					//mark
					canvas.drawLine(dx*(i+1)+(10+space), height-10, 10+space+dx*(i+1), 
							height-10-line, paint);
				}
	
				
				paint.setStrokeWidth(1);
				paint.setStyle(Paint.Style.FILL);
				//（Y轴-单位）
				float py = height - 40 - (max_data - min) * (height - 20)
						/ (max - min);
				// py sits 30 px above where max_data would plot, so the legend follows the highest
				// value.
				drawText(canvas, width - 50, py - 5, "BMI值");
				paint.setColor(0xFF009FE9);
				canvas.drawRect(width-45, py-0.5f-font_size/2, width-20, py-5.5f-font_size/2, paint);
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
		 * Right-aligns num so it ends at x, using the paint's current colour; callers set the
		 * colour first.
		 */
		public void drawText(Canvas canvas, float x, float y, String num) {
			canvas.drawText(num, x - paint.measureText(num), y, paint);
		}
}
