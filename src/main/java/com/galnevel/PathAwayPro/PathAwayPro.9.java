package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Activity that builds the map calibration controls and the state-driven toolbar buttons, all of
 * which act through nativeLib.
 */
public class PathAwayPro extends Activity implements View.OnTouchListener,
    ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
    SharedPreferences.OnSharedPreferenceChangeListener, PWListener {

    /**
     * Base density for the fixed widths below, which use gScreenDPI * N / 200. At 160, for
     * example, 180 / 200 gives 144 pixels.
     */
    private static int          gScreenDPI                  = 160;
    public  NativeLib           nativeLib;
    private RelativeLayout      calibrateLayout             = null;
    private RelativeLayout      calKnownPointsLayout        = null;
    private LinearLayout        calNudgeLayout              = null;
    public  boolean             inSubActivity               = false;
    private TextView            calKnowPointsPtNumTV        = null;
    private TextView            calKnownCoordsTV            = null;
    private int                 calKnownCurrentPoint        = 0;
    private int                 nudgeFactor                 = 5;
    private EditText            calNudgeFactorET            = null;
    private SeekBar             calNudgeFactorSlider        = null;

    /**
     * Builds the known-points panel and adds it to calibrateLayout, so calibrateLayout must
     * already exist. Without calibrate-map support it returns at once and leaves the panel fields
     * null.
     */
    private void initCalibrateByKnownPoints() {
        if (!Globals.gHasCalibrateMaps)
            return;

        //////////////////////////////////////////////////////
        // Top Level Relative Layout for Calibrate Layout
        calKnownPointsLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams RTrlParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams LLrlParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout topLayout = new LinearLayout(this);
        topLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout topLayoutRow1 = new LinearLayout(this);
        topLayoutRow1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout topLayoutRow2 = new LinearLayout(this);
        topLayoutRow2.setOrientation(LinearLayout.HORIZONTAL);

        Button  cBButton = new Button(this);
        cBButton.setText(R.string.pointinfoshowbutton);
        // The highlight is read back from the native state, not flipped locally, so the button
        // always matches what the native side reports.
        cBButton.setBackgroundResource(nativeLib.calKnownGetShowPointState()
                ? R.drawable.grey_sb_button_selected
                : R.drawable.grey_sb_button);
        cBButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    Button thisButton = (Button) v;
                    nativeLib.doCalKnownPointsCommand(9225);    // Toggle show point
                    thisButton.setBackgroundResource(nativeLib.calKnownGetShowPointState()
                            ? R.drawable.grey_sb_button_selected
                            : R.drawable.grey_sb_button);
                } // onClick
        } // new OnClickListener
        ); // cBButton onClickListener
        topLayoutRow1.addView(cBButton);

        cBButton = new Button(this);
        cBButton.setText(R.string.calknownpointsmarkpushbutton);
        cBButton.setBackgroundResource(
                nativeLib.calKnownGetMarkPointModeState()
                ? R.drawable.grey_sb_button_selected
                : R.drawable.grey_sb_button);
        cBButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Button thisButton = (Button) v;
                nativeLib.doCalKnownPointsCommand(9215);    // Toggle mark point mode
                thisButton.setBackgroundResource(
                        nativeLib.calKnownGetMarkPointModeState()
                        ? R.drawable.grey_sb_button_selected
                        : R.drawable.grey_sb_button);
            } // onClick
        } // new OnClickListener
        ); // cBButton onClickListener
        topLayoutRow1.addView(cBButton);

        cBButton = new Button(this);
        cBButton.setBackgroundResource(R.drawable.grey_sb_button);
        cBButton.setText(
                getResources().getText(R.string.pointstring).toString() + "...");
        cBButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                //Prompt for known point from list of Points.
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("pointType", "point");
                    bundle.putBoolean("isSelectingPoint", true);
                    bundle.putString("dbType", "point");
                    bundle.putString("RouteDBType", "point");

                    String storePointsName = nativeLib.getStorePointsName();
                    long   storePointsDBID = nativeLib.getStorePointsDBID();
                    bundle.putString("dbName", storePointsName);
                    bundle.putLong("dbID", storePointsDBID);

                    // Opens the point list in selection mode on the current stored-points
                    // database.
                    Intent mainIntent = new Intent(
                            PathAwayPro.this,
                            Globals.getClass("ViewPoints")
                            );
                    mainIntent.putExtras(bundle);
                    // Mark as in SubActivity
                    inSubActivity = true;

                    // The chosen point comes back with request code 73. inSubActivity is set
                    // before this call.
                    startActivityForResult(mainIntent, 73);
                } catch (Exception e) {
                    Globals.LogException("PathAway", "Failed Calibrate Select Point", e);
                }
            } // onClick
        } // new OnClickListener
        ); // cBButton onClickListener
        topLayoutRow1.addView(cBButton);

        ImageButton  imB2Button = new ImageButton(this);
        imB2Button.setBackgroundResource(R.drawable.grey_sb_button);
        imB2Button.setImageResource(R.drawable.trashcanblue);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                nativeLib.doCalKnownPointsCommand(9219);    // Delete known point
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        topLayoutRow1.addView(imB2Button);

        calKnownCoordsTV = new TextView(this);
        // At the default 160 this is 144 pixels wide.
        calKnownCoordsTV.setWidth(gScreenDPI * 180 / 200);
        calKnownCoordsTV.setText("");
        calKnownCoordsTV.setIncludeFontPadding(false);
        topLayoutRow2.addView(calKnownCoordsTV);

        cBButton = new Button(this);
        cBButton.setBackgroundResource(R.drawable.grey_sb_button);
        cBButton.setText(
                getResources().getText(R.string.pw42editstring).toString() + "...");
        cBButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                editCalPoint();
            } // onClick
        } // new OnClickListener
        ); // cBButton onClickListener
        topLayoutRow2.addView(cBButton);

        imB2Button = new ImageButton(this);
        imB2Button.setBackgroundResource(R.drawable.grey_sb_button);
        imB2Button.setImageResource(R.drawable.arrowprev);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                // one down if not at first point
                if (calKnownCurrentPoint > 0) {
                    --calKnownCurrentPoint;
                    setCalKnownPointData();
                }
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        topLayoutRow2.addView(imB2Button);

        calKnowPointsPtNumTV = new TextView(this);
        // The label starts at "1" while calKnownCurrentPoint starts at 0.
        calKnowPointsPtNumTV.setText("1");
        // Integer division truncates: 160 * 24 / 200 = 19.2, which becomes 19 pixels.
        calKnowPointsPtNumTV.setWidth(gScreenDPI * 24 / 200);
        calKnowPointsPtNumTV.setGravity(Gravity.CENTER);
        topLayoutRow2.addView(calKnowPointsPtNumTV);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrownext);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                // one up if not at last point
                if (calKnownCurrentPoint < 25) {
                    ++calKnownCurrentPoint;
                    setCalKnownPointData();
                }
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        topLayoutRow2.addView(imB2Button);

        topLayout.addView(topLayoutRow1, LLrlParams);
        topLayout.addView(topLayoutRow2, LLrlParams);

        calKnownPointsLayout.addView(topLayout, LLrlParams);

        calibrateLayout.addView(calKnownPointsLayout, RTrlParams);
    } // initCalibrateByKnownPoints

    /**
     * Converts the native nudge factor to the thousandths shown in the field, e.g. 0.025 becomes
     * 25. The cast truncates toward zero.
     */
    private void setCalNudgeData() {
        nudgeFactor = (int) (nativeLib.getCalNudgeFactor() * 1000.0);
        calNudgeFactorET.setText(Integer.toString(nudgeFactor));
        calNudgeFactorSlider.setThumbOffset((nudgeFactor / 5) + 1);    // 5 steps per slider count
    } // setCalNudgeData

    /**
     * Every nudge command, including the drag-mode toggle, sends the current text of the factor
     * field to native code as value / 1000, e.g. 25 is sent as 0.025. The field must hold digits
     * and must not be empty, or Integer.valueOf throws NumberFormatException. The key listener and
     * length filter limit it to four digits, so the value stays in 0..9999.
     */
    private void doNudgeCommand(int command) {
        nudgeFactor = Integer.valueOf(calNudgeFactorET.getText().toString());
        nativeLib.doNudgeCommand(command, (double) nudgeFactor / 1000.0);
    } // doNudgeCommand
    
    /**
     * Set: light blue background with a black icon. Unset: light grey background with the icon
     * tinted light blue. SRC_IN recolours only the opaque pixels of the icon.
     */
    public void setCalMapButtonState(ImageButton button, boolean isSet) {
        if (isSet) {
            button.setBackgroundColor(0xff99ccff);    // Light Blue
            button.setColorFilter(new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.SRC_IN)); // Black
        }
        else {
            button.setBackgroundColor(0xffcccccc);  // Light Grey
            button.setColorFilter(new PorterDuffColorFilter(0xff99ccff, PorterDuff.Mode.SRC_IN));
        }
    }
    
    /**
     * Builds the nudge panel and adds it to calibrateLayout, which must already exist. It returns
     * early without calibrate-map support, leaving calNudgeFactorET and calNudgeFactorSlider null.
     */
    private void initCalibrateByNudgeControls() {
        if (!Globals.gHasCalibrateMaps)
            return;

        //////////////////////////////////////////////////////
        // Top Level Layout for Nudge Controls
        LinearLayout.LayoutParams LLllParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins and gravity apply to the factor line and to the whole panel inside
        // calibrateLayout.
        LLllParams.leftMargin = 20;
        LLllParams.rightMargin = 8;
        LLllParams.gravity = Gravity.CENTER_VERTICAL;

        calNudgeLayout = new LinearLayout(this);
        calNudgeLayout.setOrientation(LinearLayout.VERTICAL);

        // The arrow row can be wider than the screen. It scrolls sideways, and its scrollbar stays
        // visible.
        HorizontalScrollView hScroll = new HorizontalScrollView(this);
        hScroll.setScrollbarFadingEnabled(false);
        FrameLayout.LayoutParams FLflParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout arrowLayout = new LinearLayout(this);
        arrowLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams LLllParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout calNudgeFactorLine = new LinearLayout(this);
        calNudgeFactorLine.setOrientation(LinearLayout.HORIZONTAL);
        calNudgeFactorLine.setPadding(20, 0, 8, 0);

        ImageButton imB2Button = new ImageButton(this);
        int iconID = translateVectorID(15007);    // Map drag icon
        // The cast assumes translateVectorID returns a vector resource.
        VectorDrawable drawable = (VectorDrawable) getResources().getDrawable(iconID);
        Bitmap iconBitmap = getVectorBitmapRes(drawable);
        // 32 dp scaled by density, e.g. 64 pixels at density 2.0.
        iconBitmap = Bitmap.createScaledBitmap(
                iconBitmap,
                (int)(32 * Globals.gScreenDensity),
                (int)(32 * Globals.gScreenDensity),
                false);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), iconBitmap);
        imB2Button.setImageDrawable(bitmapDrawable);

        setCalMapButtonState(imB2Button, nativeLib.isInCalMapDragMode());

        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                ImageButton thisButton = (ImageButton) v;
                // This goes through doNudgeCommand, so even the drag toggle needs a valid factor
                // in the field.
                doNudgeCommand(8043);    // Toggle map drag mode
                // Toggle button state for feedback
                setCalMapButtonState(thisButton, nativeLib.isInCalMapDragMode());
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrowleft);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                doNudgeCommand(8039);
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrowup);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                doNudgeCommand(8038);
            } // onClick
            } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrowdownbitmap);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                doNudgeCommand(8036);
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrowright);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                doNudgeCommand(8037);
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrowhorzbgbitmap);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                doNudgeCommand(8033);
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrowhorzsmbitmap);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                doNudgeCommand(8032);
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrowvertbg);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                doNudgeCommand(8034);
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrowvertsm);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                doNudgeCommand(8035);
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrowbgbitmap);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                doNudgeCommand(8030);
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrowsm);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                doNudgeCommand(8029);
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrowrotleft);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                doNudgeCommand(8041);
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        imB2Button = new ImageButton(this);
        imB2Button.setImageResource(R.drawable.arrowrotright);
        imB2Button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                doNudgeCommand(8042);
            } // onClick
        } // new OnClickListener
        ); // imB2Button onClickListener
        arrowLayout.addView(imB2Button);

        TextView cNFTextView = new TextView(this);
        cNFTextView.setText(R.string.maincalfactorlabel);
        calNudgeFactorLine.addView(cNFTextView);

        calNudgeFactorET = new EditText(this);
        // 80 pixels at the default 160.
        calNudgeFactorET.setWidth(gScreenDPI * 100 / 200);
        calNudgeFactorET.setKeyListener(new DigitsKeyListener());
        calNudgeFactorET.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        calNudgeFactorLine.addView(calNudgeFactorET);

        TextView tVSeperator = new TextView(this);
        tVSeperator.setText("  ");
        calNudgeFactorLine.addView(tVSeperator);

        // The slider width equals gScreenDPI, 160 pixels by default.
        int       sliderWidth = gScreenDPI * 200 / 200;

        calNudgeFactorSlider = new SeekBar(this);
        ViewGroup.LayoutParams sliderLayout = new ViewGroup.LayoutParams(
                sliderWidth, ViewGroup.LayoutParams.FILL_PARENT);
        calNudgeFactorSlider.setLayoutParams(sliderLayout);
        calNudgeFactorSlider.setForegroundGravity(Gravity.CENTER_VERTICAL);
        // With a maximum of 200, the slider covers 5..1005. Even 1005 fits the four-character
        // filter on the field.
        calNudgeFactorSlider.setMax(200);    // Making 5 steps per slider count 0 == 5 1 == 10, etc.

        calNudgeFactorSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so changes made in code also rewrite the field.
                calNudgeFactorET.setText(Integer.toString((progress + 1) * 5));    // 5 per slider notch
            } // onProgressChanged
            public void onStartTrackingTouch(SeekBar seekBar) {
            } // onStartTrackingTouch
            public void onStopTrackingTouch(SeekBar seekBar) {
            } // onStopTrackingTouch
        }
        );

        calNudgeFactorLine.addView(calNudgeFactorSlider);

        hScroll.addView(arrowLayout, LLllParams1);

        calNudgeLayout.addView(hScroll, FLflParams);
        calNudgeLayout.addView(calNudgeFactorLine, LLllParams);

        // The panel starts hidden.
        calNudgeLayout.setVisibility(
                    View.GONE
                );

        calibrateLayout.addView(calNudgeLayout, LLllParams);
    } // initCalibrateByNudgeControls

    // Searches the view tree below parent for the given id.
    private View findSubViewById(ViewGroup parent, int resID) {
        View targetView = parent.findViewById(resID);
        if (targetView == null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View v = parent.getChildAt(i);
                if (v instanceof ViewGroup) {
                    targetView = findSubViewById((ViewGroup) v, resID);
                    if (targetView != null)
                        break;
                }
            }
        }
        return targetView;
    } // findSubViewByID

    /**
     * Updates a toolbar button from slInfo, but only when its state differs from the PWSLInfo
     * stored in the button's tag. Storing the new state afterwards makes repeated calls with the
     * same state no-ops. The tag must hold a PWSLInfo.
     */
    void setSLInfoButtonState(ViewGroup parent, PWSLInfo slInfo, int bitmapSet) {
        ///////////////
        // Text Button
        Button textButton = (Button) findSubViewById(parent, slInfo.commandID);
        if (textButton != null) {
            PWSLInfo storeSLInfo = (PWSLInfo) textButton.getTag();
            // state changed?
            if (slInfo.state != storeSLInfo.state) {
                // Handle colors first
                int foregroundColor = slInfo.foregroundColor;
                // A foreground colour of 0 means "use the global solid UI foreground".
                if (foregroundColor == 0)
                    foregroundColor = nativeLib.getSolidUIForegroundColor();
                setForeColorTint(textButton, foregroundColor);

                // State 0 selects the normal bitmap, 1 the selected one and 2 alt1. Any other
                // value, including negative ones, selects alt2.
                int imageID = slInfo.state == 0 ? slInfo.bitmapNormalID :
                            slInfo.state == 1 ? slInfo.bitmapSelectedID :
                            slInfo.state == 2 ? slInfo.bitmapAlt1ID :
                            slInfo.bitmapAlt2ID;
                // If bit 0 of gToolbarOptions is set, the image goes above the text (2); otherwise
                // it goes beside it (1).
                setImageForButton(textButton, imageID, true,
                    (Globals.gToolbarOptions & 1) != 0
                    ? 2
                    : 1, bitmapSet, foregroundColor, storeSLInfo.toolBarFlags);

                storeSLInfo.state = slInfo.state;
            }
        }
    } // setSLInfoButtonState

    /**
     * Same as setSLInfoButtonState, except the colours and bitmaps come from the button's own
     * tagged PWSLInfo and the layout position is passed in. The tag must be a PWSLInfo.
     */
    void setToolButtonState(View buttonView, int state, int layoutPosition, int bitmapSet) {
        Button button = (Button)buttonView;
        if (button != null) {
            PWSLInfo storeSLInfo = (PWSLInfo) button.getTag();
            // state changed?
            if (storeSLInfo.state != state) {
                // Handle colors first
                int foregroundColor = storeSLInfo.foregroundColor;
                if (foregroundColor == 0)
                    foregroundColor = nativeLib.getSolidUIForegroundColor();
                setForeColorTint(button, foregroundColor);

                int imageID = state == 0 ? storeSLInfo.bitmapNormalID :
                            state == 1 ? storeSLInfo.bitmapSelectedID :
                                state == 2 ? storeSLInfo.bitmapAlt1ID :
                                    storeSLInfo.bitmapAlt2ID;
                setImageForButton(button, imageID, true,
                    layoutPosition, bitmapSet, foregroundColor, storeSLInfo.toolBarFlags);

                storeSLInfo.state = state;
            }
        }
    } // setToolButtonState

    /**
     * Loads or draws the icon for imageID, scales it to the toolbar size and sets it as the
     * button's compound drawable.
     */
    private void setImageForButton(Button textButton, int imageID, boolean tintIt,
            int layoutPosition, int bitmapSet, int foregroundColor, int toolBarFlags) {
        if (foregroundColor == 0)
            foregroundColor = nativeLib.getSolidUIForegroundColor();
        // Large or small icon
        int imageSize = (Globals.TOOLBAR_LARGE & Globals.gToolBarSize) != 0
                || (Globals.TOOLICON_LARGE & toolBarFlags) != 0 ? 1 : 0;
        // One more check for small button
        if ((Globals.TOOLICON_SMALL & toolBarFlags) != 0)
            imageSize =  0;
        float drawableSize = 0.0f;

        // Base sizes in dp: small is 32, or 36 when windowPhysicalSize >= 700; large is 42, or 48
        // when windowPhysicalSize >= 700.
        switch (imageSize) {
            case 0 :
                drawableSize = 32.0f;
                if (Globals.windowPhysicalSize >= 700)
                    drawableSize = 36.0f;
                break;
            case 1 :
            default :
                drawableSize = 42.0f;
                if (Globals.windowPhysicalSize >= 700)
                    drawableSize = 48.0f;
                break;
        } // switch

        // Small icons shrink further, e.g. 32 becomes 24 and 36 becomes 27. The final pixel size
        // is drawableSize * density, e.g. 42 * 2.0 = 84.
        if ((Globals.TOOLICON_SMALL & toolBarFlags) != 0)
            drawableSize *= 0.75f;

        Bitmap iconBitmap = null;
        // imageID ranges: 15000 and above are vector resources; 2000..2099 are internal bitmaps;
        // everything else, including 2100..14999 and below 2000, comes from the native bitmap set.
        if (imageID >= 15000) {
            int iconID = translateVectorID(imageID);
            VectorDrawable drawable = (VectorDrawable) getResources().getDrawable(iconID);
            iconBitmap = getVectorBitmapRes(drawable);
            iconBitmap = Bitmap.createScaledBitmap(
                    iconBitmap,
                    (int)(drawableSize * Globals.gScreenDensity),
                    (int)(drawableSize * Globals.gScreenDensity),
                    false);
        } else if (imageID >= 2000 && imageID < 2100) {    // Internal Icon
            iconBitmap = iLoadBitmapIndex(imageID);
            // Scale it down?
            iconBitmap = Bitmap.createScaledBitmap(
                    iconBitmap,
                    (int)(drawableSize * Globals.gScreenDensity),
                    (int)(drawableSize * Globals.gScreenDensity),
                    false);
        } else {
            // Get a Bitmap from the library
            iconBitmap = nativeLib.getBitmapSection(imageID, bitmapSet, toolBarFlags);
            // Scale it down?
            iconBitmap = Bitmap.createScaledBitmap(
                    iconBitmap,
                    (int)(drawableSize * Globals.gScreenDensity),
                    (int)(drawableSize * Globals.gScreenDensity),
                    false);
        }
        if (iconBitmap == null)
            return; // Couldn't load

        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), iconBitmap);
        if (tintIt)
            bitmapDrawable.setColorFilter(new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN));
        // 1 puts the image beside the text, otherwise above it
        if (layoutPosition == 1)
            textButton.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, null, null);
        else
            textButton.setCompoundDrawablesWithIntrinsicBounds(null, bitmapDrawable, null, null);
    } // setImageForButton

    /**
     * Shorthand for a tinted icon placed above the text, with no toolbar flags.
     */
    private void setImageForButton(Button textButton, int imageID, int bitmapSet, int foregroundColor) {
        setImageForButton(textButton, imageID, true, 2, bitmapSet, foregroundColor, 0);
    } // setImageForButton

    /**
     * A background colour of 0 stays 0. A foreground colour of 0 falls back to the global solid UI
     * foreground.
     */
    void setSLInfoButtonColors(PWSLInfo slInfo, int bitmapSet, int layoutPosition, boolean isToggle, Button textButton, int toolBarFlags) {
        int defaultForegroundColor = nativeLib.getSolidUIForegroundColor();
        int bkgdColor = 0;
        // Use button colors if not zero, otherwise use global foreColor
        if (slInfo.backgroundColor != 0) {
            bkgdColor = slInfo.backgroundColor;
        }
        int foreColor = defaultForegroundColor;
        if (slInfo.foregroundColor != 0) {
            foreColor = slInfo.foregroundColor;
        }

        setSLInfoButtonColors2(slInfo, bitmapSet, layoutPosition, isToggle, textButton, toolBarFlags, foreColor, bkgdColor);
    } // setButtonColors

    /**
     * Gives the button a translucent wash of the foreground colour, but only while it is selected
     * or pressed. In every other state the StateListDrawable matches nothing, so no background is
     * drawn.
     */
    void setForeColorTint(Button textButton, int foreColor) {
        int color = foreColor == 0 ?
                       nativeLib.getSolidUIForegroundColor() :
                       foreColor;

        // Replaces the alpha with 0x3f (63), about 25 % opacity. For example, 0xff336699 becomes
        // 0x3f336699.
        ColorDrawable colorDrawable = new ColorDrawable((color & 0x00ffffff) | 0x3f000000);
        colorDrawable.setAlpha(63);

        StateListDrawable oddDrawable = new StateListDrawable();
        oddDrawable.addState(new int[] { android.R.attr.state_selected }, colorDrawable);
        oddDrawable.addState(new int[] { android.R.attr.state_pressed }, colorDrawable);

        textButton.setBackgroundDrawable(oddDrawable);
    } // setForeColorTint
} // PathAwayPro
