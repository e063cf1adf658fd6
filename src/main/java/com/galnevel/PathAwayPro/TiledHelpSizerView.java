package com.galnevel.PathAwayPro;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The bar over the interactive help panel: it holds the help title and buttons, and dragging it
 * resizes the panel. The panel sits at the bottom of the screen (resizeTiledHelpView): in portrait
 * it spans the width and the bar drags its height (up makes it taller); in landscape it spans the
 * height at the left and the bar drags its width (right makes it wider).
 */
public class TiledHelpSizerView extends LinearLayout {

	private boolean sizing = false;
	private boolean byWidth;
	private float startPos;
	private int startSize;

	public TiledHelpSizerView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	// Touches the help buttons leave over (the title, the gaps) drag the panel's edge.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!(getContext() instanceof PathAwayPro))
			return false;
		PathAwayPro activity = (PathAwayPro) getContext();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				Globals.resetIdle();
				sizing = true;
				byWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				startPos = byWidth ? event.getRawX() : event.getRawY();
				startSize = byWidth ? activity.tiledHelpWidth : activity.tiledHelpHeight;
				return true;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				if (!sizing)
					return false;
				Globals.resetIdle();
				if (event.getActionMasked() == MotionEvent.ACTION_UP)
					sizing = false;
				// At least the bar's own height, at most the share of the screen the dash may take.
				int size = byWidth ? startSize + (int) (event.getRawX() - startPos)
						: startSize - (int) (event.getRawY() - startPos);
				size = Math.max(Globals.restrictTiledDashHeight(size, Globals.screenWd, Globals.screenHt, 3, 4), getHeight());
				if (byWidth)
					activity.resizeTiledHelpWidth(size);
				else
					activity.resizeTiledHelpHeight(size);
				return true;
			case MotionEvent.ACTION_CANCEL:
				sizing = false;
				return true;
		}
		return false;
	}
}
