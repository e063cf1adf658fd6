package com.galnevel.PathAwayPro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewParent;

/**
 * The tiled dashboard: the engine's dash tiles in a strip (orientation 1, inside a horizontal
 * scroll view) or in a column beside the map (orientation 2, inside a vertical scroll view).
 * The engine draws the tiles into an off-screen bitmap and takes the touches as a pan; while it
 * drags a tile it calls back createDragObject, moveDragObject and removeDragObject, and the
 * dragged tile is drawn over the dash.
 */
public class TiledDashView extends View {

	private NativeLib nativeLib;
	private int orientation = 1;

	// The tiles as the engine drew them last; redrawn on the next onDraw once marked dirty.
	private Bitmap dashBitmap = null;
	private Canvas dashCanvas = null;
	private volatile boolean dashDirty = true;

	private boolean panning = false;
	private final Rect panRect = new Rect();
	private VelocityTracker velocityTracker = null;

	private Bitmap dragBitmap = null;
	private int dragX, dragY;
	private final Paint dragPaint = new Paint();

	public TiledDashView(Context context) {
		super(context);
		nativeLib = Globals.getNativeLib();
		// The dragged tile is drawn see-through, so the place it would drop on stays visible.
		dragPaint.setAlpha(192);
	}

	/** 1: a strip (scrolls sideways), 2: a column (scrolls up and down). */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
		recalc();
	}

	/** The dash's size or containers changed: lay out and draw the tiles again. */
	public void sizeChanged() {
		recalc();
		requestLayout();
		pwInvalidate();
	}

	/**
	 * The dash's items, size or orientation changed: the last drawing no longer fits, so the
	 * bitmap is made again at the view's size when it differs and the tiles are redrawn.
	 */
	public void recalc() {
		if (dashBitmap != null && (dashBitmap.getWidth() != getWidth() || dashBitmap.getHeight() != getHeight())) {
			dashBitmap.recycle();
			dashBitmap = null;
			dashCanvas = null;
		}
		dashDirty = true;
	}

	/** Marks the tiles for redrawing; safe from any thread. */
	public void pwInvalidate() {
		dashDirty = true;
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		recalc();
	}

	private boolean prepareDashBitmap() {
		if (dashBitmap != null)
			return true;
		if (getWidth() <= 0 || getHeight() <= 0)
			return false;
		try {
			// The dash is opaque, so RGB_565 is enough, as for the map layer.
			dashBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
		} catch (OutOfMemoryError oome) {
			Globals.LogOutOfMemoryError("PathAway", "Failed creating tiled dash bitmap", oome);
			return false;
		}
		dashCanvas = new Canvas(dashBitmap);
		dashDirty = true;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!prepareDashBitmap())
			return;
		if (dashDirty) {
			dashDirty = false;
			dashBitmap.eraseColor(Color.WHITE);
			// Tiles with a 4dp corner and a 1dp border in the UI colour; none is drawn selected,
			// the engine marks a pressed tile itself while it pans.
			float density = Globals.gScreenDensity;
			nativeLib.drawTiledDashRect(dashCanvas, 0, 0, getWidth(), getHeight(), nativeLib.getSolidUIForegroundColor(),
					(int) (4 * density), (int) (1 * density), false);
		}
		canvas.drawBitmap(dashBitmap, 0, 0, null);
		if (dragBitmap != null)
			canvas.drawBitmap(dragBitmap, dragX, dragY, dragPaint);
	}

	/**
	 * Down starts a pan, moves continue it, lifting the finger stops it with the fling speed along
	 * the dash (px/s) and a cancel (the scroll view took the touch over) ends it. The engine gets
	 * the visible part of the dash and may move it, to follow a dragged tile: the scroll view
	 * then brings the new part into view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are dropped while the engine is busy on its background thread.
		if (Globals.gInJNIBackgroundThread)
			return false;
		if (!prepareDashBitmap())
			return false;
		Globals.resetIdle();
		int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getActionMasked();
		if (action != MotionEvent.ACTION_DOWN && !panning)
			return false;
		getLocalVisibleRect(panRect);
		Rect shown = new Rect(panRect);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				panning = true;
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
				nativeLib.tiledDashStartPan(dashCanvas, panRect, x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				velocityTracker.addMovement(event);
				nativeLib.tiledDashContinuePan(dashCanvas, panRect, x, y);
				break;
			case MotionEvent.ACTION_UP:
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) (orientation == 2 ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity());
				endPan();
				nativeLib.tiledDashStopPan(dashCanvas, panRect, x, y, velocity);
				break;
			case MotionEvent.ACTION_CANCEL:
				endPan();
				nativeLib.tiledDashEndPan(dashCanvas, panRect, x, y);
				break;
			default:
				return true;
		}
		if (!panRect.equals(shown) && !panRect.isEmpty())
			requestRectangleOnScreen(panRect);
		// Shows what the engine drew into the bitmap during the call.
		invalidate();
		return true;
	}

	private void endPan() {
		panning = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * The engine picked up a tile (group, position in it, child) of wd x ht at x, y: the engine
	 * renders it into its own bitmap, which follows the finger until removeDragObject.
	 */
	public void createDragObject(int groupId, int groupPos, int childPos, int x, int y, int wd, int ht) {
		removeDragObject();
		if (wd <= 0 || ht <= 0)
			return;
		try {
			dragBitmap = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError oome) {
			Globals.LogOutOfMemoryError("PathAway", "Failed creating dash drag bitmap", oome);
			return;
		}
		nativeLib.renderDraggingDashItem(new Canvas(dragBitmap), groupId, groupPos, childPos);
		dragX = x;
		dragY = y;
		// The finger now drags the tile: the scroll view around the dash must not take the
		// touch over to scroll.
		ViewParent parent = getParent();
		if (parent != null)
			parent.requestDisallowInterceptTouchEvent(true);
		postInvalidate();
	}

	public void moveDragObject(int x, int y) {
		if (dragBitmap == null)
			return;
		dragX = x;
		dragY = y;
		postInvalidate();
	}

	public void removeDragObject() {
		if (dragBitmap == null)
			return;
		dragBitmap.recycle();
		dragBitmap = null;
		ViewParent parent = getParent();
		if (parent != null)
			parent.requestDisallowInterceptTouchEvent(false);
		postInvalidate();
	}
}
