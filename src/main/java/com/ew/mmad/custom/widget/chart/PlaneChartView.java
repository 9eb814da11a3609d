/*
 * Draws one series of integers as a line chart with labelled axes, arrowheads and a title. SetInfo
 * stores the labels, data and title. Every onDraw recomputes scale and origin from the current
 * view size through getAutoXY, then draws the ticks and labels on each axis and joins consecutive
 * data points. Vertical placement comes from YCoord, which treats the second Y label as the value
 * of one tick step. Indices past the end of a label or data array throw, and the exceptions are
 * swallowed, so those items are simply skipped.
 */
package com.ew.mmad.custom.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Scroller;

public class PlaneChartView extends View {
	// 需要显示的字符串数组定义和数据数组定义；
	public String[] XLabel, YLabel;
	public int[] Data;
	public String Title;
	/**
	 * These starting values are overwritten by getAutoXY on every draw.
	 */
	public int XPoint = 40, YPoint = 460, XScale = 55, YScale = 60,
			XLength = 380, YLength = 360;
	private float lastX;
	private float lastY;
	private float total_Width = 0;// 控件宽度，包括屏幕之外的距离

	private float screenW, screenH;// 控件宽高

	public PlaneChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context); // 实例化scroller对象
		screenW = getWidth();
		screenH = getHeight();
	}

	// 此函数由控件的使用者调用
	public void SetInfo(String[] XLabels, String[] YLabels, int[] AllData,
			String strTitle) {
		XLabel = XLabels;
		YLabel = YLabels;
		Data = AllData;
		Title = strTitle;
	}

	// 此函数会根据XLabel,YLabel的长宽自动计算XScale,YScale
	// XPoint,YPoint为坐标轴原点坐标
	private void getAutoXY() {
		screenW = getWidth();
		screenH = getHeight();
		// One column per X label and one row per Y label; for example, a 600-pixel-wide view with
		// 10 labels gives XScale 60. XLabel and YLabel must be set before the first draw, since
		// their lengths are read here.
		XScale = (int) (screenW / XLabel.length);
		YScale = (int) (screenH / YLabel.length);
		XPoint = 60;
		// The origin sits 60 pixels in from the left and 60 up from the bottom.
		YPoint = (int) (screenH - 60);

		XLength = ((int) (screenW) - XScale);
		YLength = ((int) (screenH) - YScale);
		Log.i("chart", "Scale=" + XScale + " " + YScale);
		Log.i("chart", "Point=" + XPoint + " " + YPoint);
		Log.i("chart", "XLength=" + XLength + " " + YLength);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		getAutoXY();// 计算X,Y比例尺,并确定原点坐标YPoint,XPoint

		Paint paint = new Paint();// 坐标轴及文字
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);

		Paint paint1 = new Paint();// 数据折线
		paint1.setStyle(Paint.Style.STROKE);
		paint1.setAntiAlias(true);
		paint1.setColor(Color.RED);
		paint1.setStrokeWidth(6);

		Paint paintPoint1 = new Paint();// 数据点
		paintPoint1.setStyle(Paint.Style.FILL_AND_STROKE);
		paintPoint1.setAntiAlias(true);
		paintPoint1.setColor(Color.BLUE);
		paintPoint1.setStrokeWidth(6);

		paint1.setAntiAlias(true);
		paint.setTextSize(20);
		paint.setTextAlign(Paint.Align.RIGHT);

		int TextCor = 10; // 字符串绘制时左右的矫正系数
		canvas.drawLine(XPoint, YPoint - YLength, XPoint, YPoint, paint);
		// Ticks continue while the next one still fits within YLength; a missing YLabel entry
		// throws and is ignored, which leaves that tick unlabeled.
		for (int i = 0; YScale * i < YLength + 1; i++) {
			canvas.drawLine(XPoint, YPoint - YScale * i, XPoint + 5, YPoint
					- YScale * i, paint);
			try {
				canvas.drawText(YLabel[i], XPoint - 22, YPoint - YScale * i
						+ 5, paint);
			} catch (Exception e) {
			}

		}
		canvas.drawLine(XPoint, YPoint - YLength, XPoint - 3, YPoint - YLength
				+ 6, paint);
		canvas.drawLine(XPoint, YPoint - YLength, XPoint + 3, YPoint - YLength
				+ 6, paint);

		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawLine(XPoint, YPoint, XPoint + XLength, YPoint, paint);// 画坐标的横线
		for (int i = 0; XScale * i < XLength + 1; i++) {
			canvas.drawLine(XPoint + XScale * i, YPoint, XPoint + XScale * i,
					YPoint - 5, paint);// 画5个像素高的竖线

			try {
				canvas.drawText(XLabel[i], XPoint + XScale * i - TextCor, YPoint
						+ 20, paint);

				// A segment joins point i-1 to point i, hence i>0; if Data is shorter than the
				// ticks, the exception skips that iteration's segment and dot.
				if (i > 0 && YCoord(Data[i - 1]) != -999
						&& YCoord(Data[i]) != -999) {
					canvas.drawLine(XPoint + (i - 1) * XScale, YCoord(Data[i
							- 1]), XPoint + XScale * i, YCoord(Data[i]), paint1);
				}

				canvas.drawCircle(XPoint + XScale * i, YCoord(Data[i]), 6,
						paintPoint1);

			} catch (Exception e) {
			}

		}
		canvas.drawLine(XPoint + XLength, YPoint, XPoint + XLength - 6, YPoint
				- 3, paint);
		canvas.drawLine(XPoint + XLength, YPoint, XPoint + XLength - 6, YPoint
				+ 3, paint);

		paint.setTextSize(28);
		paint.setTextAlign(Paint.Align.CENTER);
		// The title is centred horizontally at a fixed 150 pixels from the top.
		canvas.drawText(Title, screenW / 2, 150, paint);
	}

	// 纵坐标值计算函数
	private int YCoord(int X) {
		int y = X;
		try {
			// Example: YPoint 500, YScale 50, YLabel[1] "20" and value 40 give 500 - 2000/20 =
			// 400, using integer division. If YLabel[1] is missing, not a number or zero, y stays
			// the raw value.
			y = YPoint - YScale * X / Integer.parseInt(YLabel[1]);
		} catch (Exception e) {
		}

		return y;
	}

	private Scroller scroller; // 定义一个scroller对象

}
