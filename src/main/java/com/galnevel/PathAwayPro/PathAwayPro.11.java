package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.widget.TextViewCompat;

/**
 * This activity builds its overlay toolbars in code from the PWSLInfo lists that nativeLib
 * supplies. Every button keeps its PWSLInfo as its tag.
 */
public class PathAwayPro extends Activity
implements View.OnTouchListener,
	ExpandableListView.OnGroupClickListener,
	ExpandableListView.OnChildClickListener,
	SharedPreferences.OnSharedPreferenceChangeListener,
	PWListener
	{
		
	/**
	 * This setting is shared by all instances because it is static.
	 */
	private static boolean gBottomScrollingZoombar = true;		
public NativeLib nativeLib;
private View nudgeRepeatButton;
private TiledHelpSizerView tiledHelpSizerView = null;
private LinearLayout helpItemsLayout = null;
private TextView titleHelpTV;
private RelativeLayout centerGPSMainLayout = null;
private RelativeLayout nudgeItemsMainLayout = null;
private RelativeLayout zoomToolbarMainLayout = null;
private RelativeLayout topRightToolbarMainLayout = null;
private LinearLayout centerGPSLayout = null;
private LinearLayout nudgeItemsLayout = null;
private LinearLayout zoomToolbarLayout = null;
private LinearLayout topRightToolbarLayout = null;
private SeekBar emulateFactorSlider = null;
int gCurrentTimeID = 1;
int gCurrentOperatorModeID = 2;
WebView interactiveHelpWebView = null;
private int nudgeRepeatCount = 0;
private ExpandableListView mDrawerList;
private Handler mHandler = new Handler();


	
void initTopRightToolbarControls()
	{ // Crawfisher PRO only
	LinearLayout.LayoutParams params;
	LinearLayout.LayoutParams timeBoxParams;
	LinearLayout.LayoutParams buttonParams; 
	Button thisButton;
	int textSize;
	int padding;
	int solidUIForegroundColor = nativeLib.getSolidUIForegroundColor();
	
	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	this.topRightToolbarLayout = new LinearLayout(this);
	this.topRightToolbarLayout.setOrientation(LinearLayout.VERTICAL);		
	this.topRightToolbarLayout.setBackgroundColor(Color.TRANSPARENT);
			
	LinearLayout cfTimeBoxLayout = new LinearLayout(this);
	cfTimeBoxLayout.setOrientation(LinearLayout.VERTICAL);
	timeBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	
	buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);		
	buttonParams.gravity = Gravity.CENTER;

	if(Globals.isCrawfisherPRO())
		{
		thisButton = new Button(PathAwayPro.this);
		// The fixed ids 1 and 2 let the time and mode buttons be found with findViewById.
		thisButton.setId(gCurrentTimeID);
		thisButton.setBackgroundColor(Color.TRANSPARENT);			
		thisButton.setTextColor(solidUIForegroundColor);
		thisButton.setTypeface(Typeface.DEFAULT_BOLD);			
		// Windows of size 700 or more get the larger text. Either size is scaled by
		// gFontMulFactor.
		textSize = (Globals.windowPhysicalSize>=700) ? 24:16;
		padding = 8;
		thisButton.setPadding(padding,padding,padding,padding);
		thisButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize*Globals.gFontMulFactor);
		thisButton.setText("00:00:00");
		cfTimeBoxLayout.addView(thisButton,buttonParams);

		Button modeButton = new Button(PathAwayPro.this);
		modeButton.setId(gCurrentOperatorModeID);
		modeButton.setBackgroundColor(Color.TRANSPARENT);			
		modeButton.setTextColor(0xFFA00000);
		textSize = (Globals.windowPhysicalSize>=700) ? 14:10;
		padding = 8;
		modeButton.setPadding(padding,0,padding,padding);
		modeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize*Globals.gFontMulFactor);
		modeButton.setText("MASTER");
		cfTimeBoxLayout.addView(modeButton,buttonParams);
		// The mode button sits in the layout but takes no space until it is made visible.
		modeButton.setVisibility(View.GONE);

		this.topRightToolbarLayout.addView(cfTimeBoxLayout,timeBoxParams);
		
		this.topRightToolbarLayout.setVisibility(View.VISIBLE);
		// topRightToolbarMainLayout must already exist. Only Crawfisher PRO builds add anything
		// here.
		this.topRightToolbarMainLayout.addView(this.topRightToolbarLayout, params);
		}
	}

private Button getSLInfoTextButton(PWSLInfo slInfo, float theWeight)
{
	Button tempButton;
	int textSize;
	nativeLib.getSolidUIForegroundColor();
	
	tempButton = new Button(this);
	// The tag carries the PWSLInfo, so the shared click handler can read it back from the view.
	tempButton.setTag(slInfo);
	tempButton.setId(slInfo.commandID);
	tempButton.setBackgroundColor(slInfo.backgroundColor);
	tempButton.setTextColor(slInfo.foregroundColor);			
	tempButton.setTypeface(Typeface.DEFAULT_BOLD);			
	textSize = (Globals.windowPhysicalSize>=700) ? 24:16;

	if(Globals.windowPhysicalSize>=700)
		tempButton.setPadding(4,(int)(28*Globals.gScreenDensity)+1,4,(int)(28*Globals.gScreenDensity)+1);
		
	tempButton.setSingleLine(true);
	tempButton.setLines(1);
	tempButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize*Globals.gFontMulFactor);
	tempButton.setText(iLoadResString(slInfo.stringID));
	// Autosize may shrink or grow the text by up to 5 px before scaling, in 1 px steps. For
	// example, 16 px with a factor of 1 gives a range of 11 to 21 px.
	TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tempButton, (int)((textSize-5)*Globals.gFontMulFactor), (int)((textSize+5)*Globals.gFontMulFactor), 1, TypedValue.COMPLEX_UNIT_PX);		

	ColorDrawable entabledColor = new ColorDrawable(slInfo.backgroundColor);		
	ColorDrawable selectedColor = new ColorDrawable(0xFFFFA500); // orange
	ColorDrawable disabledColor = new ColorDrawable(Color.GRAY); // gray			
	StateListDrawable states = new StateListDrawable();
	// StateListDrawable uses the first entry whose states all match, so the order of these entries
	// decides which color shows.
	states.addState(new int[] {android.R.attr.state_enabled}, entabledColor);
	states.addState(new int[] {-android.R.attr.state_enabled}, disabledColor);
	states.addState(new int[] {android.R.attr.state_selected}, selectedColor);
	states.addState(new int[] {android.R.attr.state_pressed}, selectedColor); 
	tempButton.setBackground(states);			
	tempButton.setOnClickListener(new View.OnClickListener()
			{	
				public void onClick(View arg0)
				{
				// Clicks are dropped while the native side is busy on its background thread.
				if(Globals.gInJNIBackgroundThread)
					return;
				Globals.resetIdle();
				PWSLInfo slInfo = (PWSLInfo)(arg0.getTag());
				// A commandID of 0 means the button has no command, so the click does nothing.
				if(slInfo.commandID!=0)
					{
					setInteractiveHelp(slInfo.commandID);
					nativeLib.executeCommand(slInfo.commandID);
					}
				}
			});
	return tempButton;

	}

LinearLayout initBottomRightControls()
{
nativeLib.getSolidUIForegroundColor();
int solidUIBackgroundColor = nativeLib.getSolidUIBackgroundColor();
LinearLayout.LayoutParams params;
LinearLayout.LayoutParams buttonParams;
PWSLInfo[] slInfo;
Button tempButton;

LinearLayout bottomRightControlsMainLayout;
bottomRightControlsMainLayout = new LinearLayout(this);
bottomRightControlsMainLayout.setOrientation(LinearLayout.HORIZONTAL);
bottomRightControlsMainLayout.setBackgroundColor(solidUIBackgroundColor);

// The list is fetched once and used by both branches.
slInfo = nativeLib.getSLInfo(22311);
if(Globals.isCrawfisher()==false)
	{
	// Outside Crawfisher builds, the row starts with an emulation-speed slider followed by large
	// icon buttons.
	emulateFactorSlider = new SeekBar(this);
	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	params.weight = 1;
	params.gravity = Gravity.CENTER_VERTICAL;
	params.setMargins((int)(4*Globals.gScreenDensity),(int)(4*Globals.gScreenDensity),(int)(4*Globals.gScreenDensity),(int)(4*Globals.gScreenDensity));
	emulateFactorSlider.setLayoutParams(params);
	emulateFactorSlider.setId(1906);
	// Progress is set before the range is narrowed to 1..100. The value 8 lies inside both ranges,
	// so it is kept.
	emulateFactorSlider.setProgress(8);
	emulateFactorSlider.setMin(1);
	emulateFactorSlider.setMax(100);
	emulateFactorSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		   {
		   @Override
		   public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
			   {
			   emulateFactorSlider.setProgress(progressValue);
			   // The minimum is 1, so the native emulation speed factor is never set to 0 or a
			   // negative value.
			   if(progressValue>0)	
				   nativeLib.setEmulationSpeedFactor(progressValue);

			   }

		   @Override
		   public void onStartTrackingTouch(SeekBar seekBar)
			   {
			   }

		   @Override
		   public void onStopTrackingTouch(SeekBar seekBar)
			   {
			   }
		   });

	bottomRightControlsMainLayout.addView(emulateFactorSlider,params);
	
	if(slInfo!=null)
		{
		buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		// The slider has weight 1 and each icon has 0.1, so the slider takes most of the spare
		// width.
		buttonParams.weight = (float)0.1;
		for(PWSLInfo oneControl : slInfo)
			{
			// Every control is forced to the large icon before its button is built.
			oneControl.toolBarFlags = Globals.TOOLICON_LARGE;
			bottomRightControlsMainLayout.addView(getSLInfoButton(oneControl, 0, true, 0,Globals.TOOLICON_FORTOOLBAR),buttonParams);
			}
		}
	}
else
	{
	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
	params.setMargins((int)(4*Globals.gScreenDensity),(int)(4*Globals.gScreenDensity),(int)(4*Globals.gScreenDensity),(int)(4*Globals.gScreenDensity));

	// In this branch there is nothing to show without controls, so the caller receives null
	// instead of an empty layout.
	if(slInfo==null)
		return null;

	// The buttons share the row equally. For example, 4 controls get a weight of 0.25 each.
	params.weight = (float)1/(float)slInfo.length;
	
	for(PWSLInfo oneControl : slInfo)
		{					
		tempButton = getSLInfoTextButton(oneControl, params.weight);
		// flag 8 hides the button
		tempButton.setVisibility(((oneControl.toolBarFlags&8)!=0) ? View.GONE:View.VISIBLE);

		bottomRightControlsMainLayout.addView(tempButton,params);
		}
	}
return bottomRightControlsMainLayout;
}

void initCenterGPSControls() {
	nativeLib.getSolidUIForegroundColor();
	LinearLayout.LayoutParams params;
	LinearLayout.LayoutParams buttonsLayoutParams;
	LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	centerGPSLayout = new LinearLayout(this);
	centerGPSLayout.setOrientation(LinearLayout.VERTICAL);	

	LinearLayout centerGPSButtonsLayout = new LinearLayout(this);
	centerGPSButtonsLayout.setOrientation(LinearLayout.VERTICAL);
	
	buttonsLayoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);			
	centerGPSButtonsLayout.setGravity(Gravity.CENTER);
	PWSLInfo[] slInfo = nativeLib.getToolBarSLInfoList(22304);

	int enablePan = 0;
	// Bit 1 of gToolbarOptions turns on panning for every center-GPS button.
	if((Globals.gToolbarOptions&1)!=0)
		enablePan = 1;

	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);			
	
	Button tempButton; 
	for(PWSLInfo aSLnfo : slInfo)
		{
		tempButton = getSLInfoButton(aSLnfo,  0, true, 
				enablePan, Globals.TOOLICON_FORTOOLBAR);
		centerGPSButtonsLayout.addView(tempButton, params);
		}

	centerGPSLayout.addView(centerGPSButtonsLayout, buttonsLayoutParams);
	centerGPSLayout.setVisibility(View.VISIBLE);
	// centerGPSMainLayout must exist before this runs. The same applies to the other *MainLayout
	// containers in the init methods.
	centerGPSMainLayout.addView(centerGPSLayout, mainLayoutParams);
	}


void initHelpItemsControls()
	{		
	// Without interactive help nothing is built, and helpItemsLayout stays null.
	if((Globals.gHasInteractiveHelp)==false)
		return;
	int solidUIForegroundColor = nativeLib.getSolidUIForegroundColor();
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);	
	this.helpItemsLayout = new LinearLayout(this);
	helpItemsLayout.setOrientation(LinearLayout.HORIZONTAL);
	titleHelpTV = new TextView(this);
	titleHelpTV.setGravity(Gravity.CENTER_VERTICAL);
	titleHelpTV.setText("PathAway " + getResources().getString(R.string.pw56helpstring));
	titleHelpTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,14*Globals.gFontMulFactor);
	titleHelpTV.setTextColor(solidUIForegroundColor);
	titleHelpTV.setIncludeFontPadding(false);
	LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,(float)1);	
	helpItemsLayout.addView(titleHelpTV, tparams);
	PWSLInfo[] slInfo = nativeLib.getSLInfo(22307);
	
	Button tempButton;
	for(PWSLInfo aSLInfo : slInfo)
		{
		tempButton = getSLInfoButton(aSLInfo, translateBitmapID(aSLInfo.bitmapNormalID),  true,
		0,Globals.TOOLICON_FORTOOLBAR);
		tempButton.setOnTouchListener(new View.OnTouchListener()
			{
			public boolean onTouch(View v, MotionEvent event)
				{
				Globals.resetIdle();
				// The action runs only when the finger lifts. Returning true consumes every event,
				// so the button's own click and press handling never runs.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
				PWSLInfo slInfo = (PWSLInfo)(v.getTag());					
				switch(slInfo.commandID)
					{
					case  23222: interactiveHelpWebView.loadUrl( "javascript:prev()"); break;
					case  23223: interactiveHelpWebView.loadUrl( "javascript:next()"); break;
					case  232125: interactiveHelpWebView.loadUrl( "javascript:window.history.back()"); break;
					case  23226: interactiveHelpWebView.loadUrl( "javascript:window.history.forward()"); break;
					case  23220: interactiveHelpWebView.loadUrl( "javascript:setSection('top')"); break;
					case  23224: closeInteractiveHelp(); break;
					}
				} // is up		
			return true;
			}
		});
		helpItemsLayout.addView(tempButton);
		}
	// tiledHelpSizerView must be created before this runs.
	tiledHelpSizerView.addView(helpItemsLayout, params);
	}

void initNudgeItemsControls()
	{	
	nativeLib.getSolidUIForegroundColor();
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);	
	nudgeItemsLayout = new LinearLayout(this);
	nudgeItemsLayout.setOrientation(LinearLayout.VERTICAL);
	LinearLayout microNudgeLayout = new LinearLayout(this);
	microNudgeLayout.setOrientation(LinearLayout.VERTICAL);
	LinearLayout.LayoutParams buttonsLayoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);			
	microNudgeLayout.setGravity(Gravity.CENTER);
	PWSLInfo[] slInfo = nativeLib.getSLInfo(22305);
	Button tempButton;
	for(PWSLInfo aSLInfo : slInfo)
		{
		tempButton = getSLInfoButton(aSLInfo, 
				translateBitmapID(aSLInfo.bitmapNormalID),  true, 0,Globals.TOOLICON_FORTOOLBAR);
		tempButton.setOnTouchListener(new View.OnTouchListener()
			{
			public boolean onTouch(View v, MotionEvent event)
				{
				Globals.resetIdle();
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) 
					{
					// nudge once now, then keep repeating while held
					Globals.resetIdle();
					// The held button and a reset count are kept in fields, because they have to
					// outlive this callback.
					nudgeRepeatButton = v;
					nudgeRepeatCount = 0;
			        PWSLInfo slInfo = (PWSLInfo)(nudgeRepeatButton.getTag());
			        // The nudge step is one density-independent pixel. For example, density 2
			        // moves it by 2 px.
			        nativeLib.executeCommandP(slInfo.commandID,(int)(1*Globals.gScreenDensity));
					// Repeating starts only after a 500 ms hold, so a quick tap gives exactly one
					// nudge.
					mHandler.postDelayed(nudgeRepeatRunner, 500);
					} 				
				else if(action == MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL)
					{				
					Globals.resetIdle();
					// Lifting the finger or losing the gesture both cancel the pending repeat.
					mHandler.removeCallbacks(nudgeRepeatRunner);
					}
				return true;
				}
			});
		microNudgeLayout.addView(tempButton);
		}
	nudgeItemsLayout.addView(microNudgeLayout, buttonsLayoutParams);
	nudgeItemsMainLayout.addView(nudgeItemsLayout, params);
	}

void initZoomToolbarControls()
	{
	nativeLib.getSolidUIForegroundColor();
	LinearLayout.LayoutParams params1,params2;
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);		
	this.zoomToolbarLayout = new LinearLayout(this);
	this.zoomToolbarLayout.setBackgroundDrawable(null);
	
	// This flag is static, so once a Crawfisher build turns it off it stays off for every later
	// instance in the process.
	if(Globals.isCrawfisher())
		gBottomScrollingZoombar = false;
	
	if(gBottomScrollingZoombar)
		{
		
		this.zoomToolbarLayout.setOrientation(LinearLayout.HORIZONTAL);
		params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);			
		params1.gravity = Gravity.CENTER_VERTICAL;
		params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);			
		}
	else
		{		
		this.zoomToolbarLayout.setOrientation(LinearLayout.VERTICAL);
		params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);			
		params1.gravity = Gravity.CENTER_HORIZONTAL;			
		params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);			
		}

	LinearLayout zoomButtonsLayout = new LinearLayout(this);
	zoomButtonsLayout.setBackground(null);
	
	if(gBottomScrollingZoombar)
		zoomButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
	else
		zoomButtonsLayout.setOrientation(LinearLayout.VERTICAL);

	PWSLInfo[] slInfo = nativeLib.getToolBarSLInfoList(22306);
	
	for(PWSLInfo aSLnfo : slInfo)
		zoomButtonsLayout.addView(getSLInfoButton(aSLnfo,  0, true, 0,Globals.TOOLICON_FORTOOLBAR),params1);

	this.zoomToolbarLayout.addView(zoomButtonsLayout, params2);
	this.zoomToolbarMainLayout.addView(zoomToolbarLayout, params);
	}


private void setGroupIndicatorToRight(ExpandableListView expandableList)
    {
    // The list width is 0 before layout, so this is run from onWindowFocusChanged, once the list
    // has been measured. For example, width 1080 at density 3 gives a 108 px margin and 30 px
    // padding, so the indicator spans 942 to 1050.
    int width = expandableList.getWidth();
    int endMargin = (int) (36 * Globals.gScreenDensity);
    int endPadding = (int) (10 * Globals.gScreenDensity);
    expandableList.setIndicatorBoundsRelative(
        width - endMargin - endPadding, width - endPadding);
    }

@Override
public void onWindowFocusChanged(boolean hasFocus) 
	{
	super.onWindowFocusChanged(hasFocus);
	// Full screen is applied again each time the window regains focus.
	if(hasFocus)
		setFullScreen();
	if(mDrawerList!=null)
		setGroupIndicatorToRight(mDrawerList);
	}

@SuppressWarnings("deprecation")
private void setRoundedOverlayBackground(ViewGroup vG)
	{
	int tintColor; 
	nativeLib.getSolidUIBackgroundColor();
	tintColor = nativeLib.getUIBackgroundColor();
	// The untinted frame is set first and then replaced by the tinted copy below.
	vG.setBackgroundDrawable(getResources().getDrawable(R.layout.rounded_frame));
	Drawable drawable = getResources().getDrawable(R.layout.rounded_frame); 
	// SRC_ATOP tints only the pixels the frame already draws, so its rounded shape is kept. The
	// alpha comes from the tint color's own alpha.
	drawable.setColorFilter(tintColor,PorterDuff.Mode.SRC_ATOP); 
	drawable.setAlpha(Color.alpha(tintColor));
	vG.setBackgroundDrawable(drawable);
	}
}
