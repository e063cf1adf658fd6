/*
 * A dialog that shows a point's old coordinates, lets the user edit new ones, and returns the
 * choice through the OnDialogResult callback. Every button goes through returnResult, which always
 * fills the same five keys; Edit, On map and Cancel send null strings. The grid field and the grid
 * part of the text are used only when isGrid is set. The Revert button appears only when hasRevert
 * is set. Without a callback, every button only dismisses the dialog.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Moves a point: shows its coordinates before the move and takes the new ones. Returns
 * "resultCode" (1 move to the entered coordinates, 4 revert to the coordinates saved before the
 * last move, 2 open the full coordinate editor, 3 move it on the map, 0 cancelled),
 * "northingStr", "eastingStr", "gridStr" and "coordsChanged".
 */
public class MoveCoordsDialog extends Dialog {
	private OnDialogResult mDialogResult;
	private Context mContext;
	private Bundle mBundle;
	private EditText mGrid, mNorthing, mEasting;

	public MoveCoordsDialog(Activity activity, Context context, Bundle bundle) {
		super(activity);
		mContext = context;
		mBundle = bundle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move_coords_dialog);
		// The title inserts PointDisplayName into the move-point string.
		setTitle(mContext.getString(R.string.movepointstring, mBundle.getString("PointDisplayName")));

		final boolean isGrid = mBundle.getBoolean("isGrid");
		((TextView) findViewById(R.id.mcCoordName)).setText(mBundle.getString("CoordName") + " (" + mBundle.getString("datumName") + ")");
		((TextView) findViewById(R.id.mcOldCoords)).setText(coordsText(isGrid, mBundle.getString("oldGridStr"),
				mBundle.getString("oldNorthingStr"), mBundle.getString("oldEastingStr")));

		mGrid = (EditText) findViewById(R.id.mcGrid);
		mNorthing = (EditText) findViewById(R.id.mcNorthing);
		mEasting = (EditText) findViewById(R.id.mcEasting);
		// The grid field prefers gridStr, falls back to oldGridStr, and then to an empty string.
		// Northing and easting have no fallback.
		mGrid.setText(mBundle.getString("gridStr", mBundle.getString("oldGridStr", "")));
		mNorthing.setText(mBundle.getString("northingStr"));
		mEasting.setText(mBundle.getString("eastingStr"));
		// A hidden grid field keeps its text, and Move still returns it as gridStr, but it is not
		// counted in coordsChanged.
		if (!isGrid)
			mGrid.setVisibility(View.GONE);

		((Button) findViewById(R.id.mcMove)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String grid = mGrid.getText().toString();
				String northing = mNorthing.getText().toString();
				String easting = mEasting.getText().toString();
				// The check compares text, not values. Typing "45.0" over an old "45" counts as a
				// change. The grid is compared only when isGrid is set.
				boolean changed = !northing.equals(mBundle.getString("oldNorthingStr"))
						|| !easting.equals(mBundle.getString("oldEastingStr"))
						|| (isGrid && !grid.equals(mBundle.getString("oldGridStr")));
				returnResult(1, grid, northing, easting, changed);
			}
		});
		Button btnRevert = (Button) findViewById(R.id.mcRevert);
		if (mBundle.getBoolean("hasRevert")) {
			// The label shows the revert coordinates, built by coordsText the same way as the old
			// coordinates.
			btnRevert.setText(mContext.getString(R.string.revertcoordsstring, coordsText(isGrid, mBundle.getString("revertGridStr"),
					mBundle.getString("revertNorthingStr"), mBundle.getString("revertEastingStr"))));
			btnRevert.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Revert always reports coordsChanged as true. It sends an empty grid when
					// revertGridStr is missing.
					returnResult(4, mBundle.getString("revertGridStr", ""), mBundle.getString("revertNorthingStr"),
							mBundle.getString("revertEastingStr"), true);
				}
			});
		} else
			btnRevert.setVisibility(View.GONE);
		((Button) findViewById(R.id.mcEdit)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only resultCode matters here; the strings are null and coordsChanged is false.
				returnResult(2, null, null, null, false);
			}
		});
		((Button) findViewById(R.id.mcOnMap)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnResult(3, null, null, null, false);
			}
		});
		((Button) findViewById(R.id.mcCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnResult(0, null, null, null, false);
			}
		});
	}

	public void setDialogResult(OnDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}

	/**
	 * The grid is prefixed only in grid mode. For example, "17T", "4812345", "630084" with isGrid
	 * gives "17T 4812345 630084"; without isGrid it gives "4812345 630084".
	 */
	private static String coordsText(boolean isGrid, String grid, String northing, String easting) {
		return (isGrid && grid != null ? grid + " " : "") + northing + " " + easting;
	}

	private void returnResult(int resultCode, String grid, String northing, String easting, boolean coordsChanged) {
		Bundle result = new Bundle();
		result.putInt("resultCode", resultCode);
		result.putString("gridStr", grid);
		result.putString("northingStr", northing);
		result.putString("eastingStr", easting);
		result.putBoolean("coordsChanged", coordsChanged);
		// With a callback, closing the dialog is left to its finish.
		if (mDialogResult != null)
			mDialogResult.finish(result);
		else
			dismiss();
	}
}
