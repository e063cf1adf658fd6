package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity. It routes back presses, menus and toolbar taps to nativeLib and runs the exit and
 * shutdown sequence.
 */
public class PathAwayPro extends Activity implements View.OnTouchListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener
{
    public NativeLib nativeLib;
    static View mActionBarSelectedView;

    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;

    //Top Bar and Command Toolbar Variables
    private static int mUseGPS = 0;
    private LinearLayout toolBarLayout;
    private LinearLayout topBarLayout;
    private RelativeLayout topBarMainLayout;
    private LinearLayout modeCommandBarLayout;

    private TextView modeCommandTV;
    HorizontalScrollView toolbarScrollView;
    private LinearLayout rightToolbarLayout=null;


    private PathAwayDB pathAwayDB = null;
    public boolean inSubActivity = false;

    boolean gUIInitialized = false;
    int gForceQuit = 0;

    /**
     * gForceQuit selects the action. 0 is a normal back, 1 finishes the activity, 2 shuts down and
     * exits the process, 5 also powers off. Any other value, or 0 with an invalid license, does
     * nothing.
     */
    private void doBackPressed()
    {
        PathAwayApp application = (PathAwayApp) getApplicationContext();

        if (gForceQuit == 0 && (application.isLicenseValid()))
        {
            int stayOnOptions = nativeLib.getPrefsGeneralStayOn();
            int savedTrackingStatus = nativeLib.getPrefsIsTracking();
            // Bit 0x4 of the stay-on prefs, GPS in use and tracking status 1 together send the
            // task to the background instead of finishing it.
            if (((stayOnOptions & 0x4) != 0) && (mUseGPS != 0) && (savedTrackingStatus == 1))
            {
                moveTaskToBack(true);
            }
            else
            {
                super.onBackPressed();
            }
        }
        else if (gForceQuit == 1)
        {
            super.onBackPressed();
        }
        else if (gForceQuit == 2)
        {
            // While a database operation runs, exit is refused. gForceQuit keeps its value, so the
            // next back press tries again.
            if (Globals.gDatabaseOperationInProgress)
            {
                Toast.makeText(getBaseContext(), "Please wait while Database Operations are completed", Toast.LENGTH_LONG).show();
            }
            else
            {
                // lastShutdown is set before doShutdown so shutdown sees this as the final exit.
                Globals.lastShutdown = true;
                doShutdown();
                System.exit(0);
            }
        }
        else if (gForceQuit == 5)
        {
            if (Globals.gDatabaseOperationInProgress)
            {
                Toast.makeText(getBaseContext(), "Please wait while Database Operations are completed", Toast.LENGTH_LONG).show();
            }
            else
            {
                Globals.lastShutdown = true;
                doShutdown();
                doPowerOff();
                System.exit(0);
            }
        }
    }

    /**
     * Bit 0x10 of the startup prefs enables the exit dialog (see confirmBackPressed). A checked
     * box clears only that bit, e.g. 0x13 & 0xFFFFFFEF = 0x03.
     */
    void processHideCheckBox(Dialog dialog)
    {
        CheckBox hideCheckBox = (CheckBox)dialog.findViewById(R.id.hidethischeckbox);
        boolean showOnExit = hideCheckBox.isChecked();
        // Without nativeLib the default keeps the dialog enabled.
        int prefsGeneralStartupPrefs = 0x10;
        if(nativeLib != null)
        {
            prefsGeneralStartupPrefs = nativeLib.getPrefsGeneralStartupPrefs();
            if(showOnExit)
                prefsGeneralStartupPrefs = (prefsGeneralStartupPrefs & 0xFFFFFFEF);
        }
        nativeLib.setPrefsStartup(prefsGeneralStartupPrefs);
    }

    /**
     * Only Crawfisher builds or edition 35 and up take the shutdown path. All others go straight
     * to doBackPressed.
     */
    private void iForceExit(int forceQuit)
    {
        gForceQuit = forceQuit;

        if(Globals.isCrawfisher() || Globals.edition >= 35)
        {
            // GPS is stopped before any backup or exit runs.
            iUseGPS(0);
            if (pathAwayDB != null && !pathAwayDB.dbCorrupted) {
                // With a usable database the shutdown always runs with mode 2, whatever forceQuit
                // was passed.
                doShutdownOperation(2);
                return;
            } else{
                // With no database or a corrupted one, a request of 2 or more saves state and
                // exits at once, skipping backup. Lower values fall through to doBackPressed.
                if(forceQuit >= 2)
                {
                    saveLastShutdownState();
                    System.exit(0);
                    return;
                }
            }
        }
        doBackPressed();
    }

    /**
     * Exits directly when there is no database or the edition has no shutdown path. Otherwise it
     * checks master data (operator mode 3 and up), or backs up only when dbChanged is set.
     */
    private void doShutdownOperation(int forceQuit)
    {
        if((!Globals.isCrawfisher() && Globals.edition < 35) || pathAwayDB==null)
        {
            Globals.lastShutdown = true;
            doBackPressed();
        }
        else
        {
            // Stored before the checks so a later doBackPressed acts on this request.
            gForceQuit = forceQuit;
            if(nativeLib.getOperatorMode() >= 3)
            {
                checkMasterDataBeforeExit();
            }
            else
            {
                if(pathAwayDB.dbChanged)
                {
                    iDoubleBackupAllData(forceQuit);
                }
                else
                {
                    Globals.lastShutdown = true;
                    doBackPressed();
                }
            }
        }
    }

    private void confirmBackPressed()
    {
        // Reset so a quit mode from an earlier request does not carry into this one.
        gForceQuit = 0;

        int showExitDialog = 0;
        if(nativeLib != null)
            showExitDialog = nativeLib.getPrefsGeneralStartupPrefs();
        // With bit 0x10 clear, no dialog is shown and back is handled at once.
        if((showExitDialog & 0x0010) == 0)
            doBackPressed();
        else
        {
            PathAwayApp application = (PathAwayApp) getApplicationContext();
            int choice = nativeLib.getPrefsGeneralStayOn();
            int savedTrackingStatus = nativeLib.getPrefsIsTracking();

            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.exit_dialog);
            dialog.setTitle(getResources().getText(R.string.pw50exitprogramstring));

            CheckBox hideCheckBox = (CheckBox)dialog.findViewById(R.id.hidethischeckbox);
            hideCheckBox.setChecked(false);
            if(Globals.isCrawfisherPRO())
                hideCheckBox.setVisibility(View.GONE);

            // Set up dialog buttons
            Button exit = (Button) dialog.findViewById(R.id.exit);
            exit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    processHideCheckBox(dialog);
                    iForceExit(2);
                    dialog.dismiss();
                }
                });

            Button minButton = (Button) dialog.findViewById(R.id.minimize);
            Button bgButton = (Button) dialog.findViewById(R.id.background);
            // Only one of the two buttons is shown. Background appears when tracking would keep
            // running; mode 0 then moves the task back. Minimize uses mode 1, which finishes the
            // activity.
            if( ((choice & 0x4) != 0) && (mUseGPS != 0) && (savedTrackingStatus == 1) )
            {
                minButton.setVisibility(View.GONE);
                bgButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        gForceQuit = 0;
                        doShutdownOperation(0);
                        dialog.dismiss();
                    }
                });
            }
            else
            {
                bgButton.setVisibility(View.GONE);
                minButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        gForceQuit = 1;
                        doShutdownOperation(1);
                        dialog.dismiss();
                    }
                });
            }

            Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
            // Set after the dialog is shown, whichever button is used later.
            inSubActivity = true;
        }
    }

    @Override
    public void onBackPressed()
    {
        PathAwayApp application = (PathAwayApp)getApplicationContext();
        if(!application.isLicenseValid())
        {
            super.onBackPressed();
        }
        else
        {
            // Native code consumes back while it has a previous screen. The exit prompt appears
            // only when it returns false.
            if(!nativeLib.backToPrevious())
            {
                confirmBackPressed();
            }
        }
    }

    /**
     * Color 0 returns the same bitmap untouched. Otherwise the input is always recycled and a new
     * bitmap is returned, so callers must not use the one they passed in.
     */
    public Bitmap tintBitmap(Bitmap bitmap, int color)
    {
        if(color == 0)
            return bitmap;
        else
        {
            BitmapDrawable newDrawable = new BitmapDrawable(getResources(), bitmap);

            // Sized from the drawable's intrinsic size, which BitmapDrawable scales to the display
            // density, so it can differ from the source bitmap's pixel size.
            Bitmap bitmapRet = Bitmap.createBitmap(newDrawable.getIntrinsicWidth(), newDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapRet);
            newDrawable.setBounds(0,0, newDrawable.getIntrinsicWidth(), newDrawable.getIntrinsicHeight());
            // SRC_ATOP keeps the source alpha. Transparent pixels stay transparent and visible
            // pixels take the color.
            newDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            newDrawable.draw(canvas);
            newDrawable.setColorFilter(null);
            newDrawable.setCallback(null);
            if(bitmapRet != bitmap)
                bitmap.recycle();
            return bitmapRet;
        }
    }

    /**
     * topBarMainLayout must exist before this runs, because the bar is added to it last.
     */
    void initTopBarControls()
    {
        LinearLayout.LayoutParams topBarMainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        topBarLayout = new LinearLayout(this);
        topBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        topBarLayout.setGravity(Gravity.CENTER_VERTICAL);

        toolbarScrollView = new HorizontalScrollView(this);
        toolbarScrollView.setScrollbarFadingEnabled(true);
        // Returns false so the touch only resets the idle timer and scrolling still works.
        toolbarScrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                Globals.resetIdle();
                return false;
            }
        });


        // Weight 1 gives the scroll view the leftover width, so the right toolbar stays at the
        // end.
        LinearLayout.LayoutParams toolbarScrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        toolBarLayout = new LinearLayout(this);
        toolBarLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams verticalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams fillverticalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);

        int buttonCount = nativeLib.getToolBarCount();
        boolean showText = (Globals.gToolbarOptions & 1) != 0;

        Globals.gToolBarSize = nativeLib.getToolbarSize();

        // Index 0 sits outside the scroll view, so it stays fixed while the rest scroll. The loop
        // below starts at 1 for that reason.
        Button LeftButton = getSLInfoButton(nativeLib.getToolBarSLInfoFromIndex(0), 0, true, showText ? 1 : 0, Globals.TOOLICON_FORTOOLBAR);
        topBarLayout.addView(LeftButton, horizontalParams);
        topBarLayout.setGravity(Gravity.CENTER_VERTICAL);

        for (int index = 1; index < buttonCount; ++index)
        {
            PWSLInfo buttonInfo = nativeLib.getToolBarSLInfoFromIndex(index);
            // On edition 17 with windowPhysicalSize 700 or more, command 1505 uses text mode 2 and
            // fills the bar height.
            if (Globals.edition == 17 && (buttonInfo.commandID == 1505) && Globals.windowPhysicalSize >= 700)
            {
                Button button = getSLInfoButton(buttonInfo, 0, true, 2, Globals.TOOLICON_FORTOOLBAR);
                toolBarLayout.addView(button, fillverticalParams);
            }
            else
            {
                Button button = getSLInfoButton(buttonInfo, 0, true, showText ? 1 : 0, Globals.TOOLICON_FORTOOLBAR);
                toolBarLayout.addView(button, horizontalParams);
            }
        }
        toolBarLayout.setGravity(Gravity.CENTER_VERTICAL);
        toolbarScrollView.addView(toolBarLayout, verticalParams);
        topBarLayout.addView(toolbarScrollView, toolbarScrollViewParams);

        if (Globals.isCrawfisher())
        {
            rightToolbarLayout = new LinearLayout(this);
            rightToolbarLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rightToolbarScrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int buttonCount2 = nativeLib.getRightToolBarCount();
            boolean showText2 = (Globals.gToolbarOptions & 1) != 0;
            for (int index = 0; index < buttonCount2; ++index)
            {
                PWSLInfo buttonInfo = nativeLib.getRightToolBarSLInfoFromIndex(index);
                Button button = getSLInfoButton(buttonInfo, 0, true, showText2 ? 1 : 0, Globals.TOOLICON_FORTOOLBAR);
                rightToolbarLayout.addView(button, horizontalParams);
            }
            rightToolbarLayout.setGravity(Gravity.CENTER_VERTICAL);
            topBarLayout.addView(rightToolbarLayout, rightToolbarScrollViewParams);
        }

        topBarLayout.setVisibility(View.VISIBLE);


        //Create mode command bar
        modeCommandBarLayout = new LinearLayout(this);
        toolBarLayout.setOrientation(LinearLayout.HORIZONTAL);

        int foregroundColor = nativeLib.getSolidUIForegroundColor();
        modeCommandTV = new TextView(this);
        modeCommandTV.setText("");
        int textSize = 14;
        if(Globals.windowPhysicalSize >= 700)
            textSize = 18;
        // Size is in pixels, scaled by gFontMulFactor, e.g. 18 * 1.5 = 27 px on a large window.
        modeCommandTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize*Globals.gFontMulFactor);
        modeCommandTV.setTextColor(foregroundColor);
        modeCommandTV.setIncludeFontPadding(false);
        modeCommandTV.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams modeCommandTVParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        modeCommandTVParams.weight = 1;
        modeCommandTVParams.gravity = Gravity.CENTER;
        modeCommandTVParams.topMargin = 2;
        // The view IDs match the command IDs given to getToolBarSLInfo, so the mode bar's views
        // can be found with findViewById.
        modeCommandTV.setId(22947);

        Button modeDestroyButton = getSLInfoButton(nativeLib.getToolBarSLInfo(22945), 0, true, 0, Globals.TOOLICON_FORTOOLBAR);
        modeDestroyButton.setId(22945);
        modeDestroyButton.setGravity(Gravity.CENTER);

        Button modeDoneButton = getSLInfoButton(nativeLib.getToolBarSLInfo(22948), 0, true, 0, Globals.TOOLICON_FORTOOLBAR);
        modeDoneButton.setGravity(Gravity.CENTER);
        modeDoneButton.setId(22948);

        LinearLayout.LayoutParams rightModeButtonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        modeCommandTVParams.gravity = Gravity.CENTER;
        rightModeButtonsParams.leftMargin = 2;
        rightModeButtonsParams.rightMargin = 2;

        modeCommandBarLayout.addView(modeCommandTV, modeCommandTVParams);
        modeCommandBarLayout.addView(modeDoneButton, rightModeButtonsParams);
        modeCommandBarLayout.addView(modeDestroyButton, rightModeButtonsParams);

        // The mode bar starts hidden and shares topBarLayout with the toolbars.
        modeCommandBarLayout.setVisibility(View.GONE);

        LinearLayout.LayoutParams modeCommandBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        modeCommandBarParams.gravity = Gravity.CENTER;
        topBarLayout.addView(modeCommandBarLayout, modeCommandBarParams);


        topBarMainLayout.addView(topBarLayout, topBarMainParams);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                if (mDrawerLayout.isDrawerOpen(mDrawerList))
                {
                    mDrawerLayout.closeDrawer(mDrawerList);
                    mDrawerLayout.destroyDrawingCache();
                }
                else
                {
                    mDrawerLayout.openDrawer(mDrawerList);
                }
                return true;

            default:
                // The selected view is stored statically before the command runs. Unhandled IDs
                // fall through to super.
                mActionBarSelectedView = this.findViewById(item.getItemId());
                Globals.resetIdle();

                if (nativeLib.executeCommand(item.getItemId()))
                    return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Globals.resetIdle();
        if (nativeLib.executeCommand(item.getItemId()))
        {
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rebuilt only after the first UI setup. Earlier configuration changes are ignored.
        if(gUIInitialized)
        {
            InitializeUI();
            int orientation = PathAwayPro.this.getResources().getConfiguration().orientation;
            // 1 for portrait, 0 otherwise
            setDashOrientation(orientation==Configuration.ORIENTATION_PORTRAIT?1:0);
        }
    }

    public void notifySMSReceived(final String fromStr, final String msg)
    {
        EscapeUtils.unescapeHtml(msg);

        // The Thread object is only used as a Runnable on the UI thread and is never started.
        this.runOnUiThread(new Thread()
        {
            public void run()
            {
                nativeLib.SMSReceivedLocation(fromStr, msg);
            }
        });
    }

    private void createNotificationChannel(String channelID) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = Globals.mEdition + " Channel";
            String description = Globals.mEdition + " Notification Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel whose ID already exists does not add a second one, so calling
            // this on every notification is harmless.
            NotificationChannel channel = new NotificationChannel(channelID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void notifyNewVersion(String title, String message)
    {
        try {
            // One channel per edition.
            String channelID = "com.galnevel." + Globals.mEdition + "_Update";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            int resourceID = R.mipmap.ic_launcherfree;
            if (Globals.mBaseEdition.equals("PathAwayFree")) {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galnevel.PathAwayFree"));
            } else if (Globals.mBaseEdition.equals("PathAwayLE")) {
                // The LE edition and any unlisted edition return without posting a notification.
                return;
            } else if (Globals.mBaseEdition.equals("PathAwayExp")) {
                intent.setData(Uri.parse("https://vendor.example/dlpw5expandroid/"));
                resourceID = R.mipmap.ic_launcherexp;
            } else if (Globals.mBaseEdition.equals("PathAwayPro")) {
                intent.setData(Uri.parse("https://vendor.example/dlpw5proandroid/"));
                resourceID = R.mipmap.ic_launcherpro;
            } else if (Globals.mBaseEdition.equals("Crawfisher")) {
                if (Globals.regtype.equals("market")) {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galnevel.CrawfisherLE"));
                }
                else {
                    intent.setData(Uri.parse("https://vendor.example/crawfisher/"));
                }
            } else if (Globals.mBaseEdition.equals("CrawfisherLE")) {
                intent.setData(Uri.parse("https://product-site.example/"));
            }
            else return;

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, Globals.IMMUTABLEINTENT());
            if(contentIntent == null) return;

            Bitmap largeBitmap = loadBitmap(resourceID);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID);
            builder.setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_systemicon)
                    .setLargeIcon(largeBitmap)
                    .setAutoCancel(true)
                    .setSilent(true)
                    .setContentIntent(contentIntent)
                    .addAction(R.mipmap.ic_systemicon, "Tap to Install Update", contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(channelID);
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // A fixed ID, so a newer update notice replaces an older one.
            notificationManager.notify(24746, builder.build());
        }
        catch (Exception ex ) { Globals.LogException("PathAway", "Failed starting notification manager", ex); }
    }

    /**
     * Returns null for null input or any JSON error (errors are logged). Only the first route's
     * overview polyline is used, and an empty routes array also gives null.
     */
    private String parseJsonForDirections(String result) {
        String output = null;

        if (result == null)
            return output;
        JSONObject json;
        try {
            json = new JSONObject(result);
            JSONArray routeArray = json.getJSONArray("routes");
            JSONObject routes = routeArray.getJSONObject(0);
            routes.getJSONArray("legs");
            JSONObject overview_polyline = routes.getJSONObject("overview_polyline");
            String string = overview_polyline.getString("points");

            output = Config.decodeGooglePolyline(string);


        } catch (JSONException e) {
            Globals.LogException("PathAway", "Failed parseJsonForDirections:", e);
        }
        return output;
    }
}
