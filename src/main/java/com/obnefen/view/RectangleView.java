package com.obnefen.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Row of vertical lines showing a percentage: lines below the percentage are solid gray, the rest translucent.
 */
public class RectangleView extends View {
	private Paint emptyPaint;
	private Paint filledPaint;
	private int percentage = 100;
	private float density;

	public RectangleView(Context context) {
		super(context);
		initPaints(context);
	}

	public RectangleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		int lineCount = 20;
		// Each line stands for 5 percent, rounded to the nearest line: 47 gives 9.4, so 9 lines,
		// and 48 gives 9.6, so 10.
		int currentIdx = Math.round(percentage / (100f/lineCount));
		for (int i = 0; i < lineCount; i++) {
			// Lines sit 2 dp apart and are 1.5 dp wide, so 20 lines span about 40 dp regardless of
			// view width.
			float x = i * 2 * density;
			// Lines below the index use the solid gray paint; the rest use the translucent one.
			boolean filled = i < currentIdx;
			canvas.drawLine(x, 0, x, getHeight(), filled ? filledPaint : emptyPaint);
		}

	}

	private void initPaints(Context context) {
		final Resources res = context.getResources();
		final DisplayMetrics metrics = res.getDisplayMetrics();
		this.density = metrics.density;

		this.filledPaint = new Paint();
		filledPaint.setColor(Color.GRAY);
		filledPaint.setStrokeWidth(1.5f * density);

		this.emptyPaint = new Paint();
		// Alpha 0x70 makes this paint translucent against whatever lies behind the view.
		emptyPaint.setColor(0x70888888);
		emptyPaint.setStrokeWidth(1.5f * density);
	}
}
