package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import androidx.core.widget.TextViewCompat;

/**
 * Activity that builds the route designer bar, the tiled dashboard and the interactive help panel,
 * and styles toolbar buttons from PWSLInfo entries supplied by nativeLib.
 */
public class PathAwayPro extends Activity implements View.OnTouchListener, ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener {

    // View members
    private PathAwayView mView;

    // Library members
    public NativeLib nativeLib;

    private TiledHelpSizerView tiledHelpSizerView = null;
    private RelativeLayout interactiveHelpMainLayout = null;

    private RelativeLayout routeDesignerMainLayout = null;

    private RelativeLayout tiledDashMainLayout = null;
    private RelativeLayout tiledDashMainVerticalLayout = null;

    private LinearLayout routeDesignerLayout = null;

    private LinearLayout tiledDashLayout = null;
    private LinearLayout tiledDashVerticalLayout = null;

    private LinearLayout tiledDashVerticalView = null;
    HorizontalScrollView tiledDashScrollView = null;
    ScrollView tiledDashLandscapeScrollView = null;
    private TiledDashView tiledDashView = null;
    private TiledDashSizerView tiledDashSizerView = null;
    private TiledDashSizerView tiledDashVerticalSizerView = null;

    WebView interactiveHelpWebView = null;
    private boolean iHelpLoaded = false;

    private LinearLayout bottomRightToolbarLayout = null;

    /**
     * Styles one toolbar button: colours, gravity, width bounds, text size, icon and visibility. A
     * null button is ignored. The button's tag must be a PWSLInfo, and the chosen colours are
     * stored back on that tag.
     */
    void setSLInfoButtonColors2(PWSLInfo slInfo,
                                int id,
                                int buttonType,
                                boolean tintImage,
                                Button button,
                                final int windowPhysicalSize,
                                int dashColorText,
                                int dashColorBackground
            ) {

        boolean isCrawfisher = Globals.isCrawfisher();

        if (button != null) {
            int pad;
            PWSLInfo bstat = (PWSLInfo) button.getTag();
            bstat.foregroundColor = dashColorText;
            bstat.backgroundColor = dashColorBackground;

            this.setForeColorTint(button, dashColorText);
            // A background of 0 leaves the current background in place rather than painting it
            // transparent.
            if (dashColorBackground != 0)
                button.setBackgroundColor(dashColorBackground);
            button.setTextColor(dashColorText);

            if (buttonType == 1) {
                button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            } else {
                button.setGravity(Gravity.CENTER);
            }

            int minBtnWd = (int) (60.0f * Globals.gScreenDensity);

            int textSize;
            int maxBtnWd = Integer.MAX_VALUE;
            // The two values below are the long and short screen sides, whatever the orientation.
            boolean is_landscape = Globals.screenWd > Globals.screenHt;
            int screenWd = Math.max(Globals.screenWd, Globals.screenHt);
            int screenHt = Math.min(Globals.screenWd, Globals.screenHt);
            // Widen the 60dp minimum so that 14 buttons span the long side. For example, at
            // density 2 the minimum is 120px, and a 2400px long side raises it to 171px.
            if (isCrawfisher) {
                int freeWidth = screenWd - 24/*padding*/;
                if (freeWidth / 14 > minBtnWd) {
                    minBtnWd = screenWd / 14;
                }
            } else {
                if (minBtnWd * 14 < screenWd) {
                    minBtnWd = screenWd / 14;
                }
            }
            // This reads the global window size. The windowPhysicalSize parameter is only passed
            // on to setImageForButton.
            if (Globals.windowPhysicalSize >= 700) {
                if ((buttonType == 2) && is_landscape) {
                    // The button spans three base widths plus 40dp, minus 2px. For example, 3*171
                    // + 80 - 2 = 591px at density 2.
                    minBtnWd = 3 * minBtnWd + (int) (40.0f * Globals.gScreenDensity) - 2;
                    button.setSingleLine(false);
                    button.setEllipsize(TextUtils.TruncateAt.END);
                    button.setLines(2);
                    textSize = 12;
                } else {
                    button.setSingleLine(true);
                    button.setLines(1);
                    textSize = 10;
                }
            } else {
                if (buttonType == 0) {
                    minBtnWd = (int) (38.0F * Globals.gScreenDensity);
                } else {
                    minBtnWd = (int) (52.0F * Globals.gScreenDensity);
                }
                // Cap the width so seven buttons fit the short side minus 14px. For example, a
                // 700px short side with 104px buttons gives 104*7 = 728 >= 686, so the width
                // becomes 98px.
                if (minBtnWd * 7 >= screenHt - 14) {
                    minBtnWd = (screenHt - 14) / 7;
                }
                textSize = 7;
            }
            if ((slInfo.toolBarFlags & Globals.TOOLICON_SMALL) != 0) {
                // Small icons get half width plus 8px, for example 98 -> 57. Top and bottom
                // padding are kept and only the sides shrink to 2dp.
                minBtnWd = 8 + minBtnWd / 2;
                pad = button.getPaddingTop();
                int padLR = button.getPaddingBottom();
                button.setPadding((int) (2.0f * Globals.gScreenDensity), pad, (int) (2.0f * Globals.gScreenDensity), padLR);
            } else {
                pad = (int) (4.0f * Globals.gScreenDensity);
                button.setPadding(pad, pad, pad, pad);
            }
            // Runs after the small-icon halving, so a small, extra-wide icon ends up at about the
            // base width.
            if ((slInfo.toolBarFlags & Globals.TOOLICON_EXTRAWIDE) != 0 && Globals.windowPhysicalSize >= 700)
                if (is_landscape)
                    minBtnWd *= 2;
            boolean hideText = true;

            // Type 0 buttons never get text. Without text, maxBtnWd stays Integer.MAX_VALUE, so
            // the width is not capped.
            if ((slInfo.stringID != 0) && (buttonType != 0)) {
                String text = null;
                if (isCrawfisher) {
                    // On Crawfisher, command 1505 shows mainText only on large windows in
                    // landscape, and its resource string elsewhere.
                    if (slInfo.commandID == 1505
                            && (Globals.windowPhysicalSize < 700 || !is_landscape))
                        text = iLoadResString(slInfo.stringID);
                    else
                        text = slInfo.mainText != null ? slInfo.mainText : iLoadResString(slInfo.stringID);
                } else {
                    text = iLoadResString(slInfo.stringID);
                }
                button.setText(text);

                hideText = false;
                button.setMaxLines(2);
                if ((buttonType == 2) && (Globals.windowPhysicalSize >= 700) && is_landscape) {
                    // The range runs from textSize to textSize+10, scaled to pixels. For example,
                    // textSize 12 with factor 2 gives 24..44px in 1px steps.
                    int minTextSize = (int) (textSize * Globals.gFontMulFactor);
                    int maxTextSize = (int) ((textSize + 10) * Globals.gFontMulFactor);
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                            button, minTextSize, maxTextSize, 1, TypedValue.COMPLEX_UNIT_PX); // auto-size font size
                } else {
                    // Auto-size must be switched off first, because setTextSize has no effect
                    // while auto-size is enabled on a reused button.
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(button, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * Globals.gFontMulFactor); // textSize is in pixels
                }
                // The width is capped at 11dp over the minimum, so long text wraps to the second
                // line instead of widening the button.
                maxBtnWd = minBtnWd + (int) (11.0f * Globals.gScreenDensity);
            } else {
                button.setText(null);
                button.setTextSize(0.0f);
            }
            button.setMinWidth(minBtnWd);
            button.setMaxWidth(maxBtnWd);

            // A non-zero id picks an explicit bitmap. Otherwise the image follows the button's
            // current state.
            if (id != 0) {
                // This bitmap is dereferenced below, so loadBitmap must return a bitmap for any
                // non-zero id.
                Bitmap origBitmap = this.loadBitmap(id);

                boolean isLargeID = (Globals.gToolBarSize & Globals.TOOLBAR_LARGE) != 0 ||
                        ((slInfo.toolBarFlags & Globals.TOOLICON_LARGE) != 0);
                if ((slInfo.toolBarFlags & Globals.TOOLICON_SMALL) != 0)
                    isLargeID = false;

                // Target icon height in dp: 48/36 (large/normal) on windows >= 700, 42/32 below
                // that. Small icons take 3/4 of it, for example 36 -> 27.
                float targetHeight = Globals.windowPhysicalSize >= 700 ? (isLargeID ? 48f : 36f) : (isLargeID ? 42f : 32f);
                if ((slInfo.toolBarFlags & Globals.TOOLICON_SMALL) != 0)
                    targetHeight *= 0.75;

                float width = (float) (origBitmap.getWidth());
                float height = (float) (origBitmap.getHeight());
                // Keeps the aspect ratio. For example, a 64x32 bitmap at target 36dp becomes
                // 72x36dp, which is 144x72px at density 2.
                width = width / height * targetHeight;
                height = targetHeight;
                int targetWidth = (int) (width * Globals.gScreenDensity);
                int targetHeight2 = (int) (height * Globals.gScreenDensity);

                // filter=false scales with nearest-neighbour sampling.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(origBitmap, targetWidth, targetHeight2, false);

                Drawable d = new BitmapDrawable(getResources(), scaledBitmap);
                if (tintImage) {
                    // SRC_IN recolours only the opaque pixels with the text colour, so the icon
                    // keeps its shape.
                    d.setColorFilter(new PorterDuffColorFilter(dashColorText, PorterDuff.Mode.SRC_IN));
                }
                if ((buttonType == 0) && !hideText)
                    button.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                else
                    button.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            } else {
                // States 0..2 map to normal, selected and alt1. Any other value falls through to
                // alt2.
                int currentState = bstat.state;
                int imageID;
                if (currentState == 0) // normal
                    imageID = bstat.bitmapNormalID;
                else if (currentState == 1) // selected
                    imageID = bstat.bitmapSelectedID;
                else if (currentState == 2) // alt1
                    imageID = bstat.bitmapAlt1ID;
                else // alt2
                    imageID = bstat.bitmapAlt2ID;

                this.setImageForButton(button, imageID, tintImage,
                        buttonType == 1 || hideText ? 2 : 1, windowPhysicalSize, dashColorText, bstat.toolBarFlags);
            }
            // GONE rather than INVISIBLE, so a hidden button takes no room in the bar.
            if ((slInfo.toolBarFlags & Globals.TOOLICON_HIDDEN) != 0) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Finds the button by commandID within vg. imageType is passed through as buttonType.
     */
    void setSLInfoButtonColors2(ViewGroup vg, PWSLInfo slInfo, int id, boolean tintImage,
                                int imageType,
                                int windowPhysicalSize, int dashColorText, int dashColorBackground) {
        Button btn = (Button) findSubViewById(vg, slInfo.commandID);
        setSLInfoButtonColors2(slInfo, id, imageType, tintImage, btn, windowPhysicalSize, dashColorText, dashColorBackground);
    }

    void setSLInfoButtonColors(ViewGroup vg, PWSLInfo slInfo, int id, boolean tintImage,
                               int buttonType, int windowPhysicalSize) {
        Button btn = (Button) findSubViewById(vg, slInfo.commandID);
        setSLInfoButtonColors(slInfo, id, buttonType, tintImage, btn, windowPhysicalSize);
    }

    void setSLInfoButtonColors(ViewGroup vg, PWSLInfo slInfo, int id,
                               int buttonType, int windowPhysicalSize) {
        setSLInfoButtonColors(vg, slInfo, id, true, buttonType, windowPhysicalSize);
    }

    void setSLInfoButtonColors2(ViewGroup vg, PWSLInfo slInfo, int id,
                                int buttonType, int windowPhysicalSize, int dashColorText, int dashColorBackground) {
        setSLInfoButtonColors2(vg, slInfo, id, true, buttonType, windowPhysicalSize, dashColorText, dashColorBackground);
    }

    /**
     * Creates a toolbar button. Its id is the commandID, so the lookup wrappers above can find it
     * again later.
     */
    private Button getSLInfoButton(final PWSLInfo slInfo, int id, boolean tintImage,
                                   int buttonType,
                                   int windowPhysicalSize) {

        nativeLib.getSolidUIForegroundColor();
        Button b = new Button(this);
        b.setTag(slInfo);
        b.setId(slInfo.commandID);
        this.setSLInfoButtonColors(slInfo, id, buttonType, tintImage, b, windowPhysicalSize);

        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks are dropped while the native layer is busy on its background thread.
                if (Globals.gInJNIBackgroundThread)
                    return;
                Globals.resetIdle();
                // The tag is read again at click time, so the click acts on the entry the button
                // currently holds.
                final PWSLInfo slInfo = (PWSLInfo) v.getTag();
                if (slInfo.commandID != 0) {
                    // The help panel moves to the command's section before the command runs.
                    setInteractiveHelp(slInfo.commandID);
                    nativeLib.executeCommand(slInfo.commandID);
                }
            }
        });
        return b;

    }

    /**
     * Only syncs help while the panel is visible. A null tag name means the command has no help
     * section.
     */
    private void setInteractiveHelp(int commandID) {

        if ( !Globals.gHasInteractiveHelp ) return;

        if ( interactiveHelpMainLayout.getVisibility() != View.VISIBLE )
            return;

        String sectionString = nativeLib.getHelpTagName(commandID);
        if ( sectionString != null ) {
            interactiveHelpWebView.loadUrl("javascript:setSection('" + sectionString + "')");
        }
    }

    private Button getSLInfoButton(PWSLInfo slInfo, int id, int windowPhysicalSize) {
        return this.getSLInfoButton(slInfo, id, true, 0, windowPhysicalSize);
    }

    private void doRouteDesignerCommand(int commandID) {
        Globals.resetIdle();
        nativeLib.executeCommand(commandID);
    }

    private void initRouteDesignerControls() {

        LinearLayout.LayoutParams routeDesignerViewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        routeDesignerLayout = new LinearLayout(this);
        routeDesignerLayout.setOrientation(LinearLayout.VERTICAL);

        HorizontalScrollView routeBarHorizontalView = new HorizontalScrollView(this);
        routeBarHorizontalView.setScrollbarFadingEnabled(true);
        routeBarHorizontalView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Globals.resetIdle();
                // Only records activity. Returning false lets the scroll view still scroll.
                return false; // let event propagate
            }
        });
        FrameLayout.LayoutParams routeBarParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout rdAllLayout2 = new LinearLayout(this);
        rdAllLayout2.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams rdAllParams2 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        // Buttons come from the native set 22303. Type 1 places the text at the bottom, under the
        // icon.
        PWSLInfo[] p_menuSLInfo = nativeLib.getSLInfo(22303);

        LinearLayout.LayoutParams buttonParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

        final int buttonCount = p_menuSLInfo.length;
        for (int i = 0; i < buttonCount; i++) {
            Button b = getSLInfoButton(p_menuSLInfo[i], 0, false, 1, Globals.TOOLICON_FORTOOLBAR);
            rdAllLayout2.addView(b, buttonParams);
        }

        routeBarHorizontalView.addView(rdAllLayout2, rdAllParams2);
        routeDesignerLayout.addView(routeBarHorizontalView, routeBarParams);

        routeDesignerLayout.setVisibility(View.VISIBLE);

        routeDesignerMainLayout.addView(routeDesignerLayout, routeDesignerViewParams);
    }

    /**
     * Defaults to hidden when the preference has never been saved.
     */
    boolean loadHelpVisibleState() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bState = false;
        if (prefs != null)
            bState = prefs.getBoolean("showiHelp", false);
        return bState;
    }

    void saveHelpVisibleState(boolean bState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showiHelp", bState);
        // commit writes synchronously, so the state is stored before the method returns.
        editor.commit();
    }

    private void showInteractiveHelp(int commandID) {

        if ( Globals.gHasInteractiveHelp ) {
            // A fresh WebView is built on every show, because closing destroys it.
            this.initInteractiveHelpControls();
            interactiveHelpMainLayout.setVisibility(View.VISIBLE);
            tiledHelpSizerView.setVisibility(View.VISIBLE);
            this.relayoutAll();

            saveHelpVisibleState(true);
        }
    }

    /**
     * This can be called from the JavaScript bridge off the UI thread, so the view work is posted
     * with runOnUiThread. The Thread is only used as a Runnable and is never started.
     */
    private void closeInteractiveHelp() {

        if (!Globals.gHasInteractiveHelp) return;

        Thread closeHelpThread = new Thread() {
            @Override
            public void run() {
                tiledHelpSizerView.setVisibility(View.GONE);
                interactiveHelpMainLayout.setVisibility(View.GONE);
                freeInteractiveHelpControls();
                relayoutAll();

                saveHelpVisibleState(false);
                interstitialADPoint();
            }
        };

        runOnUiThread(closeHelpThread);
    }

    void freeInteractiveHelpControls() {

        if ( !Globals.gHasInteractiveHelp ) return;

        iHelpLoaded = false;
        // The WebView is detached before destroy. The field is nulled so the next show builds a
        // new one.
        this.interactiveHelpMainLayout.removeAllViews();
        interactiveHelpWebView.destroy();
        interactiveHelpWebView = null;
    }

    void initInteractiveHelpControls() {

        if ( !Globals.gHasInteractiveHelp ) return;

        nativeLib.getSolidUIForegroundColor();

        RelativeLayout.LayoutParams childLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

        interactiveHelpWebView = new WebView(this);
        iHelpLoaded = false;

        String helpFilename = Globals.getHelpFilename();

        // Set up web view for interactive help
        WebView webView = interactiveHelpWebView;
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Page scripts call these methods as deviceCallback. exit() closes the panel, and onClick
        // does nothing.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onClick(String str) {
            }

            @JavascriptInterface
            public void exit() {
                closeInteractiveHelp();
            }
        }, "deviceCallback");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once. The flag runs the title-bar hiding and
                // the jump to the start section only once per WebView.
                if (iHelpLoaded) return;
                iHelpLoaded = true;
                interactiveHelpWebView.loadUrl("javascript:hideTitleBar()");
                interactiveHelpWebView.loadUrl("javascript:setSection('start')");
            }
        });
        // The help page is loaded from the app's assets under manual/.
        webView.loadUrl("file:///android_asset/manual/" + helpFilename);

        interactiveHelpMainLayout.addView(interactiveHelpWebView, childLayoutParams);
    }

    void initTiledDashControls() {
        LinearLayout.LayoutParams childLayoutParams;
        nativeLib.getSolidUIForegroundColor();

        childLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        this.tiledDashLayout = new LinearLayout(this);
        this.tiledDashLayout.setOrientation(LinearLayout.VERTICAL);
        this.tiledDashLayout.setPadding(0, 0, 0, 0);
        this.tiledDashLayout.setBackgroundColor(Color.WHITE);

        tiledDashScrollView = new HorizontalScrollView(this);
        tiledDashScrollView.setScrollbarFadingEnabled(true);
        tiledDashScrollView.setBackgroundColor(Color.WHITE);
        tiledDashScrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the dashboard cannot be scrolled while it
                // is locked.
                return nativeLib.getLockDashboardSetting() != 0;
            }
        });

        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        this.tiledDashVerticalLayout = new LinearLayout(this);
        this.tiledDashVerticalLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.tiledDashVerticalLayout.setPadding(0, 0, 0, 0);
        this.tiledDashVerticalLayout.setBackgroundColor(Color.WHITE);
        this.tiledDashVerticalView = new LinearLayout(this);
        this.tiledDashVerticalView.setOrientation(LinearLayout.VERTICAL);
        this.tiledDashVerticalView.setPadding(0, 0, 0, 0);
        this.tiledDashVerticalView.setId(408);
        tiledDashLandscapeScrollView = new ScrollView(this);
        tiledDashLandscapeScrollView.setScrollbarFadingEnabled(true);
        tiledDashLandscapeScrollView.setBackgroundColor(Color.WHITE);
        tiledDashLandscapeScrollView.setClipChildren(true);
        tiledDashLandscapeScrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return nativeLib.getLockDashboardSetting() != 0;
            }
        });

        FrameLayout.LayoutParams slbParamsV =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );

        LinearLayout.LayoutParams slbParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        // Weight 1 gives the scroll view the leftover height. The weight-0 toolbar added later
        // keeps its natural height.
        slbParams.weight = 1;
        tiledDashVerticalView.addView(tiledDashLandscapeScrollView, slbParams);

        tiledDashView = new TiledDashView(this);
        tiledDashView.setId(407);

        tiledDashSizerView = new TiledDashSizerView(this, 1);
        tiledDashSizerView.setPadding(0, 0, 0, 0);
        tiledDashSizerView.setBackgroundDrawable(null);

        tiledDashVerticalSizerView = new TiledDashSizerView(this, 2);
        tiledDashVerticalSizerView.setPadding(0, 0, 0, 0);
        tiledDashVerticalSizerView.setBackgroundDrawable(null);

        int orientation = this.getResources().getConfiguration().orientation;
        // These sizes are 0 until mView has been laid out.
        int x = mView.getWidth();
        int y = mView.getHeight();
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        // The viewport and orientation are passed in before the dash options and sizes are read
        // below.
        nativeLib.setViewPortSize(x, y);
        nativeLib.setOrientation(portrait ? 1 : 0, true);
        Globals.gDashSpecialOptions = nativeLib.getDashSpecialOptions();
        int tiledDashHeight = nativeLib.getTiledDashHeight();
        int tiledDashWidth = nativeLib.getTiledDashWidth();

        // Option 1 puts the dash in the horizontal strip on a 3000dp-wide canvas with a restricted
        // height. Otherwise it goes in the vertical column on a 3000dp-tall canvas.
        if (Globals.gDashSpecialOptions == 1) {
            tiledDashHeight = Globals.restrictTiledDashHeight(tiledDashHeight, Globals.screenWd, Globals.screenHt, 3, 4);
            tiledDashView.setOrientation(1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (3000.0f * Globals.gScreenDensity), tiledDashHeight);
            tiledDashScrollView.addView(tiledDashView, params);
        } else {
            tiledDashView.setOrientation(2);
            LinearLayout.LayoutParams tlparams = new LinearLayout.LayoutParams(tiledDashWidth, (int) (3000.0f * Globals.gScreenDensity));
            tiledDashLandscapeScrollView.addView(tiledDashView, tlparams);
            Globals.restrictTiledDashWidth(tiledDashWidth, Globals.screenWd, Globals.screenHt, 3, 4);
        }

        this.tiledDashLayout.addView(tiledDashScrollView, scrollParams);
        this.tiledDashLayout.addView(tiledDashSizerView, scrollParams);
        this.tiledDashMainLayout.addView(tiledDashLayout, childLayoutParams);

        if (hasBottomRightToolbar() && (bottomRightToolbarLayout = initBottomRightControls()) != null) {
            bottomRightToolbarLayout.setId(409);
            LinearLayout.LayoutParams tlparams;
            tlparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tlparams.weight = 0;

            // Bit 0 of the bottom bar state decides whether the toolbar starts visible.
            boolean visible = (nativeLib.getBottomBarState() & 1) != 0;
            if (visible)
                bottomRightToolbarLayout.setVisibility(View.VISIBLE);
            else
                bottomRightToolbarLayout.setVisibility(View.GONE);

            // The toolbar is attached only in option 2, below the dash column.
            if (Globals.gDashSpecialOptions == 2)
                tiledDashVerticalView.addView(bottomRightToolbarLayout, tlparams);
        }

        // The sizer is added first, so it sits to the left of the dash column.
        this.tiledDashVerticalLayout.addView(tiledDashVerticalSizerView, slbParamsV);
        this.tiledDashVerticalLayout.addView(tiledDashVerticalView, fillParams);
        this.tiledDashMainVerticalLayout.addView(tiledDashVerticalLayout, childLayoutParams);

        // Called once every container has been attached.
        tiledDashView.sizeChanged();

    }
}
