package com.galnevel.PathAwayPro;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * The bar the tiled dash is resized by. Mode 1 sits under the dash strip and drags its height
 * (down makes it taller); mode 2 sits left of the dash column and drags its width (left makes it
 * wider). The engine draws the bar, takes each new size (resizeTiledDash..., it calls back the
 * main activity to resize the dash) and keeps the final one (finishResizeTiledDash...).
 */
public class TiledDashSizerView extends View {

	private NativeLib nativeLib;
	private final int mode;

	private boolean sizing = false;
	private float startPos;
	private int startSize;
	private int newSize;

	public TiledDashSizerView(Context context, int mode) {
		super(context);
		this.mode = mode;
		nativeLib = Globals.getNativeLib();
	}

	// The bar is 15dp across, along the whole side of the dash.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int thickness = (int) (15 * Globals.gScreenDensity);
		if (mode == 1)
			setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(thickness, heightMeasureSpec));
		else
			setMeasuredDimension(resolveSize(thickness, widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		nativeLib.drawTiledDashSizer(canvas, 0, 0, getWidth(), getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (Globals.gInJNIBackgroundThread)
			return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A locked dashboard keeps its size.
				if (nativeLib.getLockDashboardSetting() != 0)
					return false;
				Globals.resetIdle();
				sizing = true;
				startPos = (mode == 1) ? event.getRawY() : event.getRawX();
				startSize = (mode == 1) ? nativeLib.getTiledDashHeight() : nativeLib.getTiledDashWidth();
				newSize = startSize;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!sizing)
					return false;
				Globals.resetIdle();
				newSize = sizeAt((mode == 1) ? event.getRawY() : event.getRawX());
				if (mode == 1)
					nativeLib.resizeTiledDashHeight(newSize);
				else
					nativeLib.resizeTiledDashWidth(newSize);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!sizing)
					return false;
				sizing = false;
				if (event.getActionMasked() == MotionEvent.ACTION_UP)
					newSize = sizeAt((mode == 1) ? event.getRawY() : event.getRawX());
				if (mode == 1)
					nativeLib.finishResizeTiledDashHeight(newSize);
				else
					nativeLib.finishResizeTiledDashWidth(newSize);
				return true;
		}
		return false;
	}

	/**
	 * The size for the finger at pos: at least one line of tiles, at most the share of the screen
	 * the dash may take (Globals.restrictTiledDash...).
	 */
	private int sizeAt(float pos) {
		int size;
		if (mode == 1) {
			size = startSize + (int) (pos - startPos);
			size = Globals.restrictTiledDashHeight(size, Globals.screenWd, Globals.screenHt, 3, 4);
			return Math.max(size, nativeLib.getTiledDashSingleLineHeight());
		}
		size = startSize - (int) (pos - startPos);
		size = Globals.restrictTiledDashWidth(size, Globals.screenWd, Globals.screenHt, 3, 4);
		return Math.max(size, nativeLib.getTiledDashSingleLineWidth());
	}
}
