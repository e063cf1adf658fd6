package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class PathAwayPro extends Activity
	implements View.OnTouchListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
				SharedPreferences.OnSharedPreferenceChangeListener, PWListener
{
	private PathAwayView mView;	

	public NativeLib nativeLib;

	// WEATHER SUPPORT
	private static boolean mIsAnimatingWeather = false;
	private static int canvasWidth;
	/**
	 * Defaults to 160 dpi, and every pixel size in the toolbar scales from it.
	 */
	private static int gScreenDPI = 160;

	LinearLayout lMainLayout, lMain1Layout, lMain2Layout, lMain3Layout;
	LinearLayout l1Layout, l2Layout, r3Layout;
	ImageButton menubutton;
	
	private RelativeLayout calibrateLayout = null;
	private RelativeLayout weatherMainLayout = null;	
	private RelativeLayout weatherLayout = null;
	private SeekBar weatherTimeSlider = null;
	private SeekBar weatherTransparencySlider = null;
	private Spinner weatherTypeSpinner = null;
	private ImageButton iWeatherAnimationPlayButton;
	private ImageButton iWeatherAnimationPrevButton;
	private ImageButton iWeatherAnimationNextButton;

	public boolean inSubActivity = false;
	PWScrollView weatherToolbarScrollView = null;
	int weatherToolHt = 0;
	int weatherToolLineCount = 3;
	int weatherMultipleIndex = 0;

	private TextView calKnowPointsPtNumTV = null;
	private TextView calKnownCoordsTV = null;
	private int calKnownCurrentPoint = 0;
	private boolean calKnownCurrentPointIsValid = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread.
	 */
	private Handler mHandler = new Handler();
	private long mStartTime = 0L;
	
	void arrangeWeatherControls(){
		// The canvasWidth > 0 guard keeps the nlines division from dividing by zero. Until a width
		// is known, nothing is rearranged.
		if(canvasWidth > 0 && Globals.featureWeather){
			// Example: 160 dpi gives (64*160)/200 = 51 px per toolbar line.
			weatherToolHt = (64*gScreenDPI)/200;
	
			// number of toolbar lines needed for the current canvas width
			int nlines = (9*gScreenDPI)/canvasWidth;			
	
			// A view can have only one parent, so every container is emptied first. Re-adding
			// l1Layout, l2Layout or r3Layout while still attached elsewhere would make addView
			// throw.
			lMainLayout.removeAllViews();
			lMain1Layout.removeAllViews();
			lMain2Layout.removeAllViews();
			lMain3Layout.removeAllViews();
	
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, weatherToolHt);
			RelativeLayout.LayoutParams paramsm = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, weatherToolHt);
			// Example at 160 dpi: a width of 1440 gives 1 line, 720 gives 2, and 480 gives 3. Any
			// result above 2 takes the three-line layout.
			if(nlines <= 1){
				lMain1Layout.addView(l1Layout, params);
				lMain1Layout.addView(l2Layout, params);
				lMain1Layout.addView(r3Layout, params);
				lMainLayout.addView(lMain1Layout, paramsm);
				menubutton.setVisibility(View.GONE);
				weatherToolLineCount = 1;
			}else if(nlines == 2){
				lMain1Layout.addView(l1Layout, params);
				lMain1Layout.addView(l2Layout, params);
				lMain2Layout.addView(r3Layout, params);
				lMainLayout.addView(lMain1Layout, paramsm);
				lMainLayout.addView(lMain2Layout, paramsm);
				menubutton.setVisibility(View.VISIBLE);
				weatherToolLineCount = 2;				
			}else{
				lMain1Layout.addView(l1Layout, params);
				lMain2Layout.addView(l2Layout, params);
				lMain3Layout.addView(r3Layout, params);
				lMainLayout.addView(lMain1Layout, paramsm);
				lMainLayout.addView(lMain2Layout, paramsm);
				lMainLayout.addView(lMain3Layout, paramsm);
				menubutton.setVisibility(View.VISIBLE);
				weatherToolLineCount = 3;
			}
		}
	}
	
	void arrangeControls(){
		// weather
		if(Globals.featureWeather){
			arrangeWeatherControls();
			// Posted so that the layout requests run on the UI thread after the views have been
			// re-parented.
			mHandler.post(new Runnable() {
				public void run(){
					lMainLayout.requestLayout();
					weatherToolbarScrollView.requestLayout();					
					weatherLayout.requestLayout();
					weatherMainLayout.requestLayout();
				}
			});	
		}
	}

	// WEATHER UI CREATION/SETUP
	private void initWeatherLayout(){
		if(!Globals.featureWeather)
			return;
		
		// Weather Setup
		int weathericons[] = new int[]{
				R.string.nonestring,
				R.string.weatherwindstring,
				R.string.weatherpressurestring,
				R.string.weatherprecipitationstring,
				R.string.weathertemperaturestring,
				R.string.weatherwavestring,
				R.string.multiplewttpstring
		};
	
		// Example: 160 dpi gives (64*160)/188 = 54 px. arrangeWeatherControls replaces this once a
		// canvas width is known.
		int tht = (64*gScreenDPI)/188;
		weatherToolHt = tht;

		weatherLayout = new RelativeLayout(this);
		weatherLayout.setGravity(Gravity.CENTER_VERTICAL);		

		menubutton = new ImageButton(this);
		menubutton.setBackgroundResource(0);
		menubutton.setImageResource(R.drawable.ic_dialog_menu_generic);
		menubutton.setId(1800);
		RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsButton.addRule(RelativeLayout.CENTER_VERTICAL);
		menubutton.setLayoutParams(paramsButton);
		menubutton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Steps the toolbar down one line and wraps to the first line after the last one.
				// It then rounds down to a line boundary. Example: height 54, 3 lines, scrollY 60
				// gives 114, which rounds to 108.
				int top = weatherToolbarScrollView.getScrollY();
				top += weatherToolHt;
				if(top >= weatherToolHt * weatherToolLineCount){
					top = 0;
				}
				top = (top/weatherToolHt) * weatherToolHt;
				weatherToolbarScrollView.smoothScrollTo(0, top);
			}       
		}); 
		
		weatherToolbarScrollView = new PWScrollView(this);
		weatherToolbarScrollView.setId(1801);
		weatherToolbarScrollView.setScrollbarFadingEnabled(true);
		weatherToolbarScrollView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Globals.resetIdle();
				PWScrollView wv = (PWScrollView)v;

				// On release, the scroll is clamped into the line range and snapped to the nearest
				// line. Example: height 54, scrollY 80 gives (80+27)/54*54 = 54. Returning true
				// consumes the up event only when a snap scroll was started.
				if(event.getAction()==MotionEvent.ACTION_UP){
					// snap the toolbar to the nearest line
					int top = wv.getScrollY();
					if(top < 0)
						top = 0;
					else if(top >= weatherToolHt*weatherToolLineCount)
						top = weatherToolHt*(weatherToolLineCount-1);
					int snapped = ((top + weatherToolHt/2)/weatherToolHt) * weatherToolHt;
					if(snapped != top){
						wv.smoothScrollTo(0, snapped);
						return true;
					}
				}
				return false;
			}
		});     

		l1Layout = new LinearLayout(this);
		l1Layout.setGravity(Gravity.CENTER_VERTICAL);
		l1Layout.setOrientation(LinearLayout.HORIZONTAL);
		l2Layout = new LinearLayout(this);
		l2Layout.setGravity(Gravity.CENTER_VERTICAL);
		l2Layout.setOrientation(LinearLayout.HORIZONTAL);
		r3Layout = new LinearLayout(this);
		r3Layout.setOrientation(LinearLayout.HORIZONTAL);
		r3Layout.setGravity(Gravity.CENTER_VERTICAL);

		weatherTypeSpinner = new Spinner(this);
		String[] arr = new String[7];
		for(int i=0; i<arr.length; ++i)
			arr[i] = getResources().getString(weathericons[i]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		weatherTypeSpinner.setBackgroundResource(R.drawable.sb_spinner_bg);		
		weatherTypeSpinner.setAdapter(adapter); 
		RelativeLayout.LayoutParams paramsSpinner = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsSpinner.addRule(RelativeLayout.CENTER_VERTICAL);				
		weatherTypeSpinner.setLayoutParams(paramsSpinner);
		weatherTypeSpinner.setId(1900);
		// This must equal the index of multiplewttpstring in weathericons (the last of 7 entries),
		// or the combined mask goes to the wrong spinner entry.
		weatherMultipleIndex = 6;

		weatherTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// clear the weather request time
				resetWeatherTime();

				// Each single weather type maps to one bit: positions 1 to 5 give 1, 2, 4, 8 and
				// 16. The "multiple" entry sends 15, which combines the first four bits (wind,
				// pressure, precipitation, temperature) and leaves out the wave bit 16. Position 0
				// sends 0 for no weather.
				if(pos==weatherMultipleIndex)
					nativeLib.setWeatherType(15);
				else if(pos == 0)
					nativeLib.setWeatherType(0);
				else
					nativeLib.setWeatherType(1 << (pos-1));
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		l1Layout.addView(weatherTypeSpinner);

		ImageButton refreshweather = new ImageButton(this);
		refreshweather.setBackgroundResource(0);
		refreshweather.setImageResource(R.drawable.refreshtoolwhite);
		refreshweather.setId(1901);
		RelativeLayout.LayoutParams paramsRefreshButton = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		paramsRefreshButton.addRule(RelativeLayout.CENTER_VERTICAL);
		refreshweather.setLayoutParams(paramsRefreshButton);
		refreshweather.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nativeLib.refreshWeather(0);
			}
		});    
		l1Layout.addView(refreshweather);

		weatherTimeSlider = new SeekBar(this);
		RelativeLayout.LayoutParams paramsTS = new RelativeLayout.LayoutParams(
				(180*gScreenDPI)/180, LinearLayout.LayoutParams.WRAP_CONTENT);		
		paramsTS.addRule(RelativeLayout.CENTER_VERTICAL);
		weatherTimeSlider.setLayoutParams(paramsTS);
		weatherTimeSlider.setId(1906);
		int forecastNumHrs = nativeLib.getWeatherForecastNumHrs();
		setWeatherTimeSliderMax(nativeLib.getWeatherForecastIncrement(), forecastNumHrs-1);
		weatherTimeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			// need to update the display as this moves, this allows direct scrollbar setting
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int hrs;
				// The fromUser check keeps the setWeatherTimeSlider call below from re-entering
				// this handler. The native lib returns the hour it actually applied, and the
				// slider is resynced to that hour divided by the increment.
				if(fromUser){ // programatic seek bar changes do not count
					// will suspend an animation (if running) and set the native lib
					stopWeatherAnimation();
					int inc = nativeLib.getWeatherForecastIncrement();
					hrs = nativeLib.setWeatherTime(progress*inc);
					displayWeatherTime(hrs);
					setWeatherTimeSlider(hrs/inc);
				}
			}
		});
		l2Layout.addView(weatherTimeSlider);

		RelativeLayout.LayoutParams paramsMediaButton = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		iWeatherAnimationPlayButton = new ImageButton(this);
		iWeatherAnimationPlayButton.setBackgroundResource(0);
		iWeatherAnimationPlayButton.setImageResource(android.R.drawable.ic_media_play);
		// One LayoutParams object is shared by the play, previous and next buttons. The
		// vertical-centre rule added here applies to all three.
		paramsMediaButton.addRule(RelativeLayout.CENTER_VERTICAL);
		iWeatherAnimationPlayButton.setLayoutParams(paramsMediaButton);
		iWeatherAnimationPlayButton.setId(1902);
		iWeatherAnimationPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles animation. Starting it records the start time and schedules
				// mUpdateTimeTask one second later on mHandler.
				mIsAnimatingWeather = !mIsAnimatingWeather;
				setWeatherPlayButtonState((ImageButton)v, mIsAnimatingWeather);
				if(mIsAnimatingWeather){
					mStartTime = SystemClock.uptimeMillis();
					mHandler.postDelayed(mUpdateTimeTask, 1000);
				}
				if(mView != null) mView.pwInvalidate();
			}
		});
		l2Layout.addView(iWeatherAnimationPlayButton);

		iWeatherAnimationPrevButton = new ImageButton(this);
		iWeatherAnimationPrevButton.setBackgroundResource(0);
		iWeatherAnimationPrevButton.setImageResource(android.R.drawable.ic_media_previous);
		iWeatherAnimationPrevButton.setLayoutParams(paramsMediaButton);
		iWeatherAnimationPrevButton.setId(1907);
		iWeatherAnimationPrevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopWeatherAnimation();
				int t = nativeLib.getWeatherTime();
				int inc = nativeLib.getWeatherForecastIncrement();
				// Steps back only while at least one full increment remains above hour zero.
				if(t >= inc){
					t = nativeLib.setWeatherTime(t-inc);
					displayWeatherTime(t);
					setWeatherTimeSlider(t/inc);
					if(mView != null) mView.pwInvalidate();
				}
			}
		});
		l2Layout.addView(iWeatherAnimationPrevButton);
		
		iWeatherAnimationNextButton = new ImageButton(this);
		iWeatherAnimationNextButton.setBackgroundResource(0);
		iWeatherAnimationNextButton.setImageResource(android.R.drawable.ic_media_next);
		iWeatherAnimationNextButton.setLayoutParams(paramsMediaButton);
		iWeatherAnimationNextButton.setId(1908);
		iWeatherAnimationNextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopWeatherAnimation();
				int t = nativeLib.getWeatherTime();
				int inc = nativeLib.getWeatherForecastIncrement();
				// Steps forward only while t+inc stays below the forecast length. Example: 48
				// hours with an increment of 3 stops at t=45.
				if(t < nativeLib.getWeatherForecastNumHrs() - inc){
					t = nativeLib.setWeatherTime(t+inc);
					displayWeatherTime(t);
					setWeatherTimeSlider(t/inc);
					if(mView != null) mView.pwInvalidate();
				}
			}
		});
		l2Layout.addView(iWeatherAnimationNextButton);

		TextView tvr3 = new TextView(this);
		tvr3.setText("Transparency: ");
		tvr3.setId(1904);
		tvr3.setIncludeFontPadding(false);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.CENTER_VERTICAL);
		tvr3.setLayoutParams(params1);				
		r3Layout.addView(tvr3);

		weatherTransparencySlider = new SeekBar(this);					
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				(200*gScreenDPI)/200, LinearLayout.LayoutParams.WRAP_CONTENT);					
		params3.addRule(RelativeLayout.RIGHT_OF, tvr3.getId());
		params3.addRule(RelativeLayout.CENTER_VERTICAL);
		weatherTransparencySlider.setLayoutParams(params3);
		weatherTransparencySlider.setId(1905);
		weatherTransparencySlider.setMax(100);
		weatherTransparencySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			// Progress runs from 0 to 100 and is passed through unfiltered, so programmatic
			// changes reach the native lib too.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {							
				nativeLib.setWeatherTransparency(progress);
			}
		});
		r3Layout.addView(weatherTransparencySlider);

		lMain1Layout = new LinearLayout(this);
		lMain1Layout.setOrientation(LinearLayout.HORIZONTAL);
		lMain2Layout = new LinearLayout(this);
		lMain2Layout.setOrientation(LinearLayout.HORIZONTAL);
		lMain3Layout = new LinearLayout(this);
		lMain3Layout.setOrientation(LinearLayout.HORIZONTAL);

		lMainLayout = new LinearLayout(this);
		lMainLayout.setOrientation(LinearLayout.VERTICAL);

		// This has to run after lMain1Layout to lMain3Layout, lMainLayout and menubutton exist,
		// since it dereferences all of them. With canvasWidth still 0 it adds nothing, and
		// lMainLayout stays empty until arrangeControls runs.
		arrangeWeatherControls();

		LinearLayout.LayoutParams msvparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		weatherToolbarScrollView.addView(lMainLayout, msvparams);

		weatherLayout.addView(menubutton);
		RelativeLayout.LayoutParams weatherHolderparams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, weatherToolHt);
		// The RIGHT_OF rule uses id 1800, so menubutton's id must be set before this rule is
		// added.
		weatherHolderparams.addRule(RelativeLayout.RIGHT_OF, menubutton.getId());
		weatherLayout.addView(weatherToolbarScrollView,weatherHolderparams);

		RelativeLayout.LayoutParams mainparams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// weatherMainLayout has to be assigned before this method runs, since the field starts
		// null.
		weatherMainLayout.addView(weatherLayout, mainparams);		
	}
	
	/**
	 * Each calibration mode is checked on its own, and each active one is finished with the same
	 * saved flag. calibrateLayout must be non-null here.
	 */
	private void endCalibration(boolean session_was_saved){
		if(nativeLib.isInCalKnownPointMode()){
			nativeLib.finishMapCalibration(session_was_saved);
			nativeLib.setCalKnownPointsMode(false);
		}
		if(nativeLib.isInCalNudgeMode()){
			nativeLib.finishMapCalibration(session_was_saved);
			nativeLib.setNudgeMode(false);
		}
		if(calibrateLayout.getVisibility()==View.VISIBLE)
			calibrateLayout.setVisibility(View.GONE);
	}

	private void iConfirmSaveCalibrationChanges(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		nativeLib.GetCustomMapDisplayName();
		String message = getResources().getString(R.string.pw4savenewcalalert);
		// split takes a regex, so the pipe is escaped. The resource needs at least three '|'
		// fields: field 1 is the title and field 2 the message. With fewer fields, this throws
		// ArrayIndexOutOfBoundsException.
		String temp[] = message.split("\\|");
		String temp2 = temp[2];

		message = temp2;
		String title = temp[1];

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				inSubActivity = false;
				PathAwayPro.this.endCalibration(true);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				inSubActivity = false;
				PathAwayPro.this.endCalibration(false);
				dialog.dismiss();
			}
		});  
		builder.setCancelable(true);
		// Set before showing the dialog. Both buttons clear it again before ending calibration.
		inSubActivity = true;
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void setCalKnownPointData(){
		// The native call reports whether the selected slot holds a point. The label shows the
		// index counted from 1.
		calKnownCurrentPointIsValid = nativeLib.calKnownSetCurrentPointIndex(calKnownCurrentPoint);
		calKnowPointsPtNumTV.setText(Integer.toString(calKnownCurrentPoint+1));
		
		if(calKnownCurrentPointIsValid) {
			String temp = nativeLib.editPointGetEastingStr();
			String temp2 = nativeLib.editPointGetNorthingStr();
			// In grid format, the grid reference is shown above easting and northing.
			if(nativeLib.isGridFormat(0)){
				String temp3 = nativeLib.editPointGetGridStr();
				calKnownCoordsTV.setText(temp3 + " \n" + temp + "\n " + temp2);
			}else{
				calKnownCoordsTV.setText(temp + " \n" + temp2);
			}
		}else{
			calKnownCoordsTV.setText("<empty>");
		}
	}

	
	private void editCalPoint() {
		boolean lIsGridFormat = false;
		String temp3 = "";

		String elevunit = nativeLib.getElevationUnitsFullStr();
		String temp1 = "";
		String temp2 = "";
		// For an empty slot, the editor is opened with blank coordinates.
		if(calKnownCurrentPointIsValid) {
			temp1 = nativeLib.editPointGetEastingStr();
			temp2 = nativeLib.editPointGetNorthingStr();
			if(nativeLib.isGridFormat(0)){
				lIsGridFormat = true;
				temp3 = nativeLib.editPointGetGridStr();
			}
		}

		try {			
			Bundle bundle = new Bundle();
			bundle.putString("accountName", "");
			bundle.putInt("pointType", 0);
			bundle.putString("datumName", "");
			bundle.putString("gridStr", temp3);
			bundle.putString("northingStr", temp2);
			bundle.putString("eastingStr", temp1);
			bundle.putString("eleStr", "");
			bundle.putString("eleUnits", elevunit);
			bundle.putString("CoordName","");
			bundle.putBoolean("isGrid", lIsGridFormat);
			
			Intent intent = new Intent(this,Globals.getClass("EditCoords"));
			intent.putExtras(bundle);
			// Request code 23 identifies this editor's result. The flag is cleared again if
			// launching fails.
			inSubActivity = true;
			startActivityForResult(intent, 23);
		} catch (Exception e) {
			inSubActivity = false;
			Globals.LogException("PathAway", "Failed starting editCalPoint", e);
		}
	}
	
}
