package com.galnevel.PathAwayPro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that builds the map calibration controls and the state-driven toolbar buttons, all of
 * which act through nativeLib.
 */
/**
 * Activity that builds the route designer bar, the tiled dashboard and the interactive help panel,
 * and styles toolbar buttons from PWSLInfo entries supplied by nativeLib.
 */
/**
 * This activity builds its overlay toolbars in code from the PWSLInfo lists that nativeLib
 * supplies. Every button keeps its PWSLInfo as its tag.
 */
/**
 * Main activity. It routes back presses, menus and toolbar taps to nativeLib and runs the exit and
 * shutdown sequence.
 */
/**
 * Activity that forwards touch gestures to nativeLib and shows the fatal, exit and database
 * dialogs. The touch handlers do nothing while Globals.gInJNIBackgroundThread is set.
 */
/**
 * Main activity: routes touches into pan, zoom, rotate and two-finger move gestures, drives the
 * native library through the lifecycle, forwards locations, and offers file helpers that return
 * 0/-1 or 1/0 codes.
 */
/**
 * Activity that also forwards point, database and remote-account calls to PathAwayDB and RemoteDB,
 * and keeps the native map in step after changes.
 */
//
// PathAway Main Activity
//
//*********************************************************************************
//The Android "Activity" for our application
//*********************************************************************************
/**
 * Activity hosting the map view, drawer, popup menu, toolbars and tiled dash. Methods that change
 * views return early when Globals.gInJNIBackgroundThread is set.
 */
/**
 * The activity itself serves as the touch, drawer list group and child click, shared preference
 * change and PWListener callback target, so all of those callbacks run on this one object.
 */
public class PathAwayPro extends Activity implements
        View.OnTouchListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        PWListener {

    /**
     * Being static, this field outlives any single activity instance and is shared by all of them.
     * It stays null until assigned, so readers must check it for null.
     */
    /**
     * Used to reach the UI thread from merge callbacks.
     */
	/**
	 * Static handle to the running activity. The import and export helpers read default
	 * preferences through it, so it must be set before any of them run.
	 */
	/**
	 * This static handle lets callbacks created elsewhere, such as the route-point result handler,
	 * post work to the main activity. It is null until assigned.
	 */
    public static PathAwayPro mainActivity = null;
    static boolean mTestingInAppPurchase = false;
    static boolean mIgnoreInAppPurchase = false;

    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    static final int multipleWPPT = 15;

    private static final float TOUCH_TOLERANCE = 4;

    /**
     * The touch modes are distinct powers of two, so they can be combined and tested as bit flags.
     * For example, TOUCH_DRAG | TOUCH_ZOOM is 5, and (5 & TOUCH_ZOOM) != 0 is true. A new mode
     * needs the next free bit, 32.
     */
    static final int TOUCH_DRAG = 1;
    static final int TOUCH_DRAG_TWOFINGERS = 2;
    static final int TOUCH_ZOOM = 4;
    static final int TOUCH_ROTATE = 8;
    static final int TOUCH_RESIZE = 16;

    static final int ZOOMDISTFACTOR = 4;

    static final int BUTTON_TEXTLEFT = 1;
    static final int BUTTON_TEXTBOTTOM = 2;

    /**
     * Masking with 0xFFFFFF keeps the red, green and blue bytes and clears the top alpha byte. For
     * example, 0xFF336699 & RGB_MASK is 0x336699.
     */
    private static final int RGB_MASK = 0xFFFFFF;

    private static final int ActivityMenu_ActivityID = 1537;
    private static final int ActivityMenu_RouteID = 1538;

    private static final int PopupStoppedMenu = 22300;
    private static final int PopupAddPointMenu = 22301;
    private static final int PopupRunningMenu = 22302;
    private static final int PopupRouteDesignerMenu = 22303;
    private static final int PopupCenterGPSMenu = 22304;
    private static final int PopupNudgeItemsMenu = 22305;
    private static final int PopupZoomToolbar = 22306;
    private static final int PopupHelpItemsMenu = 22307;
    private static final int PopupGPSMenu = 22308;
    private static final int PopupTargetMenu = 22310;
    private static final int PopupBottomRightMenu = 22311;
    private static final int PopupMainMenu = 22942;
    private static final int PopupRouteMenu = 22998;
    private static final int PopupActivityMenu = 22999;
    /**
     * Unlike the private popup IDs above, these four have package visibility, so other classes in
     * the package can use them.
     */
    static final int PopupCancel = 22945;
    static final int PopupMore = 22946;
    static final int PopupCommandText = 22947;
    static final int PopupOK = 22948;

    private static final int XButton = 23224;
    private static final int NavForwardButton = 23226;
    private static final int NavBackButton = 232125;

    private static final int PointMoveUpButton = 23220;
    private static final int PointMoveDownButton = 23221;
    private static final int PointMoveLeftButton = 23222;
    private static final int PointMoveRightButton = 23223;

    private static final int DASHBOTTOMRIGHT_ID = 409;
    private static final int TILEDDASHVIEW_ID = 407;
    private static final int TILEDDASHVERTIALLAYOUT_ID = 408;
    private static final int CONTENT_VIEW_ID = 990;

    private static final int ToolsRouteMenuID = 1505;
    private static final int RouteMenu_UseCurrentRouteID = 1530;

    static final String SUB_NONE = "none";

    /**
     * These are bit flags, one bit each from 1 to 32, so several can be ORed into one int. For
     * example, CLICKEDON_MAP | CLICKEDON_POLYPOINT is 33. A new value must take an unused bit, 64.
     */
    public static final int CLICKEDON_MAP = 1;
    public static final int CLICKEDON_DASH = 2;
    public static final int CLICKEDON_TOOL = 4;
    public static final int CLICKEDON_MENUBAR = 8;
    public static final int CLICKEDON_COMPASS = 16;
    public static final int CLICKEDON_POLYPOINT = 32;

    /**
     * These view modes are plain consecutive values, not bit flags, so only one of them can hold
     * at a time.
     */
    static final int VIEWMODE_MAP =         0;
    static final int VIEWMODE_COMPASS =     1;
    static final int VIEWMODE_ELEVVIEW =    2;

    static final int HANDLER_SHOWPATHAWAYAD = 100;
    static final int HANDLER_SHOWONLINEAD = 101;

    static final int MSG_NEEDUPGRADE = 10;
    static final int MSG_SHOWTRIAL = 2;
    static final int MSG_SHOWREGISTRATION = 3;
    static final int MSG_SHOWPURCHASE = 4;
    static final int MSG_MESSAGEBOX = 5;
    static final int MSG_FULLSCREENAD = 32;
    static final int MSG_SHOWPRIVACY = 34;
    static final int MSG_TRIALEXPIRED = 33;
    static final int MSG_SHOWACCOUNTLOGIN = 35;
    static final int MSG_LOADDATA = 36;
    static final int MSG_SHOWSELECTCOMPANY = 38;
    static final int MSG_SHOWAPPSETUP = 47;
    static final int MSG_RELOADALLDATA = 39;
    static final int MSG_GENPREVIEW = 49;
    static final int MSG_SHUTDOWN = 48;
    static final int MSG_SHOWUPGRADE = 25;
    static final int MSG_IMPORTFILE = 55;

    static final int INAPP_PURCHASE_RC_REQUEST = 272703;

    static final int MainMapSMRepeating = 8029;
    static final int MainMapBGRepeating = 8030;
    static final int MainMapHorzSMRepeating = 8032;
    static final int MainMapHorzBGRepeating = 8033;
    static final int MainMapVertBGRepeating = 8034;
    static final int MainMapVertSMRepeating = 8035;
    static final int MainMapDownRepeating = 8036;
    static final int MainMapRightRepeating = 8037;
    static final int MainMapUpRepeating = 8038;
    static final int MainMapLeftRepeating = 8039;
    static final int MainMapRotRightRepeating = 8042;
    static final int MainMapRotLeftRepeating = 8041;
    static final int CalMapDragMode = 8043;
    static final int CalNudgePanModeBitmap = 15007;

    static final int CalKnownPointsPointGraphicButton = 9214;
    static final int CalKnownPointsMarkPushButton = 9215;
    static final int CalKnownPointsPrevGraphicButton = 9217;
    static final int CalKnownPointsRemoveGraphicButton = 9219;
    static final int CalKnownPointsLatField = 9223;
    static final int CalKnownPointsShowPushButton = 9225;
    static final int CalKnownPointsGridField = 9228;
    static final int CalKnownPointsNextGraphicButton = 9235;
    static final int CalKnownPointsXField = 9236;
    static final int CalKnownPointsYField = 9237;
    static final int CalKnownPointsLonField = 9238;

    public final static String EDITIONTAG = "com.galnevel.PathAway.PathAway.EDITION";

    private static final int[] bitmapResIDList={
        R.drawable.menubmp3000large,
        R.drawable.menubmp3000small,
        R.drawable.menubmp3200large,
        R.drawable.menubmp3200small,
        R.drawable.menubmp3500large,
        R.drawable.menubmp3500small,
        R.drawable.menubmp4000large,
        R.drawable.menubmp4000small,
            R.drawable.menubmp4200large,
            R.drawable.menubmp4200small,
        R.drawable.toolbar,
        R.drawable.toolbar_vga,
        R.drawable.world,
        R.drawable.point_0,
        R.drawable.building_1,
        R.drawable.intersection_2,
        R.drawable.landmark_3,
        R.drawable.black_point_4,
        R.drawable.arrowhorzsmbitmap,
        R.drawable.arrowvertsm,
        R.drawable.arrowup,
        R.drawable.arrownebitmap,
        R.drawable.arrowright,
        R.drawable.arrowse,
        R.drawable.arrowdownbitmap,
        R.drawable.arrowsw,
        R.drawable.arrowleft,
        R.drawable.arrownwbitmap,
        R.drawable.arrowhorzbgbitmap,
        R.drawable.arrowvertbg,
        R.drawable.arrowsm,
        R.drawable.arrowbgbitmap,
        R.drawable.calpoint32,
        R.drawable.soundbit,
        R.drawable.textnote,
        R.drawable.exec32,
        R.drawable.calpointsel32,
        R.drawable.checkmark,
        R.drawable.checkmark32,
        R.drawable.arrowrotleft,
        R.drawable.arrowrotright,
            R.drawable.toolbar_xvga,
            R.drawable.toolbar2,
            R.drawable.toolbar2_vga,
            R.drawable.toolbar2_xvga,
            R.drawable.startmarkerbitmapfamily,
            R.drawable.endmarker32,
            R.drawable.picturebitmap,
            R.drawable.legendtemperature,
            R.drawable.legendwind,
            R.drawable.legendwave,
            R.drawable.legendpressure,
            R.drawable.legendprecipitation,
            R.drawable.moveleft,
            R.drawable.moveright,
            R.drawable.moveup,
            R.drawable.movedown,
            R.drawable.x,
            R.drawable.nightmode,
            R.drawable.menubmp3000xlarge,
            R.drawable.menubmp3200xlarge,
            R.drawable.menubmp3500xlarge,
            R.drawable.menubmp4000xlarge,
            R.drawable.menubmp4200xlarge,
            R.drawable.toolbar_xxvga,
            R.drawable.toolbar2_xxvga,
            R.drawable.menubmp3000xxlarge,
            R.drawable.menubmp3200xxlarge,
            R.drawable.menubmp3500xxlarge,
            R.drawable.menubmp4000xxlarge,
            R.drawable.menubmp4200xxlarge,
        R.drawable.menulogo,
        R.drawable.expfeature,
        R.drawable.profeature
};

    private static final int[] vectorResIDList = {
        R.drawable.ic_customselectzoom,
        R.drawable.ic_zoomscalein,
        R.drawable.ic_zoomscaleout,
        R.drawable.ic_search,
        R.drawable.ic_baseline_camera_alt_24,
        R.drawable.ic_baseline_share_24,
        R.drawable.ic_zoomscale100,
        R.drawable.ic_baseline_pan_tool_alt_24,
        R.drawable.ic_alarm_on,
        R.drawable.ic_alarm_off,
            R.drawable.ic_customselectzoomin,
            R.drawable.ic_mapselect,
            R.drawable.ic_customselectzoomout,
            R.drawable.ic_mapzoomin,
            R.drawable.ic_mapzoomnomapin,
            R.drawable.ic_mapzoomout,
            R.drawable.ic_mapzoomnomapout,
            R.drawable.ic_trackup,
            R.drawable.ic_northup,
            R.drawable.ic_menu,
            R.drawable.ic_positionlocked,
            R.drawable.ic_positionunlocked,
            R.drawable.ic_toolbartracking,
            R.drawable.ic_trackingon1,
            R.drawable.ic_trackingon2,
            R.drawable.ic_baseline_pause_24,
        R.drawable.ic_baseline_play_arrow_24,
    };

    /**
     * Static like the other shared fields here, so its value carries over when a new activity
     * instance is created.
     */
	/**
	 * Static so the menu ID chosen in showDropDownMenu is still there when onCreateContextMenu
	 * runs.
	 */
    static int mContextMenuID = 0;
    static View mActionBarSelectedView;

    /**
     * These statics are shared across activity instances and start at zero.
     */
    private static long             totalMemory = 0;
	private static long 			freeMemory = 0 ;
    /**
     * 1.2 m/s is 4.32 km/h.
     */
	/**
	 * At or below this speed the compass heading is preferred over the GPS bearing.
	 */
    private static float            gsMaxSpeedForCompassMPS = 1.2f; //Meters per second
    private static int              offScreenBitmapSize;

    /**
     * canvasWidth and canvasHeight keep Java's default of 0 until assigned.
     */
    private static int              canvasWidth;//PathAwayView canvas interior size (excluding menu bar)
    private static int              canvasHeight;
    /**
     * These are static, so every instance shares the same canvas bounds and pivot.
     */
    private static int              canvasLeft = 0; //X offset of PathAwayView canvas
    private static int              canvasTop = 0; //Y offset of PathAwayView canvas
    private static int              mapOffsetX = 0; //horizontal offset of map drawn during pan operation.
    private static int              mapOffsetY = 0; //vertical offset of map drawn during pan operation.
	private static int              gScreenPivotY = 0;
	
	/**
	 * 160 dpi is the Android baseline density, where one density-independent pixel equals one
	 * physical pixel.
	 */
	/**
	 * Defaults to 160 dpi, and every pixel size in the toolbar scales from it.
	 */
    /**
     * Base density for the fixed widths below, which use gScreenDPI * N / 200. At 160, for
     * example, 180 / 200 gives 144 pixels.
     */
	/**
	 * Gesture thresholds in onTouch are fractions of an inch derived from this value.
	 */
	private static int              gScreenDPI = 160;	// how many dots per inch for the screen
    //Top Bar and Command Toolbar Variables
	/**
	 * This field is static, so it is shared by every instance of this activity. 0 means GPS is
	 * off.
	 */
	private static int              mUseGPS = 0;
	private static boolean			mIsEmulatingGPS = false;
	
	// WEATHER SUPPORT
	private static boolean   mIsAnimatingWeather = false;

	/**
	 * Friction applied to both fling axes. Higher values stop a fling sooner.
	 */
    private static float ANIMATION_FLING_FRICTION = 0.8f;

    /**
     * Null until compass values are stored.
     */
    private float[] mCompassValues;

    private static boolean resumeSuspended = false;

    /**
     * The popup and view references start null. Code that uses them must cope with null.
     */
    private PopupWindow mPopupMenu = null;
    // View members
    private PathAwayView mView = null;
    // Library members
	// The native method interface
    public NativeLib nativeLib = null;

    private ExpandableListView mDrawerList = null;
    private DrawerLayout mDrawerLayout= null;

    private ExpandableListAdapter mContextExpandableListAdapter;
    private ExpandableListView mContextExpandableListView;
    ExpandableListAdapter mContextMenuAdapter;
    private Menu mOptionsMenu;

    String[] gImportFilesList;
    LinearLayout l1Layout;
    LinearLayout l2Layout;
    LinearLayout lMain1Layout;
    LinearLayout lMain2Layout;
    LinearLayout lMain3Layout;
    LinearLayout lMainLayout;
    LinearLayout mainLayout;
    LinearLayout r3Layout;
    ImageButton menubutton;
    HorizontalScrollView toolbarScrollView;
    Point touchCenterPoint;

    boolean mSMSdeliveryReport;
    String mSMSmessage;
    String mSMSphoneNumber;

    private FrameLayout mFrameLayout=null;
    private LinearLayout toolBarLayout = null;
    private LinearLayout topBarLayout = null;
    private RelativeLayout topBarMainLayout = null;
    private RelativeLayout screenRelativeLayout = null;
    private LinearLayout screenLayout = null;
    private TiledHelpSizerView tiledHelpSizerView = null;
    private LinearLayout helpItemsLayout = null;
    private RelativeLayout interactiveHelpMainLayout = null;
    private RelativeLayout calibrateLayout = null;
    private RelativeLayout calKnownPointsLayout = null;
    private RelativeLayout routeDesignerMainLayout = null;
    private RelativeLayout tiledDashMainLayout = null;
    private RelativeLayout tiledDashMainVerticalLayout = null;
    private RelativeLayout centerGPSMainLayout = null;
    private RelativeLayout nudgeItemsMainLayout = null;
    private RelativeLayout zoomToolbarMainLayout = null;
    private RelativeLayout topRightToolbarMainLayout = null;
    private LinearLayout centerGPSLayout = null;
    private LinearLayout nudgeItemsLayout = null;
    private LinearLayout zoomToolbarLayout = null;
    private LinearLayout topRightToolbarLayout = null;

    private RelativeLayout weatherMainLayout = null;
    private RelativeLayout weatherLayout = null;
    private TextView       weatherTimeTV = null;
    private SeekBar        weatherTimeSlider = null;
    private SeekBar        weatherTransparencySlider = null;
    private Spinner         weatherTypeSpinner = null;
    private ImageButton     iWeatherAnimationPlayButton = null;
    private ImageButton     iWeatherAnimationPrevButton = null;
    private ImageButton     iWeatherAnimationNextButton = null;
    private SeekBar emulateFactorSlider = null;

    private LinearLayout calNudgeLayout = null;
    private View nudgeRepeatButton = null;
    private LinearLayout routeDesignerLayout = null;
    private LinearLayout tiledDashLayout = null;
    private LinearLayout tiledDashVerticalLayout = null;
    private LinearLayout tiledDashVerticalView = null;
    HorizontalScrollView tiledDashScrollView = null;
    ScrollView tiledDashLandscapeScrollView = null;
    private TiledDashView tiledDashView = null;
    private TiledDashSizerView tiledDashSizerView = null;
    private TiledDashSizerView tiledDashVerticalSizerView = null;
    private LinearLayout  modeCommandBarLayout = null;
    private TextView modeCommandTV =null;
    private TextView titleHelpTV = null;

    private boolean                 mAllowOfflineSignin = false;
    private String postedMessageTitle = null;
    private String postedMessageDetail = null;
    private boolean canRunApp = true;
    private boolean mPathAwayLoginWaiting = false;

    private LocationManager mLocationManager;
    private SensorManager mSensorManager;
    private LocationUpdatesReceiver        mLocationUpdatesReceiver;
    private Thread checkAccountThread = null;
    private LocationListener 		  	locationListener = null;
    GpsStatus.Listener				  	gpsStatusListener = null;
    /**
     * GnssStatus.Callback exists only from API level 24. GpsStatus.Listener is the older
     * interface, deprecated from that level on.
     */
    GnssStatus.Callback      mGnssStatusCallback = null;
    private Sensor                    mSensor;
	//Our database object
    private PathAwayDB pathAwayDB = null;

	/**
	 * These public flags start false and can be read or set by other classes that hold this
	 * activity.
	 */
	public boolean	gStopped = false;
	public boolean	gPaused= false;
	public boolean	showingRegistrationDialog = false;
	public boolean	showingAccountLoginDialog = false;
	public boolean	showingPrivacyDialog = false;
	public boolean	showingTrialDialog = false;
	public boolean	showingPurchaseDialog = false;
	public boolean	showingFullScreenAdDialog = false;
	// True if currently in the in-app purchase dialog
	public boolean	inInAppPurchaseDialog = false;
	public boolean	gAllDataLoaded = false;
	public boolean	gAllDataLoading = false;

    private boolean drawnonce = false;

    private boolean needToBackupBeforeExit = false;
	private boolean needToRestoreDatabase = false;
	private boolean needToRestoreDatabaseFromUSB = false;
    private int needToMergeDatabaseFromUSB = 0;
    private boolean needToRestoreDatabaseCancelled = false;
    private boolean needToRestoreDatabaseFromUSBCompleted = false;
    private boolean needToConfirmOperatorNameChange = false;
    private boolean needToConfirmAllFilesAccess = false;
    private boolean needToConfirmFlashDriveCopyToDevice = false;
    private boolean needToRestoreDatabaseFromUSBCancelled = false;
	private boolean needToMigrateDatabase = false;
	private int needToUpgradeDatabase = 0;
	
	/**
	 * Both start false until a billing or sign-in response is recorded.
	 */
	public boolean mHaveBillingResponse = false;
	public boolean mHaveSignInResponse = false;
	
	private boolean useNMEA = false;
	private boolean isTapAndHold = false;
	/**
	 * True while a child activity or modal dialog opened here is showing; set before each launch
	 * and cleared by the dialog buttons.
	 */
	/**
	 * True while a launched sub-activity or a modal confirmation owned by this activity is open.
	 * Every launch path sets it just before showing.
	 */
	public  boolean inSubActivity = false;
   /**
    * Set after an edit dialog is shown. It is cleared both on dismiss and in the result callback,
    * so either way of closing the dialog releases it.
    */
	public  boolean inSubDialog = false;

	ImageView offlineBanner = null;
 //Upgrade/Advertising
	int		  offlineAdNumber = 0;
	int       offlineAdUpgradeToEdition = 35;
    /**
     * Null until a location has been stored here.
     */
    Location lastLocation = null;
    int adViewHeight = 0;
    long lastGPSStatusTM = 0;
	boolean mShowPrivacyDialog = true;
	boolean mShowAccountLoginDialog = false;
	boolean mShowAppSetupDialog = false;
	boolean mShowTrialDialog = false;
	boolean mShowUpgradeAdDialog = true;
	boolean mHaveShownPrivacy = false;
	boolean mShowRegistrationDialog = false;
	boolean mConnectGPSAfterShowPrivacy = false;
	boolean mShowSelectCompanyDialog = false;
	boolean showingSelectCompanyDialog = false;
	boolean mShowingAppSetupDialog = false;
	boolean mGrantedGPSLocation = false;
	boolean gUIInitialized = false;
	/**
	 * Null until a list of input files is assigned.
	 */
	//files waiting to be imported, one at a time
	ArrayList<Uri> gInputFileArray = null;
	/**
	 * Starts at 0, the first position in gInputFileArray. It is only meaningful while that list is
	 * non-null.
	 */
	int gInputFileCurrentIndex = 0;
	boolean gImportingAFile = false;
    long gLastAnimationTime = -1;
    boolean gWaitForNextDraw = false;
    long gLastClockDrawTime = -1;
    long gLastBatteryCheckTime = -1;
	private int mLoginChecked = 0;

    public int tiledHelpHeight = 0;
	public int tiledHelpWidth = 0;
	int gCurrentTimeID = 1;
	int gCurrentOperatorModeID = 2; 
	/**
	 * Only the values 0, 1 and 2 are described. The shown code does not check any other value.
	 */
	int mDBUploadPhase = 0; //0-not uploading. 1 uploading raw data, 2 uploading main data

    PowerManager.WakeLock cpuWakeLock = null;
    boolean mIsFirstDraw = true;
    boolean showInterstitialAd = false;
    private AlertDialog askFilePermissionsBox = null;
    private int	mQueryPurchasesState = 0;
    boolean mCalledFinishStartup = false;
    private boolean gSearchingManOverboard = false;

    static final int ID_WEATHER_SCROLLDOWN = 1800;
    static final int ID_WEATHER_SCROLLVIEW = 1801;
    static final int ID_WEATHER_TYPEBUTTON = 1900;
    static final int ID_WEATHER_REFRESHBUTTON = 1901;
    static final int ID_WEATHER_PLAYBUTTON = 1902;
    static final int ID_WEATHER_TIMETEXT = 1903;
    static final int ID_WEATHER_TRANSPARENCYTEXT = 1904;
    static final int ID_WEATHER_TRANSPARENCYSLIDER = 1905;
    static final int ID_WEATHER_TIMESLIDER = 1906;
    static final int ID_WEATHER_PREVBUTTON = 1907;
	static final int ID_WEATHER_NEXTBUTTON = 1908;
    
    /**
     * MATEO_None is 0, so it can only be tested by equality, never by masking. The rest are single
     * bits that combine; for example, MATEO_Wind | MATEO_Temperature is 9.
     */
    static final int MATEO_None = 0;
    static final int MATEO_Wind = 1;
    static final int MATEO_Pressure = 2;
    static final int MATEO_Precipitation = 4;
    static final int MATEO_Temperature = 8;
    static final int MATEO_Wave =         16;

    private static File[] gsGetFilesList;
//The file observers, paused while importing
    private Observer mMainObserver;
    private Observer mExternalObserver;
    File [] mLogFiles;

    /**
     * These are the older broad storage permissions. They are separate from the API 33 media
     * permission sets below.
     */
    public static String storge_permissions[] = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    /**
     * The READ_MEDIA_* permissions exist only from API level 33. This set holds images, audio and
     * video.
     */
	// Android 13 or later
    public static String storge_permissions_33[] = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
    };
    /**
     * Holds only the images media permission, and needs API level 33 or later like the set above.
     */
    public static String storge_permissions_cf33[] = {
            Manifest.permission.READ_MEDIA_IMAGES,
    };

	/**
	 * This setting is shared by all instances because it is static.
	 */
    private static boolean gBottomScrollingZoombar = true;
    /**
     * Last touch position, replayed to native code as a touch end after a file change.
     */
    private float mX, mY;
    private float mStartX;
    private float mStartY;
    private float mStartX2;
    private float mStartY2;

    Paint.FontMetrics mCurrentFontMetrics;
    // Current font height and metrics, set by pwSetFont.
    int mCurrentFontHeight;

    /**
     * This is created in a field initializer, so each activity instance gets its own listener
     * object.
     */
	AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // A response code of 0 is the Play Billing OK code. Every other code, including
            // errors, falls through with no log and no further action.
			if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
				Globals.LogD("PathAway", "Purchase Acknowledged");
			}
		}
		};

	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread.
	 */
	// Handler used in timer
//*********************************************************************************
// Handler used to post mUpdateTimeTask
 private Handler mHandler = new Handler(); // Posts the repeating nudge commands

 boolean mWaitingOnExpiredMessage = false;

 private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
     @Override
     public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

         int responseCode = billingResult.getResponseCode();
         // OK with a null list falls through to the final branch and shows the generic billing
         // error.
         if( responseCode == BillingResponseCode.OK && purchases != null) {

             boolean purchaseMade = false;

             // Any entry counts as a purchase; only an empty list reaches the base-edition
             // fallback.
             for (Purchase purchase : purchases) {
                 handlePurchase(purchase);
                 purchaseMade = true;
             }

             // No active purchase: fall back to the base edition
             if (!purchaseMade) {
                 String newEdition = Globals.mBaseEdition;
                 boolean adsOn = true;
                 // Only the free base edition keeps ads, moved to PathAwayLE; any other base
                 // edition turns ads off.
                 if(newEdition.equals("PathAwayFree")) newEdition = "PathAwayLE";
                 else adsOn = false;
                 if(!newEdition.equals(Globals.mEdition) || Globals.showAds != adsOn)
                     setToEdition(newEdition, adsOn);
                 mWaitingOnExpiredMessage = false;

             }
         }

         else if(billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
             Globals.LogD("PathAway", "User Cancelled Billing Flow");
             mWaitingOnExpiredMessage = false;

         }

         else {
             mWaitingOnExpiredMessage = false;
             switch( billingResult.getResponseCode()) {
                 case  BillingResponseCode.SERVICE_TIMEOUT:
                 case    BillingResponseCode.SERVICE_DISCONNECTED:
                 case    BillingResponseCode.SERVICE_UNAVAILABLE:
                 case   BillingResponseCode.BILLING_UNAVAILABLE:
                     alertBillingUnavailable();
                     break;
                 default:
                     alertBillingError();
                     break;
             }
         }

     }
 };  // end purchaseUpdatedListener

 // Repeats the nudge command while the button is held, nudging further and faster the longer it is held
 Runnable nudgeRepeatRunner = new Runnable() {
   public void run() {
     // The button's tag must be a PWSLInfo, and nudgeRepeatButton must be set before this is first
     // posted.
     PWSLInfo nudgeSL = (PWSLInfo) nudgeRepeatButton.getTag();
     Globals.resetIdle();
     // The nudge step grows with hold time: density×1 for the first four runs, then ×4, ×5 after 8
     // and ×6 after 20. For example, density 2.0 at count 10 sends 10.
     nativeLib.executeCommandP(nudgeSL.commandID,
             (int)( (nudgeRepeatCount > 20 )? (Globals.gScreenDensity* 6) :
             (nudgeRepeatCount > 8) ? (Globals.gScreenDensity* 5) :
             ((nudgeRepeatCount > 3) ? (Globals.gScreenDensity*4) : (Globals.gScreenDensity*1))));
     // Repeats every 300 ms for counts 0–5, then every 100 ms. run always reposts itself, so the
     // nudge stops only when the callback is removed from mHandler.
     mHandler.postDelayed(nudgeRepeatRunner, (nudgeRepeatCount > 5) ? 100 : 300);
     nudgeRepeatCount++;
   }
 };


 PWScrollView weatherToolbarScrollView = null;
 int weatherToolHt = 0;
 int weatherToolLineCount = 3;
 int weatherMultipleIndex= 0;

 private TextView calKnowPointsPtNumTV = null;
 private TextView calKnownCoordsTV = null;

 private int calKnownCurrentPoint = 0;
 private boolean calKnownCurrentPointIsValid = false;
// Calibrate Nudge factor variables
 private int nudgeFactor = 5;
 private EditText calNudgeFactorET = null;
 private SeekBar calNudgeFactorSlider = null;

// Interactive Help Dialog
 WebView interactiveHelpWebView = null;
 private boolean iHelpLoaded = false;

 private int nudgeRepeatCount = 0;

	// Listener for upgrade ad
	private View.OnClickListener myAdsListener = new View.OnClickListener() {
	     public void onClick(View v) {
	    	  // Ads 4 to 8 offer an upgrade instead; with an upgrade edition other than 35 or 25
	    	  // they do nothing.
	    	  if(offlineAdNumber < 4 || offlineAdNumber > 8)
	    		  showPurchaseDialog(0, offlineAdUpgradeToEdition);
	    	  else {
	    		  // Interactive ads offer an upgrade
	    		  if(offlineAdUpgradeToEdition == 35)
	    			  showUpgradeDialog("UPGRADE_TO_PRO");
	    		  else if (offlineAdUpgradeToEdition == 25)
	    			  showUpgradeDialog("UPGRADE_TO_EXP");
	    	  }
	     }
	 };
	 int gForceQuit = 0;
	private LinearLayout rightToolbarLayout = null;
	private LinearLayout bottomRightToolbarLayout = null;

	boolean showOnlineAd = false;

    int mUploadBackupIndex;
    
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	PathAwayApp applicationContext = (PathAwayApp) getApplicationContext();
                
            if ( msg.arg1 == 256 ) {
              if ( Globals.gInJNIBackgroundThread ) {
                  deferBackgroundMsg( msg, 30 );
                  return;
                }

                HttpGetFileInfo hInfo = (HttpGetFileInfo) msg.obj;
                httpRequestCompleted( msg.arg2, hInfo.urlAddress, hInfo.outFileName );
            } else if ( msg.arg1 == 257 ) {
                //result of a file upload to the website
        		int resultCode = -1;
        		String resultMsg = "";
                HttpGetStringInfo hInfo = (HttpGetStringInfo) msg.obj;
                if ( msg.arg2 < 0 ) {
                    PathAwayApp.finishProgress();
                	errorUploadingAlert( hInfo.outString );
                	return;
                }
                JSONObject jObject = null;
        		try {
        			if ( hInfo.outString == null )
        				resultMsg = "Failed to Connect to Server. ";
        			else {
        				jObject = new JSONObject( hInfo.outString );
        				String status = jObject.getString( "status" );
        				if ( status.equals("OK") )
        					resultCode = 0;
        				
        				if ( resultCode != 0 )
        					resultMsg = jObject.getString("data");
        			}
        		} catch (Exception e) {
        			resultMsg = e.getMessage();
        			Globals.LogException( "PathAway", "Failed uploading file. ", e );
        		}
                		
        		if ( resultCode == 0 ) {
        			try {
        	    		String outputName = jObject.getString("outputName");
        	    		String dataType = jObject.getString( "dataType" );
        	    				
        				Toast toast = Toast.makeText( getBaseContext(), outputName + " Uploaded successfully." , Toast.LENGTH_LONG );
        		        toast.show();
        	        	if ( dataType.equals("histbak") ) {
        	          		if ( PathAwayApp.isProgressCancelled() )
        	              		return;
        	          		mUploadBackupIndex++;
        	          		if (  doUploadDatabaseBackupIndex( mUploadBackupIndex ) == false ) {
        	          		  PathAwayApp.finishProgress();
        	          		  iMessageBoxOK( "PathAway", "All Historical backups have been uploaded successfully." ); 
        	          		}
        	          	} else if ( dataType.equals("txt") ) {
        	          		if ( PathAwayApp.isProgressCancelled() )
        	              		return;
        	            	if (  doUploadNextDiagnosticFile() == false ) {
        	            	    PathAwayApp.finishProgress();
        	            		iMessageBoxOK( "PathAway", "All Diagnostics files have been uploaded successfully." ); 
        	            	}
        				} else if ( dataType.equals("db") ) {
        	            	if ( PathAwayApp.isProgressCancelled() ) {
        	            		mDBUploadPhase = 0;
                                if ( gForceQuit > 0 && needToBackupBeforeExit ) {
                                  startDBMigrator();
                                }
        	              		return;
        	            	}
        	            	
        	            	//upload phases count down: archive, then backup
        	            	mDBUploadPhase--;
        	            	if ( mDBUploadPhase == 2 ) {
        	            		if (  !doUploadDatabaseArchive() )
        	            			mDBUploadPhase = 0;
        	            	} else if ( mDBUploadPhase == 1 ) {
        	            		if (  !doUploadDatabaseBackup() )  {
        	            			mDBUploadPhase = 0;
        	            		}
        	            	}

        	            	if ( mDBUploadPhase <= 0 ) {
        	            	  PathAwayApp.finishProgress();
                              if ( gForceQuit > 0 ) {
                                  if ( needToBackupBeforeExit ) {
                                      startDBMigrator();
                                  }
                              } else {
        	            	      iMessageBoxOK( "PathAway", "Databases have been uploaded successfully." );
                              }
        	            	}
        				} else {
        				  PathAwayApp.finishProgress();
        			    }
        			} catch (Exception e) {
                    	Globals.LogException( "PathAway", "Failed parsing upload result. " , e );
                        iMessageBoxOK( "PathAway", "Failed getting upload result. " + e.getMessage() );
                        PathAwayApp.finishProgress();
        			}
        		} else {
                	iMessageBoxOK( "PathAway", "Failed uploading file. Error #:\n" + resultCode + " "  + resultMsg );
        			PathAwayApp.finishProgress();
        		}
            } else if ( msg.arg1 == 290 || msg.arg1 == 291 ) {
                if ( Globals.gInJNIBackgroundThread ) {
                    deferBackgroundMsg( msg, 30 );
                    return;
                  }

                HttpGetStringInfo hInfo = (HttpGetStringInfo) msg.obj;
                httpStringRequestCompleted( msg.arg2, hInfo );
            } else if ( msg.arg1 == 324 ) {
                HttpGetStringInfo hInfo = (HttpGetStringInfo) msg.obj;
               	if ( hInfo.outString == null ) {
               		Globals.LogD( "PathAway", "Error No reponse from Cancel Subscription" );
                } else {
                    Globals.customToast( getBaseContext(), "Success Cancelling previous Subscription" );
                }
            } else if ( msg.arg1 == 289 ) {
                //latest version and prices from the server
                try {
                    HttpGetFileInfo hInfo = (HttpGetFileInfo) msg.obj;
                    String html = iReadTextFile( hInfo.outFileName );
                    if ( html == null ) {
                    	return;
                    }
                    int svrVersion = -1;
                    JSONObject jObject = new  JSONObject( html );
                    try {
                    svrVersion = jObject.getInt("latestVersion");
                    } catch (Exception e) {	}

                    try {
                    	if ( Globals.edition != 17 ) {
                    		String conversionPrice = jObject.getString("PWWEAPREMONPrice");	
                    		if ( conversionPrice != null ) {
                    		  Globals.mPWWEAPREMONPrice = conversionPrice;
                    		}

                    		conversionPrice = jObject.getString("PWWEAPREANNPrice");	
                    		if ( conversionPrice != null ) {
                    		  Globals.mPWWEAPREANNPrice = conversionPrice;
                    		}

                    		//promotion rates
                    		try {
                    			int tempRate = jObject.getInt("PROMOEARLY");
                    			if ( Globals.g2dayTimesShown <= 0 || Globals.gEarlyPromoRate != tempRate ) {
                    			  Globals.gEarlyPromoRate = tempRate;
                    			  Globals.g2dayTimesShown = 0;
                    			}
                    			tempRate = jObject.getInt("PROMOALL");
                    			if ( Globals.gPromoAllTimesShown <= 0 || Globals.gAllPromoRate != tempRate ) {
                    			  Globals.gAllPromoRate = tempRate;
                    			  Globals.gPromoAllTimesShown = 0;
                    			}

                    			if ( Globals.gEarlyPromoRate == 0 )
                     			     Globals.g2dayTimesShown = 0;
                    			if ( Globals.gAllPromoRate == 0 )
                    				Globals.gPromoAllTimesShown = 0;
                    			else                                 		
                     			     Globals.g2dayTimesShown = 0;

                                iSavePromoSettings();
                    		} catch (Exception e) { }
                    		
                    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( PathAwayPro.mainActivity );
                    	    SharedPreferences.Editor editor = settings.edit();
                    	    
                    	    editor.putString("PWWEAPREMONPrice", Globals.mPWWEAPREMONPrice );
                    	    editor.putString("PWWEAPREANNPrice", Globals.mPWWEAPREANNPrice );
                    	    editor.commit();
                    	}
                    } catch (Exception e) { }

                    if (svrVersion == -1 )
                		return;

                    applicationContext.getLatestUpdateVersion( PathAwayPro.mainActivity );
                    int curVersion = getCurrentAppVersion();
                    
                    applicationContext.setLatestUpdateVersion( mainActivity, svrVersion);
                    if ( curVersion >= svrVersion )
                		return;
                    
                    if ( Globals.edition == 17 ) {
                        new AlertDialog.Builder(PathAwayPro.this)
                        .setTitle("New App Update is Available")
                        .setMessage("Do you want to Download and Install this Update?\nCurrent Version: " + ((float) curVersion)/1000000 + "\nNew Version: " + ((float) svrVersion)/1000000)
                        .setPositiveButton("Start", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	dialog.dismiss();
                                updateApp();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create().show();
                    	
                   } else {
                       Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                       if ( v != null ) {
                         try {
                           v.vibrate(200);
                         } catch (Exception e) { }
                       }
                       try {
                        String verStr = Integer.toString(svrVersion);
                        String dispVerStr = verStr.substring(0,1) + "." + verStr.substring(1,3) + "." + verStr.substring(3,5) + "." + verStr.substring(5,7);
                        String updateStr = getResources().getString(R.string.pw59newupdateavailablestring);
                        
                        Toast toast = Toast.makeText( getBaseContext(), updateStr + " " + dispVerStr, Toast.LENGTH_LONG );
                        toast.show();

                        notifyNewVersion( updateStr, getResources().getString(R.string.pw59downloadversionstring) + " " + dispVerStr );
                       } catch (Exception ex ) { }
                   }
                } catch (Exception e) {
                	
                }
            } else if ( msg.arg1 == 294 || msg.arg1 == 311 || msg.arg1 == 304 || msg.arg1 == 295 ) {
                //account login results
                if ( Globals.gInJNIBackgroundThread ) {
                	deferBackgroundMsg( msg, 30 );
                    return;
                  }

                HttpGetStringInfo hInfo = (HttpGetStringInfo) msg.obj;
        		int resultCode = -1;
        		String resultMsg = "";
        		String subPlan = "";
	        	boolean offlineLoginPassed = false;
                JSONObject jObject = null; 
	        	try {
	        		if ( hInfo.outString == null || msg.arg2 < 0 ) {
	        			if ( mAllowOfflineSignin && Globals.mLoginState == 0 ) {
	        				offlineLoginPassed = true;
	        				resultCode = 0;
	        			} else {
	        			  resultMsg = "Connection Error. Could not get account information";
	        			}
                    } else {	
                      jObject = new JSONObject( hInfo.outString );
                	  resultCode = jObject.getInt( "result_num" );
                      resultMsg = jObject.getString( "result_text" );
                    }
                	
	        	} catch (Exception e) {
	        	  resultMsg = e.getMessage();
	        	  resultCode = -1;
	        	  Globals.LogException( "PathAway", "LOGIN Failed", e );
	        	}
        		boolean showMessage = ( (Globals.mLoginState == 0 && (mLoginChecked & 1) != 1 ) || msg.arg1 != 294 ) ? false : true;
        		mLoginChecked |= 1;  //remember we've checked
        		
                if ( resultCode != 0 && resultCode != -12 ) {
      	    	    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      	    	    if ( v != null ) {
      	    	      try {
      	    	        v.vibrate(200);
      	    	      } catch (Exception e) { }
      	    	    }          	    	
                	
					resultMsg = "Account Retrieval - Error: " + Integer.toString( resultCode ) + "\n" + resultMsg;
					Toast toast = Toast.makeText( getBaseContext(), resultMsg, Toast.LENGTH_LONG );
					toast.show();
					if ( resultCode <= -10 )
		                Globals.mLoginState = 1;
					Globals.mLoginPassword = Globals.mOfflineLoginPassword;
					Globals.mLoginSha1 = Globals.mOfflineLoginSha1;
	        	    saveLoginData( PathAwayPro.this );
	        	    
                    if ( Globals.isCrawfisherPRO() && msg.arg1 == 311 ) {
                      showSelectCompanyMessage( false  );
                    }

				  } else {
					if ( !offlineLoginPassed && Globals.mWeatherServiceID.equals("PW") ) {
					  Globals.mWeatherSubID = "";
					  Globals.mWeatherStartDate = "";
					  Globals.mWeatherExpiryDate = "";
					}
					if ( resultCode != 0 ) {
	      	    	  Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	      	    	  if ( v != null ) {
	      	    	    try {
	      	    	      v.vibrate(200);
	      	    	    } catch (Exception e) { }
	      	    	  }

	      	    	  resultMsg = getResources().getString( R.string.loginfailedstring ) + getResources().getString( R.string.errorstring ) + ": " + Integer.toString( Globals.mLoginState ) + "\n" + resultMsg;
	      	    	  Toast toast = Toast.makeText( getBaseContext(), resultMsg, Toast.LENGTH_LONG );
	      	    	  toast.show();
	      	    	  Globals.mLoginState = 1;
	      	    	  
                      if ( Globals.isCrawfisherPRO() && msg.arg1 == 311 ) {
                        showSelectCompanyMessage( false  );
                      }

					} else {
		                Globals.mLoginState = 0;
		                Config.gUsbLicenseGranted = 1;
		                
		                if ( !offlineLoginPassed ) {
        	        	    try {
        	        	      Globals.mLoginUserID = jObject.getString( "userID" );	            //unique user identifier
        	        	    } catch (Exception e) {
        	    				Globals.LogException( "PathAway", "Failed Login NO UserID: " + hInfo.outString, e );
        	        	    	e.getMessage();
        	        	    }
		                }

		                if ( jObject != null && Globals.featureWeather && !offlineLoginPassed ) {
    	        	        try {
    	        	          if ( Globals.mWeatherServiceID.equals("PW") ) {
    	        	            Globals.mWeatherSubID = jObject.getString("weatherSubID");
    	        	            if ( Globals.mWeatherSubID.length() > 0 )  {
    	        	            	Globals.mWeatherStartDate = jObject.getString("weatherStartDate");
     	        	                String expire = jObject.getString("weatherExpiryDate");
     	        	                subPlan = jObject.getString("weatherSubDesc");
     	        	               
     	        	                int remainDays = Globals.getNumDaysLeft( expire );
     	        	                if ( remainDays == -2 ) {
      	        	            	  Globals.mWeatherSubID = "";
                              	      Toast toast1 = Toast.makeText( getBaseContext(), "Weather Subscription has expired\n", Toast.LENGTH_LONG );
                              	      toast1.show();
                              	      showMessage = false;
                                    } else if ( remainDays >= 0 ) {
                                      Globals.mWeatherExpiryDate = expire;
       	        	            	  String expMsg = "Weather Subscription Expires in: " + remainDays + " days\n";
       	        	            	  Toast toast1 = Toast.makeText( getBaseContext(), expMsg, Toast.LENGTH_LONG );
       	        	            	  toast1.show();
       	        	            	  showMessage = false;
     	        	                }
    	        	            }
    	        	          }
    	                    } catch (JSONException e) {
    	                      Globals.LogException( "PathAway", "Download User Data Failed: " + hInfo.outString, e );
    	                    }
		                }

    	        		if ( showMessage ) {
    	        			String successMsg = getResources().getString( R.string.loginsuccessfullstring );
    	        			String errorMsg = subPlan.length() > 0 ? successMsg + ": \n" + subPlan : successMsg;
    	        			Toast toast1 = Toast.makeText( getApplicationContext(), errorMsg, Toast.LENGTH_LONG );
    	        			toast1.show();
						}

    	            	if ( Globals.isCrawfisherPRO() ) {
	                        if ( !offlineLoginPassed ) {
	                          boolean haveCompanyInfo = false;
  	        	              try {
      	          		        Config.gCompanyID = jObject.getString( "companyID" );
    	          		        Config.gCompanyName = jObject.getString( "companyName" );
    	          		        Config.gLicenseExpiryDate = jObject.getString( "expiryDate" );
    	          		        haveCompanyInfo = true;
                              } catch (Exception e) {
                        		Globals.LogException( "PathAway", "Getting Licensing Info from Account Failed", e );
    	          	          }

    	          	          if ( haveCompanyInfo ) {
  	        	                try {
    	    	        		  Config.gLicenseCount = jObject.getInt( "licenseCount" );
    	    	        		  Config.gRandKey = jObject.getInt( "randKey" );
  	        	                } catch (Exception e) { 
    	    	        		  Config.gLicenseCount = 0;
    	    	        		  Config.gRandKey = 0;
  	        	                }

    	          	            try {
    	    	                  Config.gUserRole = jObject.getString( "role" );
    	    	                  int appLoading = Globals.getAppLoading();
                                  nativeLib.setLicenseInfo( Config.gCompanyID, Config.gCompanyName, Config.gLicenseExpiryDate, Config.gLicenseCount, Config.gRandKey );
    	          		          boolean validLicense = Globals.checkValidLicense( Config.gLicenseExpiryDate );
    	          		          nativeLib.setUserRole( Config.gUserRole );
                                  if ( validLicense ) {
                                    applicationContext.setInvalidLicense( false );
                                    nativeLib.register( null, msg.arg1 == 311 || appLoading != 0 );
    	    	                    if ( msg.arg1 == 294 && Config.gUserRole.equals("super") ) {
    	    	  	                   showSelectCompanyMessage( false );
    	    	                    } else if ( msg.arg1 == 311 ) {
    	    	                  	  showingSelectCompanyDialog = false;
    	    	                    }
                                    operatorModeChanged();
                                    
                                  } else {
                                    Toast toast1 = Toast.makeText( getBaseContext(), "License has expired. Please purchase a new license", Toast.LENGTH_LONG );
                                    toast1.show();
                                    Globals.mLoginState = 1;
                                  }
                                } catch (Exception e) {
                        	      Globals.LogException( "PathAway", "Getting Licensing Info from Account Failed", e );
    	          	            }
    	          	          }
                            }
	      	        		
   	        		    } else if ( !offlineLoginPassed ) {
 	        	            try {
     	        		 	   Globals.getPathAwayProductID( Globals.edition ); 
     	        		 	   boolean validRegistration = false;
     	        		 	   	 	     
     	        		 	   JSONArray licloop = jObject.getJSONArray("purchases");
     	        		 	   if ( licloop != null ) {
     	        		 	     mHaveSignInResponse = true;
 	
                                 for ( int n=0; n < licloop.length(); n++ ) {
                                  JSONObject lic = licloop.getJSONObject(n);
                                  String productID = lic.getString("productID");
                                  String regType = lic.getString("regType");		//either mtech or market purchase
                                  lic.getString("baseProduct");
                                  String purchaseSKU = lic.getString("sku");
                                  lic.getString("expiryDate");
                                  int startDate;
                                  try {
                                    startDate = lic.getInt("startDate");
                                  } catch (Exception e) {
                                    startDate = (int) iGetCurrentTime() / 1000;
                                  }
	                              int registered = 0;
	                              try {
	                                registered = lic.getInt("registered");
	                              } catch (Exception e) {}

	                              if ( registered != 0 && regType.equals( "mtech" ) ) {
                                     if ( Globals.isCrawfisherLE() ) {
                                       if ( productID.equals("CR7CRAWFISHERAndroid") && Globals.showAds && !regType.equals( "market" ) ) {
                         	             saveLicenseRegType( regType, purchaseSKU );
                                         setToEdition( Globals.mBaseEdition, false );
                                       }
                                     } else if ( productID.equals("PW5PROAndroid") && (Globals.edition == 35 || Globals.edition == 25 || Globals.edition == 20 || Globals.edition == 5 ) ) {
                        		         if ( purchaseSKU.length() == 0 || !"promonthlyproannual".contains(purchaseSKU) )
                        		           setToProEdition( regType, purchaseSKU );
                        		     } else if ( productID.equals("PW5EXPAndroid") && (Globals.edition == 25 || Globals.edition == 20 || Globals.edition == 5 ) ) {
                                          if ( purchaseSKU.length() == 0 || !"expmonthlyexpannual".contains(purchaseSKU) )
                         	                setToExpEdition( regType, purchaseSKU );
	                                 } else if ( productID.equals("PW5LEAndroid") && (Globals.edition == 20 || Globals.edition == 5 ) ) {
                        		         if ( purchaseSKU.length() == 0 || !"lemonthlyleannual".contains(purchaseSKU) )
                                           setToLiteEdition( regType, purchaseSKU );
                                     }
                        		         
        		         	         if ( Globals.isValidRegistration( productID ) ) {
                                       validRegistration = true;
                        		     } 
        		         	             
        		         	      } else if ( Globals.isCrawfisherLE() ) {
        		         	        if ( productID.equals("CR7CRAWFISHERAndroid") && startDate != 0 && Globals.showAds  ) {
                                      setNewStartDate( startDate );
        		         	        }
        		         	      } else if ( productID.equals("PW5LEAndroid") && (Globals.edition == 20 || Globals.edition == 5 ) && regType.equals( "market" ) && Globals.showAds ) {
                                  	  setNewStartDate( startDate );
        		         	      }
     	        		 	     }
     	        		 	   }
     	        		 	   if ( validRegistration ) {
     	        		 	       applicationContext.setInvalidLicense( false );
     	        		 	       if ( !nativeLib.isRegistered() ) {
     	        		 	        nativeLib.register( null, false );
    	        		 	        String purchaseStr = getResources().getString( R.string.purchasestring);
    	        		 	        String regEntryText = getResources().getString(R.string.regkeythanksalert).split("\\|")[2];
    	        		 	        regEntryText = regEntryText.replace( "^1", "http://www.app-vendor.example" );
    	        		 	        postMessageBoxOK( purchaseStr, regEntryText );
     	        		 	       }

 	        		 	           //now turn off ads if we are now registered
 	        		 	           if ( nativeLib.isRegistered() )
                                     stopAds();                         
     	        		 	   } else {
     	        		 	       nativeLib.isRegistered();
     	        		 	   }
 	        		 	          
    	        		 	} catch (Exception e) {
    	        		 	  e.getMessage();
    	        		 	  Globals.LogException( "PathAway", "Download Purchase Info Failed", e );
    	        		 	} 
	        	        }
					}

					if ( Globals.featureWeather ) {
		          	  saveWeatherSubscriptionData( getBaseContext() );
	        	      nativeLib.setWeatherSubscription( Globals.mWeatherSubID );
					}

    		        saveLoginData( PathAwayPro.this );
				}
	
                mPathAwayLoginWaiting = false;
                if ( Globals.mLoginState != 0 ) {
        	        final int op = msg.arg1;
        	        Thread showProc = new Thread() {
        	          public void run() {
	                    if ( op == 304 ) {
	                      showPathAwayLoginDialog( getBaseContext(), "newaccount", "PW", Globals.mLoginReasonID, Globals.mLoginReason, Globals.mLoginReasonDetail );
	                    } else 
	                      showPathAwayLoginDialog( getBaseContext(), "login", "PW", Globals.mLoginReasonID, Globals.mLoginReason, Globals.mLoginReasonDetail );
      	        	  }
        	        };
                    mainActivity.runOnUiThread( showProc );
                }
            } else if ( msg.arg1 == 320 ) {
                PathAwayApp.finishProgress();
                HttpGetFileInfo hInfo = (HttpGetFileInfo) msg.obj;
                installApp( hInfo.outFileName, true );
            } else if ( msg.arg1 == 322 || msg.arg1 == 325 ) {
            		if ( msg.arg2 == 0 ) {
            			HttpGetFileInfo hInfo = (HttpGetFileInfo) msg.obj ;
                        if ( Globals.isCrawfisherPRO() && msg.arg1 == 325 ) {
                        	String dbType = "dbmaster";
                            if ( msg.arg1 == 322 )
                              dbType = "db";

                            doDownloadDatabaseArchive( dbType );
                        } else {
                        	mDBUploadPhase = 0;
                            Globals.LogD( "PathAway", "Databases have been downloaded successfully." );
                            PathAwayApp.finishProgress();

                            //this will initiate the import with a 'you sure' dialog
                            replaceDownloadedDatabases( 1, true );
                        }
            		} else {
                    	mDBUploadPhase = 0;
                        PathAwayApp.finishProgress();
                       	iMessageBoxOK( "Download Database", "Failed downloading Database. Error: " + msg.arg2 + " " + HttpGetToFile.errorMsg );
            		}
        	} else if ( msg.arg1 == 323 || msg.arg1 == 326 ) {
        		mDBUploadPhase = 0;
        		if ( msg.arg2 == 0 ) {
        			HttpGetFileInfo hInfo = (HttpGetFileInfo) msg.obj ;
        			replaceDownloadedDatabases( 2, true );
                } else {
                  PathAwayApp.finishProgress();
                  iMessageBoxOK( "Download Archive", "Failed downloading Archive Database. Error: " + msg.arg2 + " " + HttpGetToFile.errorMsg );
        		}
            } else if ( msg.arg1 == 296 ) {
                HttpGetStringInfo hInfo = (HttpGetStringInfo) msg.obj;
                Thread showProc = new Thread() {
                  public void run() {
                    iMessageBoxOK( "Reset Password", "Your password has been reset. Please check your email to retrieve your temporary password." );
                  }
                };
                PathAwayPro.mainActivity.runOnUiThread( showProc );
            } else if ( msg.arg1 == 292 ) {
                try {
                    HttpGetFileInfo hInfo = (HttpGetFileInfo) msg.obj;
                } catch (Exception e) {
                    Globals.LogException( "PathAway", "Download HTTPREQUEST_ADBANNER Failed", e );
                }
            } else if ( msg.arg1 == 297 ) {
                requestCurrentActiveUserState( applicationContext );
                deferBackgroundMsg( msg, 30 );
            } else if ( msg.arg1 == 25 ) {
                if ( showingFullScreenAdDialog )
                    showFullScreenAdDialog( null );
            } else if ( msg.arg1 == 34 ) {
                if ( showingPrivacyDialog )
                    showPrivacyPolicyDialog();
            } else if ( msg.arg1 == 35 ) {
                if ( showingAccountLoginDialog )
                    showPathAwayLoginDialog( getBaseContext(), "login", "PW", Globals.mLoginReasonID, Globals.mLoginReason, Globals.mLoginReasonDetail );
            } else if ( msg.arg1 == 2 ) {
                if ( showingTrialDialog )
                    showTrialDialog();
            } else if ( msg.arg1 == 3 ) {
                if ( showingRegistrationDialog )
                    showRegistrationDialog();
            } else if ( msg.arg1 == 47 ) {
                if ( mShowingAppSetupDialog )
                    showAppSetupDialog( false );
            } else if ( msg.arg1 == 36 ) {
                if ( !gAllDataLoaded && !gAllDataLoading )
                    bgLoadAllData( false );
            } else if ( msg.arg1 == 4 ) {
                if ( showingPurchaseDialog )
                    showPurchaseDialog( 0, 0 );
            } else if ( msg.arg1 == 33 ) {
                mWaitingOnExpiredMessage = false;
                if ( !showingFullScreenAdDialog && !showingPurchaseDialog && !inInAppPurchaseDialog ) {
                    showingFullScreenAdDialog = true;
                    showFullScreenAdDialog( "UPGRADE_TO_LE" );
                }
            } else if ( msg.arg1 == 32 ) {
                if ( showingFullScreenAdDialog )
                    showFullScreenAdDialog( "TrialExpired" );
            } else if ( msg.arg1 == 38 ) {
                if ( showingSelectCompanyDialog )
                    selectCompanyDialog( false );
            } else if ( msg.arg1 == 5 ) {
                //show a message from the native library, or one posted earlier
                if ( nativeLib.isMessageWaiting() ) {
                    String messageTitle = nativeLib.getMessageTitle();
                    String messageText = nativeLib.getMessageText();
                    nativeLib.clearMessage();
                    iMessageBoxOK( messageTitle, messageText );
                } else if ( postedMessageTitle != null ) {
                    String title = postedMessageTitle;
                    String detail = postedMessageDetail;
                    postedMessageDetail = null;
                    postedMessageTitle = null;
                    iMessageBoxOK( title, detail );
                }
            } else if ( msg.arg1 == 49 ) {
                if ( Globals.mPreviewDBID != 0L ) {
                    Globals.genPreview();
                    if ( Globals.isDownloadWebMapsListEmpty() )
                        Globals.mPreviewDBID = 0L;
                    Globals.refreshPreview = true;
                }
            } else if ( msg.arg1 == 48 ) {
                doShutdown();
                System.exit( 0 );
            } else if ( msg.arg1 == 6 ) {
                showPointMedia( (String) msg.obj, "Media", msg.arg2 );
            } else if ( msg.arg1 == 7 ) {
                Util.playSoundResource( PathAwayPro.mainActivity, (String) msg.obj );
            } else if ( msg.arg1 == 10 ) {
                if ( !Globals.gDatabaseOperationInProgress
                        && ( needToMigrateDatabase || needToUpgradeDatabase > 0 || needToConfirmOperatorNameChange
                        || needToConfirmFlashDriveCopyToDevice || needToRestoreDatabase || needToRestoreDatabaseFromUSB
                        || needToMergeDatabaseFromUSB != 0 ) ) {
                    new DatabaseMigrator( PathAwayPro.this ).migrateOldDatabase();
                }
            } else if ( msg.arg1 == 55 ) {
                //import the next queued file
                if ( !gImportingAFile && gInputFileArray != null ) {
                    if ( gInputFileCurrentIndex >= gInputFileArray.size() ) {
                        gInputFileArray = null;
                        gInputFileCurrentIndex = 0;
                        return;
                    }
                    gImportingAFile = true;
                    Uri uri = gInputFileArray.get( gInputFileCurrentIndex );
                    iShowImportDialog( uri );
                    gInputFileCurrentIndex++;
                }
            } else if ( msg.arg1 == 99 ) {
                if ( PathAwayApp.progressDialog != null ) {
                    inSubActivity = false;
                    PathAwayApp.finishProgress();
                    if ( resumeSuspended )
                        doResume();
                }
            }
        }
    };

	boolean mToolbarsAreHidden = false;
	
	// Ticks once a second while the toolbars are temporarily shown; stops them after 5 idle seconds
	Runnable handleTempShowToolbarTimer = new Runnable() {
		@Override
		public void run()
		{
			// With the toolbars hidden the timer stops without re-posting.
			if(mToolbarsAreHidden)
			{
				Globals.tempShowToolbarTimerCount = 0;
				return;
			}
			if(!inIdleMode())
			{
				Globals.tempShowToolbarTimerCount = 0;
				mHandler.postDelayed(handleTempShowToolbarTimer, 1000);
				return;
			}
			Globals.tempShowToolbarTimerCount++;
			// The counter resets on any tick that is not idle. The stop therefore happens only on
			// the sixth consecutive idle tick, when the count reaches 6.
			if(Globals.tempShowToolbarTimerCount <= 5)
				mHandler.postDelayed(handleTempShowToolbarTimer, 1000);
			else
				stopTempShowTimer();
		}
	};
	
	/**
	 * Only raises the flag; nothing is shown from here.
	 */
	Runnable handleInterstitialTimer = new Runnable() {
		@Override
		public void run()
		{
			showInterstitialAd = true;
		}
	};
	
	boolean showingZoomControls = true;
	int gViewMode = 0;
	boolean gFlashDriveIsNewer = false;
	String lastErrorMessage = "";
	
	// Sorts files by last modified time, oldest first
	Comparator<File> DATEOLDEST_ORDER = new Comparator<File>() {
		@Override
		public int compare(File file1, File file2)
		{
			// Comparing the longs directly, instead of subtracting them, avoids narrowing a large
			// difference to int. Equal times return 0.
			if(file1.lastModified() < file2.lastModified())
				return -1;
			if(file1.lastModified() > file2.lastModified())
				return 1;
			return 0;
		}
	};
	
	String mLastestAppUpdateFileName = "";
	
	private final int PROMO_TWODAYS = 2;
	private final int PROMO_EXPIRED = 15;
	private final int PROMO_ALL = 99;
	
    // *********************************
    // Crawfisher Diagnostics Section
    // *********************************
	int mLogFileIndex = 0;
	int mBackupFilesCount = 0;
	List<File> mBackupFileList = new ArrayList<>();
	int gDatabaseUploadCount = 0;

    // used in timer
	private long mStartTime = 0L;

	// Set once the poller has started the engine at start-up
	private boolean mEngineStarted = false;

	/**
	 * The activity's poller on mHandler. At start-up (posted by finishStartup3) it starts the engine,
	 * the first dialogs and the data load. Then, while there is work for the screen, it shows the
	 * engine's progress in the progress dialog, hands its waiting message to the handler, runs the
	 * GPS and emulation timers and steps the weather animation, posting itself again (after 500 ms
	 * while a progress dialog shows, otherwise each second). Each posting site may post it; one
	 * chain runs.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			mHandler.removeCallbacks(this);
			long next = 0;

			if (!mEngineStarted && Globals.getAppLoading() != 0 && !gAllDataLoaded && !gAllDataLoading) {
				mEngineStarted = true;
				nativeLib.startApplication(PathAwayPro.this, Globals.DEBUG ? 1 : 0, 0, Globals.getMassDir());
				nativeLib.startApplication2();
				// Privacy first, then the account, registration, trial, setup and upgrade pages
				if (mShowPrivacyDialog) {
					showingPrivacyDialog = true;
					Message msg = new Message();
					msg.obj = null;
					msg.arg1 = 34;
					handler.sendMessage(msg);
				} else {
					showAfterPrivacy();
				}
			}
			// Until the data is loaded: at the start, and again after a migration or restore
			if (mEngineStarted && !gAllDataLoaded && canRunApp) {
				loadAllData();
				next = 1000;
			}

			if (PathAwayApp.progressDialog != null) {
				PathAwayApp.progressDialog.setProgress(nativeLib.getProgressPct());
				String progressMessage = nativeLib.getProgressMessage();
				if (progressMessage != null && progressMessage.length() > 0)
					PathAwayApp.progressDialog.setMessage(progressMessage);
				next = 500;
			}

			if (!Globals.gInJNIBackgroundThread) {
				if (nativeLib.isMessageWaiting()) {
					Message msg = new Message();
					msg.obj = null;
					msg.arg1 = 5;
					handler.sendMessage(msg);
				}

				if (mUseGPS != 0) {
					// The compass is turned on with the GPS
					if (!mCompassSensorOn && mSensorManager != null && mSensor != null)
						mCompassSensorOn = mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_UI);
					nativeLib.handleGPSLocationTimer((SystemClock.uptimeMillis() - mStartTime) / 60000.0);
					nativeLib.processRemoteTimedEvents();
					if (next == 0) next = 1000;
				}

				if (mIsEmulatingGPS) {
					// The engine answers with the time to its next step, in ms
					int delay = nativeLib.processEmulationTimer();
					delay = (delay > 0) ? delay : 1000;
					if (next == 0 || delay < next) next = delay;
				}

				if (mIsAnimatingWeather && Globals.featureWeather) {
					nativeLib.processWeatherAnimationTimer();
					int weatherTime = nativeLib.getWeatherTime();
					int inc = nativeLib.getWeatherForecastIncrement();
					displayWeatherTime(weatherTime);
					if (inc > 0)
						setWeatherTimeSlider(weatherTime / inc);
					if (mView != null) mView.pwInvalidate();
					if (next == 0) next = 1000;
				}
			} else if (mUseGPS != 0 || mIsEmulatingGPS || mIsAnimatingWeather) {
				next = 1000;		// the engine is busy: try again
			}

			if (next != 0)
				mHandler.postDelayed(this, next);
		}
	};

    private AlertDialog fatalMsgBox = null;

    private int mPointerCount = 0;
    private boolean isTouchDown = false;
    boolean gReportedDatabaseCorrupted = false;
	/**
	 * Bitmask of the running fling axes: 1 for X, 2 for Y, 0 when no fling is running.
	 */
    int mFlinging = 0;
    private int mTappedOn = -1;
    /**
     * Sentinel meaning no previous scale sample. touch_scale tests it by exact float equality, so
     * every reset must use this same literal.
     */
    float mLastDist = 629145.0f;
    private int memFailCount = 0;

    float newDist=(float)0.0;
    float startDist=(float)0.0;
    float startAngle=(float)0.0;
	float lastDrawnAngle=(float)0.0;
	float currentAngle=(float)0.0;
	float maxDist=(float)0.0;

	// bit flags: 1 single touch, 2 two-finger tap, 4 zoom, 8 rotate, 16 move
	int pointerMode=1;

    private Canvas mMapCanvas=null;

	MotionEvent mSavedMotionEvent=null;
	boolean mAllowSingleClick=true;


	boolean processingLocation=false;

	float speedMetresPerSec = (float) 0.0;
	float accuracyMeters = 10000;

	int gCourseBearing=-1;
	boolean gHaveCompassHeading=false;
	boolean mCompassSensorOn=false;

	boolean gpsIsInitialized=false;

	private static final String TAG = "PathAway";
 	
 	int lastError=0;
 	private HashMap<Integer, Object> bitmapCache = null;
 	private int bitmapCacheCount=0;
 	Paint drawPaint=null;
 	Paint textPaint=null;

    int tempCourseBearing = -1;    

    private LocationUpdatesService mLocationUpdatesService = null;

	// The compass (orientation sensor, on while the GPS is): the engine steers by its heading when
	// the GPS has no course, or below the speed set for the compass
	private final SensorEventListener mListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			mCompassValues = event.values;
			if (Globals.gInJNIBackgroundThread || mUseGPS == 0)
				return;
			gHaveCompassHeading = true;
			float heading = nativeLib.convertMagneticToTrueCourse(event.values[0]);
			int course = CorrectCourse((int) heading);
			// Only changed headings are passed on, and only while moving slowly enough
			if (course != tempCourseBearing && !(speedMetresPerSec > gsMaxSpeedForCompassMPS)) {
				tempCourseBearing = course;
				nativeLib.handleGPSCompassHeading(course);
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	// The bound LocationUpdatesService, whose updates the GPS off removes
	private final ServiceConnection mLocationUpdatesServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mLocationUpdatesService = ((LocationUpdatesService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mLocationUpdatesService = null;
		}
	};
	
	/**
	 * Created lazily by the first remote call that finds it null.
	 */
	private RemoteDB pathAwayDBRemotes = null;

   	long gMergeDateStamp = 0;
   	boolean mCopyAfterMerge = false; // Copy data after merge is complete
   	String mMergeReport = "";
   	
   	/**
   	 * Only 0 and 1 are used here. The value is non-zero only during iCopyDatabase's copy.
   	 */
    /**
     * A value of 1 means another backup phase follows the current one. It is reset to 0 when a
     * backup completes.
     */
   	int gBackupPhase = 0; // 0=not doing, 1=DBcopy
    boolean gIsManualBackup = false;

	boolean operatorModeButtonInitialized = false;

//*********************************************************************************
int progressErr = 0;
int gImportCurrentIndex= 0;
int gImportSuccessCount = 0;

	private boolean mMapLayerReady = false;  // true if map layer proportions available
	private boolean mDashLayerReady = false;  // true if dash proportions available
	boolean mDashboardIsHidden = false;  // true if dash is hidden

    private Bitmap           mVectorBitmap = null;
    private boolean          mMapDrawInProgress = false;
    private Thread           mMapThread   = null;
    private boolean          mVectorLayerReady = false;
    private Canvas           mVectorCanvas = null;
    private boolean          mVectorDrawInProgress = false;
    private Thread           mVectorThread   = null;
  
	private Bitmap mMapBitmap = null;
	private Paint mMapBitmapPaint = null;
	private Paint mVectorBitmapPaint = null;

    // Receives locations broadcast by the foreground location service
    private class LocationUpdatesReceiver extends BroadcastReceiver {
        /**
         * Runs once for each broadcast that reaches this receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // The key must match the extra name the sender uses exactly, or getParcelableExtra
            // returns null and every update is ignored.
            Location location = intent.getParcelableExtra("com.galnevel.PathAwayPro.locationupdatesforegroundservice.location");
            // An intent without this extra, or with a null location under it, is dropped silently:
            // nothing is logged and nothing is reported.
            if (location!=null) {
                Globals.LogD("PathAway", "locationUpdateService ("
                        + LocationUtils.getLocationText(location) + ") ");
                // The receiver is an inner, non-static class, so PathAwayPro.this is the activity
                // that created it, and each location goes to that instance.
                PathAwayPro.this.reportNewLocation(location);
            }
        }
    }
	
	@Override
	protected void onNewIntent(Intent intent)
	{
	    super.onNewIntent(intent);
	    // Figure out what to do based on the intent type
	    doNewIntent(intent);
	 }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		PathAwayApp globalVariable = (PathAwayApp) getApplicationContext();

		Intent startupIntent = getIntent();
		String intentAction  = startupIntent.getAction();
		String intentType    = startupIntent.getType();
		if(intentType != null)
		{
		    // This runs before mainActivity, nativeLib and the edition globals are assigned
		    // further down.
		    doNewIntent(startupIntent);
		}
		
		getWindow().setNavigationBarColor(Color.BLACK);
		
 		mainActivity = this;		
		gStopped = false;
		gPaused = false;
		inSubActivity = false;
		
		Globals.gBuildEdition = "free";
		Globals.featureWeather = true;

		// Start by setting the edition text in "Globals.mEdition"
		Globals.mEdition = getResources().getText(R.string.app_name).toString();
		
		// Also copy the edition to "Globals.mBaseEdition"
		Globals.mBaseEdition = Globals.mEdition;
		
	    Globals.edition = getEditionID(Globals.mEdition);

        setFullScreen();
        
        Globals.publicRootFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        // On Android 10 and later (except Crawfisher PRO) use the app's internal files directory
        if(!Globals.isCrawfisherPRO() &&
           Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        {
            Globals.documentsFolder = getFilesDir().getAbsolutePath();
            Globals.setMassDir(Globals.documentsFolder);
            Globals.gAppNeedsAllFilesAccess = false;
        }
        else
        {
            Globals.documentsFolder = Globals.publicRootFolder;
            Globals.setMassDir(Globals.documentsFolder + "/" + Globals.getStorageDir());
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            {
                Globals.gAppNeedsAllFilesAccess = true;
            }
        }
		
		totalMemory = Runtime.getRuntime().totalMemory();
		
		
		Globals.gManufacturer = Build.MANUFACTURER.toLowerCase();
		Globals.gDeviceModel  = Build.MODEL.toLowerCase();

		// Get the Desired map placement relative to the current platform
		calcDisplayCoords();
		
		// Twice the larger canvas side, capped at 4096. For example, on a 1080x2400 canvas, 4800
		// is capped to 4096.
		offScreenBitmapSize =  Math.max(canvasWidth, canvasHeight) * 2;
		final int MAXBITMAPSIZE = 4096;
		if (offScreenBitmapSize > MAXBITMAPSIZE)
		{
		    offScreenBitmapSize = MAXBITMAPSIZE;
		}
		
		// Offsets are negative whenever the bitmap is larger than the canvas, which centres it.
		// With 1080x2400 and 4096 they come to -1508 and -848.
		mapOffsetX = (canvasWidth  - offScreenBitmapSize) / 2;
		mapOffsetY = (canvasHeight - offScreenBitmapSize) / 2;
		
		int currentTime = (int)(iGetCurrentTime() / 1000);

		Globals.getFormattedDateTime(currentTime, false);

		iGetLocaleFormattedTime(currentTime);
		
		iGetLocaleFormattedDate(currentTime);
		
		globalVariable.setMainActivity(this);
		nativeLib = Globals.getNativeLib();
		
		Globals.DEBUG = false;
		if(Globals.DEBUG)
		{
		    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled( false );
		}
		
		Globals.regtype = nativeLib.getRegistrationType();
		// Registration key entry is required only when the native registration type starts with
		// "regkey".
		Globals.REGKEYREQUIRED = Globals.regtype.startsWith("regkey");

		nativeLib.setWindowCoords(canvasWidth, canvasHeight, gScreenDPI); 
		nativeLib.setPhysicalScreenCoords(canvasWidth, canvasHeight, getScreenPivotY(0));
		nativeLib.initJNIMethods(mainActivity);
		nativeLib.initJNIDBMethods(mainActivity);
		nativeLib.initJNIDBMethods3(mainActivity);
		nativeLib.initJNIDBMethods2(mainActivity);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences appStartPrefs = getSharedPreferences("Prefs_World", 0);
		SharedPreferences.Editor editor = appStartPrefs.edit();
		int appStartedNumber = appStartPrefs.getInt("appStartedNumber", 0);
		if(Globals.mEdition.startsWith("Crawfisher"))
		{
			Globals.gSwitchedOverMasterBackup = prefs.getBoolean("switchedmasterbackup", false);
		    // Disable Interactive Help
		    Globals.gHasInteractiveHelp = false;
		    Globals.gHasCalibrateMaps = false;
		    
		    
		    if(Globals.isCrawfisherPRO())
		    {
			    Globals.USB_USEDEVICEIFSAMEMERGEDATE = prefs.getBoolean("USB_USEDEVICEIFSAMEMERGEDATE", true);
			    Globals.mRememberPasswordOnLogin = false;
			    mShowTrialDialog = false;
			    mShowRegistrationDialog = true;
			    
			    Globals.whachamacallit = "Tablet";
			    mShowUpgradeAdDialog = false;
			    // Crawfisher PRO skips the privacy dialog and marks it as already shown.
			    mShowPrivacyDialog = false;
			    mHaveShownPrivacy = true;
		    }
		    else
		    {
			    mShowAccountLoginDialog = true;
		    }
		}
		else if (Globals.mEdition.equals("FindParkedCar")
				 || Globals.mEdition.equals("WeatherMaps")
				 || Globals.mEdition.equals("PhotoTraveler"))
		{
            mShowTrialDialog = false;
			mShowUpgradeAdDialog = false;

			// Disable Interactive Help
			Globals.gHasInteractiveHelp = false;
			Globals.gHasCalibrateMaps = false;
			Globals.gHasRouteDesigner = false;
		}
		else
		{
		    mShowAccountLoginDialog = true;

	        // Show "AppSetup" Page only for Android 10 or later
        	if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        	{
                mShowAppSetupDialog = true;
        	}
		}
		// Count this app start
		editor.putInt("appStartedNumber", appStartedNumber+1);
		editor.commit();
		
		
		if(prefs != null)
		{
			int skipLoadingPrefs = appStartPrefs.getInt("skipLoadingPrefs", 0);
			if(skipLoadingPrefs != 0)
				nativeLib.skipLoadingPrefs(1);
			else
			{
				Globals.lastShutdown = prefs.getBoolean("lastshutdown", true);
				// The warning appears only when prefs are being loaded normally. A nonzero
				// skipLoadingPrefs bypasses both the prefs and the dialog.
				if(appStartedNumber > 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("*** WARNING ***");
					builder.setMessage("The App failed to start last time.\n" +
				  	       "If you have trouble starting the App, you can try resetting your App Settings. Your Data will be retained.\n" +
				  	       "If you continue to have problems, try reinstalling the App (Make sure you \"Keep App Data\").\n" +
				  	       "If you still can't get the App to start, please contact support@helpdesk.example");
					builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							  inSubActivity = false;
							  dialog.dismiss();
							  // Jump to common code
							  continueStartup(startupIntent);
						   }
					});
					
					builder.setNeutralButton("Reset Settings", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							  inSubActivity = false;
							  nativeLib.skipLoadingPrefs(1);
							  dialog.dismiss();
							  // Jump to common code
							  continueStartup(startupIntent);
						   }
				    });

					builder.setCancelable(false);
					builder.create().show();
					// Returning here defers continueStartup to the dialog buttons.
					// setCancelable(false) leaves those buttons as the only way out, so each path
					// calls continueStartup exactly once.
					return;
				}
			}
		}

		// Jump to common code
		continueStartup(startupIntent);
	}
	
    
	/**
	 * Restores edition, login, storage and promo state from preferences, then sets up billing and
	 * sensors, and finally either requests storage permissions or finishes startup.
	 */
	void continueStartup(final Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();
		boolean freshInstall = true;
		PathAwayApp app = (PathAwayApp) getApplicationContext();
        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

	    Globals.readWebMapsUri(this);

		String mUID = iGetUID();
		nativeLib.setUID(mUID);
		// If there are no preferences, this whole block is skipped, including creation of mView.
		if(localSharedPreferences != null) {
            int loadedVersion;
            String edition;
            int version;
			int currentVersion = getCurrentAppVersion();
			boolean showAds;
			boolean versionUpdated = false; // set when the stored version and intro prompts need to be saved
			
			// A stored version of 0 means the key was never written, so it marks a fresh install.
			// Both loadedVersion and version keep this value for the comparisons below.
			loadedVersion = version = localSharedPreferences.getInt("version", 0);
            if(loadedVersion != 0)
                freshInstall = false;
			if(!mTestingInAppPurchase) {
				edition = localSharedPreferences.getString("edition", Globals.mEdition);
				int tmpEdition = getEditionID(edition);
				// For edition id 17 the stored edition and its ads flag are adopted, unless
				// isCrawfisherPRO(). With ads off, an unregistered native lib is registered.
				if(tmpEdition == 17) {
					if(!Globals.isCrawfisherPRO()) {
						showAds = localSharedPreferences.getBoolean("showAds", true);
						Globals.mEdition = edition;
						setToEdition(Globals.mEdition, showAds);
						if (!showAds && !nativeLib.isRegistered())
							nativeLib.register(null, true);
					}
				} else if(tmpEdition == 5 || tmpEdition == 20 || tmpEdition == 25 || tmpEdition == 35) {
					// A stored paid edition is only adopted when its id is higher than the current
					// one, so the edition is never lowered here.
					if(tmpEdition > Globals.edition) {
						Globals.mEdition = edition;
						setToEdition(Globals.mEdition, false);
						if (!nativeLib.isRegistered())
							nativeLib.register(null, true);
					}
				}
			}
			Globals.edition = getEditionID(Globals.mEdition);

			mView = new PathAwayView(this);
            // Loading state 2 reads preferences and shows the splash. State 0 rebuilds the layout
            // and opens the database only when the app holds none. Any other state does neither.
            if(Globals.getAppLoading() == 2) {
                nativeLib.initStartupGlobals();

                Globals.gFenronorEnabled = false;

                if(!Globals.mEdition.equals("FindParkedCar")) {
                    Globals.gFenronorFeatures = false;
                    Globals.gFenronorOptInPrompt = false;
                    if(!Globals.mEdition.equals("Crawfisher")) {
						if(loadedVersion < currentVersion) {
							mShowPrivacyDialog = true;
							versionUpdated = true;
						}
					}
                }
				// Privacy is shown each launch until it has been accepted.
				if(mShowPrivacyDialog)
					mShowPrivacyDialog = !localSharedPreferences.getBoolean("acceptedprivacy", false);        // Show privacy each time unless the user opts-out permanently.

                if(loadedVersion < currentVersion && Globals.gFenronorFeatures && !Globals.gFenronorEnabled) {
                    Globals.gFenronorOptInPrompt = true;
                    Globals.gFenronorEnabled = true;
                }
				int bkColor = 0;
				if(Globals.isCrawfisher()) {
					bkColor = Globals.isCrawfisherPRO() ? 0xFF00BCD4 : 0xFF1E99E9;
				}
                if(!Globals.isCrawfisherPRO()) {
                    if(loadedVersion < currentVersion) {
                        mShowUpgradeAdDialog = true;
                        versionUpdated = true;
                    } else {
                        mShowUpgradeAdDialog = localSharedPreferences.getBoolean("showUpgradeAppScreen", true);
						if(Globals.gFenronorFeatures)
							Globals.gFenronorOptInPrompt = localSharedPreferences.getBoolean("showFenronorOptInPrompt", true);
                    }
                }
				if(!Globals.isCrawfisher()) {
					if(mShowUpgradeAdDialog)
						mHaveShownPrivacy = false;
					else
						mHaveShownPrivacy = true;

					// The default is the negation of the field, so while mShowAppSetupDialog is
					// still false and the key is absent, it stays false.
					mShowAppSetupDialog = !localSharedPreferences.getBoolean("appSetupState", !mShowAppSetupDialog);

					// Upgrades from any stored version below 700000 always get the setup dialog. A
					// fresh install (version 0) never gets it here, though the public-folder check
					// below can still turn it on.
					if(version != 0 && version < 700000) {
						mShowAppSetupDialog = true;
					} else if(freshInstall) {
						mShowAppSetupDialog = false;
					}
					// "private" maps to the app's internal files dir and clears the document tree
					// URI. Any other value is used as the path, with its saved URI if present. An
					// absent key leaves the mass dir unchanged.
					String storageFolder = localSharedPreferences.getString("storageFolder", null);
					String lastPrivateDir = getFilesDir().getAbsolutePath();
					Globals.gAppNeedsAllFilesAccess = false;
					if (storageFolder != null) {
						if (!storageFolder.equals("private")) {
							Globals.setMassDir(storageFolder);
							String documentsUriString = localSharedPreferences.getString("storageFolderUri", null);
							if (documentsUriString != null) {
								Globals.documentsUri = Uri.parse(documentsUriString);
							}
						} else {
							Globals.setMassDir(lastPrivateDir);
							Globals.documentsUri = null;
						}
					}
					// On Android 10+, a data folder under the public root forces the setup dialog.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						if(Globals.getMassDirNBS().startsWith(Globals.publicRootFolder)) {
							mShowAppSetupDialog = true;
						}
					}
				}
				setContentView(R.layout.splash);
				RelativeLayout splashLayout = (RelativeLayout)findViewById(R.id.splashbackground);
				splashLayout.setBackgroundColor(bkColor);

                if(Globals.isCrawfisher()) {
                    if(Globals.isCrawfisherLE()) {
                        Globals.mLoginReason = "Welcome to Crawfisher!\nPlease Login or create an account";
                        Globals.mLoginReasonDetail = "This App requires an Account to operate and protect your data.";
                    }
                } else {
                    Globals.mLoginReason = "Welcome to PathAway!\nPlease Login or create a PathAway account";
                    Globals.mLoginReasonDetail = "We recommend that you create a PathAway account in order to enhance your experience using PathAway. Some features such as Location Sharing require an account. Your email is not shared with anyone. If you signup to our Newsletter, we may send you information about features and issues with regard to our App. If you prefer not to sign in, simply press 'Skip' and most features will still function without an account";
                }

                Globals.mRememberPasswordOnLogin = localSharedPreferences.getBoolean("rememberPasswordOnLogin", Globals.mRememberPasswordOnLogin);
                Globals.mLoginUserID = localSharedPreferences.getString("loginUserID", "");
                Globals.mLoginUserName = localSharedPreferences.getString("loginUserName", "");
                // The stored password, hash and login state are restored only when remembering is
                // on, in debug builds, or for the two listed test accounts. Otherwise mLoginState
                // keeps its prior value.
                if(Globals.mRememberPasswordOnLogin || Globals.DEBUG || Globals.mLoginUserName.equals("tester.one@mail.example") || Globals.mLoginUserName.equals("tester.two@mail.example")) {
                    Globals.mLoginPassword = localSharedPreferences.getString("loginPassword", "");
                    Globals.mLoginSha1 = localSharedPreferences.getString("loginSha1", "");
                    Globals.mLoginState = localSharedPreferences.getInt("loginState", -1);
                }
                Globals.mLoginPrefs = localSharedPreferences.getInt("loginPrefs", Globals.mLoginPrefs);
				Globals.mLoginType = localSharedPreferences.getString("loginType", Globals.mLoginType);
				if(Globals.featureWeather) {
					Globals.mWeatherServiceID = localSharedPreferences.getString("weatherServiceID", "PW");
					// Saved weather subscription fields are restored only for a non-PW service or
					// when loginState is 0.
					if(!Globals.mWeatherServiceID.equals("PW") || Globals.mLoginState == 0) {
						Globals.mWeatherSubID = localSharedPreferences.getString("weatherSubID", "");
						Globals.mWeatherStartDate = localSharedPreferences.getString("weatherStartDate","");
						Globals.mWeatherExpiryDate = localSharedPreferences.getString("weatherExpiryDate","");
					}
					Globals.mPWWEAPREMONPrice = localSharedPreferences.getString("PWWEAPREMONPrice", Globals.mPWWEAPREMONPrice);
					Globals.mPWWEAPREANNPrice = localSharedPreferences.getString("PWWEAPREANNPrice", Globals.mPWWEAPREANNPrice);
					nativeLib.setWeatherSubscription(Globals.mWeatherSubID);
				}

				if (!Globals.DEBUG) {
					Globals.g2dayTimesShown = localSharedPreferences.getInt("2dayTimesShown", Globals.g2dayTimesShown);
					Globals.g13dayTimesShown = localSharedPreferences.getInt("13dayTimesShown", Globals.g13dayTimesShown);
					Globals.g15dayTimesShown = localSharedPreferences.getInt("15dayTimesShown", Globals.g15dayTimesShown);
					Globals.gPromoAllTimesShown = localSharedPreferences.getInt("PromoAllTimesShown", Globals.gPromoAllTimesShown);
					Globals.gEarlyPromoRate = localSharedPreferences.getInt("EarlyPromoRate", Globals.gEarlyPromoRate);
					Globals.gAllPromoRate = localSharedPreferences.getInt("AllPromoRate", Globals.gAllPromoRate);
				}
                Globals.gToolbarOptions = localSharedPreferences.getInt("toolbarOptions", nativeLib.getToolbarOptions());
                nativeLib.setToolbarOptions(Globals.gToolbarOptions, false);
				SharedPreferences.Editor editor = localSharedPreferences.edit();
				// The intro prompt flags and the new version are written only after a version
				// change, so these prompts reset once per upgrade. commit() writes synchronously
				// before login state is checked below.
				if(versionUpdated) {
					if(!Globals.isCrawfisherPRO())
						editor.putBoolean("showTrialScreen", mShowTrialDialog);
					editor.putBoolean("showUpgradeAppScreen", mShowUpgradeAdDialog);
					editor.putBoolean("showWeatherTrialPrompt", true);
                    editor.putInt("version", currentVersion);
				}
                // Written as false on every startup that reaches here.
                editor.putBoolean("lastshutdown", false);
				editor.commit();
				if(Globals.mLoginState == 0 && !Globals.isCrawfisherPRO()) {
					mShowAccountLoginDialog = !localSharedPreferences.getBoolean("autosignin", false);
				}
            } else if(Globals.getAppLoading() == 0) {
                InitializeLayout();
                InitializeUI();
                nativeLib.reinitViewScreens();
                pathAwayDB = app.getPathAwayDB();
                if(pathAwayDB == null) {
                    startPathAwayDB();
                }
            }
            initExternalFolders();
        }
		

		if(Globals.mEdition.equals("FindParkedCar"))
			Globals.showAds = true;
		else if(Globals.mEdition.equals("WeatherMaps"))
			Globals.showAds = true;
		else if(Globals.mEdition.equals("PhotoTraveler"))
			Globals.showAds = true;
		else if(Globals.mEdition.equals("PathAwayFree")) {
			Globals.showAds = true;
			Globals.mEdition = "PathAwayLE";
			nativeLib.setUnRegistered();
		}

		// The edition id is recomputed after the remapping above, so the native lib gets the final
		// edition.
		Globals.edition = getEditionID(Globals.mEdition);
		nativeLib.setEdition(Globals.edition, false, false);
		if(!Globals.showAds) {
			if(Globals.regtype.equals("market")) {
			}
		}

		// Market builds with ads are set unregistered. Otherwise a key for the current edition is
		// created.
		if(Globals.regtype.equals("market")) {
			if(Globals.showAds) {
				nativeLib.setUnRegistered();
			} else {
				nativeLib.createEditionKey(Globals.edition);
			}
			try {
				Globals.billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
				Globals.billingClientStateListener = new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						// Both SKU queries start only after a successful connection. A disconnect
						// triggers no retry here.
						if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
							querySubscriptionSkuList(); // async
							queryInAppSkuList();
						}
					}
					@Override
					public void onBillingServiceDisconnected() {
					}
				};
				Globals.billingClient.startConnection(Globals.billingClientStateListener);
			} catch (Exception e) {
				Globals.LogException("PathAway","Play Store Billing failed", e);
			}
		}
		
		// Volume keys adjust the alarm stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_ALARM);

        nativeLib.setActiveActivity(mainActivity);
        useNMEA = nativeLib.GPSUseNMEA() != 0;
        mUseGPS = 0;

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if(Globals.DEBUG) {
			if (action != null && intent != null) {
				if (action.compareTo(Intent.ACTION_VIEW) == 0) {
					String scheme = intent.getScheme();
					ContentResolver resolver = getContentResolver();
					if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
						Uri uri = intent.getData();
					} else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
						Uri uri = intent.getData();
						String name = uri.getLastPathSegment();
					} else if (scheme.compareTo("http") == 0) {
					} else if (scheme.compareTo("ftp") == 0) {
					}
				}
			}
		}
		// On Android 13+ without an all-files need, only the media permissions are requested. The
		// early return skips the skipLoadingPrefs reset at the end of this method.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Globals.gAppNeedsAllFilesAccess) {
			ActivityCompat.requestPermissions(this, permissions(), 1);
			return;
		} else if(Build.VERSION.SDK_INT >= 23 && !checkAllFilesPermission()) {
			// On Android 11+ without all-files access, the blocking prompt appears only when the
			// chosen storage needs it. Otherwise startup continues.
			if(Build.VERSION.SDK_INT >= 30) {
				if(Globals.gAppNeedsAllFilesAccess) {
					askAllFilesPermission();
				} else {
					finishStartup();
				}
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// Show an explanation to the user *asynchronously* -- don't block
					// this thread waiting for the user's response! After the user
					// sees the explanation, try again to request the permission.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					String msg = "Your maps and data on your " + Globals.whachamacallit + " storage. Please enable Write permission.";
					builder.setTitle("PathAway");
					builder.setMessage(msg);
					builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							inSubActivity = false;
							dialog.dismiss();
							// The rationale path and the direct request use the same request code
							// 12936.
							if (Build.VERSION.SDK_INT >= 23)
								ActivityCompat.requestPermissions(PathAwayPro.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12936);
						}
					});
					builder.setCancelable(true);
					inSubActivity = true;
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// No explanation need; we can request the permission.
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							12936);
				}
			}
		} else {
			finishStartup();
		}
		// The skipLoadingPrefs flag is cleared on every path except the Android 13+ early return
		// above.
		SharedPreferences skipLoadingPrefs = getSharedPreferences("Prefs_World", 0);
		SharedPreferences.Editor editor = skipLoadingPrefs.edit();
		editor.putInt("skipLoadingPrefs", 0);
		editor.commit();
	}

	/**
	 * Android 13+ returns one of the two media sets depending on isCrawfisher(). Older versions
	 * return the legacy read/write pair.
	 */
	public static String[] permissions() {
		String[] p;
		if (Build.VERSION.SDK_INT >= 33) {
			if (Globals.isCrawfisher())
				p = storge_permissions_33;
			else
				p = storge_permissions_cf33;
		} else
			p = storge_permissions;
		return p;
	}

 	/**
 	 * On Android 11+ only all-files-manager status counts. Below that, both read and write storage
 	 * permissions must be granted.
 	 */
 	private boolean checkAllFilesPermission() {
    	if(Build.VERSION.SDK_INT >= 30) {
    		// API 30 or later
    		boolean  allAccess = Environment.isExternalStorageManager();
    		return allAccess;
    	} else {
    		int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    		int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    		return result1 == PackageManager.PERMISSION_GRANTED
    				&& result2 == PackageManager.PERMISSION_GRANTED;
    	}
    }

	void queryInAppSkuList() {
		List<String> skuList = new ArrayList<> ();
		if(Globals.isCrawfisher()) {
			// No in-app SKUs are queried for these editions. The state bits are set directly and
			// purchases are never queried from this path.
			mQueryPurchasesState |= 0x111;
			return;
		} else {
			skuList.add("freetopro");
			skuList.add("freetoexp");
			skuList.add("freetole");
			skuList.add("letopro");
			skuList.add("letoexp");
			skuList.add("exptopro");
		}
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		Globals.billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {
						// Process the result.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
						else
							return;
						// IN_APP
						if(Globals.mSkuDetailsList == null) {
							Globals.mSkuDetailsList = skuDetailsList;
						} else {
							Globals.mSkuDetailsList.addAll(skuDetailsList);
						}
						// Bit 1 marks in-app SKU details as received. The subscription query sets
						// bit 2.
						mQueryPurchasesState |= 1;
						queryPurchases();
					}
				});
	}

	void querySubscriptionSkuList() {
		List<String> skuList = new ArrayList<> ();
		if(Globals.isCrawfisher()) {
			skuList.add("crlemonthly");
			skuList.add("crleannual");
		} else {
			skuList.add("lemonthly");
			skuList.add("leannual");
			skuList.add("expmonthly");
			skuList.add("expannual");
			skuList.add("promonthly");
			skuList.add("proannual");
		}
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
		Globals.billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {
						// Process the result.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) ;
						else
							return;
						// SUBS
						if(Globals.mSkuDetailsList == null) {
							Globals.mSkuDetailsList = skuDetailsList;
						} else {
							Globals.mSkuDetailsList.addAll(skuDetailsList);
						}
						mQueryPurchasesState |= 2;
						querySubscriptions();
					}
				});
	}
    void dismissAskAllFilesPermission() {
        if(askFilePermissionsBox != null) {
            askFilePermissionsBox.dismiss();
        }
        askFilePermissionsBox = null;
    }

    /**
     * The dialog cannot be cancelled, so the user either opens Settings or exits the process after
     * the shutdown state is saved.
     */
    private void askAllFilesPermission() {
        needToConfirmAllFilesAccess = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("*** Access to Files and Media ***");
        builder.setMessage("This app requires permission to access all files and media in order for the App to import and export data, share data with others, and retain your data between installs.\nPlease go to \"Settings\" and turn on \"All Files Access\" for this App.");
        builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                inSubActivity = false;
                dialog.dismiss();
                launchAllFilesPermissionSettings();
            }
        });
        builder.setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                inSubActivity = false;
                dialog.dismiss();
                saveLastShutdownState();
                System.exit(-1);
            }
        });
        builder.setCancelable(false);
        inSubActivity = true;
        askFilePermissionsBox = builder.create();
        askFilePermissionsBox.show();
    }

    /**
     * If the per-app settings screen cannot be started, this falls back to the general all-files
     * screen without a package. Both use request code 61.
     */
    void launchAllFilesPermissionSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
            startActivityForResult(intent, 61);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, 61);
        }
    }

	/**
	 * The canvas takes the default display's size. Density, dpi and screen size are then taken
	 * from resource metrics, which overwrite the density set first.
	 */
	private void calcDisplayCoords()
	{
		final DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Globals.gScreenDensity = dm.density;

        canvasWidth = dm.widthPixels;
        canvasHeight = dm.heightPixels;

        canvasLeft = 0;
        canvasTop = 0;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Globals.gScreenDensity = displayMetrics.density;
        gScreenDPI = displayMetrics.densityDpi;
		Globals.screenWd = displayMetrics.widthPixels;
		Globals.screenHt = displayMetrics.heightPixels;
		int maxres = (Globals.screenWd > Globals.screenHt ? Globals.screenWd : Globals.screenHt);
		// Physical size is the longer pixel side over the dpi, scaled by 100. For example, 1920 px
		// at 480 dpi gives 1920*100/480 = 400. Integer division truncates, so 1000 px at 320 dpi
		// gives 312.
		Globals.windowPhysicalSize = (maxres * 100) / gScreenDPI;

		// Font scale is dpi over 94. For example, 480 dpi gives about 5.11 and 160 dpi gives about
		// 1.70.
		Globals.gFontMulFactor = gScreenDPI / 94f;
	}
		
	/**
	 * This is ignored while a file import is running and in the Crawfisher PRO edition. Each
	 * accepted intent replaces the pending queue and resets the index to 0. An intent without a
	 * MIME type queues nothing.
	 */
	void doNewIntent(Intent intent)
	{
	    if (!gImportingAFile && !Globals.isCrawfisherPRO()) {
	        try {
	            String action = intent.getAction();
	            String type = intent.getType();
	            
		        gInputFileArray = null;
	            gInputFileCurrentIndex = 0;
	            
	            ContentResolver cr = getContentResolver();
	            if (type != null) {
	                if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
	                    ArrayList<Uri> parcelableUris =
	                            null;
	                    parcelableUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	                    if (parcelableUris != null) {
	                        gInputFileArray = new ArrayList<>();
	                        for (int i = 0; i < parcelableUris.size(); ++i) {
	                            Uri inputUri = parcelableUris.get(i);
	                            String mime = cr.getType(inputUri);
	                            gInputFileArray.add(inputUri);
	                        }
	                    }
	                } else if (Intent.ACTION_SEND.equals(action)) {
	                    Bundle extras = intent.getExtras();
	                    // If the intent has no extras bundle this throws, and the catch below
	                    // leaves the queue null.
	                    Uri inputUri = (Uri)extras.get(Intent.EXTRA_STREAM);
	                    if (inputUri != null) {
	                        gInputFileArray = new ArrayList<>();
	                        String mime = cr.getType(inputUri);
	                        gInputFileArray.add(inputUri);
	                    }
	                } else if (Intent.ACTION_VIEW.equals(action) ||
	                        Intent.ACTION_EDIT.equals(action) ) {
	                    Bundle bundle = intent.getExtras();
	                    Uri inputUri = intent.getData();
	                    if (inputUri != null) {
	                        gInputFileArray = new ArrayList<>();
	                        String mime = cr.getType(inputUri);
	                        gInputFileArray.add(inputUri);
	                    }
	                }
	            }
	            
	            // The view is redrawn only when at least one URI was queued and a view exists.
	            if (gInputFileArray != null && mView != null) 
		            mView.pwInvalidate();
	            
	        } catch(Exception ex) {
	            gInputFileArray = null;
	        }
	    }
	}
		
	private void initExternalFolders() {
        int sdk = 3;
		File dir;

		dir = Environment.getExternalStorageDirectory();
		Environment.getDownloadCacheDirectory();
		String picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		String extStoragePath = dir.getAbsolutePath();
		try {
			sdk = Build.VERSION.SDK_INT;
			Integer sdkVersion = Integer.valueOf(sdk);
		} catch (Exception e) {
			sdk = 3;
		}

		if (sdk >= 19) {
			Globals.gRestrictedExtSDCard = true;
			try {
                // From API 19 one app folder is returned per storage volume. Unavailable volumes
                // come back as null entries, and scanning stops at the first one.
                Globals.extFolders = getExternalFilesDirs(null);
				if (Globals.extFolders != null) {
					for(File file : Globals.extFolders) {
					    if (file == null)
					        break;
                        String folderPath = file.getAbsolutePath();
                    }
				}
                File[] extCacheFolders = getExternalCacheDirs();
				if (extCacheFolders != null) {
					for(File file : extCacheFolders) {
                        if (file != null) {
                            String cachePath = file.getAbsolutePath();
                        }
                    }
				}
			} catch(Exception e) {
				Globals.LogException("PathAway", "Failed initExternalFolders: ", e);
			}
		}

		// Internal Storage
        Environment.getDataDirectory();
		// File Path to internal files folder
        dir = getFilesDir();
		// This ensures the internal files folder exists before its name and path are read.
		dir.mkdirs();

		// Cache File Path
        Globals.cacheFileFolder = getCacheDir().getAbsolutePath();
					
		String dirName = dir.getName();
		String dirPath = dir.getPath();
	}

    public void flashLicenseFound() {
        // The Thread serves only as a Runnable. runOnUiThread executes run() on the UI thread, and
        // no new thread is started.
        Thread thr = new Thread() {
            @Override
            public void run() {
                PathAwayApp appState = (PathAwayApp)getApplicationContext();
                if (Globals.edition == 17) {
                    if (Globals.mLoginState != 0 && Config.gUsbLicenseGranted != 0) {
                        nativeLib.setLicenseInfo(Config.gCompanyID, Config.gCompanyName, Config.gLicenseExpiryDate, Config.gLicenseCount, Config.gRandKey);
                        if (nativeLib.isRegistered()) {
                        } else {
                            // When the license still fails to register, any fatal box is dismissed
                            // and the handler is sent arg1 3 with a null obj.
                            dismissFatalMessageBox();
                            Message msg = new Message();
                            String textTochange = null;
                            msg.obj = textTochange;
                            msg.arg1 = 3;
                            handler.sendMessage(msg);
                       }
                    }
                }
            }
        };
        runOnUiThread(thr);
    }


    public void licenseNotFound() {
        int fatalError = -1;
        String fatalErrorMessage;

        fatalErrorMessage = "Either A flash drive installed containing a valid License or a successful account login is required. Please insert the correct flash drive to continue.";

        // Error code -1 is used, with the sign-in and sign-up button shown.
        showFatalMessage(fatalErrorMessage, fatalError, true); // true -> Show the Sign in Sign up button
    }

    public void mustSigninMessage() {
        int fatalError = -1;
        String fatalErrorMessage;

        fatalErrorMessage = "This App requires a valid " + Globals.mEdition + " account. Please sign-in or create a new account to continue.";

        showFatalMessage(fatalErrorMessage, fatalError, true); // true -> Show the Sign in Sign up button
    }


    public void flashLicenseNotFound() {
        if (Globals.edition == 17) {
            // Edition 17 with operator mode 3 or higher requests the login dialog instead of a
            // fatal message. In every case startup then continues.
            if (nativeLib.getMaxOperatorMode() >= 3) {
                mShowAccountLoginDialog = true;
                mShowRegistrationDialog = false;
            } else {
                licenseNotFound();
            }
        }
        finishStartup2();
    }

    public void usbLicenseGranted() {
        if (Globals.edition == 17) {
            PathAwayApp appState = (PathAwayApp)getApplicationContext();
            // In loading state 2 startup simply continues. Otherwise any open account-login screen
            // is backed out of and the license is checked again.
            if (Globals.getAppLoading() == 2) {
                finishStartup2();
            } else {
                if (Globals.accountLoginActivity != null) {
                    Globals.accountLoginActivity.onBackPressed();
                }
                flashLicenseFound();
            }
        }
    }

	   private String getVersionCode(String strPackage)
	    {
	    	try
	    	{
	    		return String.valueOf(this.getPackageManager().getPackageInfo(strPackage, 0).versionCode);
	    	}
	    	catch (PackageManager.NameNotFoundException e)
	    	{
	    		Globals.LogD("PathAway", "getVersionCode: Package not found. could not get version code.");  		
	    	}
	    	// An empty string means the package is not installed. A found package always yields
	    	// its numeric version code.
	    	return "";
	    }

	long getCurrentDeviceDatabaseMergeDate() {
        // When the database is open its value wins, even if it is 0. Only a nonzero database value
        // is mirrored back into "dbMergeDate".
        long val = PreferenceManager.getDefaultSharedPreferences(this).getLong("dbMergeDate", 0);

        if (pathAwayDB != null) {
            val = pathAwayDB.getMergeDBVersion();
            if (val != 0)
                setCurrentDeviceDatabaseMergeDatePrefs(val);
        }

        return val;
    }

	 void setCurrentDeviceDatabaseMergeDatePrefs(long val) {
	 	try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("dbMergeDate", val);
            boolean ok = editor.commit();
        } catch(Exception e) {}
	  }

	 void setCurrentDeviceDatabaseMergeDate(long val) {
	      try {
			 if (pathAwayDB != null)
	      		pathAwayDB.setMergeDBVersion(val);
			 // Preferences are written even when no database is open. All failures are silently
			 // ignored.
			 setCurrentDeviceDatabaseMergeDatePrefs(val);
		 } catch(Exception e) {}
	 }

	public void setSearchParkedCarUpdate(final int state, final double latitude, final double longitude, final float accuracy, final long duration) {
		// Native updates are posted to the UI thread, so nativeLib is called there and not on the
		// caller's thread.
		Thread thr = new Thread() {
	        @Override
	        public void run() {
	        	nativeLib.setSearchParkedCarUpdate(state, latitude, longitude, accuracy, duration);
	        }
		};
		runOnUiThread(thr);		
	}
	
	public void notifyActivityStateChange(final String activityStr, final boolean isEnterState, final long timeInState, final long durationInState){
		Thread thr = new Thread() {
	        @Override
	        public void run() {
	        	nativeLib.notifyActivityStateChange(activityStr, isEnterState, timeInState, durationInState);
	        }
		};
		runOnUiThread(thr);
	}
	
	/**
	 * The flag is set only on the paths that call finishStartup3 directly. With no USB license
	 * granted it stays false, so a later call repeats the USB setup, while flashLicenseNotFound
	 * still finishes startup through finishStartup2.
	 */
	public void finishStartup() {
		if (mCalledFinishStartup)
		    return;

		if (Globals.isCrawfisherPRO() ) {			
            String operatorName;

            operatorName = nativeLib.getOperatorName();
            if (operatorName == null || operatorName.length() <= 0) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                operatorName = settings.getString("operatorName", "");
            }
			// initUsb returning 0 counts as success. Any other value leaves gUSBSupport unset and
			// only shows a message.
			if (initUsb() == 0) {
                Globals.gUSBSupport = new USBSupport(getApplicationContext(), getPackageName(), operatorName);
			} else {
				iMessageBoxOK("PathAway", "Failed Initializing USB Library.");
			}
			if (Config.gUsbLicenseGranted > 0) {
			    mCalledFinishStartup = true;
				finishStartup3();
			} else {
                flashLicenseNotFound();
			}
        } else {
            mCalledFinishStartup = true;
			finishStartup3(); 
		}
	}

	public void finishStartup2() {
        Thread thr = new Thread() {
            @Override
            public void run() {
                finishStartup3();
            }
        };
        runOnUiThread(thr);
	}
	
	public void finishStartup3() {

        PathAwayApp appState = (PathAwayApp) getApplicationContext();

        if (Globals.isCrawfisherPRO()) {
            nativeLib.setLicenseInfo(Config.gCompanyID, Config.gCompanyName, Config.gLicenseExpiryDate, Config.gLicenseCount, Config.gRandKey);
        }
        // This makes at most two attempts. If the first fails because mView is null, a view is
        // created and the listener is set on the retry. A second failure is only logged.
        for (int i = 0; i < 2; i++) {
            try {
                mView.setOnTouchListener(this);
                break;
            } catch (Exception e) {
                Globals.LogException("PathAway",
                        "Failed setOnTouchListener mView =" + (mView == null ? "mView is null." : "OK."), e);
                if (mView == null)
                    mView = new PathAwayView(this);
            }
        }
        // The wake lock is created here but not acquired. It stays null when there is no
        // PowerManager or creation throws.
        cpuWakeLock = null;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            try {
                cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PathAway:Background Tracking");
            } catch (Exception e) {
                Globals.LogException("PathAway", "PARTIAL_WAKE_LOCK Exception", e);
            }
        }

        if (Globals.isCrawfisherPRO()) {
            appState.getBatteryState();
        }

        int ver = getCurrentAppVersion();

        Globals.Log("PathAway", "Edition: " + Globals.mEdition +
                ", build: " + (Globals.DEBUG ? "Debug" : "Release") +
                ", Version:" + ver + ", RegType: " + Globals.regtype);

        Globals.Log("PathAway", "Android Version: " + android.os.Build.VERSION.RELEASE + " SDK_INT: " + android.os.Build.VERSION.SDK_INT);
        Globals.Log("PathAway", "Manufacturer: " + Globals.gManufacturer + ",  Model: " + Globals.gDeviceModel);

        Globals.Log("PathAway", "widthPixels: " + canvasWidth + ", heightPixels: " + canvasHeight + ", gScreenDPI:" + gScreenDPI);
        Globals.Log("PathAway", "windowPhysicalSize : " + Globals.windowPhysicalSize + ", ScreenDensity: " + Globals.gScreenDensity + ", FontMulFactor:" + Globals.gFontMulFactor);
	
		mHandler.post(mUpdateTimeTask);	
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1 : {
 			    finishStartup();
			    break;
			}
			case 12940 : {
				// An empty grantResults, as from a cancelled request, is treated the same as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    checkBackgroundLocationPermissions();
				} else {
                    iMessageBoxOK("PathAway", "Cannot show your location without permission. Please turn on in Launcher Settings-Apps-"+Globals.mBaseEdition+"-Permissions");
                }
				break;
			}
			case 12936 : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    finishStartup();
				} else {
					// A storage denial is fatal and, unlike the license messages, shows no sign-in
					// button.
					showFatalMessage("PathAway cannot run without Write to Storage permission. Please turn on in Launcher Settings-Apps-"+Globals.mBaseEdition+"-Permissions", -1, false);
                }
				break;
			}
            case 12944 : {
                // the SMS iSendSMS held back until the user allowed sending
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    iSendSMSWithPermission(mSMSphoneNumber, mSMSmessage, mSMSdeliveryReport);
                break;
            }
            case 12942 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    askBatteryWhitelist();		// background tracking also needs battery optimisation off
                } else {
                    // The denied branch clears the stay-on flag with value 4 (bit 2) and records
                    // that background location was already requested. Location use is turned on
                    // below whatever the answer.
                    int stayOnFlags0 = nativeLib.getPrefsGeneralStayOn();
                    Globals.requestedBackgroundLocationPermission = true;

                    nativeLib.setPrefsStayOn(
                            stayOnFlags0 &(~ 4)           // clear bit 4 of the stay-on flags
                    );
                }
    	 	    iUseGPS(1);
                break;
            }
		}
	}

	private void askBatteryWhitelist() {
	    // Any failure while building or showing the dialog is logged, and no dialog appears.
	    try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Background GPS Tracking");
            builder.setMessage("This App is designed to perform precision location tracking. " +
                    "In order to have tracking continue while the App is in the background or the "+Globals.whachamacallit+" is asleep, " +
                    "you will need to turn off Battery Optimization.\n" +
                    "Do you want to go to Settings to disable Battery optimization for this App?");
            builder.setPositiveButton("Battery Optimization", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    showBatteryWhitelistSettings();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
	    } catch(Exception e) {
	        Globals.LogException("PathAway", "askBatteryWhitelist Failed", e);
        }
	}

	private void showBatteryWhitelistSettings() {
	    Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
	    startActivity(intent);
	}

	private boolean iRequestManOverboardLocation(int on, int usersPrescription) {
		// Any value above 0 starts man-overboard search, and 0 or below ends it. The method always
		// returns true.
		if (on > 0) {
			gSearchingManOverboard = true;
			Toast.makeText(getBaseContext(), "Starting Man Overboard Navigation", Toast.LENGTH_LONG).show();
		} else {
			gSearchingManOverboard = false;
			Toast.makeText(getBaseContext(), "Exiting Man Overboard Navigation", Toast.LENGTH_LONG).show();
		}
		return true;
	}

	private boolean iRequestGeofenceLocation(int on, int oneShot) {
		// Any value above 0 starts the geofence, and 0 or below ends it. The method always returns
		// true.
		if (on > 0)
			Toast.makeText(getBaseContext(), "Starting Geofence", Toast.LENGTH_LONG).show();
		else
			Toast.makeText(getBaseContext(), "Exiting Geofence", Toast.LENGTH_LONG).show();
		return true;
	}
	
    private int getCurrentAppVersion() {
        int version = 0;
        PackageManager prm = getPackageManager();
        try {
        	// The result stays 0 when package info cannot be read.
        	version = prm.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        	Globals.LogException("PathAway", "getPackageInfo Failed", e);
        }
        return version;
    }
	
	private String getEditionStr(int newEdition) {
		String e;

		if (newEdition == 20)
			e = "PathAwayLE";
		else if (newEdition == 35)
			e = "PathAwayPro";
		else if (newEdition == 16)
			e = "Marine";
		else if (newEdition == 17)
			e = "Crawfisher";
		else
			e = "PathAwayExp";

		return(e);
	}
		
	/**
	 * A null editionStr throws. Both "PathAwayLE" and "PathAwayFree" map to 20. Any string
	 * starting with "Crawfisher" maps to 17, and anything else, including "Marine", falls through
	 * to 25, which getEditionStr turns back into "PathAwayExp".
	 */
	int getEditionID(String editionStr) {
		if (editionStr.equals("PathAwayLE") || editionStr.equals("PathAwayFree") )
			return(20);
		else if (editionStr.equals("PathAwayPro") )
			return(35);
		else if (editionStr.startsWith("Crawfisher") ) 
			return(17);
		return(25);
	}
	
	private void setToEdition(String initialNewEdition, boolean isFreeVer) {
		Runnable thr = new Runnable() {
	        @Override
	        public void run() {
			    boolean bReRegister = false;
			    String  lastAppEdition;
				String  newEdition;
				boolean bNewShowAds;
				int oldEdition;
				int newEditionID;
				boolean bSetUserDB, bWasShowingAds;
				boolean bDifferentEdition = false;
				SharedPreferences settings;
				SharedPreferences.Editor editor;

                newEdition = initialNewEdition;
                newEditionID = getEditionID(newEdition);
				oldEdition = Globals.edition;

				// Keep the current edition if it is higher and ads are not shown
                if (!Globals.showAds && (oldEdition > newEditionID)) {
                    newEdition = Globals.mEdition;
                    newEditionID = oldEdition;
                }

				bNewShowAds = isFreeVer;
				bWasShowingAds = Globals.showAds;
				lastAppEdition = Globals.mEdition;

				// Globals are switched before the loading check below, so the bDifferentEdition
				// test at 543 and every native call after it see the new edition.
				Globals.mEdition = newEdition;
				Globals.edition = newEditionID;

                PathAwayApp appState = (PathAwayApp)getApplicationContext();
			    if (Globals.getAppLoading() == 0) {
				    bSetUserDB = true;
				    // A different edition is flagged only during loading state 0 and only when the
				    // new ID is 25 or more. For example, 35 replacing 20 counts, but 17 replacing
				    // 35 does not.
				    if (newEditionID != oldEdition && (Globals.edition >= 25))
					    bDifferentEdition = true;
			    } else {
				    bSetUserDB = false;
			    }
			    if (!bNewShowAds) {
                    nativeLib.createEditionKey(Globals.edition);
                }
                nativeLib.setEdition(Globals.edition, bSetUserDB, bDifferentEdition);

				setEditionIcon(newEdition);
				settings = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.this);
                editor = settings.edit();
				if (Globals.mEdition.startsWith("Crawfisher")) {
                    editor.putBoolean("showAds", bNewShowAds);
                    if (Globals.showAds != bNewShowAds) {
                        Globals.showAds = bNewShowAds;
                        mLoginChecked &= ~1;
                    }
                } else {
                    String name;
                    // if the current edition is PathAwayLE and isFreeVer, make it PathAwayFree
                    if (bNewShowAds && Globals.mEdition.equals("PathAwayLE"))
                        name = "PathAwayFree";
                    else
                        name = Globals.mEdition;

                    editor.putString("edition", name);

                    if (Globals.showAds != bNewShowAds) {
                        Globals.showAds = bNewShowAds;
                        mLoginChecked &= ~1;
                        bReRegister = true;
                    }
                    if (oldEdition != Globals.edition) {
                        mLoginChecked &= ~1;
                        bReRegister = true;
                    }
                    if (bReRegister) {
                        if (!Globals.showAds) {
                            try {
                                // The second argument is true exactly when the user database is
                                // not being set, which means the app is not in loading state 0.
                                nativeLib.register(null, ((!bSetUserDB)));
                                String regType = loadLicenseRegType();
                                if (regType != null && regType.equals("market")) {
                                    // A market subscription is cancelled only when the edition
                                    // really changed and the old edition was not 20 ("PathAwayLE"
                                    // in getEditionStr). The token is looked up under the previous
                                    // edition's name.
                                    if (oldEdition != 20 && Globals.edition != oldEdition) {
                                        String purchaseToken = loadMarketPurchaseToken(lastAppEdition);
                                        if (purchaseToken != null)
                                            cancelMarketSubscription(lastAppEdition, purchaseToken);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            nativeLib.setUnRegistered();
                        }
                    }
                }
                // One commit stores both the showAds flag (Crawfisher editions) and the edition
                // name (all others).
                editor.commit();
                if (bSetUserDB) {

                    try {
                        nativeLib.setMapDirty(3);

                        if (mView != null)
                            mView.pwInvalidate();
                    } catch (Exception e) {
                        Globals.LogException("PathAway", "setToEdition: ", e);
                    }
                }
			}
	    };
        runOnUiThread(thr);
	}
	
	private String loadLicenseSku() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.this);
        if (prefs != null )
        	return prefs.getString("sku", "");
        return "";
	}
	
	private String loadLicenseRegType() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.this);
        if (prefs != null )
        	return prefs.getString("registrationType", null);
        return null;
 	}

	private void saveLicenseRegType(String regType, String sku) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registrationType", regType);
		editor.putString("sku", sku);
		editor.commit();
	}

    private void cancelMarketSubscription(String marketEdition, String purchaseToken) {
        if (purchaseToken != null) {
            String monthlySku, yearlySku;

            monthlySku = yearlySku = null;

            // The Crawfisher LE check comes before marketEdition, and an unmatched edition posts
            // no request. Otherwise cancellation of the token is posted for both the monthly and
            // the yearly SKU, each reporting to handler with arg 324.
            if (Globals.isCrawfisherLE()) {
                monthlySku = "crlemonthly";
	            yearlySku = "crleannual";
            } else if (marketEdition.equals("PathAwayLE")) {
                monthlySku = "lemonthly";
	            yearlySku = "leannual";
            } else if (marketEdition.equals("PathAwayPro")) {
                monthlySku = "promonthly";
	            yearlySku = "proannual";
            } else if (marketEdition.equals("PathAwayExp")) {
                monthlySku = "expmonthly";
	            yearlySku = "expannual";
            }
            
        	String pkg = getPackageName();

			if (monthlySku != null) {
				String url = "https://androidpublisher.googleapis.com/androidpublisher/v3/applications/"+pkg+"/purchases/subscriptions/"+monthlySku+"/tokens/"+purchaseToken+":cancel";
            	HttpPostToString request = new HttpPostToString(handler, url, null, 0);
            	request.setarg(324);
            	request.start();
			}
			if (yearlySku != null) {
				String url = "https://androidpublisher.googleapis.com/androidpublisher/v3/applications/"+pkg+"/purchases/subscriptions/"+yearlySku+"/tokens/"+purchaseToken+":cancel";
            	HttpPostToString request = new HttpPostToString(handler, url, null, 0);
            	request.setarg(324);
            	request.start();
			}
        }
    }
	
    /**
     * The key is the edition name plus "-purchaseToken", for example "PathAwayPro-purchaseToken".
     * The result is null when nothing has been saved.
     */
    String loadMarketPurchaseToken(String marketEdition) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.this);
        if (prefs != null )
        	return prefs.getString(marketEdition + "-"+"purchaseToken", null);
        return null;
    }
    
    void saveMarketPurchaseToken(String marketEdition, String purchaseToken) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(marketEdition + "-"+"purchaseToken", purchaseToken);
		editor.commit();
    }
    
   void setToFreeEdition(String regType, String sku) {

	   // The registration type is always stored as null here, whatever is passed in, so
	   // loadLicenseRegType returns null afterwards. isFreeVer is true, so ads are switched on.
	   saveLicenseRegType(null, sku);
	   setToEdition("PathAwayFree", true);
   }
     
   void setToLiteEdition(String regType, String sku) {
	   saveLicenseRegType(regType, sku);	
       setToEdition("PathAwayLE", false);
   }
   
   void setToExpEdition(String regType, String sku) {
       saveLicenseRegType(regType, sku); 
       setToEdition("PathAwayExp", false);
   }
     
   void setToProEdition(String regType, String sku) {
	   saveLicenseRegType(regType, sku); 
       setToEdition("PathAwayPro", false);
	}
	
	void setEditionFromSKU(String SKU) {
		if (Globals.isCrawfisherLE()) {
			if (SKU.equals("crlemonthly") || SKU.equals("crleannual")) {
				saveLicenseRegType("market",SKU);
				setToEdition(Globals.mBaseEdition,false);
			}
			return;
		}
		if (SKU.equals("exptopro") || SKU.equals("freetopro") || SKU.equals("letopro") || SKU.equals("promonthly") || SKU.equals("proannual")) {
			setToProEdition("market",SKU);
		} else if (SKU.equals("freetoexp") || SKU.equals("letoexp") || SKU.equals("expmonthly") || SKU.equals("expannual")) {
			setToExpEdition("market",SKU);
		} else if (SKU.equals("freetole") || SKU.equals("lemonthly") || SKU.equals("leannual")) {
			setToLiteEdition("market",SKU);
		}
	}
	
	boolean checkInAppPurchased(Purchase purchase, String need, boolean showAds) {
		if (purchase==null)
			return false;
		String curEdition = Globals.mEdition;
		if (curEdition.equals("PathAwayLE") && Globals.showAds)						// A trial LE
			curEdition = "PathAwayFree";
		if (verifyDeveloperPayload(purchase)) {
			if (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
				if ((curEdition!=need) || Globals.showAds) {
					saveMarketPurchaseToken(need,purchase.getPurchaseToken());
					setToEdition(need,showAds);
				}
				return true;
			}
		}
		return false;
	}
	
	void purchaseSubscriptionDialog(int edition) {
		Bundle bundle = new Bundle();
		if (Globals.mSkuDetailsList==null) {		// No connection to Google Billing
            Toast toast = Toast.makeText(getBaseContext(), "No connection to Google Billing", Toast.LENGTH_LONG);
            toast.show();
            return;
		}
		int skuCount = 0;
		for (SkuDetails details : Globals.mSkuDetailsList) {
			bundle.putString("skuID" + skuCount, details.getSku());
			bundle.putString("skuPrice" + skuCount, details.getPrice());
			bundle.putString("skuCurrency" + skuCount, details.getPriceCurrencyCode());
			bundle.putString("skuTrialPeriod" + skuCount, details.getFreeTrialPeriod());
			bundle.putString("skuSubscriptionPeriod" + skuCount, details.getSubscriptionPeriod());
			bundle.putString("skuTitle" + skuCount, details.getTitle());
			skuCount++;
		}
		bundle.putInt("skuCount",skuCount);

		bundle.putInt("edition", edition);
		final PurchaseSubscriptionDialog dialog = new PurchaseSubscriptionDialog(this,this.getApplicationContext(), bundle);
		Globals.setCenteredDialogWidth(dialog);
		dialog.setCancelable(false);
		dialog.show();
		dialog.setDialogResult(new OnDialogResult() {
	        @Override
	        public void finish(Bundle resultData) {
				dialog.dismiss();
	        	int which = resultData.getInt("result", 0);
		    	int edition = resultData.getInt("edition", 0);
	        	if (which != 0) {
	        		if (which == 1) {
						purchaseSubscription(edition,1);
	        		} else {
	        			purchaseSubscription(edition,2);
	        		}
	        	}
	        }
	    });
	}
	
	void purchaseSubscription(int edition,int monthly) {		// edition = 20 LE, 25 Exp, otherwise Pro
		String SkuID;
		if (Globals.isCrawfisherLE()) {
			if (monthly==1) {
				SkuID = "crlemonthly";
			}
			else {
				SkuID = "crleannual";
			}
		}
		else {
			if (edition==20) {
				if (monthly==1) {
					SkuID = "lemonthly";
				} else {
					SkuID = "leannual";
				}
			} else if (edition==25) {
				if (monthly==1) {
					SkuID = "expmonthly";
				} else {
					SkuID = "expannual";
				} 
			} else {
				if (monthly==1) {
					SkuID = "promonthly";
				} else {
					SkuID = "proannual";
				}
			}
		}
		boolean foundSku = false;
		for (SkuDetails details : Globals.mSkuDetailsList) {
			if (details.getSku().equals(SkuID)) {
				foundSku = true;
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(details)
						.build();
				int responseCode = Globals.billingClient.launchBillingFlow(this, flowParams).getResponseCode();
			    break;
			}
		}
		if (!foundSku) {
			Toast toast = Toast.makeText(getBaseContext(), "Purchase Failed. Please retry in a few minutes.\n", Toast.LENGTH_LONG);
		    toast.show();
		}
	}
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }

    Purchase inventoryGetPurchase(String sku,List<Purchase> purchases) {
		for (Purchase purchase : purchases) {
			if (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
				for (String cSku : purchase.getSkus()) {
					if (sku.equals(cSku))
						return purchase;
				}
			}
		}
		return null;
	}
    
	void processInAppPurchase(String itemSku) {
		for (SkuDetails details : Globals.mSkuDetailsList) {
			if (details.getSku().equals(itemSku)) {
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(details)
						.build();
				int responseCode = Globals.billingClient.launchBillingFlow(this, flowParams).getResponseCode();
				break;
			}
		}
	}
	
	boolean processMarketUpgradeRequest(String action) {
		if (Globals.mBaseEdition.equals("PathAwayPro") || Globals.edition==35)
			return false;
		String SkuID = action;
		if (!Globals.isCrawfisherLE()) {
			boolean freeVersion = false;
			if ((Globals.edition==5) || ((Globals.edition==20) && Globals.showAds)) {
				freeVersion = true;
			}
			if (action.equals("UPGRADE_TO_PRO")) {
				if (freeVersion) {
					SkuID = "freetopro";
				}
				else if (Globals.edition==20) {			// LE
					SkuID = "letopro";
				}
				else if (Globals.edition==25) {			// EXP
					SkuID = "exptopro";
				}
				else {
					SkuID = null;
				}
			} else if (action.equals("UPGRADE_TO_EXP")) {
				if (freeVersion) {
					SkuID = "freetoexp";
				} else if (Globals.edition==20) {
					SkuID = "letoexp";
				} else {
					SkuID = null;
				}
			} else if (action.equals("UPGRADE_TO_LE")) {
				if (freeVersion) {
					SkuID = "freetole";
				} else {
					SkuID = null;
				}
			}
		}
		if (SkuID == null)
			return false;
		if (mTestingInAppPurchase) {
			setEditionFromSKU(SkuID);
			return true;
		}
		try {
	        inInAppPurchaseDialog = true;
    		processInAppPurchase(SkuID);
        }
        catch (Exception ex) {
	        Globals.LogException("PathAway", "launchPurchaseFlow Exception",ex);
        	String errorMessage = "Purchase Failed. Please retry in a few seconds.\n";
	        Toast toast = Toast.makeText(getBaseContext(), errorMessage + ex.getLocalizedMessage(), Toast.LENGTH_LONG);
	        toast.show();
        }
        return true;
	}
	boolean processUpgradeRequest(String action) {
		if (action.equals("SUBSCRIBE_WEATHER_PREMIUM")) {
			showWeatherSubscriptionDialog(this.getBaseContext());
			return true;
		}
		if (Globals.regtype.equals("market")) {
			if (Globals.isCrawfisherLE()) {
				if (action.equals("PURCHASE_SUBSCRIPTION")) {
					purchaseSubscriptionDialog(0);
					return true;
				}
			}
			else if (action.equals("UPGRADE_TO_PRO")) {
				if (Globals.DEBUG)
					showPurchaseDialog(1,35);
				else {
					purchaseSubscriptionDialog(35);
				}
				return true;
			} else if (action.equals("UPGRADE_TO_LE")) {
				purchaseSubscriptionDialog(20);
				return true;
			} else if (action.equals("UPGRADE_TO_EXP")) {
				purchaseSubscriptionDialog(25);
				return true;
			}
		}
		else if (action.equals("UPGRADE_TO_PRO")) {
			showPurchaseDialog(1,35);
			return true;
		}
		return false;
	}
	void revertToTrialEdition() {
		String regType = loadLicenseRegType();
		if (regType!=null && regType.equals("mtech"))
			return;
		if (Globals.isCrawfisherLE()) {
			setToEdition(Globals.mBaseEdition,true);
		}
		else {
			String needEdition = Globals.mBaseEdition;
			boolean addAds = true;
			if (needEdition.equals("PathAwayFree"))
				needEdition = "PathAwayLE";
			else
				addAds = false;
			if (!needEdition.equals(Globals.mEdition) || (Globals.showAds!=addAds))
				setToEdition(needEdition,addAds);
		}
	}
	void querySubscriptions() {
		Globals.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
					if (!purchases.isEmpty()) {
						mQueryPurchasesState |= 32;	// Account for the subscription queries
						mHaveBillingResponse = true;
						if (mTestingInAppPurchase)
							return;
						if (Globals.mBaseEdition.equals("PathAwayPro"))						// treat pro as the final edition
							return;
						if (!mIgnoreInAppPurchase) {
							if (Globals.isCrawfisherLE()) {
								if (checkInAppPurchased(inventoryGetPurchase("crlemonthly", purchases), Globals.mEdition, false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("crleannual", purchases), Globals.mEdition, false))
									return;
							}
							else {
								if (checkInAppPurchased(inventoryGetPurchase("promonthly", purchases), "PathAwayPro", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("proannual", purchases), "PathAwayPro", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("lemonthly", purchases), "PathAwayLE", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("leannual", purchases), "PathAwayLE", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("expmonthly", purchases), "PathAwayExp", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("expannual", purchases), "PathAwayExp", false))
									return;
							}
							if (mQueryPurchasesState==307)
								revertToTrialEdition();
							mQueryPurchasesState |= 512;
						}
					} else {
						if (mQueryPurchasesState==307)
							revertToTrialEdition();
						mQueryPurchasesState |= 512;
					}
				}
			}
		});
	}
	void queryPurchases() {
		Globals.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
					if (!purchases.isEmpty()) {
						mHaveBillingResponse = true;
						mQueryPurchasesState |= 16;	// Account for the "In App" queries
						if (mTestingInAppPurchase)
							return;
						if (Globals.mBaseEdition.equals("PathAwayPro"))						// treat pro as the final edition
							return;
						if (!mIgnoreInAppPurchase) {
							if (!Globals.isCrawfisherLE()) {
								if (checkInAppPurchased(inventoryGetPurchase("freetopro", purchases), "PathAwayPro", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("letopro", purchases), "PathAwayPro", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("exptopro", purchases), "PathAwayPro", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("letoexp", purchases), "PathAwayExp", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("freetoexp", purchases), "PathAwayExp", false))
									return;
								if (checkInAppPurchased(inventoryGetPurchase("freetole", purchases), "PathAwayLE", false))
									return;
							}
							if (mQueryPurchasesState==563)
								revertToTrialEdition();
							mQueryPurchasesState |= 256;
						}
					} else {
						if (mQueryPurchasesState==563)
							revertToTrialEdition();
						mQueryPurchasesState |= 256;
					}
				}
			}
		});
	}

	public void handlePurchase(Purchase purchase) {
		if (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				Globals.billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
			}
			inInAppPurchaseDialog = false;
			if (!verifyDeveloperPayload(purchase)) {
				return;
			}
			String newEdition = this.getResources().getString(R.string.pw58upgradestring);
			String str = this.getResources().getString(R.string.regkeythanksalert);
			String[] parts = str.split("\\|");
			newEdition = parts[2].replace("^1", "https://www.app-vendor.example");
			Toast toast = Toast.makeText(this.getBaseContext(), newEdition, Toast.LENGTH_LONG);
			toast.show();
			for (String sku : purchase.getSkus()) {				// Only the first sku is used
				setEditionFromSKU(sku);
				if (Globals.mLoginState==0) {
					mLoginChecked &= ~1;
				}
				break;
			}
		}
	}

	public void doPurchaseRequest(SkuDetails skuDetail) {
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetail)
				.build();
		int responseCode = Globals.billingClient.launchBillingFlow(this, flowParams).getResponseCode();
	}
	
	void alertBillingUnavailable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.billing_system_unavailable);
        builder.setTitle("PathAway");
        if (message != null)
            builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }
    private void alertBillingError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.billing_system_error);
        builder.setTitle("PathAway");
        if (message != null)
            builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }
	private void endRouteDesignerMode(boolean launchMainApp) {
	    if (routeDesignerMainLayout.getVisibility() == View.VISIBLE) {
	    	routeDesignerMainLayout.setVisibility(View.GONE);
	    	iHideNudgePointControls();
            interstitialADPoint();
	    }
	}
	private void endWeatherMode(boolean launchMainApp) {
		if (Globals.featureWeather) {
			if (nativeLib.isInWeatherMode()) {
				nativeLib.finishWeatherMode(1);
				nativeLib.setWeatherMode(0);
			}
			if (weatherMainLayout.getVisibility() == View.VISIBLE) { 
				weatherMainLayout.setVisibility(View.GONE);
			}
		}
	}
	String getDayOfMonthSuffix(final int n) {
	    if (n >= 11 && n <= 13) {
	        return "th";
	    }
	    switch (n % 10) {
	        case 1:  return "st";
	        case 2:  return "nd";
	        case 3:  return "rd";
	        default: return "th";
	    }
	}
	private void setWeatherTimeSlider(int value) {
		weatherTimeSlider.setProgress(value);
	}
	
	private void setWeatherTransparencySlider(int value) {
		weatherTransparencySlider.setProgress(value);
	}
	
	private void setWeatherTimeSliderMax(int value, int max) {
		weatherTimeSlider.setMax(max / value);
	}

	private void setWeatherPlayButtonState(ImageButton playButton, boolean isAnimating) {
		if (mIsAnimatingWeather) {
			playButton.setImageResource(android.R.drawable.ic_media_pause);
		} else {
			playButton.setImageResource(android.R.drawable.ic_media_play);
		}
	}
	
	void setWeatherTypeSpinner (int weatherMode) {
		weatherTypeSpinner.setSelection(weatherMode);
	}
	
	void stopWeatherAnimation() {		// Stop the weather animation
		if (Globals.featureWeather) {
			mIsAnimatingWeather = false;
			setWeatherPlayButtonState(iWeatherAnimationPlayButton, mIsAnimatingWeather);
		}
	}
	void resetWeatherTime() {
		if (Globals.featureWeather) {
			nativeLib.setWeatherTime(0);									
			displayWeatherTime(0);											
			setWeatherTimeSlider(0);
		}
	}
	// Removes the child views of nested view groups, down to maxDepth levels
    private void clearAllViewChildren(ViewGroup vg, int depth, int maxDepth) {
        if (depth >= maxDepth)
            return;
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = vg.getChildAt(i);
            if (view instanceof ViewGroup) {
                if (depth < maxDepth - 1)
                    clearAllViewChildren((ViewGroup) view, depth + 1, maxDepth);
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
	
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

	/**
	 * Builds the main screen: the drawer layout of R.layout.main, the top bar, the dash strip, and the
	 * map (mView) in a PWMapLayout with the overlay panels over it (zoom, centre-GPS, nudge,
	 * top-right toolbars, route designer, weather and calibration bars, interactive help) and the
	 * dash column beside it. Each panel starts hidden except the toolbars; the init...Controls
	 * builders fill them.
	 */
	void InitializeLayout()
		{
		setContentView(R.layout.main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
		mainLayout = (LinearLayout) findViewById(R.id.mainlayout);

		LinearLayout.LayoutParams fillWidthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Top bar: the toolbar and the mode command bar
		topBarMainLayout = new RelativeLayout(this);
		mainLayout.addView(topBarMainLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Dash strip under the top bar (dash option 1)
		tiledDashMainLayout = new RelativeLayout(this);
		tiledDashMainLayout.setVisibility(View.GONE);
		mainLayout.addView(tiledDashMainLayout, fillWidthParams);

		// The map and the dash column beside it (dash option 2) share the rest of the height
		screenLayout = new LinearLayout(this);
		screenLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.addView(screenLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		screenRelativeLayout = new PWMapLayout(this);
		screenLayout.addView(screenRelativeLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

		tiledDashMainVerticalLayout = new RelativeLayout(this);
		tiledDashMainVerticalLayout.setVisibility(View.GONE);
		screenLayout.addView(tiledDashMainVerticalLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Offline ad banner under the map, shown only while ads are on
		offlineBanner = new ImageView(this);
		offlineBanner.setAdjustViewBounds(true);
		offlineBanner.setOnClickListener(myAdsListener);
		offlineBanner.setVisibility(View.GONE);
		mainLayout.addView(offlineBanner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The map view fills the map layout; the panels lie over it
		if (mView == null)
			mView = new PathAwayView(this);
		if (mView.getParent() != null)
			((ViewGroup) mView.getParent()).removeView(mView);
		mView.setId(CONTENT_VIEW_ID);
		screenRelativeLayout.addView(mView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams params;

		// Panels across the top of the map: weather, route designer and calibration bars
		weatherMainLayout = new RelativeLayout(this);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		weatherMainLayout.setVisibility(View.GONE);
		screenRelativeLayout.addView(weatherMainLayout, params);

		routeDesignerMainLayout = new RelativeLayout(this);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		routeDesignerMainLayout.setVisibility(View.GONE);
		screenRelativeLayout.addView(routeDesignerMainLayout, params);

		calibrateLayout = new RelativeLayout(this);
		calibrateLayout.setBackgroundColor(Color.WHITE);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		calibrateLayout.setVisibility(View.GONE);
		screenRelativeLayout.addView(calibrateLayout, params);

		// Crawfisher's clock and operator mode at the top right
		topRightToolbarMainLayout = new RelativeLayout(this);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		screenRelativeLayout.addView(topRightToolbarMainLayout, params);

		// Zoom toolbar: a row at the bottom, or a column at the right
		if (Globals.isCrawfisher())
			gBottomScrollingZoombar = false;
		zoomToolbarMainLayout = new RelativeLayout(this);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (gBottomScrollingZoombar) {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		int margin = (int) (4 * Globals.gScreenDensity);
		params.setMargins(margin, margin, margin, margin);
		screenRelativeLayout.addView(zoomToolbarMainLayout, params);

		// Centre-GPS buttons at the bottom left; the nudge buttons take their place while nudging
		centerGPSMainLayout = new RelativeLayout(this);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.setMargins(margin, margin, margin, margin);
		screenRelativeLayout.addView(centerGPSMainLayout, params);

		nudgeItemsMainLayout = new RelativeLayout(this);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.setMargins(margin, margin, margin, margin);
		nudgeItemsMainLayout.setVisibility(View.GONE);
		screenRelativeLayout.addView(nudgeItemsMainLayout, params);

		// Interactive help: the page at the bottom (a third of the screen until resized), its bar
		// with the title and buttons over it
		interactiveHelpMainLayout = new RelativeLayout(this);
		interactiveHelpMainLayout.setId(View.generateViewId());
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (tiledHelpHeight <= 0)
			tiledHelpHeight = Globals.screenHt / 3;
		if (tiledHelpWidth <= 0)
			tiledHelpWidth = Globals.screenWd / 3;
		params = landscape ? new RelativeLayout.LayoutParams(tiledHelpWidth, RelativeLayout.LayoutParams.MATCH_PARENT)
				: new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tiledHelpHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		interactiveHelpMainLayout.setBackgroundColor(Color.WHITE);
		interactiveHelpMainLayout.setVisibility(View.GONE);
		screenRelativeLayout.addView(interactiveHelpMainLayout, params);

		tiledHelpSizerView = new TiledHelpSizerView(this);
		if (landscape) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF, interactiveHelpMainLayout.getId());
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ABOVE, interactiveHelpMainLayout.getId());
		}
		tiledHelpSizerView.setVisibility(View.GONE);
		screenRelativeLayout.addView(tiledHelpSizerView, params);

		// Fill the panels
		initTopBarControls();
		initTiledDashControls();
		initZoomToolbarControls();
		initCenterGPSControls();
		initNudgeItemsControls();
		initTopRightToolbarControls();
		initHelpItemsControls();
		if (Globals.gHasRouteDesigner)
			initRouteDesignerControls();
		initWeatherLayout();
		initCalibrateByKnownPoints();
		initCalibrateByNudgeControls();

		if (Globals.showAds && Config.gAppHasAds) {
			setOfflineImage(offlineAdNumber);
			offlineBanner.setVisibility(View.VISIBLE);
		}
		}

	/**
	 * Applies the screen's metrics, the engine's colours, the drawer and the toolbar state to the
	 * views InitializeLayout built; run again when the configuration changes.
	 */
	void InitializeUI()
		{
		if (Globals.gInJNIBackgroundThread || mainLayout == null)
			return;
		calcDisplayCoords();
		nativeLib.setWindowCoords(canvasWidth, canvasHeight, gScreenDPI);
		setFullScreen();
		initDrawer();
		setUIColors();
		showToolbar(!mToolbarsAreHidden);
		arrangeControls();
		relayoutMain();
		}

	// The map takes the whole screen: status and navigation bars hidden until swiped in
	void setFullScreen()
		{
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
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

    public void httpStringRequestCompleted(int msgID, HttpGetStringInfo result) {
        // Replies tagged 290 are parsed right here on the calling thread and never go through the
        // UI thread. If parseJsonForDirections returns null, native code gets no callback.
        if( result.idRef == 290 ) { // Directions reply is handled on the calling thread
            String sDirections = parseJsonForDirections(result.outString);
            if( sDirections != null )
                nativeLib.getDirectionsCompleted(result.type, result.callbackPtr, sDirections);
            return;
        }
        // Every other reply is handled on the UI thread. The Thread object is only used as a
        // Runnable and is never started, so run() executes on the UI thread itself.
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                if( result.idRef == 265 ) { // Tracker locations
                    try {
                        JSONObject reply = new JSONObject(result.outString);
                        if( reply.getString("status").equals("SUCCESS")
                                && reply.getString("format").equals("PWGPSTracker") ) {
                            JSONArray data = reply.getJSONArray("data");
                            if( data != null ) {
                                RemoteDBInfoType[] remoteItems = new RemoteDBInfoType[data.length()];
                                for (int ii = 0; ii < data.length(); ++ii) {
                                    // Each tracker is parsed inside its own try, so one malformed
                                    // entry is logged and skipped without dropping the rest of the
                                    // list.
                                    try {
                                        JSONObject tracker = data.getJSONObject(ii);
                                        RemoteDBInfoType remoteItem = new RemoteDBInfoType();
                                        remoteItem.accountName = tracker.getString("email");
                                        remoteItem.accountPassword = tracker.getString("userID");
                                        // A tracker with no location array, or with a missing
                                        // location field, is logged and never passed to native
                                        // code. Native code only sees trackers whose location
                                        // parsed completely.
                                        try {
                                            JSONObject location = tracker.getJSONArray("location").getJSONObject(0);
                                            // A missing userName is logged but not fatal. The item
                                            // keeps its default name and is still delivered.
                                            try {
                                                remoteItem.name = location.getString("userName");
                                            } catch (JSONException e) {
                                                Globals.LogException("PathAway", "Failed parseJson userName", e);
                                            }
                                            remoteItem.latitude = location.getDouble("latitude");
                                            remoteItem.longitude = location.getDouble("longitude");
                                            remoteItem.elevation = location.getDouble("elevation");
                                            // gpsTime is taken as UTC. The same epoch-second value
                                            // goes into both locationTime and timeStamp.
                                            remoteItem.locationTime = remoteItem.timeStamp = ZonedDateTime.parse(location.getString("gpsTime"),
                                                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                                                    .withZone(ZoneOffset.UTC)).toEpochSecond();
                                            String sTZ = location.getString("timezoneoffset");
                                            int nTZMinutes;
                                            // Anything shorter than five characters, including an
                                            // empty string, counts as offset 0. For example,
                                            // "-05:30" gives 5*60 + 30 = 330, which is negated to
                                            // -330 minutes.
                                            if( sTZ.length() > 4 ) { // Format [+-]hh:mm
                                                nTZMinutes = Integer.parseInt(sTZ.substring(1, 3)) * 60 + Integer.parseInt(sTZ.substring(4));
                                                if( sTZ.charAt(0) == '-' )
                                                    nTZMinutes = -nTZMinutes;
                                            }
                                            else
                                                nTZMinutes = 0;
                                            remoteItem.timeZoneOffset = nTZMinutes;
                                            remoteItem.iCourse = location.getInt("direction");
                                            remoteItem.speed = location.getDouble("speed");
                                            remoteItem.iHDOP = location.getInt("accuracy");
                                            // Trackers are handed to native code one at a time, as
                                            // each one parses.
                                            PathAwayPro.this.nativeLib.remoteReceived(remoteItem, result.callbackPtr);
                                        } catch (JSONException e) {
                                            Globals.Log("PathAway",
                                                    "PWGPSTracker No location for " + remoteItem.accountName + ": "
                                                    + e.getMessage());
                                        }
                                    } catch (JSONException e) {
                                        Globals.LogException("PathAway", "PWGPSTracker Failed parse json location", e);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed parse json location", e);
                    } catch (Exception e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed", e);
                    }
                }
                else if( result.idRef == 266 ) { // Sharing users
                    // This branch is all-or-nothing. Any parse failure, including a timezone
                    // offset shorter than five characters, skips remoteReceivedSharingUsers for
                    // the whole list.
                    try {
                        JSONObject reply = new JSONObject(result.outString);
                        if( reply.getString("status").equals("SUCCESS")
                                && reply.getString("format").equals("PWGPSTracker") ) {
                            JSONArray data = reply.getJSONArray("data");
                            RemoteDBInfoType[] remoteItems = new RemoteDBInfoType[data.length()];
                            for (int ii = 0; ii < data.length(); ++ii) {
                                JSONObject sharingUser = data.getJSONObject(ii);
                                RemoteDBInfoType remoteItem = new RemoteDBInfoType();
                                remoteItem.name = sharingUser.getString("name");
                                remoteItem.accountName = sharingUser.getString("accountName");
                                String sExpiryDate = sharingUser.getString("expiryDate");
                                // SimpleDateFormat parses in the device's default time zone.
                                // Dividing getTime() by 1000 turns milliseconds into epoch
                                // seconds.
                                remoteItem.timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sExpiryDate).getTime() / 1000L;
                                String sTZ = sharingUser.getString("timezoneoffset");
                                // Expects "[+-]hh:mm". For example, "+02:00" gives 120 minutes.
                                // substring(4) takes everything after the colon.
                                int nTZMinutes = Integer.parseInt(sTZ.substring(1, 3)) * 60 + Integer.parseInt(sTZ.substring(4));
                                if( sTZ.charAt(0) == '-' )
                                    nTZMinutes = -nTZMinutes;
                                remoteItem.timeZoneOffset = nTZMinutes;
                                remoteItems[ii] = remoteItem;
                            }
                            PathAwayPro.this.nativeLib.remoteReceivedSharingUsers(remoteItems, result.callbackPtr);
                        }
                    } catch (ParseException e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed parse location", e);
                    } catch (JSONException e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed parse json location", e);
                    } catch (Exception e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed", e);
                    }
                }
                else if( result.idRef == 267 ) { // Bing imagery metadata
                    try {
                        JSONObject reply = new JSONObject(result.outString);
                        String sStatusCode = reply.getString("statusCode");
                        // "-1" is sent when the status code isn't "200" or when no resource set or
                        // resource is present. Native code is still called in that case.
                        String sReply = "-1";
                        if( sStatusCode.equals("200") ) {
                            JSONArray resourceSets = reply.getJSONArray("resourceSets");
                            if( resourceSets != null && resourceSets.length() > 0 ) {
                                JSONArray resources = resourceSets.getJSONObject(0).getJSONArray("resources");
                                if( resources != null && resources.length() > 0 ) {
                                    JSONObject resource = resources.getJSONObject(0);
                                    int nImageHeight = resource.getInt("imageHeight");
                                    int nImageHeight2 = resource.getInt("imageHeight");
                                    int nZoomMin = resource.getInt("zoomMin");
                                    int nZoomMax = resource.getInt("zoomMax");
                                    String sImageUrl = resource.getString("imageUrl");
                                    JSONArray subdomains = resource.getJSONArray("imageUrlSubdomains");
                                    // The reply is "0", the quoted imageUrl, two height fields,
                                    // zoomMin, zoomMax, the subdomain count, then each subdomain.
                                    // With subdomains a and b it ends in ",2,a,b".
                                    sReply = String.format("0,\"%s\",%d,%d,%d,%d,%d", sImageUrl, nImageHeight2,
                                            nImageHeight, nZoomMin, nZoomMax, subdomains.length());
                                    for (int ii = 0; ii < subdomains.length(); ++ii)
                                        sReply = sReply + "," + subdomains.getString(ii);
                                }
                            }
                        }
                        // If JSON parsing throws, this call is skipped and native code gets no
                        // reply for the request.
                        PathAwayPro.this.nativeLib.httpStringRequestCompleted(msgID, result.urlAddress, sReply,
                                result.idRef, result.type, result.callbackPtr);
                    } catch (JSONException e) {
                        if( result != null )
                            Globals.LogException("PathAway", "Bing Init Failed parse json location:" + result.outString, e);
                        else
                            Globals.LogException("PathAway", "Bing Init Failed parse json location:", e);
                    } catch (Exception e) {
                        Globals.LogException("PathAway", "Bing Init Failed", e);
                    }
                }
                else if( result.idRef == 266 ) {
                    try {
                        JSONObject reply = new JSONObject(result.outString);
                        if( reply.getString("status").equals("SUCCESS")
                                && reply.getString("format").equals("PWGPSTracker") ) {
                            JSONArray data = reply.getJSONArray("data");
                            RemoteDBInfoType[] remoteItems = new RemoteDBInfoType[data.length()];
                            for (int ii = 0; ii < data.length(); ++ii) {
                                JSONObject sharingUser = data.getJSONObject(ii);
                                RemoteDBInfoType remoteItem = new RemoteDBInfoType();
                                remoteItem.name = sharingUser.getString("name");
                                remoteItem.accountName = sharingUser.getString("accountName");
                                String sExpiryDate = sharingUser.getString("expiryDate");
                                remoteItem.timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sExpiryDate).getTime() / 1000L;
                                String sTZ = sharingUser.getString("timezoneoffset");
                                int nTZMinutes = Integer.parseInt(sTZ.substring(1, 3)) * 60 + Integer.parseInt(sTZ.substring(4));
                                if( sTZ.charAt(0) == '-' )
                                    nTZMinutes = -nTZMinutes;
                                remoteItem.timeZoneOffset = nTZMinutes;
                                remoteItems[ii] = remoteItem;
                            }
                            PathAwayPro.this.nativeLib.remoteReceivedSharingUsers(remoteItems, result.callbackPtr);
                        }
                    } catch (ParseException e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed parse location", e);
                    } catch (JSONException e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed parse json location", e);
                    } catch (Exception e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed", e);
                    }
                }
                else
                    PathAwayPro.this.nativeLib.httpStringRequestCompleted(msgID, result.urlAddress, result.outString,
                            result.idRef, result.type, result.callbackPtr);
            }
        });
    }

    /**
     * Android refuses to enqueue a Message that is already in use, so a copy is posted instead.
     * sec is in seconds and is converted to milliseconds.
     */
    private void deferBackgroundMsg( Message msg, int sec ) {
        Message msgDefer = new Message();
        msgDefer.copyFrom(msg);
        handler.sendMessageDelayed(msgDefer, sec*1000);
    }

    private void showSelectCompanyMessage(boolean bShow )  {
        // This flag is set whether the dialog is shown now or deferred.
        showingSelectCompanyDialog = true;
        if (bShow)
            selectCompanyDialog(bShow);
        else { // Defer the select company dialog
            // The deferred path marks the dialog as pending and posts message 38 to the handler
            // 100 ms later.
            mShowSelectCompanyDialog = true;
            Message msg = new Message();
            msg.obj = null;
            msg.arg1 = 38;
            handler.sendMessageDelayed(msg, 100);
        }
    }

    private void setNewStartDate(int startDate )  {
        // Expiry is only re-checked when the start date actually changes.
        if( nativeLib.getTrialStartDate() != startDate ) {
            nativeLib.setTrialStartDate(startDate);
            if (nativeLib.isExpired())
                actionExpired();
        }
    }

    private void closeProgressBar() {
        // The state is set to -1 first, then message 99 is posted to the handler half a second
        // later.
        nativeLib.setProgressState(-1);
        Message msg = new Message();
        msg.obj = null;
        msg.arg1 = 99;
        handler.sendMessageDelayed( msg, 500 );
    }

     private int iIssueHTTPGet( String sServerAddress, String sRequestMsg, String sFile, int idRef, int type ) {
        // The query is appended only when non-empty and is not URL-encoded here. The method always
        // returns 1 once the request is started.
        if(sRequestMsg != null && sRequestMsg.length() > 0 ) {
            sServerAddress += '?';
            sServerAddress += sRequestMsg;
        }
        HttpGetToFile request = new HttpGetToFile(this, handler, sServerAddress, sFile);
        request.setarg(idRef);
        request.settype(type);
        request.start();
        return 1;
    }

    /**
     * idRef here is the result code, where 0 means success. A failed tile stays in the list with
     * err set, so downloadNextWebmapTile skips it and iAddWebMapTileRequest does not issue it
     * again.
     */
    void httpRequestCompleted( int idRef, String sURL, String sFile ) {
        int ii = getWebMapTileListIndex(sFile);
        if( ii >= 0 ) {
            if (idRef == 0) // Success delete from list and download next
                Globals.mWebMapTileList.remove(ii);
            else {
                HttpReadInfo requestItem = Globals.mWebMapTileList.get(ii);
                if( requestItem != null ) {
                    requestItem.isActive = false;
                    requestItem.isDownloading = false;
                    requestItem.err = idRef;
                }
            }
        }
        // The finished item must be cleared first. If it were still marked downloading,
        // downloadNextWebmapTile would return -1 and the queue would stall.
        downloadNextWebmapTile();
        nativeLib.httpRequestCompleted(idRef, sURL, sFile);  // Fail or success, notify native code
    }

    /**
     * At most one tile downloads at a time. Returns -1 when the list is empty or a download is
     * running, 1 when a new download starts, and 0 when only failed items remain.
     */
    int downloadNextWebmapTile() {
        if( Globals.isDownloadWebMapsListEmpty() ) {
            if( Globals.mPreviewDBID != 0 ) {
                Message msg = new Message();
                msg.obj = null;
                msg.arg1 = 49;
                // The preview id is truncated to int to fit arg2. The list is cleared after the
                // message is queued.
                msg.arg2 = (int)Globals.mPreviewDBID;
                handler.sendMessageDelayed(msg, 1000);
                iWebMapReset();
            }
        }
        else {// Start download if item found not served
            HttpReadInfo httpItem;
            int ii;
            int nIndexFound = -1;
            for (ii = 0; nIndexFound == -1 && ii < Globals.mWebMapTileList.size(); ++ii) {
                HttpReadInfo it = Globals.mWebMapTileList.get(ii);
                if (it.isDownloading)
                    return -1; // One is downloading - start download will be called in completion
                if (it.err == 0) // Found item unserved
                    nIndexFound = ii;
            }
            if( nIndexFound >= 0 ) {
                httpItem = Globals.mWebMapTileList.get(nIndexFound);
                httpItem.isDownloading = true;
                return iIssueHTTPGet(httpItem.httpRequestURL, httpItem.httpRequestMsg, httpItem.outFileName, httpItem.idRef, httpItem.type);
            }
            return 0;
        }
        return -1;
    }

    /**
     * Matches on outFileName, so entries need a non-null name. Returns the first match, or -1 when
     * the list is null or nothing matches.
     */
    int getWebMapTileListIndex(String sFile) {
        int ii;
        if (Globals.mWebMapTileList != null) {
            for (ii = 0; ii < Globals.mWebMapTileList.size(); ++ii) {
                HttpReadInfo it = Globals.mWebMapTileList.get(ii);
                if( it.outFileName.equals(sFile) )
                    return ii;
            }
        }
        return -1;
    }

    /**
     * The output file is the deduplication key. If a request for the same file is already listed,
     * the new item is not added.
     */
    int iAddWebMapTileRequest( HttpReadInfo requestItem ) {
        if( Globals.mWebMapTileList == null )
            Globals.mWebMapTileList = new ArrayList<HttpReadInfo>();

        int nActiveFound = -1;
        int nIndexFound = -1;
        for (int ii = 0; ii < Globals.mWebMapTileList.size(); ++ii) {
            HttpReadInfo it = Globals.mWebMapTileList.get(ii);
            // This ends up holding the last downloading index. Only "any download active" matters
            // below.
            if (it.isDownloading)
                nActiveFound = ii;
            if( nIndexFound == -1 ) {
                if (it.outFileName.equals(requestItem.outFileName))
                    nIndexFound = ii;
            }
        }
        if( nIndexFound == -1 )
        {
            Globals.mWebMapTileList.add(requestItem);
            nIndexFound = Globals.mWebMapTileList.size() - 1;
        }
        // Returns 1 when this request's download starts, 0 when it waits behind an active
        // download, and -1 when its entry has already failed.
        if( nActiveFound < 0 ) { // None are downloading
            HttpReadInfo reqItem = Globals.mWebMapTileList.get(nIndexFound);
            if(reqItem.err == 0) {
                reqItem.isDownloading = true;
                return iIssueHTTPGet(requestItem.httpRequestURL, requestItem.httpRequestMsg, requestItem.outFileName, requestItem.idRef, requestItem.type);
            }
            // A failed entry is not retried here. This only starts the next entry that has no
            // error.
            downloadNextWebmapTile();  // Looks for a file to retry;
            return -1;
        }
        return 0;
    }
    /**
     * Clears every entry, including one still downloading.
     */
    int iWebMapReset() {
        if (Globals.mWebMapTileList != null)
            Globals.mWebMapTileList.clear();
        return 0;
    }
    /**
     * Keeps downloading and failed entries and drops pending ones. The index only advances when an
     * entry is kept, because remove shifts later items down.
     */
    int iHttpWebMapResetTileRequests() {
        if (Globals.mWebMapTileList != null) {
            for (int ii = 0; ii < Globals.mWebMapTileList.size(); ) {
                HttpReadInfo it = Globals.mWebMapTileList.get(ii);
                if( it.isDownloading || it.err != 0 )
                    ++ii;
                else {
                    Globals.mWebMapTileList.remove(ii);
                    continue;
                }
            }
        }
        return 0;
    }
    private int iIssueHTTPGetString( String sServerAddress, String sRequestMsg, int idRef, int type, long callbackPtr) {
        if(sRequestMsg != null && sRequestMsg.length() > 0 ) {
            try {
                sServerAddress += '?';
                // Only spaces are encoded, as '+'. Any other reserved character must already be
                // encoded by the caller.
                String sParams = sRequestMsg.replace(" ", "+");
                sServerAddress += sParams;
            }catch (Exception e) {
                Globals.LogException("PathAway", "iIssueHTTPGetString URLEncoder Failed: ", e);
                // On failure nothing is sent and -1 is returned.
                return -1;
            }
        }
        HttpGetToString request = new HttpGetToString(handler, sServerAddress, idRef );
        request.setarg(290);
        request.setType(type);
        request.setCallbackPtr( callbackPtr );
        request.start();
        return 1;
    }

    private int iIssueHTTPPostString( String sServerAddress, String PostMsg, int idRef, int type, long callbackPtr ) {
         HttpPostToString request = new HttpPostToString( handler, sServerAddress, PostMsg, idRef );
        request.setarg(291);
        // The body is always sent as text/xml.
        request.setContentType("text/xml");
        request.setCallbackPtr( callbackPtr );
        request.setType(type);
       request.start();
        return 1;
    }

    /**
     * The update check runs asynchronously, so 1 is returned before any result is known. Both "no
     * update" and a failed query fall back to mTechStoreCheckAppUpdate with "play".
     */
    private int playStoreCheckAppUpdate(  ) {
        try {
            Globals.Log("PathAway", "Play Store Checking for Updates");
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            Task<AppUpdateInfo> updateInfoTask = appUpdateManager.getAppUpdateInfo();
            updateInfoTask.addOnSuccessListener((AppUpdateInfo updateInfo) ->
                            {
                                Globals.Log("PathAway", "Play Store updateInfo Callback updateAvailability:"
                                        + updateInfo.updateAvailability() + " Flexible: " + updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                                + " Immediate: " + updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) );
                                if( updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ) {
                                    Globals.Log("PathAway", "Play Store Update is Available" );
                                    confirmMarketAppUpdate( updateInfo );
                                }
                                else
                                    mTechStoreCheckAppUpdate( "play" );
                            }
            );
            updateInfoTask.addOnFailureListener((Exception e) ->
                    {
                        Globals.Log("PathAway", "Play Store updateInfo Callback FAILED:" );
                        mTechStoreCheckAppUpdate( "play" );
                    }
            );


        }catch(Exception e){
            // If setup throws, the exception is only logged and no fallback check runs.
            Globals.LogException("PathAway", "Play Store Billing failed", e );
        }
        return 1;
    }
    /**
     * Editions not listed here return 0 and send no request. The Crawfisher URL has no market path
     * segment, but mkt is still sent in the query.
     */
    private int mTechStoreCheckAppUpdate( String mkt ) {
        String url;
        if( Globals.mBaseEdition.equals("Crawfisher") )
            url = "https://updates.example/appsAndroidCrawfisher/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("CrawfisherLE") )
            url = "https://updates.example/appsAndroidCrawfisherLE/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayFree") )
            url = "https://updates.example/appsAndroidPW5Trial/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayLE") )
            url = "https://updates.example/appsAndroidPW5LE/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayExp") )
            url = "https://updates.example/appsAndroidPW5Exp/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayPro") )
            url = "https://updates.example/appsAndroidPW5Pro/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayPrk") )
            url = "https://updates.example/appsAndroidPW5Prk/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayWea") )
            url = "https://updates.example/appsAndroidPW5Wea/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayPho") )
            url = "https://updates.example/appsAndroidPW5Pho/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayMarine") )
            url = "https://updates.example/appsAndroidPW5Marine/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwaySport") )
            url = "https://updates.example/appsAndroidPW5Sport/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else
            return 0;

        String ssaid = Util.getUID(this);
        // mLoginUserName must be non-null. It is sent as hex of its bytes in the default charset.
        String unhx = Globals.bytesToHex(Globals.mLoginUserName.getBytes());
        int curVersion = getCurrentAppVersion();
        url += "&uid="+ssaid;
        url += "&unhx="+unhx;
        url += "&mkt="+mkt;
        url += String.format("&ver=%d",curVersion);
        url += "&reg="+(nativeLib.isRegistered() ? "1" : "0");
        // The reply is written to a per-edition file in the cache directory and tagged 289.
        String sFile = this.getCacheDir().getAbsolutePath() + "/"+Globals.mEdition+"LatestVersion.json";
        HttpGetToFile request = new HttpGetToFile(this, handler, url, sFile);
        request.setarg(289);
        request.start();
        return 1;
    }

    private int issueHTTPGetLatestVersion( ) {
        // Only "market" installs query the Play Store. All others go straight to the "MTech"
        // server check.
        if( Globals.regtype.equals("market"))
            playStoreCheckAppUpdate();
        else
            mTechStoreCheckAppUpdate("MTech");
        // Two ad files, indexes 0 and 4, are fetched into the cache directory. Both are tagged
        // 292.
        if( Globals.edition != 17 ) { // Download ad updates
            String sFName = Globals.getAdFilename(0);
            String sFile = this.getCacheDir().getAbsolutePath() + "/"+sFName;
            String sURL = "https://updates.example/android/deviceads/"+sFName;
            HttpGetToFile request = new HttpGetToFile(this, handler, sURL, sFile);
            request.setarg(292);
            request.start();
            sFName = Globals.getAdFilename(4);
            sFile = this.getCacheDir().getAbsolutePath() + "/" + sFName;
            sURL = "https://updates.example/android/deviceads/" + sFName;
            HttpGetToFile request2 = new HttpGetToFile(this, handler, sURL, sFile);
            request2.setarg(292);
            request2.start();
        }
        return 1;
    }

    private String loadStringRes(int nResID) {
        return getResources().getString(nResID);
    }

    /**
     * The bitmap is sized to the drawable's intrinsic size, which must be positive or createBitmap
     * throws. Bounds must be set, because a Drawable with empty bounds draws nothing.
     */
    private static Bitmap getVectorBitmapRes(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }
    private static Bitmap getBitmapRes(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        final Bitmap bitmap;
        // Bitmap drawables are decoded again from the resource rather than reusing the drawable's
        // own bitmap.
        if (drawable instanceof BitmapDrawable) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        } else if (drawable instanceof VectorDrawable) {
            bitmap = getVectorBitmapRes((VectorDrawable) drawable);
        } else {
            // A null drawable or any other drawable type, such as a shape, ends up here.
            throw new IllegalArgumentException("unsupported drawable type");
        }
        return bitmap;
    }


    /**
     * Decodes a raw resource at full size. Any failure, including out-of-memory, is logged and
     * returns null, so callers must handle null.
     */
    private Bitmap loadBitmap(int resourceID) {
        try {
            InputStream is = this.getResources().openRawResource(resourceID);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            return BitmapFactory.decodeStream(is, null, options);
        }
        catch (IllegalArgumentException e) {
            Globals.LogException("PathAway", "loadBitmap Illegal argument exception. id=" + Integer.toString(resourceID), e);
        } catch (OutOfMemoryError e) {
            Globals.LogOutOfMemoryError("PathAway", "loadBitmap Out of memory error :(  id="+ Integer.toString(resourceID), e);
        } catch (Exception e) {
            Globals.LogException("PathAway", "loadBitmap Failed loadBitmap id=" + Integer.toString(resourceID), e);
        }
        return null;
    }

    /**
     * Returns a mutable ARGB_8888 copy of src with the colour channels inverted and alpha kept.
     * src itself is not changed. Needs width*height ints of extra memory, e.g. 4 MB for 1000x1000.
     */
    public Bitmap invertBitmap(Bitmap src) {
        Bitmap dest = src.copy(Bitmap.Config.ARGB_8888, true);
        int width = dest.getWidth();
        int height = dest.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        dest.getPixels(pixels, 0, width, 0, 0, width, height);
        for(int i = 0 ; i < pixelCount; i++) {
            // XOR with 0xFFFFFF flips only the low 24 bits, so 0xFF102030 becomes 0xFFEFDFCF.
            pixels[i] ^= 0xFFFFFF;
        }
        dest.setPixels(pixels, 0, width, 0, 0, width, height);
        return dest;
    }

    /**
     * Decodes a file at full resolution and rotates it by the given degrees. In night mode it
     * inverts and then tints the result. Returns null when decoding fails or any exception or
     * out-of-memory is caught.
     */
    private Bitmap loadBitmapFile(String filename, int rotate) {

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. In night mode
            // invertBitmap still makes an ARGB_8888 copy.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap ptrReturn = BitmapFactory.decodeFile(filename, options);
            // 0 and 360 skip the extra rotated copy. Other multiples of 360 still go through
            // createBitmap.
            if ((ptrReturn != null) && (rotate != 0) && (rotate != 360)) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // Filtering smooths the rotated pixels. The unrotated bitmap and the rotated one
                // are both in memory until the first is collected.
                Bitmap rotatedBMP = Bitmap.createBitmap(ptrReturn, 0, 0,
                        ptrReturn.getWidth(), ptrReturn.getHeight(), matrix, true);

                if(Globals.nightMode!=0) {
                    rotatedBMP = invertBitmap(rotatedBMP);
                    rotatedBMP = tintBitmap(rotatedBMP, -R.anim.abc_fade_in);
                }

                return rotatedBMP;

            } else {
                if(Globals.nightMode!=0) {
                    ptrReturn = invertBitmap(ptrReturn);
                    ptrReturn = tintBitmap(ptrReturn, -0x6F010000);
                }

                return ptrReturn;
            }

        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            Globals.LogException("PathAway", "loadBitmapFile Illegal argument exception. " + filename, e);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            Globals.LogOutOfMemoryError("PathAway", "loadBitmapFile Out of memory error :" , e);
        }
        catch (Exception e) {
            e.printStackTrace();
            Globals.LogException("PathAway", "loadBitmapFile Failed creating iCreateBitmapFromPixels: ", e);
        }
        return null;

    }

    /**
     * The EXIT button is offered only when gForceQuit > 0. It resets mDBUploadPhase to 0 and
     * starts the migrator if a backup is pending. Cancel only dismisses.
     */
    private void errorUploadingAlert(final String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("PathAway");
            builder.setMessage("Failed uploading file:\n" + msg);
            if (gForceQuit > 0) {
                builder.setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        mDBUploadPhase = 0;
                        if (needToBackupBeforeExit) {
                            startDBMigrator();
                        }
                    }
                });
            }
            builder.setCancelable(true);
            builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                }});
            AlertDialog alert = builder.create();
            alert.show();

        }
        catch (Exception e) {
            Globals.LogException("PathAway", "showFatalMessage Failed :" + msg, e);
        }
    }

    /**
     * Clearing fatalMsgBox lets the next showFatalMessage start fresh. A box shown without sign-in
     * also ends the process here through its dismiss listener.
     */
    public void dismissFatalMessageBox() {
        if (fatalMsgBox != null) {
            fatalMsgBox.dismiss();
            fatalMsgBox = null;
        }
        if ((Globals.isCrawfisherPRO() == true) && (nativeLib.isRegistered() == false)) {
            // The flag is set before the message is queued, so the handler already sees it when it
            // runs.
            showingRegistrationDialog = true;
            Message msg = new Message();
            msg.obj = null;
            msg.arg1 = 3;
            handler.sendMessage(msg);
        }
    }

    /**
     * Safe to call from any thread. The Thread object is only posted as a Runnable to the UI
     * thread and is never started. Every exit path saves the shutdown state before
     * System.exit(exitCode).
     */
    public void showFatalMessage(final String errmsg, final int exitCode, final boolean allowSignin) {
        PathAwayPro.this.runOnUiThread(new Thread() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PathAwayPro.this);
                    builder.setTitle("PathAway");
                    builder.setMessage(errmsg);

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            fatalMsgBox.dismiss();
                            fatalMsgBox = null;
                            saveLastShutdownState();
                            System.exit(exitCode);
                        }
                    });

                    builder.setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            fatalMsgBox.dismiss();
                            fatalMsgBox = null;
                            saveLastShutdownState();
                            System.exit(exitCode);
                        }
                    });

                    // With sign-in allowed the box cannot be cancelled, and the Sign in button
                    // keeps the process alive.
                    if (allowSignin) {
                           builder.setCancelable(false);
                           builder.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                fatalMsgBox.dismiss();
                                fatalMsgBox = null;
                                Globals.mLoginState = -1;
                                 showPathAwayLoginDialog(getBaseContext(), "login", "PW",
                                        Globals.mLoginReasonID,
                                        Globals.mLoginReason,
                                        Globals.mLoginReasonDetail);
                            }
                        });
                    }
                    else {
                        // Without sign-in, any dismissal ends the process: back, touch outside, or
                        // a programmatic dismiss.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                fatalMsgBox = null;
                                saveLastShutdownState();
                                System.exit(exitCode);
                            }
                        });
                    }

                    // Assigned before show(), so the listeners above can reach it when they fire.
                    fatalMsgBox = builder.create();
                    fatalMsgBox.show();

                }
                catch (Exception e) {
                    Globals.LogException("PathAway", "showFatalMessage Failed :" + errmsg, e);
                }
            }
        });
    }

    /**
     * EXIT runs doShutdown before exiting with exitCode. Cancel leaves the app running.
     */
    public void showExitAnywayConfirm(final String msg, final int exitCode) {
        PathAwayPro.this.runOnUiThread(new Thread() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PathAwayPro.this);
                    builder.setTitle("PathAway");
                    builder.setMessage(msg);
                        builder.setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                doShutdown();
                                System.exit(exitCode);
                            }});
                    builder.setCancelable(true);
                    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                            }});
                    AlertDialog alert = builder.create();
                    alert.show();

                }
                catch (Exception e) {
                    Globals.LogException("PathAway", "showExitAnywayConfirm Failed :" + msg, e);
                }
            }
        });
    }

    /**
     * Returns false only when the file cannot be read. An empty file returns true without
     * notifying. Content is expected as at least two newline-separated lines, and the first two
     * are passed on.
     */
    boolean processSavedSMSLocation(String filename) {
        String msg = iReadTextFile(filename);
        if (msg == null)
            return false;
        if (msg.length() > 0) {
            String[] parts = msg.split("\n");
            notifySMSReceived(parts[0], parts[1]);
        }
        return true;
    }
        
   /**
    * Shown at most once per instance, because the flag is never cleared here. Only
    * isCrawfisherPRO() offers Restore Backup.
    */
   public void reportCorrupted(Context context) {
        if (gReportedDatabaseCorrupted == true)
            return;
        gReportedDatabaseCorrupted = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("PathAway");
        if (Globals.isCrawfisherPRO()) {
            builder.setMessage("Database Corrupted\nThe database has been saved and a new database will be created.\nPlease report this problem in detail to GalneVel Support.\nChoose Exit to restart with a new database, or attempt to Restore from the backup.");
            builder.setNegativeButton("Restore Backup", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    dialog.cancel();
                    PathAwayPro.this.iRestoreAllData();
                }
            });
            builder.setPositiveButton(R.string.exitstring, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    System.exit(0);
                }
            });
        } else {
            builder.setMessage("Database Corrupted\nThe database has been saved and a new database will be created. You can attempt to recover the files using Sqlite tools.\nPlease report this problem in detail to PathAway Support.\nThe App will need to be restarted.");
            builder.setPositiveButton(R.string.exitstring, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                     saveLastShutdownState();
                    System.exit(0);
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Does nothing while an expiry message is pending or an ad, sub-activity or purchase dialog is
     * showing. Setting mWaitingOnExpiredMessage before posting keeps repeated calls within the
     * delay from queueing duplicates.
     */
    public void actionExpired() {

        if (mWaitingOnExpiredMessage == false &&
                !showingFullScreenAdDialog &&  !inSubActivity && !showingPurchaseDialog) {

            if (!(Globals.isCrawfisherPRO()) && (Globals.showAds == false)) {
                setToEdition(Globals.mBaseEdition, true);
            }

            mWaitingOnExpiredMessage = true;
            Message msg = new Message();
            msg.obj = null;
            msg.arg1 = 33;
            handler.sendMessageDelayed(msg, Globals.TrialExpiredAd_Delay);

        }
    }

    /**
     * Records the start point and time for a new gesture. Returns early while background work runs
     * or the license is invalid.
     */
    private void touch_start(float x, float y, int pointerCount) {
        if (Globals.gInJNIBackgroundThread) return;
        try {

            if(!((PathAwayApp)getApplicationContext()).isLicenseValid()) {

                return;
            }

            mFlinging = 0;
            mLastDist = 629145.0f;
            mPointerCount = pointerCount;
            mX = x;
            mStartX = x;
            mY = y;
            mStartY = y;
            isTouchDown = true;
            isTapAndHold = true;

            // With several pointers, native code gets 0,0 instead of coordinates.
            if(pointerCount>1) {
                mTappedOn = nativeLib.nativeTouchStart(1, pointerCount, 0, 0);
            }
            else {
                mTappedOn = nativeLib.nativeTouchStart(1, pointerCount, (int)x, (int)y);
            }
            // Any native result other than 32 collapses to 1, so mTappedOn is -1 before the first
            // touch and then 1 or 32.
            if(mTappedOn != 32)
                mTappedOn = 1;
            // uptimeMillis is monotonic and unaffected by wall-clock changes.
            mStartTime = SystemClock.uptimeMillis();

        } catch (Exception e) {
            Globals.LogException("PathAway", "touch_start", e);
        }
    }


    private void touch_move(float x, float y) {
        if (Globals.gInJNIBackgroundThread) return;
        try {
            // Returns when either coordinate is unchanged, so a move along only one axis is not
            // forwarded.
            if(mX == x || mY == y) return;
            mX = x;
            mY = y;
            nativeLib.nativeTouchMove(1, mPointerCount, (int)x, (int)y);
            if (mView != null) {
                mView.invalidate();
                mView.refreshDrawableState();
            }
        } catch (Exception e) {
            Globals.LogException("PathAway", "touch_move", e);
        }
    }


    /**
     * Acts once per touch. isTouchDown is cleared before the background check, so an up during
     * background work is used up without a native end. Returns true only when the end reached
     * native code.
     */
    private boolean touch_up(float mx, float my, boolean fromScale) {
        if(isTouchDown) {
            try {

                mX = mx;
                mY = my;
                Globals.LogD("PathAway", "touch_up x=" + mX + " y=" + mY + " isTouchDown= " + (isTouchDown?"true":"false"));
                isTouchDown = false;
                mFlinging = 0;

                if (Globals.gInJNIBackgroundThread)
                    return false;

                setFullScreen();
                nativeLib.nativeTouchEnd(1, (int)mX, (int)mY, fromScale);
                nativeLib.setMapDirty(3);
                mView.invalidate();
                mView.refreshDrawableState();
                return true;

            } catch (Exception e) {
                Globals.LogException("PathAway", "touch_up", e);
            }
        }
        return false;
    }

    private void touch_scale_end(float x, float y)
    {
        try {
            isTouchDown = false;
            if (Globals.gInJNIBackgroundThread)
                return;

            // Each unit of y-x adds 4 px to the width. With size 1000, x=100 and y=150 the width
            // is 1200 and the zoom 1.2. The int cast truncates, so y-x=0.1 gives 1.0. A size of 0
            // yields infinity or NaN rather than throwing.
            float newWidth = (int)(offScreenBitmapSize+(y-x)*4.0f);
            float scaleWidth = newWidth / (float)offScreenBitmapSize;

            Globals.LogD("PathAway", "touch_scale_end destWidth: " + newWidth + " zoomFactor: " + scaleWidth);
            nativeLib.nativeTouchScaleEnd(scaleWidth);

            mLastDist = 629145.0f;

        } catch (Exception e) {
            Globals.LogException("PathAway", "touch_scale_end", e);
        }

    }

    private void touch_scale(float x, float y) {
        if (Globals.gInJNIBackgroundThread)
            return;
        try {
            float newWidth = (int)(offScreenBitmapSize+(y-x)*4.0f);
            float scaleWidth = newWidth / (float)offScreenBitmapSize;
            float dc;
            if (mLastDist == 629145.0f)
                dc = 1.0f;
            else {
                // Incremental factor since the last sample. With size 1000, previous y 150 and y
                // 160 it is 1040/1000 = 1.04. The first sample after a reset uses 1.0.
                dc = (int)(offScreenBitmapSize+(y-mLastDist)*4.0f) / (float)offScreenBitmapSize;
            }

            Globals.LogD("PathAway", "touch_scale  destWidth: " + newWidth + " zoomFactor: " + scaleWidth);
            nativeLib.nativeTouchScale(scaleWidth, dc);
            // Stores y, not a distance. The next call measures its change from this value.
            mLastDist = y;

            if (mView != null) {
                mView.invalidate();
                mView.refreshDrawableState();
            }

        } catch (Exception e) {
            Globals.LogException("PathAway", "touch_scale", e);
        }
    }

    /**
     * Distance down from the top, e.g. canvasHeight 1000, offset 0, pivot 100, marker 10, density
     * 2 gives 1000-100-100 = 800. Truncated toward zero.
     */
    private int getScreenPivotY(int offset) {
        return (int) (canvasHeight - offset - Globals.TRACKUP_SCREENPIVOT_Y - (Globals.mPositionMarkerSize * 5 * Globals.gScreenDensity));
    }

    private void touch_rotate_end(float x) {
        try {
            isTouchDown = false;
            if (Globals.gInJNIBackgroundThread)
                return;

            nativeLib.nativeTouchRotateEnd(x);

        } catch (Exception e) {
            Globals.LogException("PathAway", "touch_scale_end: ", e);
        }
    }

    private void touch_rotate(float x) {
        if (Globals.gInJNIBackgroundThread)
            return;
        try {
            nativeLib.nativeTouchRotate(x);
            if (mView != null) {
                mView.invalidate();
                mView.refreshDrawableState();
            }
        } catch (Exception e) {
            Globals.LogException("PathAway", "touch_scale", e);
        }
    }

    private void touch_cancel() {
            if (Globals.gInJNIBackgroundThread)
                return;
            nativeLib.nativeTouchCancel();
    }

    /**
     * Only the first failure since clearOutOfMemState collects garbage and frees native temp
     * memory. A count of 100 ends the process.
     */
    private void outOfMemState() {
        if (memFailCount == 0) {
            System.gc();
            nativeLib.freeTempMem();
            memFailCount++;
        }
        if (memFailCount == 100)
            System.exit(0);
    }

    private void clearOutOfMemState() {
        memFailCount = 0;
    }

    /**
     * Runs once per instance. commit() writes synchronously on the calling thread.
     */
    private void setIsFirstDraw() {
        if (mIsFirstDraw) {
            mIsFirstDraw = false;
            SharedPreferences prefs = getSharedPreferences("Prefs_World", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("appStartedNumber", 0);
            editor.commit();
        }
    }

    // Midpoint of the line; the fraction argument is not applied
    private Point getCenterPointOnLine(double lat1, double lon1, double lat2, double lon2, double fraction){
        Point p = new Point();
        // The x result averages the first and third arguments, and y the second and fourth.
        // (10,20) and (31,40) give (20,30) after truncation.
        p.x = (int) (lat1 * 0.5 + lat2 * 0.5);
        p.y = (int) (lon1 * 0.5 + lon2 * 0.5);
        return p;

    }

    private Point motionGetCenterPointOnLine(MotionEvent event, double fraction){
        float x1 = event.getX(0);
        float y1 = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);

        return getCenterPointOnLine(x1, y1, x2, y2, fraction);
    }

    /**
     * Euclidean distance between the first two pointers. The event must have at least two
     * pointers.
     */
    private float spacing(MotionEvent event) {
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * True when the two pointers moved more than 50 px in opposite directions on one axis. For
     * example, pointer 0 from x 100 to 40 and pointer 1 from 200 to 260. Exactly 50 does not
     * count.
     */
    private boolean isOppositeDirections(float x1, float y1, float x2, float y2, MotionEvent event) {
        float xd1 = x1 - event.getX(0);
        float xd2 = x2 - event.getX(1);
        float yd1 = y1 - event.getY(0);
        float yd2 = y2 - event.getY(1);
        return (((xd1 > 50.0f) && (xd2 < -50.0f))||((yd1 < -50.0f) && (yd2 > 50.0f))||
                ((xd1 < -50.0f) && (xd2 > 50.0f))||((yd1 > 50.0f) && (yd2 < -50.0f)));
    }

    /**
     * atan2 of the differences in radians, in -π..π. getMotionAngle passes screen x,y despite the
     * parameter names.
     */
    private double rCalcCourse(double lon1, double lat1, double lon2, double lat2)
    {
        double dfCourse = Math.atan2(lat1 - lat2, lon1 - lon2);
        return dfCourse;
    }

    private float getMotionAngle(MotionEvent event) {
        double angle = rCalcCourse(event.getX(1), event.getY(1), event.getX(0), event.getY(0));
        // Degrees from pointer 0 toward pointer 1 in -180..180. The % 360 leaves that range
        // unchanged. With screen y pointing down, pointer 1 straight below gives 90.
        return (float)((float)(180 * angle / Math.PI) % 360);
    }

    /**
     * Wraps the difference into -180..180. With last 170 and current -170 the raw -340 becomes 20.
     * One correction is enough only while both inputs lie within -180..180.
     */
    float correctAngleDiff(float mLastMotionAngle, float motionAngle) {
        float diff = motionAngle - mLastMotionAngle;
        Globals.LogD("PathAway", "correctAngleDiff diff=" + diff + " startAngle="+mLastMotionAngle+" currentAngle: " + motionAngle);
       if (diff < -180)
            diff += 360;
        if (diff > 180)
            diff -= 360;
        Globals.LogD("PathAway", "correctAngleDiff result=" + diff + " startAngle="+mLastMotionAngle+" currentAngle: " + motionAngle);
        return diff;
    }


	/*
	 * The primary touch event processor
	 * All touches come here
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
	
		float x,y;
		Globals.resetIdle();

		x=event.getX();
		y=event.getY();

		mPointerCount=event.getPointerCount();

		/*
		 * Give the gesture detector the first chance at single-finger touches (e.g. tap-and-hold),
		 * unless a two-finger, zoom or rotate mode is active or an event is buffered.
		 */
	    if (	(mPointerCount<=1) &&  
	    		(pointerMode & (2 | 4 | 8))==0 &&
	    		mTappedOn != 32 &&
	    		(mSavedMotionEvent==null) &&
        		mView.mDetector.onTouchEvent(event))
        {
        	return true;
        }

		int action=event.getAction();

		if (action==MotionEvent.ACTION_DOWN)
		{
			Globals.LogD("PathAway","ACTION_DOWN= x="+x+" y="+y);

            if (isTouchDown)
            {
                Globals.LogD("PathAway","ACTION_DOWN touch state is still down");
            	// A DOWN arriving while the previous touch is still down: if touch_up reports it
            	// handled the stale touch, this event is parked and every MOVE and UP is swallowed
            	// until the next DOWN clears it.
            	if (touch_up(mX,mY,false))
            	{
            		mView.cancelAnimations();
           		 
            		Globals.LogD("PathAway","ACTION_DOWN Saving Motion Event");

	            	mSavedMotionEvent=event;

	            	// don't allow further touch scrolls
	            	mAllowSingleClick=false;
	            	
	            	return true;
            	}
            }
           	mAllowSingleClick=true;
		}
		else if (!isTouchDown && action==MotionEvent.ACTION_MOVE)
		{
			if (mSavedMotionEvent!=null)
				return true;

            Globals.LogD("PathAway","ACTION_MOVE without touchdown, do a touchdown");

            action=MotionEvent.ACTION_DOWN;
		}

	    switch (action){
	    case MotionEvent.ACTION_DOWN:
			Globals.LogD("PathAway","ACTION_DOWN= x="+x+" y="+y);

		    mView.cancelAnimations();

		    mSavedMotionEvent=null;

            Globals.LogD("PathAway","ACTION_DOWN starting");

            // -1 and -999999 are "not yet measured" markers; the MOVE branch tests for exactly
            // these values.
            pointerMode =1;
            lastDrawnAngle =(float)-1.0;
            startAngle =(float)-999999.0;
            startDist =(float)-1.0;
            newDist =(float)0.0;

            touch_start(x,y,mPointerCount);

            if (mPointerCount>1) {
                mStartX2 = event.getX(1);
                mStartY2 = event.getY(1);
            }
            else
            {
                mStartY2 =(float)-999999.0;
                mStartX2 =(float)-999999.0;
            }
	        break;

	    case MotionEvent.ACTION_MOVE:
	    	if (mSavedMotionEvent!=null)
                {
                    return true;
                }
                
                float offsetDist=(float)0.0;
                float offsetAngle=(float)0.0;
                float offsetAbsDist=(float)0.0;
                boolean opposingDirections=false;

	            if (mPointerCount >1)
	            {
	                // The second finger may land after the first finger's DOWN, so its start point
	                // is taken on the first two-finger MOVE.
	                if (mStartX2==(float)-999999.0 || mStartY2==(float)-999999.0)
	                {
	                	mStartX2= event.getX(1);
	                	mStartY2= event.getY(1);
	                }
		                
            	    newDist = spacing(event);
            	    opposingDirections = isOppositeDirections(mStartX, mStartY, mStartX2, mStartY2, event);
                    if (startDist<(float)0.0)
                    {
                        startDist = newDist;
                    	maxDist = (float)0.0; // for TOUCH_ZOOM check
                        offsetAbsDist = (float)0.0;
                        offsetDist = (float)0.0;
                    }
                    else
                    {
                        offsetDist = newDist - startDist;
                        
						offsetAbsDist = Math.abs(offsetDist);
                        if (offsetAbsDist>maxDist)
                        {
                        	maxDist = offsetAbsDist;
                        }

                    }

                    currentAngle = getMotionAngle(event);
                	
                	// set the start angle here, since we can't do it in ACTION_DOWN because
                	// we can't tell whether its a 2 finger touch or not when the first finger goes down.
                    if (startAngle==(float)-999999.0) {
					    lastDrawnAngle = currentAngle;
					    startAngle = currentAngle;
                    	offsetAngle=0;
                    } else {
					    offsetAngle = correctAngleDiff(startAngle, currentAngle);
                    }
	            }
	            
	            Globals.LogD("PathAway","ACTION_MOVE= x="+x+" y="+y
	            		+" offsetDist: "+offsetDist
	            		+" startAngle: "+startAngle
	            		+" currentAngle: "+currentAngle
	            		+" offsetAngle: "+offsetAngle
	            		+" maxDist: "+maxDist
	            		+" oppositedir:"+(opposingDirections?"1":"0")
	            		);

	            if (!Globals.isCrawfisher() && nativeLib.isInCalMapDragMode())
	            {
	            	if (pointerMode == 1)
	            		if (mPointerCount>1 && mTappedOn==32)
	            		{
	                        touch_start(x,y,mPointerCount);

	                        pointerMode=16;
	            		}
	            		
	            }
	            else
	            {
		            if (pointerMode == 1 && mPointerCount>1 && mTappedOn==1) {
                        // Thresholds scale with screen density: at 160 dpi this is 160*5/180 ≈ 4.4
                        // px of finger spread before two-finger mode starts.
                        if (newDist>gScreenDPI*(float)5.0/(float)180.0) {
		            		pointerMode = 2;
		            		touchCenterPoint=motionGetCenterPointOnLine(event, newDist);
		            		
		            		// cancel the touch event from previous touch
		                    touch_cancel();
		            	}
		            }
		
		            if (mPointerCount>1 && (pointerMode &2)!=0)
		            {
		                // Rotation starts only if the fingers turned more than 5 degrees in
		                // opposing directions while the spread never changed by 28/180 inch (≈24.9
		                // px at 160 dpi); once zoom has moved them further, rotation can no longer
		                // start.
		                if ((pointerMode &8) ==0 &&
                                (Math.abs(offsetAngle)>(float)5.0 && opposingDirections &&
                                        (maxDist < gScreenDPI*(float)28.0/(float)180.0))) {
                            // Adds the rotate bit and drops single touch, e.g. 2 becomes 10; zoom
                            // below does the same with bit 4, so both can be active at once.
                            pointerMode =(pointerMode | 8) & ~1;
		                Globals.LogD("PathAway","ACTION_MOVE Start TOUCH_ROTATE");
		                }
		                if ((pointerMode &4) ==0 &&
                                (offsetAbsDist > gScreenDPI*(float)14.0/(float)180.0)) {
                            pointerMode =(pointerMode | 4) & ~1;
		                    Globals.LogD("PathAway","ACTION_MOVE Start TOUCH_ZOOM");
		                }
		            }
	            } //end else
	            
	            if (pointerMode == 16) {
	            	if (mPointerCount>1) {
		            	float x1 = event.getX(1);
		            	float y1 = event.getY(1);

		            	// Move mode pans by how much the finger spread shrank on each axis,
		            	// doubled: start spread 100 px and now 80 px gives touch_move(40, …).
		            	float startDiffX=Math.abs(mStartX2-mStartX);
		            	
		                float diffX=startDiffX - Math.abs(x1-x);

		            	float startDiffY=Math.abs(mStartY2-mStartY);

		            	float diffY=startDiffY - Math.abs(y1-y);

		            	mX=(float)-999999.0;
		            	mY=(float)-999999.0;

		            	if (diffX !=(float)0.0 || diffY!=(float)0.0) {
                            touch_move(diffX * (float)2.0,
                                    diffY * (float)2.0);
		            	}
	            	}
	            } else if (pointerMode == 1) {
	                touch_move(x,y);
	            }


	            if (mPointerCount>1)
	            {
		            // Scaling is applied only after the spread has changed by more than 10 px from
		            // its start.
		            if ((pointerMode &4)!=0 && mPointerCount>1 && Math.abs(offsetDist)>(float)10.0)
		            {
						touch_scale(startDist,newDist);
		            }
	
					// mPointerCount>1 because pointerMode may not change if rotation is not started
				    if ((pointerMode &8)!=0 && mPointerCount>1)
				    {
                        float diff = correctAngleDiff(
                                lastDrawnAngle, currentAngle);

					    Globals.LogD("PathAway","TOUCH_ROTATE lastDrawnAngle: "+lastDrawnAngle
							    +" currentAngle: "+currentAngle
							    +" offsetAngle: "+diff
							    +" pointerCount:"+mPointerCount
							    );


						// lastDrawnAngle is advanced only when a rotation is drawn, so turns under
						// 1 degree add up until they pass the threshold.
						if (diff>=(float)1.0||diff<=(float)-1.0) {
                            touch_rotate(diff);
						
						    lastDrawnAngle = currentAngle;
						}
				    }

	            }
	            
	            break;
	    case MotionEvent.ACTION_UP:
	    	if (mSavedMotionEvent!=null)
                {
                    return true;
                }
                
	           // Ending a zoom or rotate never calls touch_up, so it cannot register as a tap.
	           if ((pointerMode &(4 | 8))!=0) {
	        	   
				    if ((pointerMode & 4) !=0) {
					    touch_scale_end(startDist,newDist);
				    }
				    if ((pointerMode & 8) !=0) {
	                    float angleDiff = correctAngleDiff(lastDrawnAngle,currentAngle);
					    touch_rotate_end(angleDiff);
				    }
	           } else {
	            Globals.LogD("PathAway","ACTION_UP= x="+x+" y="+y);

					touch_up(x,y,mAllowSingleClick);
	              }

				// 0 until the next DOWN sets single-touch mode again.
				pointerMode =0;
	            break;
	    default:
	    	return false;
            }

	    return true;
	}
	
	private void iTapAndHoldStarted()
	{
		isTapAndHold=true;
		
        // Short 100 ms buzz marks tap-and-hold; any failure to vibrate is ignored.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v!=null)
        {
        	try
        	{
				v.vibrate(100);
        	}
	        catch (Exception e) {}
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Digits, space, enter and D-pad keys are consumed here so the default Activity handling
        // never sees them.
        switch (keyCode) {
        case KeyEvent.KEYCODE_0:
        case KeyEvent.KEYCODE_1:
        case KeyEvent.KEYCODE_2:
        case KeyEvent.KEYCODE_3:
        case KeyEvent.KEYCODE_4:
        case KeyEvent.KEYCODE_5:
        case KeyEvent.KEYCODE_6:
        case KeyEvent.KEYCODE_7:
        case KeyEvent.KEYCODE_8:
        case KeyEvent.KEYCODE_9:
            return true;

        case KeyEvent.KEYCODE_SPACE:
        case KeyEvent.KEYCODE_ENTER:
            return true;

        case KeyEvent.KEYCODE_DPAD_CENTER:
        	return true;

        case KeyEvent.KEYCODE_DPAD_LEFT:
            return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return true;
        case KeyEvent.KEYCODE_DPAD_UP:
            return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return true;

        }

        return super.onKeyDown(keyCode, event);
	}



        @Override
	protected void onStart()
	{
		PathAwayApp app=(PathAwayApp) getApplicationContext();

		gStopped=false;
		super.onStart();

		if (Globals.gInJNIBackgroundThread)
			return;

		if (Globals.getAppLoading()==0)
			nativeLib.reinitViewScreens();
	
	}



	   private void setKeepScreenOnState()
	   {
		   int prefsGeneralStayOn=nativeLib.getPrefsGeneralStayOn();
		   boolean enabled=false;
		   // The screen is kept on only when GPS is in use and bit 2 of the stay-on preference is
		   // set.
		   if (mUseGPS!=0 && (prefsGeneralStayOn&2)!=0)
			   enabled=true;
			   
		   mView.setKeepScreenOn(enabled);
	   }

       private void doResume()
       {
    	   if (Globals.gInJNIBackgroundThread)
    		   return;

    	   nativeLib.enterForegroundMode();

    	   setKeepScreenOnState();
		   
			mView.pwInvalidate();
       }

   	@Override
	protected void onResume() {
   	    super.onResume();
   		gPaused=false;
		PathAwayApp app=(PathAwayApp) getApplicationContext();

   		nativeLib.setActiveActivity(mainActivity);
   		
   		if (Globals.getAppLoading()!=0)
   			return;
   			
   		// While a progress dialog is up the resume work is deferred and only flagged in
   		// resumeSuspended.
   		if (PathAwayApp.progressDialog==null)
   			doResume();
   		else
   			resumeSuspended=true;
   		

	 }

   	@Override
	protected void onPause() {	
		PathAwayApp app=(PathAwayApp) getApplicationContext();

		super.onPause();
		gPaused=true;

   		if (Globals.getAppLoading()!=0)
   			return;
   			
		// The keep-screen-on flag is dropped before the background-thread check, so it is cleared
		// even when the rest of the pause is skipped.
		if (mView!=null)
			mView.setKeepScreenOn(false);
		
		if (Globals.gInJNIBackgroundThread)
			return;

		bitmapCacheFree();
	}

   	
	@Override
	protected void onStop() {
		
		PathAwayApp app=(PathAwayApp) getApplicationContext();

		if (Globals.getAppLoading()==0)
		{
	   	    if (Globals.gInJNIBackgroundThread)
	   	    {
	   	    	super.onStop();
	   	    	return;
	   	    }

			nativeLib.enterBackgroundMode();

			if (mSensorManager!=null)
				if (mCompassSensorOn)
				{
					mSensorManager.unregisterListener(mListener);
					mCompassSensorOn=false;
					gHaveCompassHeading=false;
				}

			if (inSubActivity)
				; // skip shutting down
			else
			{
				int prefsGeneralStayOn=nativeLib.getPrefsGeneralStayOn();
				int prefsIsTracking=nativeLib.getPrefsIsTracking();

				// && binds tighter than ||, so a Crawfisher PRO build always keeps the wakelock;
				// otherwise all of stay-on bit 4, GPS initialised, GPS in use and tracking on are
				// needed.
				if (((prefsGeneralStayOn & 4)!=0) && 
						gpsIsInitialized && mUseGPS!=0 && prefsIsTracking==1 || Globals.isCrawfisherPRO())
				{
					// ensure wakelock still alive in case screen turned off.
					if (cpuWakeLock!=null)
						cpuWakeLock.acquire();
				}
				else
				{
					nativeLib.onMainActivityDestroy();

				    if (cpuWakeLock!=null)
				    {
						if (cpuWakeLock.isHeld())
						{					
							cpuWakeLock.release();
						}
				    }
					
				    Globals.lastShutdown=true;

				}
			}
		}

		super.onStop();

		bitmapCacheFree();
		gStopped=true;
	}
	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("requesting_location_updates"))
		{
			setButtonsState(prefs.getBoolean("requesting_location_updates",false));
			return;
		}
	}
	
	
	void   saveLastShutdownState() {	
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("lastshutdown", Globals.lastShutdown);
		editor.commit();
	}
	
	
	void  doShutdown() {
		// Every failure is caught and logged so onDestroy still reaches super.onDestroy.
		try {
		nativeLib.onMainActivityDestroy();
		
		saveLastShutdownState();

		if (Globals.isCrawfisherPRO())
		{
			if (Globals.gUSBSupport!=null)
			{
				Globals.gUSBSupport.destroy();
				Globals.gUSBSupport=null;
			}
		}

		Globals.Log("PathAway","Shutting down *********************");

		} catch (Exception e) {
			Globals.LogException("PathAway","Shutdown Failed",e);
		}
	}
	
	
	   @Override
	    protected void onDestroy() {

		   doShutdown();
		   // The account checks and the location broadcasts end with this activity
		   if (checkAccountThread != null)
			   checkAccountThread.interrupt();
		   LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationUpdatesReceiver);
		   
	        super.onDestroy();

	    }
	   
	   /*
	    * Passes a location to the native code; runs on the UI thread.
	    */
		private void reportNewLocationMainThread(Location location)
		{
			if (Globals.gInJNIBackgroundThread)
				return;

            lastLocation=location;
			
	        double latitude=location.getLatitude();
	        double longitude=location.getLongitude();

	        // Fixes without accuracy or speed keep the previous values; accuracy starts at 10000 m
	        // until the first one.
	        if (location.hasAccuracy())
                accuracyMeters = location.getAccuracy();

	        if (location.hasSpeed())
                speedMetresPerSec = location.getSpeed();

	        location.getTime();

	        // The timestamp passed on is the device clock in ms, not the fix time.
	        long curTime=(long) iGetCurrentTime();

	        boolean usecompass=false;

	        if (location.hasBearing())
	        {
	        	float bearing=location.getBearing();
	        	int courseBearing=(int) bearing;

	        	// use the compass heading if it's available and the GPS has no bearing
	        	// or we're moving slowly
	        	if ((!(bearing > 0.0) ||
	        			mCompassSensorOn && gHaveCompassHeading && !(speedMetresPerSec > gsMaxSpeedForCompassMPS))
	        			&& mCompassSensorOn && gHaveCompassHeading)
	        	{
	        		usecompass=true;
	        	}

	        	// When the compass wins, gCourseBearing keeps its last GPS value (-1 before any).
	        	if (!usecompass)
	        		gCourseBearing=courseBearing;
	        }

	        location.getProvider();
	        
	        // Marker value sent when the fix has no altitude.
	        double altitude=-100000000;
	        if (location.hasAltitude())
	        	altitude=location.getAltitude();

          if (Globals.gInJNIBackgroundThread)
	    		return;
	        
	        nativeLib.setGPSLocation(accuracyMeters,latitude,longitude,
	        		altitude, curTime,
	        		speedMetresPerSec,gCourseBearing,
	        		usecompass
	        		);
	        
		}
	    
	    private void reportNewLocation(Location location)
	    {
	    	if (location==null)
	        	return;
	        	
	        // Fixes arriving while a report is in progress are dropped.
	        if (processingLocation)
	        	return;
	        
	        if (mUseGPS==0) // no GPS available
	        {
	        	return;
	        }

	        if (Globals.gInJNIBackgroundThread)
	    		return;
	        
	        lastLocation=location;
			
	        // run() is posted to the UI thread, not started as a thread; it reads lastLocation
	        // when it runs, so the newest fix is reported.
	        Thread t=new Thread()
	        {
	        	@Override
	        	public void run()
	        	{
		    		if (Globals.gInJNIBackgroundThread)
		    			return;
		    		
	        		processingLocation=true;

		        	reportNewLocationMainThread(lastLocation);
		        	
		        	processingLocation=false;
	        	} 
	        };
	        
	        mainActivity.runOnUiThread(t);

	    }
	    
    private void callback(int depth) {
    	if (depth < 5) {
    	    System.out.println("In Java, depth = " + depth + ", about to enter C");
    	    System.out.println("In Java, depth = " + depth + ", back from C");
    	} else
    	    System.out.println("In Java, depth = " + depth + ", limit exceeded");
        }
  
  private void iCleanupMemory()
  { System.gc(); }


	void iRotateMapCanvasStart(int angle,int x,int y)
	{
		mMapCanvas.save();
		// Canvas rotation is clockwise, so 360-angle turns the map back by angle; each Start must
		// be paired with Finish to balance save and restore.
		mMapCanvas.rotate(360-angle,x,y);
	}
  
	void iRotateMapCanvasFinish(int angle,int x,int y)
	{
		mMapCanvas.restore();
	}
    
  
  private double iGetCurrentTime()
  { 
	return System.currentTimeMillis();
  }
  
  private long iGetCurrentTimeTicks()
  { 
	// return number of ms since the cutoff below
	long decemberCutoffMS=(1387584000000L); // Sat Dec 21 2013 00:00:00 UTC
	
	return System.currentTimeMillis() - decemberCutoffMS;

  }

  
  private void iSetSpeed(float speed)
  {
  	speedMetresPerSec=speed;
  }
  
  private String iGetLocaleFormattedDate(int time)
  {
  	String s;

  	// time is in seconds; widening to long before multiplying by 1000 avoids int overflow, e.g.
  	// 1,400,000,000 s.
  	Date date = new Date((long)time*1000);
  	DateFormat df;
  	
  	df = DateFormat.getDateInstance();

  	s=df.format(date);
  	return s;
  }
      
  private String iGetLocaleFormattedTime(int time)
  {
  	String s;

  	Date date = new Date((long)time*1000);
  	DateFormat df;
  	
  	df = DateFormat.getTimeInstance();

  	s=df.format(date);
  	return s;
  }
  
      
  int iGetTimeZoneOffsetMinutes()
  {
		return Globals.getTimeZoneOffsetMinutes();
  }
  
    
  private String iGetPrettyDateTime(int time, boolean isUTC)
  {
		return Globals.getPrettyDateTime(time,isUTC);
  }
  
  
  private String iGetFormattedDateTime(int time, boolean isUTC)
  {
		return Globals.getFormattedDateTime(time,isUTC);
  }
  
  private int iRenameFile(String oldPathName, String newPathName)
  {
	  File oldFile=new File(oldPathName);
	  
	  File newFile=new File(newPathName);
	  
	  // 0 on success, -1 on failure; iDeleteFile and iCreateFolders use the same codes.
	  boolean resp=oldFile.renameTo(newFile);
	  
	  return (resp?0:-1);
  }
  
  
  /**
   * Count, Name and Type index into the listing stored by the last sGetFilesInFolder call; it is
   * null after Release or when that listing failed.
   */
  private int sGetFilesInFolderCount()
  {
	  	return gsGetFilesList.length;
  }
  
  
  private String sGetFilesInFolderName(int ndx)
  {
		String abspath=gsGetFilesList[ndx].getAbsolutePath();

  		return abspath; 
  }
  
  
  private int sGetFilesInFolderType(int ndx)
  {
	  	return ((gsGetFilesList[ndx].isFile())?1:0);  	
  }
  
      
  private int sGetFilesInFolder(String path)
  {
  	  File oDir = new File(path);

  		// A missing or unreadable folder gives 0 entries.
  		gsGetFilesList = oDir.listFiles();
  		if (gsGetFilesList==null)
  			return 0;
  		
  		return gsGetFilesList.length;
    }
  
      
  /**
   * Recursively deletes the contents, not the folder itself, and stops at the first failure with
   * -1; a missing folder returns 0.
   */
  private int iEraseAllFilesInFolder(String path)
  {
  	  File oDir = new File(path);

  		File files[] = oDir.listFiles();
  		if (files==null)
  			return 0;
  		
  		int resp=0;
  		
  		for (int index=0; 
  				resp==0 && index<files.length;
  				index++)
  		{
  			boolean s=files[index].isFile();
  			String name;
  			if (files[index].isDirectory())
  			{
  				name=files[index].getName();
  		  		resp= iEraseAllFilesInFolder(files[index].getAbsolutePath());
  			}
  	  		if (resp==0)
  	  			resp=(files[index].delete() ? 0 : -1);
  		}
  		
  		return resp;
    }
  
  private void sGetFilesInFolderRelease()
  {
	 gsGetFilesList=null;
  }

  
  private int iGetFilesInFolderCount(File files[])
  {
	  	return files.length;  	
  }
  
  private String iGetFilesInFolderName(File files[], int ndx)
  {
	String abspath= files[ndx].getAbsolutePath();
  	
  		return abspath;  	
  }

  private int iGetFilesInFolderType(File files[], int ndx)
  {
	  	return ((files[ndx].isFile())?1:0);  	
  }
  
  
  private File[] iGetFilesInFolder(String path)
  {
  	  File oDir = new File(path);

  		File files[] = oDir.listFiles();
  		if (files==null)
  			return null;
  		
  		for (int i=0;i<files.length;i++)
  		{
  			String abspath=files[i].getAbsolutePath();
  			boolean isfile=(files[i].isFile());
  		}
  			
  	  	return files;  	
  }
  
      
  private int iGetFileSize(String path)
  {
	  File file = new File(path);
	  
	  // length() is 0 for a missing file, and the int cast truncates files of 2 GiB or more.
	  return ((int)file.length()); 
  }
  
      
  private int iDeleteFile(String path)
  {
	  File file = new File(path);
	  
	  boolean ok= file.delete();

	  return (ok?0:-1);
  }
  
  
  
  private int iFileExists(String path, boolean includeZeroLength)
  {
	  	File file = new File(path);

		int resp=(file.exists() ? 1: 0);
		
		// With includeZeroLength true, an empty file reports 0 as if it did not exist.
		if (resp!=0 && includeZeroLength && file.length()<=0)
			resp=0;

		return resp;

  }
  
  
  private int iFolderExists(String path)
  {
	  	File file = new File(path);

		int resp=(file.exists() ? 1: 0);
		
		// 1 only for an existing directory; a plain file at the path gives 0.
		if (resp==1 && !file.isDirectory())
			resp=0;

		return resp;

  }
    
  private int iCreateFolders(String path)
  {
	  	File file = new File(path);

		// mkdirs also returns false when the folder already exists, so that case reports -1.
		boolean created= file.mkdirs();
				
		return (created ? 0: -1);

  }
    
  
  private String iGetDocumentsFolder()
  {
	  String s=Globals.getMassDirNBS();
	  return s;
  }
  

  private String iGetTempFolder()
  {
	  return Globals.cacheFileFolder;
  }


  private int iGetDatabasesInFolderCount(DBInfoType[] dblist)
  {
		int r=dblist.length;

  	return r;
  }
  
  private String iGetDatabaseName(DBInfoType dbInfo)
  {
  	String r;
  	
  		r=dbInfo.name;
  		
  	return r;
  }
  
  private String iGetDatabaseActivity(DBInfoType dbInfo)
  {
  	String r;
  	
  		r=dbInfo.activity;
  		
  	return r;
  }
      
  private long iGetDatabaseCreationDate(DBInfoType dbInfo)
  {
  	// A null creation date is reported as 0.
  	if (dbInfo.creationDate==null)
  		return 0;
  	
  	long r;
  	
	r=Long.valueOf(dbInfo.creationDate);
  		
	return r;
  }
        
  private long iGetDatabaseModifiedDate(DBInfoType dbInfo)
  {
  	// A null record or null date both report 0.
  	if (dbInfo==null || dbInfo.modifiedDate==null)
  		return 0;
  	
  	long r;
  	
	r=Long.valueOf(dbInfo.modifiedDate);
  		
	return r;
  }
  
  private long iGetDatabaseModifiedDate(long dbid)
  {
	  return pathAwayDB.getDBModifiedDate(dbContext(), dbid );
  }
  
  private DBInfoType getDBInfoByIndex(DBInfoType[] dblist, int ndx)
  {
	  return dblist[ndx];
  }
    
    /* This is an interface function for returning  a list of databases in a single folder matching the filter. */
    private DBInfoType[] iGetDatabasesInFolder(String path, String filter, int maxLocalDBs, int maxZoomSectionTobeDownloaded, 
    								String excludePrefixString, String excludeTrailerString, int reporterFlags)
    {
    	return pathAwayDB.getDatabasesDBInfo(this, path, filter, maxLocalDBs, maxZoomSectionTobeDownloaded, 
    			excludePrefixString, excludeTrailerString, reporterFlags);
    }

    private int iGetBitmapWidth(Bitmap bitmap)
    {
    	// A null bitmap reports size 0.
    	if (bitmap==null) return 0;
    	
    	return (bitmap.getWidth() );
    }

    private int iGetBitmapHeight(Bitmap bitmap)
    {
    	if (bitmap==null) return 0;
    	
    	return (bitmap.getHeight() );
    }

    private int translateVectorID(int enumID)
    {
	    	// Index is enumID-15000, so 15003 selects entry 3.
	    	return vectorResIDList[enumID - 15000]; // vector icon IDs start at 15000
    }
 
    private int translateBitmapID(int enumID)
    {
    		// ID ranges: 15000 and up index vectorResIDList, 2000 up to 14999 go to
    		// BitmapResTable2000, and 1000 up to 1999 index bitmapResIDList with a bounds check.
    		// Anything below 1000 maps to 0, meaning no resource.
    		if (enumID >= 15000) { 
    			return vectorResIDList[enumID - 15000]; // vector icon IDs start at 15000
    		} else if (enumID >= 2000) { 
    			return BitmapResTable2000.lookupStringResID(enumID-2000);
    		} else if (enumID >= 1000) {
    			if ((enumID-1000)<bitmapResIDList.length) {
    				return bitmapResIDList[enumID-1000];
    			} else {
    				return 0;
    			}
    		}

    	return 0;
    }

    private String iLoadResString(int resId)
    {
    	String tmp;
    	int appResId=0;
    	
    	appResId= StringTable.lookupStringResID(resId);
    	// 0 means there is no app string for resId, and null is returned.
    	if (appResId!=0) {
    		tmp= loadStringRes(appResId);
    	} else {
    		tmp = null;
    	}
    	return tmp;
    }

    private void iBitmapWritePixel( Bitmap bitmap, int x, int y, int pixel)
    {
    	bitmap.setPixel(x, y, pixel);
    }

    // Create bitmap from a byte array of pixels.
	private Bitmap iCreateBitmapFromPixels(byte pixels[], int bmpWidth,int bmpHeight)
	{
		Bitmap bitmap;
		ByteBuffer byteBuffer;
		try {
			byteBuffer = ByteBuffer.wrap(pixels);
			// RGB_565 uses 2 bytes per pixel, so pixels must hold at least width*height*2 bytes,
			// for example 131072 for 256x256. A shorter array makes copyPixelsFromBuffer throw,
			// and the catch below turns that into null.
			bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight,
					Bitmap.Config.RGB_565);
			bitmap.copyPixelsFromBuffer(byteBuffer);
			// In night mode the caller receives the inverted, tinted bitmap rather than the one
			// filled from pixels.
			if (Globals.nightMode!=0) {
				Bitmap temp = invertBitmap(bitmap);
				bitmap = tintBitmap(temp, 0x90FF0000);
			}
			
		} 
		  catch (IllegalArgumentException e) { // catches problem with w and h == 0
	    	Globals.LogException(TAG, "iCreateBitmapFromPixels Illegal argument exception.", e);
	    	return null;  		
		}
		catch (OutOfMemoryError e) {
			Globals.LogOutOfMemoryError(TAG, "iCreateBitmapFromPixels Failed", e);
			bitmap=null;
		}
		catch (Exception e) {
			Globals.LogException(TAG, "iCreateBitmapFromPixels Failed", e);
			bitmap=null;
		}

		return bitmap;
	}
    
	private Bitmap iCreateBitmap(int bmpWidth, int bmpHeight, int flags)
	{
		Bitmap bitmap;
		try {

			bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
		} 
		  catch (IllegalArgumentException e) { // catches problem with w and h == 0
	    	Globals.LogException(TAG, "iCreateBitmap Illegal argument exception.", e);
	    	return null;  		
		}
		catch (OutOfMemoryError e) {
			Globals.LogOutOfMemoryError(TAG, "iCreateBitmap", e);
			bitmap=null;
		}
		catch (Exception e) {
			Globals.LogException(TAG, "iCreateBitmap Failed creating bitmap", e);
			bitmap=null;
		}

		return bitmap;
	}

  
  	private int iGetLastError()
    {
    	return((int)lastError);
    }
    
    private Bitmap iLoadBitmapIndex(int id)
    {
    	int resID;
    	Bitmap bitmap=null;
    	    	
		try {
			resID=translateBitmapID(id);	
	    	if (resID!=0) {
	    		bitmap = loadBitmap(resID);
	    	}    			
		}
		catch (IllegalArgumentException e) {
	    	Globals.LogException(TAG, "iLoadBitmapIndex Illegal argument exception.id=" + Integer.toString(id), e);
	    	// Error codes are -5 for bad arguments, -6 for out of memory and -7 for anything else,
	    	// read back through iGetLastError. Success leaves lastError unchanged.
	    	lastError= -5;
	    	return(bitmap);  		
		}
		catch (OutOfMemoryError e) {
			Globals.LogOutOfMemoryError(TAG, "iLoadBitmapIndex Failed id=" + Integer.toString(id), e);
			lastError= -6;
			return(bitmap);
		}
		catch (Exception e) {
			Globals.LogException(TAG, "iLoadBitmapIndex Failed id=" + Integer.toString(id), e);
			lastError= -7;
			return(bitmap);
		}

    	return(bitmap);
    }
   
	private void bitmapCacheFree()
	{
		bitmapCache=null;
		bitmapCacheCount=0;
	}
	
	private void bitmapCacheAdd(int id, Bitmap bitmap)
	{
		// The cache stops accepting entries after 100 adds. After that, bitmaps load on every call
		// without being stored, until bitmapCacheFree resets the count. The count rises on every
		// add, including re-adding an id already present.
		if (bitmapCacheCount>=100) return;
		if (bitmapCache==null) {
			bitmapCache=new HashMap<Integer, Object>();
		}
		if (bitmapCache==null) return;
		bitmapCache.put(id, bitmap);
		bitmapCacheCount++;
	}
	
	private Bitmap bitmapCacheGet(int id) {
		if (bitmapCache==null) return null;
		return (Bitmap) bitmapCache.get(id);		
	}				    	

	/* 
	 * This is an interface function for the app to return the bitmap resource ID for a waypoint icon name.
	 */    

	private int iGetResBitmapID(String iconName)
    {
		int resID=0;

		try {
			resID=Util.getPOIResID( iconName );
		}
		catch (Exception e) {
			Globals.LogException(TAG, "iGetResBitmapID Failed", e);
		}

		return(resID);
    }

	/* 
	 * This is an interface function for returning a bitmap.
	 */    

	private Bitmap iLoadResBitmap(int resID)
    {
    	Bitmap bitmap;
    	
    	bitmap = null;
    	try {
    	    Globals.LogD(TAG, "iLoadResBitmap: resID: " + resID);
    		// ID 0 returns null without touching the cache.
    		if (resID==0) return(bitmap);
    		bitmap=bitmapCacheGet(resID);
    		if (bitmap==null) 
    		{
    			bitmap = loadBitmap(resID);
    			bitmapCacheAdd(resID, bitmap);
    		}
    		return(bitmap);  		
    		
		}
		catch (IllegalArgumentException e) {
	    	Globals.LogException(TAG, "iLoadResBitmap Illegal argument exception.", e);
	    	return null;  		
		}
		catch (OutOfMemoryError e) {
			Globals.LogOutOfMemoryError(TAG, "iLoadResBitmap", e);
			bitmap=null;
		}
		catch (Exception e) {
			Globals.LogException(TAG, "iLoadResBitmap Failed loadBitmap", e);
			bitmap=null;
		}

		return(bitmap);  		
    }
	/* 
	 * This is an interface function for the app to return the bitmap for a waypoint.
	 */    

	private Bitmap iLoadPointBitmap(String iconName)
    {
    	Bitmap bitmap;
    	int resID;
    	
    	bitmap = null;
    	try {
    		resID=Util.getPOIResID( iconName );
    		if (resID==0) return(bitmap);
    		bitmap=bitmapCacheGet(resID);
    		if (bitmap==null) 
    		{
    			bitmap = loadBitmap(resID);
    			bitmapCacheAdd(resID, bitmap);
    		}
    		return(bitmap);  		
    		
		}
		catch (IllegalArgumentException e) {
	    	Globals.LogException(TAG, "iLoadPointBitmap Illegal argument exception.", e);
	    	return null;  		
		}
		catch (OutOfMemoryError e) {
			Globals.LogOutOfMemoryError(TAG, "iLoadPointBitmap", e);
			bitmap=null;
		}
		catch (Exception e) {
			Globals.LogException(TAG, "iLoadPointBitmap Failed loadBitmap", e);
			bitmap=null;
		}

		return(bitmap);  		
    }

	private int iGetActivityAverageSpeed(String actName)
	{
		return Util.getActivityAverageSpeed(actName);
	}

	/* 
	 * This is an interface function for the app to return the index of an activity
	 */    

	private int iGetActivityIndex(String actName)
	{
		return Util.getActivityIndex(actName);
	}

	/* 
	 * This is an interface function for the app to return the title for the current activity
	 */    
	private String iGetActivityTitle(String actName)
	{
		
		int titleID;
		
		titleID=Util.getActivityIconTitle(actName);
		// A negative title ID means there is no title, and null is returned.
		if (titleID<0) return null;
		return getResources().getString(titleID);
	}

	private String iGetPointIconTitle(String iconName)
	{
		
		int titleID;
		
		titleID=Util.getPOITitle( iconName );
		if (titleID<0) return null;
		return getResources().getString(titleID);
	}

	/* 
	 * This is an interface function for the app to return the bitmap for the current activity
	 */    
	private Bitmap iLoadActivityBitmap(String actName)
    {
    	Bitmap bitmap;
    	int resID;
    	
    	bitmap = null;
    	
    	try {
    		// Activity icons are loaded on every call and are not cached.
    		resID=Util.getActivityIconResID(actName);
    		if (resID!=0) {
    			bitmap = loadBitmap(resID);
    		}
    		return(bitmap);
    		
		}
		catch (IllegalArgumentException e) {
	    	Globals.LogException(TAG, "iLoadActivityBitmap Illegal argument exception.", e);
	    	return(bitmap);  		
		}
		catch (OutOfMemoryError e) {
			Globals.LogOutOfMemoryError(TAG, "iLoadActivityBitmap Failed", e);
			bitmap=null;
		}
		catch (Exception e) {
			Globals.LogException(TAG, "iLoadActivityBitmap Failed loadBitmap", e);
			bitmap=null;
		}

		return(bitmap);  		
    }

	private Bitmap iLoadBitmapFile(String filePath, int flags)
    {
    	Bitmap bitmap;
    	
    	bitmap = null;

    	if (filePath==null) return(bitmap);
    	
    	try {
    		bitmap = loadBitmapFile(filePath, flags);
    		return(bitmap);
    		
		}
		catch (IllegalArgumentException e) {
	    	Globals.LogException(TAG, "iLoadBitmapFile Illegal argument exception.", e);
	    	return(bitmap);  		
		}
		catch (OutOfMemoryError e) {
			Globals.LogOutOfMemoryError(TAG, "iLoadBitmapFile Failed", e);
			bitmap=null;
		}
		catch (Exception e) {
			Globals.LogException(TAG, "iLoadBitmapFile Failed loadBitmap", e);
			bitmap=null;
		}

		return(bitmap);  		
    }
    
 	// Release a bitmap created in bitmap operations.
  private void iReleaseBitmap(Bitmap src)
  {
  	if (src != null)
  	{
  		src.recycle();
  	}
   }
    
  
  private Bitmap loadBitmapSection( Bitmap src, int sx, int sy, int sw,
    			int sh, float ratio)
    {
    	Bitmap bitmap, scaled;
    	bitmap=Bitmap.createBitmap(src, sx, sy, sw, sh);
    	// A ratio of exactly 1 returns the cut section as is. Otherwise sizes are truncated, so sw
    	// 100 at 0.75 gives 75.
    	if (ratio==1.0) return bitmap;
    	scaled=Bitmap.createScaledBitmap(bitmap, (int) (sw*ratio), (int) (sh*ratio), false);
    	return scaled;
    }
    
    
    private void iDrawResBmpSection(Canvas canvas, Bitmap bitmap, int dx, int dy, 
    								int x, int y, int width, int height,
    								float zoomRatio, int transparency, 
    								int flags, int rotation, int bgColor)
    {
    	int alpha;
    	int srcWidth;
    	// Zero width means the full bitmap width; zero height is handled the same way further
    	// down.
    	if (width==0) srcWidth=bitmap.getWidth();
    	else srcWidth=width;
    	
    	// The fast path draws the whole bitmap unscaled at the destination. It applies only with
    	// no source offset, zoom exactly 1, zero width and height, non-negative destination and a
    	// width of at most 2048. Anything else goes through the source/destination rectangles
    	// below.
    	if ((x==0)&&(y==0)&&(zoomRatio==1.0)&&(width==0)&&(height==0)&&(dx>=0)&&(dy>=0)&&(srcWidth<=2048))
		{
	    	if ( transparency < 100) {  // see if semi-transparent
	    		Paint paint;
	    		paint = new Paint();
	    		// Maps a 0–99 percentage onto paint alpha, for example 50 gives 128 and 99 gives
	    		// 253. Only values below 100 reach this line, so 100 cannot produce 256, which is
	    		// past the 0–255 range.
	    		alpha=(transparency*256)/100;
	    		paint.setAlpha(alpha);
	    		canvas.drawBitmap(bitmap, dx, dy, paint);
	    	} else {
	    		canvas.drawBitmap(bitmap, dx, dy, null);    	    	
	    	}
			return;
		}
		
    	if (height==0) height=bitmap.getHeight();

		if (canvas==null) 
		{
			return;
		}
		// make scaled rectangles for drawing placement and source selection
		int dW = (int) (srcWidth * zoomRatio);
		int dH = (int) (height * zoomRatio);
		int addPixel;
		
		if (zoomRatio==1.0) {
			addPixel=0;
		} else {
			// When scaled, the destination grows by one pixel in each direction. This covers the
			// fraction the int cast drops, so adjacent sections meet. For example, 256 wide at
			// zoom 1.5 gives dW 384 and a 385-pixel destination.
			addPixel=1;
		}
		Rect dstrect = new Rect(dx, dy, dx+dW+addPixel, dy+dH+addPixel);
		Rect srcrect = new Rect(x, y, x+srcWidth, y+height);

    	if ( transparency < 100) {  // see if semi-transparent
    		Paint paint;
    		paint = new Paint();
    		alpha=(transparency*256)/100;
    		paint.setAlpha(alpha);
    	    canvas.drawBitmap(bitmap, srcrect, dstrect, paint );
    	} else {
    	    canvas.drawBitmap(bitmap, srcrect, dstrect, null );    	    	
    	}
    }
    
    void iDrawResBitmap(Canvas canvas, int srcId, int dstX, int dstY, int srcX, 
    	int srcY, int width, int height, float zoomRatio, int transparency)
    {
	Bitmap bitmap;
	int resourceID;
    	
	try {
		resourceID = translateBitmapID(srcId);	
		if (resourceID==0) return;
		bitmap = loadBitmap(resourceID);
		if (bitmap==null) return;	
		// Non-zero width draws a section. Zero width at zoom 1 draws the whole bitmap directly,
		// without transparency. Otherwise the whole bitmap is drawn scaled, with transparency.
		if (width!=0) {
			iDrawResBmpSection(canvas, bitmap, dstX, dstY, srcX, srcY, width, height, zoomRatio, transparency, 0, 0, 0);
		} else if (zoomRatio==1.0)	{
			if (canvas==null) return;
			canvas.drawBitmap(bitmap, dstX, dstY, null);
		} else {
			iDrawResBmpSection(canvas, bitmap, dstX, dstY, srcX, srcY, bitmap.getWidth(), bitmap.getHeight(), zoomRatio, transparency, 0, 0, 0);
		}
	}
	catch (IllegalArgumentException e) {
    	Globals.LogException(TAG, "iDrawResBitmap Illegal argument exception.", e);
    	return;  		
	}
	catch (OutOfMemoryError e) {
		Globals.LogOutOfMemoryError(TAG, "iDrawResBitmap Failed", e);
		return;
	}
	catch (Exception e) {
		Globals.LogException(TAG, "iDrawResBitmap Failed loadBitmap", e);
		return;
	}

    }

    /* Get the drawPaint or create it */
    private Paint getDrawPaint()
    {
    	// One Paint is shared by all shape drawing. Style, colour and stroke width persist between
    	// calls, so each caller sets them before drawing.
    	if (drawPaint==null)
    	{
    		drawPaint = new Paint();
    	}
    	return drawPaint;
    }
    
    /* Get the textPaint or create it */
    private Paint getTextPaint()
    {
    	if (textPaint==null)
    	{
    		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	}
    	return textPaint;
    }
    
    private void pwDrawPush(Canvas canvas)
    {
		canvas.save();
    }

    private void pwDrawPop(Canvas canvas)
    {
    	canvas.restore();
    }     
    
    private void pwClipRect(Canvas canvas, int x, int y, int width , int height)
    {
    	// Canvas.clipRect takes left, top, right and bottom. The last two arguments are therefore
    	// used as edge coordinates, not sizes.
    	canvas.clipRect(x, y, width, height);
    }
    
  
    /* Draws round rectangle, with clipping for the 4 corners, and optional stroke border and optional different fill color */
    private void pwDrawRoundRectangle(Canvas canvas, int x, int y, 
    		int width , int height , int radius , int clippedCorners , 
    		int strokeColor , int strokeWidth , int hasFill , int fillColor )
    {
    	Paint paint;
    	int ax, ay, bx, by;
    	
    	if (canvas==null) return;
    	
    	// clippedCorners is a bitmask: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right.
    	// Both 15 and 0 round all four corners with the shorter side divided by 9, ignoring
    	// radius. For example, 90x45 gives 5.
    	if ((clippedCorners==15)||(clippedCorners==0))
    	{
    		float cornerRadius;
    		if ((width<height)) cornerRadius=(float)width;
    		else cornerRadius=height;
    		cornerRadius=cornerRadius/9;
    		
    		paint = getDrawPaint();
    		ax= x;
    		ay= y;
    		bx= ax+width;
    		by= ay+height;
    		RectF rect = new RectF(ax, ay,  bx, by);
    		if (strokeWidth > 0) {
    			// Fill is drawn before the stroke so the border stays on top. hasFill only matters
    			// when there is a stroke; without one the fill is always drawn.
    			if (hasFill==1) {
    				paint.setStyle(Paint.Style.FILL);
    				paint.setColor(fillColor);
    	        	canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint );
    			}
    			paint.setStyle(Paint.Style.STROKE);
    			paint.setStrokeWidth(strokeWidth);
    			paint.setColor(strokeColor);
    	    	canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint );
    		} else {
    			paint.setColor(fillColor);
    			paint.setStyle(Paint.Style.FILL);
    	    	canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint );
    		}
    	} else {
    		// Partial masks use radius, falling back to shorter side/9 when it is 0. This path
    		// draws fill only, so the stroke arguments have no effect.
    		float rad=radius;
    		if (rad==0) {
    			if ((width<height)) rad=(float)width;
    			else rad=height;
    			rad=rad/9;
    		}
    		
    		// RoundRectShape takes x/y radius pairs in the order top-left, top-right,
    		// bottom-right, bottom-left. That is why bit 8 comes before bit 4 here.
    		float[] outerRadii = new float[]{ 
    				((clippedCorners&1)!=0)?rad:0, ((clippedCorners&1)!=0)?rad:0,	// top left radius in px
    				((clippedCorners&2)!=0)?rad:0, ((clippedCorners&2)!=0)?rad:0,	// top right radius in px
    				((clippedCorners&8)!=0)?rad:0, ((clippedCorners&8)!=0)?rad:0,	// bottom right radius in px
    				((clippedCorners&4)!=0)?rad:0, ((clippedCorners&4)!=0)?rad:0	// bottom left radius in px
    		};
    		
    		RoundRectShape rr = new RoundRectShape(outerRadii, null, null);
    		
    		ShapeDrawable drawable = new ShapeDrawable(rr);
    		
    		drawable.setBounds((int)(x+0), ((int)(y+0)), (int)(x+width), (int)(y+height));
    		drawable.getPaint().setColor(fillColor);
    		drawable.getPaint().setStyle(Paint.Style.FILL);
    		drawable.draw(canvas);
    		
    	}

    }
 
	/* Draws solid filled rectangle, with optional stroke border and optional different fill color */
    private void pwDrawRectangle(Canvas canvas, int x, int y, 
    		int width , int height , int strokeColor , int strokeWidth , int hasFill , int fillColor )
    {
    	Paint paint;
    	Rect r;
    	
    	if (canvas==null) return;
    	
    	paint = getDrawPaint();
    	r = new Rect(x, y, x + width, y + height);
    	if (strokeWidth > 0) {
        	if (hasFill==1) {
        		paint.setStyle(Paint.Style.FILL);
        		paint.setColor(fillColor);
        		canvas.drawRect(r, paint);
        	}
    		paint.setStyle(Paint.Style.STROKE);
    		paint.setStrokeWidth(strokeWidth);
    		paint.setColor(strokeColor);
    		canvas.drawRect(r, paint);
    	} else {
    		paint.setColor(fillColor);
			paint.setStyle(Paint.Style.FILL);
    		canvas.drawRect(r, paint);
    	}
    }

  
    /* Draws text with the given font size and text color */
    private void pwDrawText(Canvas canvas, String text, int x, int y, 
    							int fontID, int fontColor, int extra1, int extra2)
    {
    	Paint paint;
    	Paint.FontMetrics metrics;
    	
    	if (canvas==null) return;
    	// Nothing is drawn from the JNI background thread.
    	if (Globals.gInJNIBackgroundThread) return;
    	
    	paint=getTextPaint();
    	paint.setAlpha(255);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
    	paint.setColor(fontColor);
    	paint.setTextSize(fontID);
    	paint.setTextAlign(Paint.Align.LEFT);
    	metrics=paint.getFontMetrics();
    	// y is the top of the text. Ascent is negative, so y=10 with ascent -15 puts the baseline
    	// at 25.
    	canvas.drawText(text, x, y - metrics.ascent, paint);
    }
 
    private void pwDrawTextRotated(Canvas canvas, String text, int x, int y, 
    							int fontColor, int fontID, int maxRect, int mode, 
    							int outlinePixels, int outlineColor)
    {
    	Paint paint;
    	Rect textRect;
    	int baseline;
    	
    	textRect=new Rect();
    	paint=getTextPaint();
    	paint.setAlpha(255);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
    	paint.setTextSize(fontID);
    	paint.setTextAlign(Paint.Align.LEFT);

    	baseline=(int)(y - paint.getFontMetrics().ascent);
    	
    	if (mode!=0) {
	    	paint.getTextBounds(text, 0, text.length(), textRect);
	    	// rotate upside down around the vertical centre of the text
	    	float pivotY=baseline+textRect.exactCenterY();
	    	canvas.save();
	    	// Turns the text upside down about its own vertical centre at x. Because the text is
	    	// left-aligned from x, the rotated copy extends to the left of x. save and restore are
	    	// both tied to mode, so they stay paired.
	    	canvas.rotate(180.0f, x, pivotY);
    	}
    	
	    // Four diagonal copies in the outline colour are drawn first so the main text covers their
	    // centre.
	    if (outlinePixels > 0) {
	    	paint.setColor(outlineColor);
	    	canvas.drawText(text, x-outlinePixels, baseline-outlinePixels, paint);
	    	canvas.drawText(text, x-outlinePixels, baseline+outlinePixels, paint);
	    	canvas.drawText(text, x+outlinePixels, baseline-outlinePixels, paint);
	    	canvas.drawText(text, x+outlinePixels, baseline+outlinePixels, paint);
	    }
	    paint.setColor(fontColor);
    	canvas.drawText(text, x, baseline, paint );
    	
    	if (mode!=0) {
    		canvas.restore();
    	}
    }
    
    private int pwGetTextWidth(String text, int length , int fontID , int extra)
    {  
    	int width=0;
    	Paint paint;
    	Rect bounds;
    	
    	if (Globals.gInJNIBackgroundThread) return 0;
    	
    	if (text==null) return 0;
    	
    	bounds=new Rect();
    	paint=getTextPaint();
    	paint.setTextSize(fontID);
 		paint.setTypeface(Typeface.DEFAULT_BOLD);
 		
    	if (length<=0) {
    		length=text.length();
    	} else if (length>text.length()) {
    		length=text.length();
    	}
    	if (length > 0) {
        	try {
    			// Measures the whole string; length only decides whether to measure at all. The
    			// +0.5 rounds to the nearest pixel.
    			width=(int)(0.5+paint.measureText(text));
        	}
        	catch (java.lang.IndexOutOfBoundsException e) {
        		width=0;
        	}
        	if (width<0) width=0;
    	}
    	return width;
    }
    
    
    private int pwSetFont(int height)
    {	Paint paint;
    
    	// On the JNI background thread the shared text paint and cached metrics are left
    	// untouched, and the previous height is returned.
    	if (Globals.gInJNIBackgroundThread) return mCurrentFontHeight;
    	
    	paint=getTextPaint();
    	mCurrentFontHeight=height;
    	paint.setTypeface(Typeface.DEFAULT_BOLD);
    	paint.setTextSize(height);
    	paint.setTextAlign(Paint.Align.LEFT);
    	mCurrentFontMetrics = paint.getFontMetrics();
    	return height;
    }
    
    private int pwFontLineHeight()
    {
    	// Reads the metrics cached by pwSetFont, which must have run first. For example, ascent
    	// -15.2 and descent 3.9 give 19.1, which becomes 19.
    	double h;

    	// descent = pos, ascent = neg
    	h=(int) (-mCurrentFontMetrics.ascent+mCurrentFontMetrics.descent);
    	return (int)h;
     }
    
    private int pwFontBaseLine()
    {
    	return (int)(-mCurrentFontMetrics.ascent);
    }
    
    private int pwFontDescenderHeight()
    {
    	return (int)(mCurrentFontMetrics.descent);
    }
    
    private int pwFontCharHeight()
    {
    	return (int)(-mCurrentFontMetrics.ascent);
    }
    
    private void pwInvalidateRect(int left, int top, int right, int bottom, int flags)
    {
    	if (mView==null) return;
     	if (gStopped) return;
     	if (gPaused) return;
     	// Redraws are skipped while the view is missing, stopped, paused or the app is loading.
     	// Flag 1 redraws the map layer and flag 2 the vector layer; the dashboard layer is redrawn
     	// whenever the checks pass.
     	if (Globals.getAppLoading()!=0) return;
     	
    	if ((flags&1)!=0) mView.drawMapLayer();
    	if ((flags&2)!=0) mView.drawVectorLayer();

    	mView.drawDashLayer();
    }

    private void invalidateDashboard()
    {
    	if (mView==null) return;
    	if (gStopped) return;
    	if (gPaused) return;
    	
    	mView.pwInvalidate();
    	if (tiledDashView!=null)
    	{
    		tiledDashView.pwInvalidate();
    	}
    }
    
    private void pwInvalidateDashboardRect(int left, int top, int right, int bottom)
    {
    	// The rectangle is ignored; the whole dashboard and the tiled dashboard, if present, are
    	// invalidated.
    	invalidateDashboard();
    }

    private void pwInvalidateMapRect(int left, int top, int right, int bottom, int flags)
    {
    	if (mView==null) return;
    	// Unlike pwInvalidateRect, this ignores stopped, paused and loading states and never
    	// redraws the dashboard layer.
    	if ((flags&1)!=0) mView.drawMapLayer();
    	if ((flags&2)!=0) mView.drawVectorLayer();
    }
	
	private void iDrawFillPolygonPath(Canvas canvas, Path thePath, int numLocs, int lineWidth, int lineColour, int fillColour, int pOptions) {
		if (canvas == null) return;
		Paint paint;
		paint = getDrawPaint();
		// The fill is drawn before the stroke, so the outline sits on top of the fill.
		if (lineWidth > 0) {
			paint.setStyle(Style.FILL);
			paint.setColor(fillColour);

			paint.setStyle(Style.FILL);
			paint.setAntiAlias(true);
			canvas.drawPath(thePath, paint);

			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(lineWidth);
			paint.setColor(lineColour);	
			canvas.drawPath(thePath, paint);
		} else {
			paint.setColor(fillColour);
			paint.setStyle(Style.FILL);
			paint.setAntiAlias(true);
			canvas.drawPath(thePath, paint);
		}
	}

	private void iDrawPolyLinePath(Canvas canvas, Path thePath, int numLocs, int lineWidth, int lineColour, int linestyle) {
		if (canvas == null) return;
		Paint paint = getDrawPaint();
		paint.setColor(lineColour);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		paint.setStrokeJoin(Join.ROUND);
		if (linestyle != 0)
			paint.setPathEffect(new DashPathEffect(new float[]{15, 5}, 0));
		canvas.drawPath(thePath, paint);
		// The effect is cleared after drawing so it does not stay on the paint object.
		paint.setPathEffect(null);
	}
	
	/**
	 * polyLine holds x,y pairs, one pair per location. At least one point is needed because
	 * indexes 0 and 1 are read unconditionally. For example, numLocs 3 reads indexes 0 to 5.
	 */
	private void iDrawPolyLine(Canvas canvas, int polyLine[], int numLocs, int lineWidth, int lineColour) {
		if (canvas == null) return;
		Paint paint = getDrawPaint();
		paint.setColor(lineColour);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		paint.setStrokeJoin(Join.ROUND);
		
		Path path = new Path();
		path.moveTo(polyLine[0], polyLine[1]);
		for (int i_point=2;  i_point<numLocs*2;) {
			path.lineTo(polyLine[i_point++], polyLine[i_point++]);
		}
		canvas.drawPath(path, paint);
}
	
	private void iFillPolygon(Canvas canvas, int polyPoints[], int numPolyPoints, int lineWidth, int lineColour, int fillColour) {
		if (canvas == null) return;
		Paint paint = getDrawPaint();
		
		Path path = new Path();
		// With EVEN_ODD, regions where the outline crosses itself are left unfilled.
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(polyPoints[0], polyPoints[1]);
		for (int i_point=2;  i_point<numPolyPoints*2;) {
			path.lineTo(polyPoints[i_point++], polyPoints[i_point++]);
		}
		path.close();
		
		if (lineWidth > 0) {
			paint.setStyle(Style.FILL);
			paint.setColor(fillColour);

			paint.setStyle(Style.FILL);
			paint.setAntiAlias(true);
			canvas.drawPath(path, paint);

			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(lineWidth);
			paint.setColor(lineColour);	
			canvas.drawPath(path, paint);
		} else {
			paint.setColor(fillColour);
			paint.setStyle(Style.FILL);
			paint.setAntiAlias(true);
			canvas.drawPath(path, paint);
		}
	}
	
	private void iFillPolygonViaVertices(Canvas canvas, int polyPoints[], int numPolyPoints, int lineWidth, int lineColour, int fillColour) {
		if (canvas == null) return;
		Paint paint = getDrawPaint();

		// Each point adds two floats, and TRIANGLES mode uses every three points as one triangle.
		// Any points left over after the last full triangle are not drawn.
		float verticies[] = new float[numPolyPoints*2];
		for (int i=0; i<numPolyPoints*2; i++) {
			verticies[i] = polyPoints[i];
		}
		
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(lineWidth);
		paint.setColor(fillColour);
		canvas.drawVertices(Canvas.VertexMode.TRIANGLES, numPolyPoints*2, verticies, 0, null, 0, null, 0, (short[])null, 0, 0, paint);
	}
	
	private void iDrawLine(Canvas canvas, int x1, int y1, int x2, int y2, int lineWidth, int lineColour, int lineStyle) {
		if (canvas == null) return;
		Paint p = getDrawPaint();
		p.setColor(lineColour);
		p.setStrokeWidth(lineWidth);
		// Style 0 ends the line flat at its endpoints. Any other value adds rounded caps.
		if (lineStyle == 0)
			p.setStrokeCap(Cap.BUTT);
		else
			p.setStrokeCap(Cap.ROUND);
		canvas.drawLine(x1, y1, x2, y2, p);
	}
	
	private void iFillCircle(Canvas canvas, int cx, int cy, int radiusX, int radiusY, int lineWidth, int lineColour, int fillColour) {
		if (canvas == null) return;
		Paint paint = getDrawPaint();
		// The radii give an ellipse's bounds. For example, cx 50 with radiusX 10 spans x from 40
		// to 60.
		RectF	rect = new RectF(cx-radiusX, cy-radiusY, cx+radiusX, cy+radiusY);
		if (lineWidth > 0) {
			paint.setStyle(Style.FILL);
			paint.setColor(fillColour);

			canvas.drawOval(rect, paint);
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(lineWidth);
			paint.setColor(lineColour);
			canvas.drawOval(rect, paint);
		} else {
			paint.setColor(fillColour);
			paint.setStyle(Style.FILL);
			canvas.drawOval(rect, paint);
		}
	}
	
	private void iDrawCircle(Canvas canvas, int cx, int cy, int radiusX, int radiusY, int lineWidth, int lineColour) {
		if (canvas == null) return;
		Paint paint = getDrawPaint();
		RectF	rect = new RectF(cx-radiusX, cy-radiusY, cx+radiusX, cy+radiusY);
		// With a line width of 0 or less, nothing is drawn.
		if (lineWidth > 0) {
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(lineWidth);
			paint.setColor(lineColour);
			canvas.drawOval(rect, paint);
		}
	}
	
	private void ShowSystemGPSSettings() {
		try {
			Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(i);
		} catch (Exception e) {}
	}
	
	// Passes the newest accurate non-GPS last known location to the native side
	private void getLastKnownLocation() {
		if (Globals.gInJNIBackgroundThread) return;
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (mLocationManager == null) 
				return;
		}
		List<String> providers = mLocationManager.getProviders(true);
		long bestTime = 0;
		double bestLat = 0, bestLon = 0;
		float accuracy = 0;
		for (String provider: providers) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l == null) continue;
			if (provider.equals(LocationManager.GPS_PROVIDER)) continue;
			if (l.hasAccuracy() == false) continue;
			double thisLat = l.getLatitude();
			double thisLon = l.getLongitude();
			float thisAccuracy = l.getAccuracy();
			long time = l.getTime();
			Globals.LogD("PathAway", "Last Known: " + provider + " lat:" + thisLat + " lon:" + thisLon + " accuracy:" + thisAccuracy + " time:" + time);
			if (bestTime == 0
					|| time > bestTime) {
				if (thisAccuracy < 1000.0f) {
					bestTime = time;
					bestLat = thisLat;
					bestLon = thisLon;
					accuracy = thisAccuracy;
				}
			}
		}
		if (bestTime != 0) {
			nativeLib.setRoughGPSLocation(accuracy, bestLat, bestLon);
		}
	}
	
	public void showGPSSettingsAlert(){
	    // Any failure while building or showing the dialog is ignored, and no prompt appears.
	    try {
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    	
	    	// Setting Dialog Title
	    	alertDialog.setTitle(R.string.pw59gpsnotenabledstring);
	    	// Setting Dialog Message
	    	alertDialog.setMessage(R.string.pw59gpsnotenabledgotosettingsstring);
	    	// On pressing Settings button
	    	alertDialog.setPositiveButton(R.string.pw42gpslogsettingsbutton, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog,int which) {
	    			ShowSystemGPSSettings();
	    		}
	    	});
	    	alertDialog.setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.cancel();
	    		}
	    	});
	    	alertDialog.show();
	    } catch (Exception e) {}
	}	
	
	void processGPSStatusEvents(int event) {
        switch (event) {
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
        	// Despite the Thread type, this Runnable is passed to runOnUiThread, so run() executes
        	// on the UI thread and no new thread is started.
        	Thread GPSTestThread = new Thread() {
        		public void run() {
                	if (mUseGPS == 0) return;
                	if (Globals.gInJNIBackgroundThread) return;
                	long tm = System.currentTimeMillis();
                	// Only update satellite info every 5 seconds
                	if (lastGPSStatusTM + 5000 > tm) return;
                	lastGPSStatusTM = tm;
                	Iterable<GpsSatellite> sats = mLocationManager.getGpsStatus(null).getSatellites();
                	int gi = 0;
    	        	int ii = 0;
        			for (GpsSatellite sat : sats) {
    	        		gi++;
    	        		if (sat.usedInFix()) ii = ii + 1;
    	        	}
        			// The flag is checked again because it may have been set while the satellites
        			// were being counted, and the native calls below must not run then.
        			if (Globals.gInJNIBackgroundThread) return;
    	        	// With no satellite used in the fix, the status change is sent before the
    	        	// counts, so the native side learns the fix is lost first.
    	        	if (ii <= 0) nativeLib.setGPSStatusChange(-1);
	        		nativeLib.setGPSSatelliteInfo(ii, gi);
                }
            };
            mainActivity.runOnUiThread(GPSTestThread);
            break;
        }
	}
	
	private void reportGPSDisabled() {
		Toast.makeText(getBaseContext(), loadStringRes(R.string.pw59enablegpssats), Toast.LENGTH_LONG).show();
	 	Vibrator loc_v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	 	// A failure to vibrate is ignored so that the settings prompt still appears.
	 	if (loc_v != null) try {loc_v.vibrate(100);} catch (Exception e) {}
		showGPSSettingsAlert();
	}
	
	private void setupGPS() {
		// Set first so that startGPS never runs setup twice, even if a later step throws.
		gpsIsInitialized = true;
		locationListener = new MyLocationListener();
		
		// Android 11 (SDK 30) and later use GnssStatus. Older versions use the deprecated
		// GpsStatus listener, whose events go through processGPSStatusEvents.
		if (Build.VERSION.SDK_INT >= 30) {
			mGnssStatusCallback = new GnssStatus.Callback() {
				public void onStarted() {}
				public void onStopped() {}
				public void onFirstFix(int ttffMillis) {}
				public void onSatelliteStatusChanged(GnssStatus status) {
					Thread GPSTestThread = new Thread() {
						public void run() {
		                	if (mUseGPS == 0) return;
		                	if (Globals.gInJNIBackgroundThread) return;
		                	long tm = System.currentTimeMillis();
		                	if (lastGPSStatusTM + 5000 > tm) return;
		                	lastGPSStatusTM = tm;

		                	int gi = status.getSatelliteCount();
		                	int ii = 0;
		                	for (int i=0; i<gi; i++)
		                		if (status.usedInFix(i)) ii++;

		                	if (Globals.gInJNIBackgroundThread) return;
		        			if (ii <= 0) nativeLib.setGPSStatusChange(-1);
		    	        	nativeLib.setGPSSatelliteInfo(ii, gi);
						}
					};
		            mainActivity.runOnUiThread(GPSTestThread);
				}
			};
		} else {
			gpsStatusListener = new GpsStatus.Listener() {
	            public void onGpsStatusChanged(int event) {
	            	processGPSStatusEvents(event);
	            }
	        };
		}
        mLocationUpdatesReceiver = new LocationUpdatesReceiver();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		bindService(new Intent(this, LocationUpdatesService.class), mLocationUpdatesServiceConnection,
	            Context.BIND_AUTO_CREATE);
		  
    	// The filter action must match what LocationUpdatesService broadcasts, or
    	// reportNewLocation is never reached.
    	LocalBroadcastManager.getInstance(this).registerReceiver(mLocationUpdatesReceiver,
		           new IntentFilter("com.galnevel.PathAwayPro.locationupdatesforegroundservice.broadcast"));
	}
	
	private int startGPS() {
		if (Globals.gInJNIBackgroundThread) return 0;
		if (gpsIsInitialized == false) setupGPS();
		
		boolean providerall_yes = false;
		try {
			providerall_yes = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {}
		// isProviderEnabled throwing is treated the same as GPS being off: the user is prompted
		// and 0 is returned.
		if (providerall_yes == false) {
			reportGPSDisabled();
			return 0;
	    }   

		// Bit 0x0002 keeps the screen on while tracking. Bit 0x0004 starts the notification
		// service with the foreground action instead of the background one.
		int prefsLogicalGPSSetting = nativeLib.getPrefsGeneralStayOn();
		mUseGPS = 1;
    	// Speed, accuracy and bearings are reset on every start, so no value from an earlier
    	// session reaches the display. The value -1 means no bearing is known yet.
    	speedMetresPerSec = 0.0f;
    	accuracyMeters = 10000.0f;
		gCourseBearing = -1;
		tempCourseBearing = -1;
		gHaveCompassHeading = false;
        
		if(mLocationManager != null){
			getLastKnownLocation();
            if (Build.VERSION.SDK_INT >= 30) 
            	mLocationManager.registerGnssStatusCallback(mGnssStatusCallback, null);
            else
            	mLocationManager.addGpsStatusListener(gpsStatusListener);
	        // A minimum time of 0 and a distance of 0 ask for every fix the GPS provider produces.
	        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener );
	        if (mView != null) {
	        	if ((prefsLogicalGPSSetting & 0x0002) != 0)
		        	mView.setKeepScreenOn(true);
	        }
	        
	        mStartTime = SystemClock.uptimeMillis();
	        
	        String action = null;
	        if ((prefsLogicalGPSSetting & 0x0004) != 0)
	        	action = "com.galnevel.PathAway.FOREGROUND";
	        else
	        	action = "com.galnevel.PathAway.BACKGROUND";
	        try {
		        Intent intent = new Intent(action);
		        intent.setClass(this, GPSNotificationService.class);
		        startService(intent);
	        } catch (Exception e) {
	        	Globals.LogException("PathAway", "Failed getting GPSNotificationService", e);
	        }
	        
	        // kick off the timer
	        mHandler.postDelayed(mUpdateTimeTask, 1000L);
        } else
            Toast.makeText(getBaseContext(), this.loadStringRes(R.string.pw59failedStartGPS) + " Error 234", Toast.LENGTH_SHORT).show();
		return mUseGPS;
	}
	
	void requestLocationPermissions() {
		// The request code identifies this request in the permission result callback. Background
		// location uses 12942.
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                12940);
	}
	void requestBackgroundLocationPermssion() {
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                12942);
	}	

	private void askLocationPermission() {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("GPS Location Permission");
			alertDialog.setMessage(getString(R.string.locationdatausagestring));		
			alertDialog.setPositiveButton(R.string.acceptstring, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					requestLocationPermissions();
				}
			});   
			alertDialog.setNegativeButton(R.string.declinestring, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
		} catch (Exception e) {
			Globals.LogException("PathAway", "askLocationPermission Failed", e);
		} 
	}
	
	private void askBackgroundLocationPermission() {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Background Location Permission");
			alertDialog.setMessage(getString(R.string.backgroundlocationdatausagestring));		
			alertDialog.setPositiveButton(R.string.acceptstring, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					requestBackgroundLocationPermssion();
				}
			});   
			alertDialog.setNegativeButton(R.string.declinestring, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
		} catch (Exception e) {
			Globals.LogException("PathAway", "askLocationPermission Failed", e);
		} 
	}
	
	int checkBackgroundLocationPermissions() {
		// The global flag is set before the check, so background permission is asked at most once
		// per process, even when bit 0x0004 is clear.
		if (Globals.requestedBackgroundLocationPermission == false) {
			int prefsLogicalGPSSetting = nativeLib.getPrefsGeneralStayOn();
			Globals.requestedBackgroundLocationPermission = true;
			// Bit 0x0004 of the stay-on setting selects foreground tracking. Only then, and only
			// on Android 10 (Q) or later, is background location needed.
			if ((prefsLogicalGPSSetting & 0x0004) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		    	if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
	    				askBackgroundLocationPermission();
		    			return 0;
	    			}
	    			requestBackgroundLocationPermssion();
	    			return 0;
	    		}
			}
		}
		return startGPS();
	}
	
	/**
	 * A nonzero mode starts GPS and 0 stops it. The return value is 1 only when startGPS ran and
	 * set mUseGPS. Every permission branch returns 0.
	 */
	private int iUseGPS(int mode) {
		
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	if (mLocationManager == null) {
    		reportGPSDisabled();
    		return 0;
		}

		if (mode != 0) {
			if (Build.VERSION.SDK_INT >= 23) {
	    		if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    			if (mHaveShownPrivacy == false) {
	    				// Without fine location permission, nothing is requested until the privacy
	    				// text has been shown. This flag records that GPS should connect after it.
	    				mConnectGPSAfterShowPrivacy = true;
		    			return 0;
	    			}
	    			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.ACCESS_FINE_LOCATION))
	    				askLocationPermission();
	    			else
	    				requestLocationPermissions();
	    			return 0;
	    		}
	    		// The result is ignored here, so callers get 0 even when this call goes on to
	    		// start GPS.
	    		checkBackgroundLocationPermissions();
	    		return 0;
			}
			return startGPS();
		} 
		
		// turn GPS off
		mUseGPS = 0;
    	if (mSensorManager != null && mCompassSensorOn != false) {
    		mSensorManager.unregisterListener(mListener);
    		mCompassSensorOn = false;
    	}
    	gHaveCompassHeading = false;
		// Listeners and callbacks are created only in setupGPS, so teardown is skipped when GPS
		// was never set up.
		if (gpsIsInitialized) {
	    	if (mLocationUpdatesService != null) 
	    		mLocationUpdatesService.removeLocationUpdates();
			if (cpuWakeLock != null && cpuWakeLock.isHeld()) cpuWakeLock.release();
	        stopService(new Intent(this, GPSNotificationService.class));
			if (mLocationManager != null) {
				mLocationManager.removeUpdates(locationListener);
                if (Build.VERSION.SDK_INT >= 30) 
                	mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
                else
                	mLocationManager.removeGpsStatusListener(gpsStatusListener);
			}
		}
        if (mView             != null) mView            .setKeepScreenOn(false);

		return mUseGPS;
	}
	
	// ==========================================================================
	// Emulation Timer
	
	// Starts the timer used while emulating the GPS
	private void iStartEmulationTimer(int timeoutMsecs) {
		// Set before the first tick, which comes after 100 ms.
		mIsEmulatingGPS = true;
		setDashboardVisibility(true);

        // Remember the start time.
        mStartTime = SystemClock.uptimeMillis();
        mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	void iEndEmulationTimer() {
		mIsEmulatingGPS = false;
		nativeLib.setMapDirty(3);
		relayoutAll();
	}

	/**
	 * Decodes the bytes as windows-1252 into a Java String. Returns null if that charset is not
	 * supported.
	 */
	private String iConvertToUTF8(byte[] bytes, int len)
	{
		try
		{
			String retString = new String(bytes, "windows-1252");
            return retString;
		}
		catch (UnsupportedEncodingException e)
		{
			Globals.LogException("PathAway", "Failed Convert to UTF8", e);
		    return null;
		}
	}

	/**
	 * Database calls use the application context, which lives as long as the process rather than
	 * this activity.
	 */
	private Context dbContext() {
		return (Context) this.getApplicationContext();
	}

	private int iUpdateDatabase(long iDBId, String dbName, String dbNotes)
	{
		try {
			// Any exception is logged and reported as -1.
			return pathAwayDB.updateDatabase(dbContext(), iDBId, dbName, dbNotes);
		}	
		catch (Exception e) {
			Globals.LogException("PathAway", "iUpdateDatabase ERROR: ", e);
			return -1;
		}
	}
	
	private int iWriteDatabaseHeader(long iDBId, String dbAlpha, String dbFilename, String dbNotes, double dbNorth, double dbSouth, double dbEast, double dbWest, int dbZScale, int dbZOrigin, double dbOriginX, double dbOriginY, double dbOriginZ, int zoomValue, double northBorder, double southBorder, double eastBorder, double westBorder, String gridKey)
	{
		return pathAwayDB.writeDatabaseHeader(dbContext(), iDBId, dbAlpha, dbFilename, dbNotes, 
				dbNorth, dbSouth, dbEast, dbWest, dbZScale, dbZOrigin, dbOriginX, dbOriginY, dbOriginZ,
				zoomValue, northBorder, southBorder, eastBorder, westBorder, gridKey, true, false, false);
	}

	private void refreshVectors()
	{
		// Marks the native map dirty before invalidating the view so the next draw rebuilds the
		// vectors. mView may still be null, in which case only the native flag is set.
		nativeLib.setMapDirty(2);
		if (mView != null)
	    	mView.pwInvalidate();
	}

	private int iDeleteAllTrapsInRoute(long routeDBID, int xrayTrapsOnly, int updateColors, boolean fromCoord, boolean keepTracks)
	{
		// Order matters. The rows are deleted first, native data is reloaded from the database,
		// and then the map is redrawn from that data.
		int nRetVal = pathAwayDB.deleteAllTrapsInRoute(dbContext(), routeDBID, xrayTrapsOnly, updateColors, fromCoord, false);
		nativeLib.reloadAllData(false, keepTracks);
		refreshVectors();
		dbChanged();
		return nRetVal;
	}
	
	public int iDeleteTrapForRoutePoint(String routePointName, boolean keepTracks)
	{
		int nRetVal = pathAwayDB.deleteTrapForRoutePoint(dbContext(), routePointName, keepTracks);
		refreshVectors();
		dbChanged();
		return nRetVal;
	}
	
	public int iRecalcAllDatabases()
	{
		PathAwayApp.createProgressDialog(this, "Recalc Databases", "Recalc Databases");
			
		// Cancel only clears the flag, releases the native lock and closes the dialog. Nothing
		// stops the worker thread, so its completion handler still runs and reports a result
		// later.
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which)
    		{
    			PathAwayApp app = (PathAwayApp)getApplicationContext();
    			Toast.makeText(getBaseContext(), "Recalc Databases Cancelled.", Toast.LENGTH_LONG).show();
    			// The flag is cleared and the native lock released before the dialog closes, so a
    			// new database operation can start.
    			Globals.gDatabaseOperationInProgress = false;
    			nativeLib.setDatabaseLock(0);
                PathAwayApp.finishProgress();
    		}
    	});
        PathAwayApp.progressDialog.show();
		
		// The native lock is taken before the worker starts, so native code sees the database as
		// busy for the whole run. Only the completion handler or the Cancel button releases it.
		Globals.gDatabaseOperationInProgress = false;
		nativeLib.setDatabaseLock(1);

		new Thread() {

			@Override
			public void run()
			{
				int result = 0;
				try {
					result = pathAwayDB.recalcAllDatabases(dbContext());
				}
				catch(Exception e) {
					Globals.LogException("PathAway", "Failed Recalc All Databases", e);
					// Any exception becomes result -6, so the completion handler always runs and
					// always shows a message box.
					result = -6;
				}

				final int result1 = result;

				// The completion handler runs on the UI thread because it closes the dialog, shows
				// a message box and calls dbChanged.
				runOnUiThread(new Runnable()
			    {
					public void run()
					{
			            PathAwayApp.finishProgress();
						Globals.gDatabaseOperationInProgress = false;
						nativeLib.setDatabaseLock(0);
						dbChanged();
						if (result1 == 0)
						{
							iMessageBoxOK("PathAway", " Finished Recalcing Databases Successfully.");
						}
						else
						{
							iMessageBoxOK("PathAway", "Error occurred Recalcing Databases. Error: "+result1);
						}
					}
			    });
				inSubActivity = false;
			}
		}.start();
	    // Returns 0 at once. The real outcome is only reported through the message box.
	    return 0;
	}

	private int iDeleteAllXXTrapsInRoute(long routeDBID, int xrayTrapsOnly, int updateColors, boolean fromCoord)
	{
		int nRetVal = pathAwayDB.deleteAllXXTrapsInRoute(dbContext(), routeDBID, xrayTrapsOnly, updateColors, fromCoord);
		nativeLib.reloadAllData(false, true);
		refreshVectors();
		dbChanged();
	    return nRetVal;
	}

	/**
	 * This only asks for confirmation and always returns 0. The deletion itself is done by
	 * deleteAllXXTraps.
	 */
	public int iDeleteAllXXTraps(boolean deleteTrapTracksToo)
	{
		confirmDeleteAllXXTraps(deleteTrapTracksToo);
	    return 0;
	}

	public int deleteAllXXTraps(final boolean deleteTrapTracksToo)
	{
		PathAwayApp.createProgressDialog(this, "Deleting XX Traps", "Deleting XX Trap");

		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which)
    		{
    			PathAwayApp app = (PathAwayApp)getApplicationContext();
    			Toast.makeText(getBaseContext(), "Archive Cancelled.", Toast.LENGTH_LONG).show();
    			Globals.gDatabaseOperationInProgress = false;
    			nativeLib.setDatabaseLock(0);
                PathAwayApp.finishProgress();
    		}
    	});
        PathAwayApp.progressDialog.show();
		
		Globals.gDatabaseOperationInProgress = false;
		nativeLib.setDatabaseLock(1);

		new Thread() {

			@Override
			public void run()
			{
				int result = 0;

				try {
					result = pathAwayDB.deleteAllXXTraps(dbContext(), deleteTrapTracksToo);
				}
				catch(Exception e) {
					Globals.LogException("PathAway", "Failed Delete XX Traps", e);
					result = -6;
				}

				final int result1 = result;

				runOnUiThread(new Runnable()
			    {
					public void run()
					{
					   PathAwayApp app = (PathAwayApp)getApplicationContext();
					   closeProgressBar();
			            PathAwayApp.finishProgress();
			            dbChanged();
						Globals.gDatabaseOperationInProgress = false;
						nativeLib.setDatabaseLock(0);
						// Native data is reloaded with the lock already released, then the vectors
						// are redrawn from the reloaded data.
						nativeLib.reloadAllData(false, true);
						refreshVectors();
						// A non-negative result is the number of XX traps deleted, so 0 still
						// counts as success. A negative value is an error code, with -6 meaning an
						// exception was thrown.
						if (result1 >= 0)
						{
							iMessageBoxOK("PathAway", result1+" XX Traps deleted.");
						}
						else
						{
							iMessageBoxOK("PathAway", "Error occurred deleting XX Traps. Error: "+result1);
						}
					}
			    });
				inSubActivity = false;
			}
		}.start();
	    return 0;
	}

	private int iDeleteDatabase(int type, int subType, long userid, long id, boolean archive)
	{
		int nRetVal = pathAwayDB.deleteDatabase(dbContext(), type, subType, userid, id, archive);
		refreshVectors();
		return nRetVal;
	}

	private int iDeleteAllPointsInDatabase(int type, int subType, long userid, long id, boolean keepTracks)
	{
		int nRetVal = pathAwayDB.deleteAllPointsInDatabase(dbContext(), type, subType, userid, id, keepTracks);
		refreshVectors();
		dbChanged();
		return nRetVal;
	}

	String iGetHighestPointName(long rowID, String prefix)
	{
		return pathAwayDB.getHighestPointName(dbContext(), rowID, prefix);
	}

	boolean iDBNameExists(String dbName, int dbType, int dbSubType)
	{
		return pathAwayDB.dbNameExists(dbContext(), dbName, dbType, dbSubType);
	}

	private int iDecryptDatabases()
	{
		return pathAwayDB.decryptDatabases(dbContext());
	}
	
	private long iCreateDatabaseType(String category, String dbName, int type, int subType, int dbVersion, String fileName, long minDiffMeters, int zoomID, String link, String key)
	{
		// Returns -1 without touching the database when it is marked corrupted. The other write
		// paths refuse in the same way, returning -1 or 0.
		if (pathAwayDB.dbCorrupted) return -1;
		// dbChanged is signalled before the add, so it fires even if addDatabase fails.
		dbChanged();
		// A category becomes a path prefix of the name. For example, category "Trips" and name
		// "Lake" are stored as "Trips/Lake".
		if (category != null)
		{
			return pathAwayDB.addDatabase(dbContext(), category+"/"+dbName, type, subType, dbVersion, fileName, minDiffMeters, iGetTimeZoneOffsetMinutes(), zoomID, link, key);
		}
		return pathAwayDB.addDatabase(dbContext(), dbName, type, subType, dbVersion, fileName, minDiffMeters, iGetTimeZoneOffsetMinutes(), zoomID, link, key);
	}

    private DBInfoType iGetDBInfo(int type, int subType, String orderBy, long whereParam, boolean archive)
    {
    	return pathAwayDB.getDBInfo(dbContext(), type, subType, orderBy, whereParam, archive);
    }

	private DBInfoType iOpenSortedByName(String category, String dbNamePrefix, long rowID, int operator, int dbType, double northBorder, double southBorder, double eastBorder, double westBorder, boolean archive)
	{
		return pathAwayDB.openSortedByName(dbContext(), category+dbNamePrefix, 0, operator, dbType, northBorder, southBorder, eastBorder, westBorder, archive);
	}
	
    public DBInfoType iFindPointByName(String category, String dbNamePrefix, long rowID, String pointName, boolean archive)
    {
    	return pathAwayDB.findPointByName(dbContext(), category+dbNamePrefix, rowID, pointName, archive);
    }    
	
	private long[] iUpdateAllRoutesWithModifiedPoint(String oldName, long dbID, String newName)
	{
		return pathAwayDB.updateAllRoutesWithModifiedPoint(dbContext(), oldName, dbID, newName);
	}

	private int deleteAllRoutePointsByName(String iconStr, String pointName, long dbID)
	{
		dbChanged();
		return pathAwayDB.deleteAllRoutePointsByName(dbContext(), iconStr, pointName, dbID);
	}

	private int iSaveDBAttributes(int type, int subType, long iDBId, int readonly) {
		return pathAwayDB.updateDBAttributes(dbContext(), type, subType, iDBId, readonly);
	}
	
	private int iDBClose(DBInfoType dbInfo)
	{
		pathAwayDB.closeDB(this, dbInfo);
	  return 0;
	}

    RemoteDB iRemotesOpen(boolean keepOpen, int type, int accountType)
    {
    	// The remotes database is created on first use. keepOpen additionally opens it for the
    	// given type and account type.
    	if (pathAwayDBRemotes == null)
    		pathAwayDBRemotes = new RemoteDB(dbContext());
    	
    	if (keepOpen)
    		pathAwayDBRemotes.remotesOpen(dbContext(), type, accountType);
    	
  	  return pathAwayDBRemotes;
    }
    
	public int iRemotesGetCount(RemoteDB remoteDB)
	{
	    if (pathAwayDBRemotes == null)
	    	pathAwayDBRemotes = new RemoteDB(dbContext());

	    return pathAwayDBRemotes.selectRemotesGetCount(dbContext());
	}

	public RemoteDBInfoType iRemotesGetDBInfo(RemoteDB remoteDB, int index)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
      
		return pathAwayDBRemotes.selectRemotesGetDBInfo(dbContext(), index);
	}

	public RemoteDBInfoType iRemotesGetDBInfoByRecordID(RemoteDB remoteDB, int recordID)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());

		return pathAwayDBRemotes.selectRemotesGetDBInfoByRecordID(dbContext(), recordID);
	}

	public RemoteDBInfoType iRemotesFindRemote(RemoteDB remoteDB, int type, String service, String locationname, String accountName, String recordUUID)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
		
		RemoteDBInfoType remote = pathAwayDBRemotes.getRemoteDBInfo(dbContext(), type, service, locationname, accountName, recordUUID);
		// If no remote matches the given account name, the lookup is retried with a null account
		// name. The retry happens only when the name is non-null, not empty and not "0".
		if (remote == null && accountName != null && !accountName.equals("") && !accountName.equals("0"))
		{
			remote = pathAwayDBRemotes.getRemoteDBInfo(dbContext(), type, service, locationname, null, recordUUID);
		}
		return remote;
	}

	public int iRemotesClose(RemoteDB remoteDB)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
		return pathAwayDBRemotes.selectRemotesClose(dbContext());
	}
	
	private void updateRemoteStateOnServer(RemoteDB remoteDB, RemoteDBInfoType remote, int state)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());

		// Only PWGPSTracker remotes are reported to the server. For any other service this does
		// nothing.
		if (remote.service.equals("PWGPSTracker"))
		{
			String retrieveAddress = pathAwayDBRemotes.getRemoteServiceDBInfo(dbContext(), "PWGPSTracker").retrieveaddress;
			if (remote.accountPassword != null && !remote.accountPassword.equals("") && !remote.accountPassword.equals("0"))
			{
				iIssueHTTPGetString(retrieveAddress, "op=setsharinguserstate&accountid="+Globals.mLoginUserID+"&shareaccountid="+remote.accountPassword+"&state="+state, 272, 0, 0L);
			}
			else
			{
				iIssueHTTPGetString(retrieveAddress, "op=setsharinguserstate&accountid="+Globals.mLoginUserID+"&shareemail="+remote.accountName+"&state="+state, 272, 0, 0L);
			}
		}
	}
	
	public int iRemoteDeleteLocation(RemoteDB remoteDB, int recordID)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
		
	    RemoteDBInfoType remote = null;

		remote = iRemotesGetDBInfoByRecordID(remoteDB, recordID);
		// An unknown recordID returns 0 and deletes nothing.
		if (remote == null)
			return 0;
		
		if (remote.service.equals("PWGPSTracker"))
		{
			// For tracker remotes, the matching type 8 record for the same account is looked up.
			// Its state is set to 0 both locally and on the server before the record itself is
			// deleted.
			remote = pathAwayDBRemotes.getRemoteDBInfo(dbContext(), 8, null, remote.accountName, remote.accountPassword, null);
			pathAwayDBRemotes.updateRemoteState(dbContext(), remote.id, 0);
			updateRemoteStateOnServer(remoteDB, remote, 0);
		}
		
	    return pathAwayDBRemotes.deleteRemote(dbContext(), recordID);
	}

	public int iRemoteDeleteShare(RemoteDB remoteDB, int recordID)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
		
	    RemoteDBInfoType remote = null;

		remote = iRemotesGetDBInfoByRecordID(remoteDB, recordID);

		// The server delete request is sent before the local row is removed. Its result is not
		// checked, so the local delete always goes ahead.
		if (remote.service.equals("PWGPSTracker"))
	    {
			String retrieveAddress = pathAwayDBRemotes.getRemoteServiceDBInfo(this, "PWGPSTracker").retrieveaddress;
			// A non-empty accountPassword other than "0" is sent as the share's user id. Otherwise
			// the share is removed by email address.
			if (remote.accountPassword != null && !remote.accountPassword.equals("") && !remote.accountPassword.equals("0"))
			{
				iIssueHTTPGetString(retrieveAddress, "op=deletesharebyuserid&accountid="+Globals.mLoginUserID+"&userid="+remote.accountPassword, 271, 0, 0L);
			}
			else
			{
				iIssueHTTPGetString(retrieveAddress, "op=deletesharebyemail&accountid="+Globals.mLoginUserID+"&email="+remote.accountName, 271, 0, 0L);
			}
	    }
	    return pathAwayDBRemotes.deleteRemote(dbContext(), recordID);
	}

	public RemoteServiceDBInfoType iRemoteServiceGetDBInfo(String service)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
		
		if (pathAwayDBRemotes == null)
		{
			Globals.LogD("PathAway", "iRemoteServiceGetDBInfo: Failed create remoteDB");
			return null;
		}
	  return pathAwayDBRemotes.getRemoteServiceDBInfo(dbContext(), service);
	}

	public int iRemoteWriteRecord(RemoteDB remoteDB,
								int accountType,
								String service,
								String locationname,
								String accountName,
								String accountPassword,
								double missionLat1, 
								double missionLon1,
								double missionLat2,
								double missionLon2,
								double currentLat, 
								double currentLon,
								int travelSpeed, 
								int direction, 
								int bearingLine, 
								double distance,
								int originalGroupVersion,
								int shareAccountID,
								int groupID,
								int uploadState,
								int lastKnownState,
								int inviteState,
								double missionX1,
								double missionY1,
								double missionZ1,
								String bitmap)
	{
		// Refuses with -1 when the points database is corrupted, even though the record goes to
		// the remotes database.
		if (pathAwayDB.dbCorrupted) return -1;
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
		
	    return pathAwayDBRemotes.remoteWriteRecord(dbContext(), accountType, service, locationname, accountName, accountPassword, missionLat1,missionLon1,missionLat2,missionLon2, currentLat, currentLon, travelSpeed, direction, bearingLine, distance, originalGroupVersion, shareAccountID, groupID, uploadState, lastKnownState, inviteState, missionX1,missionY1,missionZ1,bitmap);
	}

    /**
     * Uses pathAwayDBRemotes without creating it first, so one of the iRemotes calls must already
     * have run.
     */
    public int iRemoteSetInviteState(int recordID, int state)
    {
    	return pathAwayDBRemotes.updateRemoteInviteState(dbContext(), recordID, state);
    }

    public int iRemoteGetInviteState(int recordID)
    {
    	return pathAwayDBRemotes.getRemoteInviteState(dbContext(), recordID);
    }

    
	private long iGetRecordIDByPointName(long rowID, String alpha)
	{
		return pathAwayDB.getRecordIDByPointName(dbContext(), rowID, alpha);
	}

	private PointInfoType parsePointInfoType1(DBInfoType dbInfoType)
	{
		return pathAwayDB.parsePointInfoType1(dbInfoType);
	}

	private void parsePointInfoType2(DBInfoType dbInfoType, PointInfoType pointInfoType)
	{
		pathAwayDB.parsePointInfoType2(dbInfoType, pointInfoType);
	}

	private PointInfoType iFindRouteRecordByName(String alpha, int type, int subType)
	{
		return pathAwayDB.findRouteRecordByName(dbContext(), alpha, type, subType);
	}

	private int iSetPointDeletedState(long rowID, int deleted)
	{
		dbChanged();
		return pathAwayDB.setPointDeletedState(dbContext(), rowID, deleted);
	}
	
	private long iDBWriteRecord2 (DBInfoType writeMainDBInfo,
			long rowID, String alpha, String iconStr, String descStr, long creationDate, double newLat, double newLon, double newElev, long timeStamp, int timeZoneOffset, int imageID, int nmDist, int course, int flags, int unlinked, int visited, int hidden, String extra, boolean updateColors)
	{
		// A corrupted database makes this return 0 instead of a row id, so callers must treat 0 as
		// "not written".
		if (pathAwayDB.dbCorrupted) return 0;

		PointInfoType pointInfo = new PointInfoType();
		pointInfo.dbID = writeMainDBInfo.id;
		pointInfo.name = alpha;
		pointInfo.desc = descStr;
		pointInfo.iconStr = iconStr;
		// New and updated points are always written with version 0.
		pointInfo.version = 0;
		pointInfo.creationDate = creationDate;
		pointInfo.latitude = newLat;
		pointInfo.longitude = newLon;
		pointInfo.elevation = newElev;
		pointInfo.timeStamp = timeStamp;
		pointInfo.timeZoneOffset = timeZoneOffset;
		pointInfo.imageID = imageID;
		pointInfo.iNMDist = nmDist;
		pointInfo.iCourse = course;
		pointInfo.iFlags = flags;
		pointInfo.imagesList = extra;
		long retVal = pathAwayDB.writePoint(dbContext(), writeMainDBInfo, rowID, pointInfo, updateColors);
		dbChanged();
		return retVal;
	}

	
	private long iDBWriteRecord (DBInfoType writeMainDBInfo,
			long rowID, String name, String iconStr, String descStr, long creationDate, double newLat, double newLon, double newElev, long timeStamp, int timeZoneOffset, int nmStatus, int nmDist, int geoStatus, int geoRadius, int unlinked, int visited, int hidden, String extra, boolean updateColors)
	{
		if (pathAwayDB.dbCorrupted) return 0;
		
		long retVal = pathAwayDB.writePointParam(dbContext(), writeMainDBInfo, writeMainDBInfo.id, rowID, 0, name, iconStr, descStr, creationDate, newLat, newLon, newElev, timeStamp, timeZoneOffset, nmStatus, nmDist, geoStatus, geoRadius, unlinked, visited, hidden, extra, updateColors);
		dbChanged();
		return retVal;
	}

	private long iDBWriteTrackPoint (DBInfoType writeMainDBInfo,
			long rowID, long stepTimeUTC, int latInt, int lonInt, int loAccuracy, int timeZoneOffset, boolean updateColors, int segGap)
	{
		if (pathAwayDB.dbCorrupted) return 0;
		// Coordinates arrive as integers and are converted with Globals.iLoctoFloat before
		// storage. The fix accuracy is passed in the elevation position, and the UTC step time is
		// passed as both the creation date and the timestamp.
		long retVal = pathAwayDB.writePointParam(dbContext(), writeMainDBInfo, writeMainDBInfo.id, rowID, 0, null, null, null, stepTimeUTC, Globals.iLoctoFloat(latInt), Globals.iLoctoFloat(lonInt), loAccuracy, stepTimeUTC, 0, 0, 0, 0, timeZoneOffset, 0, 0, 0, null, updateColors);
		dbChanged();
		return retVal;
	}

	private int iDBStartTransaction() {
		return pathAwayDB.iDBStartTransaction(dbContext());
	}

	private int iDBEndTransaction() {
		return pathAwayDB.iDBEndTransaction(dbContext());
	}

	private int iSetDatabaseDisabledState(long rowID, int disabled)
	{
		return pathAwayDB.setDatabaseDisabledState(dbContext(), rowID, disabled);
	}
	
	public long iUpdatePointIcon(long rowID, String htmlIconStr, boolean updateColors)
	{
			return pathAwayDB.updatePointDesc(dbContext(), rowID, htmlIconStr, updateColors);
	}
	
	public long iUpdatePointDesc(long rowID, String htmlDescStr, boolean updateColors)
	{
			return pathAwayDB.updatePointDesc(dbContext(), rowID, htmlDescStr, updateColors);
	}

	public int iUpdatePrevVisitDates(long rowID, String visitDates, boolean updateColors)
	{
			return pathAwayDB.updatePrevVisitDates(dbContext(), rowID, visitDates, updateColors);
	}
	
	public int iUpdatePrevDataHistory(long rowID, String dataHist, boolean updateColors)
	{
			return pathAwayDB.updatePrevDataHistory(dbContext(), rowID, dataHist, updateColors);
	}
	
	public int iUpdatePrevPointsHistory(long rowID, String pointsHist, boolean updateColors)
	{
			return pathAwayDB.updatePrevPointsHistory(dbContext(), rowID, pointsHist, updateColors);
	}	

	public int iAddPrevPointsHistory(long rowID, String pointsHist, boolean updateColors)
	{
			return pathAwayDB.addPrevPointsHistory(dbContext(), rowID, pointsHist, updateColors);
	}	

	public int iAddPrevVisitDate(long rowID, long currentDate, long outDate, boolean updateColors)
	{
			return pathAwayDB.addPrevVisitDate(dbContext(), rowID, currentDate, outDate, updateColors);
	}	

	public int updatePrevVisitDate(long rowID, long outDate, boolean updateColors)
	{
			return pathAwayDB.updatePrevVisitDate(dbContext(), rowID, outDate, updateColors);
	}	

	public int iAddPrevDataHistory(long rowID, String dataHist, boolean updateColors)
	{
			return pathAwayDB.addPrevDataHistory(dbContext(), rowID, dataHist, updateColors);
	}	

	public String iGetPrevPointsHistory(long rowID, boolean archive)
	{
			return pathAwayDB.getPrevPointsHistory(dbContext(), rowID, archive);
	}	

	public String iGetPrevVisitDates(long rowID, boolean archive)
	{
			return pathAwayDB.getPrevVisitDates(dbContext(), rowID, archive);
	}

	public String iGetPrevDataHistory(long rowID, boolean archive)
	{
			return pathAwayDB.getPrevDataHistory(dbContext(), rowID, archive);
	}

	public int iDeleteDBRecordsByTime(int type, int subType, long iDBId, long desiredLimit, long stepLimit, long timeBuffer)
	{
		if (pathAwayDB.dbCorrupted) return -1;
		// Returns the number of points pruned, or -1 when the database is corrupted.
		int nPointsPruned = pathAwayDB.deleteDBRecordsByTime(dbContext(), type, subType, iDBId, desiredLimit, stepLimit, timeBuffer);
		dbChanged();
		return nPointsPruned;
	}
	
    public int iMoveDBRecordsByTime(int op, int rType, long startDateStamp,
			long endDateStamp, long targetDateStamp, long duration) {
	    int result;
	    
	    // A corrupted database is never touched. -1 is returned and dbChanged is not called.
	    if (pathAwayDB.dbCorrupted)
	    	return -1;
	
	    result = pathAwayDB.moveDBRecordsByTime(dbContext(),
	    		op, rType, startDateStamp, endDateStamp, targetDateStamp, duration);
	    
	    // dbChanged runs whatever moveDBRecordsByTime returned.
	    dbChanged();
	    return result;
	}

	private int iDeletePoint(DBInfoType DBInfo, long lParam , long pointDBIDStart, long pointDBIDEnd, boolean deep) {
		if (pathAwayDB.dbCorrupted)
			return -1;
		
	    int result = pathAwayDB.deletePoint(dbContext(), DBInfo, lParam,pointDBIDStart,pointDBIDEnd,deep);
	    
	    dbChanged();
	    return result;
	}
		
	private long iWritePointInfoType(DBInfoType DBInfo, long lParam , PointInfoType ptInfo, boolean setCurrentFlag) {
		if (pathAwayDB.dbCorrupted)
			return -1;

	    // The writePoint outcome is not checked. 0 is returned after any write on a database that
	    // is not corrupted.
	    pathAwayDB.writePoint(dbContext(), DBInfo, lParam , ptInfo, setCurrentFlag);
	    
	    dbChanged();
	    return 0;
	}

	private long iDBSeekRecordNumber(DBInfoType DBInfo, int recordNumber) {
		int result;

    	// Seek to the requested record and return the IndexID of that point
	    result = pathAwayDB.seekPointRecordNumber(dbContext(), DBInfo, recordNumber);
	    
	    // 0 from the database means the seek succeeded. -1 is the not-found value, so a real
	    // record ID can never be -1.
	    if (result == 0) 
	    	return DBInfo.onRecordID;
	    else
	    	return -1; 
	}
	
	// Rebuild the time stamps in the database
	private int iDBRebuildTimeStamps(String where, long gpsTimeZoneOffset, 
				long minDateStamp, long step, long currentDateStamp) {
		
		dbChanged();
		
		return pathAwayDB.rebuildTimeStamps(dbContext(), where,
				gpsTimeZoneOffset, 
				minDateStamp, step, currentDateStamp);
    }

	private int iDBRecalcStats(long lParam) {
		
		// A non-null DBInfo from getDBInfo is treated as success.
		if (pathAwayDB.getDBInfo(dbContext(), 0, 0, 
				null, lParam, true ) != null)
			return 0; // Success!
		else
			return -1;
	}
	
	private int iDBSeekRecordID(DBInfoType DBInfo, long recordID) {
		int result;

    	// Seek to the requested record and return the record number of that point
	    result = pathAwayDB.seekPointRecordID(dbContext(), DBInfo, recordID);
	    
	    if (result == 0) 
	    	return DBInfo.onRecordNumber;
	    else
	    	return -1; 
	}

	private int iDBGetRecordNumber(DBInfoType DBInfo, long lParam) {
	    
	    return DBInfo.onRecordNumber; 
	}

	private long iDBGetCurrentRecordID(DBInfoType DBInfo) {
	    
	    return DBInfo.onRecordID;
	}

	// Seek to the first record and get the record information
	private long iDBSeekFirstRecord(DBInfoType DBInfo) {
		int result;

    	// Seek to the requested record and return the IndexID of that point
	    result = pathAwayDB.seekPointFirst(dbContext(), DBInfo); 
	    
	    if (result == 0) 
	    	return DBInfo.onRecordID;
	    else
	    	return -1; 
	}

	private double iDBSeekRange(DBInfoType DBInfo, double minLat, double minLong, double maxLat, double maxLong) {
		double result;
	    result = pathAwayDB.seekFirstLongitude(dbContext(), DBInfo, minLong);		    
			    
	    return result; 
	}
	
	private long iDBSeekNextRecord(DBInfoType DBInfo, int op) {
		int result;

    	// Seek to the requested record and return the IndexID of that point
	    result = pathAwayDB.seekPointNext(dbContext(), DBInfo,op); 
	    
	    if (result == 0) 
	    	return DBInfo.onRecordID;
	    else
	    	return -1; 
	}
	
	private long iDBSeekPrevRecord(DBInfoType DBInfo) {
		int result;

    	// Seek to the requested record and return the IndexID of that point
	    result = pathAwayDB.seekPointPrev(dbContext(), DBInfo); 
	    
	    if (result == 0) 
	    	return DBInfo.onRecordID;
	    else
	    	return -1; 
	}
	
	private long iDBSeekLastRecord(DBInfoType DBInfo) {
		int result;

    	// Seek to the requested record and return the IndexID of that point
	    result = pathAwayDB.seekPointLast(dbContext(), DBInfo); 
	    
	    if (result == 0) 
	    	return DBInfo.onRecordID;
	    else
	    	return -1; 
	}
	
	// Returns the number of point records with a specific pointName
	private int iDBGetNumPointRecordsWithPointName(long pointName) {
		return pathAwayDB.getNumPointRecordsWithPointName(dbContext(), pointName );
		
	} 

	// Returns the number of pointName records with a particular pointType
	private int iDBGetNumPointRecords(int rType, int pointType, long pointName) {
		return pathAwayDB.getNumPointRecords(dbContext(), rType, pointType, pointName, false);
	} 
	
	// Returns the number of records with a specific pointName
	private int iDBGetNumRecordsWithPointName(DBInfoType DBInfo) {
		return pathAwayDB.getNumRecordsWithPointName(dbContext(), DBInfo );
		
	} 

	private int iDBGetNumRecords(DBInfoType DBInfo) {
		return pathAwayDB.getNumRecords(dbContext(), DBInfo);
	}

	private int iDBNumRecords(DBInfoType DBInfo) {
		return iDBGetNumRecords(DBInfo);
	}

	private int iDBGetTimeZoneOffset(DBInfoType DBInfo) {
	    // The long offset is narrowed to int.
	    return (int)DBInfo.timeZoneOffset;
	    
	}

	private int iDBGetDBVersion(DBInfoType DBInfo) {
	    return DBInfo.version;
	    
	}
	
	void iRestoreBackup() {
                
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Restore Database");
		builder.setMessage("Please confirm Restore from backup. " +
				"This will replace the database on the "+ Globals.whachamacallit + " with the most recent backup on the SD-Card.");
		builder.setNegativeButton(R.string.cancelstring, 
				new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	Toast.makeText(getBaseContext(), 
	            		"Restore Database Cancelled. " + Globals.whachamacallit + " Database will continue to be used.",
	            		Toast.LENGTH_LONG).show();
		    	
		   		inSubActivity = false;
		   		
		   		if (mView != null)
		   			mView.pwInvalidate();

		   		dialog.cancel();
		   		
		   		// Cancelling the restore also ends the all-data-loading state.
		   		gAllDataLoading = false;
		    }
		});
		builder.setPositiveButton("Restore", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				inSubActivity = false;
				
				dialog.dismiss();
				
				// Actually Restore the data
				iRestoreAllData();
				
			}//onClick
		});//Positive Button
	
		// Not cancelable, so only the two buttons can close the dialog. Each of them resets
		// inSubActivity, which is set just before the dialog is shown.
		builder.setCancelable(false);
		inSubActivity = true;
		builder.create().show();
		
	} // iRestoreBackup

	// Actually clear the change flags. It is done in a background thread
	void clearAllChangeFlags() {
		
		// The flag clearing runs off the UI thread. Progress and message boxes are closed through
		// runOnUiThread because dialogs must be touched on the main thread.
		Thread t = new Thread() {
	    	public void run() {
	    		
	    		pathAwayDB.setDBLockedState(0);
	    		// The native lock is held for the whole flag-clearing pass and released only in
	    		// the UI callback.
	    		nativeLib.setDatabaseLock(1);

    			Globals.gDatabaseOperationInProgress = true;

			    // Run the code to flip all change flags
			    pathAwayDB.clearAllRecordUpdateFlags(PathAwayPro.this, true, true, false);
			    
			    // Release the dialog boxes from the main thread
		    	runOnUiThread(new Runnable() {
		            public void run() {
		            	PathAwayApp pathAwayApp=(PathAwayApp)getApplicationContext();
    		    		closeProgressBar();
		    		    PathAwayApp.finishProgress();
		    		    
		    			Globals.gDatabaseOperationInProgress = false;
		            	pathAwayDB.setDBLockedState(0);
		            	nativeLib.setDatabaseLock(0);

		    			// lastErrorMessage is appended to the completion message, even when it is
		    			// empty.
		    			iMessageBoxOK("PathAway", "Clear All Change Flags completed." + lastErrorMessage);
		            } 
		    	});
	    	}
	    };
	
	    t.start();

	} // clearAllChangeFlags

	// View the reports for the current database details
	void iDataReports( long lParam ) {

		Intent i = new Intent(getBaseContext(), Globals.getClass("ReportsDialog"));
		Bundle bundle = new Bundle();
		bundle.putString("what", "nothing");
		bundle.putLong("dbID", lParam);
		i.putExtras(bundle);

		// 72 is the request code that identifies the reports activity result.
		startActivityForResult(i, 72);		// Reports
	 
	}

	void iClearAllChanges() {
	    // Prompts for confirmation before clearing the change flags
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Clear Database Change Flags");
		builder.setMessage("Please confirm. " +
				"This will clear all of the changes in the database on the "+ 
				Globals.whachamacallit + ". " +
				"Clearing the change flags will retain all of the data but the " +
				"database will not merge with a master database.");
		builder.setNegativeButton(R.string.cancelstring, 
				new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	inSubActivity = false;
		   		dialog.cancel();
		    }
		});
		builder.setPositiveButton("Clear Changes", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				inSubActivity = false;
				dialog.dismiss();
				
				clearAllChangeFlags();
			}//onClick
		});//Positive Button
	
		// Not cancelable, so only the two buttons close the dialog, and both reset inSubActivity.
		builder.setCancelable(false);
		inSubActivity = true;
		builder.create().show();
		
	} // iClearAllChanges
	
	void iDistributeData() {
		// Back up the database for the current operator mode to the backup folder
		
		int result = -1;
		String dataBackupFolder="";
		
        if (Globals.edition!=17)
    		return;		

	    dataBackupFolder=Globals.getBackupFolder();
		DBFile f = new DBFile();  // copy database
		f.addListener( this);
		// With a null backup folder, result stays -1, so the failure branch reports error -1.
		if (dataBackupFolder != null) 
			try {
				
				Globals.gDatabaseOperationInProgress = true;

				if (pathAwayDB != null)
					pathAwayDB.setDBLockedState(1);
				nativeLib.setDatabaseLock(1);

				// Find the master database to copy
		    	String masterDBName = Globals.getDBNameForOperatorMode(
		    			nativeLib.getOperatorMode());

	            result = f.backupDatabase(PathAwayDB.getDatabaseFullName(), 
	            		dataBackupFolder, masterDBName, null);
                
			} catch (Exception e) {
				Globals.LogException("PathAway", "Failed Distribute Data", e);
                result = -4;
			}
		
		// On failure the lock and the in-progress flag are cleared. On success they remain set.
		if (result!=0) {
			String msg = "Distribute Data Failed. Error: "+ result;
        	Toast.makeText(getBaseContext(), msg,  Toast.LENGTH_LONG).show();
        	Globals.Log("PathAway", msg);
        	
    		Globals.gDatabaseOperationInProgress = false;
        	if (pathAwayDB != null)
        		pathAwayDB.setDBLockedState(0);
			nativeLib.setDatabaseLock(0);

		}
		
	}
	
	// Copy the database to the given folder
	private int iCopyDatabase(String copyToFolder) {
		
		int result = -1;
		
		if (gImportingAFile)
			return 0;
		
		// A copy already in progress, or an import, makes this return at once without touching the
		// lock.
		if (gBackupPhase != 0)
			return 0;
		
		gBackupPhase = 0;
		gIsManualBackup = true;
		
        if (Globals.edition!=17)
    		return 0;		
        
        if (pathAwayDB == null)
        	return 0;
        
        // don't allow copy of a corrupted database
        if (pathAwayDB.dbCorrupted)
        	return 0;

        // don't allow copy on top of an update
        if (Globals.gDatabaseOperationInProgress)
        	return 0;
        
		try {
			DBFile f = new DBFile();  // copy database
			
			f.addListener( this);
			gBackupPhase = 1;
			
			if (pathAwayDB != null)
				pathAwayDB.setDBLockedState(1);
			nativeLib.getOperatorMode();

	    	// Copy the active database to the target folder
	    	String to = copyToFolder + PathAwayDB.getDatabaseName();
	    	String from = PathAwayDB.getDatabaseFullName();
        	// Copying onto the live database file is refused and reported as -6.
        	if (!to.equals(from) ) { // No backup to self !

        		result = f.copyDatabase(from, to);
				
			} else {
            	Toast.makeText(getBaseContext(), 
            			"Failed Copy. Can't copy to same folder", 
            			Toast.LENGTH_LONG).show();
            	Globals.Log("PathAway", "Failed Copy. Can't copy to same folder");
                result = -6;
			}

            
		} catch (Exception e) {
			Globals.LogException("PathAway", "Failed Copy Database", e);
            result = -4;
		}
		
		// gBackupPhase is 1 only while the copy call runs.
		gBackupPhase = 0;

		// The locked state is released here only on failure. On success the lock set above stays
		// in place.
		if (result!=0) {
			
			if (pathAwayDB != null)
				pathAwayDB.setDBLockedState(0);
			nativeLib.setDatabaseLock(0);

	    	String msg = "Local Backup Failed. Error: "+ result;
        	Toast.makeText(getBaseContext(), msg,  Toast.LENGTH_LONG).show();
        	Globals.Log("PathAway", msg);
		}
		
		// Always returns 0. Failures are reported only through the toast and the log.
		return 0;
		
	}

	public void iUpgradeDatabase() {
		// An upgrade merges everything and never copies back to the flash drives afterwards.
		mCopyAfterMerge = false;
		pathAwayDB.gUpgradeDatabaseByMergeAll = true;
		iMergeFile();
	}

	public void iMergeData(int copyAfterMerge) {
	    // Prompts for confirmation before merging

	    if (Globals.edition!=17)
    		return;		

	    // Check for valid USB devices
	    if (Globals.gUSBSupport == null) {
	    	iMessageBoxOK("PathAway", "No Flash Drives found.");
			return;
		}
	    
	    // Check for valid operator mode
	    if (nativeLib.getOperatorMode() < 3)
	    	return;
	    
	    String masterOperName = nativeLib.getOperatorName();
		int saSuperUser = nativeLib.getSuperMode(); // is super user mode
		// This only warns. The merge prompt is still shown afterwards.
		if ( !Globals.isMasterOperatorName(masterOperName) && 
				(saSuperUser == 0)) {
        	iMessageBoxOK("*** WARNING ***", 
        			"Master Flash drive not found. You cannot perform any Merges with out it inserted.\n" +
        			"Please insert it or create a new Master drive under \"Create Master Flash Drive\"");
		}
	
		int mergedDevices = 0;
		if (gMergeDateStamp != 0)
			mergedDevices = pathAwayDB.getMergedCount(dbContext(), gMergeDateStamp);
		// Now check the current number of devices
		int numDevices = Globals.gUSBSupport.getValidDrivesCount( dbContext() );
		
		String deviceList = getUSBDeviceListStr( );
		
		// One more drive than gLicenseCount is allowed. For example, gLicenseCount 4 gives 5
		// drives.
		int numLicensedDevices = Config.gLicenseCount + 1;
		String msg="";
		if (mergedDevices > 0) {
			msg += "You have merged " + mergedDevices + " of " + 
						numLicensedDevices + " flash drives.";
			// For example, with 2 merged, 2 detected and 5 licensed, 2+2 is less than 5, so 5-2-2
			// = 1 license remains.
			if (mergedDevices + numDevices < numLicensedDevices ) {
				msg += "There are " + numDevices + " flash drives detected. " + 
					"After merging you will have " + 
					(numLicensedDevices - numDevices - mergedDevices) + 
					" licenses remaining.";				
			} else if (mergedDevices + numDevices == numLicensedDevices ) {
				msg += "After merging these " + numDevices + ", all " + numLicensedDevices + " licenses will be merged.";				
			} else {
				msg += "There are " + numDevices + " flash drives found and you have already merged " + 
							mergedDevices + 
					". Your license only allows up to " + (Config.gLicenseCount) +
					". \nMerging these flash drives will require increasing your license to " + 
					(numDevices + mergedDevices) + ".";
			}
			
		} else { // Normal usage, no merged database yet
			if ( numDevices < numLicensedDevices) {
				msg = "There are " + numDevices + " of " + numLicensedDevices + " flash drives detected. " +
				"It is recommended that all licensed flash drives are present before merging. ";
				
			} else if ( numDevices == numLicensedDevices) {
				msg = "All " + numDevices + " license flash drives detected.";
					
			} else {
				msg = "There are " + numDevices + " flash drives found. " +
				"Your license only allows up to " + (numLicensedDevices) +
				". \nMerging these flash drives will require increasing your license to " + 
				numDevices + ".";
			}
			
		}
		
		
		// The device list is appended only when at least one drive was detected.
		if (numDevices > 0)
			msg += " Current Flash Drives:\n" + deviceList;
				
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("Merge Data")
    			.setMessage("This operation will merge all of the data on all Flash drives to the "+
    	    			Globals.whachamacallit + " master database.\n" +
    					msg +
    					"\nPress Start to begin the merge." )
		       .setPositiveButton("Start", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           	dialog.dismiss();
					doMergeData(copyAfterMerge);
				}
		    })
		    .setNegativeButton("Cancel", null)
		    .create()
		    .show();
	    
	}
	
	public void doMergeData(int copyAfterMerge) {
	    
	    // Check for valid USB devices
	    if (Globals.gUSBSupport == null) {
	    	Toast.makeText(getBaseContext(), "No Flash Drives found.",  Toast.LENGTH_LONG).show();
			return;
		}
	    
	    // Any non-zero value requests the copy back to the flash drives after the merge.
	    mCopyAfterMerge = (copyAfterMerge!=0); // and after merge copy database to flash drives

	    // Pre-process Data
	    try { // Wrap so we clean up if there is an error
	    	
			PathAwayApp.createProgressDialog(this, "Merge", 
					"Merging All Flash Drives");
			PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getText(R.string.cancel), 
					new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	PathAwayApp pathAwayApp=(PathAwayApp)getApplicationContext();
	            	Toast.makeText(getBaseContext(), 
	            			"Merge Flash Drives cancelled.", 
	            			Toast.LENGTH_LONG).show();
	            	// Cancel releases the native lock and the in-progress flag as soon as it is
	            	// pressed.
	            	nativeLib.setDatabaseLock(0);
	        		Globals.gDatabaseOperationInProgress = false;
	            	dialog.dismiss();
	            }
	        });	
			
			
			inSubActivity = true;
			PathAwayApp.progressDialog.show();

			// Registers this activity as a listener on pathAwayDB before the merge thread starts.
			pathAwayDB.addListener(this);
			
		} catch (Exception e) {
	    	Globals.LogException("PathAway", "Error Merging Data: ", e);
			return;
		}
		
		// After pre-processing is complete set operation in progress
	    nativeLib.setDatabaseLock(1);
	    // Free up temporary memory before merging
	    nativeLib.freeTempMem();
	    Globals.gDatabaseOperationInProgress = true;
	    
	    Thread t = new Thread() {
	    	public void run() {
	    		// Merge all files that came from devices into our local database
	    		String folder = Globals.getMassDir();
	    		// gMergeDateStamp is written on the merge thread. iMergeData later reads it to
	    		// count drives already merged in this session, and skips that count while it is
	    		// still 0.
	    		gMergeDateStamp = pathAwayDB.startMergeSessionDateStamp(PathAwayPro.this);
	    		Globals.gUSBSupport.mergeAllUSBDrives(PathAwayPro.this, 
	    				folder + "MergeMe.db", 
	    				PathAwayDB.getDatabaseName(), gMergeDateStamp); 

	    	}
	    };
	    
		// Set priority high on thread
		try {
			// setPriority can throw a SecurityException. It is caught so the merge still runs at
			// the default priority.
			if (t.getPriority() < Thread.MAX_PRIORITY)
				t.setPriority(Thread.MAX_PRIORITY);
		} catch (Exception e) {
	    	Globals.LogException("PathAway", "Could not set Thread Priority", e);
		}
		
		t.start();
	}
	
	public void mergeAndArchiveCompleted(final int err) {
    	// After the merge is complete this is called
    	Thread t = new Thread(){
	
    		public void run() {
		    	if (PathAwayApp.progressDialog != null)
		    		PathAwayApp.progressDialog.setMessage(
			    			"Reloading all Data");
				
			    // Check that it did not get interrupted
   	            if (PathAwayApp.isProgressCancelled()) {
		              // A cancelled progress dialog turns off the copy back to the flash drives,
		              // but the merge result is still reported below.
		              mCopyAfterMerge = false; // cancel the flash copy
				} // boxCancelled

			    PathAwayApp.finishProgress();
    	    	
			    // Now delete the merge file
				String massDir = Globals.getMassDir();
				String fileOnDevice = massDir + "MergeMe.db";
				String journalFile = massDir + "MergeMe.db-journal";
				// Both deletes are always attempted. File.delete() returns false for a missing
				// file rather than throwing, and any exception here is ignored so that cleanup
				// still reaches the unlock.
				File f = new File(fileOnDevice);
				try {
					f.delete();
					f = new File(journalFile);
					f.delete();
				} catch (Exception e) {}
				
    	    	// The native lock and the in-progress flag are released only after the merge file
    	    	// and its journal are removed, so no other database operation can start while
    	    	// those files still exist.
    	    	Globals.gDatabaseOperationInProgress = false;
	        	nativeLib.setDatabaseLock(0);
    	    	
		        if  (err !=0) { // Error Merging Data
		    		String msg;
		        	// -123 is reported as "no drives merged" rather than as a failure code.
		        	if( err == -123)
		        		msg="No Flash Drives Merged.\n" + Globals.gUSBSupport.lastErrorMessage;
		        	else
		                msg="Merge Failed. Error: "+ err + ".\n" + Globals.gUSBSupport.lastErrorMessage;
		        	
		    		iMessageBoxOK("PathAway", msg);
		        	
		        	Globals.Log("PathAway", msg);
		        } else {
		            
		    		// The merge date is stored in seconds since the epoch, not milliseconds.
		    		Config.gFlashDriveMergeDateStamp = System.currentTimeMillis() / 1000L;
		            
		        	PathAwayPro.this.setCurrentDeviceDatabaseMergeDate(Config.gFlashDriveMergeDateStamp);

	    			String list = getUSBDeviceMergedStr( );

	    			// Get the Report on what took place
	    	        String report = PathAwayPro.this.pathAwayDB.mergeReportString+
		    			"\nTotals:\n" + 
		    			"New "+PathAwayPro.this.pathAwayDB.mergeTotalNewPoints+
						", Updated: "+ PathAwayPro.this.pathAwayDB.mergeTotalUpdatePoints+
						", Tracks: "+ PathAwayPro.this.pathAwayDB.mergeTotalTracks;
	    	        PathAwayPro.this.mMergeReport = "Drives: " + Globals.gUSBSupport.drivesCopied + 
	    	        	"\n" + report + "\n";
	    	        
		            // When doMergeData was asked to copy after merging, the confirmation prompt is
		            // skipped and the copy starts at once.
		            if (mCopyAfterMerge) { // Copy after merge
	        	        finishMerge(true);
	    	        } else {
		    	        
		    	        AlertDialog.Builder builder=new AlertDialog.Builder(PathAwayPro.this);
		    	    	builder.setTitle("Merge Completed")
		    	        	.setMessage("Data has been collected and merged.\n\n" +
		    	        		mMergeReport + 
		    	        			"\nDo you want to finalize the merge and copy the data back to " +
		    	        			"the Flash Drives?\n" +
		    	        			"If you have more flash drives to merge, then you should Cancel and insert them " +
		    	        			"now and run Merge again.\n" + 
		    	 	       			list
		    	 	       	)
		    	        	.setPositiveButton("Copy to Flash Drives", new DialogInterface.OnClickListener() {
		    	            	public void onClick(DialogInterface dialog, int id) {
		    	            		dialog.dismiss();
		    	        	        finishMerge(true);
		    					}// onClick
		    	        	})// Positive Button
		    	        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    	            	public void onClick(DialogInterface dialog, int id) {
		    	            		dialog.dismiss();
		    	        	        finishMerge(false);
		    					}// onClick
		    	        	});// negative Button
		    	        builder.setCancelable(true);
		     	        AlertDialog aDialog = builder.create();
		     	        aDialog.show();
	    	        }  
		        	
		        }	// Merge Completed
		        
    	} // run
    }; // Thread t


    	// The Thread object is only used as a Runnable here, so run() executes on the UI thread
    	// and never starts a new thread. That is what lets it build and show AlertDialogs
    	// directly. It relies on mainActivity having been set.
    	PathAwayPro.mainActivity.runOnUiThread(t);
	}

	void iProcessEndOfSeason() {
	    
	    // Pre-process Data
	    try { // Wrap so we clean up if there is an error
	    	
			PathAwayApp.createProgressDialog(this, "End of Season", 
					"Processing End of Season Reconcilliation");
			PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getText(R.string.cancel), 
					new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	PathAwayApp pathAwayApp=(PathAwayApp)getApplicationContext();
	            	Toast.makeText(getBaseContext(), 
	            			"End of Season process cancelled.", 
	            			Toast.LENGTH_LONG).show();
	            	nativeLib.setDatabaseLock(0);
	        		Globals.gDatabaseOperationInProgress = false;
	            	dialog.dismiss();
	            }
	        });	
			
			inSubActivity = true;
			PathAwayApp.progressDialog.show();
			
		} catch (Exception e) {
	    	Globals.LogException("PathAway", "Error Processing End of Season Data: ", e);
			return;
		}
		
		// After pre-processing is complete set operation in progress
	    nativeLib.setDatabaseLock(1);
	    Globals.gDatabaseOperationInProgress = true;
		
	    Thread t = new Thread() {
	    	public void run() {

	    		pathAwayDB.processEndOfSeason( PathAwayPro.this, true);
			    
			    // Release the dialog boxes from the main thread
		    	runOnUiThread(new Runnable() {
		            public void run() {
		            	PathAwayApp pathAwayApp=(PathAwayApp)getApplicationContext();
      		    		// The lock and the in-progress flag are released on the UI thread together
      		    		// with the progress dialog.
      		    		closeProgressBar();
				    	PathAwayApp.finishProgress();
		    		    
		    			Globals.gDatabaseOperationInProgress = false;
		            	nativeLib.setDatabaseLock(0);

		    			iMessageBoxOK("PathAway", "End of Season Processing Completed.");
		            } 
		    	});
		    		
	    	}
	    };
	    
		t.start();
	}


    public void mergeCompleted(int err) {
    	//archive stale Nav Tracks after a successful merge, when enabled
		if(err == 0 && (nativeLib.getArchiveDuringMergeSetting() & 1) != 0) {
			try {
		    	boolean copyHistoricalToUSB = false;

				String masterDir = Globals.getMassDir();
				err = pathAwayDB.archiveTracks(this,
						null,
						null,
						masterDir,
						PathAwayDB.getDatabaseNameNoExt() + "Archive.db",
						null, //no password
						true,
						true,
						copyHistoricalToUSB,
						3);
	        } catch(Exception e) {
	        	Globals.LogException("PathAway","Failed Archive Data",e);
	        	// Any exception from the archive step is reported as -6. mergeAndArchiveCompleted
	        	// is always called, even when archiving was skipped.
	        	err = -6;
	        }
		}
		
		mergeAndArchiveCompleted(err);
	}
	

    public void iArchiveTracks(final int numDaysToKeep) {	
 		PathAwayApp.createProgressDialog(this,"Archiving Historical Data","Archiving Historical Data");
 		
 		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel clears the flag and lock and closes the progress dialog but does not
                    // stop the worker thread. Its completion runnable still runs afterwards and
                    // unlocks and reloads again.
                    public void onClick(DialogInterface dialog, int which) {
                    	PathAwayApp gPathAwayApp = (PathAwayApp)getApplicationContext();
	 				    Toast.makeText(getBaseContext(), "Archive Cancelled.", Toast.LENGTH_LONG).show();
						Globals.gDatabaseOperationInProgress = false;
						nativeLib.setDatabaseLock(0);
						
						//reload so the views drop Nav Tracks that were already archived
				    	nativeLib.reloadAllData(true,true);
 				        PathAwayApp.finishProgress();
                    }
                });
 		
 		PathAwayApp.progressDialog.show();	

		Globals.gDatabaseOperationInProgress = false;
	    // The lock stays held until the UI runnable below or the Cancel button calls
	    // setDatabaseLock(0).
	    nativeLib.setDatabaseLock(1);		//this leaves it locked...
			
		Thread t = new Thread() {
		    public void run() {
			    try {
					String masterDir = Globals.getMassDir();
					// The return code is ignored here. Success and failure both end in the same
					// "Archive completed." message with lastErrorMessage appended.
					pathAwayDB.archiveTracks(PathAwayPro.this,
												   null,
												   null,
												   masterDir,
												   PathAwayDB.getDatabaseNameNoExt() + "Archive.db",
												   null, //no password
												   true,
												   true,
												   true,
												   numDaysToKeep);
		        } catch(Exception e) {
		        	Globals.LogException("PathAway","Failed Archive Data",e);
		        }

			    PathAwayPro.this.runOnUiThread(new Runnable() { 
			    	public void run() {
			    	 	PathAwayApp gPathAwayApp = (PathAwayApp)getApplicationContext();

			            closeProgressBar();
 				        PathAwayApp.finishProgress();
 						Globals.gDatabaseOperationInProgress = false;
 						nativeLib.setDatabaseLock(0);

						//reload so the views drop Nav Tracks that were already archived
				    	nativeLib.reloadAllData(true,true);

 				        iMessageBoxOK("PathAway","Archive completed." + PathAwayPro.this.lastErrorMessage);
			    	}
			    });
		    	// Set on the worker thread, so it can change before the posted UI runnable has
		    	// run.
		    	inSubActivity = false;
		    }
		};

		t.start();
    }


	public void finishMerge(boolean copyAfterMerge) {
    	// Reload before copying so the views match the merged database.
    	nativeLib.reloadAllData(true,true);
    	
    	if(copyAfterMerge) {
    		createFlashDrives();
    	}
	}
	
    
    public int mergeData(String mergeName,String password, String packedLicense, long lastDate,boolean overwriteExisting,boolean doArchive) {	
 		int errCode = 0;
 		File f = new File(mergeName);
 		// The trailing slash lets srcDir + srcFileName form the full path used in the log lines.
 		String srcDir = f.getParent() + "/";
 		String srcFileName = f.getName();
 		String dstOperName = nativeLib.getOperatorName();


 		if(srcDir != null) {    				
			int archiveDuringMergeSetting = nativeLib.getArchiveDuringMergeSetting();
			if(doArchive) {
				if((archiveDuringMergeSetting & 1) != 0) {
					try {
						boolean copyHistoricalToUSB = false;

						String masterDir = Globals.getMassDir();
						// The last argument takes the same place as numDaysToKeep in
						// iArchiveTracks. An archive failure is only logged and the merge below
						// still runs.
						if(pathAwayDB.archiveTracks(this,
								srcDir,
								srcFileName,
								masterDir,
								PathAwayDB.getDatabaseNameNoExt() + "Archive.db",
								password,
								true,
								true,
								copyHistoricalToUSB,
								3) == 0) {
							Globals.Log("PathAway","Archive completed for " + srcDir + srcFileName);
						}
					} catch(Exception e) {
						Globals.LogException("PathAway","Failed Archive Data",e);
					}
				} else {
			    	// Without the archive bit the source Nav Tracks are deleted, not archived.
			    	pathAwayDB.deleteNavTracks(this,srcDir,srcFileName);
				}
			}


			try {
				boolean doInsertNew = true;

				errCode = pathAwayDB.mergeDatabase(this,srcDir,srcFileName,dstOperName,password,packedLicense,lastDate,overwriteExisting,true,doInsertNew,doArchive);
				if(errCode == 0) Globals.Log("PathAway","Merge completed for " + srcDir + srcFileName );			
        	} catch(Exception e) {
        		Globals.LogException("PathAway","Failed Merge Data",e);
        		errCode = -4;
        	}
		} else {
			Globals.LogD("PathAway","Merge File Not Found");
			errCode = -1;
		}
		// 0 on success, -4 if the merge threw, -1 for the not-found branch. Otherwise the code
		// from mergeDatabase.
		return errCode;
    }

    void iCreateFlashDrive() {

    	Thread t = new Thread() {
    	    public void run() {
	    	   createFlashDrive();
    	    }
    	};
    	// runOnUiThread only calls run() on the UI thread. The Thread object is never started, so
    	// no background thread is created, and dialogs may be built inside it.
    	mainActivity.runOnUiThread(t);
    }
    
    String getUSBDeviceMergedStr() {
    	List<USBDeviceInfo>	_gUSBDeviceList = Globals.gUSBSupport.gUSBDeviceList;
    	String mergeStr = "";
    	int size = _gUSBDeviceList.size();
    	for (int i = 0, l = size; i < l; i++) {
    		USBDeviceInfo  usbDevice = _gUSBDeviceList.get(i);
    		// CFVolumeName is used when present, otherwise volumeName.
    		String deviceName = usbDevice.CFVolumeName != null ? usbDevice.CFVolumeName : usbDevice.volumeName;
    		
    		if(usbDevice.permitted && deviceName != null) {
    			// Numbering uses the list index, so with the second of three drives not permitted
    			// the lines read "1." and "3.".
    			String serial = usbDevice.serialNumber != null ? usbDevice.serialNumber : "";
    			mergeStr = mergeStr + (i+1) + ". " + deviceName + " (" + serial.substring(0,Math.min(10,serial.length())) +") " + (usbDevice.mergeDBState != 0 ? "Success" : "FAILED") + "\n";
    		}
    	}
    	return mergeStr;
    }
    
    
    String getUSBDeviceCopiedToStr() {
    	List<USBDeviceInfo>	_gUSBDeviceList = Globals.gUSBSupport.gUSBDeviceList;
    	String copyStr = "";
    	int size = _gUSBDeviceList.size();
    	for (int i = 0, l = size; i < l; i++) {
    		USBDeviceInfo  usbDevice = _gUSBDeviceList.get(i);
    		// Null list entries are skipped but still use up a number.
    		if(usbDevice != null) {
    			String deviceName = usbDevice.CFVolumeName != null ? usbDevice.CFVolumeName : usbDevice.volumeName;
    		
    			if(usbDevice.permitted && deviceName != null) {
    				copyStr = copyStr + (i+1) + ". " + deviceName;
    				if(usbDevice.serialNumber != null) {
    					// A null serial just leaves out the bracketed part.
    					copyStr = copyStr + " (" + usbDevice.serialNumber.substring(0,Math.min(10,usbDevice.serialNumber.length())) + ") ";
    				}
    				copyStr = copyStr + (usbDevice.copyState != 0 ? "Success" : "FAILED")  + "\n";
    			}
    		}
    	}
    	return copyStr;
    }
    
    String getUSBDeviceListStr() {
    	List<USBDeviceInfo>	_gUSBDeviceList = Globals.gUSBSupport.gUSBDeviceList;
    	String listStr = "";
    	int size = _gUSBDeviceList.size();
    	for (int i = 0, l = size; i < l; i++) {
    		USBDeviceInfo  usbDevice = _gUSBDeviceList.get(i);
    		String deviceName = usbDevice.CFVolumeName != null ? usbDevice.CFVolumeName : usbDevice.volumeName;
    		
    		if(usbDevice.permitted && deviceName != null) {
    			try {
    				int maxChars = 10;
    				int strLen = usbDevice.serialNumber.length();
    				// A serial of 10 chars or fewer is cut to length-1, so "ABCDEFGHIJ" shows as
    				// "ABCDEFGHI". An empty or null serial throws, and the catch below writes the
    				// line without a serial.
    				if(strLen <= maxChars) maxChars = usbDevice.serialNumber.length()-1;

	    			// The trailing comma depends on the list index, not on the drives printed, so
	    			// the last printed line can still end in a comma when later drives are
	    			// skipped.
	    			listStr = listStr + (i+1) + ". " + deviceName + " (" + usbDevice.serialNumber.substring(0,maxChars) +")" + (i < size-1 ? "," : "") + " \n";
    			} catch (Exception e) {
	    			listStr = listStr + (i+1) + ". " + deviceName + (i < size-1 ? "," : "") + " \n";
    			}
    		}
    	}
    	return listStr;
    }
    

    void confirmCopyAllFlashDrives() {
    	String deviceListStr = getUSBDeviceListStr();
    	String s;
    	int numFlashDrives = Globals.gUSBSupport.getValidDrivesCount(dbContext());
 		if(numFlashDrives <= 0) {
 			iMessageBoxOK("Create Flash Drive","There are no flash drives detected. Ensure the drives are inserted before creating the Flash Drives.\n");
 			return;
 		}
 		
		long lastMergeDate = pathAwayDB.getLastMergeDate(dbContext());
	 	long nowInSec = (long)(iGetCurrentTime()/1000);
 		long fourHours = 4 * 60 * 60;
	 	
	 	// A lastMergeDate of 0, or one within the last 4 hours, gets the plain dialog without the
	 	// warning.
	 	if(lastMergeDate > 0 && lastMergeDate < nowInSec - fourHours) {
 			 // nowInSec is the current time in seconds (ms/1000). Past the 4 hour (14400 s) line,
 			 // the buckets end at 18800 s (about 5.2 h), 37600 s (about 10.4 h), 43200 s (12 h)
 			 // and 86400 s (24 h). Anything older shows the date.
 			 if(lastMergeDate > nowInSec - 18800) {
 		    	s = (String)"over 4 hours ago";
 		    } else if(lastMergeDate > nowInSec - 37600) {
 		    	s = (String)"over 8 hours ago";
 		    } else if(lastMergeDate > nowInSec - 43200) {
 		    	s = (String)"over 12 hours ago";
 		    } else if(lastMergeDate > nowInSec - 86400) {
 		    	s = (String)"over 24 hours ago";
 		    } else {
 		    	s = "on " + Globals.getPrettyDateTime(lastMergeDate,false);
 		    }

 			new AlertDialog.Builder(this)
 			.setTitle("Create Flash Drives")
 			.setMessage("*** WARNING ***\nThe last Merge was done " + s +
 					".\nPlease ensure you have completed the Merge so you don't overwrite new data from the Flash Drives.\nThis operation will copy the database and license info to all of the flash drives. " +
 					"\n" + numFlashDrives + " Flash drives found: \n"+ deviceListStr)
 			.setPositiveButton("Create Flash Drives",
 					new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface dialog, int i) {
 							dialog.dismiss();
 							mCopyAfterMerge = false;
 							createFlashDrives();
 						}
 					}
 			)
 			.setNegativeButton("Cancel",
 					null
 			)
 			.create()
 			.show();	
 		} else {
 				new AlertDialog.Builder(this)
 				.setTitle("Create Flash Drives")
 				.setMessage("This operation will copy the database and license info to all of the flash drives. " +
 						"\nEnsure you have completed the Merge before copying to the flash drives." +
 						"\n" + numFlashDrives + " Flash drives found: \n"+ deviceListStr)
 				.setPositiveButton("Create Flash Drives",
 						new DialogInterface.OnClickListener() {
 							public void onClick(DialogInterface dialog, int i) {
 								dialog.dismiss();
 								mCopyAfterMerge = false;
 								createFlashDrives();
 							}
 						}
 				)
 				.setNegativeButton("Cancel",
 						null
 				)
 				.create()
 				.show();     
 		}
    }
    

    void iCreateFlashDrives() {
    	//only operator modes 3 and up may create flash drives
    	if(nativeLib.getOperatorMode() < 3) return;
    	mCopyAfterMerge = false;
    	
    	//check for Master Drive
    	String operatorName = nativeLib.getOperatorName();
    	int superMode = nativeLib.getSuperMode();
    	// The warning does not abort. The flow below still continues after it is shown.
    	if(Globals.isMasterOperatorName(operatorName) == false && superMode == 0) {
			iMessageBoxOK("*** WARNING ***","Master Flash drive not found. You cannot create any Flash drives without it inserted.\n" +
					"Please insert it or create a new Master drive under \"Create Master Flash Drive\"");
		}

    	Thread t = new Thread() {
    	    public void run() {
    	    	long session = pathAwayDB.getMergeSession(dbContext());
    	    	// A session of 0 means no merge is recorded, so the user must confirm once more
    	    	// before the normal confirmation dialog.
    	    	if(session == 0) {		
    	    		new AlertDialog.Builder(PathAwayPro.this)
    	    		.setTitle("*** WARNING ***")
    	    		.setMessage("You have not performed a Merge operation. Do you still want to copy the master database to all of ther Flash drives. This could result in loss of data if you haven't merged the data.")
    	    		.setPositiveButton("Create Flash Drives",
    	    				new DialogInterface.OnClickListener() {
    	    					public void onClick(DialogInterface dialog, int i) {
    	    						dialog.dismiss();
    	    	    	    	   confirmCopyAllFlashDrives();
    	    					}
    	    				}
    	    		)
    	    		.setNegativeButton("Cancel",
    	    				null
    	    		)
    	    		.create()
    	    		.show();  
    	    	} else {
    	    		confirmCopyAllFlashDrives();
    	    	}
    	    }
    	};

    	mainActivity.runOnUiThread(t);
    }
    
    
    void iViewBackups() {
		Intent i = new Intent(getBaseContext(), Globals.getClass("ViewBackups"));
   		Bundle mBundle = new Bundle();
  		mBundle.putString("what", "nothing");
 		i.putExtras(mBundle);
 		// Distinct request codes (55 here, 54 for flash drives) tell the two results apart.
 		startActivityForResult(i,55);
    }
    
    void iViewFlashDrives() {
		Intent i = new Intent(getBaseContext(), Globals.getClass("ViewUSBFlashDrives"));
   		Bundle mBundle = new Bundle();
  		mBundle.putString("what", "nothing");
 		i.putExtras(mBundle);
 		startActivityForResult(i,54);
    }
    
    void iCreateMasterFlashDrive() {
    	Thread t = new Thread() {
    	    public void run() {
    	    	
    	    	int numFlashDrives = Globals.gUSBSupport.getValidDrivesCount(dbContext());
            	String deviceListStr = getUSBDeviceListStr();
            	
    			// A master drive is created only when exactly one valid drive is present.
    			if(numFlashDrives > 1) {
    				String msg = "There are currently " + numFlashDrives + " Flash drives. Ensure there is only one drive inserted " +
    						"before creating the Master Flash Drive.\n" + deviceListStr;
    				iMessageBoxOK("Create Master Flash Drive",msg);
    				return;
    			} else if(numFlashDrives <= 0) {
    				String msg = "There is no flash drive detected. Ensure there is one drive inserted " +
    						"before creating the Master Flash Drive.\n" + deviceListStr;
    				iMessageBoxOK("Create Master Flash Drive",msg);
    				return;
    			}

	    	    new AlertDialog.Builder(PathAwayPro.this)
	    		.setTitle("Create Master Flash Drive")
	    		.setMessage("This operation will copy the database and license info to the master flash drive. " +
	    				"\nThis drive must be present in order to do all Master operations.\nThe new drive will be named: \"M_" + Config.gCompanyName + "." + "\n")
	    		.setPositiveButton("Create Master Drive",
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int i) {
	    						dialog.dismiss();
	    	    	    	    createMasterFlashDrive();
	    					}
	    				}
	    		)
	    		.setNegativeButton("Cancel",
	    				null
	    		)
	    		.create()
	    		.show();     
    	    }
    	};

    	mainActivity.runOnUiThread(t);
    }
    
    void purgeDeletedData() {
       PathAwayApp.createProgressDialog(this,"Purging Deleted Data","Purging Deleted Data");
 		
 		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel does not stop the worker thread. Its completion runnable later
                    // unlocks again and shows "Purge completed.".
                    public void onClick(DialogInterface dialog, int which) {
	     		 		PathAwayApp gPathAwayApp = (PathAwayApp)getApplicationContext();
	 				    Toast.makeText(getBaseContext(), "Purge Cancelled.", Toast.LENGTH_LONG).show();
						Globals.gDatabaseOperationInProgress = false;
						nativeLib.setDatabaseLock(0);
 				        PathAwayApp.finishProgress();
                    }
                });
 		
 		PathAwayApp.progressDialog.show();	


		Globals.gDatabaseOperationInProgress = true;
	    nativeLib.setDatabaseLock(1);		//this leaves it locked...
		
		Thread t = new Thread() {
		    public void run() {
			    try {
			    	String masterDir = Globals.getMassDir();
					pathAwayDB.purgeDeleted(PathAwayPro.this,masterDir,PathAwayDB.getDatabaseName());
		        } catch(Exception e) {
		        	Globals.LogException("PathAway","Failed Purge Data",e);
		        }

			    PathAwayPro.this.runOnUiThread(new Runnable() { 
			    	public void run() {
			    	 	PathAwayApp gPathAwayApp = (PathAwayApp)getApplicationContext();

			            closeProgressBar();
 				        PathAwayApp.finishProgress();
 						Globals.gDatabaseOperationInProgress = false;
 						nativeLib.setDatabaseLock(0);
 				        
 				        iMessageBoxOK("PathAway","Purge completed." + PathAwayPro.this.lastErrorMessage);
			    	}
			    });
		    	inSubActivity = false;
		    }
		};

		t.start();
    }
    
	void iPurgeDeleted() {
		confirmPurgeDeletedData();
    }

   	void startDBMigrator() {
   		new DatabaseMigrator(this).migrateOldDatabase();
   	}

   	private void checkMasterDataBeforeExit() {
   		// The prompt appears only when the database has changes, the USB license is granted and a
   		// user is logged in. Otherwise the backup runs with forceQuit 2.
   		if(pathAwayDB.databaseHasChanges(dbContext()) == true && Config.gUsbLicenseGranted != 0 && Globals.mLoginState != 0) {
	   		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	   		dialog.setTitle("*** WARNING ***");
	   		dialog.setMessage("The database on the " + Globals.whachamacallit + " has changes.\nDo you need to copy these changes to all the Flash Drives?");
	   		
	   		dialog.setPositiveButton("Copy to Flash Drives", new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog, int which) {
	   				inSubActivity = false;
	   				dialog.dismiss();
	   				mCopyAfterMerge = false;
	   				iCreateFlashDrives();
	   			}
	   		});
	   		
	   		dialog.setNeutralButton("Ignore and Exit", new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog, int which) {
	   				inSubActivity = false;
	   				dialog.dismiss();
	   				iDoubleBackupAllData(gForceQuit);
	   			}
	   		});
	   		
	   		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog, int which) {
	   				inSubActivity = false;
	   				dialog.dismiss();
	   			}
	   		});
	   		// The dialog cannot be cancelled, so one of the three buttons must be chosen. Each one
	   		// resets inSubActivity.
	   		dialog.setCancelable(false);

	   		inSubActivity = true;
	   		dialog.create().show();	
	   	} else {
	   		iDoubleBackupAllData(2);
	   	}
   	}
    private int iDoubleBackupAllData(int forceQuit) {
    
    	// Returns -1 without exiting while a file is being imported.
    	if(gImportingAFile) return -1; //no backup while a file is being imported
    	
    	int err = -1;
    	
    	int settings = nativeLib.getBackupSettings();
		// Backup on exit needs both bit 0 and bit 1. Otherwise the app exits at once.
		if((settings & 1) != 0 && (settings & 2) != 0) {
			needToBackupBeforeExit = true;
		} else {
			doBackPressed();
			return 0; 
		}
		
		Globals.Log("PathAway","iDoubleBackupAllData");
    	
		// With a corrupted database the shutdown is marked but the app neither backs up nor exits
		// here.
		if(pathAwayDB != null && pathAwayDB.dbCorrupted) {
			Globals.lastShutdown = true;
			return -1;
		}
			    	
		if(forceQuit >= 2) {
			int operatorMode = nativeLib.getOperatorMode();
			if(Globals.isCrawfisherPRO() && operatorMode < 3) {
				//prompt the user to reconnect the flash drive if it isn't visible
				if(Globals.gUSBSupport.gUSBDeviceList.size() <= 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	   		 		dialog.setTitle("*** WARNING ***");
	   		 		dialog.setMessage("The flash drive is not connected.\nYou must not remove the flash drive until the App has completely terminated.\nPerhaps the flash drive needs to be 'pushed in' again.\nIt is strongly recommended that you re-connect the flash drive.\nPress 'Continue' after connecting the flash drive");
	   		 		dialog.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
	   		 			public void onClick(DialogInterface dialog, int which) {
	   		 				dialog.dismiss();
	   		 				//try again unless it's disconnected again
	   		 				if(Globals.gUSBSupport.gUSBDeviceList.size() > 0) nextDBBackupStage();
	   		 				else gForceQuit = 0;
	   		 			}
	   		 		});
	   		 		dialog.setNegativeButton("Exit Anyway", new DialogInterface.OnClickListener() {
	   		 			public void onClick(DialogInterface dialog, int which) {
	   		 				dialog.dismiss();
	   		 				doBackPressed();
	   		 			}
	   		 		});
	   		 		dialog.create().show();	
					return 0; 
				}
			}
			nextDBBackupStage();
		} else {
			DBFile dbFile = new DBFile();
			Globals.gDatabaseOperationInProgress = true;
			if(pathAwayDB != null) pathAwayDB.setDBLockedState(1);
			nativeLib.setDatabaseLock(1);
			// This activity receives DBFile's progress callbacks as a PWListener.
			dbFile.addListener(this);
			String databaseFullName = PathAwayDB.getDatabaseFullName();
			int operatorMode = nativeLib.getOperatorMode();
			String usbDBName = Globals.getDBNameForOperatorMode(operatorMode);
			
			//copy the database to the flash drive
			try {
				if(Globals.gUSBSupport == null) {
					Toast.makeText(getBaseContext(), "No Flash Drives found.", Toast.LENGTH_LONG).show();
				} else {
					int usbErr = Globals.gUSBSupport.copyToUSBFile(databaseFullName, usbDBName, true);
					// lastShutdown is set only when the USB copy succeeded.
					if(usbErr == 0) Globals.lastShutdown = true;
					saveBackupUSBDateStamp(usbErr, operatorMode);
				}
			} catch(Exception e) {
				Globals.LogException("PathAway","Failed Double Backup to USB File",e);
			}
			
			//then to the backup folder
			try {
				String backupFolder = Globals.getBackupFolder();
				if(backupFolder != null) {
					// With no backup folder, err stays -1 and is reported as a failure.
					err = dbFile.doubleBackupDatabase(backupFolder);
				}
			} catch(Exception e) {
				Globals.LogException("PathAway","Failed Double Backup Data",e);
				err = -4;
			}
			
			// The lock and flag are released only on failure. After a successful backup they stay
			// set here.
			if(err != 0) {
				String msg = "Double Backup Failed. Error: " + err;
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
				Globals.Log("PathAway", msg);
				Globals.gDatabaseOperationInProgress = false;
				if(pathAwayDB != null) pathAwayDB.setDBLockedState(0);
				nativeLib.setDatabaseLock(0);
			}
		}
			
		// Always 0 once past the early exits, even when the backup failed. The error is only shown
		// in the toast.
		return 0;
    }

    void nextDBBackupStage() {
        int operatorMode = nativeLib.getOperatorMode();

        PathAwayApp app = (PathAwayApp) getApplicationContext();
        boolean useCloud = false;
        int onlineState = 0;
        int cloudSettings = 0;
        // Cloud backup is ruled out when a login state is pending, or in the PRO edition below
        // operator mode 3; online state and cloud settings are then not read at all, so the local
        // path is taken.
        if ((Globals.mLoginState != 0) || (Globals.isCrawfisherPRO() && operatorMode < 3)) {
            cloudSettings = 0;  // cloud backup not enabled
        } else {
            onlineState = app.getOnlineState();
            cloudSettings = nativeLib.getCloudBackupSettings();
            if ((cloudSettings & 1) != 0) {  // ok, backup is available...check options
                // Bit 1 of the cloud settings enables cloud backup, and bit 4 allows it on any
                // connection. Otherwise bit 4 of the online state must be set, which the prompt
                // text treats as Wifi. For example, settings 5 on mobile data upload, while
                // settings 1 on mobile data fall back to local.
                if (((cloudSettings & 4) != 0) || (onlineState & 4) != 0) {  // allowed on the current connection
                    useCloud = true;
                }
            }
            // An online state of 0 overrides every setting, so no upload is ever attempted while
            // offline.
            if (onlineState == 0) useCloud = false;  // not online
        }
        if (useCloud) {
            // Bit 2 asks before uploading. Declining still runs the local migrator, so one backup
            // path always continues.
            if ((cloudSettings & 2) != 0) {  // ask the user first
                String wifiString = "You are currently connected to Wifi.";
                if ((onlineState & 4) == 0)
                    wifiString = "You are currently connected to Mobile Data. Usage Charges may apply.";
                wifiString += ("\nDo you want to backup your data to your Secure Private Cloud account?");
                AlertDialog cloudBackupDialog = new AlertDialog.Builder(this)
                        .setTitle("Cloud Backup")
                        .setMessage(wifiString)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                doUploadDatabase(1);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                startDBMigrator();
                            }
                        })
                        .create();
                cloudBackupDialog.show();
            } else {
                doUploadDatabase(1);
            }
        } else {  // local backup only
            startDBMigrator();
        }
    }

    private int backupNextPhase() {  // backs up the database to the backup folder
        int result = 0;
        PathAwayDB pathAwayDB;
        // Only edition 17 copies to the backup folder; every other edition returns without
        // touching gBackupPhase.
        if (Globals.edition != 17) return result;
        pathAwayDB = this.pathAwayDB;
        if (pathAwayDB == null) return result;
        if (pathAwayDB.dbCorrupted) return result;    // bail if the database is hosed.
        gBackupPhase++;
        DBFile mDbFile = new DBFile();
        mDbFile.addListener(this);
        try {
            String appName = Globals.getBackupFolder();
            if (appName == null) {
                // -33 means no backup folder is available. The message then reports the backup as
                // completed, because the local .bak copy still exists.
                result = -33;  // no sdcard, no go
            } else {
                String appSubPath = Globals.getMassDir();
                int operatorMode = nativeLib.getOperatorMode();
                String dbBackupName = Globals.getDBNameForOperatorMode(operatorMode);
                // When the backup folder is the local folder, there is nothing to copy, so the
                // date stamp and completion are recorded directly.
                if (appName.equals(appSubPath)) {  // backup folder is the local folder: nothing to copy
                    saveBackupDateStamp(0, operatorMode);
                    gBackupPhase = 0;
                    nativeLib.backupCompleted(0, false);
                    String msgStr = "Backup to " + Globals.whachamacallit + " Completed Successfully";
                    Globals.Log("PathAway", msgStr + ": " + appSubPath + dbBackupName + ".bak");
                    if (gIsManualBackup) Toast.makeText(getBaseContext(), msgStr, Toast.LENGTH_LONG).show();
                } else {   // copy the local backup to the backup folder
                    if (gIsManualBackup)
                        Toast.makeText(getBaseContext(), "Backup to SDCard Started. ", Toast.LENGTH_LONG).show();
                    result = mDbFile.backupDatabase(appSubPath + dbBackupName + ".bak", appName, dbBackupName, ".bak");
                }
            }
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed Backup All", e);
            result = -4;
            gBackupPhase = 0;
        }
        if (result != 0) {
            String errorMessage;
            if (result == -33) {
                errorMessage = "No SDCard found. Backup Completed to " + Globals.whachamacallit;
            } else {
                errorMessage = "Backup Failed. Error: " + result;
            }
            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
            Globals.Log("PathAway", errorMessage);
        }
        gBackupPhase = 0;
        // Returns 0 whatever happened; gBackupPhase is always reset so the next backup can start.
        return 0;
    }

    int backupOnlyChanges() {
        new Thread() {
            public void run() {
                final String operatorName = nativeLib.getOperatorName();
                // The time is in seconds, not milliseconds.
                final long currentTime = System.currentTimeMillis() / 1000;
                final int operatorMode = nativeLib.getOperatorMode();
                final String dbBackupName = Globals.getDBNameForOperatorMode(operatorMode);
                final String appName = Globals.getMassDir();
                Globals.gDatabaseOperationInProgress = true;
                pathAwayDB.setDBLockedState(0);
                nativeLib.setDatabaseLock(1);
                // The Java lock state and the native lock are set before the copy and released
                // only on the UI thread below. The in-progress flag keeps iBackupAllData from
                // starting a second backup meanwhile.
                int result = pathAwayDB.backupOnlyChanges(dbContext(), appName, dbBackupName + ".ibak", operatorName, null, null, currentTime);
                // Update flags are cleared only after a successful backup, so a failed run leaves
                // the changes marked for the next attempt.
                if (result == 0) {
                    pathAwayDB.setDBLockedState(0);
                    result = pathAwayDB.clearAllRecordUpdateFlags(PathAwayPro.this, true, true, false);
                }
                final int processResult = result;
                runOnUiThread(new Runnable() {
                    public void run() {
                        PathAwayApp appContext = (PathAwayApp) getApplicationContext();
                        Globals.gDatabaseOperationInProgress = false;
                        pathAwayDB.setDBLockedState(0);
                        nativeLib.setDatabaseLock(0);
                        saveBackupDateStamp(processResult, operatorMode);
                        if (Globals.DEBUG || gIsManualBackup)
                            Toast.makeText(getBaseContext(), "Backup to SDCard Completed Successfully", Toast.LENGTH_LONG).show();
                        nativeLib.backupCompleted(processResult, true);
                    }
                });
            }
        }.start();
        // Returns at once, before the thread finishes; the real outcome reaches the native side
        // through backupCompleted.
        return 0;
    }

    private int iBackupAllData(boolean allHandhelds, boolean manualBackup) {
        if (gImportingAFile) return 0;
        // A non-zero phase means a backup is already running, so a second request is ignored
        // instead of starting over.
        if (gBackupPhase != 0) {
            return 0;
        }
        gBackupPhase = 0;
        gIsManualBackup = manualBackup;
        int result = 0;
        if ((manualBackup == false) && (pathAwayDB.dbChanged == false)) {
            Globals.Log("PathAway", "Database unchanged. Skipping backup");
        }
        if (Globals.isCrawfisher() || (Globals.edition >= 35)) {
            PathAwayDB pathAwayDB;
            pathAwayDB = this.pathAwayDB;
            if (pathAwayDB == null) return result;
            if (pathAwayDB.dbCorrupted) return result;    // bail if the database is hosed.
            if (Globals.gDatabaseOperationInProgress) return result;
            try {
                if (manualBackup) {
                    String msgStr = "Backup to " + Globals.whachamacallit + " Started. ";
                    Toast.makeText(getBaseContext(), msgStr, Toast.LENGTH_LONG).show();
                }
                DBFile mDbFile = new DBFile();
                mDbFile.addListener(this);  // we want to know when it is done
                gBackupPhase = 1;
                // Lock state 1 marks the database as being backed up. On failure both the Java and
                // native locks are released below; on success they stay as the backup left them.
                if (pathAwayDB != null) pathAwayDB.setDBLockedState(1);
                result = mDbFile.backupDatabase(Globals.getDBNameForOperatorMode(nativeLib.getOperatorMode()), allHandhelds);
            } catch (Exception e) {
                Globals.LogException("PathAway", "Failed Backup Local", e);
                result = -4;
            }
            if (result != 0) {
                String errorMessage;
                if (pathAwayDB != null) pathAwayDB.setDBLockedState(0);
                nativeLib.setDatabaseLock(0);
                errorMessage = "Local Backup Failed. Error: " + result;
                Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
                Globals.Log("PathAway", errorMessage);
            }
            gBackupPhase = 0;
        }
        // Always returns 0; failures are reported only through the toast and the log.
        return 0;
    }

    private int iRestoreAllData() {
        int operatorMode = nativeLib.getOperatorMode();
        String backupDBName = Globals.getDBNameForOperatorMode(operatorMode);
        String appName = Globals.getBackupFolder();

        String dbName = PathAwayDB.getDatabaseName();
        String appSubPath = Globals.getMassDir();
        // Restores backupFolder/<operator db name>.bak over the current database in the mass
        // storage folder.
        return restoreDatabase(appName, backupDBName + ".bak", appSubPath, dbName, true);
    }

    private int restoreDatabase(String fromDir, String fromFile, String toDir, String toFile, boolean isBackup) {
        if (isBackup) {
            PathAwayApp.progressDialog = new ProgressDialog(this);
            PathAwayApp.progressDialog.setIndeterminate(false);
            PathAwayApp.progressDialog.setTitle("Restoring Backup");
            PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);
            PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            PathAwayApp.progressDialog.setMax(100);
            // Cancelling clears the in-progress flag and both locks, so the app does not stay
            // locked after an abandoned restore.
            PathAwayApp.progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    PathAwayApp appContext = (PathAwayApp) getApplicationContext();
                    Toast.makeText(getBaseContext(), "Restore from Backup cancelled.", Toast.LENGTH_LONG).show();
                    PathAwayApp.finishProgress();
                    Globals.gDatabaseOperationInProgress = false;
                    pathAwayDB.setDBLockedState(0);
                    nativeLib.setDatabaseLock(0);
                }
            });
            PathAwayApp.progressDialog.show();
        }
        DBFile mDbFile = new DBFile();
        mDbFile.addListener(this);
        int result = 0;
        try {
            // A null source folder skips the restore, leaves result at 0 and shows no error,
            // although the progress dialog may already be showing.
            if (fromDir != null) {
                Globals.gDatabaseOperationInProgress = true;
                // Lock state 2 marks a restore and is set on both the Java and native sides before
                // copying. A failure releases both, but a successful start leaves them set after
                // this method returns.
                pathAwayDB.setDBLockedState(2);
                nativeLib.setDatabaseLock(2);   // put native db locked state here too
                result = mDbFile.restoreDatabase(fromDir, fromFile, toDir, toFile);
            }
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed Restore All", e);
            result = -4;
        }
        if (result != 0) {
            String errorMessage;
            errorMessage = "Restore Failed. Error: " + result;
            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
            Globals.Log("PathAway", errorMessage);
            pathAwayDB.setDBLockedState(0);
            nativeLib.setDatabaseLock(0);    // put native db locked state here too
        }
        return 0;
    }

    void startCalKnowPointsMode() {
        if (Globals.gHasCalibrateMaps == false) return;  // quick return for non-calibrate modes
        // Known-point calibration always starts from the first point, and the data must be loaded
        // before the panel becomes visible.
        calKnownCurrentPoint = 0;  // default
        setCalKnownPointData();
        // The nudge and known-points panels share calibrateLayout, so each mode hides the other's
        // panel before showing its own.
        calNudgeLayout.setVisibility(View.GONE);
        calKnownPointsLayout.setVisibility(View.VISIBLE);
        calibrateLayout.setVisibility(View.VISIBLE);
        nativeLib.setCalKnownPointsMode(true);
    }

    private int iOnlineState() {  // returns online state flags
        final PathAwayApp app = (PathAwayApp) getApplicationContext();
        return app.getOnlineState();
    }

    private void iSelectActivityDialog(String selectedID) {
        try {
            String[] recentListArray = nativeLib.getRecentActivitiesList();
            Intent mIntent = new Intent(getBaseContext(), Globals.getClass("SelectIconGrid"));
            mIntent.putExtra("selectedID", selectedID);
            mIntent.putExtra("iconType", 1);
            mIntent.putExtra("recentList", recentListArray);
            // inSubActivity is set before the launch and cleared if the launch throws, so a failed
            // start does not leave the flag stuck.
            inSubActivity = true;
            startActivityForResult(mIntent, 41);
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed getting Select Activity Dialog", e);
            inSubActivity = false;
        }
    }


    void showWeatherSubscriptionDialog(final Context context) {
        try {
            boolean trialOK = false;
            if (Globals.VERSIONFEATURE_XTRAVERSE == true) {
                trialOK = nativeLib.isValidXTraverseAccount();
            }
            inSubActivity = true;
            // This shares request code 36 with the login dialog, so a result for 36 can come from
            // either screen.
            startActivityForResult(Globals.getWeatherSubscriptionDialogIntent(context, trialOK), 36);
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed getting showWeatherSubscriptionDialog Dialog", e);
            inSubActivity = false;
        }
    }

    void showPathAwayLoginDialog(final Context context, String loginType, String serviceType, String message, String thankyouMessage, String helpMessage) {
        try {
            inSubActivity = true;
            // The last argument tells the login screen whether data loading is still unfinished.
            startActivityForResult(Globals.getPathAwayLoginDialogIntent(context, loginType, serviceType, message, thankyouMessage, helpMessage, !gAllDataLoaded), 36);
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed getting showPathAwayLoginDialog Dialog", e);
            inSubActivity = false;
        }
    }


    // called from the weather subscription prompt buttons; stores whether to show the prompt again
    void setWeatherSubscriptionPromptShowState(final Dialog dialog) {
        try {
            CheckBox hideThisCheckBox = (CheckBox) dialog.findViewById(R.id.hidethischeckbox);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            // Stored inverted: ticking "hide" saves false, so the prompt stays off until the
            // preference is reset.
            editor.putBoolean("showWeatherTrialPrompt", !hideThisCheckBox.isChecked());
            editor.commit();
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed getting setWeatherSubscriptionPromptShowState Dialog", e);
        }
    }

    void showWeatherSubscriptionPrompt() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.weather_subscribe_alert);
            dialog.setTitle(getResources().getText(R.string.weathersubscriptionstring));
            CheckBox hideThisCheckBox = (CheckBox) dialog.findViewById(R.id.hidethischeckbox);
            hideThisCheckBox.setChecked(false);
            Button pw3WeatherLoginbutton = (Button) dialog.findViewById(R.id.login);
            pw3WeatherLoginbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    inSubActivity = false;
                    setWeatherSubscriptionPromptShowState(dialog);
                    dialog.dismiss();
                    showPathAwayLoginDialog(getBaseContext(), "login", Globals.mWeatherServiceID, "", "", "");
                }
            });
            Button pw3WeatherSubscribebutton = (Button) dialog.findViewById(R.id.subscribe);
            pw3WeatherSubscribebutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    inSubActivity = false;
                    setWeatherSubscriptionPromptShowState(dialog);
                    dialog.dismiss();
                    showWeatherSubscriptionDialog(getBaseContext());
                }
            });
            Button pw3WeatherTrialbutton = (Button) dialog.findViewById(R.id.tryit);
            pw3WeatherTrialbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    inSubActivity = false;
                    setWeatherSubscriptionPromptShowState(dialog);  // see if the user wants to not be bothered
                    dialog.dismiss();
                }
            });
            dialog.show();
            // This is set only after show() succeeds. Each button clears it before dismissing, and
            // the login and subscribe buttons set it again when they open the next screen.
            inSubActivity = true;
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed getting showWeatherSubscriptionPrompt Dialog", e);
            inSubActivity = false;
        }
    }

    void startWeatherMode() {
        int timeMins = nativeLib.getWeatherTime();
        int numHours = nativeLib.getWeatherForecastNumHrs();
        int timeStepMins = nativeLib.getWeatherForecastIncrement();
        setWeatherTimeSliderMax(timeStepMins, numHours - 1);  // setup limits and step
        displayWeatherTime(timeMins);    // time first
        // The slider counts steps rather than minutes. For example, 180 minutes with a 60 minute
        // step puts it at position 3, and its maximum is numHours - 1 steps.
        setWeatherTimeSlider(timeMins / timeStepMins);
        setWeatherTransparencySlider(nativeLib.getWeatherTransparency());
        int weatherType = nativeLib.getWeatherType();
        // Value 15 selects the combined entry, whose position is kept in weatherMultipleIndex.
        if (weatherType == 15) {  // multiple weather types
            setWeatherTypeSpinner(weatherMultipleIndex);
        } else {
            // spinner index is the position of the highest set bit
            int testValue = weatherType;
            int count = 0;
            // Single types map to the position of the highest set bit: 1 gives 1, 4 gives 3 and 0
            // gives 0.
            while (testValue > 0) {
                count++;
                testValue >>= 1;
            }
            setWeatherTypeSpinner(count);
        }
        nativeLib.setWeatherMode(1);
        int weatherOptionsBitfield = nativeLib.getWeatherSubscription(); // subscription level in the lower 4 bits
        boolean showWeatherSubscriptionPromptEnabled = true;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref != null) showWeatherSubscriptionPromptEnabled = pref.getBoolean("showWeatherTrialPrompt", true);
        // The prompt appears only when the user has not hidden it, the subscription level in the
        // low 4 bits is 0 or 1, and the panel is not yet visible. This check runs before the panel
        // is shown, so re-entering weather mode does not prompt again.
        if (showWeatherSubscriptionPromptEnabled && ((weatherOptionsBitfield & 0xF) <= 1) && (weatherMainLayout.getVisibility() != View.VISIBLE))
            showWeatherSubscriptionPrompt();
        weatherMainLayout.setVisibility(View.VISIBLE);
    }

    void startRouteDesignerMode(int direction, int index) {
        if (Globals.gHasRouteDesigner == false) return;  // quick return when route designer is unavailable
        if (routeDesignerMainLayout.getVisibility() != View.VISIBLE) {  // just show panel
            routeDesignerMainLayout.setVisibility(View.VISIBLE);
        }
    }

    void startRouteDesignerMode() {
        startRouteDesignerMode(0, 0);
    }

    void startCalNudgeMode() {
        if (Globals.gHasCalibrateMaps == false) return;  // quick return for non-calibrate modes
        // Nudge data is loaded before the panels are switched, so the panel never shows stale
        // values.
        setCalNudgeData();
        calKnownPointsLayout.setVisibility(View.GONE);
        calNudgeLayout.setVisibility(View.VISIBLE);
        calibrateLayout.setVisibility(View.VISIBLE);
        nativeLib.setNudgeMode(true);
    }

    void showReminderMessage(final int resourceID, final int messageID, final int commandID, final int reminderID) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.reminder_dialog);
        CheckBox hideThisCheckBox = (CheckBox) dialog.findViewById(R.id.hidethischeckbox);
        hideThisCheckBox.setChecked(false);
        TextView remindMessageText = (TextView) dialog.findViewById(R.id.pw4remindermessagemessagefield);
        remindMessageText.setText(iLoadResString(resourceID));
        Button pw3LoginButton = (Button) dialog.findViewById(R.id.pw4remindermessageyesbutton);
        pw3LoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inSubActivity = false;
                dialog.dismiss();
                // Only "Yes" runs the reminded command; "No" just dismisses the dialog.
                nativeLib.processRemindedCommand(commandID, messageID);
            }
        });
        Button pw3NoButton = (Button) dialog.findViewById(R.id.pw4remindermessagenobutton);
        pw3NoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inSubActivity = false;
                dialog.dismiss();
            }
        });
        dialog.show();
        inSubActivity = true;
    }

    public void iShowDownloadMapsDialog(String targetMapName) {
        try {
            Intent mIntent = new Intent(getBaseContext(), Globals.getClass("DownloadMapsDialog"));
            mIntent.putExtra("title", "X-Traverse");
            mIntent.putExtra("webMapTypeTitle", targetMapName);
            int sourcesToDownload = nativeLib.getWebMapSource();
            int targetMapIndex = nativeLib.getWebMapType();
            mIntent.putExtra("webMapSource", sourcesToDownload);
            mIntent.putExtra("webMapIndex", targetMapIndex);
            startActivityForResult(mIntent, 30);
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed getting iShowDownloadMapsDialog Dialog", e);
            inSubActivity = false;
        }
    }

		 private void doExportDataFile(final String exfilePath, final String exformat, final long dbID, final String exname, 
						 final String fullDBName, final String DBType, final boolean zipAllFiles, final String exportDest) {
		 	 PathAwayApp.progressDialog = new ProgressDialog(this);
		  	 PathAwayApp.progressDialog.setIndeterminate(false);
		  	 PathAwayApp.progressDialog.setTitle(R.string.pw58exportingstring);
		  	 PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);
		  	 PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		  	 nativeLib.setProgressState(0);
		  	 PathAwayApp.progressDialog.setMax(100);
		  	 PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel),
		             									 new DialogInterface.OnClickListener() {
		  		 @Override
				  	public void onClick(DialogInterface dialog, int which) {
				         nativeLib.setProgressState(1); //cancel
			    	}
				});
		  	 PathAwayApp.progressDialog.show();
			 
		     runOnUiThread(new Thread() {
				@Override
				public void run() {
					String defaultDir =  exfilePath;
					//if file needs be shared or uploaded, write it to the cache dir
					if (exportDest.equals("share") || exportDest.equals("upload"))
						defaultDir = getBaseContext().getCacheDir().getAbsolutePath();
					else if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						defaultDir = getBaseContext().getCacheDir().getAbsolutePath();
					String path = defaultDir + "/" + exname;
					int ret = nativeLib.exportToDataFile(DBType, dbID, fullDBName, path, exformat, zipAllFiles, null, 0,false, false);
					if ((ret == 0) || !nativeLib.isMessageWaiting()) {
						 nativeLib.clearMessage();
						 String lastExportDestName = nativeLib.getLastExportDestName();
						 String[] nameParts = lastExportDestName.split("\\.");
						 String ext = exformat;
						 if (nameParts.length > 0)
							 ext = nameParts[nameParts.length-1];
						 File file = new File(lastExportDestName);
						 String type = "text/plain";
						 if (zipAllFiles) 
							 type = "application/zip";
						 else {
							 if (ext.equals("gpx") || ext.equals("kml"))
								 type = "text/plain";
							 else if (ext.equals("kmz") || ext.equals("zip")) {
								 type = "application/zip";
							 }
						 }
						 if (exportDest.equals("upload")) {						 
								HttpPostToString request = new HttpPostToString(handler, "https://files.example/gpstracker/uploadfile.php", "", 0);
								request.setarg(257);
                                request.setFileName(lastExportDestName);
                                request.setAppName(Globals.mEdition);
                                request.setFileType(type);
                                request.setFileTitle(file.getName());
                                if (Globals.isCrawfisherPRO())
                                    request.setUserName(nativeLib.getOperatorName());
                                else {
                                    request.setUserID(Globals.iGetUserID());
                                    request.setUserName(Globals.mLoginUserName);
                                }
                                request.setShareUserID("2");
                                request.setUID(Util.getUID(PathAwayPro.this));
                                
								String subtype = "other";
								if (nameParts.length > 0)
									subtype = nameParts[nameParts.length-1];
								
								request.start();
						 } else if (exportDest.equals("share")) {
                                String authority = getApplicationContext().getPackageName() + ".provider";
								Uri uriToFile = FileProvider.getUriForFile(getBaseContext(), authority, file);
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.putExtra(Intent.EXTRA_STREAM, uriToFile);
					            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					            sendIntent.setType(type);
								startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sharedatatostring)+ "..")); 
							
						 }else {
								if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
									try {
                                        Uri newFolderUri = Globals.copyPrivateFileToUriFolder(PathAwayPro.this, lastExportDestName, Globals.gExportFolderUri);
                                        if (newFolderUri != null)
											iMessageBoxOK(getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.completedstring));
                                        else
                                            iMessageBoxOK(getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.errorstring));
									} catch (Exception e) {
										Globals.LogException("PathAway","Error Exporting: ", e);
                                        iMessageBoxOK(getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.errorstring) + "\n"+e.getMessage());
									}
								} else
								iMessageBoxOK(getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.completedstring));
						 }
					} else {					
					   iMessageBoxOK(nativeLib.getMessageTitle(), nativeLib.getMessageText());
						nativeLib.clearMessage();
					}
					closeProgressBar();
				}});
		     runOnUiThread(new Thread() {
					@Override
					public void run() {
						closeProgressBar();
					}});
	    	
			}
		 
		 private void saveImportSettings(String fileUrl, String format, boolean asTrap, boolean createAreas, String selectedFileName) {
		     
		     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

		     SharedPreferences.Editor editor = prefs.edit();
		     editor.putBoolean("importAsTraps", asTrap);
			 editor.putBoolean("generateAreas", createAreas);
			 editor.putString("importFolder", fileUrl);
		     editor.putString("importFormat", format);
		     editor.putString("importDest", selectedFileName);
             if (Globals.isCrawfisherPRO())
                 editor.putString("companyID", Config.gCompanyID);
			 editor.commit();
		}

		 private void saveExportSettings(String exportFolder, String exportFormat, boolean zipAllFiles, String exportFileName) {
		     
		     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

		     SharedPreferences.Editor editor = prefs.edit();
		     editor.putBoolean("zipAllFiles", zipAllFiles);
			 editor.putString("exportFormat", exportFormat);
			 if (exportFileName != null) {
				 editor.putString("exportFolder", exportFolder);
				 editor.putString("exportDest", exportFileName);
			 }
            if (Globals.isCrawfisherPRO())
                editor.putString("companyID", Config.gCompanyID);
			  editor.commit();
		}
		
		 public void startGetWeatherSubscriptionState() {
			 Globals.getWeatherSubscriptionStateUrl(this);
		 };

		 public void saveWeatherSubscriptionData(Context context) {
		     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		     if (prefs != null) {
		     SharedPreferences.Editor editor = prefs.edit();
		     editor.putInt("loginState", Globals.mLoginState);
		     editor.putString("loginUserID", Globals.mLoginUserID);
		     editor.putString("weatherServiceID", Globals.mWeatherServiceID);
		     editor.putString("weatherSubID", Globals.mWeatherSubID);
		     editor.putString("weatherStartDate", Globals.mWeatherStartDate);
		     editor.putString("weatherExpiryDate", Globals.mWeatherExpiryDate);
		     editor.commit();
		     }
		}
		
		 public void saveLoginData(Context context) {
		     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		     if (prefs != null) {
		     SharedPreferences.Editor editor = prefs.edit();
		     editor.putString("loginUserID", Globals.mLoginUserID);
		     editor.putString("loginUserName", Globals.mLoginUserName);
		     if (Globals.mLoginState == 0) {
		    	 editor.putString("loginPassword", Globals.mLoginPassword); //only save password if we are logged in
		    	 editor.putString("loginSha1", Globals.mLoginSha1);
		     }
		     editor.putInt("loginPrefs", Globals.mLoginPrefs);
		     editor.putInt("loginState", Globals.mLoginState);
		     editor.putString("loginType", Globals.mLoginType);
		     editor.commit();
		     }
		}
		
		 
		 public int startPathAwayLoginSha1(Context context) {
			 if (mPathAwayLoginWaiting)	//we are already trying to login, don't do it again
				 return 0;
			 mPathAwayLoginWaiting = true;
			 String userName = Globals.mLoginUserName;
			 String pw = Globals.mLoginSha1; 
			 String url = Globals.getPathAwayLoginUrl(context);
			 String paramurl = Globals.getPathAwayLoginParam(context, userName, pw);
			 String product = Globals.getPathAwayProductID(Globals.edition); 
			 paramurl += "&op=loginRegistered";
			 String regtype = loadLicenseRegType();
			 String sku = loadLicenseSku();
			 paramurl += "&regtype=" + ((regtype == null) ? Globals.regtype: regtype);
			 paramurl += "&uid=" + Util.getUID(context);
			 paramurl += "&registered=" + (nativeLib.isRegistered() ? 1 : 0);
			 paramurl += "&product=" + product;
			 paramurl += "&baseProduct="+Globals.mBaseEdition;
			 paramurl += "&ver=" + (getCurrentAppVersion()); 
			 paramurl += "&sku=" + sku; 
			 HttpPostToString request = new HttpPostToString(handler, url, paramurl, 0);
			 request.setarg(294);
			 request.start();
			 return 0;
		 };
		 public int startPathAwayNewAccountSha1(Context context) {
			 if (mPathAwayLoginWaiting)	//we are already trying to login, don't do it again
				 return 0;
			 mPathAwayLoginWaiting = true;
			 String userName = Globals.mLoginUserName;
			 String pw = Globals.mLoginSha1; 
			 String url = Globals.getPathAwayLoginUrl(context);
			 String paramurl = Globals.getPathAwayLoginParam(context, userName, pw);
			 String product = Globals.getPathAwayProductID(Globals.edition); 
			 paramurl += "&op=register";
			 paramurl += "&regtype=" + Globals.regtype;
			 paramurl += "&uid=" + Util.getUID(context);
			 paramurl += "&registered=" + (nativeLib.isRegistered() ? 1 : 0);
			 paramurl += "&product=" + product;
			 paramurl += "&baseProduct="+Globals.mBaseEdition;
			 HttpPostToString request = new HttpPostToString(handler, url, paramurl, 0);
			 request.setarg(304);
			 
			 request.start();
			 return 0;
		 }
		 		 
		 private String passwordToSha1(String pw) {
			 String pathsha1 = null;
			 try {
				pathsha1 = AeSimpleSHA1.hash(pw);
			} catch (NoSuchAlgorithmException e) {
				Globals.LogException("PathAway","Error passwordToSha1", e);
			} catch (UnsupportedEncodingException e) {
				Globals.LogException("PathAway","Error passwordToSha1", e);
			}
			 return pathsha1;
		 };
		 
		 private int  saveNewLoginData(Context context, String type, String userName, String pw, String userID) {
			 if ((type == null) || (userName == null) || (pw == null))
				 return -1;
			 
				 String pathsha1 = passwordToSha1(pw);
				 
				 if (pathsha1 == null)
					 return -1;
				if (Globals.mLoginType.equals(type) && Globals.mLoginUserID.equals(userID)
						 && Globals.mLoginSha1.equals(pathsha1) && Globals.mLoginUserName.equals(userName)) {
					if (Globals.isCrawfisherPRO()) {
						Globals.checkValidLicense(Config.gLicenseExpiryDate); //check the license expiry date
						 Globals.mLoginState = -1;
						 mAllowOfflineSignin = false;
					} else {
						 mAllowOfflineSignin = true;
						 Globals.mLoginState = 0;
					}
				 } else {
					 Globals.mLoginState = -1;
				 }
				 Globals.mLoginUserName = userName;
				 Globals.mOfflineLoginPassword = Globals.mLoginPassword;
				 Globals.mOfflineLoginSha1 = Globals.mLoginSha1;
				 Globals.mLoginPassword = pw;
				 Globals.mLoginSha1 = pathsha1;
				 Globals.mLoginType = type;
				 Globals.mLoginUserID = userID;
				 Globals.mLoginUserName = userName;
				 Globals.mLoginPassword = pw;
				 Globals.mLoginSha1 = pathsha1;
				 saveLoginData(context);
                 if ((type == null) || (type.equals("PW")))
                     nativeLib.setLoggedInState(Globals.mLoginState, Globals.mLoginUserID, Globals.mLoginUserName);				
				 return 0;
		 };
		 
		private int logout(Context context) {
			Globals.mLoginPassword = "";
			Globals.mLoginState = -1;
			saveLoginData(context);
			if (Globals.mWeatherServiceID.equals("PW")) {

				saveWeatherSubscriptionData(context);
				Globals.mWeatherSubID = "";
				nativeLib.setWeatherSubscription(Globals.mWeatherSubID);
			}

			return 0;
		}

		 public void startLoadAllCompanyData(String companyID) {
			 String userName = Globals.mLoginUserName;
			 String pw = Globals.mLoginSha1; 
			 String url = Globals.getPathAwayLoginUrl(this);
			 String paramurl = Globals.getPathAwayLoginParam(this, userName, pw);
			 Globals.getPathAwayProductID(Globals.edition); 
			 paramurl += "&op=getcompany";
			 paramurl += "&companyid=" + companyID;
			 HttpPostToString request = new HttpPostToString(handler, url, paramurl, 0);
			 request.setarg(311);
			 request.start();
		 };
		 
		 public int startPathAwayLogin(Context context, String function, String type, String userName, String pw, String reasonid, String reason) {
			 if (type == null)
				 type = "PW";
			 Globals.mLoginReason = reason;
			 Globals.mLoginReasonID = reasonid;
			 if (type.equals("PW")) {
				 if (saveNewLoginData(context, type, userName, pw, Globals.mLoginUserID) != 0)
					 return -1;
				 if (function.equals("newaccount"))
					 return startPathAwayNewAccountSha1(context);
				 else {
					 //master password sign-in
					 if (Globals.isCrawfisherPRO() && pw.equals("MASTER_PASSWORD_PLACEHOLDER")) {
						 PathAwayApp mApp = (PathAwayApp) getApplicationContext();
						 Globals.mLoginState = 0;
						 Config.gUsbLicenseGranted = 1;
						 Globals.mLoginUserID = "1";
						 
						 if (Globals.isCrawfisherPRO()) {
							 Config.gUserRole = "super";
							 nativeLib.setLicenseInfo(Config.gCompanyID, Config.gCompanyName, Config.gLicenseExpiryDate, Config.gLicenseCount, Config.gRandKey);	
							 nativeLib.setUserRole(Config.gUserRole);	
							 mApp.setInvalidLicense(false);
							nativeLib.register(null, true);
							 
							 if (Config.gUserRole.equals("super"))
								 showSelectCompanyMessage(true);
							 operatorModeChanged();
							 return 0;
						 }
					 }
					 return startPathAwayLoginSha1(context);
				 }
			 } else if (type.equals("XT") && Globals.VERSIONFEATURE_XTRAVERSE) {
                 nativeLib.setXTraverseAccountInfo(userName, pw);
                 nativeLib.validateXTraverseAccount();
                 nativeLib.clearMessage();
                 nativeLib.getXTraverseStatus();
             }
			 return 0;
		 };

		 public void startPathAwayNewAccount(Context context, String userName, String pw) {
			if ((userName == null) || (pw == null))
					return;
		     String url = Globals.getNewPathAwayAccountURL(context);
			 Util.getUID(context);
			 String paramurl = "?mobile=1";
			 paramurl += "&username=" + userName;
			 paramurl += "&email=" + userName;
			 paramurl += "&password1=" + pw;
			 paramurl += "&op=newaccount";
			 String product = Globals.getPathAwayProductID(Globals.edition); 
			 paramurl += "&product=" + product;
			 paramurl += "&baseProduct="+Globals.mBaseEdition;

		     Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url + paramurl));
		     inSubActivity = true;
		     startActivityForResult(intent, 37);
		 }; 
		 
		 void startWeatherPurchase(Context context, String subID) {
			 String url = Globals.getWeatherSubscribeURL(context);
			 Globals.getPathAwayProductID(Globals.edition); 
			 String paramurl= Globals.getWeatherSubscribeParam(context, Globals.mLoginType, Globals.mLoginUserName, Globals.mLoginSha1, subID);
		     Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url + "?" + paramurl));
		     inSubActivity = true;
		     startActivityForResult(intent, 38);
		 }
		 
		 void startWeatherUnsubscribe(Context context) {
			 String userName = Globals.mLoginUserName;
			 String pw = Globals.mLoginSha1; 
			 String url = Globals.getWeatherUnsubscribeURL(context);
			 String userID = Globals.mLoginUserID;
				 
			 String paramurl = Globals.getPathAwayLoginParam(context, userName, pw);
			 paramurl += "&op=unsubscribeweather";
			 HttpPostToString request = new HttpPostToString(handler, url, paramurl, 0);
			 request.setarg(295);
			 request.start();
		 }

		 void startPathAwayForgotPassword(Context context, String userName) {
			 String url = Globals.getPathAwayForgotPasswordURL(context);
			 String paramurl = Globals.getPathAwayLoginParam(context, userName, "");
			 paramurl += "&op=reset";
			 HttpPostToString request = new HttpPostToString(handler, url, paramurl, 0);
			 request.setarg(296);
			 request.start();
		 };

     void confirmMarketAppUpdate(final AppUpdateInfo appUpdateInfo) {
         float currentVer = (float) ((float)getCurrentAppVersion() / (float)1000000.0);
         float newVer = (float) ((float)appUpdateInfo.availableVersionCode() / (float)1000000.0);
         try {
             new AlertDialog.Builder(this).setTitle("New App Update is Available").setMessage("Do you want to Install this Update?\nCurrent Version: " + currentVer + "\nNew Version: " + newVer).setPositiveButton("Start", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                     startMarketInstall(appUpdateInfo);
                 }
             }).setNegativeButton("Cancel", null).create().show();
         } catch (Exception e) {
         }
     }



     void startMarketInstall(AppUpdateInfo appUpdateInfo) {
         try {
                             AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
             appUpdateManager.startUpdateFlowForResult(
									appUpdateInfo,
									(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE,
									mainActivity,
									66);

         } catch (Exception e) {
             Globals.LogException("PathAway","Error Exporting: ", e);
         }
     }
     
		 void launchInstallWebPage(Context context) {
	         String url = Globals.getPathAwayInstallUrl(context);
	           startActivityForResult(new Intent(Intent.ACTION_VIEW,  Uri.parse(url)), 53);
		 };
			 


	     void saveAcceptedPrivacy(boolean state) {
	         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	         SharedPreferences.Editor editor = prefs.edit();
	         editor.putBoolean("acceptedprivacy", state);
	         editor.commit();
	     }
	     void saveAppSetupState(boolean state) {
	         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	         SharedPreferences.Editor editor = prefs.edit();
	         editor.putBoolean("appSetupState", state);
			 if (state) {
				 String privatePathStr = this.getFilesDir().getAbsolutePath();
				 String osMainPathStr = Globals.getMassDirNBS();
				 if (osMainPathStr.equals(privatePathStr))
				 	editor.putString("storageFolder","private");
				 else {
					 editor.putString("storageFolder", osMainPathStr);

				 	if (Globals.documentsUri != null)
					 	editor.putString("storageFolderUri", Globals.documentsUri.toString());
					 else
					 	editor.putString("storageFolderUri",null);
				 }
			 }
	         editor.commit();
	     }



	     private boolean getAcceptedPrivacy() {
		     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		     if (prefs != null)
		    	 return prefs.getBoolean("acceptedprivacy", false);
		     else
		    	 return false;
	     }    

    /**
     * Posts at most one dialog per call, in a fixed priority: account login, then registration,
     * then trial, then app setup, then upgrade ad. With none pending it falls through to
     * interstitialADPoint(). Each branch sets its "showing" flag before posting, so the matching
     * result case can clear it.
     */
    private void showAfterPrivacy() {
    	// a GPS start the engine asked for while the privacy notice was up
    	if (mConnectGPSAfterShowPrivacy)
    		iUseGPS(1);

    	// Show next dialog if there is one after login and before upgrade ad
        if (mShowAccountLoginDialog) {
            // The login state is reset to -1 before the login dialog is posted.
            Globals.mLoginState = -1;
            showingAccountLoginDialog = true;
            Message msg = new Message();
            msg.obj = null;
            msg.arg1 = 35;
            handler.sendMessage(msg);
        } else if (mShowRegistrationDialog) {
            showingRegistrationDialog = true;
            Message msg = new Message();
            msg.obj = null;
            msg.arg1 = 3;
            handler.sendMessage(msg);
        }
        else if (mShowTrialDialog) {
            showingTrialDialog = true;
            Message msg = new Message();
            msg.obj = null;
            msg.arg1 = 2;
            handler.sendMessage(msg);
        }
		else if (mShowAppSetupDialog) {
			mShowingAppSetupDialog = true;
			Message msg = new Message();
			msg.obj = null;
			msg.arg1 = 47;
			handler.sendMessage(msg);
		}
		else if (mShowUpgradeAdDialog) {
			showingFullScreenAdDialog = true;
			Message msg = new Message();
			msg.obj = null;
			msg.arg1 = 25;
			handler.sendMessage(msg);
		}
		else {
			interstitialADPoint();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // This stays null when no Intent came back, so each case must check it before reading
        // values.
        Bundle extras = null;
    	try 
    	{
			// Any returned sub-activity clears this flag, whatever the request code.
			inSubActivity = false;
			if (data != null)
			{
				extras = data.getExtras();
			}

    		switch (requestCode)
    		{
    		case 1:
    			if (resultCode == RESULT_OK)
    			{
    				if (extras != null)
    				{
    					String returnStatus = extras.getString("returnStatus");
    					if (returnStatus.equals("CalibrateMap")) {
    						int index = extras.getInt("dbIndex");
                            // The map is shown by its database index before calibration, so the
                            // calibration dialog opens on that map.
                            nativeLib.showMap(null,"map",index,0L,false);
                            nativeLib.showCalibrateMapDialog(index);
    					}
    					else if (returnStatus.equals("upgrade"))
    					{
                            String upgradeType = "UPGRADE_TO_PRO";
                            int upgradeEdition = extras.getInt("upgradeEdition");
                            // Edition 2 maps to the EXP upgrade. Any other value keeps the PRO
                            // upgrade.
                            if (upgradeEdition == 2)
                                upgradeType = "UPGRADE_TO_EXP";
                            showUpgradeDialog(upgradeType);
						}
    					else
						{
							interstitialADPoint();
						}
    				}
    			}
                else
				{
					interstitialADPoint();
				}

    			break;
    			
    		case 2:
    			if (resultCode == RESULT_OK)
    			{
    				if (extras != null)
    				{
    					String returnStatus = extras.getString("returnStatus");
    					// A cancelled edit saves nothing, but still reaches the interstitial
    					// below.
    					if (!returnStatus.equals("POINTEDIT_CANCELLED"))
    					{
    						int editScope = extras.getInt("EditScope");
    						int pointType = extras.getInt("pointType");
    						boolean isNew = extras.getBoolean("isNew");
                            int pathAwayIndex = extras.getInt("routePosition",0);
    						// Edit scope 1 updates only the notes. Every other scope rewrites
    						// name, coordinates, elevation, icon, images and notes. Null optional
    						// fields keep their current values.
    						if (editScope == 1)
    						{
    							String notes = extras.getString("notes");
    							nativeLib.editPointSetDesc(notes);
    						}
    						else   // Full Point Edit (or New Point Creation)
    						{
    							String notes = extras.getString("notes");
                                String iconStr = extras.getString("iconStr");
                                String images = extras.getString("images");
                                String pointName = extras.getString("PointName");
                                boolean coordsChanged = extras.getBoolean("coordsChanged",true);
    							// Point history is saved before any field is overwritten. This
    							// happens only for existing points whose coordinates changed; a
    							// missing flag counts as changed.
    							if (coordsChanged && !isNew)
									nativeLib.savePointHistory(false);
    							if (pointName != null)
    								nativeLib.editPointSetName(pointName);
    							nativeLib.editPointSetGridStr(extras.getString("gridStr"));
    							nativeLib.editPointSetNorthingStr(extras.getString("northingStr"));
    							nativeLib.editPointSetEastingStr(extras.getString("eastingStr"));
								nativeLib.editPointSetStorageLocation(0);
    							String s =extras.getString("eleStr");
    							if (s != null)
    								nativeLib.editPointSetElevationStr(s);
                                if (iconStr != null)
                                    nativeLib.editPointSetIconStr(iconStr);
                                if (images != null)
                                    nativeLib.editPointSetImagesListStr(images);
    							if (notes != null)
    								nativeLib.editPointSetDesc(notes);
    						}
    						// The point is saved for both scopes and always with the route
    						// position, which defaults to 0.
    						nativeLib.savePointInfo(pointType,pathAwayIndex);
    					}
                        interstitialADPoint();
    				}
    			}
    			else // Edit point cancelled
				{
					interstitialADPoint();
				}
    			break;

    		case 3:
    		// Requests 3, 28 and 73 share one handler. Only 73 uses the coordinates, feeding them
    		// into the current known calibration point.
    		case 28:
    		case 73:
    			if (extras != null)
    			{
    				String returnStatus = extras.getString("returnStatus");
    				String dbType = extras.getString("dbType");
    				String dbName = extras.getString("dbName");
    				boolean modified = extras.getBoolean("modified");
    				String desc = extras.getString("desc", null);
    				int flags = extras.getInt("flags", 0);
    				// These are read with getInt but widened to long, so the default stays -1. A
    				// recordID of -1 makes POINTS_SHOWONMAP go to raw coordinates instead of a
    				// stored point.
    				long recordID = extras.getInt("recordID", -1);
    				long index = extras.getInt("index", -1);
    				if (modified && dbName != null)
    					nativeLib.databaseModified(dbType, dbName);
    				double dlat = extras.getDouble("latitude");
    				double dlon = extras.getDouble("longitude");
    				if (requestCode == 73)
    				{
    					// A latitude or longitude of exactly 0.0 is treated as "no coordinate", so
    					// such a point never updates the calibration point.
    					if (extras.getInt("action", 0) == 1 && dlat != 0.0 && dlon != 0.0)
    					{
    						nativeLib.calKnownSetNewCoords(calKnownCurrentPoint, dlat, dlon);
    						setCalKnownPointData();
    					}
    				}
    				else if (returnStatus.equals("POINTS_SHOWONMAP"))
    				{
    					if (recordID != -1)
    						nativeLib.gotoPoint(dbName, dbType, desc, recordID, index, flags);
    					else
    						nativeLib.gotoCoords(desc, dlat, dlon, flags);
    				}
    				else if (returnStatus.equals("POINTS_NAVIGATETO"))
    				{
    					nativeLib.navigateToPoint(dbName, dbType, desc, recordID, index, dlat, dlon, flags);
    				}
    			}
    			interstitialADPoint();
    			break;

			case 4:
				if (resultCode == RESULT_OK)
				{
					// On Android Q and later, without all-files access, the picker returns content
					// URIs. A single file arrives through getData() and multiple files through
					// ClipData. Otherwise a file path comes back in RESULT_PATH.
					if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						Uri uri = data.getData();
						if (uri != null) {
							gImportFilesList = new String[1];
							gImportFilesList[0] = uri.toString();
						} else {
							ClipData clipData = data.getClipData();
							// With neither a URI nor ClipData, the import is skipped and the
							// previous gImportFilesList is left as it was.
							if (clipData == null)
								break;
							gImportFilesList = new String[clipData.getItemCount()];

							for (int i = 0; i < clipData.getItemCount(); i++) {
								ClipData.Item item = clipData.getItemAt(i);
								uri =  item.getUri();
								gImportFilesList[i] = uri.toString();
							}
						}
						// The last argument is true only for this URI list. The path-based imports
						// below pass false.
						doImportMultiple(false,false,true);
					} else if (extras != null) {
						boolean bMulti = extras.getBoolean("MULTI_SELECT");
						String path = data.getStringExtra("RESULT_PATH");

						File fw = new File(path);
						String edir = fw.getParent();
						SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.mainActivity);    // Save selected folder for next time's default value
						SharedPreferences.Editor editor = appPrefs.edit();
						// A multi-select stores the selected path itself as the next default. A
						// single file stores its parent folder.
						editor.putString("importFolder", bMulti ? path : edir);
						if (Globals.isCrawfisherPRO())
							editor.putString("companyID", Config.gCompanyID);
						editor.commit();
						if (bMulti) {
							gImportFilesList = Globals.gSelectedFoldersList;
							doImportMultiple(false,false,false);
						} else {
							doImport(path,false,false);
						}
					}
				}

                break;

    		case 6:
    			if (resultCode == RESULT_OK)
    			{
    				// Layout is recalculated before invalidating, so the repaint uses the new
    				// dashboard configuration.
    				tiledDashView.recalc();
    				tiledDashView.pwInvalidate();
    			}
    			break;

    		case 8:
    		case 62:
    		{
    			// set when the result has already been acted on, so no ad is shown afterwards
    			boolean alreadyHandled = (requestCode == 62);
    			long endDate = 0L;
    			if (requestCode == 8)
    			{
    				if (!Globals.regtype.equals("market")) {
    					if (nativeLib.isRegistered())
    						stopAds();
    					int edition = nativeLib.getEdition();
    					// When the native edition differs from the cached one, the registration
    					// type is recorded as "mtech" before switching edition.
    					if (edition != Globals.edition) {
    						String editionStr = getEditionStr(edition);
    						saveLicenseRegType("mtech", null);
    						setToEdition(editionStr, false);
    					}
    				}
    				float speedBelow = nativeLib.getPrefsUseCompassSpeedBelow();
    				if (speedBelow >= 0.0f)
    					gsMaxSpeedForCompassMPS = (float) (speedBelow * 0.5144);	// knots to metres per second
    				setKeepScreenOnState();
    				// This only acts when the preference differs from the current state. Turning
    				// the feature off re-arms the opt-in prompt instead of stopping anything here.
    				if (Globals.gPermissionsPrefsEnableFenronor != Globals.gFenronorEnabled) {
    					Globals.gFenronorEnabled = Globals.gPermissionsPrefsEnableFenronor;
    					saveFenronorEnabledState(Globals.gFenronorEnabled);
    					if (Globals.gFenronorEnabled) {
    						startAngogService((PathAwayApp) getApplicationContext());
    					} else {
    						Globals.gFenronorOptInPrompt = true;
    						saveFenronorPromptShowState();
    					}
    				}
    				operatorModeChanged();
    				// The settings side effects above run even when settings were cancelled or
    				// returned no extras. Only the follow-up actions depend on the result. These
    				// returns also skip the view repaint.
    				if (resultCode != RESULT_OK || extras == null)
    					return;
    				String settingsStatus = extras.getString("returnStatus");
    				if (settingsStatus == null)
    					return;
    				alreadyHandled = true;
    				if (showUpgradeDialog(settingsStatus))
    				{
    				}
    				else if (settingsStatus.equals("Newsletter"))
    				{
    					String uri = Globals.getNewsletterURL(this);
    					Intent intent = new Intent(Intent.ACTION_VIEW,
    							Uri.parse(uri));
    					inSubActivity = true;
    					startActivityForResult(intent, 34);
    				}
    				else if (settingsStatus.equals("Rate"))
    				{
    					String uri = Globals.getRatingURL(this,Globals.mBaseEdition,Globals.mEdition);
    					Intent intent = new Intent(Intent.ACTION_VIEW,
    							Uri.parse(uri));
    					inSubActivity = true;
    					startActivityForResult(intent, 33);
    				}
    				else if (settingsStatus.equals("Weather"))
    				{
    					showWeatherSubscriptionDialog(this);
    				}
    				else if (settingsStatus.equals("MyAccount"))
    				{
    					showPathAwayLoginDialog(this,"login","PW","","","");
    				}
    				else if (settingsStatus.equals("WhatsNew"))
    				{
    					showFullScreenAdDialog("news");
    				}
    				else
    				{
    					alreadyHandled = false;
    				}
    			}
    			if (extras == null)
    				return;
    			// The same "returnStatus" extra is checked a second time against the maintenance
    			// commands. An interstitial is shown only when neither chain recognised the
    			// status.
    			String returnStatus = extras.getString("returnStatus");
    			if (returnStatus == null)
    				return;
    			boolean handled = true;
    			if (returnStatus.equals("sendTodaysDiagnostics")) {
    				doUploadDiagnostics(1);
    			}
    			else if (returnStatus.equals("sendDiagnostics")) {
    				doUploadDiagnostics(0);
    			}
    			else if (returnStatus.equals("purgeDiagnostics")) {
    				PurgeAllDiagnostics();
    				iMessageBoxOK("PathAway", "Diagnostics files deleted");
    			}
    			else if (returnStatus.equals("sendDatabase")) {
    				doUploadDatabase(3);
    			}
    			else if (returnStatus.equals("downloadDatabase")) {
    				doDownloadDatabase("dbmaster");
    			}
    			else if (returnStatus.equals("deleteBackups")) {
    				doDeleteHistoricalBackups();
    			}
    			else if (returnStatus.equals("sendDatabaseBackup")) {
    				doUploadDatabaseBackup();
    			}
    			else if (returnStatus.equals("datastorage")) {
    				showAppSetupDialog(true);
    			}
    			else if (returnStatus.equals("selectdatafolder")) {
    				selectDataFolderDialog(true);
    			}
    			else if (returnStatus.equals("restoreFromUSB")) {
    				needToRestoreDatabase = false;
    				needToRestoreDatabaseFromUSB = true;
    				DatabaseMigrator databaseMigrator = new DatabaseMigrator(this);
    				databaseMigrator.startMigrateOldDatabase();
    			}
    			else if (returnStatus.equals("sendDatabaseBackups")) {
    				long startDate = 0L;
    				try {
    					// Presence is checked with get() so that a missing key gives 0 instead of
    					// a type-dependent default. Any exception while reading leaves the dates
    					// at 0.
    					startDate = extras.get("startDate") != null ? extras.getLong("startDate") : 0L;
    					if (extras.get("endDate") != null)
    						endDate = extras.getLong("endDate");
    				} catch (Exception ex) {
    				}
    				doUploadDatabaseBackups(startDate, endDate);
    			}
    			else {
    				handled = false;
    			}
    			if (!alreadyHandled && !handled)
    				interstitialADPoint();
    			break;
    		}

    		case 9:
    			if (extras == null)
    				break;
    			if (resultCode == RESULT_OK)
    			{
					String command = extras.getString("command");
					if (command.equals("addToCurrent"))
						nativeLib.addSelectedPointToCurrentRoute();
					else if (command.equals("newRouteToSelected"))
						nativeLib.newRouteFromCurrentToSelectedPoint();
					else if (command.equals("newRouteAtSelected"))
						nativeLib.newRouteAtSelectedPoint();
					else if (command.equals("navigateToPoint"))
						nativeLib.setNavigateToSelectedPoint();
    				Toast.makeText(getBaseContext(), "Point added to route", Toast.LENGTH_SHORT).show();
    			}
				interstitialADPoint();
    			break;

            case 13:
                if ((extras != null) && (resultCode == RESULT_OK))
                {
                    String result = extras.getString("result");
                    if (result == null)
                        return;
                    String dbType = data.getStringExtra("DBType");
                    String dbName = data.getStringExtra("DBName");
                    long dbID = data.getLongExtra("dbID", 0);
                    long index = data.getLongExtra("index", -1);
                    String pointName = data.getStringExtra("pointName");
                    if (result.equals("edit"))
                    {
                        nativeLib.editPoint(dbType,dbID,index);
                    }
                    else if ((result.equals("delete")) && (dbID != 0) && (index > 0))
                    {
                        nativeLib.deletePoint(dbType,dbID,index);
                        // deleteCompleted follows the delete so the native side can react once the
                        // point is gone.
                        nativeLib.deleteCompleted(dbType, 0, dbID);
                    }
                    else if ((result.equals("share")) && (dbID != 0) && (index > 0))
                    {
                        iShowExportDialog(dbName,dbType,dbID,pointName,(int)index,0);
                    }
                }
                break;

            case 14:
                if ((extras != null) && (resultCode == RESULT_OK))
                {
                    String result = extras.getString("result");
                    if (result == null)
                        return;
                    String dbType = data.getStringExtra("DBType");
					String dbName = data.getStringExtra("DBName");
                    long dbID = data.getLongExtra("dbID", 0);
                    if (result.equals("edit"))
                    {
                        nativeLib.editDBInfo(dbName,dbType);
                    }
                    else if ((result.equals("delete")) && (dbID != 0))
                    {
                        nativeLib.deleteDatabaseByDBID(dbType,dbID,true,true,true);
                        nativeLib.deleteCompleted(dbType, 0, dbID);
                    }
                    else if (result.equals("share"))
                    {
                        iShowExportDialog(dbName,dbType,dbID,null,0,0);
                    }
                }
                break;

        case 15:
            showingRegistrationDialog = false;
            if (Globals.isCrawfisherPRO()) {
                if (!nativeLib.isRegistered()) {
                    mShowAccountLoginDialog = true;
                    showingAccountLoginDialog = true;
                    Globals.mLoginState = -1;
                    showAccountDialog();
                }
                else {
                    String newOperatorName;
                    if (Globals.gUSBSupport != null && extras != null) {
						newOperatorName = extras.getString("operatorName");
                        if (newOperatorName != null && newOperatorName.length() > 0) {
                            if (nativeLib.getOperatorMode() < 3)  // free to change operator name
                            {
                                if (!Config.gUSBCFVolumeName.equals(newOperatorName)) {

                                    Globals.gUSBSupport.renameUsbVolumeLabel(newOperatorName);
                                    Config.gUSBCFVolumeName = newOperatorName;
                                }
                            }
                            else {
                                if (!Globals.isMasterOperatorName(newOperatorName)) {
                                    // A non-master name first tries to make the master drive the
                                    // license drive, adopting that drive's volume label. If the
                                    // name is still not a master name, a warning is shown.
                                    if (Globals.gUSBSupport.assignMasterAsLicenseUSBDrive())   // Assign master as current USB drive
                                    {
                                        newOperatorName = Config.gUSBCFVolumeName;
                                        nativeLib.setOperatorName(newOperatorName);
                                    }
                                }
                                if (!Globals.isMasterOperatorName(newOperatorName)) {
                                    iMessageBoxOK("*** WARNING ***","Master Flash drive not found. You will not be able to perform any Merges with out it inserted.\nPlease insert it or create a new Master drive under \"Create Master Flash Drive\"");
                                }
                            }
                        }
                        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = appPrefs.edit();
                        // A null name here clears the stored "operatorName" preference, because
                        // SharedPreferences treats putString with null as a removal.
                        editor.putString("operatorName", newOperatorName);
                        editor.commit();
                    }
                    // Registration and login flags are cleared only on the registered path. The
                    // unregistered path instead reopens the account dialog.
                    mShowRegistrationDialog = false;
                    mShowAccountLoginDialog = false;
                    showingAccountLoginDialog = false;
                    operatorModeChanged();
                }
            }
            else {
                mShowRegistrationDialog = false;
                if (nativeLib.isExpired())
                {
                    actionExpired();
                }
                if (!Globals.mEdition.equals("PathAwayFree")) {
					if (!Globals.regtype.equals("market")) {
                        if (nativeLib.isRegistered())
                            stopAds();
					}
					else {	// market app
						if (nativeLib.isRegistered())
							stopAds();
					}
				}
			}

            if (this.mView != null)
			{
				mView.pwInvalidate();
			}
			break;

			case 17:
				showingPurchaseDialog = false;
				if (nativeLib.isExpired())
					actionExpired();
				if (this.mView != null)
				{
					mView.pwInvalidate();
				}
				break;

			case 18:
				showingTrialDialog = false;
				if ((extras != null))
				{
					String result = extras.getString("result");
					if (result != null && resultCode == RESULT_OK)
					{
						if (result.equals("Register"))
						{
							showingRegistrationDialog = true;
							Message msg = new Message();
							msg.obj = null;
							msg.arg1 = 3;
							handler.sendMessage(msg);
							// Returning skips the view repaint, since the registration dialog is
							// about to be shown.
							return;
						}
						else if (result.equals("Purchase"))
						{
							showingFullScreenAdDialog = true;
							Message msg = new Message();
							msg.arg1 = 32;
							handler.sendMessage(msg);
						}
						else if (result.equals("Rate"))
						{
							String uri = Globals.getRatingURL(this,Globals.mBaseEdition,Globals.mEdition);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(uri));
							inSubActivity = true;
							startActivityForResult(intent,33);
						}
						else if (result.equals("Newsletter"))
						{
							String uri = Globals.getNewsletterURL(this);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(uri));
							inSubActivity = true;
							startActivityForResult(intent, 34);
						}
						else if (result.equals("Help"))
						{
							iDoHelp(-1);
						}
                        else
                        {
							interstitialADPoint();
						}
					}
					else
					{
						if (!Globals.showAds)
						{
							// The "show again" choice and the app version are persisted only when
							// ads are off.
							boolean showAgain = extras.getBoolean("showagain", true);
							SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
							SharedPreferences.Editor editor = appPrefs.edit();
							editor.putBoolean("showTrialScreen", showAgain);
							editor.putInt("version", getCurrentAppVersion());
							editor.commit();
						}
						// This continues the same chain as the tail of showAfterPrivacy(): setup
						// dialog first, then the upgrade ad, then the interstitial.
						if (mShowAppSetupDialog)
						{
							mShowingAppSetupDialog = true;
							Message msg = new Message();
							msg.obj = null;
							msg.arg1 = 47;
							handler.sendMessage(msg);
						}
						else if (mShowUpgradeAdDialog) {
							showingFullScreenAdDialog = true;
							Message msg = new Message();
							msg.obj = null;
							msg.arg1 = 25;
							handler.sendMessage(msg);
						} else
							interstitialADPoint();
					}
				}
				else
				{
					interstitialADPoint();
				}

                if (this.mView != null)
				{
					mView.pwInvalidate();
				}
				break;

			case 22:
				if (extras != null && resultCode == RESULT_OK)
				{
					String command = extras.getString("command");
					if (extras.getBoolean("recenter"))
						nativeLib.calRecenterMap();

                    // Any running calibration mode is cancelled before a new one starts. The
                    // cancel path cancels it as well, so calibration never stays active after this
                    // dialog.
                    nativeLib.cancelCalibrationMode();

					if (command.equals("calByKnown"))
					{
						startCalKnowPointsMode();
					}
					else if (command.equals("calByNudge"))
					{
						startCalNudgeMode();
					}
				}
				else
                    nativeLib.cancelCalibrationMode();
                break;

			case 23:
				if (resultCode == RESULT_OK && extras != null
						&& !extras.getString("returnStatus").equals("POINTEDIT_CANCELLED"))
				{
					String gridStr = extras.getString("gridStr");
					String northingStr = extras.getString("northingStr");
					String eastingStr = extras.getString("eastingStr");
					// The formatted coordinates are converted to latitude and longitude for the
					// known calibration point. The same strings are also written into the edited
					// point.
					PointInfoType pointInfo = nativeLib.getPointInfoFromFormattedCoords(0, northingStr, eastingStr, gridStr);
					nativeLib.editPointSetNorthingStr(northingStr);
					nativeLib.editPointSetEastingStr(eastingStr);
					nativeLib.editPointSetGridStr(gridStr);
					nativeLib.calKnownSetNewCoords(calKnownCurrentPoint, pointInfo.latitude, pointInfo.longitude);
					setCalKnownPointData();
				}
				break;

            case 25:
            case 26:
            // Remote user tracking is reinitialised for both request codes, whatever the result.
            nativeLib.reinitUserTracking();
            if ((extras != null) && (extras.getString("returnStatus").equals("REMOTE_SHOWONMAP")))
            {
                double dlat = extras.getDouble("latitude");
                double dlon = extras.getDouble("longitude");
                nativeLib.showRemoteLocations(1);
                nativeLib.gotoCoords(null,dlat,dlon,0);
            }
            interstitialADPoint();
            break;
                
            case 27:
                if ((extras != null) && (extras.getString("returnStatus").equals("SENDLOCATION")))
                    nativeLib.sendLocation();
                interstitialADPoint();
                break;

			case 29:
			{
				if (resultCode != RESULT_OK || extras == null)
				{
					// Every exit that does not hand off to an import dialog clears
					// gImportingAFile, so a new import can start.
					gImportingAFile = false;
					return;
				}

				String returnStatus = extras.getString("returnStatus");
				if (returnStatus == null)
				{
					gImportingAFile = false;
					return;
				}
				if (returnStatus.equals("IMPORT_LOCALMAP")) {
					showImportFileDialog(1);
				} else if (returnStatus.equals("IMPORT_LOCAL"))
				{
					showImportFileDialog(2);
				}
				else if (returnStatus.equals("IMPORT_XTRAVERSEMAP")) {
					iShowDownloadMapsDialog("XTRAVERSE");
				} else {
					gImportingAFile = false;
				}
				break;
			}

			case 31:
				if (resultCode == RESULT_OK && extras != null && extras.getString("result").equals("ok"))
				{
					int startZoom = extras.getInt("startZoom");
					int endZoom = extras.getInt("endZoom");
					nativeLib.startDownloadOfflineMaps(startZoom, endZoom);
				}
				break;

        case 32:
            if (data == null)
                return;
            if (resultCode == RESULT_OK) {
				String folder = data.getStringExtra("folder");
				String dest = data.getStringExtra("dest");
				String format = data.getStringExtra("format");
				String name = data.getStringExtra("name");
				int count = data.getIntExtra("count", 1);
				// extras is data's own bundle, so these reads see the same values as the
				// getXxxExtra calls around them.
				int recordID = extras.getInt("recordID", -1);
				long dbID = extras.getLong("dbID", -1);
				boolean exportPoints = extras.getBoolean("exportPoints", false);
				boolean compress = data.getBooleanExtra("zipAllFiles", false);
				boolean saveDestType =  data.getBooleanExtra("saveDestType",true);
				String pointName = extras.getString("pointName",null);
                String fullName = data.getStringExtra("fullName");
				String dbType = data.getStringExtra("dbType");
				// Export settings are saved before exporting. The destination is stored only when
				// saveDestType is set.
				saveExportSettings(folder,format,compress,saveDestType ? dest : null);

				// A single-record export needs a recordID other than 0 and -1. Otherwise a
				// whole-database export runs only when count is 1, with dbID -1. Larger counts
				// export nothing from this case.
				if (exportPoints && recordID != 0 && recordID != -1) {
					int[] recordIDs = {recordID};
					Globals.doExportDataFile(this,handler,folder,format,dbID,name,fullName, dbType,compress,dest,recordIDs,pointName);
				} else if (count == 1) {
					doExportDataFile(folder, format, -1L, name, fullName, dbType, compress, dest);
				}
            }
            break;

			case 35:
				showingFullScreenAdDialog = false;
				mHaveShownPrivacy = true;
				if (mConnectGPSAfterShowPrivacy)
					iUseGPS(1);
				if (extras != null)
				{
					// The "show again" preference is stored only when the screen was not opened at
					// a specific section.
					if (extras.getString("section", null) == null)
					{
						boolean showAgain = extras.getBoolean("showagain", true);
						SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = appPrefs.edit();
						editor.putBoolean("showUpgradeAppScreen", showAgain);
						editor.putInt("version", getCurrentAppVersion());
						editor.commit();
					}
					if (resultCode == RESULT_OK)
					{
						String result = extras.getString("result");
						if (result == null)
							return;
						// processUpgradeRequest gets the first chance at the result. A true return
						// means it consumed the result.
						if (processUpgradeRequest(result))
						{

						}
						else if (result.equals("Purchase"))
						{
							showingPurchaseDialog = true;
							Message msg = new Message();
							msg.arg1 = 4;
							handler.sendMessage(msg);
						}
						else if (result.equals("REGISTER"))
						{
							showingRegistrationDialog = true;
							Message msg = new Message();
							msg.obj = null;
							msg.arg1 = 3;
							handler.sendMessage(msg);
							// Returning skips the repaint while the registration dialog is shown.
							return;
						}
						else if (result.equals("RATE"))
						{
							String uri = Globals.getRatingURL(this,Globals.mBaseEdition,Globals.mEdition);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(uri));
							inSubActivity = true;
							startActivityForResult(intent,33);
						}
						else if (result.equals("NEWSLETTER"))
						{
							String uri = Globals.getNewsletterURL(this);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(uri));
							inSubActivity = true;
							startActivityForResult(intent, 34);
						}
						else if (result.equals("TUTORIALS"))
						{
							String uri = Globals.getTutorialsURL(this);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(uri));
							inSubActivity = true;
							startActivityForResult(intent, 70);
						}
						else if (result.equals("HELP"))
						{
							iDoHelp(-1);
						}
						else if (nativeLib.isExpired())
						{	// nothing selected so quit - Trial Edition
							Globals.Log("PathAway","Trial Edition Expired. Shutting Down");
							Message msg = new Message();
							msg.arg1 = 48;
							msg.arg2 = 0;
							handler.sendMessage(msg);
						}

					}
				}
				break;

			// All registration and login flags are cleared before the result is acted on, so a
			// dialog reopened below sets them afresh.
			case 36:
				showingRegistrationDialog = false;
				mShowRegistrationDialog = false;
				showingAccountLoginDialog = false;
				mShowAccountLoginDialog = false;

				if ((resultCode == RESULT_OK) && (extras != null)) {
					String result = extras.getString("result");
					if (result.equals("login") || result.equals("newaccount")) {

						String username = data.getStringExtra("username");
						String password = data.getStringExtra("password");
						String loginType = data.getStringExtra("loginType");
						String loginReason = data.getStringExtra("loginReason");
						String loginReasonId = data.getStringExtra("loginReasonID");
						boolean autoSignIn = data.getBooleanExtra("autosignin",false);
						SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.mainActivity);
						SharedPreferences.Editor editor = appPrefs.edit();
						editor.putBoolean("autosignin", autoSignIn);
						editor.commit();
						mLoginChecked = 0;
						startPathAwayLogin(this,result,loginType,username,password, loginReasonId, loginReason);
					}
					else if (result.equals("newaccountonlinepage")) {
						mLoginChecked = 0;
						String email = data.getStringExtra("username");
						String password = data.getStringExtra("password");
						startPathAwayNewAccount(this,email,password);
					}
					else if (result.equals("purchase")) {
						// When not logged in (state other than 0), the supplied credentials are
						// saved first. A nonzero save result abandons the purchase.
						if (Globals.mLoginState != 0) {
							String userID = data.getStringExtra("userID");
							String username = data.getStringExtra("username");
							String password = data.getStringExtra("password");
							String loginType = data.getStringExtra("loginType");
							if (saveNewLoginData(this, loginType, username, password, userID) != 0)
								break;
						}
						String subscriptionType = data.getStringExtra("subscriptiontype");
						startWeatherPurchase(this,subscriptionType);

					}
					else if (result.equals("unsubscribeWeather")) {
						if (Globals.mLoginState != 0) {
							String userID = data.getStringExtra("userID");
							String username = data.getStringExtra("username");
							String password = data.getStringExtra("password");
							String loginType = data.getStringExtra("loginType");
							if (saveNewLoginData(this, loginType, username, password, userID) != 0)
								break;
						}
						startWeatherUnsubscribe(this);
					}
					else if (result.equals("logout")) {
						String loginType = data.getStringExtra("loginType");
						if (loginType == null)
							loginType = "PW";
						if (loginType.equals("PW")) {
							// A PW logout happens only while logged in. The break skips
							// operatorModeChanged() because the login dialog is shown again.
							if (Globals.mLoginState == 0) {
								String reason = data.getStringExtra("loginReason");
								String reasonId = data.getStringExtra("loginReasonID");
								logout(this);
								showPathAwayLoginDialog(this,"login",loginType,reasonId,reason,"");
								break;
							}
						}
						else if (loginType.equals("XT")) {
							nativeLib.invalidateXTraverseAccount();
							// Logging out of XT moves the weather service back to PW and clears
							// the subscription. Both are saved and pushed to the native side, and
							// a PW login is restarted if already logged in.
							if (Globals.mWeatherServiceID.equals("XT")) {
								Globals.mWeatherServiceID = "PW";
								Globals.mWeatherSubID = "";
								saveWeatherSubscriptionData(this);
								nativeLib.setWeatherSubscription(Globals.mWeatherSubID);
								if (Globals.mLoginState == 0) {
									startPathAwayLoginSha1(this);
								}
								showPathAwayLoginDialog(this,"login",loginType,"","","");
							}
						}
					}
					else if (result.equals("forgotPassword")) {
						String identifier = data.getStringExtra("username");
						startPathAwayForgotPassword(this,identifier);
					}
					else if (nativeLib.isExpired())
					{
						actionExpired();
					}
					operatorModeChanged();
				}
				else {
					// A cancelled or empty result returns without a repaint, after handling expiry
					// and license or sign-in checks.
					if (nativeLib.isExpired())
					{
						actionExpired();
					}
					if (Globals.isCrawfisher()) {
						if (Globals.isCrawfisherPRO()) {
							if (Globals.getAppLoading() != 0) {
								licenseNotFound();
							}
						}
						else if (Globals.mLoginState != 0)
							mustSigninMessage();
					}
					return;
				}
				break;

            case 39:
                // The view is repainted only for an OK result that carries a status. Anything else
                // returns without a repaint.
                if ((resultCode == RESULT_OK) && (extras != null) && (extras.getString("returnStatus") != null)) {
                    break;
                }
                return;

            case 40:
                if ((resultCode == RESULT_OK) && (data != null))
                {
                    String command = data.getStringExtra("command");
                    String returnStatus = data.getStringExtra("returnStatus");
					String oldName = data.getStringExtra("oldname");
                    String dbType = data.getStringExtra("dbType");
                    // Cancelling a newly created database tells the native side to discard it
                    // under its old name.
                    if ((returnStatus != null) && (returnStatus.equals("DBINFOEDIT_CANCELLED")))
                    {
                        boolean isNew = data.getBooleanExtra("isNew", false);
                        if (isNew)
                            nativeLib.newDBInfoCancelled(dbType,oldName);
                        break;
                    }
                    long dbID = data.getLongExtra("dbID", 0);
					String name = data.getStringExtra("name");
                    if (command.equals("delete"))
                    {
                        nativeLib.deleteDatabaseByDBID(dbType,dbID,true,true,true);
                        nativeLib.deleteCompleted(dbType, 0, dbID);
                    }
                    else
                    {
                        String displayName = data.getStringExtra("displayName");
                        String iconStr = data.getStringExtra("iconStr");
                        boolean storeNewPoints = data.getBooleanExtra("storeNewPoints",false);
                        boolean showOnMap = data.getBooleanExtra("showOnMap",false);
                        if (dbID >= 0)
                        {
                            int result = nativeLib.saveDBInfo(dbType,oldName,dbID,name,displayName,iconStr,storeNewPoints,showOnMap,false);

							File file = new File(oldName);
							// A result of 0 means saved. The stored path becomes the old file's
							// folder plus the new name, so "/x/tracks/a.db" renamed to "b.db" is
							// stored as "/x/tracks/b.db". With no parent folder, only the name is
							// stored.
							if (result == 0) {	// saved, update the stored path
								try {
									String path = file.getParent();
									pathAwayDB.updateDatabase(dbContext(), dbID, path != null ? path+"/"+name : name, iconStr);
                                } catch (final Exception ex) {
                                    // A failed path update is only logged. Sharing still proceeds.
                                    Globals.LogException("PathAway","iUpdateDatabase ERROR: ",ex);
                                }
							}

                            if (command.equals("share"))
                            {
                                iShowExportDialog(name,dbType,dbID,null,0,0);
                            }
                        }
                    }
                }
    			interstitialADPoint();
                break;

    		case 41:
    			if (extras == null)
    				return;
    			String sponsor = extras.getString("selectedIcon");
    			nativeLib.setActivityType(sponsor);
    			// Returns directly, so setting the activity type never triggers a repaint or an
    			// interstitial.
    			return;
    		
            case 42:
                interstitialADPoint();
				break;

			case 44:	// trap point has been edited
				if ((resultCode == RESULT_OK))
				{
					// The trap result is read from data without a null check, relying on RESULT_OK
					// always carrying extras.
					Bundle ex = data.getExtras();
					String trapCondComment = ex.getString("trapCondition");
					int trapConditionInt = ex.getInt("trapQuality");
					nativeLib.editPointSaveTrapCondition(trapCondComment, trapConditionInt);
				}

				break;

			case 46:
				if (resultCode == RESULT_OK && extras != null
						&& !extras.getString("returnStatus").equals("POINTEDIT_CANCELLED"))
				{
					String gridStr = extras.getString("gridStr");
					String northingStr = extras.getString("northingStr");
					String eastingStr = extras.getString("eastingStr");
					if (extras.getBoolean("coordsChanged", true))
						nativeLib.savePointHistory(false);
					nativeLib.getPointInfoFromFormattedCoords(0, northingStr, eastingStr, gridStr);
					nativeLib.editPointSetNorthingStr(northingStr);
					nativeLib.editPointSetEastingStr(eastingStr);
					nativeLib.editPointSetGridStr(gridStr);
					nativeLib.editPointSetStorageLocation(0);
					// The history is saved and the new coordinate strings are set before the point
					// is moved, so the move uses the edited values.
					nativeLib.movePointToNewCoords();
				}
				break;

			case 47:
				if (extras != null && resultCode == RESULT_OK)
				{
					String result = extras.getString("result");
					if (result == null)
						return;
					if (result.equals("go"))
					{
						int nextRoutePointIndex = extras.getInt("nextRoutePointIndex");
						nativeLib.gotoRouteTargetIndex(nextRoutePointIndex, 1);
					}
				}
				break;

			case 49:
				if (resultCode == RESULT_OK && extras != null
						&& !extras.getString("returnStatus").equals("POINTEDIT_CANCELLED"))
				{
					String gridStr = extras.getString("gridStr");
					String northingStr = extras.getString("northingStr");
					String eastingStr = extras.getString("eastingStr");
					nativeLib.startDivertRoute(gridStr, northingStr, eastingStr, 0);
				}
				break;

			case 50:
			{
				// Privacy counts as accepted only for an OK result that carries a "result" value.
				// The choice is saved either way, and refusal forces the app to exit.
				boolean accepted = resultCode == RESULT_OK && extras != null && extras.getString("result") != null;
				saveAcceptedPrivacy(accepted);
				if (accepted)
				{
					if (Globals.isCrawfisher()) {
						showingPrivacyDialog = false;
						mHaveShownPrivacy = true;
						showAfterPrivacy();
					}
					else
						showUpgradeNoticeDialog();
				}
				else {
					showingPrivacyDialog = false;
					iForceExit(2);
				}
				break;
			}

        case 52:
            mShowSelectCompanyDialog = false;
            if (resultCode == RESULT_OK && extras != null)
            {
                String companyID = extras.getString("companyID");
                String companyName = extras.getString("companyName");
                // getBoolean defaults to false when the key is absent, so a missing flag means
                // online loading.
                Boolean offlineMode = extras.getBoolean("offlineMode");
                if (companyID != null && companyID.length() > 0) {

					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = appPrefs.edit();
					editor.putString("superAdminCompanyID", companyID);
					editor.commit();
				}
				// Offline mode sets license data locally from fixed values chosen by company ID,
				// instead of loading company data. IDs outside the listed cases keep the gRandKey
				// assigned just above.
				if (offlineMode) {
					Config.gCompanyID = companyID;
					Config.gCompanyName = companyName;
					Config.gLicenseExpiryDate = "2022-07-31";
					Config.gLicenseCount = 10;
					Config.gRandKey = 215;
					// Integer.parseInt throws for a missing or non-numeric ID, and the outer catch
					// then logs it.
					switch (Integer.parseInt(companyID)) {
						case 1: Config.gRandKey = 215; break;
						case 2: Config.gRandKey = 345; break;
						case 3: Config.gRandKey = 198; break;
						case 4: Config.gRandKey = 2344; break;
						case 5: Config.gRandKey = 3094; break;
						case 6: Config.gRandKey = 1092; break;
						case 7: Config.gRandKey = 2981; break;
						case 8: Config.gRandKey = 2344; break;
						case 9: Config.gRandKey = 9987; break;
						case 10: Config.gRandKey = 6384; break;
						case 11: Config.gRandKey = 2304; break;
						case 12: Config.gRandKey = 1992; break;
						case 13: Config.gRandKey = 1445; break;
						case 14: Config.gRandKey = 4309; break;
						case 15: Config.gRandKey = 4855; break;
						case 16: Config.gRandKey = 9244; break;
						case 17: Config.gRandKey = 7764; break;
					}
					PathAwayApp pwApp = (PathAwayApp)getApplicationContext();
					showingSelectCompanyDialog = false;
					nativeLib.setLicenseInfo(Config.gCompanyID,Config.gCompanyName,Config.gLicenseExpiryDate,Config.gLicenseCount,Config.gRandKey);
					nativeLib.setUserRole(Config.gUserRole);
					pwApp.setInvalidLicense(false);
					nativeLib.register(null,true);
					operatorModeChanged();
				}
				else
					startLoadAllCompanyData(companyID);		// Load data for new Company ID
            }
            else
            {
                showingSelectCompanyDialog = false;
            }
            break;

        case 55:
            if ((resultCode == RESULT_OK) && (extras != null))
			{
				String returnStatus = extras.getString("returnStatus");
				if (returnStatus.equals("RESTOREBACKUP")) {
					nativeLib.getOperatorMode();
					String parentFolder = extras.getString("folder");
					String name = extras.getString("fileName");
					String sourceName = PathAwayDB.getDatabaseName() ;
					// The chosen backup is restored into the mass-storage folder under the current
					// database name.
					restoreDatabase(parentFolder,name,Globals.getMassDir(),sourceName,true);
				}
			}
			break;

        case 56:		// Select folder for site maintenance
			if (resultCode == RESULT_OK)
			{
				boolean bMulti = extras.getBoolean("MULTI_SELECT");
				String path = data.getStringExtra("RESULT_PATH");
				File fw = new File(path);
				String[] gSelectedFoldersList = Globals.gSelectedFoldersList;
				SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);    // Save selected folder for next time's default value
				SharedPreferences.Editor editor = appPrefs.edit();
				editor.putString("mergeFolder", bMulti ? path : fw.getParent());
				editor.commit();
				// Only the first selected folder is merged here. Request 57 merges the whole
				// selection.
				mergeAllFilesInFolder(gSelectedFoldersList[0]);
			}
            break;

        case 57:
			if (resultCode == RESULT_OK)
			{
				boolean bMulti = extras.getBoolean("MULTI_SELECT");
				String path = data.getStringExtra("RESULT_PATH");
				File fw = new File(path);
				String[] gSelectedFoldersList = Globals.gSelectedFoldersList;
				SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);    // Save selected folder for next time's default value
				SharedPreferences.Editor editor = appPrefs.edit();
				editor.putString("mergeFolder", bMulti ? path : fw.getParent());
				editor.commit();
				mergeFiles(gSelectedFoldersList);
			}
            break;

		case 58:
			if (data == null)
			{
				gImportingAFile = false;
				return;
			}
			if (resultCode == RESULT_OK) {
				String folder = extras.getString("folder");
				String dest = extras.getString("dest");
				String format = extras.getString("format");
				int count = extras.getInt("count",1);
				boolean areaType =  extras.getBoolean("generateAreas",false);
				boolean importAsTraps =  extras.getBoolean("importAsTraps",false);
				saveImportSettings(folder,format,importAsTraps,areaType,dest);

				// A count above 1 imports the global selection list. Otherwise only the single
				// named file is imported.
				if (count > 1) {
					gImportFilesList = Globals.gSelectedFoldersList;
					doImportMultiple(importAsTraps,areaType,false);
				} else {
					String fullName = extras.getString("fullName");
					doImport(fullName,importAsTraps, areaType);
				}
			} else
				gImportingAFile = false;
			break;

			case 59:
				if (resultCode == RESULT_OK && extras != null) {
					String returnStatus = extras.getString("returnStatus");
					String dbType = extras.getString("dbType");
					long dbFromID = extras.getLong("dbFromDBID");
					int fromLocation = extras.getInt("fromLocation");
					long dbFromRecordNumber = extras.getLong("dbFromRecordNumber");
					long dbToID = extras.getLong("dbToDBID");
					long dbToRecordNumber = extras.getLong("dbToRecordNumber", -1);
					boolean deleteSource = extras.getBoolean("deleteSource",true);
					fromLocation = extras.getInt("fromLocation",fromLocation);
					int toLocation = extras.getInt("toLocation",0);
					if (returnStatus.equals("selectJoinPointOnMap"))
						nativeLib.selectJoinPointOnMap(dbType, dbFromID, fromLocation, dbFromRecordNumber, dbToID, toLocation, dbToRecordNumber,deleteSource ? 1 : 0);
					else
						joinDatabases(dbType, dbFromID, fromLocation, dbFromRecordNumber, dbToID, toLocation, dbToRecordNumber,deleteSource ? 1 : 0);
				}
				break;

		case 61:
		// On Android R and later, granted all-files access dismisses the prompt and resumes
		// startup. Without it, the prompt is shown again. Older versions ignore this result.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (Environment.isExternalStorageManager()) {
					dismissAskAllFilesPermission();
					needToConfirmAllFilesAccess = false;
					finishStartup();
				}
				else
					askAllFilesPermission();
			}
			break;

		case 63:
			if (data == null)
				return;
			if (resultCode == RESULT_OK) {
				if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					Globals.getUriInfo(this,data.getData());
					try {
						// A null return from the copy counts as a failure. An exception is
						// reported to the user with its message.
						if (Globals.copyPrivateFileToUriFolder(this,PathAwayDB.getDatabaseFullName(),Globals.gExportFolderUri) != null) {
							iMessageBoxOK(getResources().getString(R.string.pw55exportstring),getResources().getString(R.string.completedstring));
						}
						else {
							iMessageBoxOK(getResources().getString(R.string.pw55exportstring),getResources().getString(R.string.errorstring));
						}
					}
					catch (Exception ex) {
						Globals.LogException("PathAway","Error Exporting: ", ex);
						iMessageBoxOK(getResources().getString(R.string.pw55exportstring),getResources().getString(R.string.errorstring)+"\n"+ex.getMessage());
					}
				}
				else {
					// The legacy path copies the database into the first selected folder.
					iCopyDatabase(Globals.gSelectedFoldersList[0]);
				}
			}
			break;

		case 64:
            if (data == null)
                return;

			if (resultCode == RESULT_OK) {
				if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Exactly one of URI or path is passed, and the other is null.
					confirmReplaceDatabase(data.getData(), null);
				} else {
					String path = data.getStringExtra("RESULT_PATH");
					File fw = new File(path);
					String edir = fw.getParent();
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.mainActivity);    // Save selected folder for next time's default value
					SharedPreferences.Editor editor = appPrefs.edit();
					editor.putString("importFolder", edir);
					if (Globals.isCrawfisherPRO())
						editor.putString("companyID", Config.gCompanyID);
					editor.commit();
					confirmReplaceDatabase(null, path);
				}
			}
			break;

        case 65:
            if (resultCode == RESULT_OK && extras != null) {
                String result = extras.getString("result");
                if (result == null)
                    return;
                if (result.equals("purgeDiagnostics")) {
                    PurgeAllDiagnostics();
                    iMessageBoxOK("PathAway", "Diagnostics files deleted");
                }
                else if (result.equals("sendDatabase")) {
                    doUploadDatabase(3);
                }
				else if (result.equals("downloadDatabase")) {
					doDownloadDatabase("db");
				}
				else if (result.equals("restoreFromUSB")) {
					needToRestoreDatabaseFromUSB = true;
					needToRestoreDatabase = false;
					DatabaseMigrator databaseMigrator = new DatabaseMigrator(this);
					databaseMigrator.startMigrateOldDatabase();
				}
				else if (result.equals("downloadMasterDatabase")) {
					doDownloadDatabase("dbmaster");
				}
				else if (result.equals("deleteDatabase")) {
					doDeleteDatabase(0);
				}
				else if (result.equals("importDatabase")) {
					iImportDatabaseDialog();
				}
				else if (result.equals("exportDatabase")) {
					iExportDatabaseDialog();
				}
				else if (result.equals("deleteBackups")) {
					doDeleteHistoricalBackups();
				}
				else if (result.equals("deleteDisabledDatabases")) {
					confirmDeleteAllDisabledDatabases();
				}
                else if (result.equals("deleteXX")) {
                    confirmDeleteAllXXTraps(true);
				}
                else if (result.equals("archivetraptracks")) {
                    iArchiveTracks(3);
                }
				else if (result.equals("archivealltraptracks")) {
					iArchiveTracks(0);
				}
				else if (result.equals("deletearchivedatabase")) {
					doDeleteDatabase(1);
				}
				else if (result.equals("purgeDatabase")) {
					confirmPurgeDeletedData();
				}
                else if (result.equals("setdatabasefolder")) {
                    showAppSetupDialog(true);
                }
				else if (result.equals("InstallAppUpdateFromDownloadFolder")) {
					iInstallAppUpdateFromDownloadFolder();
				}
				else if (result.equals("InstallAppUpdateFromFlashDrive")) {
					iInstallAppUpdateFromFlashDrive();
				}
				else if (result.equals("CopyAppUpdateToAllFlashDrives")) {
					iCopyAppUpdateToAllFlashDrives();
				}
                else if (result.equals("updateApp")) {
                    updateApp();
                }
                else {
                    interstitialADPoint();
                }

            }
            else {
            	return;
            }
            break;

			case 66:
				if (resultCode != RESULT_OK) {
					Globals.Log("PathAway", "Update failed! Result code: " + resultCode);
					Globals.customToast(getBaseContext(), "Update failed!\nPlease try again, or go to the Play store to update");
				}
				break;

        case 68:
        case 71:
            // The database operation flag and the native lock are released first, for every result
            // including cancel.
            Globals.gDatabaseOperationInProgress = false;
            nativeLib.setDatabaseLock(0);
            if (resultCode == RESULT_OK && (extras != null)) {
                boolean reload = extras.getBoolean("reload",false);
                int migratedData = extras.getInt("migratedData",0);
                Uri uri = extras.getParcelable("uri");
                // Without a URI in the result, the URI from the launching intent is used.
                // documentsUri is set only when some URI exists.
                if (uri == null)
                    uri = getIntent().getParcelableExtra("uri");
                String folderPath;
                if (uri == null) {
                    folderPath = extras.getString("folder");
                    Globals.documentsUri = null;
                }
                else {
                    Globals.documentsUri = uri;
                    folderPath = Globals.convertUriToFolder(this, uri);
                }
                String internalPath = this.getFilesDir().getAbsolutePath();
                Globals.gAppNeedsAllFilesAccess = false;
                if (folderPath.equals(internalPath)) {
                    folderPath = this.getFilesDir().getAbsolutePath();
                }
                String masterDirNBS = Globals.getMassDirNBS();
                // Storage is switched only when the chosen folder differs from the current mass
                // directory. A reload follows only if requested.
                if (!folderPath.equals(masterDirNBS)) {
                    Globals.setMassDir(folderPath);
                    nativeLib.setDocumentsFolder(folderPath);
                    if (reload) {
                        nativeLib.reloadAllData(true,true);
                    }
                }
				// Migrated data resets the default storage folders even when the folder itself did
				// not change.
				if (migratedData != 0) {
					nativeLib.setDefaultStorageFolders();
				}
                saveAppSetupState(true);
            }
            // The setup dialog flag is cleared for every result, so the setup dialog can be
            // requested again.
            mShowingAppSetupDialog = false;
            break;

			case 69:
				showingPrivacyDialog = false;
				mHaveShownPrivacy = true;
				showAfterPrivacy();
				break;

			case 74:
				if (resultCode == RESULT_OK) {
					if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						Uri uri = data.getData();
						// A null URI keeps the previously chosen update file name.
						if (uri != null)
							mLastestAppUpdateFileName = uri.toString();
					}
					else {
						mLastestAppUpdateFileName = data.getStringExtra("RESULT_PATH");
					}
					confirmCopyAppUpdateToAllFlashDrives();
				}
				break;

        case 75:
            if (resultCode == RESULT_OK) {
				installAppUpdateFromDownloadFolder();
            }
			// The result code is logged whether or not the install went ahead.
			Globals.Log("PathAway","ACTIVITY_GETAPPINSTALLPERMISSION Result code: "+resultCode);
            break;

		case 76:
			Globals.Log("PathAway","ACTIVITY_GETAPPINSTALLPERMISSION Result code: "+resultCode);
			break;

		default:
			break;

    	} // switch    		
			// Only cases that end with break reach this repaint. Cases that return skip it, and so
			// does any exception thrown inside the switch. The view is also left alone while the
			// activity is stopped or paused.
			if (!gStopped && !gPaused) {
				if (this.mView != null)
					mView.pwInvalidate();
			}
    	} catch(final Exception ex) {
			// Any exception from a case lands here and is logged with the request code. The rest
			// of that case is skipped, and so is the repaint above.
			Globals.LogException("PathAway","onActivityResult ActivitCode:"+requestCode,ex);
    	}
    }
	

    private void iChoosePointMenu(String[] menuItems, int itemCount)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.pw52selectpointstring));
        
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Dismiss before handing the index to nativeLib, so the native side never acts
                // while the menu is still showing.
                dialog.dismiss();
                nativeLib.pointMenuChoose(item);
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
        
    }

    /**
     * The flag is set before posting, so it already reads true when the handler (arg1 3) shows the
     * dialog.
     */
    private void bgShowRegistrationDialog()
    {
    	showingRegistrationDialog = true;
		Message msg = new Message();
		msg.obj = null;
		msg.arg1 = 3;
		handler.sendMessage(msg);
    }
    
    /**
     * With the master operator volume name the name is stored through nativeLib. Otherwise the USB
     * volume is relabelled and the cached volume name is updated to match.
     */
    private void changeOperatorName(String newName)
    {
    	if(Globals.isMasterOperatorName(Config.gUSBCFVolumeName)){
    		nativeLib.setOperatorName(newName);
		}else{
			Globals.gUSBSupport.renameUsbVolumeLabel(newName);
			Config.gUSBCFVolumeName = newName;
		}
    }
    
	private void confirmChangingOperatorName(String usbOperatorName, String operatorName)
    {
    	needToConfirmOperatorNameChange = true;
		String msg = "The operator name on the Flash drive is different from the entered name.";
		msg += "\nEntered name: " + operatorName;
		msg += "\nFlash Drive Name: " + usbOperatorName;
		msg += "\nPlease confirm the Operator name.";
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle ("*** WARNING ***");
		adb.setMessage (msg);
		//create the positive ok dialog button
		adb.setPositiveButton(operatorName, new Dialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int arg) {
				inSubActivity = false;
				needToConfirmOperatorNameChange = false;
				// Keeping the entered name still asks about using the drive's data, as the drive
				// belongs to another operator. Zero dates mean no date or size is shown.
				changeOperatorName(operatorName);
		        dialog.dismiss();							
		        confirmFlashDriveCopyToDevice(usbOperatorName, true, null, 0, 0, 0, 0);
			}
		});
		adb.setNeutralButton(usbOperatorName, new Dialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int arg) {
				inSubActivity = false;
				needToConfirmOperatorNameChange = false;
		        // Adopting the drive's name needs no further confirmation.
		        changeOperatorName(usbOperatorName);
		        dialog.dismiss();							
			}
		});
		adb.setNegativeButton("Cancel", new Dialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int arg) {
				inSubActivity = false;
				needToConfirmOperatorNameChange = false;
		        // Cancel goes back to the registration choice through the handler.
		        bgShowRegistrationDialog();
		        dialog.dismiss();							
			}
		});
		// Not cancelable, so one of the three buttons always runs and clears
		// needToConfirmOperatorNameChange.
		adb.setCancelable(false);
		inSubActivity = true;
		adb.create().show();
				
	}

    
	/**
	 * Both outcomes clear the pending copy confirmation and the loading flag first, so neither
	 * leaves a stale prompt behind.
	 */
	private void confirmMergeOrUseData(String usbOperatorName, boolean useWindowsOnly)
    {
    	needToConfirmFlashDriveCopyToDevice = false;
    	needToMergeDatabaseFromUSB = 0;
		gAllDataLoading = false;
		if(!useWindowsOnly){
				// A restore starts at backup phase 0 and is run from the handler (arg1 10) after
				// 100 ms, not inline from the dialog click.
				needToRestoreDatabaseFromUSB = true;
				gBackupPhase = 0;
				Message msg = new Message();
				msg.arg1 = 10;
				handler.sendMessageDelayed(msg, 100);
		}else{
			// Keeping device data marks every restore path as cancelled and completed, so none of
			// them is retried.
			needToRestoreDatabaseFromUSBCancelled = true;
			needToRestoreDatabaseFromUSBCompleted = true;
			needToRestoreDatabaseCancelled = true;
			needToRestoreDatabaseFromUSB = false;
			needToRestoreDatabase = false;
		}
	}

    /**
     * Decimal units rounded half up, with thresholds at 1000 and 1000000. For example, 1499 gives
     * "1 KB", 1500 gives "2 KB", and 999999 stays in the KB branch as "1000 KB". Negative sizes
     * fall into the bytes branch.
     */
    public String getPrettySizeString(long dataSize) 
    {
    	String sizeStr;
    	if(dataSize < 1000){
    		sizeStr = Long.toString(dataSize);
    		sizeStr += " " + getResources().getText(R.string.pw42bytesstring);
    	}else if(dataSize < 1000000){
    		sizeStr = Long.toString((dataSize + 500) / 1000);
    		sizeStr += " " + getResources().getText(R.string.gpsadvancedkblabel);
    	}else{
    		sizeStr = Long.toString((dataSize + 500000) / 1000000);
    		sizeStr += " " + getResources().getText(R.string.pw58mbstring);
    	}
    	return sizeStr;
    }
	
	/**
	 * With msg null, the text is built here and ends with a confirm line; a caller-supplied msg is
	 * used as given and the dates and sizes are ignored. needOlderWarning false gives the "older
	 * database" text; true gives the operator-name text.
	 */
	private void confirmFlashDriveCopyToDevice(String usbOperatorName, boolean needOlderWarning, String msg, long usbDate, long usbSize, long deviceDate, long deviceSize) 
    {
		needToConfirmFlashDriveCopyToDevice = true;
		String deviceStr;
		String usbStr;
		if (msg == null) {
			deviceStr = "";
			usbStr = "";
			// A zero date drops the bracketed date and size for that side, so callers with no
			// dates pass 0.
			if (usbDate != 0) {
				String sizeStr = getPrettySizeString(usbSize);
				usbStr = "(" + Globals.getPrettyDateTime(usbDate / 1000, false) + " " + sizeStr + ") ";
			}
			if (deviceDate != 0) {
				String sizeStr = getPrettySizeString(deviceSize);
				deviceStr = "(" + Globals.getPrettyDateTime(deviceDate / 1000, false) + " " + sizeStr + ") ";
			}
			if (!needOlderWarning) {
				msg = "The database on the Flash Drive " + usbStr + "is Older than the " +Globals.whachamacallit+" Database on the " +Globals.whachamacallit +"(" + deviceStr + ").";
				msg += "\nUsing the Flash drive data could result in loss of data.";
			}else{
				msg = "The database on the Flash Drive " + usbStr + "is from operator \"" + usbOperatorName + "\".";
				msg += "\nIf this Flash drive is from a different operator, using the Flash drive data could result in loss of data.";
			}
		}
		msg += "\nPlease confirm action.";		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("*** WARNING ***");
		adb.setMessage(msg);
		//create the positive ok dialog button
		adb.setPositiveButton("Use Flash Data", new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg) {
				inSubActivity = false;
				confirmMergeOrUseData(usbOperatorName, false);
				dialog.dismiss();
			}
		});
		adb.setNeutralButton("Use " + Globals.whachamacallit+" Data", new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg) {
				inSubActivity = false;
				confirmMergeOrUseData(usbOperatorName, true);
				dialog.dismiss();
			}
		});
		adb.setNegativeButton("Cancel", new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg) {
				inSubActivity = false;
				gAllDataLoading = false;
				needToConfirmFlashDriveCopyToDevice = false;
				bgShowRegistrationDialog();
				dialog.dismiss();
			}
		});
		adb.setCancelable(false);
		inSubActivity = true;
		adb.create().show();

	}

	private void iChooseMapMenu(String[] menuItems, int itemCount)
    {
		try {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(getResources().getText(R.string.pw42choosemapstring));
	
	        View alertDialogView = LayoutInflater.from(this).inflate(R.layout.popupmenulayout, null);  
	        builder.setView(alertDialogView);
	 
	        ListView listView = (ListView)alertDialogView.findViewById(R.id.list);
	
	        listView.setAdapter(new ArrayAdapter < String > (this,R.layout.popupmenurow, menuItems)); 
	        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // itemCount is used as the initial scroll position; a negative value leaves the list
            // at the top.
            if(itemCount >= 0){
                listView.setSelection(itemCount);
            }
	        
	        // An empty listener still gives a Cancel button, which closes the dialog without a
	        // choice.
	        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            }
	         });
	        
	        final Dialog menu = builder.create();
	        if(menu != null){
		        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		        		// position is the index into menuItems, passed on before the menu closes.
		        		nativeLib.mapMenuChoose(position);
		                menu.dismiss();
		           }
		         });
		       
		        menu.show();
	        }
		}
		catch (Exception e)
        {
		}
    }
	
	private void iNewRouteFromPointDialog()
	{
		try {
			Intent myIntent = new Intent(this, Globals.getClass("NewRouteDialog"));
			inSubActivity = true;
			startActivityForResult(myIntent, 9);
		}	catch (Exception e)
    	  {
    	  } 
	}

	private void iEndCalibration()
	{
		iConfirmSaveCalibrationChanges();
	}

	private void iCalibrateMapDialog()
	{
		try {
			Intent myIntent = new Intent(this, Globals.getClass("CalibrateOptionsDialog"));
			inSubActivity = true;
			startActivityForResult(myIntent, 22);
		}	catch (Exception e)
    	  {
    	  } 
	}

	private void iNewTripDialog(int connectingGPS)
	{
		try {
			Intent myIntent = new Intent(this, Globals.getClass("NewTripDialog"));
			myIntent.putExtra("connectingGPS", connectingGPS);
			inSubActivity = true;
			startActivityForResult(myIntent, 10);
		}	catch (Exception e)
    	  {
    	  } 
	}

	private void iFindLocationDialog()
	{
		try {
			Intent myIntent = new Intent(this, Globals.getClass("FindLocationDialog"));
			inSubActivity = true;
			startActivityForResult(myIntent, 28);
		}	catch (Exception e)
    	  {
    	  } 
	}

	private void iResetTripDialog()
	{
		try {
			Intent myIntent = new Intent(this, Globals.getClass("ResetTripDialog"));
			inSubActivity = true;
			startActivityForResult(myIntent, 11);
		}	catch (Exception e)
    	  {
    	  } 
	}

	private void selectCompanyDialog(boolean offlineMode)
	{
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String companyID = prefs.getString("superAdminCompanyID", Config.gCompanyID);
			Intent myIntent = new Intent(this, Globals.getClass("SelectCompanyDialog"));
			myIntent.putExtra("companyID", companyID);
			myIntent.putExtra("offlineMode", offlineMode);
			inSubActivity = true;
			startActivityForResult(myIntent, 52);
		}	catch (Exception e)
		{
		} 
	}
    
	private void showFullScreenAdDialog(String section)
    {
    	mShowUpgradeAdDialog = false;
		try {
			Intent myIntent = new Intent(this, Globals.getClass("ViewHtmlAd"));
			// LE running with ads is reported to the ad page as the free edition.
			myIntent.putExtra("edition", (Globals.showAds && Globals.mEdition.equals("PathAwayLE")) ? "PathAwayFree" : Globals.mEdition);
			myIntent.putExtra("isMarketApp", Globals.regtype.equals("market"));
			myIntent.putExtra("showAds", Globals.showAds);
            // Only known sections get a title; any other section sends none. The section itself is
            // always passed, even null.
            if(section == null){
                myIntent.putExtra("title", "PathAway");
            }else if(section.equals("TrialExpired")){
    			myIntent.putExtra("title", "Trial Expired. Please Purchase");
            }else if(section.equals("UPGRADE_TO_LE")){
    			myIntent.putExtra("title", "Upgrade");
            }else if(section.equals("UPGRADE_TO_EXP")){
    			myIntent.putExtra("title", "Upgrade");
            }else if(section.equals("UPGRADE_TO_PRO")){
    			myIntent.putExtra("title", "Upgrade");
            }
            myIntent.putExtra("section", section);
			myIntent.putExtra("activity", "news");
			myIntent.putExtra("url", "file:///android_asset/html/news.html");
			inSubActivity = true;
			startActivityForResult(myIntent, 35);
		}	catch (Exception e1)
    	{
    		// If the ad page cannot open, treat the privacy notice as shown and carry on with a
    		// pending GPS connect.
    		Globals.LogException("PathAway", "Failed Loading ViewHTMLAd", e1);
    		showingFullScreenAdDialog = false;
    		mHaveShownPrivacy = true;
    		if(mConnectGPSAfterShowPrivacy){
    			iUseGPS(1);
    		}
    	} 
    }
    
	private void showUpgradeNoticeDialog()
    {
		try {
			Intent myIntent = new Intent(this, Globals.getClass("ViewHtmlAd"));
			myIntent.putExtra("edition", (Globals.showAds && Globals.mEdition.equals("PathAwayLE")) ? "PathAwayFree" : Globals.mEdition);
			myIntent.putExtra("isMarketApp", Globals.regtype.equals("market"));
			myIntent.putExtra("title", "PathAway Upgrade Notice");
			myIntent.putExtra("activity", "upgradenotice");
			myIntent.putExtra("url", "file:///android_asset/html/updatenotice.html");
			inSubActivity = true;
			startActivityForResult(myIntent, 69);
		}	catch (Exception e1)
    	{
    	} 
    }
    
    private void showPrivacyPolicyDialog()
    {
		try {
			Intent myIntent = new Intent(this, Globals.getClass("ViewHtmlAd"));
			myIntent.putExtra("edition", (Globals.showAds && Globals.mEdition.equals("PathAwayLE")) ? "PathAwayFree" : Globals.mEdition);
			myIntent.putExtra("isMarketApp", Globals.regtype.equals("market"));
			myIntent.putExtra("title", "PathAway Privacy Policy");
			myIntent.putExtra("activity", "privacy");
			myIntent.putExtra("url", "file:///android_asset/html/privacy.html");
			inSubActivity = true;
			startActivityForResult(myIntent, 50);
		}	catch (Exception e1)
    	{
    	} 
    }
    
    private void showTrialDialog()
    {
		try {
			Intent myIntent = new Intent(this, Globals.getClass("TrialDialog"));
			myIntent.putExtra("isMarketApp", Globals.regtype.equals("market"));
			myIntent.putExtra("showAds", Globals.showAds);
			inSubActivity = true;
			startActivityForResult(myIntent, 18);
		}	catch (Exception e1)
    	{
    	} 
    }
    
    private void showPurchaseDialog(int isUpdate, int subEdition)
    {
    	// Market builds buy through an upgrade request. Updates below edition 35 map subEdition
    	// 35/25/20 to a product; any other subEdition requests nothing.
    	if(Globals.regtype.equals("market")){
	    	showingPurchaseDialog = false;
    		if(isUpdate == 1 && Globals.edition < 35){
    			if(subEdition == 35){
    				if(Globals.DEBUG){
        				processMarketUpgradeRequest("UPGRADE_TO_PRO");
    				}else{
        				processMarketUpgradeRequest("PRO_SUBSCRIPTION");
    				}
    			}else if(subEdition == 25){
    				processMarketUpgradeRequest("PRO_SUBSCRIPTION");
    			}else if(subEdition == 20){
    				processMarketUpgradeRequest("LE_SUBSCRIPTION");
    			}
    		}else{
    			processMarketUpgradeRequest("LE_SUBSCRIPTION");
    		}
    	}else{
	    	String upgradeURL;
			if(isUpdate == 1 && Globals.edition < 35){
				if(nativeLib.isRegistered()){
			    	String key = nativeLib.getCurrentRegKey();
			    	upgradeURL = Globals.getUpgradeURL(this, key, subEdition);
				}else{
			    	upgradeURL = Globals.getUpgradeURL(this, null, subEdition);
				}
			}else{
				upgradeURL = Globals.getPurchaseURL(this);
			}
	        // Login details are appended only when mLoginState is 0.
	        if(Globals.mLoginState == 0){
	        	upgradeURL += "&username=" + Globals.mLoginUserName + "&sha1=" + Globals.mLoginSha1;
	        }
    		upgradeURL += "&param1=" + nativeLib.getDaysUsed();
    		try {
    			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL));
    			inSubActivity = true;
    			startActivityForResult(myIntent, 17);
    		} catch (Exception e) {
    			inSubActivity = false;
    		} 
        	// The browser is launched without waiting, so the expiry check runs right away and not
        	// after the purchase.
        	showingPurchaseDialog = false;
        	if(nativeLib.isExpired()){
        		actionExpired();
        	}
    	}
    }

    /**
     * section must not be null. Returns false for unhandled sections so the caller can handle
     * them.
     */
    private boolean showUpgradeDialog(String section)
    {
        if(section.equals("UPGRADE_TO_PRO") || section.equals("UPGRADE_TO_EXP")){
        	showFullScreenAdDialog(section);
        	return true;
        }else if(section.equals("UPGRADE_TO_LE")){
            if(Globals.isCrawfisherLE()){
            	purchaseSubscriptionDialog(0);
            }else{
            	purchaseSubscriptionDialog(20);
            }
        	return true;
        }
    	return false;
    }
    
	private void showRegistrationKeyDialog()
    {
		// Guard so a second key dialog is not started while another sub-activity or dialog is
		// open.
		if(inSubActivity) return;
		Intent myIntent = new Intent(this, Globals.getClass("RegisterDialog"));
		inSubActivity = true;
		startActivityForResult(myIntent, 15);
    }

	private void showAccountDialog()
    {
    	if(Globals.isCrawfisherLE()){
    		showPathAwayLoginDialog(this, "login", "PW", Globals.mLoginReasonID, Globals.mLoginReason, Globals.mLoginReasonDetail);
    	}else{
    		showPathAwayLoginDialog(this, "login", "PW", Globals.mLoginReasonID, Globals.mLoginReason, Globals.mLoginReasonDetail);
    	}
    }

	private void showRegistrationDialog()
    {
        // PRO and market builds skip the choice dialog and go straight to key entry.
        if (Globals.isCrawfisherPRO()){
        	showRegistrationKeyDialog();
        	return;
        }
    	if(Globals.regtype.equals("market")){
        	showRegistrationKeyDialog();
    		return;
    	}

    	PathAwayApp gApp = ((PathAwayApp)getApplicationContext());
    	final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.registration_type_dialog);
        dialog.setTitle(getResources().getText(R.string.aboutregisterbutton));
        Button myButton = (Button) dialog.findViewById(R.id.pwaccount);
        myButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				// Not logged in (state 0): clear the dialog flags and the login check, then start
				// the login flow. Otherwise show the account dialog.
				if(Globals.mLoginState == 0){
					showingRegistrationDialog = false;
					inSubActivity = false;
					mLoginChecked = 0;
					startPathAwayLoginSha1(getBaseContext());
				}else{
					showAccountDialog();
				}
        		dialog.dismiss();
        	}
        });
        myButton = (Button) dialog.findViewById(R.id.pwregkey);
        myButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		inSubActivity = false;
        		showRegistrationKeyDialog();
        		dialog.dismiss();
        	}
        });
        myButton = (Button) dialog.findViewById(R.id.cancel);
        myButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		inSubActivity = false;
    			showingRegistrationDialog = false;
    			// Cancelling on an expired copy still triggers the expiry action.
    			if(nativeLib.isExpired()){
    				actionExpired();
    			}
        		dialog.dismiss();
        	}
        });
        inSubActivity = true;
        dialog.show();
    }

	private void iWebMapsSettings()
    {
		Intent myIntent = new Intent(this, Globals.getClass("WebMapsSettingsPro"));
		inSubActivity = true;
		startActivityForResult(myIntent, 7);
    }
    
    private void iSettingsDialog(int prefsID)
    {
		Intent myIntent;
		// prefsID 3 opens the map display settings; every ID is passed on in the bundle.
		if(prefsID==3){
			myIntent = new Intent(this, Globals.getClass("SettingsMapDisplay"));
		}else{
			myIntent = new Intent(this, Globals.getClass("Settings"));
		}
		Bundle bundle = new Bundle();
		bundle.putInt("prefsID", prefsID);	
		myIntent.putExtras(bundle);
		inSubActivity = true;
		startActivityForResult(myIntent, 8);
    }
    
    private void iRemoteSettingsDialog(int prefsID)
    {
		Intent myIntent;
		myIntent = new Intent(this, Globals.getClass("RemoteSettings"));
		inSubActivity = true;
		startActivityForResult(myIntent, 25);
    }
    
    private void iShowRemoteLocationsDialog()
    {
		Intent myIntent = new Intent(getBaseContext(), Globals.getClass("ViewRemotes"));
	    Bundle b = new Bundle();
	    b.putString("remoteType", "received");
	    myIntent.putExtras(b);
	    startActivityForResult(myIntent,26);
    }
    
    private void iSendLocationDialog()
    {
		Intent myIntent = new Intent(getBaseContext(), Globals.getClass("ViewRemotes"));
	    Bundle b = new Bundle();
	    b.putString("remoteType", "sendLocation");
	    myIntent.putExtras(b);
	    startActivityForResult(myIntent,27);
    }
    
    private void iShareLocationsDialog()
    {

		Intent myIntent = new Intent(getBaseContext(), Globals.getClass("ViewRemotes"));
	    Bundle b = new Bundle();
	    b.putString("remoteType", "share");
	    myIntent.putExtras(b);
	    startActivityForResult(myIntent,42);
    }

    private void iDoHelp(int helpID)
    {
    	showInteractiveHelp(helpID);
    }

    private int showPointMedia(String images, String PointName, int selected)
    {
		Bundle b = new Bundle();
		b.putLong("dbID", 0);
		b.putString("PointName", PointName);
		// images is a comma-separated list. One entry, including an empty string, opens the viewer
		// directly; a trailing comma still counts as one entry because split drops trailing empty
		// strings.
		String[] sp = images.split(",");
		if(sp.length == 1){
			// single item: open the video player or photo viewer
			String path = sp[0];
			if(Globals.isVideo(this, Uri.parse(path))){
				b.putString("video", path);
				Intent myIntent = new Intent(this, Globals.getClass("ShowVideoPlayer"));
				myIntent.putExtras(b);
				startActivityForResult(myIntent, 19);
			}else{
				b.putString("photo", path);
				Intent myIntent = new Intent(this, Globals.getClass("ShowPhotoViewer"));
				myIntent.putExtras(b);
				startActivityForResult(myIntent, 19);
			}
			
		}else{
			// show the media browser
			b.putString("images", images);
			Intent myIntent = new Intent(this, Globals.getClass("ShowPointMedia"));
			myIntent.putExtras(b);
			inSubActivity = true;
			startActivityForResult(myIntent, 19);
		}
    	// Always returns 0, whichever viewer is opened.
    	return 0;
    }
    
    
    private int iShowPointMedia(String images, String PointName, int selected)
    {
    	
    	return showPointMedia(images, PointName, selected);
    }
    
    public String iGetRealMediaFile(String file, String typeStr, boolean removeAbsolutePath)
    {
    	// On Android 10 (Q) and later without all-files access, the string is returned unchanged
    	// when removeAbsolutePath is set, instead of being resolved to a file path.
    	if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && removeAbsolutePath){
    		return file;
    	}
		Uri u = Uri.parse(file);
		String realPath = Globals.getRealPathFromURI(getBaseContext(), u);
		return realPath;

    }
    
    public String iGetFileType(String file)
    {
		
		Uri u = Uri.parse(file);
    	return Globals.getFileMimeType(getBaseContext(), u);

    }
   
   /**
    * Opens the import picker with request code 4 on both paths, so the result handling is shared.
    * In the Crawfisher PRO build, a stored companyID that differs from Config.gCompanyID,
    * including a missing one, starts in the documents folder instead of the saved import folder.
    */
   private void showImportFileDialog(int fileType)
   {

      String folder = null;
      final SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(mainActivity);

      if (Globals.isCrawfisherPRO()) {
         String companyID = share.getString("companyID", null);
         if (!Config.gCompanyID.equals(companyID)) {
            folder = iGetDocumentsFolder();
         }
      }

      if (folder == null)
         folder = share.getString("importFolder", iGetDocumentsFolder());

      // without all files access on API 29 and up, go through the system picker.
		if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// use the system file picker.
			Globals.openFileSelectorURI(this, 4, null, true);
			
         // The system picker path ignores both the start folder and fileType.
         return;
      }
      
		// open our internal file dialog
      final Intent intent = new Intent(getBaseContext(), Globals.getClass("FileDialog"));
      intent.putExtra("START_PATH", folder);
      intent.putExtra("SELECTION_MODE", 1);
      intent.putExtra("MULTI_SELECT", true);
      // 0xFFFF for the general import, 1 for map import.
      intent.putExtra("FILE_TYPE", fileType);
      inSubActivity = true;
      startActivityForResult(intent, 4);

   }
   
	private void iShowImportFileDialog()
	{

      // Edition 17 skips file selection and opens the format dialog directly with no URI.
      if (Globals.edition == 17) {
         iShowImportDialog(null);
      }
      else {
         showImportFileDialog(0xFFFF);
      }

   }
   
	private void iShowImportMapDialog()
	{

      showImportFileDialog(1);

   }

 	/**
 	 * The import format dialog (request 58). Edition 17 also sends the trap and area options, each
 	 * defaulting to true. If it fails to launch, gImportingAFile is cleared so the flag does not
 	 * stay set.
 	 */
 	private void iShowImportDialog(Uri uri) 
 	{
		try {
	      final Intent intent = new Intent(getBaseContext(), Globals.getClass("ImportFormatDialog"));
	      final SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(mainActivity);

         // edition 17 also passes the import options.
         if (Globals.edition == 17) {
            boolean importAsTraps = share.getBoolean("importAsTraps", true);
            boolean generateAreas = share.getBoolean("generateAreas", true);
	         intent.putExtra("importAsTraps", importAsTraps);
	         intent.putExtra("generateAreas", generateAreas);
         }
         
			String importFolder = share.getString("importFolder", iGetDocumentsFolder());
			String importFormat = share.getString("importFormat", "gpx");
			String importDest = share.getString("importDest", "file");
			
				
			intent.putExtra("folder", importFolder);
			intent.putExtra("count", 1);
			intent.putExtra("name", "");
			intent.putExtra("dest", importDest);
			intent.putExtra("format", importFormat);
			intent.putExtra("fullName", "");
			if (uri != null) {
				// The URI is only added when one was given.
				intent.putExtra("uri", uri);
			}
			
	      inSubActivity = true;
	      startActivityForResult(intent, 58);
	  } catch (Exception e) {
         Globals.LogException("PathAway", "Failed Import Format Dialog", e);
         gImportingAFile = false;
     }
 	}
 	
 	public void iExportDatabaseDialog()
	{         
	   Globals.doSelectFolder(this, 63, "Choose folder to Export Database to", null, false);
	}
	
	/**
	 * App setup (request 68). The pending-show flag is cleared first. The database operation flag
	 * and native lock are raised before launch: lock 2 when reloading, 1 otherwise. If launch
	 * fails, both are dropped and mShowingAppSetupDialog is cleared so setup can be tried again.
	 */
	void showAppSetupDialog(boolean reload)
	{

      mShowAppSetupDialog = false;

		// Storing in the main shared folder is offered only below API 29.
		boolean canStoreInMainFolder = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
		String massDirNBS = Globals.getMassDirNBS();
		String privateAppFolder = getFilesDir().getAbsolutePath();
      Uri uri = Globals.documentsUri;
         
      try {
         Intent intent = new Intent(this, Globals.getClass("AppSetupDialog"));

			intent.putExtra("privatefolder", privateAppFolder);
         intent.putExtra("uri", uri);
         intent.putExtra("folder", massDirNBS);
         intent.putExtra("canStoreInMainFolder", canStoreInMainFolder);
         intent.putExtra("reload", reload);
         inSubActivity = true;
			
			Globals.gDatabaseOperationInProgress = true;
			nativeLib.setDatabaseLock(reload ? 2 : 1);
         startActivityForResult(intent, 68);
      } catch (Exception e) {
			mShowingAppSetupDialog = false;
         Globals.LogException("PathAway", "Failed App Setup Dialog", e);
			Globals.gDatabaseOperationInProgress = false;
         nativeLib.setDatabaseLock(0);

		}
	}	
	
	/**
	 * Same flow and lock handling as showAppSetupDialog, but for choosing the data folder (request
	 * 71) and with no documents URI.
	 */
	void selectDataFolderDialog(boolean reload)
	{

      mShowAppSetupDialog = false;

		boolean canStoreInMainFolder = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
		String massDirNBS = Globals.getMassDirNBS();
		String privateAppFolder = getFilesDir().getAbsolutePath();
         
      try {
         Intent intent = new Intent(this, Globals.getClass("SelectDataFolderDialog"));

			intent.putExtra("privatefolder", privateAppFolder);
         // The cast picks the Parcelable overload of putExtra, since a bare null would be
         // ambiguous.
         intent.putExtra("uri", (Parcelable) null);
         intent.putExtra("folder", massDirNBS);
         intent.putExtra("canStoreInMainFolder", canStoreInMainFolder);
         intent.putExtra("reload", reload);
         inSubActivity = true;
			
			Globals.gDatabaseOperationInProgress = true;
			nativeLib.setDatabaseLock(reload ? 2 : 1);
         startActivityForResult(intent, 71);
      } catch (Exception e) {
			mShowingAppSetupDialog = false;
         Globals.LogException("PathAway", "Failed App Setup Dialog", e);
			Globals.gDatabaseOperationInProgress = false;
         nativeLib.setDatabaseLock(0);

		}
	}	
	
 	/**
 	 * Database import uses request 64 whether it goes through the system picker or the internal
 	 * selector.
 	 */
 	public void iImportDatabaseDialog()
	{
		// only use the new api for API level 29 and up if we don't have the all files access permission.
		if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Globals.openFileSelectorURI(this, 64, null, true);
		}
		else {
			final SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(mainActivity);
			String importFolder = share.getString("importFolder", iGetDocumentsFolder());
	 		Globals.openFileSelector(this, 64, importFolder, null, false);
   	}
	}
	
	/**
	 * Export format dialog (request 32). Export mode 1 forces the "share" destination and sends
	 * saveDestType false, so the saved destination is left as is. Other modes use the saved
	 * destination and send saveDestType true.
	 */
	private void iShowExportDialog(String fullName, String dbType, long dbID, String pointName, int recordID, int exportMode) // in this case we pass the dbID for the database we want to export.
	{         
	
		final SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(mainActivity);

		// Only the last path part is sent as the name, e.g. "/data/tracks.db" gives "tracks.db".
		File file = new File(fullName);
		String name = file.getName();

		String dest;
		String format;
		String folder;

		boolean saveDestType = false;
		
		boolean zipAllFiles = share.getBoolean("zipAllFiles", false);
		
		boolean share2 = (exportMode == 1); // export mode 1 shares the file and leaves the saved export destination alone.
		if (!share2) {
			dest = share.getString("exportDest", "file");
			format = share.getString("exportFormat", null);
			folder = share.getString("exportFolder", iGetDocumentsFolder());
			saveDestType = true;
		}
		else {
			dest = "share";
			format = share.getString("exportFormat", null);
			folder = share.getString("exportFolder", iGetDocumentsFolder());
		}
		
		final Intent intent = new Intent(getBaseContext(), Globals.getClass("ExportFormatDialog")); 

		intent.putExtra("folder", folder);
		intent.putExtra("name", name);
		intent.putExtra("dest", dest);
		intent.putExtra("dbID", dbID);
		intent.putExtra("zipAllFiles", zipAllFiles);
		intent.putExtra("saveDestType", saveDestType);
		
		// A recordID other than -1 or 0 exports that single point by name. Count is 1 either way.
		if (recordID != -1 && recordID != 0) {
			intent.putExtra("count", 1);
			intent.putExtra("recordID", recordID);
			intent.putExtra("exportPoints", true);
			intent.putExtra("pointName", pointName);
		} else {
			intent.putExtra("count", 1);
		}
		
		// The format is left out when none has been saved.
		if (format != null) {
			intent.putExtra("format", format);
		}
		intent.putExtra("fullName", fullName);
		intent.putExtra("dbType", dbType);
		
		inSubActivity = true;
		startActivityForResult(intent, 32);
		
	}

   /**
    * Launches the camera (request 20) to write a JPEG into the public picture folder. If external
    * storage is not mounted, it shows an alert and returns without launching.
    */
   private void doTakePicturePoint(Bundle icicle) {
       if (!Environment.getExternalStorageState().equals(
               Environment.MEDIA_MOUNTED)) {
      	AlertDialog.Builder builder;
         builder = new AlertDialog.Builder(this);
         builder.setTitle(getResources().getText(R.string.jsdcard_title));
         builder.setMessage(R.string.pw59insertsdcardstring);
         builder.setPositiveButton(R.string.okstring,
               	new DialogInterface.OnClickListener() {
               		public void onClick(DialogInterface dialog, int which) {
                  	dialog.dismiss();
               		}
             	});
         builder.setCancelable(true);
         builder.create().show();
           return;
       }

			String folder = Globals.publicRootFolder + File.separator + Globals.getPictureFolder();

         // A millisecond timestamp keeps names distinct, e.g. "pw-123456789.jpg".
         String filename = "pw-" + System.currentTimeMillis() + ".jpg";
         String path = folder + File.separator + filename;
         Intent imageCaptureIntent = new Intent(
                 MediaStore.ACTION_IMAGE_CAPTURE);
         Uri tempuri = Uri.fromFile(new File(path));
         imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempuri);
         File f = new File(path);
         File pf = f.getParentFile();
         if (!pf.exists()) {
             // A failed mkdirs is only logged. The capture intent is still started.
             if (!pf.mkdirs()) {
                 try {
                     throw new IOException("Path to file could not be created.");
                 } catch (IOException e) {
          			Globals.LogException("PathAway", "Error take picture Point", e);
                 }
               }
         }
         inSubActivity = true;
         startActivityForResult(imageCaptureIntent,
                 20);
   }

	/**
	 * The trap condition dialog. Result code 2 switches to the catch count dialog and carries the
	 * entered condition and quality forward. Any other code saves, and that code is passed to
	 * native only when the catch count was also changed.
	 */
	void iEditPointTrapConditionDialog(final String name, final String trapCondition, final int trapQuality, final boolean qualityChanged, 
												final int startCatchCount, final int newCatchCount, final boolean catchCountChanged)
	{
		if (inSubDialog())
			return;

		// shows the trap condition dialog; result code 2 switches to the catch count dialog.
		Bundle bundle = new Bundle();
		bundle.putInt("trapQuality", trapQuality);
		bundle.putString("trapCondition", trapCondition);
		bundle.putString("name", name);
		if (nativeLib.getHasTrapQualityRating())
			bundle.putBoolean("hasQuality", true);
		bundle.putInt("startCatchCount", startCatchCount);
		bundle.putBoolean("catchCountChanged", catchCountChanged);
		bundle.putInt("newCatchCount", newCatchCount);
      final SelectTrapCondition dialog = new SelectTrapCondition(PathAwayPro.this, bundle);
		Globals.setRightJustifiedDialogWidth(dialog);
      dialog.show();
      inSubDialog = true;
   	dialog.setOnDismissListener(
      	new DialogInterface.OnDismissListener()
      	{
         	public void onDismiss(DialogInterface dialog)
         	{
         		inSubDialog = false;
         	}
      	});
      dialog.setDialogResult(
      	new OnDialogResult() {
				public void finish(Bundle bundle3)
				{ 
					// Cleared before dismissing and before a follow-on dialog may open from here,
					// so the next dialog starts with the flag down.
					inSubDialog = false;
					dialog.dismiss();
					
					int resultCode = bundle3.getInt("resultCode");
					String outTrapCond = bundle3.getString("trapCondition");
					int outTrapQuality = bundle3.getInt("trapQuality");

					if (resultCode == 2) {
						// Passes true as trapConditionChanged so the catch count dialog knows to
						// save the condition along with the count.
						iEditPointCatchCountDialog(name, startCatchCount, newCatchCount, catchCountChanged, outTrapCond, outTrapQuality, true);
					}
					else {
						if (catchCountChanged) {
							nativeLib.editPointSaveCatchCountAndCondition(resultCode, startCatchCount, outTrapCond, outTrapQuality);
						}
						else {
							nativeLib.editPointSaveTrapCondition(outTrapCond, outTrapQuality);
						}
					}
						
				}	
			}
      );		
		
	}

	/**
	 * The catch count dialog, reusing EditIntegerDialog. Result code 2 returns to the condition
	 * dialog with the entered number as its starting count. The two dialogs can alternate until
	 * another code ends the loop.
	 */
	void iEditPointCatchCountDialog(final String name, final int catchCount, final int newCatchCount, boolean catchCountChanged, 
												final String trapCondition, final int trapQuality, final boolean trapConditionChanged)
	{
		if (inSubDialog())
			return;

		// edit the catch count for this point with the generic EditIntegerDialog,
		// passing in the title and prompt.
		Bundle bundle = new Bundle();
		bundle.putInt("number", catchCount);
		bundle.putString("title", "Enter the Number Caught this trip");
		bundle.putString("prompt", "# Caught");
		bundle.putString("name", name);
		bundle.putBoolean("catchCountChanged", catchCountChanged);
		bundle.putInt("newCatchCount", newCatchCount);
		
		// A condition is only added when non-null, and its changed flag travels with it.
		if (trapCondition != null) {
			bundle.putString("trapCondition", trapCondition);
			bundle.putBoolean("trapConditionChanged", trapConditionChanged);
		}
		bundle.putInt("trapQuality", trapQuality);
		
		Globals.getClass("EditIntegerDialog");
		final EditIntegerDialog dialog = new EditIntegerDialog(this, bundle);
		
		Globals.setRightJustifiedDialogWidth(dialog);
      dialog.show();
      inSubDialog = true;
      	dialog.setOnDismissListener(
         	new DialogInterface.OnDismissListener()
         	{
            	public void onDismiss(DialogInterface dialog)
            	{
            		inSubDialog = false;
            	}
         	});
         dialog.setDialogResult(
         	new OnDialogResult() {
					public void finish(Bundle bundle2)
					{ 
						inSubDialog = false;
						dialog.dismiss();
						int outNumber = bundle2.getInt("number");
						int resultCode = bundle2.getInt("resultCode");

						// The entered number becomes startCatchCount, and catchCountChanged is
						// forced true so the condition dialog saves both values.
						if (resultCode == 2) {
							iEditPointTrapConditionDialog(name, trapCondition, trapQuality, trapConditionChanged, outNumber, newCatchCount, true);
						}
						else if (trapConditionChanged) {
							nativeLib.editPointSaveCatchCountAndCondition(resultCode, outNumber, trapCondition, trapQuality);
						}
						else {
							nativeLib.editPointSaveCatchCount(resultCode, outNumber);
						}
					}	
				}
         );	
		
	}

	/**
	 * Edits the number of traps for the point being edited. Any result saves the returned number,
	 * because resultCode is not read here.
	 */
	void iEditPointNumberOfTrapsDialog(final String name, final int numberOfTraps)
	{
		if (inSubDialog())
			return;

		Bundle bundle = new Bundle();
		bundle.putInt("number", numberOfTraps);
		bundle.putString("title", "Enter the Number Traps for this point");
		bundle.putString("prompt", "# Traps");
		bundle.putString("pointDisplayName", nativeLib.editPointGetDisplayName());
		bundle.putString("name", name);
		
		final EditIntegerDialog dialog = new EditIntegerDialog(this, bundle);
		
		Globals.setRightJustifiedDialogWidth(dialog);
      dialog.show();
      inSubDialog = true;
      	dialog.setOnDismissListener(
         	new DialogInterface.OnDismissListener()
         	{
            	public void onDismiss(DialogInterface dialog)
            	{
            		inSubDialog = false;
            	}
         	});
         dialog.setDialogResult(
         	new OnDialogResult() {
					public void finish(Bundle bundle2)
					{ 
						inSubDialog = false;
						dialog.dismiss();
						int outNumber = bundle2.getInt("number");

						nativeLib.editPointSaveNumberOfTraps(outNumber);
					}	
				}
         );	
		
	}

	/**
	 * The move dialog. It snapshots the native edit point's current name, DB ID, coordinates, icon
	 * and modified date so the dialog can show old against new. The grid string stays "" unless
	 * coordinate format 0 is a grid format.
	 */
	private void iMovePointDialog(long recordID, String coordName, String datumStr, String gridStr, String northingStr, 
			String eastingStr, int pointType)
	{
		if (inSubDialog())
			return;
		
		String pointName;
		
		String oldGridStr;
		String oldNorthingStr;
		String oldEastingStr;
		String iconStr;
		long oldModifiedDate;
		long oldPointDBID;
		String pointDisplayName;
		
		boolean isGrid;

		pointName = nativeLib.editPointGetName();
		oldPointDBID = nativeLib.editPointGetDBID();
		pointDisplayName = nativeLib.editPointGetDisplayName();
		oldEastingStr = nativeLib.editPointGetEastingStr();
		oldNorthingStr = nativeLib.editPointGetNorthingStr();
		iconStr = nativeLib.editPointGetIconStr();
		oldModifiedDate = nativeLib.editPointGetModifiedDate();

		
		oldGridStr = "";
		isGrid = false;
		if (nativeLib.isGridFormat(0)) {
			isGrid = true;
			oldGridStr = nativeLib.editPointGetGridStr();
		}
		
		try {

			Bundle modifyPointBundle = new Bundle();
			modifyPointBundle.putLong("recordID", recordID);
			modifyPointBundle.putString("accountName", "");
			modifyPointBundle.putString("action", "move");
			modifyPointBundle.putInt("pointType", pointType);
			modifyPointBundle.putLong("dbID", oldPointDBID);
			modifyPointBundle.putString("datumName", datumStr);
			modifyPointBundle.putString("oldGridStr", oldGridStr);
			modifyPointBundle.putString("oldNorthingStr", oldNorthingStr);
			modifyPointBundle.putString("oldEastingStr", oldEastingStr);
			modifyPointBundle.putLong("oldModifiedDate", oldModifiedDate);
			modifyPointBundle.putString("gridStr", gridStr);
			modifyPointBundle.putString("northingStr", northingStr);
			modifyPointBundle.putString("eastingStr", eastingStr);
			modifyPointBundle.putString("CoordName", coordName);
			modifyPointBundle.putBoolean("isGrid", isGrid);
			modifyPointBundle.putString("PointName", pointName);
			modifyPointBundle.putString("iconStr", iconStr);
			modifyPointBundle.putString("PointDisplayName", pointDisplayName);

			// Boxed Boolean: the if below unboxes it. The revert coordinates are only sent when
			// native reports some, and the revert grid only for grid formats.
			Boolean hasRevert = nativeLib.hasRevertCoords();
			if (hasRevert) {
				String revertEastingStr = nativeLib.editPointGetRevertEastingStr();
				modifyPointBundle.putString("revertNorthingStr", nativeLib.editPointGetRevertNorthingStr());
				modifyPointBundle.putString("revertEastingStr", revertEastingStr);
				if (isGrid) {
					modifyPointBundle.putString("revertGridStr", nativeLib.editPointGetRevertGridStr());
				}
			}

			modifyPointBundle.putBoolean("hasRevert", hasRevert);

			Context context = getApplicationContext();

			final MoveCoordsDialog dialog = new MoveCoordsDialog(PathAwayPro.this, context, modifyPointBundle);

			Globals.setRightJustifiedDialogWidth(dialog);
	      dialog.show();
			inSubDialog = true;
	      	dialog.setOnDismissListener(
	         	new DialogInterface.OnDismissListener()
	         	{
	            	public void onDismiss(DialogInterface dialog)
	            	{
	            		inSubDialog = false;
	            	}
	         	});
	         dialog.setDialogResult(
	         	new OnDialogResult() {
					public void finish(Bundle bundle)
					{ 
						inSubDialog = false;
						dialog.dismiss();
						int resultCode = bundle.getInt("resultCode");
						String outGridStr = bundle.getString("gridStr");
						String outNorthingStr = bundle.getString("northingStr");
						String outEastingStr = bundle.getString("eastingStr");

						// Codes 1 and 4 apply the typed coordinates. Native parses them first,
						// then history is saved, then the strings and storage location are set,
						// and only then is the point moved. History is skipped only when the
						// dialog explicitly reports coordsChanged false. Code 4 passes true to
						// savePointHistory.
						if (resultCode == 1 || resultCode == 4) {
							nativeLib.getPointInfoFromFormattedCoords(0, outNorthingStr, outEastingStr, outGridStr);
							boolean coordsChanged = bundle.getBoolean("coordsChanged", true);
							if (coordsChanged)
								nativeLib.savePointHistory(resultCode == 4);
							nativeLib.editPointSetNorthingStr(outNorthingStr);
							nativeLib.editPointSetEastingStr(outEastingStr);
							nativeLib.editPointSetGridStr(outGridStr);
							nativeLib.editPointSetStorageLocation(0);
							nativeLib.movePointToNewCoords();
						}
						else if (resultCode == 2) { // edit the point's current coordinates.
							outEastingStr = nativeLib.editPointGetEastingStr();
							outNorthingStr = nativeLib.editPointGetNorthingStr();
							outGridStr = nativeLib.editPointGetGridStr();
							// The edit form is seeded from native's current coordinates, not from
							// what the move dialog returned.
							iMoveEditPointDialog(recordID, coordName, datumStr, outGridStr, outNorthingStr, outEastingStr, pointType);
						}
						else if (resultCode == 3) {
							nativeLib.editPointStartMovePointMode();
						}
					}
				}
			);

		}
		catch (Exception e) {
			Globals.LogException("PathAway", "Error Move Point", e);
		}

	}

	/**
	 * editScope 0 opens nothing. Scope 1 is also forwarded as EditScope. The EditPoint activity is
	 * started with request 2.
	 */
	void iEditPointNotesDialog(String pointName, long dbID, String notes, String iconStr, int editScope)
	{
		Bundle bundle = new Bundle();
		
		String pointDisplayName = nativeLib.editPointGetDisplayName();
		
		
		if (editScope == 1) {
			bundle.putInt("EditScope", editScope);
		}
		if (editScope != 0) {
			Intent intent = new Intent();
			bundle.putBoolean("isNew", false);
			bundle.putInt("pointType", 0);
			bundle.putString("PointName",pointName);
			bundle.putLong("dbID", dbID);
			bundle.putString("notes", notes);
			bundle.putString("iconStr", iconStr);
			bundle.putString("pointDisplayName", pointDisplayName);
			intent.setClass(this, Globals.getClass("EditPoint"));
			intent.putExtras(bundle);
			inSubActivity = true;
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * Opens the full coordinate editor for a move (request 46). Unlike the move dialog it sends
	 * "gridStr", and inSubActivity is reset if the launch fails.
	 */
	private void iMoveEditPointDialog(long recordID, String coordName, String datumName, String gridStr, 
			String northingStr, String eastingStr, int pointType)
	{
		String oldGridStr;
		String oldNorthingStr;
		String oldEastingStr;
		String iconStr;
		String pointName;
		String pointDisplayName;
		long oldModifiedDate;
		
		boolean isGrid;
		
		pointName = nativeLib.editPointGetName();
		pointDisplayName = nativeLib.editPointGetDisplayName();
		nativeLib.editPointGetDBID();
		oldEastingStr = nativeLib.editPointGetEastingStr();
		oldNorthingStr = nativeLib.editPointGetNorthingStr();
		iconStr = nativeLib.editPointGetIconStr();
		oldModifiedDate = nativeLib.editPointGetModifiedDate();
		
		oldGridStr = "";
		isGrid = false;
		if (nativeLib.isGridFormat(0)) {
			isGrid = true;
			oldGridStr = nativeLib.editPointGetGridStr();
		}

		try {

			Bundle modifyPointBundle = new Bundle();
			modifyPointBundle.putString("accountName", "");
			modifyPointBundle.putString("action", "move");
			modifyPointBundle.putLong("recordID", recordID);
			modifyPointBundle.putInt("pointType", pointType);
			modifyPointBundle.putString("datumName", datumName);
			modifyPointBundle.putString("oldGridStr", oldGridStr);
			modifyPointBundle.putString("oldNorthingStr", oldNorthingStr);
			modifyPointBundle.putString("oldEastingStr", oldEastingStr);
			modifyPointBundle.putLong("oldModifiedDate", oldModifiedDate);
			modifyPointBundle.putString("gridStr", gridStr);
			modifyPointBundle.putString("northingStr", northingStr);
			modifyPointBundle.putString("eastingStr", eastingStr);
			modifyPointBundle.putString("CoordName", coordName);
			modifyPointBundle.putBoolean("isGrid", isGrid);
			modifyPointBundle.putString("PointName", pointName);
			modifyPointBundle.putString("iconStr", iconStr);
			modifyPointBundle.putString("PointDisplayName", pointDisplayName);

			Class<?> clss = Globals.getClass("EditCoords");
			Intent intent = new Intent(this, clss);
			intent.putExtras(modifyPointBundle);
			inSubActivity = true;
			startActivityForResult(intent, 46 );
			
		}
		
		catch (Exception e) { 
			inSubActivity = false;
			Globals.LogException("PathAway", "Error Move Edit Point", e);
		}
		
	}
	
	/**
	 * Opens the coordinate editor in divert mode (request 49) with no point name and isGrid always
	 * false.
	 */
	private void iGetDivertRouteDialog(String coordName, String datumName, String gridStr,
								String northingStr, String eastingStr, int pointType)
	{
		if (nativeLib.isGridFormat(0)) {
			nativeLib.editPointGetGridStr();
		}

		try {

			Bundle modifyPointBundle = new Bundle();
			modifyPointBundle.putString("accountName", "");
			modifyPointBundle.putString("action", "divert");
			modifyPointBundle.putInt("pointType", pointType);
			modifyPointBundle.putString("datumName", datumName);
			modifyPointBundle.putString("northingStr", northingStr);
			modifyPointBundle.putString("eastingStr", eastingStr);
			modifyPointBundle.putString("CoordName", coordName);
			modifyPointBundle.putBoolean("isGrid", false);
			modifyPointBundle.putString("PointName", "");


			Class<?> clss = Globals.getClass("EditCoords");
			Intent intent = new Intent(this, clss);
			intent.putExtras(modifyPointBundle);
			inSubActivity = true;
			startActivityForResult(intent, 49 );
			
		} catch (Exception e) {
			inSubActivity = false;
			Globals.LogException("PathAway", "Error Get Divert Dialog", e);
		}
	}
	
	private void iEditPointDialogParam(long dbID, String pointName, String notes,
			String iconStr, String gridStr, String northingStr,
			String eastingStr, String eleStr, String datumName,
			String images, 
			boolean isGrid, String eleUnits, String coordName,
			int pointType,
			boolean isNew) {

		Bundle bundle = new Bundle();

		bundle.putString("accountName", "");

		bundle.putBoolean("isNew", isNew);
		bundle.putLong("dbID", dbID);
		bundle.putInt("pointType", pointType);

		// Reset the native formatted-location state before reading the display name below, so the
		// name reflects format 0.
		nativeLib.editPointSetFormattedLocation(0);

		bundle.putString("PointName", pointName);
		bundle.putString("notes", notes);
		bundle.putString("iconStr", iconStr);
		bundle.putString("datumName", datumName);
		bundle.putString("gridStr", gridStr);
		bundle.putString("northingStr", northingStr);
		bundle.putString("eastingStr", eastingStr);
		bundle.putString("eleStr", eleStr);
		bundle.putString("images", images);
		bundle.putString("eleUnits", eleUnits);
		bundle.putString("CoordName", coordName);
		bundle.putBoolean("isGrid", isGrid);
		bundle.putInt("EditScope", 0);
		bundle.putString("pointDisplayName", nativeLib.editPointGetDisplayName());

		// PRO editions always open EditCoords. Plain Crawfisher opens it only when creating a new
		// point of type 4. Every other case opens EditPoint. Both paths use request code 2, so the
		// result handler cannot tell them apart by code. Only the EditCoords bundle carries
		// action=edit.
		if(!Globals.isCrawfisherPRO() && !(Globals.isCrawfisher() && isNew && pointType == 4)) {
			// Launch the EditPoint dialog
			Intent i = new Intent(this, Globals.getClass("EditPoint"));
    
			i.putExtras(bundle);		
	
			inSubActivity = true;
			startActivityForResult(i, 2);
		} else {
			bundle.putString("action", "edit");
			// Launch the EditCoords dialog
			Intent i = new Intent(this, Globals.getClass("EditCoords"));

			i.putExtras(bundle);

			inSubActivity = true;
			startActivityForResult(i, 2);
		}    
		
	}
	public boolean inSubDialog() {
		return inSubDialog;
	}
	public int iGotoRoutePointInfo(String routeDBName, long routeDBID,
			String pointDBName, long pointDBID, int currentRoutePointIndex,
			int nextRoutePointIndex, int currentRoutePointNumber,
			int nextRoutePointNumber, int countRoutePoints) {
		// Only one GotoPointHtml dialog at a time. The caller gets -1 when one is already open and
		// 0 once a new one is shown.
		if (inSubDialog()) return -1;

		Bundle bundle = new Bundle();

		bundle.putString("routeDBName", routeDBName);
		bundle.putLong("routeDBID", routeDBID);
		bundle.putString("pointDBName", pointDBName);
		bundle.putLong("pointDBID", pointDBID);
		bundle.putInt("currentRoutePointIndex", currentRoutePointIndex);
		bundle.putInt("nextRoutePointIndex", nextRoutePointIndex);
		bundle.putInt("currentRoutePointNumber", currentRoutePointNumber);
		bundle.putInt("nextRoutePointNumber", nextRoutePointNumber);
		bundle.putInt("countRoutePoints", countRoutePoints);
		bundle.putString("pointDisplayName", nativeLib.editPointGetDisplayName());
		final GotoPointHtml dialog = new GotoPointHtml(this, getApplicationContext(), bundle);
		Globals.setRightJustifiedDialogWidth(dialog);
		dialog.setCancelable(false);
		dialog.show();
		// The flag is cleared in two places, the dismiss listener and the result callback, so it
		// resets however the dialog closes.
		inSubDialog = true;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				inSubDialog = false;
			}
		});
		dialog.setDialogResult(new OnDialogResult(){
			public void finish(Bundle resultData){

				inSubDialog = false;
				dialog.dismiss();
				// The dialog reports which route point to target next, and native code moves the
				// route target to that index.
				final int nextRoutePointIndex = resultData.getInt("nextRoutePointIndex");
		        Thread runPointEdit = new Thread() {
		    		public void run() {
		    	        nativeLib.gotoRouteTargetIndex(nextRoutePointIndex, 1);
		    		}
		    	};
		    	mainActivity.runOnUiThread(runPointEdit);  	
			}
		});

		return 0;

	}
	private int iShowPointInfo(String dbName, String dbType, long dbID, String pointName,
			int index, int dataType) {
		Intent i = new Intent(getBaseContext(), Globals.getClass("ViewHtml"));

		i.putExtra("index", (long)index);
		if(dbType != null)
			i.putExtra("DBType", dbType);
		if(dbName != null)
			i.putExtra("DBName", dbName);

		i.putExtra("infoType", "point");
		i.putExtra("dbID", dbID);
		i.putExtra("dataType", dataType);
		// Index -1 or 0 gives a read-only view with no edit, discard or sharing extras and no map
		// snapshot. Any other index enables editing.
		if(index != -1 && index != 0) {
			i.putExtra("canEdit", true);
			// In edition 17, discard needs operator mode 3 or higher and point sharing is never
			// offered. Other editions always allow both.
			if(Globals.edition == 17) {					
				if(nativeLib.getOperatorMode() >= 3)
					i.putExtra("canDiscard", true);
			} else {
				i.putExtra("canDiscard", true);
				i.putExtra("sharing", true);				
			}
			if(pointName != null) i.putExtra("pointName", pointName);
			if(!Globals.isCrawfisher())
				Globals.saveMapScreen(dbName, dbType, dbID, 0, pointName, (long)index);			
		}
		inSubActivity = true;
		startActivityForResult(i, 13);
		return 0;
	}
	
	private int iShowDBInfo(String dbName, String dbType, long dbID, long recordID) {
		Intent i = new Intent(getBaseContext(), Globals.getClass("ViewHtml"));	
		// Index -1 tells ViewHtml this is database-level info rather than a single point.
		i.putExtra("index", (long)-1);
		i.putExtra("DBType", dbType);
		i.putExtra("DBName", dbName);
		i.putExtra("dbID", dbID);
		i.putExtra("dataType", 0);
		i.putExtra("infoType", "database");
		i.putExtra("canEdit", true);		
		// dbType must be non-null here. Map snapshots are saved only for non-point database types,
		// and never in Crawfisher builds.
		if(!dbType.startsWith("point") && !Globals.isCrawfisher())
			Globals.saveMapScreen(dbName, dbType, dbID, recordID, null, 0);
		// Database info is always shareable, even in edition 17, where only discard depends on
		// operator mode.
		if(Globals.edition == 17) {					
			if(nativeLib.getOperatorMode() >= 3)
				i.putExtra("canDiscard", true);
			i.putExtra("sharing", true);
		} else {
			i.putExtra("canDiscard", true);
			i.putExtra("sharing", true);				
		}
		inSubActivity = true;
		startActivityForResult(i, 14);
		return 0;
	}
	
	private void iConfirmChangeArea(final long dbID, final long recordID, final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Change Area");
		builder.setMessage("This trap is in a different Area.\nDo you want to work this Area now?");
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						inSubActivity = false;
						dialog.dismiss();
	
						nativeLib.followRouteSelectTarget(dbID, recordID, name);
					}
				});
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						inSubActivity = false;
					}
				});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {		
			@Override
			public void onDismiss(DialogInterface dialog) {
				inSubActivity = false;
			}
		});
		// The dialog is cancelable, so the dismiss listener is what clears inSubActivity when it
		// is closed with Back or an outside touch.
		builder.setCancelable(true);
		inSubActivity = true;
		builder.create().show();
	}
	
	void joinDatabases(final String dbType, final long fromdbID, final int fromFlags, final long fromRecordIndex, 
			final long todbID, final int toFlags, final long toRecordIndex, final int deleteSource) {
		PathAwayApp.createProgressDialog(this, "Join Databases", "Joining...");
		inSubActivity = true;
		PathAwayApp.progressDialog.show();
		nativeLib.setProgressState(0);
		// The order matters here. Native code is told a worker thread is coming before the thread
		// starts. The worker brackets its native call with start/stop, and the UI-thread block
		// re-attaches the main thread before any other native call.
		nativeLib.prepareForJNIBackgroundThread();
		// The flag is raised before start() so it already reads true between launching the thread
		// and the thread's first line. The worker sets it again, and only the UI-thread completion
		// clears it.
		Globals.gInJNIBackgroundThread = true;
		new Thread()
		{
			public void run() {

				Globals.gInJNIBackgroundThread = true;
				nativeLib.startJNIBackgroundThread();
				// err comes back from native code and is handed unchanged to
				// joinDatabasesFinished, where it is interpreted.
				final int err = nativeLib.joinDatabases(dbType, fromdbID, fromFlags, fromRecordIndex, todbID, toFlags, toRecordIndex, deleteSource);
				PathAwayApp.progressDialog.setProgress(100);			
				nativeLib.stopJNIBackgroundThread();
				runOnUiThread(new Runnable() {
					public void run() {
						inSubActivity = false;
						// Re-attach before joinDatabasesFinished, because that callback runs
						// native code on the main thread again.
						nativeLib.attachMainThread();
						Globals.gInJNIBackgroundThread = false;
						closeProgressBar();
						nativeLib.joinDatabasesFinished(dbType, fromdbID, todbID, err);
					}
				});
			}
		}.start();

	}
	
	private void splitDatabase(final String name, final long dbID, final int DBType, final int TrackType, final long SplitRecordAt, final int flags) {
		PathAwayApp.createProgressDialog(this, "Split Databases", "Splitting...");
		inSubActivity = true;
		PathAwayApp.progressDialog.show();
		nativeLib.setProgressState(0);
		nativeLib.prepareForJNIBackgroundThread();
		Globals.gInJNIBackgroundThread = true;
		new Thread()
		{
			public void run() {

				Globals.gInJNIBackgroundThread = true;
				// This is the same background-thread protocol as joinDatabases: start, work, set
				// progress to 100, stop, then finish on the UI thread.
				nativeLib.startJNIBackgroundThread();
				final int err = nativeLib.splitDatabase(name, dbID, DBType, TrackType, SplitRecordAt, flags);
				PathAwayApp.progressDialog.setProgress(100);			
				nativeLib.stopJNIBackgroundThread();
				runOnUiThread(new Runnable() {
					public void run() {
						nativeLib.attachMainThread();
						Globals.gInJNIBackgroundThread = false;
						inSubActivity = false;
						closeProgressBar();
						nativeLib.splitDatabaseFinished(name, dbID, DBType, TrackType, err);
					}
				});
			}
		}.start();
	}
	private void iJoinDatabaseDialog(String dbFromName, long dbFromDBID,
			String dbType, long dbFromRecordNumber, int fromFlags, long dbToDBID,
			long dbToRecordNumber, int toFlags) {
		try {

			Intent i = new Intent(this, JoinDatabaseDialog.class);
            i.putExtra("dbFromName", dbFromName);
            i.putExtra("dbType", dbType);
            i.putExtra("dbFromDBID", dbFromDBID);
            i.putExtra("dbToDBID", dbToDBID);
            i.putExtra("dbFromRecordNumber", dbFromRecordNumber);
            i.putExtra("dbToRecordNumber", dbToRecordNumber);
            i.putExtra("fromFlags", fromFlags);
            i.putExtra("toFlags", toFlags);
            
        	// Request code 59 identifies the join dialog's result.
        	startActivityForResult(i, 59);
		} catch(Exception ex) {
			// A failure to launch the join dialog is logged and swallowed, and nothing else
			// happens.
			Log.e("PathAway", "contectMenu: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	private void iConfirmSplitDatabase(final String name, final long dbID, final int DBType, final int TrackType, final long SplitRecordAt, final int flags) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String typeName;
		typeName = getString(R.string.pointdatabasesstring);
		if(Globals.isCrawfisher()) {
			// UserTrackDBType is labelled route or track according to TrackType, and every other type
			// keeps the point-database label. Both editions choose the same label.
			if(DBType == PathAwayDB.UserTrackDBType) {
				if(TrackType != 0) {
					typeName = getString(R.string.routestring);
				} else {
					typeName = getString(R.string.trackstring);
				}
			}
		}  else  {
			if(DBType == PathAwayDB.UserTrackDBType) {
				if(TrackType != 0) {
					typeName = getString(R.string.routestring);
				} else {
					typeName = getString(R.string.trackstring);
				}
			}
		}
		String message;
		// flags 1 means delete to end, -1 means delete to start, and any other value means a plain
		// split. The split message uses typeName twice.
		if(flags == 1) {
			builder.setTitle(R.string.deletetoendstring);
			message = String.format(getString(R.string.deletetoendmessage), typeName);
		} else if(flags == -1) {
			builder.setTitle(R.string.deletetostartstring);
			message = String.format(getString(R.string.deletetostartmessage), typeName);
		} else {
			builder.setTitle(getString(R.string.splitstring) + " " + typeName);
			message = String.format(getString(R.string.splitdatabasemessage), typeName, typeName);
		}
		
		builder.setMessage(message + ".\n" + getString(R.string.pleaseconfirmstring) + "?");
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The flag is cleared before splitDatabase, which sets it true again while
						// its progress dialog is shown.
						inSubActivity = false;
						dialog.dismiss();
						splitDatabase(name, dbID, DBType, TrackType, SplitRecordAt, flags);
					}
				});
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						inSubActivity = false;
					}
				});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {		
			@Override
			public void onDismiss(DialogInterface dialog) {
				inSubActivity = false;
			}
		});
		builder.setCancelable(true);
		inSubActivity = true;
		builder.create().show();
	}
	private void iConfirmMoveTargetToCurrentRoute(final long dbID, final long recordID, final String name, final int iLat, final int iLong) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Change Area for Trap");
		builder.setMessage("This trap is in a different Area.\nDo you want to move this trap to the current Area?");
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						inSubActivity = false;
						// iLat and iLong are passed through unchanged to native code, which places
						// the trap in the active route.
						nativeLib.moveTargetToActiveRoute(dbID, recordID, name, iLat, iLong);
					}
				});
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						inSubActivity = false;
					}
				});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {		
			@Override
			public void onDismiss(DialogInterface dialog) {
				inSubActivity = false;
			}
		});
		builder.setCancelable(true);
		inSubActivity = true;
		builder.create().show();
	}
	private void showMaintenanceDialog() {
		Intent i = new Intent(this, Globals.getClass("MaintenanceDialog"));   
		startActivityForResult(i, 65);
	}
	private void showSupportDialog() {
		Intent i = new Intent(this, Globals.getClass("SupportDialog"));   
		startActivityForResult(i, 62);
	}
	private void iShowMaintenanceDialog() {
		showMaintenanceDialog();
	}
	private int iGetDBPreview(String dbName, String dbType, long dbID) {
		if(!dbType.startsWith("point") && !Globals.isCrawfisher())
			Globals.saveMapScreen(dbName, dbType, dbID, 0, null, 0);
		return 0;
	}
	private int iShowLogFile(String fileName) {
		Intent i = new Intent(getBaseContext(), Globals.getClass("ViewHtml"));	
		i.putExtra("DBType", "log");
		i.putExtra("DBName", fileName);
		i.putExtra("infoType", "log");
		inSubActivity = true;
		startActivityForResult(i, 51);

		return 0;
	}
	private int iEditDBInfo(long dbID, String name, String displayName, String dbType, String iconStr,
			String notes, long recordID, boolean storeNewPoints, boolean isNew, boolean showOnMap, boolean showDetails, boolean canDiscard, boolean justStopped) {
		Bundle bundle = new Bundle();

		bundle.putBoolean("isNew", false);
		bundle.putInt("ID", -1);	
		bundle.putLong("dbID", dbID);
		bundle.putString("name", name);
		bundle.putString("notes", notes);
		bundle.putString("iconStr", iconStr);
		bundle.putString("displayName", displayName);
		bundle.putString("dbType", dbType);
		bundle.putBoolean("isNew", isNew);
		// The add-points option is offered exactly when details are not being shown.
		bundle.putBoolean("showAddPoints", !showDetails);
		bundle.putBoolean("storeNewPoints", storeNewPoints);
		bundle.putBoolean("showOnMap", showOnMap);
		bundle.putBoolean("showDetails", showDetails);
		bundle.putBoolean("canDiscard", canDiscard);
		bundle.putBoolean("justStopped", justStopped);
		if(!dbType.startsWith("point") && !Globals.isCrawfisher())
			Globals.saveMapScreen(name, dbType, dbID, recordID, null, 0);
		// Launch the EditDBInfo dialog
		Intent i = new Intent(getBaseContext(), Globals.getClass("EditDBInfo"));

		i.putExtras(bundle);

		inSubActivity = true;
		startActivityForResult(i, 40);
		return 0;
	}
	/**
	 * This replaces any pending import list and restarts at its first entry with no file marked in
	 * progress. A redraw is requested only if the view exists.
	 */
	public void importFileList(ArrayList<Uri> inputFileArray) {
		gImportingAFile = false;
		gInputFileCurrentIndex = 0;
		gInputFileArray = inputFileArray;
		if(mView != null) mView.pwInvalidate();
	}
	void reportImportDataFile(String fileName, String fileLabel, final int progressErr) {

		// This may be called from a worker, so all UI work, including closing the progress bar, is
		// posted to the UI thread.
		runOnUiThread(new Thread() {
    		public void run() {
    			closeProgressBar();
    			String msg;
    			// The result codes are 0 for imported, 2 for map already exists and -238 for a
    			// missing license file. Any other value shows the generic import error.
    			if (progressErr == 0) {
    				msg = getResources().getText(R.string.pw58importedsuccessfullystring).toString();
    			} else if (progressErr == 2) {
    				msg = getResources().getText(R.string.pw59mapexistsstring).toString();
    			} else if (progressErr == -238) {
    				msg = "Missing LicenseInfo.csv file";
    			} else {
    				msg = getResources().getText(R.string.pw58errorimportingstring).toString();
    			}
    			iMessageBoxOK(getResources().getText(R.string.pw55importstring).toString(), msg);
    			if(mView != null) mView.pwInvalidate();
    			return;
    		}
    	});

		return;
	}
	private void confirmPurgeDeletedData() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Purge Deleted and Historical Data");
			builder.setMessage(
					"Are you sure you want to remove all of your Deleted and historical data?");
			builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							purgeDeletedData();
						}
					});
			builder.setNegativeButton(R.string.pw4remindermessagenobutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			// Purging is irreversible, so this confirmation cannot be dismissed without choosing
			// Yes or No. The hidden-area confirmation below can be cancelled.
			builder.setCancelable(false);
			builder.show();
		} catch (Exception ex) {
			Globals.LogException("PathAway", "Purge Failed", ex);
		}
	}
	/**
	 * This returns 0 at once, and the deletion finishes on a worker thread. The database stays
	 * locked (1) until either the Cancel button or the completion block sets the lock back to 0.
	 */
	public int deleteAllDisabledDatabases(int dbType, int timeOut) {
		PathAwayApp.createProgressDialog(this, "Deleting Hidden Areas", "Deleting Hidden Areas");
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
       		 getText(R.string.cancel),
       		 new DialogInterface.OnClickListener() {
       			 public void onClick (DialogInterface dialog, int whichButton) {
       				 // Cancel releases the lock and ends the progress display.
       				 PathAwayApp app = (PathAwayApp)getApplicationContext();
       				 Toast.makeText(getBaseContext(), 
               				"Delete Cancelled.", Toast.LENGTH_LONG).show();
       				 Globals.gDatabaseOperationInProgress = false;
       				 nativeLib.setDatabaseLock(0);
       				 PathAwayApp.finishProgress();
       			 }
       		 }
		);
		PathAwayApp.progressDialog.show();
		Globals.gDatabaseOperationInProgress = false;
		nativeLib.setDatabaseLock(1);
		new Thread() {
			public void run() {
				int returnCode = 0;
		 		try {
		 			returnCode = pathAwayDB.deleteAllDisabledDatabases(dbContext(), PathAwayDB.UserTrackDBType, PathAwayDB.SUBDBTYPE_ROUTE, true);
		 		} catch (Exception ex) {
		 			Globals.LogException("PathAway", "Failed Delete Hidden Areas", ex);
		 			// An exception is reported as code -6, so the message below always
		 			// distinguishes a count of deleted areas (0 or more) from a negative error.
		 			returnCode = -6;
		 		}
		 		final int rc = returnCode;
				runOnUiThread(new Runnable() {
		    		public void run() {
		   				PathAwayApp app = (PathAwayApp)getApplicationContext();
		    			closeProgressBar();
		    			PathAwayApp.finishProgress();
		       			Globals.gDatabaseOperationInProgress = false;
		       			nativeLib.setDatabaseLock(0);
		       			// Data is reloaded only after the lock is released, then vectors are
		       			// refreshed and listeners are told the database changed.
		       			nativeLib.reloadAllData(true, true);
		       			refreshVectors();
		       			dbChanged();
		                if(rc >= 0) iMessageBoxOK("PathAway", rc + " " + "Areas deleted.");
		                else iMessageBoxOK("PathAway", "Error occurred deleting Areas." + " " + "Error: " + rc);
	    			}
	    		});
				inSubActivity = false;
			}
		}.start();
		return 0;
	}
	private void confirmDeleteAllDisabledDatabases() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete All Hidden Areas");
			builder.setMessage(
					"Deleting Hidden Areas will also delete the traps associated with them.\n Are you sure you want to delete all of your Hidden Areas?");
			builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// This is the same database type, UserTrackDBType, that iConfirmSplitDatabase
							// labels as a route or track.
							deleteAllDisabledDatabases(PathAwayDB.UserTrackDBType, PathAwayDB.SUBDBTYPE_ROUTE);
						}
					});
			builder.setNegativeButton(R.string.pw4remindermessagenobutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.setCancelable(true);
			builder.show();
		} catch (Exception ex) {
			Globals.LogException("PathAway", "Delete Disabled Databases Failed", ex);
		}
	}

	private void confirmDeleteAllXXTraps(final boolean deleteTrapTracksToo) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete All XX Traps");
			builder.setMessage("Are you sure you want to delete all of your XX traps?");
			builder.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
					deleteAllXXTraps(deleteTrapTracksToo);
				}
			});
			builder.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.setCancelable(true);		//back key dismisses the dialog
			builder.show();
		} catch (Exception e) {
			Globals.LogException("PathAway", "DELETE XX Failed", e);
		}

	}

	
	private void confirmReplaceDatabase(final Uri uri, final String filePath) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Replace Database");
			builder.setMessage("Do you want to replace your current database with this new one. Your current database will be copied to a backup.");
			builder.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					try {
						File sourceFile;
						// A given file path always wins; a content URI is copied to a private
						// folder only under scoped storage with no path. With both null, new File
						// throws and the failure is only logged.
						if (Globals.gAppNeedsAllFilesAccess || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || filePath != null || uri == null) { 		//!Scope storage
							sourceFile = new File(filePath);
						} else {		//Scope Storage and legit URI
							sourceFile = Globals.copyUriToPrivateFolder(getContentResolver(), uri);
						}
						String name = sourceFile.getName();
						// The trailing slash is needed because the directory and file name are
						// passed separately.
						String sourceDirectory = sourceFile.getParent() + "/";
						
						String targetName = PathAwayDB.getDatabaseName();
						String targetDirectory = Globals.getMassDir();
						
						restoreDatabase(sourceDirectory, name, targetDirectory, targetName, true);
					} catch (Exception e) {
						Globals.LogException("PathAway", "Replace Database Failed", e);
					}
				}
			});
			builder.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.setCancelable(true);		//back key dismisses the dialog
			builder.show();
		} catch (Exception e) {
			Globals.LogException("PathAway", "Replace Database Failed", e);
		}
	}

	private void doImport(String tempPath, final boolean isTraps, final boolean generateAreas) {
		// A null path ends the import and clears the flag so another import can start.
		if (tempPath ==  null) {
			gImportingAFile = false;
			return;
		}
		
		String fileExt = Globals.getFileExt((new File(tempPath)).getName());
		// Database files and their numbered backups replace the database instead of being
		// imported; this is a substring test on the list.
		if (".db;.bak;.bak1;.bak2;.bak3;.bak4;.bak5".contains(fileExt)) {
			confirmReplaceDatabase(null, tempPath);
			return;
		}
		
		// A single file goes through the multiple-file path as a one-element list.
		gImportFilesList = new String[1];		//single file
		gImportFilesList[0] = tempPath;
		doImportMultiple(isTraps, generateAreas, false);
	}

	// Runs on the UI thread once the background data load has finished
	private void finishStartupAfterDataLoaded() {
		PathAwayApp application = (PathAwayApp) getApplicationContext();
		InitializeAds();
		InitializeLayout();
		InitializeUI();
		
		int tiledDashHeight = nativeLib.getTiledDashHeight();
		int tiledDashWidth = nativeLib.getTiledDashWidth();
		if (Globals.gDashSpecialOptions == 1) {
			// Only one dimension is clamped, chosen by the dashboard option.
			int restrictedHeight = Globals.restrictTiledDashHeight(tiledDashHeight, Globals.screenWd, Globals.screenHt, 3, 4);
			nativeLib.setTiledDashHeight(restrictedHeight);
		} else {
			int restrictedWidth = Globals.restrictTiledDashWidth(tiledDashWidth, Globals.screenWd, Globals.screenHt, 3, 4);
			nativeLib.setTiledDashWidth(restrictedWidth);
		}
		
		Globals.gToolbarOptions = nativeLib.getToolbarOptions();
		Globals.gToolBarSize = nativeLib.getToolbarSize();
		iResetToolbar(Globals.gToolbarOptions);
		nativeLib.tempRestoreToolbar();
		setDashboardVisibility(false);
		
		// Dashboard sizes were just changed, so every dashboard view must lay out again.
		tiledDashView.requestLayout();
		tiledDashScrollView.requestLayout();
		tiledDashLayout.requestLayout();
		tiledDashSizerView.requestLayout();
		tiledDashLandscapeScrollView.requestLayout();
		tiledDashVerticalView.requestLayout();
		tiledDashVerticalLayout.requestLayout();
		tiledDashVerticalSizerView.requestLayout();
		
		float useCompassSpeedBelow = nativeLib.getPrefsUseCompassSpeedBelow();
		// A negative preference keeps the previous limit. Example: 2 knots gives 2 × 0.5144 =
		// 1.0288 m/s.
		if (useCompassSpeedBelow >= 0.0F) {
			gsMaxSpeedForCompassMPS = (float) (useCompassSpeedBelow * 0.5144);		//knots to m/s
		}
		Globals.setAppLoading(0);
		
		// Native startup steps are skipped and gUIInitialized stays false on a corrupted database;
		// loading state is already cleared above.
		if (pathAwayDB.dbCorrupted) {
			reportCorrupted(this);
			return;
		}
		
		nativeLib.startApplication3();
		nativeLib.startApplication4();
		nativeLib.startApplication42();
		nativeLib.startApplication43();
		nativeLib.startApplication44();
		nativeLib.startApplication45();
		startCheckAccountState();
		operatorModeChanged();
		
		if (Globals.gHasInteractiveHelp && loadHelpVisibleState()) {
			showInteractiveHelp(-1);
		}
		gUIInitialized = true;
	}
	
	void startBackgroundProcesses() {
		if (Globals.isCrawfisherPRO()) {
			// In this edition GPS starts automatically only in operator modes below 3; other
			// editions always start it.
			if (nativeLib.getOperatorMode() < 3) {
				nativeLib.autoStartGPS();
			}
		} else {
			nativeLib.autoStartGPS();
		}
		
		if (Globals.edition == 35) {
			if (Globals.featureSMSTracking) {
				boolean monitorSMSInbox = false;
				
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
				if (sharedPreferences != null) {
					boolean oldMonitorSMSInbox = sharedPreferences.getBoolean("monitorSMSInbox", false);
					monitorSMSInbox = ((nativeLib.getReceiveTrackingUserOptions() & 1) != 0);
					// The stored preference is rewritten only when it disagrees with bit 0 of the
					// native options.
					if (monitorSMSInbox != oldMonitorSMSInbox)  {
						iSetMonitorSMSInbox(monitorSMSInbox);		//resync
					}
				}
				// With no preferences available, monitoring stays off and no SMS check runs.
				if (monitorSMSInbox) {
					checkIncomingSMS();
				}
			}
		}
	}
	
	public void operatorModeChanged() {
		if (!Globals.isCrawfisherPRO()) {
			return;
		}
		int currentMode = nativeLib.getOperatorMode();
		// Returns only when the mode is unchanged and the button was already found, so the lookup
		// repeats until the toolbar holds the button. The button shows only in mode 3.
		if (currentMode == Config.gOperatorMode && operatorModeButtonInitialized) {
			return;
		}
		Config.gOperatorMode = currentMode;
		try {
			Button button =  (Button)findSubViewById(topRightToolbarLayout, gCurrentOperatorModeID);
			if (button != null) {
				button.setVisibility(currentMode == 3 ? View.VISIBLE: View.GONE);
				operatorModeButtonInitialized = true;
			}
		} catch (Exception e) {
		}
	}
	
	
	
	private void splashSetProgress(final String state, final int percent) {
		// The Thread is never started; runOnUiThread runs it on the UI thread.
		Thread myThread = new Thread() {
			@Override
			public void run() {
				TextView textView = (TextView) findViewById(R.id.text);
				if (textView != null) {
					textView.setText("PathAway" + "\n" + state);
				}
			}		
		};
		mainActivity.runOnUiThread(myThread);		//update the prompting message

	}

	
	private void loadAllData() {
		if (Globals.gDatabaseOperationInProgress) {
			return;
		}
		// The load is posted to the handler after 100 ms instead of running here, and it is
		// skipped while a database operation runs.
		if (!gAllDataLoaded && !gAllDataLoading) {		//already done or in progress
			Message message = new Message();
			message.obj = null;
			message.arg1 = 36;
			handler.sendMessageDelayed(message, 100);
		}
	}
	
	private void startPathAwayDB() {
		PathAwayApp application = (PathAwayApp) getApplicationContext();
		pathAwayDB = application.getPathAwayDB();
		
		// The database is shared through the application object and created only when none is
		// stored there.
		if (pathAwayDB == null) {
			pathAwayDB = new PathAwayDB(dbContext());
		}
		if (pathAwayDB != null) {
			application.setPathAwayDB(pathAwayDB);
			
			getCurrentDeviceDatabaseMergeDate();
			
			//check if we need to upgrade database
			needToUpgradeDatabase = pathAwayDB.dbNeedsUpgrade(dbContext());
			// Positive means an upgrade is pending. Negative means the database is newer than the
			// app: the app is blocked and the count is reset to 0 so it is not taken for a pending
			// upgrade.
			if (needToUpgradeDatabase > 0) {
				Globals.Log("PathAway", "Database needs Upgrade");
			} else if  (needToUpgradeDatabase < 0) {
				Globals.Log("PathAway", "Database is Newer. App Needs Update");
				canRunApp = false;
				// Clearing the count keeps the pending-operation check from treating this as an
				// upgrade.
				needToUpgradeDatabase = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Database is newer");
				builder.setMessage("Database is newer than what the current App version is expecting. Please update the App to the latest version.");
				builder.setPositiveButton("Upgrade App", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						gAllDataLoading = false;
						showMaintenanceDialog();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// State is saved before exit because System.exit ends the process without
						// further callbacks.
						saveLastShutdownState();
						System.exit(0);
					}
				});
				builder.setCancelable(true);		//back key dismisses the dialog
				inSubActivity = true;
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				int dbResult = pathAwayDB.initDBTables(dbContext());
				if (dbResult < 0) {
					canRunApp = false;
					Globals.Log("PathAway", "Database failed to open Error: " + pathAwayDB.dbState);
					showFatalMessage(getResources().getText(R.string.pw59dbcouldnotbeloadedstring) + ". " + getResources().getText(R.string.errorstring) + ": " + pathAwayDB.dbState, -1, false);
					// Loading is marked finished so later load requests are not blocked.
					gAllDataLoading = false;
				}
			}
		}
	}

	private void saveSwitchedOverMasterBackup() {
		// Skipped when master backups use a different name. The preference keeps the switch across
		// restarts; the global flag keeps it for this run.
		if (Globals.gDifferentBackupNameForMaster) {
			return;
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("switchedmasterbackup", true);
			editor.commit();
		}
		Globals.gSwitchedOverMasterBackup = true;		//prevents doing this again
	}
	
	// Loads the data on a background thread, then finishes startup on the UI thread
	private void bgLoadAllData(final boolean bgShowProgressBar) {
		// Returns without marking loading, so a later call can still start it.
		if (Globals.gDatabaseOperationInProgress) {
			return;
		}
		gAllDataLoading = true;
		
		PathAwayApp application = (PathAwayApp) getApplicationContext();
		int currentMode = 0;
		if (Globals.isCrawfisherPRO()) {
			currentMode = nativeLib.getOperatorMode();

			int maxOperatorMode = nativeLib.getMaxOperatorMode();
			if (maxOperatorMode <= 1) {
				Globals.showDisabled = false;
			} 
		}
		
		needToMigrateDatabase = needToMigrateOldDatabase();
		if (!needToMigrateDatabase) {
			// Labelled block: "break checkFlashDrive" skips the rest of the flash drive checks but
			// still reaches the database start below; a plain return would skip it.
			checkFlashDrive: {
				if (Globals.isCrawfisherPRO()) {
					if (!needToRestoreDatabaseCancelled) {
						needToRestoreDatabase = needToRestoreDatabase();
					}
					
					if (Globals.gUSBSupport != null && !needToRestoreDatabaseFromUSBCancelled && !needToRestoreDatabaseFromUSBCompleted) {
						String databaseName = Globals.getDBNameForOperatorMode(currentMode);
						
						long flashDriveDateStamp = Globals.gUSBSupport.getDatabaseDateStamp(databaseName);
						// No flash copy under the current name in operator mode 3: the name switch
						// is saved and the name looked up again, so the second stamp may come from
						// a different file. The saved flag stops this from repeating.
						if (flashDriveDateStamp <= 0 && !Globals.gDifferentBackupNameForMaster && !Globals.gSwitchedOverMasterBackup && currentMode == 3) {		//we may have previously backed up to master, not current
							saveSwitchedOverMasterBackup();		//prevent ever seeing a difference in name anymore for masters
							databaseName = Globals.getDBNameForOperatorMode(currentMode);		//update
							flashDriveDateStamp = Globals.gUSBSupport.getDatabaseDateStamp(databaseName);
						}
						long flashDriveDBSize = Globals.gUSBSupport.getDatabaseSize(databaseName);
						// A missing or empty flash copy counts as no copy, whatever its date
						// stamp.
						if (flashDriveDBSize <= 0) {
							flashDriveDateStamp = 0;
						}

						long deviceDBSize = 0;
						long deviceDBDateStamp = 0;
						
						// If the device file is missing or unreadable, its stamp and size stay 0,
						// which disables the merge date comparison below.
						try {
							String databaseFullPath = PathAwayDB.getDatabaseFullName();
							File f = new File(databaseFullPath);
							if (f.exists()) {
								deviceDBDateStamp = f.lastModified();
								deviceDBSize = f.length();
							}
						} catch (Exception e) {
							deviceDBSize = 0;
						}
						
						if (flashDriveDateStamp > 0) {
							long currentDeviceDBMergeDateStamp = getCurrentDeviceDatabaseMergeDate();
							// Merge dates are compared only when both are known and the device
							// database is not empty.
							if (Config.gFlashDriveMergeDateStamp != 0 && currentDeviceDBMergeDateStamp != 0 && deviceDBSize > 0) {

								// When the device copy was merged later than the flash copy, the
								// user is asked, and this method returns without opening the
								// database and with gAllDataLoading still true.
								if (currentDeviceDBMergeDateStamp > Config.gFlashDriveMergeDateStamp) {
									String message = "Flash Drive Merge Date (" + Globals.getPrettyDateTime(Config.gFlashDriveMergeDateStamp, false) + ") is Older than current drive Merge Date (" + Globals.getPrettyDateTime(currentDeviceDBMergeDateStamp, false) + ").It is most likely that there is a problem with the database on the Flash drive. Only use the Flash Drive data if you are certain it is correct.";
									Globals.Log("PathAway", message);
									needToRestoreDatabase = false;
									gFlashDriveIsNewer = false;
									needToRestoreDatabaseFromUSB = false;
									confirmFlashDriveCopyToDevice(Config.gUSBCFVolumeName, false, message, flashDriveDateStamp, flashDriveDBSize, deviceDBDateStamp, deviceDBSize);
									return;
								} else if (Globals.USB_USEDEVICEIFSAMEMERGEDATE) {
									// Only when the option is on: equal merge dates keep the
									// device database and skip the restore logic.
									if (currentDeviceDBMergeDateStamp == Config.gFlashDriveMergeDateStamp) {		//same merge date, use device
										needToRestoreDatabase = false;
										gFlashDriveIsNewer = false;
										needToRestoreDatabaseFromUSB = false;
										break checkFlashDrive;
									}
								}
							
							}
							
							if (flashDriveDateStamp > 0) {		//use flash drive
								// The assignment both stores and tests the restore decision; when
								// true, the device-side restore is dropped so only the flash drive
								// restore is pending.
								if (needToRestoreDatabaseFromUSB = needToRestoreDatabaseFromUSB(flashDriveDateStamp, currentMode)) {
									needToRestoreDatabase = false;
								} else if (Globals.lastShutdown) {
									needToRestoreDatabaseFromUSB = false;
									needToRestoreDatabase = false;
									confirmFlashDriveCopyToDevice(Config.gUSBCFVolumeName, gFlashDriveIsNewer, null, flashDriveDateStamp, flashDriveDBSize, deviceDBDateStamp, deviceDBSize);
									return;
								} else {
									needToRestoreDatabaseFromUSB = false;
									needToRestoreDatabase = false;		
									saveSwitchedOverMasterBackup();		//prevent ever seeing a difference in name anymore for masters
								}
							}
						} else {
							Globals.Log("PathAway", "No Database on Flash Drive. Using Device Database. ");
						}
					} 
				}
			}

			// The database is opened only when no restore or merge is pending, so those operations
			// never run against an open database.
			if (!needToRestoreDatabase && !needToRestoreDatabaseFromUSB && needToMergeDatabaseFromUSB == 0) {
				startPathAwayDB();
			}
		}

		// Any pending migration, upgrade, restore, name change or merge posts a handler message
		// instead of loading data.
		if (needToMigrateDatabase || (needToUpgradeDatabase > 0) || needToRestoreDatabase || needToConfirmOperatorNameChange || needToMergeDatabaseFromUSB != 0 || needToRestoreDatabaseFromUSB) {		//show messages instead
			// do not load current database
			if (!Globals.gDatabaseOperationInProgress) {
				Message message = new Message();
				message.arg1 = 10;
				handler.sendMessageDelayed(message, 100);
			}
		} else {
			
			// The full-screen ad is shown once, only after the privacy dialog and not while a
			// login is pending.
			if (mShowUpgradeAdDialog && !mShowPrivacyDialog && !mPathAwayLoginWaiting) {
				
				mShowUpgradeAdDialog = false;		//only do this once
				showingFullScreenAdDialog = true;
				Message message = new Message();
				message.obj = null;
				message.arg1 = 25;
				handler.sendMessage(message);
			}
			
			//start Observer
			try {
				// A failure to watch the main folder is only logged and loading continues.
				mMainObserver = new Observer(Globals.getMassDirNBS(), 4032);
				mMainObserver.startWatching();
			} catch (Exception e) {
				Globals.LogException("PathAway", "Failed creating MainObserver", e);
			}
			
			int externalCount = Globals.getExternalMediaCount();
			if (externalCount > 0) {
				String directoryName = Globals.getExternalMediaName(0);
				Globals.LogD("PathAway", "SDCardID: " + directoryName);
				
				// Only the first external medium is watched.
				if (directoryName != null) {
					mExternalObserver = new Observer(directoryName  + "/" + Globals.getStorageDir(), 4032);
					mExternalObserver.startWatching();
				}
			}
			
			if (bgShowProgressBar) {
				PathAwayApp.progressDialog = new ProgressDialog(this);
				PathAwayApp.progressDialog.setMessage("Loading Data...");
				PathAwayApp.progressDialog.setIndeterminate(false);
				PathAwayApp.progressDialog.setCancelable(false);
				PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);
				PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				nativeLib.setProgressState(0);
				PathAwayApp.progressDialog.setMax(100);
				// Cancel only sets the native progress state to 1; the dialog is closed elsewhere.
				PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						nativeLib.setProgressState(1);		//cancel
					}
				});
				PathAwayApp.progressDialog.show();
				mHandler.postDelayed(mUpdateTimeTask, 1000);
			} else {
				splashSetProgress("Loading Data...", 0);
			}

			// Prepared and flagged on the calling thread before the worker starts, so code running
			// meanwhile already sees the background state.
			nativeLib.prepareForJNIBackgroundThread();
			Globals.gInJNIBackgroundThread = true;
			
			Thread thread =  new Thread ()
			{
				@Override
				public void run ()
				{
					Globals.gInJNIBackgroundThread = true;
					nativeLib.startJNIBackgroundThread();

					nativeLib.readDataInfo(true);

					// Track data is not read from a corrupted database; the corruption is reported
					// later on the UI thread.
					if (!pathAwayDB.dbCorrupted) {
						if (bgShowProgressBar) {
							PathAwayApp.progressDialog.setMessage("Loading Track Data...");
							PathAwayApp.progressDialog.setProgress(50);					
						} else {
							splashSetProgress("Loading Track Data...", 50);
						}
						nativeLib.readDataTrackInfo(true);
					}
					if (bgShowProgressBar) {
						PathAwayApp.progressDialog.setProgress(100);		//dismiss dialog box done by other thread
					}
					
					// Both flags change before the UI part runs, so loadAllData cannot queue a
					// second load in between.
					gAllDataLoaded = true;
					gAllDataLoading = false;
					nativeLib.stopJNIBackgroundThread();
					// The Thread is never started; it only serves as a Runnable for runOnUiThread.
					// attachMainThread must come before any native call made from the UI thread.
					Thread mainThread = new Thread() {		//back to UI thread
						@Override
						public void run() {
							nativeLib.attachMainThread();
							Globals.gInJNIBackgroundThread = false;
							if (bgShowProgressBar) {
								PathAwayApp.progressDialog.setMessage("Loading App View...");
							} else {
								splashSetProgress("Loading App View...", 80);
							}
							// This can return early on a corrupted database; the progress bar is
							// still closed and the views still redrawn.
							finishStartupAfterDataLoaded();
							if (bgShowProgressBar) {
								closeProgressBar();
							}
							splashSetProgress("", 100);					
							if (mView != null) {
								mView.pwInvalidate();
							}
							tiledDashVerticalSizerView.invalidate();
							tiledDashView.pwInvalidate();
							tiledDashSizerView.invalidate();
						}
					};		
					PathAwayPro.mainActivity.runOnUiThread(mainThread);		//we now have data loaded
				}	
			};
			
			try {
				// The loader runs at maximum priority; if that fails it still starts.
				int threadpriority = thread.getPriority();
				if (threadpriority  < Thread.MAX_PRIORITY) {
					thread.setPriority(Thread.MAX_PRIORITY);
				}
			} catch (Exception e) {
				Globals.LogException("PathAway", "Could not set Thread Priority", e);
			}			
			thread.start();
		}				
	}
	
	//*********************************************************************************
    private void iDBDialog(String dbType, int mode) {
		// The account, id and tab extras are passed as empty strings; only dbType and mode vary.
		Bundle extras = new Bundle();
		extras.putString("accountName", "");
		extras.putString("id", "");
		extras.putString("activateTab", "");
		extras.putString("dbType", dbType);
		extras.putInt("mode", mode);
		Intent i = new Intent(this, Globals.getClass("ViewTracks"));
		i.putExtras(extras);
		inSubActivity=true;
		// Request code 1 is used for maps, tracks and routes; folders use 21, so the result can be
		// told apart.
		startActivityForResult(i, 1);
	}

	private void iMapsDialog() {
		iDBDialog("map", 0);
	}

	private void iTracksDialog() {
		iDBDialog("track", 0);
	}

	private void iRoutesDialog(int mode) {
		iDBDialog("route", mode);
	}

	private void iFoldersDialog() {
		Bundle extras = new Bundle();
		extras.putString("dbType", "");
		Intent i = new Intent(this, Globals.getClass("ViewFolders"));
		i.putExtras(extras);
		inSubActivity=true;
		startActivityForResult(i, 21);
	}

	private void iShowWeatherControls() {
		if (Globals.featureWeather) {
			startWeatherMode();
		}
	}

	private void iHideWeatherControls() {
		if (Globals.featureWeather) {
			endWeatherMode(false);
		}
	}
	
	private void iSetWeatherSubscription(String serviceID, String subID, int startDate, int expiryDate) {
		if (Globals.featureWeather) {
			Globals.mWeatherServiceID = serviceID;
			Globals.mWeatherSubID = subID;
			// The dates are stored as decimal strings before they are saved.
			Globals.mWeatherStartDate = Integer.toString(startDate);
			Globals.mWeatherExpiryDate = Integer.toString(expiryDate);

			saveWeatherSubscriptionData(getBaseContext());
		}
	
	}

	private void initDrawer() {
		mDrawerList.setOnChildClickListener(this);
		mDrawerList.setOnGroupClickListener(this);
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
			long id) {
		try {
			PWSLInfo selSLInfo = (PWSLInfo) v.getTag();
			if (selSLInfo == null)
				return false;
			Globals.resetIdle();
			// Returning false lets ExpandableListView do its own expand or collapse for this
			// group.
			if ((selSLInfo.flags & 0x200) != 0) {
				//Items with flag 0x200 are left to the list's default handling
				return false;
			}
			// Without flag 0x4000 the drawer closes before the command runs; with it, the drawer
			// stays open.
			if ((selSLInfo.flags & 0x4000) == 0) {
				//The group is not expandable. 
				// Close the drawer
				mDrawerLayout.closeDrawer(mDrawerList);
				mDrawerLayout.destroyDrawingCache();
				
				//Execute the desired command
				nativeLib.executeCommand(selSLInfo.commandID);
			} else {
				//The group is expandable: run the command but keep the drawer open
				nativeLib.executeCommand(selSLInfo.commandID);
			}
			// True marks the click as handled, so the list does not also expand or collapse the
			// group.
			return true;
		} catch (Exception e) {
			Globals.LogException("PathAway", "Error OnGroupClick", e);
		}
		return false;

	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
	try {
		
		Globals.resetIdle();
		PWSLInfo selSLInfo = (PWSLInfo) v.getTag();
		if (selSLInfo == null)
			return false;
		
		if ((selSLInfo.flags & 0x4000) == 0 ) {
			//Close the drawer
			mDrawerLayout.closeDrawer(mDrawerList);	
			mDrawerLayout.destroyDrawingCache();
			
			//Execute the desired command
			nativeLib.executeCommand(selSLInfo.commandID);
		} else {
			//Expandable item: run the command, keep the drawer open and refresh it
			nativeLib.executeCommand(selSLInfo.commandID);
			((ExpandableDrawerAdapter) mDrawerList.getExpandableListAdapter()).notifyDataSetChanged();
		}
	} catch (Exception e) {
		Globals.LogException("PathAway", "Error OnChildClick", e);
	}

		// The click is reported as handled even when the command threw.
		return true;
	}
	
	void iShowMainMenu( int x, int y) {
		
		// Acts as a toggle: an open drawer is closed, otherwise the items are fetched again and
		// the drawer opens.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);	
			mDrawerLayout.destroyDrawingCache();
		} else {
			nativeLib.getSolidUIBackgroundColor();
			nativeLib.getUIBackgroundColor();
			PWSLInfo[] sLInfo;
			// The items are fetched each time the drawer opens, so they reflect the state at that
			// moment.
			sLInfo = nativeLib.getSLInfo(22942);
			
			((ExpandableDrawerAdapter) mDrawerList.getExpandableListAdapter()).setSLInfo(sLInfo);
			mDrawerLayout.openDrawer(mDrawerList);
		}
		
	}
	
private void iShowContextSLMenu(PWSLInfo[] sLInfo, int slic, int x, int y) {
		
		try { 
			// Only one context popup exists at a time; a second request is ignored until the
			// dismiss paths set mPopupMenu back to null.
			if (mPopupMenu != null) {
				return;
			}
			View tf = getLayoutInflater().inflate(R.layout.expandable_list, null);
			
			// Popup width is in density-scaled units: 300 on windows of 700 or more, else 240. At
			// density 2.0 that is 600 or 480 pixels.
			if (Globals.windowPhysicalSize >= 700) {
				mPopupMenu = new PopupWindow(tf, (int) (300f * Globals.gScreenDensity), ViewGroup.LayoutParams.WRAP_CONTENT , true);
			} else {
				mPopupMenu = new PopupWindow(tf, (int) (240f * Globals.gScreenDensity), ViewGroup.LayoutParams.WRAP_CONTENT , true);
			}
			if (mPopupMenu == null) {
				mContextMenuID = 0;
				return;
			}
			mPopupMenu.setAnimationStyle(android.R.style.Animation_Dialog);
			
			mContextExpandableListView = (ExpandableListView)mPopupMenu.getContentView().findViewById(R.id.lstExpList); 
			nativeLib.getSolidUIBackgroundColor();
			int back = nativeLib.getUIBackgroundColor();
			mContextExpandableListView.setGroupIndicator(null);
			// Keeps the RGB of the UI background and forces the alpha byte to 0x80, so the list is
			// about half transparent. For example, 0xFF336699 becomes 0x80336699.
			final int transBackColor= (back & 0xFFFFFF) | (0x80000000);
			mContextExpandableListView.setBackgroundColor(transBackColor);
			mContextExpandableListView.setCacheColorHint(0);
			mContextExpandableListView.setAlpha(1 );
			mContextExpandableListView.setAdapter(new ExpandableDrawerAdapter(this, sLInfo));
			mPopupMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawer_shadow));
			mPopupMenu.setTouchable(true);
			mPopupMenu.setFocusable(true);
			mPopupMenu.setOutsideTouchable(true);
			mPopupMenu.setTouchInterceptor(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					Globals.resetIdle();
					if (mPopupMenu == null)
						return false;
					
					//check for an outside tap...
					if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			        	mPopupMenu.dismiss();
						mPopupMenu = null;
						mContextMenuID = 0;
			            return true;
			        }
					return false;
				}
			});
			// Every dismissal resets mPopupMenu and mContextMenuID, so the next context menu can
			// open.
			mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				mPopupMenu = null;
				mContextMenuID = 0;
			}
			});
			
			mContextExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					
						Globals.resetIdle();
						if (mPopupMenu == null)
							return false;
						PWSLInfo selSLInfo = (PWSLInfo) v.getTag();
						if ((selSLInfo.flags & 0x4000) == 0 ) {
							mPopupMenu.dismiss();
							mPopupMenu = null;
							nativeLib.executeCommand(selSLInfo.commandID);
						} else {
						//Expandable items keep the popup open and refresh its contents
							nativeLib.executeCommand(selSLInfo.commandID);
							final ExpandableListView evw= mContextExpandableListView;
							ExpandableDrawerAdapter ad = (ExpandableDrawerAdapter) evw.getExpandableListAdapter();
							PWSLInfo[] sLInfoNew = nativeLib.getSLInfo(mContextMenuID);
							if (sLInfoNew != null) {
								addDetailToContextMenu( sLInfoNew,  mContextMenuID);
								ad.setSLInfo(sLInfoNew);
								ad.notifyDataSetChanged();
						}

					}
					
					return true;
				}
			});

			mContextExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
	
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					Globals.resetIdle();
					if (mPopupMenu == null)
					return false;
				PWSLInfo selSLInfo = (PWSLInfo) v.getTag();
					if (selSLInfo == null)
						return false;
					
					if ((selSLInfo.flags & 0x200) != 0) {
						//Items with flag 0x200 are left to the list's default handling
						return false;
					}
					if ((selSLInfo.flags & 0x4000) == 0 ) {
						//The group is not expandable
						// Close the popup
						mPopupMenu.dismiss();
						mPopupMenu = null;
						mContextMenuID = 0;
						nativeLib.executeCommand(selSLInfo.commandID);
					} else {
						//The group is expandable: run the command and refresh the popup contents
						nativeLib.executeCommand(selSLInfo.commandID);
						// The popup contents are re-read only when a context menu ID is set;
						// addDetailToContextMenu runs before the adapter gets the new array.
						if (mContextMenuID != 0) {
							final ExpandableListView evw= mContextExpandableListView;
							ExpandableDrawerAdapter ad = (ExpandableDrawerAdapter) evw.getExpandableListAdapter();
							PWSLInfo[] sLInfoNew = nativeLib.getSLInfo(mContextMenuID);
							if (sLInfoNew != null) {
								addDetailToContextMenu( sLInfoNew,  mContextMenuID);
								ad.setSLInfo(sLInfoNew);
								ad.notifyDataSetChanged();
							}
						}
	
					}

					return true;
				}
			});
			
			// Group index i matches sLInfo index i; groups with flag 0x8000 open already expanded.
			for (int i= 0; i < sLInfo.length; i++) {
				if ((sLInfo[i].flags & 0x8000) != 0 ) {
					mContextExpandableListView.expandGroup(i);
				}
			}
		
						
			mPopupMenu.showAtLocation(tf, Gravity.NO_GRAVITY, x, y);
		} catch (Exception pe) {
			Globals.LogException("PathAway", "Show Context Menu", pe);
		}
		
	}

	private void iShowModeCommandBar() {
		// The mode command bar takes the place of the toolbars; rightToolbarLayout may be null and
		// is then skipped.
		toolbarScrollView.setVisibility(View.GONE);
		if (rightToolbarLayout != null) {
			rightToolbarLayout.setVisibility(View.GONE);
		}
		
		modeCommandBarLayout.setVisibility(View.VISIBLE);
	}

	private void iHideModeCommandBar() {
		toolbarScrollView.setVisibility(View.VISIBLE);
		if (rightToolbarLayout != null) {
			rightToolbarLayout.setVisibility(View.VISIBLE);
		}
		modeCommandBarLayout.setVisibility(View.GONE);
		
	}

	private void iSetModeCommandBarText(String s1, String s2) {
		// With a second string, the text is shown on two lines.
		if (s2 != null) {
			modeCommandTV.setText(s1 + "\n" + s2);

		} else {
			modeCommandTV.setText(s1);
			
		}
	}
	
	//ROUTE DESIGNER AND NUDGE SUPPORT!
	//****************************************
	
	private void iShowRouteDesigner(int startRoute, int useNudge) {
		startRouteDesignerMode(startRoute, useNudge);
	}

	private void iRouteDesignerSetStayOnRoads(int id, int flag) {
		// Bit 0 of flag gives the highlighted state; the button is always enabled and its colors
		// always set.
		boolean onCheck = (flag & 0x01) != 0;
		iRouteDesignerSetButtonState(id, true, onCheck, true);
	}

	private void iRouteDesignerSetButtonState(int buttonID, boolean enabledP, boolean highlightedP, boolean setColors) {
		int back = nativeLib.getSolidUIBackgroundColor();
		nativeLib.getSolidUIForegroundColor();
		// An ID not found in the route designer layout leaves nothing to change.
		View view = findSubViewById(routeDesignerLayout,  buttonID);
		if (view == null)
			return;
		if (setColors == true) {
			if (highlightedP) {
				// Highlighting brightens the solid background by 0.15, and a disabled button is
				// drawn at half alpha.
				int brighterBack = Util.adjustColorBrightness(back, 0.15f);
				view.setBackgroundColor(brighterBack);
			} else {
				view.setBackgroundColor(back);
			}
		}
		float enablePercent;
		if (enabledP) 
				enablePercent = 1.f;
			else
				enablePercent = 0.5f;
		
		view.setAlpha(enablePercent);
	}
	
	private void iHideRouteDesigner() {
		endRouteDesignerMode(false);
	}

	
	private void iShowNudgePointControls() {
		// The nudge controls and the center-GPS controls are never shown together.
		centerGPSLayout.setVisibility(View.GONE);
		nudgeItemsMainLayout.setVisibility(View.VISIBLE);
	}
	
	private void iHideNudgePointControls() {
		nudgeItemsMainLayout.setVisibility(View.GONE);
		centerGPSLayout.setVisibility(View.VISIBLE);
	}

	private void saveRouteDesigner(final boolean closeRouteDesigner, final boolean saveRoute, final boolean showEditDetails) {
		// runOnUiThread only calls this Thread's run() as a Runnable on the UI thread; the thread
		// itself is never started.
		runOnUiThread(new Thread() {
			public void run() {
				nativeLib.saveRouteDesigner( closeRouteDesigner, saveRoute, showEditDetails);
			}
		});
	}
	
	//Ask the user whether to save the route designer changes
	private void iConfirmRouteDesignerChanges(final boolean closeRouteDesigner, final boolean showEditDetails) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msgStr = getResources().getString(R.string.saveroutedesignerstring);
		String title = getResources().getString(R.string.routedesignerstring);
		builder.setTitle(title);
		builder.setMessage(msgStr);
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveRouteDesigner(closeRouteDesigner, true, showEditDetails);
				
			}
		});
		builder.setNeutralButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveRouteDesigner(closeRouteDesigner, false, showEditDetails);
				
			}
		});
		builder.setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
				
			}
		});
		
		
		builder.setCancelable(true);
		// inSubActivity is set while the dialog is up; Cancel and back dismiss it without saving.
		inSubActivity=true;
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// *****************************************
	
	
	
	//Imports the files in gImportFilesList into the native lib on a background thread
	private void doImportMultiple(final boolean saveAsTraps, final boolean makeAreas, final boolean importUri) {
		
		// With nothing to import, no progress dialog is shown and the importing flag is cleared.
		if ((gImportFilesList == null) || (gImportFilesList.length == 0)) {
			gImportingAFile = false;
			return;
		}
		// Counters are reset before the worker starts, so a previous import's values are not
		// reported.
		gImportSuccessCount= 0;
		gImportCurrentIndex = 0;
		gImportingAFile = true;
		PathAwayApp.progressDialog = new ProgressDialog(this);
		PathAwayApp.progressDialog.setMessage("Importing");
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		
		PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		nativeLib.setProgressState(0);// set initial state for running
		PathAwayApp.progressDialog.setMax(100);
		
		//Add a cancel button to the progress dialog
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The cancel button only sets state 1 for the native side; this loop has no cancel
				// check of its own and ends when importDataFile returns nonzero or the list runs
				// out.
				nativeLib.setProgressState(1);// set to cancel 
				gInputFileArray = null;
				gImportingAFile = false;
				return;
				
			}
		});
	
		inSubActivity=true;
		PathAwayApp.progressDialog.show();
		// The first update task runs 1000 ms after the dialog appears.
		mHandler.postDelayed(mUpdateTimeTask, 1 * 1000);
	
		// Pause our file observers while importing
		try {
			// The observers stay stopped for the whole import and are restarted only in the final
			// UI-thread block, on both success and failure.
			if (mMainObserver != null)
				mMainObserver.stopWatching();
			if (mExternalObserver != null)
				mExternalObserver.stopWatching();
			
			
		} catch (Exception e) {
			Globals.LogException("PathAway", "Failed MainObserver.stopWatching", e);
		}
		nativeLib.prepareImportDataFiles();
		//Prepare to run in the background...
	
	
		nativeLib.prepareForJNIBackgroundThread();
		Globals.gInJNIBackgroundThread = true;
		
		final Thread backgroundLoadThread= new Thread () {
					public void run() {
						Globals.gInJNIBackgroundThread = true;
						nativeLib.startJNIBackgroundThread(); 
						gImportCurrentIndex = 0;
						
						while (gImportCurrentIndex < gImportFilesList.length) {
							String currentInputFile = gImportFilesList[gImportCurrentIndex];
							if (currentInputFile == null) {
								// A null entry is skipped with -1, but a later importDataFile call
								// overwrites progressErr, so -1 survives only if no file follows.
								progressErr = -1;
								gImportCurrentIndex++;
								continue;
							}
							
							if (importUri) {
								// A Uri is first copied into the mass directory, and the native
								// import is given the copy's absolute path.
								File fl = Globals.copyUriToFolder(getContentResolver(), Uri.parse(currentInputFile), Globals.getMassDirNBS());
								currentInputFile = fl.getAbsolutePath();
							}
							
							Thread updateThread= new Thread () {
								public void run() {
									if (gImportFilesList == null)
										return;
									final int numItems = gImportFilesList.length;
									String mStr;
									if (gImportCurrentIndex < numItems) {
										String mItem = gImportFilesList[gImportCurrentIndex];
										try {
											// The decoded name is used only for the progress
											// message; the undecoded entry is what gets imported.
											mItem= URLDecoder.decode(mItem, "UTF-8");
										} catch (UnsupportedEncodingException e1) {
											e1.printStackTrace();
										}
										int curOne = gImportCurrentIndex;
										
										nativeLib.setProgressState(0);
										File f = new File(mItem);
										mStr = f.getName();
										if (PathAwayApp.progressDialog != null)
											PathAwayApp.progressDialog.setMessage("Importing: " +Integer.toString( curOne  + 1) + " of " + Integer.toString(numItems) + " \n" + mStr); 
										
									}
								}
							};
		
							// The message runnable reads gImportCurrentIndex when it runs, not
							// when it is posted, so it may show a later file. Index 2 of 5 files
							// shows "Importing: 3 of 5".
							mainActivity.runOnUiThread(updateThread);
							
							//Now import the actual data file..
							progressErr = nativeLib.importDataFile("",  currentInputFile, saveAsTraps ? 1 : 0, makeAreas ? 1 : 0, importUri);
							// The first nonzero result stops the loop with gImportCurrentIndex
							// still on the failing file, which the UI block uses to name that file
							// in the report.
							if (progressErr != 0)
								break;
							// Counts only files imported before the loop stopped.
							gImportSuccessCount++;
							gImportCurrentIndex++;
							
						} // while gImportCurrentIndex
						
						// The background JNI session is stopped before the UI-thread block calls
						// attachMainThread.
						nativeLib.stopJNIBackgroundThread();
						//back into the UI thread....
						Thread updateThread = new Thread () {
							public void run() {
								nativeLib.attachMainThread();
								//back in the UI thread...
								Globals.gInJNIBackgroundThread = false;
								boolean mergedP = false;
								// Record update flags are cleared and dbChanged runs only when
								// every file succeeded and isCrawfisherPRO is true.
								if (progressErr == 0) {
									mergedP = Globals.isCrawfisherPRO();
									if (mergedP) {
										pathAwayDB.clearAllRecordUpdateFlags(PathAwayPro.this, true, true, false );
										dbChanged();
									}
									// A single file is reported by its own entry, several files as
									// "Multiple Files".
									if (gImportFilesList.length == 1) {
										reportImportDataFile("", gImportFilesList[0], progressErr);
									} else {
										reportImportDataFile("", "Multiple Files", progressErr);
									}
									nativeLib.centerOnImportBounds();
								} else {
									reportImportDataFile("", gImportFilesList[gImportCurrentIndex], progressErr);
									
								}
	
	
								closeProgressBar(); 
								if (mMainObserver != null)
									mMainObserver.startWatching();
								if (mExternalObserver != null)
									mExternalObserver.startWatching();
								gImportingAFile = false;
								if (mView != null)
									mView.pwInvalidate();
								tiledDashVerticalSizerView.invalidate();
								tiledDashView.pwInvalidate();
								tiledDashSizerView.invalidate();
								// The list is cleared last because the reporting above still reads
								// it; the progress runnable checks it for null.
								gImportFilesList = null;
								
							}
						};
						mainActivity.runOnUiThread(updateThread);
					} // --run()
		};
		
		try {
			// Runs the import thread at the highest Java thread priority; if setting it fails, the
			// import still starts.
			if (backgroundLoadThread.getPriority() < Thread.MAX_PRIORITY)
				backgroundLoadThread.setPriority(Thread.MAX_PRIORITY);
		} catch (Exception e) {
			Globals.LogException("PathAway", "Could not set Thread Priority", e);
		}

		backgroundLoadThread.start();
		
		return;
	}

	/*
	 *  Context menu of available SL's
	 * 	Click on context menu item causes onContextItemSelected() to be called 
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		PWSLInfo items[] = nativeLib.getSLInfo(mContextMenuID);
		for (PWSLInfo item: items) {
			// Each item is added with its commandID as the menu item ID, so onContextItemSelected
			// receives the command directly.
			menu.add(0, item.commandID, 0, iLoadResString(item.stringID));
		}
	}

	private void iCreateDragObject(int groupId, int groupPos, int childPos, int x, int y, int wd, int ht) {
		tiledDashView.createDragObject(groupId, groupPos, childPos, x, y, wd, ht);
	}

	private void iMoveDragObject(int x, int y) {
		tiledDashView.moveDragObject(x, y);
	}

	private void iRemoveDragObject() {
		tiledDashView.removeDragObject();
	}


	private void addDetailToContextMenu(PWSLInfo[] items, int menuID) {

		String selText;
		String text;
		for (PWSLInfo item: items) {
			if (item.commandID == 1537) {
				String activityIconImage = nativeLib.getActivityIconImage();
				// With no activity icon, the detail falls back to the undefined string and the
				// bitmap ID is cleared to 0.
				if (activityIconImage == null) {
					selText = getResources().getString(R.string.undefinedstring);
					item.bitmapNormalDirectID = 0;
				}
				else {
					text = getResources().getString(Util.getActivityIconTitle(activityIconImage));
					item.bitmapNormalDirectID = Util.getActivityIconResID(activityIconImage);
					selText = text;
				}
				item.detailText = selText;
			}
			else if ((item.commandID == 1538) || (item.commandID == 1530)) {
				selText = nativeLib.getRouteNameLabel();
				// A null or empty route name is shown as the none string.
				if ((selText == null) || (selText.length() <= 0)) {
					selText = getResources().getString(R.string.nonestring);
				}
				item.detailText = selText;
			}
			else if (item.detailStringID != 0) {
				text = getResources().getString(item.detailStringID);
				if (text != null) {
					item.detailText = text;
				}
			}
		}
	}

	private void showDropDownMenu(int menuID, int menuToolID, int groupNr) {

		// Stored before the menu opens because onCreateContextMenu reads this ID to rebuild the
		// same item list.
		mContextMenuID = menuID;

		// display context menu for selected dropdown button 
		PWSLInfo items[];
		View view = findSubViewById(toolBarLayout, menuToolID);
		if (view != null) {

			int location[] = new int[2];
			view.getLocationInWindow(location);
			int btnLeft = location[0];
			int btnTop = location[1];

			items = nativeLib.getSLInfo(menuID);
			addDetailToContextMenu(items, menuID);
			// The menu is anchored just below the button, at its window top plus its height.
			// Nothing is shown if the button is not in toolBarLayout.
			iShowContextSLMenu(items, items.length, btnLeft, btnTop+view.getHeight());
		}
	}

	private void showAddPointMenu(int menuToolID, int flag) {
		showDropDownMenu(22301, menuToolID, flag);
	}

	private void showTargetMenu(int menuToolID, int flag) {
		showDropDownMenu(22310, menuToolID, flag);
	}

	private void showRouteMenu(int menuToolID, int flag) {
		showDropDownMenu(22998, menuToolID, flag);
	}

	private void showGPSMenu(int menuToolID, int flag) {
		showDropDownMenu(22308, menuToolID, flag);
	}

	private void showActivityMenu(int menuToolID, int flag) {
		showDropDownMenu(22999, menuToolID, flag);
	}

	private void showActivityRunningMenu(int menuToolID, int flag) {
		showDropDownMenu(22302, menuToolID, flag);
	}

	private void showActivityStoppedMenu(int menuToolID, int flag) {
		showDropDownMenu(22300, menuToolID, flag);
	}

	private void relayoutMain() {
		try {
			LinearLayout main = mainLayout;
			if (main != null) {
				main.requestLayout();

				if (mView != null) {
					mView.requestLayout();
					mView.getParent().requestLayout();
					mView.pwInvalidate();
				}
			}
		}
		catch (Exception e) {
			Globals.LogException("PathAway", "relayoutMain : ", e);
		}
	}

	private void relayoutAll() {

		// The dashboard visibility is always set to true here before the repaint.
		setDashboardVisibility(true);

		// try to force a full repaint
		relayoutMain();
	}

	private void resizeView(View v, int wd, int ht) {
		if (v == null) return;
		try {
			android.view.ViewGroup.LayoutParams lpv = v.getLayoutParams();
			lpv.width = wd;
			lpv.height = ht;
			// The view's parameters are replaced with FrameLayout parameters, so the view is
			// expected to sit in a FrameLayout.
			v.setLayoutParams(new FrameLayout.LayoutParams(wd, ht));
			v.requestLayout();
			v.invalidate();
			// Any exception, including one from a null scroll view or dash view, is only logged
			// and skips the remaining steps.
			relayoutAll();
			
			tiledDashScrollView.requestLayout();
			tiledDashLandscapeScrollView.requestLayout();
			tiledDashView.recalc();
			tiledDashView.requestLayout();
		}
		catch (Exception e) {
			Globals.LogException("PathAway", "resizeView : ", e);		
		}
	}

	boolean inIdleMode() {
		// Idle only when no popup menu is showing and the drawer is closed.
		if (mPopupMenu != null) {
			if (mPopupMenu.isShowing()) {
				return false;
			}
		}
		return !mDrawerLayout.isDrawerOpen(mDrawerList);
	}

	void stopTempShowTimer() {
		// Views may only be changed off the JNI background thread. Calls made there are dropped,
		// not deferred.
		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread
		Globals.tempShowToolbarTimerCount = 0;
		nativeLib.tempRestoreToolbar();
	}

	// show temporary toolbar, handleTempShowToolbarTimer runs after 1 second
	void iTempShowToolbar() {

		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread
		Globals.resetIdle();
		iShowToolbar(true);

		// Each call posts another run, and earlier pending runs are not removed.
		mHandler.postDelayed(handleTempShowToolbarTimer, 1000);
	}

	// actual show or hide toolbar
	void iShowToolbar(boolean bShow) {

		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread
		Globals.resetIdle();

		// The hidden flag is recorded first so iSetViewer can restore the same state through
		// showToolbar(!mToolbarsAreHidden).
		mToolbarsAreHidden = !bShow;
		showToolbar(bShow);
		relayoutAll();
	}

	// show hidden dashboard
	void iShowDashboard(boolean bShowDashboard) {
		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread

		mDashboardIsHidden = !bShowDashboard;
		relayoutAll();
	}

	private void resizeTiledHelpView(RelativeLayout view, int wd, int ht) {
		android.view.ViewGroup.LayoutParams lpv = view.getLayoutParams();
		lpv.width = wd;
		lpv.height = ht;
		// The new parameters carry only the bottom alignment. Other rules on the previous
		// parameters are not kept.
		RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(wd, ht);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		view.setLayoutParams(relLayoutParams);
		view.requestLayout();
		view.invalidate();
		relayoutAll();
	}

	public void resizeTiledHelpHeight(int nHt)
	{
		if (Globals.gHasInteractiveHelp) {
			tiledHelpHeight = nHt;
			resizeTiledHelpView(interactiveHelpMainLayout, LinearLayout.LayoutParams.FILL_PARENT, tiledHelpHeight);
		}
	}

	public void resizeTiledHelpWidth(int nWd)
	{
		if (Globals.gHasInteractiveHelp) {
			tiledHelpWidth = nWd;
			resizeTiledHelpView(interactiveHelpMainLayout, tiledHelpWidth, LinearLayout.LayoutParams.FILL_PARENT);
		}
	}

	private void iResizeTiledDashHeight(int nHt)
	{
		resizeView(tiledDashView, LinearLayout.LayoutParams.FILL_PARENT, nHt);			
	}

	private void iFinishResizeTiledDashHeight(int nHt)
	{
		resizeView(tiledDashView, LinearLayout.LayoutParams.FILL_PARENT, nHt);			
	}

	private void iResizeTiledDashWidth(int nWd)
	{
		resizeView(tiledDashView, nWd, LinearLayout.LayoutParams.FILL_PARENT);			
	}

	private void iFinishResizeTiledDashWidth(int nWd)
	{
		resizeView(tiledDashView, nWd, LinearLayout.LayoutParams.FILL_PARENT);			
	}

	/**
	 * Shows the tiled dash where the engine places it (the strip for option 1, the column for
	 * option 2) while the engine shows it and the user has not hidden it; false hides it.
	 */
	void setDashboardVisibility(boolean visible)
	{
		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread
		boolean show = visible && !mDashboardIsHidden && nativeLib.isTiledDashVisible();
		setVisibleDash(show && Globals.gDashSpecialOptions == 1, show && Globals.gDashSpecialOptions == 2);
	}

	// Shows or hides the dash strip and the dash column
	void setVisibleDash(boolean showHorizontal, boolean showVertical)
	{
		if (tiledDashMainLayout == null || tiledDashMainVerticalLayout == null)
			return;
		tiledDashMainLayout.setVisibility(showHorizontal ? View.VISIBLE : View.GONE);
		tiledDashMainVerticalLayout.setVisibility(showVertical ? View.VISIBLE : View.GONE);
	}

	/**
	 * Rebuilds the tiled dash for an orientation (1 portrait, 0 landscape); the engine chooses the
	 * strip or the column for each.
	 */
	void setDashOrientation(int portrait)
	{
		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread
		if (tiledDashMainLayout == null)
			return;
		nativeLib.setOrientation(portrait, true);
		tiledDashMainLayout.removeAllViews();
		tiledDashMainVerticalLayout.removeAllViews();
		initTiledDashControls();
		relayoutAll();
	}

	void showToolbar(boolean bShow)
	{    		
		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread

		// zoom toolbar and center GPS buttons only show with zoom controls in view modes 2 and 0
		boolean showCrawfisher = false;
		// Zoom and center/GPS bars show only when the toolbar is shown, zoom controls are on and
		// the view mode is 0 or 2. Otherwise they become INVISIBLE and keep their space.
		if (showingZoomControls && bShow) {
			if ((gViewMode == 2) || (gViewMode == 0)) {
				showCrawfisher = true;
			}
			else {
				showCrawfisher = false;
			}
		}

		if (showCrawfisher) {
			// The top-right toolbar is made visible in both branches whenever isCrawfisher() is
			// true and the layout exists.
			if (Globals.isCrawfisher() && (topRightToolbarMainLayout != null)) {
				topRightToolbarMainLayout.setVisibility(View.VISIBLE);
			}

			// Main zoom toolbar and centergps buttons. 
			if (centerGPSMainLayout != null) {
				centerGPSMainLayout.setVisibility(View.VISIBLE);
			}
			// Main zoom toolbar and centergps buttons. 
			if (zoomToolbarMainLayout != null) {
				zoomToolbarMainLayout.setVisibility(View.VISIBLE);
			}

			Rect zoomRect = iGetZoomBarRect();
			if (zoomRect != null) {
				// The zoom bar size is reported to native code only while the bar is shown and its
				// bounds pass iGetZoomBarRect.
				nativeLib.reportZoomBarSize(zoomRect.left, zoomRect.top, zoomRect.width(), zoomRect.height());
			}
		}
		else {
			if (Globals.isCrawfisher() && (topRightToolbarMainLayout != null)) {
				topRightToolbarMainLayout.setVisibility(View.VISIBLE);
			}

			// Main zoom toolbar and centergps buttons. 
			if (centerGPSMainLayout != null) {
				centerGPSMainLayout.setVisibility(View.INVISIBLE);
			}
			// Main zoom toolbar and centergps buttons. 
			if (zoomToolbarMainLayout != null) {
				zoomToolbarMainLayout.setVisibility(View.INVISIBLE);
			}
		}

		if (topBarMainLayout != null) {
			// Unlike the zoom bars, the top bar uses GONE, so hiding it frees its space.
			int flags = bShow ? View.VISIBLE : View.GONE;
			topBarMainLayout.setVisibility(flags);
		}
	}

	/**
	 * Accepts 0 up to the larger of screenWd - 1 and screenHt, so one bound serves both x and y.
	 * With screenWd 480 and screenHt 800: -1 is rejected, 600 and 800 pass, and 801 is rejected.
	 */
	boolean screenCoordValid(int val) {
		if (val < 0) {
			return false;
		}
		if (val < Globals.screenWd) {
			return true;
		}
		if (val > Globals.screenHt) {
			return false;
		}

		return true;
	}
	private Rect iGetZoomBarRect()
	{
		RelativeLayout curLayout = zoomToolbarMainLayout;
		Rect boundRect = null;

		// Returns null until both layer proportions are known and the zoom layout exists with a
		// positive right and bottom edge. Callers then skip reporting the size.
		if ((curLayout != null) && mMapLayerReady && mDashLayerReady)
		{
			int left = curLayout.getLeft();			
			int top = curLayout.getTop();			
			int right = curLayout.getRight();			
			int bottom = curLayout.getBottom();			

			if ((right > 0) && (bottom > 0) && 
					screenCoordValid(left) && screenCoordValid(top) && screenCoordValid(right) && screenCoordValid(bottom)) {
				boundRect = new Rect(left, top,  right, bottom);
			}
		}  // end: if on map layer and dash layout

		return boundRect;
	}

	void showTopbar(boolean bShow) {
		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread
		topBarMainLayout.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	private void iSetViewer(int mainViewerType, int toolbarZoomViewType, int toolbarZoomControlType, boolean recalibrate)
		{
		if (Globals.gInJNIBackgroundThread) return;  // not suitable thread
		// Zoom controls are hidden only when the control type is 0 and the view type is not 2.
		// Control type 0 with view type 2 still shows them.
		if ((toolbarZoomControlType == 0) && (toolbarZoomViewType != 2)) {
			showingZoomControls = false;
		}
		else {
			showingZoomControls = true;
		}
		// gViewMode and showingZoomControls must be set before showToolbar, which reads both to
		// decide whether the zoom and center/GPS bars appear.
		gViewMode = toolbarZoomViewType;

		showToolbar(!mToolbarsAreHidden);  // show unless in hidden (temptoolbar) mode
				
		Globals.gDashSpecialOptions = nativeLib.getDashSpecialOptions();

		int wd = nativeLib.getTiledDashWidth();
		int ht = nativeLib.getTiledDashHeight();

		// force ratio independant of settings file
		if (Globals.gDashSpecialOptions == 1) {
			ht = Globals.restrictTiledDashHeight(ht, Globals.screenWd, Globals.screenHt, 3, 4); // ok to change settings
			nativeLib.setTiledDashHeight(ht);
		}
		else {
			wd = Globals.restrictTiledDashWidth(wd, Globals.screenWd, Globals.screenHt, 3, 4); // ok to change settings
			nativeLib.setTiledDashWidth(wd);
		}

		// Option 1 sizes and shows the dash by height and option 2 by width. Any other value hides
		// the dash in both positions.
		if (Globals.gDashSpecialOptions == 1) { 
			iFinishResizeTiledDashHeight(ht);
			setVisibleDash(nativeLib.isTiledDashVisible(), false);
		}
		else if (Globals.gDashSpecialOptions == 2) { 
			iFinishResizeTiledDashWidth(wd);
			setVisibleDash( false, nativeLib.isTiledDashVisible());
		}
		else {
			setVisibleDash(false, false);
		}
	}
	private View findToolWithTextViewById(int toolID) {

		View view = null;

		// Check for views in different layouts. Will return null if not found.

		// Search for button in CenterGPSLayout
		if (centerGPSLayout != null) {
			view = findSubViewById(centerGPSLayout, toolID);
		}
		// The first match wins. This lookup does not search the zoom toolbar, unlike
		// findToolViewById.
		if (view == null) {
			if (toolBarLayout != null) {
				view = findSubViewById(toolBarLayout, toolID);
			}
		}
		if (view == null) {
			if (rightToolbarLayout != null) {
				view = findSubViewById(rightToolbarLayout, toolID);
			}
		}
		if (view == null) {
			if (bottomRightToolbarLayout != null) {
				view = findSubViewById(bottomRightToolbarLayout, toolID);
			}
		}

		return view;
	}

	private View findToolViewById(int toolID) {

		View view = null;
		// Check for views in different layouts. Will return null if not found.
		// Search for button in ZoomToolbarLayout and CenterGPSLayout
		if (zoomToolbarLayout != null) {
			view = findSubViewById(zoomToolbarLayout, toolID);
		}
		if (view == null) {
			if (centerGPSLayout != null) {
				view = findSubViewById(centerGPSLayout, toolID);
			}
		}
		if (view == null) {
			if (toolBarLayout != null) {
				view = findSubViewById(toolBarLayout, toolID);
			}
		}
		if (view == null) {
			if (rightToolbarLayout != null) {
				view = findSubViewById(rightToolbarLayout, toolID);
			}
		}
		if (view == null) {
			if (bottomRightToolbarLayout != null) {
				view = findSubViewById(bottomRightToolbarLayout, toolID);
			}
		}

		return view;
	}

	private void iShowToolButton(int toolID, boolean bShow) {
		View view = findToolViewById(toolID);
		if (view != null) {
			int flags = bShow ? View.VISIBLE : View.GONE;
			view.setVisibility(flags);
		}
	}

	private void iSetToolItemVisibility(int toolID, int displayMode) {

		// Use alternate method of finding button
		Button imageButton = (Button) findToolWithTextViewById(toolID);

		if (imageButton == null) {
			// Use alternate method of finding button
			imageButton = (Button) findToolViewById(toolID);
		}
		if (imageButton != null) {
			int flags = (displayMode == 0) ? View.GONE : View.VISIBLE;
			imageButton.setVisibility(flags);
		}
	}

	private void iSetCommandBarItemVisibility(int toolID, int displayMode) {
		Button imageButton = (Button) findSubViewById(modeCommandBarLayout, toolID);
		if (imageButton != null) {
			// displayMode 0 hides the button with GONE, and any other value shows it.
			int flags = (displayMode == 0) ? View.GONE : View.VISIBLE;
			imageButton.setVisibility(flags);
		}
	}

	private void iSetToolItemState(int toolID, int enabled, int highlightState, int stateType, int toolBarType)
	{
		// Use alternate method of finding button
		View view = findToolWithTextViewById(toolID);
		if (view != null) {
			// Both lookups may return the same view, which then gets the state twice. Only the
			// second lookup sets the alpha, 0.5 when disabled.
			setToolButtonState(view, highlightState, 2, toolBarType);
		}
		// Use alternate method of finding button
		view = findToolViewById(toolID);

		if (view != null) {
			setToolButtonState(view, highlightState, 2, toolBarType);
			view.setAlpha((enabled != 0) ? 1.0f : 0.5f);
		}
	}

	private void iSetToolEnabled(int toolID, boolean enableFlag)
	{
		// Use alternate method of finding button
		Button imageButton = (Button) findToolWithTextViewById(toolID);
		if (imageButton != null) {
			imageButton.setEnabled(enableFlag);
		}
	}

	private void iSetToolForeColor(int toolID, int foreColor)
	{
		// Use alternate method of finding button
		Button imageButton = (Button) findToolWithTextViewById(toolID);
		if (imageButton == null) {
			// Use alternate method of finding button
			imageButton = (Button) findToolViewById(toolID);
		}
		if (imageButton != null) {
			PWSLInfo info = (PWSLInfo)imageButton.getTag();
			// The raw color, including 0 for unset, is kept in the tag before a system color
			// replaces it for display. The button's tag must hold a PWSLInfo.
			info.foregroundColor = foreColor;
			if (foreColor == 0) {
				// if foreColor not set yet, get system color
				foreColor = nativeLib.getSolidUIForegroundColor();
			}			
			imageButton.setTextColor(foreColor);

			// curState is saved first because the tag's state is overwritten on the next line.
			int curState = info.state;
			info.state = -1;  // force update
			setToolButtonState(imageButton, curState, 2, Globals.TOOLICON_FORTOOLBAR);
		}
	}

	private void iSetToolBackColor(int toolID, int backColor)
	{
		// Use alternate method of finding button
		Button imageButton = (Button) findToolWithTextViewById(toolID);
		if (imageButton == null) {
			// Use alternate method of finding button
			imageButton = (Button) findToolViewById(toolID);
		}
		if (imageButton != null) {

			PWSLInfo info = (PWSLInfo)imageButton.getTag();
			// As with the foreground, 0 is stored as unset and replaced by the system background
			// color only for display.
			info.backgroundColor = backColor;
			if (backColor == 0) {
				// if backColor not set yet, get system color
				backColor = nativeLib.getSolidUIBackgroundColor();
			}			
			imageButton.setBackgroundColor(backColor);
		}
	}

	private void iSetToolItemText(int toolID, String labelText) {

		if (toolID == 1505) {
			// the text of this button is only set on large crawfisher screens in landscape
			boolean dispLandscape = (Globals.screenWd > Globals.screenHt);
			// Large means windowPhysicalSize of at least 700. Landscape means screenWd greater
			// than screenHt.
			if (!Globals.isCrawfisher() || (Globals.windowPhysicalSize < 700) || !dispLandscape) {
				return;	
			}
		}

		Button imageButton = (Button) findToolWithTextViewById(toolID);
		
		
		if (imageButton == null) {
			// Use alternate method of finding button
			imageButton = (Button) findToolViewById(toolID);
		}
		if (imageButton != null) {
			// A null or empty label restores the default text from the tag's stringID. A missing
			// tag is only logged.
			if (labelText != null && labelText.length() != 0) {
				imageButton.setText(labelText);
				return;
			}
			else {
				PWSLInfo info = (PWSLInfo)imageButton.getTag();
				if (info != null) {
					try {
					    String text = iLoadResString(info.stringID);
					    if (text != null) {
							imageButton.setText(text);
						}
					}
					catch (Exception e) {
						Globals.LogException("PathAway", "iSetToolItemText Exception getting stringID: " + info.stringID, e);							
					}
				}
				else {
					Globals.LogD("PathAway", "iSetToolItemText: id not found: " + toolID);
				}
			}
		}
	}

	
	private void setUIColors() {

		int foregroundColor, backgroundColor, uiBackground;
		
		backgroundColor = nativeLib.getSolidUIBackgroundColor();
		uiBackground = nativeLib.getUIBackgroundColor();
		foregroundColor = nativeLib.getSolidUIForegroundColor();
	
	
		setRoundedOverlayBackground(centerGPSMainLayout);
		if (Globals.gHasNudgeItems) {
			setRoundedOverlayBackground(nudgeItemsMainLayout);
		}
		setRoundedOverlayBackground(zoomToolbarMainLayout);
		
		topBarMainLayout.setBackgroundColor(backgroundColor);
		if (topRightToolbarMainLayout != null) 
			setRoundedOverlayBackground(topRightToolbarMainLayout);

		if (Globals.gHasInteractiveHelp) {
			tiledHelpSizerView.setBackgroundColor(backgroundColor);
			titleHelpTV.setTextColor(foregroundColor);
		}


		mDrawerList.setBackgroundColor(backgroundColor);
		PWSLInfo[] sLInfoList = nativeLib.getSLInfo( 22942 );

		// A new adapter is built on every colour refresh, so the drawer always reflects the
		// current entries.
		mDrawerList.setAdapter( new ExpandableDrawerAdapter( this, sLInfoList)); 
		

		modeCommandTV.setTextColor(foregroundColor);
	
		PWSLInfo sLInfo  = nativeLib.getToolBarSLInfo( 22945 );
		setSLInfoButtonColors(modeCommandBarLayout, sLInfo,0,0, Globals.TOOLICON_FORTOOLBAR);

		sLInfo = nativeLib.getToolBarSLInfo( 22948 );
		setSLInfoButtonColors(modeCommandBarLayout, sLInfo,0,0, Globals.TOOLICON_FORTOOLBAR);

		int buttonSize = Globals.TOOLICON_FORTOOLBAR;
		
		if (Globals.gHasRouteDesigner) {
			routeDesignerMainLayout.setBackgroundColor(uiBackground);
			sLInfoList = nativeLib.getSLInfo( 22303 );
			// A null list leaves the route designer without buttons.
			if (sLInfoList != null) {
				for (PWSLInfo sl : sLInfoList) {
					setSLInfoButtonColors(routeDesignerLayout, sl,0,false,1, buttonSize);
				}
			}
		}
		

		
		// bit 1 of the toolbar options selects the large toolbar size
		boolean bigFonts = (Globals.gToolbarOptions & 1) != 0;
		
		
		
		for(PWSLInfo sLInfoA : nativeLib.getToolBarSLInfoList( 22306 )) 
			setSLInfoButtonColors(zoomToolbarLayout, sLInfoA, 0,
					0, Globals.TOOLICON_FORTOOLBAR);
		
		
		for(PWSLInfo sLInfoA : nativeLib.getToolBarSLInfoList( 22304 )) 
			setSLInfoButtonColors(centerGPSLayout, sLInfoA, 0,
					(bigFonts ? 1 : 0), Globals.TOOLICON_FORTOOLBAR);

		if (Globals.gHasNudgeItems) {
			sLInfoList = nativeLib.getSLInfo( 22305 );
			if (sLInfoList != null) {
				for (PWSLInfo sl : sLInfoList) {
					setSLInfoButtonColors(nudgeItemsLayout, sl,translateBitmapID(sl.bitmapNormalID),0, Globals.TOOLICON_FORTOOLBAR);
				}
			}
		}
		
		if (Globals.gHasInteractiveHelp) {

			sLInfoList = nativeLib.getSLInfo( 22307 );
			if (sLInfoList != null) {
				for (PWSLInfo sl : sLInfoList) {
					setSLInfoButtonColors(helpItemsLayout, sl,translateBitmapID(sl.bitmapNormalID),0, buttonSize);
				}
			}
		}


		int count = nativeLib.getToolBarCount();
		// Index 0 goes to the top bar; indices 1 through count - 1 go to the main toolbar, so a
		// count of 0 or 1 adds nothing there.
		PWSLInfo sLInfoT = nativeLib.getToolBarSLInfoFromIndex(0);
		
		// Equal width and height count as portrait.
		boolean isLandscape = Globals.screenWd > Globals.screenHt;
		
		Globals.gToolBarSize = nativeLib.getToolbarSize();
		setSLInfoButtonColors(topBarLayout, sLInfoT, 0, bigFonts ? 1 : 0, Globals.TOOLICON_FORTOOLBAR);

		
		for(int toolBarNum = 1; toolBarNum < count; toolBarNum++)
		{
			
			sLInfoT = nativeLib.getToolBarSLInfoFromIndex(toolBarNum);
		
			int bigFontInt = 0;
			// Only edition 17 gives command 1505 size 2, and only in landscape with a physical
			// size of at least 700.
			if (Globals.edition == 17) {
				if (sLInfoT.commandID == 1505 && 
						Globals.windowPhysicalSize >= 700 && 
						isLandscape) {
					bigFontInt = 2;
				}
				else 
				{
					bigFontInt = bigFonts ? 1 : 0;
				}
			}
			else 
			{
				bigFontInt = bigFonts ? 1 : 0;
			}
			
			setSLInfoButtonColors(toolBarLayout, sLInfoT, 0, bigFontInt, Globals.TOOLICON_FORTOOLBAR);
			
			
		}
		
		if (Globals.isCrawfisher()) {
			int rCount = nativeLib.getRightToolBarCount();
			boolean bigFonts2 = (Globals.gToolbarOptions & 1) != 0;
			for(int toolBarnum2 = 0; toolBarnum2 < rCount; toolBarnum2++)
			{
				
				sLInfoT = nativeLib.getRightToolBarSLInfoFromIndex(toolBarnum2);
	
				// Null entries are skipped without stopping the loop.
				if (sLInfoT == null) continue;
				
				int bigFontInt2 = bigFonts2 ? 1 : 0;
	
				if (rightToolbarLayout != null)
					setSLInfoButtonColors(rightToolbarLayout, sLInfoT, 0, bigFontInt2, Globals.TOOLICON_FORTOOLBAR);
			}
				
		}
			
	}
	
	private void iSaveDefaultDimensions() {
		// Only the toolbar options are persisted; the size is refreshed from the native side each
		// time.
		Globals.gToolbarOptions = nativeLib.getToolbarOptions();
		Globals.gToolBarSize = nativeLib.getToolbarSize();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putInt( "toolbarOptions", Globals.gToolbarOptions);
			editor.commit();
		}

	}

	
	private void iResetDashStyle() 
	{
		int currOrientation = getResources().getConfiguration().orientation;
		// Portrait gives 1; landscape, square and undefined orientations give 0.
		setDashOrientation(currOrientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0);
	}

	private void iResetToolbar( int toolBarFlags)
	{
		
		// The options must be stored before setUIColors, which reads the large-size bit from them.
		Globals.gToolbarOptions = toolBarFlags;
		
		Globals.gToolBarSize = nativeLib.getToolbarSize();
		setUIColors();
		
		ViewGroup.LayoutParams vlp = topBarMainLayout.getLayoutParams();
		// The height is reset to wrap content so the top bar re-measures for the new toolbar size.
		vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		topBarMainLayout.setLayoutParams(vlp);
		
		screenLayout.requestLayout();
		
	}
	
	private Rect iGetToolItemRect(int numItem)
	{
		// fixed bounds, independent of the item
		Rect myRect = new Rect(0,0,1000,1000);
		
		return myRect;
	}
	
	private Rect iGetTiledDashRect()
	{
		// The bounds are in the parent's coordinates, not the screen's.
		Rect myRect = new Rect(tiledDashView.getLeft(), tiledDashView.getTop(), tiledDashView.getRight(), tiledDashView.getBottom());
		return myRect;
	}

	private void iPointsDialog(String databaseType, String databaseName, long databaseID) {
		Bundle pointListBundle = new Bundle();
		String edition = "point";

		pointListBundle.putString("accountName", "");
		pointListBundle.putString("id", "");
		pointListBundle.putString("activateTab", "");
		pointListBundle.putString("dbType", databaseType);
		pointListBundle.putString("dbName", databaseName);
		pointListBundle.putLong("dbID", databaseID);
		
		if (Globals.edition == 17)
		{
			// In edition 17, route databases and the "My Points" database open as "trap" lists;
			// all others as "point" lists.
			if(databaseType.equals("route") || (databaseType.equals("pointdb") && databaseName.equals("My Points")))
				edition = "trap";
			else 
				edition = "point";
		}
		
		pointListBundle.putString("pointType", edition);	
		Intent ViewPointListInt = new Intent(this, Globals.getClass("ViewPoints")); 
		ViewPointListInt.putExtras(pointListBundle); 
		
		inSubActivity = true;
	    // Request code 3 identifies this result when the list activity returns.
	    startActivityForResult(ViewPointListInt, 3);
	}

	void iDashItemMenu(int index, int currentVal, int numItems, int pSize,
			int fSize, String[] items, int[] itemList, int si, int dashType) {
		
		Bundle dashInfoBundle = new Bundle();
		dashInfoBundle.putInt( "dashIndex", index);		
		
		dashInfoBundle.putStringArray("dashStringArray",items);
		dashInfoBundle.putInt("popupCount",si);
		dashInfoBundle.putIntArray("dashIDArray", itemList);
		dashInfoBundle.putInt( "selectedID", currentVal);
		dashInfoBundle.putInt( "setting", numItems);
		dashInfoBundle.putInt( "dataFontIndex", pSize);
		dashInfoBundle.putInt( "unitsFontIndex", fSize);
		dashInfoBundle.putInt( "dashType", dashType);

		Intent dashChoiceDialogInt = new Intent(this, Globals.getClass("DashItemDialog"));
		dashChoiceDialogInt.putExtras(dashInfoBundle); 
		inSubActivity = true;
		// Request code 6 identifies the dash item choice when it returns.
		startActivityForResult(dashChoiceDialogInt, 6); 
	}

	
	private void iPointDatabasesDialog() {
		
		iDBDialog("pointdb",0);
	}
	
	private void iSetAppMode(String appModeName)
	{
		// no mode-specific handling is done here
		if (appModeName.equals("addtrap")) {
		}
		else if (appModeName.equals("dive")) {
		}
	}

	private void iSetNightModeState(int mode, int viewType, boolean doInvalidate ) {
		// The mode is stored even when no redraw is requested.
		Globals.nightMode = mode;
		if (doInvalidate) {
			setUIColors();
		}
	}
	
	private void iShowStatusMsg(int displayTime, String theString)
	{
    	final Toast toast = Toast.makeText(getApplicationContext(),
    			theString,
    			 (displayTime > 3 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
         toast.show();
	}
	
	void iReportFeatureUpgrade(final int neededProductLevel, String customWarning)
	{
		try 
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.pw58upgradestring);
	        if (customWarning != null)
	        	builder.setMessage( customWarning);
	           
	        builder.setPositiveButton(R.string.pw42detailsstring, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	
	    			inSubActivity = false;

	            	// Level 2 selects the first upgrade message; any other level selects the
	            	// second.
	            	String upgradeMsg = neededProductLevel == 2 ? "UPGRADE_TO_EXP" : "UPGRADE_TO_PRO";
	            	showUpgradeDialog(upgradeMsg);
	            }
	        });
	        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	inSubActivity = false;
	            }
	        });
	        builder.setCancelable(true);
    		
    		inSubActivity = true;
	        builder.create().show();
		}

		catch(Exception e) 
		{
			Globals.LogException("PathAway", "iMessageBoxOK Exception", e);
		}
	}

	private int postMessageBoxOK(String title, String message)
	{
		// Only one deferred message is held; a second posting before the first is shown replaces
		// it.
		postedMessageTitle = title;
		postedMessageDetail = message;
		
		Message msg = new Message();
        msg.obj = null;
        msg.arg1 = 5;
        // Handler code 5 shows the held message after a 2000 ms delay.
        handler.sendMessageDelayed(msg, 2000);
        
        return 0;
	}
	
	
	private int iMessageBoxOK(String title, String message)
	{
		final String msg = message;
		final String title2 = title;
		
		// While the activity is stopped or paused, the box is deferred through the handler instead
		// of being shown.
		if (gStopped || gPaused) 
		{
			postMessageBoxOK(title2,msg);
		}
		else
		{
	    	// Dialogs must be built on the UI thread, since this may be called from another
	    	// thread.
	    	runOnUiThread(new Runnable() {  
	    		public void run() 
	    		{  
	    			try 
	    			{
	    		        AlertDialog.Builder builder = new AlertDialog.Builder(PathAwayPro.this);
	    		        if (title2 != null)
	    		        	builder.setTitle(title2);
	    		        if (msg != null)
	    		        	builder.setMessage( msg);
	    		        builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
	    		            public void onClick(DialogInterface dialog, int id) {
	    		            	inSubActivity = false;
	    		            	dialog.dismiss();
	    		            }
	    		        });
	    		        builder.setCancelable(true);
	  
	        		
	        		inSubActivity = true;
	    		    builder.create().show();
	    			}

	    			catch(Exception e) 
	    			{
	    				Globals.LogException("PathAway", "iMessageBoxOK Failed", e);
	    			}
	    			
	    		 } 
	    	}); 
		
		}
		
		
		return 0;

        
        
	}
	
	private void iConfirmWebMapActivate()
	{

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String webMapName = nativeLib.getWebMapMapName();
		// A null map name becomes empty, since replaceFirst cannot take null.
		if (webMapName == null) webMapName = "";
		String allMsgs2 = getResources().getString(
				R.string.pw55confirmactivatewebmap);
		// The resource text is split on '|'; field 1 is the title and field 2 the message, so it
		// needs at least three fields.
		String[] allMsgs = allMsgs2.split("\\|");

		String dialogMsg = allMsgs[2];
		// The first "^1" in the message is replaced by the map name.
		dialogMsg = dialogMsg.replaceFirst("\\^1", webMapName);


		builder.setTitle(allMsgs[1]);
		builder.setMessage(dialogMsg);

		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						inSubActivity = false;


						nativeLib.XTraverseProductActivate(true);


						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						nativeLib.XTraverseProductActivate(false);


						inSubActivity = false;
						// Action for 'NO' Button
						dialog.dismiss();
					}
				});
		builder.setCancelable(true);
		inSubActivity = true;
		builder.create().show();

	}

	
	private void iConfirmAction(final int AIDA, String prompt, 
			String prompt2,String prompt3,String prompt4,String string, final String sA, final int actI)
	{
		AlertDialog.Builder builderA = new AlertDialog.Builder(this);
		
		builderA.setTitle(prompt);
		builderA.setMessage(prompt2);
		
        builderA.setPositiveButton(prompt3, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
				// Action for 'Yes' Button
	            	
					inSubActivity = false;
	            	nativeLib.doConfirmedAction(AIDA,1, sA,actI);
		            dialog.dismiss();
				}
			});
		builderA.setNegativeButton(string, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
				inSubActivity = false;
				
				nativeLib.doConfirmedAction(AIDA,2, sA,actI);
				dialog.dismiss();
				}
			});
		
		// The third button exists only when a third label is given.
		if (prompt4  != null)
		{
			builderA.setNeutralButton(prompt4 , new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
					inSubActivity = false;
		           	 nativeLib.doConfirmedAction(AIDA,3, sA, actI);
					dialog.dismiss();
					}
				});			
		}
		
		// Not cancelable, so the native side always gets a choice: 1 for the positive button, 2
		// for the negative, 3 for the neutral.
		builderA.setCancelable(false);
		inSubActivity = true;
	    builderA.create().show();
	}
	
	
	void iConfirmDownloadOfflineWebmaps(int p1, int p2, int maxZoom)
	{
		Bundle downloadBundle = new Bundle();
		
		downloadBundle.putInt("areaType",0); 
		downloadBundle.putInt("startZoom",p1); 
		downloadBundle.putInt("endZoom",p2); 
		downloadBundle.putInt("maxZoom",maxZoom); 
		
		Intent infoDialogInt = new Intent(this, Globals.getClass("OfflineWebmapsDialog"));
		infoDialogInt.putExtras(downloadBundle); 
		
		inSubActivity = true;
	    // Request code 31 identifies the offline download result.
	    startActivityForResult(infoDialogInt, 31); 
	}

	
	private void iPlaySoundFile(String soundFileName)
	{
		Util.playSoundFile(soundFileName);
	}

	private void iPlaySoundResource(String soundFileName)
	{
		Message msg = new Message();
        msg.obj = null;
        msg.arg1 = 7;
        
        // Handler code 7 plays the sound resource named in obj.
        msg.obj = new String( soundFileName);
        
        handler.sendMessage(msg);
	}

	
	
    public int iGetExternalMediaCount()
    {
    	return Globals.getExternalMediaCount();
    }
	public int iGetExternalFolderCount()
    {
    	return Globals.getExternalFolderCount();
    }
	public String iGetExternalFolder(int i)
    {
    	return Globals.getExternalFolder(i);
    }
    public String iGetSecondExternalMediaName() {
    	return Globals.getSecondExternalMediaName();
    }
	
    public String iGetExternalMediaName(int index) {
		return Globals.getExternalMediaName(index);
    }

	
	private String iGetUUID()
	{
		// A new random UUID is produced on every call, in its 36-character text form.
		UUID myUUID = java.util.UUID.randomUUID();
		String myID = myUUID.toString();
		return myID;
	}
	
	private void iShowGPSTrackerSubscription()
	{
		// Returns at once while a login is pending, and shows the login only when the login state
		// is nonzero.
		if (mPathAwayLoginWaiting)
			return;
		
		if (Globals.mLoginState != 0)
		{
			// This Thread is never started; runOnUiThread only calls its run method on the UI
			// thread.
			Thread loginThread = new Thread() {
				public void run() {
					showPathAwayLoginDialog(getBaseContext(), "login", "PW", "ShareLocation", "Please Login to Share your Location", "");
				}
			};

			mainActivity.runOnUiThread(loginThread);

		}

	}

	public String iGetUserID()
	{
		return Globals.iGetUserID();
	}
	public String iGetUsername()
	{
		return Globals.iGetUsername();
	}
	
	private String iGetUID()
	{
		return Util.getUID(this);
	}
	
	private void iSetMonitorSMSInbox(boolean enabled)
	{        
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("monitorSMSInbox", enabled);
		editor.commit();		
	}
	
	
// System based functions
	
	String iRegGetString(String path, String variable, int sizeWanted)
	{
		String sA = null;
		
		try
		{
		
			// Both settings methods ignore the path and size arguments and use one preferences
			// file named by the base edition.
			SharedPreferences settings = getSharedPreferences(Globals.mBaseEdition,0);

			sA = settings.getString(variable,null);
		}
		catch (Exception e) {;}

	    return sA;
	
	}
	
	
	boolean iRegSetString(String file_Name,String theString,String value)
	{

		try
		{
			SharedPreferences settings = getSharedPreferences(Globals.mBaseEdition,0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(theString, value);
			editor.commit();
		
		}
		catch (Exception e) {;}
		
	    // Always returns true, even when the write failed.
	    return true;
	
	}
	
	
	
	int createLocalLicenseFile(String fileName)
	{
		OutputStream os;
		String massDir = Globals.getMassDir();
		
		// A zero merge stamp is replaced by the current time in whole seconds and stored back, so
		// later license files reuse the same stamp; 5,000 ms gives 5.
		if (Config.gFlashDriveMergeDateStamp == 0) Config.gFlashDriveMergeDateStamp = ((long) System.currentTimeMillis()/1000);
		
		this.setCurrentDeviceDatabaseMergeDate(Config.gFlashDriveMergeDateStamp);
		
		long mergeDate = Config.gFlashDriveMergeDateStamp;
		

		// The time is divided by 1000 and truncated to an int, so 12,345 becomes 12.
		String fileDateStamp = iGetLocaleFormattedDate( (int) (((double)iGetCurrentTime())/1000.0));

		
		ArrayList<String> headerLines = new ArrayList<String>();

		{
			
			headerLines.add("This file ensures only registered companies use the software.");
			headerLines.add("Altering this file will prevent you from using the software.");
			headerLines.add("Do not change the name of this file from 'Crawfisher.lmn'");
			headerLines.add("File created on " + fileDateStamp );
			
			headerLines.add(" " );
			headerLines.add("Company:" + Config.gCompanyName);
			headerLines.add("Product Version:" + this.getCurrentAppVersion());
			headerLines.add("Data Source:" + Config.gCompanyName);
			headerLines.add("Number Of Licences:" + Config.gLicenseCount);
			headerLines.add("Expiry Date:" + Config.gLicenseExpiryDate);
			headerLines.add("Merge Date:" + mergeDate);
			headerLines.add("CheckSum");

		}
		
		try 
		{
		     // The directory and file name are joined with no separator, so massDir must already
		     // end with one; ".lmn" is always appended.
		     os = new FileOutputStream(massDir + fileName + ".lmn");
		     
		     byte[] tempByte;
		     int count;
		     Iterator<String> it = headerLines.iterator();
		     String line;
		     String terminator = System.getProperty("line.separator");
		     while (it.hasNext()) {

		    	 line = it.next();
		    	 tempByte = (line+terminator).getBytes();
		    	 count = tempByte.length;
		    	 os.write(tempByte, 0, count);		    	 
		     }
		     // the encoded block also carries the identifying fields
		     headerLines.add("CompanyID:" + Config.gCompanyID);
		     headerLines.add("RandKey:" + Config.gRandKey);
		     headerLines.add("MergeDate:" + mergeDate);

		     // The encoded block covers every readable header line plus the three identifying
		     // fields, in that order.
		     byte[] outBytes = Config.encodeLMN(headerLines);
				 
		     int bytesLen = outBytes.length;
				 
		     // The encoded bytes follow straight after the last readable line and its line
		     // separator.
		     os.write(outBytes, 0, bytesLen);
		     os.flush();
		     os.close();
		     
		     return 0;
		} 
		catch (IOException e) 
		{
			Globals.LogException("PathAway", "Error iCreateflashDrive", e);
			// Any write failure returns -1; 0 means the whole file was written.
			return -1;
		}
	}
	

	
	public String getUSBVolumeName()
	{
		// The second volume name is used whenever it is non-empty; otherwise the first is used.
		return Config.gUSBCFVolumeName.length() == 0 ? Config.gUSBVolumeName : Config.gUSBCFVolumeName;
	}
		    
	//***********************************************************************
	private int startCreateMasterFlashDrive() {
        double d = iGetCurrentTime();
        int epoch = (int)(d / 1000);
        iGetLocaleFormattedDate(epoch);

        final String tempLicenseFileName = "Crawfisher.lmn";
        
        String path = Globals.getMassDir();
        
        // create temporary license file for operator that we will copy to drive
		int rc = createLocalLicenseFile("Crawfisher");
		int result;
		if (rc != 0) {
			iMessageBoxOK("Create Master Flash Drive on " + getUSBVolumeName(), 
							"Failed to Create Master Flash Drive.\n" +
							"Could not write to local file.");
			result = -28;
		} else {

			nativeLib.setDatabaseLock(1);
			int oldOpMode = nativeLib.getOperatorMode();

			pathAwayDB.setDBLockedState(1);
			Globals.gDatabaseOperationInProgress = true;

			int renameResult = Globals.gUSBSupport.renameUsbVolumeLabel("M_" + Config.gCompanyName);
			if (renameResult < 0) {
				iMessageBoxOK("Create Master Flash Drive on " + getUSBVolumeName(), 
								"Failed to Create Master Flash Drive.\n" +
								Globals.gUSBSupport.lastErrorMessage);
				return renameResult;
			}

			Globals.gUSBSupport.assignMasterAsLicenseUSBDrive();
			PathAwayApp.setProgressMessage("Copying License File");
			
			// set MergeDateStamp to current time if not yet set
			if (Config.gFlashDriveMergeDateStamp == 0) {
				Config.gFlashDriveMergeDateStamp = System.currentTimeMillis() / 1000;
			}
			setCurrentDeviceDatabaseMergeDate(Config.gFlashDriveMergeDateStamp);
			Globals.Log("PathAway", "Backup to USB MergeDateStamp: " + Config.gFlashDriveMergeDateStamp);

			// copy the license file
			result = Globals.gUSBSupport.copyToUSBFile(path + tempLicenseFileName, 
													tempLicenseFileName, false);
			if (result == 0) {
				// copy the database file
				PathAwayApp.setProgressMessage("Copying Master Database File");
				result = Globals.gUSBSupport.copyToUSBFile(path + PathAwayDB.getDatabaseName(), 
														Globals.getDBNameForOperatorMode(3), true);
				
				saveBackupUSBDateStamp(result, oldOpMode);
			
			}
		}
		
		if (pathAwayDB != null) {
			pathAwayDB.setDBLockedState(0);
		}

		final int finalResult = result;
		final Thread thread2 = new Thread()
		{
			@Override
			public void run() {
				// delete the temporary license file
				String path = Globals.getMassDir();
				File file = new File(path + tempLicenseFileName);
				try {
					file.delete();
				} catch(Exception e) {
					Globals.LogException("PathAway", "Error Deleting temporary LMN file", e);
				}
				PathAwayApp.finishProgress();
				inSubActivity = false;
				pathAwayDB.setDBLockedState(0);

				nativeLib.setDatabaseLock(0);
				Globals.gDatabaseOperationInProgress = false;
				
				String s;
				
				if (finalResult == 0) {
					s = "Successfully created Master Flash drives.\n\n" +
							"Ensure this drive is inserted each time you run the App in Master mode.";
				} else {
					s = "Failed copying Data files to Master Flash drive." + finalResult + ". ";
					String errMsg = Globals.gUSBSupport.lastErrorMessage;
					if (errMsg != null) {
						s = s + " \n" + errMsg;
					}
				}
				Globals.LogD("PathAway", s);
				iMessageBoxOK("PathAway", s);
				
				
			}
		};

		mainActivity.runOnUiThread(thread2);

		return rc;	// return initial error code, if any
		
	}
	
	//***********************************************************************
	private int startCopyAllFlashDrives() {
        double d = iGetCurrentTime();
        int epoch = (int)(d / 1000);
        iGetLocaleFormattedDate(epoch);

        final String tempLicenseFileName = "Crawfisher.lmn";
        
        String path = Globals.getMassDir();
        
        // create temporary license file for operator that we will copy to drive
		int rc = createLocalLicenseFile("Crawfisher");
		int result;
		if (rc != 0) {
			result = -28;
		} else {

			nativeLib.setDatabaseLock(1);
			pathAwayDB.setDBLockedState(1);
			Globals.gDatabaseOperationInProgress = true;

			result = Globals.gUSBSupport.copyToAllUSBDrives(getBaseContext(), path, tempLicenseFileName, 
														PathAwayDB.getDatabaseName());
		}
		
		if (pathAwayDB != null) {
			pathAwayDB.setDBLockedState(0);
		}

		final int finalResult = result;
		final Thread thread2 = new Thread()
		{
			@Override
			public void run() {
				// delete the temporary license file
				String path = Globals.getMassDir();
				File file = new File(path + tempLicenseFileName);
				try {
					file.delete();
				} catch(Exception e) {
					Globals.LogException("PathAway", "Error Deleting temporary LMN file", e);
				}
				PathAwayApp.finishProgress();
				inSubActivity = false;
				pathAwayDB.setDBLockedState(0);
				nativeLib.setDatabaseLock(0);
				Globals.gDatabaseOperationInProgress = false;
				
				int oldOpMode = nativeLib.getOperatorMode();
				saveBackupUSBDateStamp(0, oldOpMode);
					
				String deviceListStr = getUSBDeviceCopiedToStr();
				String s;
				
				if (finalResult == 0) {
					s = "Successfully copied Data to all " + Globals.gUSBSupport.drivesCopied + " Flash drives.\n" +
							deviceListStr;
				} else {
					if (finalResult == -10) {
						s = "Copied to only " + Globals.gUSBSupport.drivesCopied + " of " + Globals.gUSBSupport.totalDrives + " Flash drives.\n" +
								deviceListStr;
					} else if(finalResult == -222) {
						s = "Create Flash drives interrupted. Copied " + 
								Globals.gUSBSupport.drivesCopied + " of " + Globals.gUSBSupport.totalDrives + " Flash drives.\n" +
								deviceListStr;
					} else if(finalResult == -28) {
						s = "Failed Creating Flash drive data File.";
					} else {
						s = "Failed copying Data files to Flash drives." + finalResult + ". ";
					}
						
					String errMsg = Globals.gUSBSupport.lastErrorMessage;
					if (errMsg != null) {
						s = s + " \n" + errMsg;
					}
				}
				if (mCopyAfterMerge) {
					s = "Merge Result: " + mMergeReport + "\n\n" + s;
				}
				
				Globals.LogD("PathAway", s);
				iMessageBoxOK("PathAway", s);
				
				
			}
		};

		mainActivity.runOnUiThread(thread2);

		return rc;	// return initial error code, if any
		
	}
	
	
	//***********************************************************************
	private int createMasterFlashDrive() {
		
		try {
            PathAwayApp.progressDialog = new ProgressDialog(this);

            PathAwayApp.progressDialog.setMessage("Generating Master Flash Drive on " + getUSBVolumeName());
            
            PathAwayApp.progressDialog.setIndeterminate(false);
            PathAwayApp.progressDialog.setCancelable(false);
            PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);

    		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		PathAwayApp.progressDialog.setMax(100);

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), 
    				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PathAwayApp globalVariable = (PathAwayApp) getApplicationContext();
                        Toast.makeText(getBaseContext(), "Create Master Flash Drive cancelled.", 
        				        Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

            inSubActivity = true;
            gMergeDateStamp = 0;

            PathAwayApp.progressDialog.show();

		} catch(Exception e) {
			Globals.LogException("PathAway", "Error createMasterFlashDrive: ", e);
			return -1;
		}

		changeOperatorName("M_" + Config.gCompanyName);
		Globals.gUSBSupport.setAsMasterLicenseDrive();
		
		
		nativeLib.setDatabaseLock(1);
		Globals.gDatabaseOperationInProgress = true;
		pathAwayDB.addListener(this);

		new Thread() {
			public void run() {
				pathAwayDB.setDBLockedState(1);
				PathAwayApp.setProgressMessage("Preparing to create Master Flash Drive on " + getUSBVolumeName());
				startCreateMasterFlashDrive();
			}
		}.start();

		return 0;
	}
	
	//***********************************************************************
	private int createFlashDrives() {
		
		try {
            PathAwayApp.progressDialog = new ProgressDialog(this);

            PathAwayApp.progressDialog.setMessage("Generating All Flash Drives");

            PathAwayApp.progressDialog.setIndeterminate(false);
            PathAwayApp.progressDialog.setCancelable(false);
            PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);

    		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		PathAwayApp.progressDialog.setMax(100);

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), 
    				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PathAwayApp globalVariable = (PathAwayApp) getApplicationContext();
                        Toast.makeText(getBaseContext(), "Copy to Flash Drives cancelled.", 
        				        Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

            inSubActivity = true;
            gMergeDateStamp = 0;

            PathAwayApp.progressDialog.show();

		} catch(Exception e) {
			Globals.LogException("PathAway", "Error createFlashDrives: ", e);
			return -1;
		}

		nativeLib.setDatabaseLock(1);
		Globals.gDatabaseOperationInProgress = true;
		pathAwayDB.finishMergeSession(this);

		// clear all record update flags so we can copy all records to the drives
		PathAwayApp.progressDialog.setMessage("Clearing all Update Flags in database");

		pathAwayDB.addListener(this);

		new Thread() {
			public void run() {
				pathAwayDB.clearAllRecordUpdateFlags(PathAwayPro.this, true, true, false);
				// now start the copy operation
				PathAwayApp.setProgressMessage("Preparing to copy to Flash Drives");
				startCopyAllFlashDrives();
			}
		}.start();

		return 0;
	}
	
	//***********************************************************************
	private int copyAppUpdateToAllFlashDrives() {
		
		try {
            PathAwayApp.progressDialog = new ProgressDialog(this);

            PathAwayApp.progressDialog.setMessage("Copying App Update to All Flash Drives");

            PathAwayApp.progressDialog.setIndeterminate(false);
            PathAwayApp.progressDialog.setCancelable(false);
            PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);

    		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		PathAwayApp.progressDialog.setMax(100);

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), 
    				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PathAwayApp globalVariable = (PathAwayApp) getApplicationContext();
                        Toast.makeText(getBaseContext(), "Copy to Flash Drives cancelled.", 
        				        Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

            inSubActivity = true;

            PathAwayApp.progressDialog.show();

		} catch(Exception e) {
			Globals.LogException("PathAway", "Error createFlashDrives: ", e);
			return -1;
		}

		
		new Thread() {
			public void run() {
				// ok, now start the copy operation, returns immediately
				PathAwayApp.setProgressMessage("Preparing to copy to Flash Drives");
				startCopyAppUpdateToAllFlashDrives();
			}
		}.start();

		return 0;
	}
	
	//***********************************************************
	void confirmCopyAppUpdateToAllFlashDrives() {
		String deviceListStr;
		int count;
		
		deviceListStr = getUSBDeviceListStr();
		count = Globals.gUSBSupport.getValidDrivesCount(dbContext());
		if (count <= 0) {
			iMessageBoxOK(
					"Copy App Update to All Flash Drives",
					"There are no flash drives detected. Ensure the drives are inserted.\n");
			return;
		}
		new AlertDialog.Builder(this)
		.setTitle("Copy App Update to All Flash Drives")
		.setMessage("This operation will copy the latest downloaded App Update to All of the Flash Drives.\n" +
					count + " Flash drives found: \n" + deviceListStr)
		.setPositiveButton("Start",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startCopyAppUpdateToAllFlashDrives();
			}
		}).setNegativeButton("Cancel", null).create().show();
	}			

	void installAppUpdateFromDownloadFolder() {
		doInstallApp(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + Globals.mBaseEdition + "Install.apk");
	}

	//***********************************************************
	void copyAppUpdateFromFlashDrive() {
        PathAwayApp.createProgressDialog(this, "Install from Flash Drive", "Installing from Flash Drive");
		// now add cancel button to dialog
		PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				dialog.dismiss();
				PathAwayApp.finishProgress();
			}
		});
		PathAwayApp.progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				final String destFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + Globals.mBaseEdition + "Install.apk";
				final int res = Globals.gUSBSupport.copyFromUSBFile(destFileName, Globals.mBaseEdition + "Install.apk", true);

				PathAwayPro.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (PathAwayApp.isProgressCancelled()) {
							return;
						}
						PathAwayApp.finishProgress();
						if (res == 0) {
							doInstallApp(destFileName);
						} else {
							Globals.LogD("PathAway", "Error copying App Update from Flash Drive");
							iMessageBoxOK("PathAway", "Error copying App Update from Flash Drive");
						}
					}
				});
			}
		}.start();
	}
	
	//***********************************************************
	void iInstallAppUpdateFromFlashDrive() {
		new AlertDialog.Builder(this).setTitle("Install App Update from the Flash Drive?")
				.setMessage("This operation will install the App Update from the Flash Drive.")
				.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						copyAppUpdateFromFlashDrive();
					}
				})
				.setNegativeButton("Cancel", null).create().show();
	}			
	
	//***********************************************************
	void iInstallAppUpdateFromDownloadFolder() {
		new AlertDialog.Builder(this).setTitle("Install App Update from the Download folder?")
				.setMessage("This operation will install the App Update from the \"Download\" folder on your device.")
				.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						installAppUpdateFromDownloadFolder();
					}
				})
				.setNegativeButton("Cancel", null).create().show();
	}			

	//***********************************************************
	void iCopyAppUpdateToAllFlashDrives() {
		
		if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= 29) {
			Globals.openFileSelectorURI(this, 74, 
					null, false);

		} else {
	        Intent intent = new Intent(getBaseContext(), Globals.getClass("FileDialog"));
	        intent.putExtra("START_PATH", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

	        intent.putExtra("SELECTION_MODE", 1);
	        intent.putExtra("MULTI_SELECT", false);
	        intent.putExtra("FILE_TYPE", 5);
	        
	        inSubActivity = true;

	        startActivityForResult(intent, 74);
		}
	}
	
	//***********************************************************************
	private int startCopyAppUpdateToAllFlashDrives() {
		
		try {
            PathAwayApp.progressDialog = new ProgressDialog(this);

            PathAwayApp.progressDialog.setMessage("Copying App Update to All Flash Drives");

            PathAwayApp.progressDialog.setIndeterminate(false);
            PathAwayApp.progressDialog.setCancelable(false);
            PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);

    		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		PathAwayApp.progressDialog.setMax(100);

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), 
    				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PathAwayApp globalVariable = (PathAwayApp) getApplicationContext();
                        Toast.makeText(getBaseContext(), "Copy to Flash Drives cancelled.", 
        				        Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

            inSubActivity = true;

            PathAwayApp.progressDialog.show();

		} catch(Exception e) {
			Globals.LogException("PathAway", "Error createFlashDrives: ", e);
			return -1;
		}

		new Thread() {
			@Override
			public void run() {
				String destName = Globals.mBaseEdition + "Install.apk";
				
				// just copy the App Update file
				final int finalResult = Globals.gUSBSupport.copyFileToAllUSBDrives(PathAwayPro.this.getBaseContext(), 
																				mLastestAppUpdateFileName, destName);
				
				PathAwayPro.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PathAwayApp.finishProgress();
						inSubActivity = false;
						String deviceListStr = getUSBDeviceCopiedToStr();
						String s;
						
						if (finalResult == 0) {
							s = "Successfully copied App Update to all " + Globals.gUSBSupport.drivesCopied + " Flash drives.\n" +
									deviceListStr;
						} else {
							if (finalResult == -10) {
								s = "Copied to only " + Globals.gUSBSupport.drivesCopied + " of " + Globals.gUSBSupport.totalDrives + " Flash drives.\n" +
										deviceListStr;
							} else if(finalResult == -222) {
								s = "Copy to Flash drives interrupted. Copied " + 
										Globals.gUSBSupport.drivesCopied + " of " + Globals.gUSBSupport.totalDrives + " Flash drives.\n" +
										deviceListStr;
							} else if(finalResult == -28) {
								s = "Failed Copy to Flash drive.";
							} else {
								s = "Failed copying to Flash drives." + finalResult + ". ";
							}
								
							String errMsg = Globals.gUSBSupport.lastErrorMessage;
							if (errMsg != null) {
								s = s + " \n" + errMsg;
							}
						}
						Globals.LogD("PathAway", s);
						iMessageBoxOK("PathAway", s);
					}
				});
			}
		}.start();

		return 0;
	}

		
	
	//***********************************************************************
	private int iCopyFile(String source, String target) {
		Globals.LogD("PathAway", "iCopyFile from: " + source + " to Name: " + target);

        InputStream mInput;
        OutputStream mOutput;
        byte[] buf = new byte[1024];
        int n;
        
		try {
	    	mInput = new FileInputStream(source);
			mOutput = new FileOutputStream(target);
			while ((n = mInput.read(buf)) > 0) {
			   mOutput.write(buf, 0, n);
			}
			mOutput.flush();
			mOutput.close();
			mInput.close();

		}catch (IOException e) {
			Globals.LogException("PathAway", "Error iCopyFile", e);
			return -1;
		}
		return 0;
	}
	//***********************************************************************
	private String iReadTextFile(String path) {
        final String LINE_SEPARATOR = "\n";

		StringBuilder sb = new StringBuilder();

        try {
           	File file = new File(path);
        	if (!file.exists())
        		return null;
        	
        	BufferedReader br = new BufferedReader(new FileReader(file));

        	String line;
        	int i;
        	i = 0;
        	while ((line = br.readLine()) != null) {
        		if (i > 0)
        			sb.append(LINE_SEPARATOR);
        		sb.append(line);
        		i++;
        	}
        	br.close();
        	return sb.toString();
        } catch (IOException e) {
			Globals.LogException("PathAway", "Error ReadTextFile", e);
        }
        return null;

	}


	boolean needToRestoreDatabase() {
		boolean answer = false;
		String thatDBPath = Globals.getBackupFolder();
		int operatorMode = nativeLib.getOperatorMode();
		String dbName = Globals.getDBNameForOperatorMode(operatorMode);
		String backupFileName = thatDBPath + dbName + ".bak";
		File backupFile = new File(backupFileName);

		String internalDBPath = PathAwayDB.getDatabaseFullName();
		File internalDBFile = new File(internalDBPath);
		String operatorModeChar = Globals.getDBExtForOperator(operatorMode);

		if (backupFile.exists()) {
			// if we don't have an internal DB, always restore it from backup
			if (!internalDBFile.exists()){
				answer=true;
				Globals.Log("PathAway", "Database doesn't exist but a backup does. Need to Restore Database from: " + backupFileName + " to: " + internalDBPath );
			} else {

				// We have both a backup and an existing DB - if the backup is newer than the DB, we will restore it from backup

				//next 4 lines used when comparing the date of the db file to the backup file
				long backupModified = backupFile.lastModified();
				long internalDBModified = internalDBFile.lastModified();
				long backupDateStamp = PreferenceManager.getDefaultSharedPreferences(this).getLong("backupDateStamp"+ operatorModeChar , 0);
				if (internalDBModified < backupDateStamp) internalDBModified = backupDateStamp;
				if (backupModified > internalDBModified+5000) {
					answer = true;
					Globals.Log("PathAway", "Backup is newer than existing database. Need to Restore Database from: " + backupFileName + " to: " + internalDBPath );
				}
			}
		}
		return answer;
	}

	boolean needToRestoreDatabaseFromUSB(long usbBackupModified, int operatorMode) {
		boolean answer = false;


		String internalDBPath = PathAwayDB.getDatabaseFullName();
		File internalDBFile = new File(internalDBPath);
		String operatorModeChar = Globals.getDBExtForOperator(operatorMode);

		// if we don't have an internal DB, always restore it from any backup
		if (!internalDBFile.exists()) {
			answer = true;
			gFlashDriveIsNewer = true;
			Globals.Log("PathAway", "Database doesn't exist but a backup on USB (" + getUSBVolumeName() + ") does. Need to Restore Database to: " + internalDBPath);
			Globals.lastShutdown = true;
		} else {

			// We have both a backup and an existing DB - if the backup is newer than the DB, we will restore it from backup

			//next 4 lines used when comparing the date of the db file to the backup file
			long internalDBModified = internalDBFile.lastModified();
			long backupDateStamp = PreferenceManager.getDefaultSharedPreferences(this).getLong("backupUSBDateStamp"+ operatorModeChar , 0);
			if (internalDBModified < backupDateStamp) internalDBModified = backupDateStamp;
			String backupDate = Globals.getPrettyDateTime(usbBackupModified / 1000, false);
			String databaseDate = Globals.getPrettyDateTime(internalDBModified/1000, false);
			if (usbBackupModified > internalDBModified-5000) {
				answer = true;
				Globals.Log("PathAway", "USB Backup (" + getUSBVolumeName() + " - " + backupDate + " ) is NEWER than existing database (" + databaseDate + "). Need to Restore from USB Database to" + internalDBPath);
				gFlashDriveIsNewer = true;
			} else {
				Globals.Log("PathAway", "USB Backup (" + getUSBVolumeName() + " - " + backupDate + " ) is OLDER than existing database (" + databaseDate + "). May Need to USE " + Globals.whachamacallit + " Database" + internalDBPath);
				answer = !Globals.lastShutdown;
			}
		}
		return answer;
	}

	int bgMergeFile(String operatorName, String fileName, boolean toInternalDB, boolean saveDatabase) {
		int returnCode;

		returnCode =  mergeData(fileName,operatorName, "0",gMergeDateStamp, toInternalDB, saveDatabase);

		if (returnCode==0){
			Globals.Log("PathAway", "Merged Data from " + fileName + " - " + operatorName + " Successful\n" + pathAwayDB.mergeReportString);
			setProgress(100);

		} else {
			lastErrorMessage = lastErrorMessage + "Failed merging Data file from " + operatorName + " - " + fileName + "\n";
		}

		return returnCode;

	}

	void mergeFiles(String[] fileNames) {
		final String[]  fileList = fileNames;
		final String operatorName = nativeLib.getOperatorName();

		pathAwayDB.startMergeSessionDateStamp(getApplicationContext());

		// create and show the progress
		
		try {
			PathAwayApp.createProgressDialog(this, "Merge Database",  "Merging " +fileList[0]);
			PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Toast.makeText(getBaseContext(), "Merge Database cancelled.",Toast.LENGTH_LONG).show();
					dialog.dismiss();
					PathAwayApp.finishProgress();
				}
			});
			PathAwayApp.progressDialog.show();
			PathAwayApp.progressDialog.setMax(100);

		} catch (Exception e) {
			Globals.LogException("PathAway", "Error Downloading Data: ", e);
			PathAwayApp.finishProgress();
			return;
		}
		new Thread() {
			public void run() {
				String errMsg="";
				int errCode = 0;
				int fileCount = 0;
				String strMergeReport = "";
				for (int ii=0;ii<fileList.length;ii++) {
					Globals.Log("PathAway","Merge File start: " +fileList[ii]);

						int returnCode = bgMergeFile(operatorName, fileList[ii], true, true);
						if (returnCode == 0) {
							fileCount++;
							strMergeReport = strMergeReport + "\n" + pathAwayDB.mergeReportString;
						} else {
							errMsg = lastErrorMessage;
							errCode = returnCode;
						}
				}
				if (fileCount>0) errCode=0;
					final int result=errCode;
				final int fc = fileCount;
				final String mergeReport = strMergeReport;
				final String finalErrMsg = errMsg;
				runOnUiThread(new Runnable() {
					public void run() {
						final PathAwayApp app = (PathAwayApp) getApplicationContext();
						Globals.gDatabaseOperationInProgress=false;

						nativeLib.setDatabaseLock(0);
						PathAwayApp.progressDialog.setMessage("Reloading Data");
						nativeLib.reloadAllData(true,true);
						PathAwayApp.finishProgress();
						inSubActivity = false;
						pathAwayDB.gUpgradeDatabaseByMergeAll = false;

						if (result == 0) {
							if (fc>1) {
								iMessageBoxOK("PathAway",fc + " databases merged. " +  mergeReport);
							} else {
								iMessageBoxOK("PathAway","Merge completed. \n" +  mergeReport);
							}

						} else {
							iMessageBoxOK("PathAway","Merge Failed. " + finalErrMsg);
						}
					}
				});

			}
		}.start();

	}

	void mergeAllFilesInFolder(String path) {
		lastErrorMessage="";

		if (nativeLib.getOperatorMode() < 3) return;

		String dbName=PathAwayDB.getDatabaseName();
		String operatorName=nativeLib.getOperatorName();
		int pos = path.lastIndexOf("/");
		if (pos>0) {
			operatorName = path.substring(pos+1);
		}
		nativeLib.getSuperMode();
		Globals.isMasterOperatorName(operatorName);

		final String finalOperatorName=operatorName;

		// create and show the progress
		PathAwayApp.progressDialog = new ProgressDialog(this);
		PathAwayApp.progressDialog.setMessage("Merging folder");
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);

		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		PathAwayApp.progressDialog.setProgress(0);
		PathAwayApp.progressDialog.setMax(100);
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				inSubActivity=true;

				PathAwayApp app = (PathAwayApp) getApplicationContext();
				dialog.dismiss();
			}
		});
		inSubActivity=true;
		PathAwayApp.progressDialog.show();
		Globals.gDatabaseOperationInProgress=true;
		nativeLib.setDatabaseLock(1);

		pathAwayDB.startMergeSessionDateStamp(getApplicationContext());


		new Thread() {
			public void run() {

				File[] files = new File(path + "/").listFiles();

				if (files != null) {
					// sort the list
					Arrays.sort(files, new Comparator<File>() {
						public int compare(File f1, File f2) {
							String s1 = f1.getName();
							String s2 = f2.getName();
							return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
						}

					});

					int i=0;
					int mergeCount=0;
					if (files != null) {

						gMergeDateStamp = pathAwayDB.startMergeSessionDateStamp(PathAwayPro.this);
						int listLen=files.length;
						for (File ft : files) {
							Globals.LogD("PathAway","Merge: " + ft.getName() + " canRead:" + ft.canRead() + " isDir: " + ft.isDirectory());
							if (ft.canRead() && !ft.isDirectory()) {

								String thisfile = ft.getName();
								String ext = Globals.getFileExt(thisfile);
								if (thisfile.startsWith(dbName) && ".db;.bak;.bak1;.bak2;.bak3;.bak4;.bak5".contains(ext)) {
									long lastModified = ft.lastModified();
									long fileLength = ft.length();

									PathAwayApp.setProgressMessage("Merging: " + thisfile);
									int returnCode = bgMergeFile(finalOperatorName, ft.getAbsolutePath(), true, true);
									i++; //for progress
									PathAwayApp.setProgress(i * 100 / listLen);
									if (returnCode == 0) {
										mergeCount++;
									}
								}
							}
						}
					}
					final int finalMergeCount =mergeCount;
					final int finalCount = i;
					runOnUiThread(new Runnable() {
						public void run() {
							PathAwayApp app = (PathAwayApp) getApplicationContext();
							Globals.gDatabaseOperationInProgress=false;
							nativeLib.setDatabaseLock(0);
							nativeLib.reloadAllData(true,true);

							PathAwayApp.finishProgress();
							inSubActivity = false;

							String msgString = "Merge completed. " + finalMergeCount + " of " + finalCount + " merged.\n" + lastErrorMessage;
							iMessageBoxOK("PathAway",msgString);
						}
					});
				}
			}
		}.start();


	}


	private void iMergeFolder() {
		mCopyAfterMerge=false;
		Intent mcIntent = new Intent(this.getBaseContext(), FileDialog.class);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		String thisDefaultPath;
		if (Globals.edition == 17) {
			String companyID = sharedPreferences.getString("companyID", null);
			if (!Config.gCompanyID.equals(companyID)) {
				Globals.getMassDir();
			}
		}
		thisDefaultPath = sharedPreferences.getString("mergeFolder", iGetDocumentsFolder());
		String[] fList;
		fList = new String[1];
		fList[0] = thisDefaultPath;
		mcIntent.putExtra("START_PATH", thisDefaultPath);
		mcIntent.putExtra("START_FILE", "");

		mcIntent.putExtra("FOLDER_LIST", fList);
		mcIntent.putExtra("FOLDER_MAXCOUNT", 1);

		//can user select directories or not
		mcIntent.putExtra("SELECTION_MODE", 2);
		mcIntent.putExtra("MULTI_SELECT", false);
		mcIntent.putExtra("MUST_BE_WRITABLE", false);

		startActivityForResult(mcIntent, 56);
	}

	private void iMergeFile() {
		mCopyAfterMerge=false;
		Intent mcIntent = new Intent(this.getBaseContext(), FileDialog.class);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		String thisDefaultPath;
		if ((Globals.edition == 17)) {
			String companyID = sharedPreferences.getString("companyID", null);
			if (!Config.gCompanyID.equals(companyID)) {
				Globals.getMassDir();
			}
		}
		thisDefaultPath = sharedPreferences.getString("mergeFolder",iGetDocumentsFolder());
		mcIntent.putExtra("START_PATH", thisDefaultPath);

		//can user select directories or not
		mcIntent.putExtra("SELECTION_MODE", 1);
		mcIntent.putExtra("MULTI_SELECT", true);
		mcIntent.putExtra("MUST_BE_WRITABLE", false);

		startActivityForResult(mcIntent, 57);
	}

	public void doInstallApp(String fileName) {
		try {
			if (getPackageManager().canRequestPackageInstalls()) {
				Intent intent1 = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				File file = new File(fileName);
				Uri apkURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

				intent1.setDataAndType(apkURI, "application/vnd.android.package-archive");
				intent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(intent1, 76);
				saveLastShutdownState();
				System.exit(0);

			} else {
				Intent intent2 = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getApplicationContext().getPackageName()));
				startActivityForResult(intent2, 75);
			}
		}catch (Exception e) {
			Globals.LogException("PathAway","Update Error",e);
			iMessageBoxOK("Install App","Failed to run Install package.\nTry installing via the \"Download\" folder in Files App");
		}

	}

	public void installApp(String fileName, boolean autoInstall) {
		String shortName;
		mLastestAppUpdateFileName = fileName;
		File sourceFile = new File(fileName);
		shortName = sourceFile.getName();
		new AlertDialog.Builder(this).setTitle("Install App Update")
					.setMessage(shortName + " has been downloaded to your Downloads folder.\n"+
						"Do you want to install the new update now?")
					.setPositiveButton("Install",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doInstallApp(fileName);
					}})
				.setNegativeButton("Cancel",null).create().show();
	}

	public void updateApp() {
		PathAwayApp app = (PathAwayApp) getApplicationContext();

		int localVersion = getCurrentAppVersion();
		int versionServer = app.getLatestUpdateVersion(mainActivity);

			String appLink,installName;
			String downloadFolder =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/";
			installName = Globals.mBaseEdition + "Install.apk";
			File tmpFile = new File(installName);
			boolean workExists = tmpFile.exists();

			if (Globals.mBaseEdition.equals("Crawfisher")) {
				appLink = "https://updates.example/appsAndroidCrawfisher/" + Globals.mBaseEdition + versionServer;
			} else if (Globals.mBaseEdition.equals("PathAwayFree")) {
				appLink = "https://updates.example/appsAndroidPW5Trial/dist/" + Globals.mBaseEdition;
			} else if (Globals.mBaseEdition.equals("PathAwayLE")) {
				appLink = "https://updates.example/appsAndroidPW5LE/dist/" + Globals.mBaseEdition;
			} else if (Globals.mBaseEdition.equals("PathAwayExp")) {
				appLink = "https://updates.example/appsAndroidPW5Exp/dist/" + Globals.mBaseEdition;
			} else if (Globals.mBaseEdition.equals("PathAwayPro")) {
				appLink = "https://updates.example/appsAndroidPW5Pro/dist/" + Globals.mBaseEdition;
			} else
				return;
			appLink += ".apk";

		PathAwayApp.createProgressDialog(this,  "Download App Update",  "Downloading App Update");
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				PathAwayApp.finishProgress();
			}
		});
		PathAwayApp.progressDialog.show();
		HttpGetToFile liveCommThread2 = new HttpGetToFile(this, handler, appLink, downloadFolder + installName);
		liveCommThread2.setarg(320);
		liveCommThread2.start();

	}


	private int ShuttingDownAlert(String title, String message) {
		int retValue = 0;

		// Show the message as a toast and log it
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
		Globals.Log("PathAway", message);
		return retValue;
	}


	private void displayNotLicensed() {
		mHandler.post(new Runnable() {
			public void run() { 
				ShuttingDownAlert("PathAway",
						getResources().getString(R.string.pw59notlicensedalert));
			}
		});
	}

	void stopAds(){
		Globals.showAds = false;

		if (!Config.gAppHasAds) return;
		if (offlineBanner != null) {
			offlineBanner.setVisibility(View.GONE);
		}

	}

	private void setOfflineImage(int offlineAdNumber) {  // shows the offline banner for the given ad number
		int offlineRes = R.drawable.adbannerupgradetopro; // upgrade to pro
		int addMod = 10; // ad numbers wrap around at this value
		int adNumber = offlineAdNumber;

		if (Globals.edition==25) {
			if (adNumber>=addMod)adNumber = 0;

			if (adNumber>=4) {
				offlineRes = R.drawable.adbannerupgradetopro; // upgrade to pro
				offlineAdUpgradeToEdition = 35;
	        } else {
	        	offlineRes = R.drawable.adbannerbuy;
			}
		}else if (Globals.edition != 35) {
			if (adNumber>=addMod)adNumber = 0;

			if (adNumber>=6) {
				offlineRes = R.drawable.adbannerupgradetopro; // upgrade to pro
				offlineAdUpgradeToEdition = 35;
			}else if (adNumber>=4) {
				offlineRes = R.drawable.adbannerupgradetoexpress; // upgrade to express
				offlineAdUpgradeToEdition = 25;
			}else {
				offlineRes = R.drawable.adbannerbuyle; // buy lite edition
			}
		}else {
			adNumber = 0;
			offlineRes = R.drawable.adbannerbuy;
		}

		this.offlineAdNumber = adNumber;
		String imagePath = getCacheDir().getAbsolutePath() + "/" + Globals.getAdFilename(adNumber);
		File fimagePath = new File(imagePath);
		Bitmap bmImg;
		try {
			if (fimagePath.exists()){
				bmImg = BitmapFactory.decodeFile(fimagePath.getAbsolutePath());
				offlineBanner.setImageBitmap(bmImg);
			}else{
				offlineBanner.setImageResource(offlineRes);
			}
		} catch (OutOfMemoryError e){
			Globals.LogOutOfMemoryError("PathAway", "Error ReadTextFile", e);
			Log.e("PathAway", "Out of memory error - offlineBanner");
		} catch (Exception e){
			Globals.LogException("PathAway", "Error ReadTextFile", e);
		}
	}

	private void iSavePromoSettings() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putInt("2dayTimesShown", Globals.g2dayTimesShown );
		editor.putInt("13dayTimesShown", Globals.g13dayTimesShown );
		editor.putInt("15dayTimesShown", Globals.g15dayTimesShown );

		editor.putInt("PromoAllTimesShown", Globals.gPromoAllTimesShown )  ;

		editor.putInt("EarlyPromoRate", Globals.gEarlyPromoRate );
		editor.putInt("AllPromoRate", Globals.gAllPromoRate );

		editor.commit();
		return;

	}
	public void iGetGeofenceRadius(float defaultRadius, String RBType) {

		final EditText taskEditText = new EditText(this);
		taskEditText.setText(Float.toString(defaultRadius));
		new AlertDialog.Builder(this).setTitle("Anchor Watch")
				.setMessage("Set the Anchor radius area ( " + RBType + ")")
				.setView(taskEditText).setPositiveButton("Start",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						float radFeet = Float.valueOf(String.valueOf(taskEditText.getText()));
						Log.d("PathAway", "iGetGeofenceRadius: " + Float.toString(radFeet));
						nativeLib.startGeofenceParam(radFeet);
						dialog.dismiss();
					}
				}).setNegativeButton("Cancel", null).create().show();

	}

    private void showPromo(int promotionDays, int numDaysInstalled) {

    	if (promotionDays == 99) {
    		Log.d("PathAway", "Promo All");
    	}
    	else if (promotionDays == 2) {
    		Log.d("PathAway", "Promo 2 day");
    	}
    	// daysLeft is the offer length minus days already installed. For example, a 2-day offer
    	// after 1 day installed gives 1 day left, and the message then says "1 day" without an
    	// "s".
    	double now = this.iGetCurrentTime()/1000; 

    	int daysLeft = promotionDays - numDaysInstalled;
    	String expirationDateStr = iGetLocaleFormattedDate((int)nativeLib.getDateFromNumDays(now, daysLeft));

    	String title = "";
    	// Setup the message    	
    	String msg = "";
    	if (promotionDays == 99) {
    		// The sale-for-all notice is shown at most once, because the counter is saved right
    		// after it is raised. It is also skipped for edition 35 when already registered.
    		if (Globals.gPromoAllTimesShown > 0) {
    			return;
    		}
        	if (nativeLib.isRegistered()) {
        		if (Globals.edition == 35) {
        			//Already Registered at highest level
        			return;
        		}
        	}
        	title = "All PathAway Products on Sale";
        	msg = String.format("Great News!\nFor a limited time ALL PathAway products and In-App purchases are now on sale at %d%% off.\n%s", 
						Globals.gAllPromoRate, "See Details for more info and to upgrade.");
        	Globals.gPromoAllTimesShown++;
    
    		iSavePromoSettings();
    	}
    	else {	//2 day promo
    		if (promotionDays != 2) return;
    		if (daysLeft < 0) return;
        	title = "2 Day Upgrade Promo";
        	if (nativeLib.isRegistered()) {
        		String editionStr = null;
        		if (Globals.edition == 20) {
        			editionStr = "Express or PRO Edition";
        		}
        		else if (Globals.edition == 25) {
        			editionStr = "PRO Edition";
        		}
        		else if (nativeLib.isRegistered() || Globals.edition != 35) {
        			//No upgrade offered for this edition
        			return;
        		}
            	// The first showing uses the welcome text and later showings use the reminder text
            	// with the days remaining.
            	msg = Globals.g2dayTimesShown < 1
						? String.format("Welcome to PathAway!\nAs an incentive, we are offering you a %d%% discount if you upgrade to %s within the next 2 days by %s.\n%s", 
								Globals.gEarlyPromoRate, editionStr, (expirationDateStr), "See Details for more info and to upgrade.")
						: String.format("We hope you are enjoying using PathAway.\nPlease note your %d%% discount offer to upgrade to %s expires in only %d day%s on %s.\n%s", 
								Globals.gEarlyPromoRate, editionStr, (daysLeft), ((daysLeft > 1)?"s":""), (expirationDateStr), "See Details for more info and to upgrade.");
            	Globals.g2dayTimesShown++;
        	}
        	else {
    	    	msg = Globals.g2dayTimesShown < 1
    					? String.format("Welcome to PathAway!\nAs an incentive, we are offering you a %d%% discount if you purchase within the next 2 days by %s.\n%s", 
    							Globals.gEarlyPromoRate, (expirationDateStr), "See Details for more info and to upgrade.")
    					: String.format("We hope you are enjoying using PathAway.\nPlease note your %d%% discount offer to purchase expires in only %d day%s on %s.\n%s", 
    							Globals.gEarlyPromoRate, (daysLeft), ((daysLeft > 1)?"s":""), (expirationDateStr), "See Details for more info and to upgrade.");
            	Globals.g2dayTimesShown++;
        	}
    		// The counters are saved before the dialog is shown, so a showing counts even if the
    		// user never presses a button.
    		iSavePromoSettings();
    	}
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
       
        // Set the alert dialog title
        builder.setTitle(title);
        	
        // Display the message
        builder.setMessage(msg);
        
        // Set the Details button callback method and text
        builder.setPositiveButton(R.string.pw42detailsstring, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	inSubActivity = false;
                dialog.dismiss();

                // Unregistered market installs get the full-screen upgrade screen and other
                // installs get the purchase dialog. Registered users get an upgrade matched to
                // their edition.
                if (!nativeLib.isRegistered()) {
                	if (Globals.regtype.equals("market")) {
        	        	showFullScreenAdDialog("UPGRADE_TO_LE");
                	}
                	else {
	                	showingPurchaseDialog = true;
	                	showPurchaseDialog(0, 0);
                	}
                }
                else {
                	if (Globals.edition == 35) {
                		processUpgradeRequest("UPGRADE_TO_PRO");
                	}
                	else
                	{
            	        String descr = "UPGRADE_TO_PRO";
            	        if (Globals.edition == 20) descr = "UPGRADE_TO_EXP";
    	                showFullScreenAdDialog(descr);
                	}

                }
            }
        });
 
        // Set the Cancel button callback method and text
        builder.setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	inSubActivity = false;
            	dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        // While this is true, the account-check thread skips its checks. Both buttons clear it
        // again.
        inSubActivity = true;
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void processDaysUsedPromotion(int daysInstalled) {
		// A sale for all products takes precedence over the early offer. The early offer needs a
		// nonzero rate and an install age of 0 to 2 days.
		if (Globals.gAllPromoRate != 0) {
			showPromo(99, daysInstalled);
		}
		else if (daysInstalled >= 0 && daysInstalled <= 2 && Globals.gEarlyPromoRate != 0) {
			showPromo(2, daysInstalled);
		}
		
		Globals.regtype.equals("market");
    }
    private void startCheckAccountState() {
    	checkAccountThread = new Thread() {
    		@Override
    		public void run() {
    			boolean forever = true;
    			while (forever && !isDestroyed()) {
    				try {
    			    	// Bit 0x1 marks login done, 0x2 the version check, 0x4 the app-status and
    			    	// promotion check, and 0x8 the XTraverse account check. Each pass handles
    			    	// only the lowest unset bit, so the steps run in that order. While 0x1 is
    			    	// unset the loop retries every 10 seconds, and it drops to 60-second
    			    	// sleeps once all four bits are set.
    			    	if (Globals.gInJNIBackgroundThread || Globals.gDatabaseOperationInProgress) {
    			    		//Wait while a background or database operation runs
    			    		continue;
    			    	}
		    			
		    			if ((mLoginChecked & 0x1) != 0) {
		    				Thread.sleep(10000);
		    			}
		    			else {
			    			if (Globals.isCrawfisherPRO()) {
			    				//Automatically logged in if CrawfisherPRO
			    				mLoginChecked |= 0x1;
			    			}
		    		    	else if (Globals.mLoginState == 0) {
		    		    		startPathAwayLoginSha1(getBaseContext());
		    		    	}
		    		    	else if (gStopped || gPaused || inSubActivity) {
		    		    		//Can't Check account state right now
		
		    		    	}
		    		    	else {
		    		    		//Logged in
		    			    	mLoginChecked |= 0x1;
		    		    	}

		    				Thread.sleep(10000);
		    				continue;
		    			}
		    			
		    			if (inSubActivity) continue;
		    			
		    			if ((mLoginChecked & 0x2) == 0) {
		    				// First check the version
		    				issueHTTPGetLatestVersion();
		    				mLoginChecked |= 0x2;
		    			}
		    			else if ((mLoginChecked & 0x4) == 0) {
		    				// Check the app status if we haven't already
		    		    	if (gStopped || gPaused || inSubActivity) {
		    		    		//Can't Check account state right now
		    		    		
		    		    	}
		    		    	else {
			    				// The bit is set before the promotion is posted, so the promotion
			    				// check runs at most once per thread even if showing the dialog
			    				// fails.
			    				mLoginChecked |= 0x4;
			    				if (!nativeLib.isExpired()) {
					    			Thread checkAccountRun = new Thread() {
					    				public void run() {
							    	    	int numDaysInstalled = nativeLib.getDaysUsed();    	
							    			processDaysUsedPromotion(numDaysInstalled);
					    				}
					    			};
					
					    			// The Thread object is only used as a Runnable here.
					    			// runOnUiThread runs its run() on the UI thread and never
					    			// starts a new thread, so the dialog in showPromo is built on
					    			// the UI thread.
					    			PathAwayPro.mainActivity.runOnUiThread(checkAccountRun);
			    				}
		    				}
		    			}
		    			else if ((mLoginChecked & 0x8) == 0) {
		    				// Check the xtraverse account state
		    				if (Globals.VERSIONFEATURE_XTRAVERSE)
		    				{
			    		    	if (gStopped || gPaused || inSubActivity) {
			    		    		//Can't Check account state right now
			    		    		
			    		    	}
			    		    	else {
		    					String accountName = nativeLib.getXTraverseAccountName();
		    					String passwd = nativeLib.getXTraversePassword();
		    					if (accountName.length() > 0 && passwd.length() > 0) {
		        	    			Thread checkAccountRun = new Thread() {
		        	    				public void run() {
		        	    					nativeLib.validateXTraverseAccount();
		        	    					nativeLib.clearMessage();
		        	    					mLoginChecked |= 0x8;
		        	    				}
		        	    			};
		        	    			PathAwayPro.mainActivity.runOnUiThread(checkAccountRun);
		    					}
		    					else {
		    						mLoginChecked |= 0x8;
		    					}
			    		    	}
		    				}
		    				else 
		    				{
		    					mLoginChecked |= 0x8;
		    				}
		    			}
		    			else if ((mLoginChecked & 0xf) != 0xf) {
		    				Thread.sleep(60000);
		    			}
		    			else {
		    				Thread.sleep(60000);
		    			}

    				}
    				catch (Exception e) {
    				}
    			}
    		}
    	};
    	checkAccountThread.start();
    	    	
    }
    
 	public float iGetBatteryLevel() {
 	    // Passing a null receiver only reads the last sticky battery broadcast; no receiver stays
 	    // registered.
 	    Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
 	    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
 	    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

 	    // Level or scale missing from the broadcast
 	    if(level == -1 || scale == -1) {
 	        // If the level or scale is missing, this reports a full battery rather than an error
 	        // value.
 	        return 100;
 	    }

 	    // The result is a percentage from 0 to 100. For example, a level of 45 on a scale of 50
 	    // gives 90.0.
 	    return ((float)level / (float)scale) * 100.0f; 
 	}
    
 	public void notifyFileChange(String folder, String path, String event) {
 		final String folder2 = folder;
 		final String path2 = path;
 		final String event2 = event;

		Thread notifyThread = new Thread() {
			@Override
			public void run() {
				NativeLib nativeLib = Globals.getNativeLib();
				
				nativeLib.notifyFileChange(folder2, path2, event2);
				// This uses the last touch position recorded in mX and mY.
				nativeLib.nativeTouchEnd(1, (int)mX, (int)mY, true);
			}
		};
		runOnUiThread(notifyThread);
 	}
	
	 public long getFreeMemorySize() {
	    long memSize;

	    try {
	        memSize = Runtime.getRuntime().freeMemory();
	        freeMemory = memSize;
	    } catch (Exception e) {
	    	Globals.LogException("PathAway", "Error Get Free Memory", e);
	    }
	    // If reading fails, this returns the last value that was read successfully, or 0 if no
	    // read has succeeded yet.
	    return freeMemory;
	 }

 	void saveBackupUSBDateStamp(int result, int operMode) {
 		if (result != 0) {
 			return;
 		}
 		long currentTime = (long)iGetCurrentTime();
 		long DBFileDateStamp = 0;

		String dbOperatorName = Globals.getDBNameForOperatorMode(operMode);
		DBFileDateStamp = Globals.gUSBSupport.getDatabaseDateStamp(dbOperatorName);
		if (DBFileDateStamp == 0) {
			// When the USB copy has no date stamp, the value stored is 1530000 time units before
			// now rather than 0.
			DBFileDateStamp = currentTime - 1530000L;
		}
		String fileSuffix = Globals.getDBExtForOperator(operMode);
		
    	SharedPreferences prefMan = PreferenceManager.getDefaultSharedPreferences(this);
    	String fileName = "backupUSBDateStamp" + fileSuffix;
    	SharedPreferences.Editor editor = prefMan.edit();
    	editor.putLong(fileName, DBFileDateStamp);
    	editor.commit();
 	}
 	
 	void saveBackupDateStamp(int result, int operMode) {
 		if (result != 0) {
 			return;
 		}
 		iGetCurrentTime();
 		long DBFileDateStamp = 0;
		String fileSuffix = Globals.getDBExtForOperator(operMode);
		String dbExt = Globals.getDBNameForOperatorMode(operMode);
		String backupDatabaseName = Globals.getBackupFolder() + dbExt + ".bak";
		File backupDBFile = new File(backupDatabaseName);
		if (backupDBFile.exists())
		{// File or directory exists
			// If the backup file is absent the stamp stays 0. Nothing is stored at all when result
			// is nonzero.
			DBFileDateStamp = backupDBFile.lastModified();

		}
				
    	SharedPreferences prefMan = PreferenceManager.getDefaultSharedPreferences(this);
    	String fileName = "backupDateStamp" + fileSuffix;
    	SharedPreferences.Editor editor = prefMan.edit();
    	editor.putLong(fileName, DBFileDateStamp);
    	editor.commit();
 		
 	}
	@Override
	public void databaseDoubleBackupCompleted(final int result, final String msg) {
		if (pathAwayDB != null) {
			pathAwayDB.setDBLockedState(0);
		}

		
		Thread backupThread = new Thread() {
			@Override
			public void run() {
		    	Globals.gDatabaseOperationInProgress = false;
                nativeLib.setDatabaseLock(0);
                int operMode = nativeLib.getOperatorMode();
				// Cleared here so that a completed double backup does not trigger another backup
				// on exit.
				needToBackupBeforeExit = false;
				// A result of -2 counts as success for the reminder date stamp only. The success
				// path below still requires exactly 0.
				saveBackupDateStamp(result == -2?0:result, operMode);
				String message = "";
				if (result == 0) {
					nativeLib.backupCompleted(0, false);
					message = "Backup Completed Successfully";
				}
				else {
					message = "Backup Failed. Error: " + result + "\n" + (msg == null?"":msg);
		            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
				}
				Globals.Log("PathAway",  message);
			}
		};
		PathAwayPro.mainActivity.runOnUiThread(backupThread);
		
	}

	@Override
	public void databaseBackupCompleted(final int result) {
		if (pathAwayDB != null) {
			pathAwayDB.setDBLockedState(0);
		}

		
		Thread backupThread = new Thread() {
			@Override
			public void run() {
				// Like the other completion callbacks, this body runs on the UI thread through
				// runOnUiThread, so it is safe to show Toasts from it.
				String message = "";
				int operMode = nativeLib.getOperatorMode();
		    	Globals.gDatabaseOperationInProgress = false;
                nativeLib.setDatabaseLock(0);
				if (result == 0) {
					message = "Backup to " + Globals.whachamacallit + " Completed Successfully";
					Globals.Log("PathAway",  message);
					if (Globals.DEBUG) {
			            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
					}
					// Phase 1 hands off to backupNextPhase and returns before gBackupPhase is
					// reset and backupCompleted is called. Those are left to the callback for the
					// final phase.
					if (gBackupPhase > 0) {
						if (gBackupPhase == 1) {
							backupNextPhase();
							return;
						}
					}
					if (result == 0) {
						//Set datestamp for Backup Reminder
						saveBackupDateStamp(result, operMode);
						message = "Backup to SDCard Completed Successfully";
						if (Globals.DEBUG || gIsManualBackup) {
				            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
						}
					}
					else {
						message = "Backup Failed. Error: " + result;
			            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
					}

					Globals.Log("PathAway",  message);
				}
				gBackupPhase = 0;
				nativeLib.backupCompleted(result, true);
			}
		};
		PathAwayPro.mainActivity.runOnUiThread(backupThread);
		
	}

	@Override
	public void databaseRestoreCompleted(final int result) {
		if (pathAwayDB != null) {
			pathAwayDB.setDBLockedState(0);
		}

		
		Thread backupThread = new Thread() {
			@Override
			public void run() {
				String message = "";
				if (result == 0) {
					needToUpgradeDatabase = 0;
					message = "Restore Database Completed Successfully. Reloading Data";
				}
				else if (result == -18) {
					message = "Restore Database Failed. Could not read database.";
				}
				else {
					message = "Restore Database Failed. Error: " + result;
				}
				 Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
				Globals.Log("PathAway",  message);
				PathAwayApp app = (PathAwayApp)getApplicationContext();
            	Globals.gDatabaseOperationInProgress = false;
             if (pathAwayDB != null) {
	 			pathAwayDB.setDBLockedState(0);
	 		}
                nativeLib.setDatabaseLock(0);
                // An app-loading state of 2 means the restore happened during startup, so startup
                // is finished instead of reloading data into a running session.
                if (Globals.getAppLoading() == 2) {
                	PathAwayApp.finishProgress();
                	finishStartup3();
                    nativeLib.backupCompleted(0, false);
                }
                else
                {
                    if (PathAwayApp.progressDialog != null) {
                        PathAwayApp.progressDialog.setMessage("Reloading all Data");
                    }
                    nativeLib.reloadAllData(true, true);
                    
                    nativeLib.backupCompleted(0, true);
                    PathAwayApp.finishProgress();
                }
			}
		};
		PathAwayPro.mainActivity.runOnUiThread(backupThread);
		
	}

	int uploadFile(String fileNamePath, String filename, String dataType) {
		try {
        	HttpPostToString hPS = new HttpPostToString(handler, Globals.getUploadFileURL(this), "app=" + Globals.mEdition,0);
            hPS.setarg(257);
        	hPS.setFileName(fileNamePath);
        	// Database and history backups are sent as binary and everything else as plain text.
        	// In doUpload, the file extension doubles as the data type.
        	if (dataType.equals("db") || dataType.equals("histbak")) {
            	hPS.setFileType("application/octet-stream");
        	}
        	else {
            	hPS.setFileType("text/plain");
        	}
        	hPS.setFileTitle(filename);
        	hPS.setDataType(dataType);
        	hPS.setAppName(Globals.mEdition);
        	// Crawfisher builds identify the upload by company and operator. Other builds identify
        	// it by the logged-in user.
        	if (Globals.isCrawfisherPRO()) {
            	hPS.setCompanyName(Config.gCompanyName);
            	hPS.setCompanyID(Config.gCompanyID);
            	hPS.setUserName(nativeLib.getOperatorName());
        	}
        	else {
	        	hPS.setUserID(Globals.mLoginUserID);
	        	hPS.setUserName(Globals.mLoginUserName);
        	}
        	hPS.setUID(Util.getUID(this));
        	
        	hPS.start();
			
		}
		catch (Exception e) {
			Globals.LogException("PathAway", "Error sending diagnostics: ", e);

			Toast.makeText(getBaseContext(), "Error sending diagnostics:\n" + e.getMessage(), Toast.LENGTH_LONG).show();
			return -1;
		}

		// A return of 0 only means the upload was started; its outcome arrives later through the
		// handler. A return of -1 means setting it up threw an exception.
		return 0;
		
	}
	
	void dbChanged() {
    	// Only Crawfisher builds in operator mode 3 or higher record a merge date. The value is in
    	// seconds since the epoch.
    	if (Globals.isCrawfisherPRO() && nativeLib.getOperatorMode() >= 3) {

		    long now = System.currentTimeMillis()/1000;
			Config.gFlashDriveMergeDateStamp = now;
			setCurrentDeviceDatabaseMergeDate(now);
    	}

	}
	void replaceMainDatabase(String folder, String dbName) {
        String databaseName = PathAwayDB.getDatabaseName();
    	restoreDatabase(folder, dbName, Globals.getMassDir(), databaseName, false);
    	dbChanged();

	}
	int replaceArchiveDatabase(String folder, String dbName, boolean waitWhileRestore) {
		String mainDBName = PathAwayDB.getDatabaseNameNoExt();
		String message = "Archive Database Downloaded. name=" + dbName;
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();

    	String backupDBName = Globals.getMassDir();
        // The archive is restored into the mass storage directory under the main database name
        // with "Archive.db" appended.
        String tempDatabaseName = mainDBName + "Archive.db";

    	DBFile dbFile = new DBFile();
    	dbFile.restoreDatabaseInline(folder, dbName, backupDBName, tempDatabaseName);
        return 0;

	}
	void replaceDownloadedDatabases(final int databaseCount, boolean waitWhileRestore) {

		PathAwayApp.finishProgress();
		final String mainDBName = PathAwayDB.getDatabaseNameNoExt();
		final String downloadedfolder = Globals.getMassDir();
		final String downloadedDBName = mainDBName + ".db.download";
		String message = "Database Downloaded. name=" + downloadedDBName;
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        
	        // Set the alert dialog title
	        builder.setTitle("Replace Database");
	        	
	        // Display the message
	        builder.setMessage("A new database has been downloaded.\n Do you want to replace your current database with this new one. Your current database will be copied to a backup.");
	        
	        // Set the Yes button callback method and text
	        builder.setPositiveButton(R.string.pw4remindermessageyesbutton,new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                // A count of 2 or more means an archive database was downloaded with the main
	                // one. The archive is restored before the main database is replaced.
	                if (databaseCount >= 2) {
		                String archiveFileNm = mainDBName + "Archive.db.download";
		                replaceArchiveDatabase(downloadedfolder, archiveFileNm, false);
	                	
	                }
	                replaceMainDatabase(downloadedfolder, downloadedDBName);
	            	
	            }
	        });
	 
	        // Set the No button callback method and text
	        builder.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	                iDeleteFile(downloadedDBName);
	            }
	            
	        });
	        // The dialog cannot be dismissed without a choice, so either the replace or the delete
	        // path always runs.
	        builder.setCancelable(false);
	        builder.show();
		}
		catch (Exception e) {
			Globals.LogException("PathAway", "Replace Downloaded Database Failed", e);
		}
	}
	private int issueHTTPGetWithProgress(String URL, String args1, String fileName, int op, int type) {
		
		String argStr = null;
		// The query string is appended after "?" only when there is one, so an empty args1 leaves
		// the URL unchanged.
		if (args1 != null && args1.length() > 0) {
			argStr = URL + "?" + args1;
		}
		else {
			argStr = URL;
		}

		HttpGetToFile hGTF = new HttpGetToFile(this, handler, argStr, fileName);
		hGTF.setarg(op);
		hGTF.settype(type);
		// The downloader shares the app-wide progress dialog through a static field.
		HttpGetToFile.progressDialog = PathAwayApp.progressDialog;
		hGTF.start();
		
		// This always returns 1, because the download runs asynchronously once started.
		return 1;
	}

	void doDownloadFile(String fileNamePath, String filename, String dataType, int arg) {
		String argsStr = "file=" + filename + "&app=" + Globals.mEdition + "&dataType=" + dataType;
		if (Globals.isCrawfisherPRO()) {
			argsStr += "&companyName=" + Config.gCompanyName;
			argsStr += "&companyID=" + Config.gCompanyID;
			
			// The operator name is sent only for database downloads, and only when it is not
			// empty.
			if (dataType.equals("db")) {
				String operatorName = nativeLib.getOperatorName();
				if (operatorName != null && operatorName.length() > 0) {
					argsStr += "&userName=" + operatorName;
				}
			}
		}
		else {
			argsStr += "&userID=" + Globals.mLoginUserID;
		}
		
		issueHTTPGetWithProgress(Globals.getDownloadFileURL(this),
				argsStr, 
				fileNamePath + ".download", arg, 0);
	}

	
	void doUpload(String fullPathName, String basePathName, String ext) {
		final String diagBase = basePathName;
		final String fileNamePathS = fullPathName;
		final String extS = ext;
        try {
        	File file = new File(fileNamePathS);
        	// A missing file closes any open progress dialog before reporting, so it does not stay
        	// on screen.
        	if (!file.exists()) {
        		PathAwayApp.finishProgress();
        		String msg = "Can't upload file. File does not exist: " + fileNamePathS;
        		Globals.customToast(this.getBaseContext(), msg);
        		return;
        	}
    		// Locale.US keeps the digits in the timestamp ASCII whatever the device language is.
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    		Date currentTime = new Date();
    		String dateTStr = formatter.format(currentTime);
    		String newFileName = diagBase + "-" + dateTStr + "." + extS;
    		
    		uploadFile(file.getAbsolutePath(), newFileName, extS);

    	}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    private int iSetProgressPct(int pct)
    {
        PathAwayApp.setProgress(pct);
        return 1;
    }

    void  checkIncomingSMS()
    {
        // picks up the positions SMSReceiver saved while the app was closed, oldest first
        File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PathAway").listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().endsWith(".pwsmsloc") && processSavedSMSLocation(f.getAbsolutePath()))
                f.delete();
        }
    }

    // *****************************************************
    // private class PathAwayView
    // *****************************************************
    private class PathAwayView extends View
       implements
           GestureDetector.OnGestureListener,
           GestureDetector.OnDoubleTapListener
    {

        private GestureDetectorCompat mDetector;
        boolean          screenDirty = false;

        Rect             dstRect     = new Rect();
        Rect             srcRect     = new Rect();
        FlingAnimation   flingAnimationX = null;
        FlingAnimation   flingAnimationY = null;

        public PathAwayView( Context context )
        {
            super ( context );
            
            setFocusable(true);
            
            mDetector = new GestureDetectorCompat(context, this);
            mDetector.setOnDoubleTapListener(this);

            if (Globals.edition == 17 )
            {
                setBackgroundColor(Color.BLACK);
            }
            nativeLib.setViewPortSize( this.getWidth(), this.getHeight() );

            mMapThread = new Thread()
            {
                public void run()
                {
                    // isTouchDown is read once, so the whole map draw uses one touch state even if
                    // it changes mid-draw.
                    int       bTouchDown = ((isTouchDown) ? 1 : 0);
                    mMapDrawInProgress = true;

                    // Fill in with the background color (black in night mode)
                    mMapCanvas.drawColor((Globals.nightMode != 0) ? Color.BLACK : Globals.defaultBackgroundColor);

                    // The pivot is recomputed for every draw and kept in the static gScreenPivotY
                    // before drawMapRect uses it.
                    gScreenPivotY = getScreenPivotY(0);
                    nativeLib.drawMapRect(mMapCanvas, canvasLeft  ,canvasTop, canvasWidth, canvasHeight, gScreenPivotY, bTouchDown);

                    // The ready flag is set before the in-progress flag is cleared, so an idle map
                    // thread is never seen with its layer not ready.
                    mMapLayerReady = true;
                    mMapDrawInProgress = false;

                    // While stopped or paused the new layer is kept but no refresh is requested.
                    if( !gStopped && !gPaused )
                    {
                        // This only marks the view dirty; the refresh thread redraws it within
                        // about a second.
                        pwInvalidate();
                    }
                }
            };

            mVectorThread = new Thread()
            {
                public void run()
                {
                    int       bTouchDown = ((isTouchDown) ? 1 : 0);
                    mVectorDrawInProgress = true;

                    PathAwayApp app = (PathAwayApp)getApplicationContext();
                    // The bitmap is fetched from the application on every run and then cleared, so
                    // every pixel starts fully transparent.
                    mVectorBitmap = app.getVectorBitmap();
                    // zero all pixel values, include 0 for the alpha channel
                    mVectorBitmap.eraseColor(0);

                    // The vector layer is drawn from the origin 0,0, while the map layer uses
                    // canvasLeft and canvasTop.
                    nativeLib.drawVectorRect(mVectorCanvas,0,0,canvasWidth,canvasHeight, bTouchDown);

                    mVectorLayerReady = true;
                    mVectorDrawInProgress = false;

                    if( !gStopped && !gPaused )
                    {
                        pwInvalidate();
                    }
                }
            };

            // *****************************************************************************
            // Background thread that checks once a second whether something has set
            // screenDirty = true, and if so invalidates the view.
            // *****************************************************************************
            new Thread()
            {
                public void run()
                {
                    // This loop never exits. The catch swallows an interrupt too, so an interrupt
                    // only cuts one sleep short.
                    for( ;; )
                    {
                        try
                        {
                            // postInvalidate must be called from another thread
                            Thread.sleep( 1000 );
                            // However many pwInvalidate calls arrive within a second, they cause
                            // at most one postInvalidate.
                            if( screenDirty )
                            {
                                postInvalidate();
                                screenDirty = false;
                            }
                        }
                        catch( Exception e )
                        {
                        }
                    }
                }
            }.start();
        }

        //
        // Mark the view dirty; the refresh thread will invalidate it
        //
        public void pwInvalidate()
        {
            screenDirty = true;
        }
   
		public void drawMapLayer() {

			PathAwayApp globals = (PathAwayApp) PathAwayPro.this.getApplicationContext();
			
			mMapBitmap = globals.getMapBitmap();

			if (mMapBitmap == null) {
				try {
					// The map layer is opaque, so RGB_565 is enough. The vector layer below uses
					// ARGB_8888 because it is drawn over the map.
					mMapBitmap = globals.setMapBitmap(Bitmap.createBitmap(offScreenBitmapSize, offScreenBitmapSize, Bitmap.Config.RGB_565));
				} catch (OutOfMemoryError oome) {
					Globals.LogOutOfMemoryError("PathAway","Failed creating map screen bitmap", oome);
          outOfMemState();
					pwInvalidate();
          return;
				} catch(Exception e) {
					Globals.LogException("PathAway","Failed creating map screen bitmap Failed creating iCreateBitmapFromPixels", e);
          outOfMemState();
					pwInvalidate();
          return;
				}
			}
      // The out-of-memory state is cleared only once a bitmap exists, whether reused or newly
      // created.
      clearOutOfMemState();
			if (mMapCanvas == null) mMapCanvas = new Canvas(mMapBitmap);
			if (mMapBitmapPaint == null) mMapBitmapPaint = new Paint();
			
			// Returns before setting mMapLayerReady, so onDraw keeps treating the layer as not
			// ready until a later call gets past this check.
			if (mMapDrawInProgress) {
				return;  // Map is being drawn, pwInvalidate won't help because mProjection is locked while drawing.
			}
			mMapLayerReady = true;
			if (!gStopped && !gPaused) {
				pwInvalidate();
			}
		}

		private void drawDashLayer() {
			mDashLayerReady = true;

			if (!gStopped && !gPaused) {
				pwInvalidate();
        // The tiled dashboard shows the same dash state, so it is invalidated together with this
        // view.
        if (tiledDashView != null) tiledDashView.pwInvalidate();
			}
		}

		private void drawVectorLayer() {
			PathAwayApp globals = (PathAwayApp) PathAwayPro.this.getApplicationContext();
			
			mVectorBitmap = globals.getVectorBitmap();
			if (mVectorBitmap == null) {
				try {
					mVectorBitmap = globals.setVectorBitmap(Bitmap.createBitmap(offScreenBitmapSize, offScreenBitmapSize, Bitmap.Config.ARGB_8888));
				} catch (IllegalArgumentException iae) {
					Globals.LogException("PathAway","Failed creating vector screen bitmap Illegal argument exception.", iae);
					pwInvalidate();
          return;
				} catch (OutOfMemoryError oome) {
					Globals.LogOutOfMemoryError("PathAway","Failed creating vector screen bitmap", oome);
          outOfMemState();
 					pwInvalidate();
          return;
				} catch(Exception e) {
					Globals.LogException("PathAway","Failed creating vector screen bitmap Failed creating iCreateBitmapFromPixels", e);
          outOfMemState();
					pwInvalidate();
					return;
				}
			}
      clearOutOfMemState();
			if (mVectorCanvas == null) mVectorCanvas = new Canvas(mVectorBitmap);
			if (mVectorBitmapPaint == null) mVectorBitmapPaint = new Paint();
			// Returns before mVectorLayerReady is set, for the same reason as the map layer.
			if (mVectorDrawInProgress) {
				return; // Vector Layer is being drawn, pwInvalidate won't help because mProjection is locked while drawing.
			}
			mVectorLayerReady = true;
			if (!gStopped && !gPaused) {
				pwInvalidate();
			} 
		}
		
		private byte[] streamToBytes(InputStream is) {
			ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
			byte[] buffer = new byte[1024];
			int len;
			try {
				// read() returns -1 at end of stream. On IOException, the bytes read so far are
				// still returned.
				while ((len = is.read(buffer)) >= 0) {
					os.write(buffer, 0, len);
				}
			} catch (IOException e) {
				Globals.LogException("PathAway","Failed streamtoBytes", e);
			}
			return os.toByteArray();
		}

   
    @Override
		protected void onSizeChanged (int w, int h, int oldw, int oldh) {
			try {
				PathAwayApp globals = (PathAwayApp) PathAwayPro.this.getApplicationContext();
				int startingUp = Globals.getAppLoading();
				// Map dirtying and control layout are skipped while the app is still loading. The
				// viewport size is always updated.
				if (startingUp == 0) {
          nativeLib.setMapDirty(3);
          arrangeControls();
        }
				nativeLib.setViewPortSize(w, h);
			}
    	catch(Exception e) {
          Globals.LogException("PathAway","onSizeChanged", e);
      }
     	// The superclass is always informed, even if the native calls above throw.
     	super.onSizeChanged(w, h, oldw, oldh);
    }
    
		@Override
		protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    { 
      calcDisplayCoords();
      
      int viewWidth = canvasWidth;
      int parentWidth = mainLayout.getWidth();
      int parentHeight = mainLayout.getHeight();
      if (nativeLib.isTiledDashVisible() && 
          (Globals.gDashSpecialOptions != 1) && 
          (Globals.gDashSpecialOptions != 0)) 
      {
        int tiledDashWidth = nativeLib.getTiledDashWidth();
        int sizerWidth = tiledDashVerticalSizerView.getWidth();
        // Falls back to 15 dp when the sizer has not been laid out yet and still reports a width
        // of 0.
        if (sizerWidth == 0) sizerWidth = (int) (15 * Globals.gScreenDensity);

        viewWidth -= (tiledDashWidth + sizerWidth);
      } 
        
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);

      int newWidth = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
      int newHeight = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
  
      ViewGroup.LayoutParams p = this.getLayoutParams();
      // The layout params are overwritten on every measure pass to match the measured size.
      p.height=heightSize;
      p.width=viewWidth;
      
      this.setMeasuredDimension (viewWidth, heightSize);
      super.onMeasure(newWidth, newHeight);
    }
    
    public void renderMap(int olon) {
      Globals.LogD("PathAway","DRAW drawMapRect");
      nativeLib.drawMapRect(mMapCanvas, 0, 0, offScreenBitmapSize, offScreenBitmapSize, gScreenPivotY, olon);
      // After a fresh render, the rotation preview restarts from the current angle so the new
      // bitmap is not rotated twice.
      if ((pointerMode & 8) != 0) startAngle = (int) currentAngle;
    }
    
    public void renderVector(int olon) {
      // Clears the previous vector frame so the map shows through areas that no longer have
      // vectors.
      mVectorBitmap.eraseColor(Color.TRANSPARENT);
      nativeLib.drawVectorRect(mVectorCanvas, 0, 0, offScreenBitmapSize, offScreenBitmapSize, olon);
    }

    @Override
    protected void onDraw(Canvas canvas) {
			canvasLeft = 0;
			canvasTop = 0;
      canvasWidth =  PathAwayPro.this.mView.getWidth();
			canvasHeight = mView.getHeight();
      View mapParent = (View) getParent();
      // These offsets centre the square off-screen bitmap on the view. For example, an 800 px wide
      // canvas and a 1200 px bitmap give mapOffsetX = -200, so the bitmap overhangs 200 px on each
      // side and a drag can move it without exposing an edge.
      mapOffsetX = (canvasWidth - offScreenBitmapSize) / 2;
      mapOffsetY = (canvasHeight - offScreenBitmapSize) / 2;
 
      PathAwayApp globals = (PathAwayApp) getApplicationContext();
      if (!globals.canDrawOnScreen()) {
        // Invalidating from inside onDraw keeps redrawing until the application allows drawing.
        mView.pwInvalidate();  // Keep trying to draw.
        return;
      }
      
      gScreenPivotY = getScreenPivotY(0);
      nativeLib.setPhysicalScreenCoords(canvasWidth, canvasHeight, gScreenPivotY);
			pwSetFont(18);
			// Nothing is drawn while the license is invalid. The toast is shown on every draw
			// attempt.
			if (!globals.isLicenseValid()) {
				Toast toast = Toast.makeText(PathAwayPro.this.getBaseContext(), loadStringRes(R.string.pw59notLicensed), Toast.LENGTH_LONG);
				toast.show();
				return;
			}
			if (Globals.isCrawfisherPRO()) {
        if (!nativeLib.isRegistered()) {
          return;
        }
      }
      int newViewMode = nativeLib.getViewMode();
      // Nothing is drawn while either dialog is up, but the saved-event and message checks at the
      // end still run.
      if ((showingTrialDialog) || (showingFullScreenAdDialog)) {
      } else if (gInputFileArray != null) {
        // Each draw during a pending import posts another delayed message, unless an import is
        // already running.
        if (gImportingAFile) return;
        Message m = new Message();
        m.obj = null;
        m.arg1 = 55;
        handler.sendMessageDelayed(m,100);
        return;
      } else if ( newViewMode != 0) {
        if (mIsFirstDraw) {
          Globals.mPositionMarkerSize = nativeLib.getPositionMarkerSize();
        }
        nativeLib.drawVectorRect(canvas, 0, 0, canvasWidth, canvasHeight, 0);
        nativeLib.drawMapRect(canvas, 0, 0, canvasWidth, canvasHeight, gScreenPivotY, 0);
        nativeLib.drawDashRect(canvas, 0, 0, canvasWidth, canvasHeight, 0);
        nativeLib.blitDashboard(canvas);
        
  	    setIsFirstDraw();
        gWaitForNextDraw = false;
      } else if (!mMapLayerReady || !mDashLayerReady) {
        mMapBitmap = globals.getMapBitmap();
        if (mMapBitmap == null) {
          drawMapLayer();
        }
        mDashLayerReady = true;
      } else if (PathAwayApp.progressDialog == null) {
        int sda = nativeLib.isMapDirty();
        int touchFlag = 0;
        
        if (isTouchDown) touchFlag = 1;

        if (Globals.isCrawfisher() || Globals.nightMode == 0) {
          canvas.drawColor(Globals.defaultBackgroundColor);
        } else {
          canvas.drawColor(Color.BLACK);
        }

        gWaitForNextDraw = false;
				if (!inSubActivity) {
					if (((mLoginChecked & 1) != 0) && (!mPathAwayLoginWaiting) && (nativeLib.isExpired())) {
						actionExpired();
					} 
				}

        if (Globals.DEBUG) getFreeMemorySize();
        // Rendering uses a pivot relative to the off-screen bitmap. The pivot is switched back to
        // physical screen coordinates below, before the dashboard is drawn.
        gScreenPivotY = getScreenPivotY(mapOffsetY);
        nativeLib.setScreenCoords(offScreenBitmapSize, offScreenBitmapSize, gScreenPivotY);
        mMapBitmap = globals.getMapBitmap();
        mVectorBitmap = globals.getVectorBitmap();

        boolean valid = false;
        // While a finger is down, nothing is re-rendered (except when mTappedOn is 32). The last
        // bitmaps are only shifted, scaled or rotated.
        if (!isTouchDown || (mTappedOn == 32)) {
					if (((sda & 1) != 0)) {
            if (Globals.isCrawfisher() ||  Globals.nightMode == 0) {
              canvas.drawColor(Globals.defaultBackgroundColor);
            } else {
              canvas.drawColor(Color.BLACK);
            }
            renderMap(touchFlag);
          }
					// The vector bitmap is created lazily. On that frame valid stays false, so the
					// vector bitmap is not blitted.
					if (!mVectorLayerReady) {
						drawVectorLayer();
					} else {
						if (mMapLayerReady) {
							valid = true;
							if (((sda & 2) != 0)) renderVector(touchFlag);
						}
					}
				}
        if (mIsFirstDraw) {
          Globals.mPositionMarkerSize = nativeLib.getPositionMarkerSize();
          startBackgroundProcesses();
        }
        
        // Restores screen-relative coordinates after the off-screen render above.
        gScreenPivotY = getScreenPivotY(0);
        nativeLib.setPhysicalScreenCoords(canvasWidth, canvasHeight, gScreenPivotY);

				if ((mMapLayerReady) && (mDashLayerReady)) {
					if (isTouchDown && (mTappedOn == 1)) {
            if ((pointerMode & 8) != 0) {
              float adjAngle = correctAngleDiff(startAngle, currentAngle);

              // Keeps the preview angle in 0..360 when correctAngleDiff returns a negative
              // difference.
              if (adjAngle < 0) adjAngle += 360;
              // This save is only paired with the restore further down because both test the same
              // pointerMode bit. Change one test and the other must change with it.
              canvas.save();
              int pivotX = offScreenBitmapSize/2;
              int pivotY = offScreenBitmapSize/2;
              canvas.rotate(adjAngle, pivotX + mapOffsetX, pivotY + mapOffsetY);
            }
            if ((pointerMode & 4) != 0) {
              // Pinch zoom only stretches the existing bitmaps, growing the destination square by
              // 4 px for each pixel of finger spread while keeping it centred. For example, with a
              // 1000 px bitmap and a spread change of 25, offsetwidth is 1100 and offsetx is -50.
              int offsetwidth = (int) (offScreenBitmapSize + (newDist-startDist)*4);
              int offsetheight = (int) (offScreenBitmapSize + (newDist-startDist)*4);
              int offsetx = (offScreenBitmapSize - offsetwidth)/2;
              int offsety = (offScreenBitmapSize - offsetheight)/2;
 
              dstRect.set(offsetx  + mapOffsetX, offsety + mapOffsetY, offsetx + offsetwidth + mapOffsetX, offsety + offsetheight + mapOffsetY);
              srcRect.set(0,0,offScreenBitmapSize,offScreenBitmapSize);
              
              canvas.drawBitmap(mMapBitmap, srcRect, dstRect, mMapBitmapPaint);
              canvas.drawBitmap(mVectorBitmap, srcRect, dstRect, mVectorBitmapPaint);
            } else {
              int mapOriginX = mapOffsetX;
              int mapOriginY = mapOffsetY;
              if ((pointerMode & 1) != 0) {
                mapOriginX = (int) (mX - mStartX) + mapOffsetX;
                mapOriginY = (int) (mY - mStartY) + mapOffsetY;
              }
								canvas.drawBitmap(mMapBitmap, mapOriginX, mapOriginY, mMapBitmapPaint);
								canvas.drawBitmap(mVectorBitmap, mapOriginX, mapOriginY, mVectorBitmapPaint);
							}
            if ((pointerMode & 8) != 0) {
              canvas.restore();
            }
					} else { 
				    canvas.drawBitmap(mMapBitmap, mapOffsetX, mapOffsetY, mMapBitmapPaint);
					
            if (valid) canvas.drawBitmap(mVectorBitmap, mapOffsetX, mapOffsetY, mVectorBitmapPaint);
					}
					nativeLib.drawDashRect(canvas, 0, 0, canvasWidth, canvasHeight, touchFlag);
					nativeLib.blitDashboard(canvas);
		 		  if (mIsFirstDraw) {
		 		  	setIsFirstDraw();
		 		  }
				}
			}
      // A saved event is dropped once the touch has ended.
      if (!isTouchDown && mSavedMotionEvent != null) {
        Globals.LogD("PathAway","OnDraw Saved Motion Event:" + mSavedMotionEvent.getAction() + " = x=" + mSavedMotionEvent.getX() + " y=" + mSavedMotionEvent.getY());
        mSavedMotionEvent = null;
      }
      // Polls the native side after every draw and schedules handling 500 ms later.
      if (nativeLib.isMessageWaiting()) {
        Message m = new Message();
        m.obj = null;
        m.arg1 = 5;
        handler.sendMessageDelayed(m,500);
      }
      return;
    }

    private void onFlingFinished() {
      Globals.LogD("PathAway", "onFling END X: x=" + mX + " y=" + mY);
      // touch_up runs only when both low bits of mFlinging are clear.
      if ((mFlinging & 0x3) == 0) {
        Globals.LogD("PathAway", "onFling END Y: x=" + mX + " y=" + mY);
        touch_up(mX, mY, false);
      }
    }

		/**
		 * Notified when a tap occurs with the down {@link MotionEvent} that triggered it. 
		 * This will be triggered immediately for every down event. All other events should be preceded by this.
		 * 
		 * @param e  the down {@link MotionEvent} that triggered this method.
		 */
		public boolean onDown(MotionEvent e)
		{
			return false;
		};
		
		/**
		 * The user has performed a down {@link MotionEvent} and not performed a move or up
		 * yet.
		 *
		 * @param event
		 */
		@Override
		public void onShowPress(MotionEvent event) {
		}

		/**
		 * Notified when a single-tap occurs.
		 * <p>
		 * Unlike {@link OnGestureListener#onSingleTapUp(MotionEvent)}, this
		 * will only be called after the detector is confident that
		 * the user's first tap is not followed by a second tap
		 * leading to a double-tap gesture.
		 *
		 * @param event The down motion event of the single-tap.
		 * @return true if the event is consumed, else false
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			return false;
		}

		/**
		 * Notified when a scroll occurs with the initial on down {@link MotionEvent} and the
		 * current move {@link MotionEvent}. The distance in x and y is also supplied for
		 * convenience.
		 *
		 * @param event     The first down motion event that started the scrolling.
		 * @param event1    The move motion event that triggered the current onScroll.
		 * @param v         The distance along the X axis that has been scrolled since the last
		 *                  call to onScroll.
		 * @param v1        The distance along the Y axis that has been scrolled since the last
		 *                  call to onScroll.
		 * @return true if the event is consumed, else false
		 */
		@Override
		public boolean onScroll(MotionEvent event, MotionEvent event1, float v, float v1) {
			return false;
		}

		/**
		 * Notified when a long press occurs with the initial on down {@link MotionEvent}
		 * that trigged it.
		 *
		 * @param event The initial on down motion event that started the longpress.
		 */
		@Override
		public void onLongPress(MotionEvent event) {
		}


		void cancelAnimations()
		{
			if (flingAnimationX!=null) {
				flingAnimationX.cancel();
				flingAnimationX=null;
			}
			if (flingAnimationY!=null) {
				flingAnimationY.cancel();
				flingAnimationY=null;
			}
			// touch_up runs only if an axis bit is still set after both cancel calls, so a fling
			// that already finished is not ended twice. mFlinging is cleared in every case.
			if ((mFlinging & 0x03)!=0) {
				Globals.LogD("PathAway","onFling cancelAnimations Y: x="+mX+" y="+mY);
				touch_up(mX, mY,false);
			}
	    	mFlinging=0;
		}
		
		/**
		 * Cancels any running fling first so the old animation's listeners stop moving mX and mY,
		 * then builds both axes and attaches all listeners before either one starts. An axis with
		 * zero velocity gets no animation and its bit in mFlinging stays clear.
		 */
		private void startFlingAnimation(float velocityX, float velocityY) {
			cancelAnimations();
			if (velocityX!=0) {
				flingAnimationX = (FlingAnimation)new FlingAnimation(new FloatValueHolder())
			        .setStartVelocity(velocityX)
			        .setStartValue(mX)
			        .setFriction(ANIMATION_FLING_FRICTION)
			        .setMinimumVisibleChange(1.0f);
				// Bit 1 of mFlinging marks a running X fling and bit 2 a running Y fling. Every
				// listener checks its bit, so callbacks from an animation whose bit has been
				// cleared do nothing.
				mFlinging|=1;
				flingAnimationX.addEndListener(
						new DynamicAnimation.OnAnimationEndListener() {
							@Override
							public void onAnimationEnd(DynamicAnimation animation,
									boolean canceled, float value, float velocity) {
					        	// The bit is cleared before onFlingFinished runs, so this axis
					        	// counts as finished there. The end value is stored unrounded,
					        	// unlike the per-frame updates.
					        	if ((mFlinging & 1) != 0) {
					        		mFlinging&= ~1;
									mX=value;
								    onFlingFinished();
					        	}
							}
					    });
				flingAnimationX.addUpdateListener(
					new DynamicAnimation.OnAnimationUpdateListener() {
					    @Override
					    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
				        	if ((mFlinging & 1) != 0) {
				        		// Each frame stores the position as a whole pixel and sends it as
				        		// a move, using the current mY, so a diagonal fling moves on both
				        		// axes.
				        		int valueInt=Math.round(value);
				        		mX=valueInt;
				        		Globals.LogD("PathAway","onFling onAnimationUpdate X: x="+mX+" y="+mY);
						    	nativeLib.nativeTouchMove(1,mPointerCount,(int)mX, (int)mY);
								if (mView != null) {
		   							mView.invalidate();
		   							mView.refreshDrawableState();
								}
				        	}
					    }
				    });
	 		}
			if (velocityY!=0) {
				flingAnimationY = (FlingAnimation)new FlingAnimation(new FloatValueHolder())
			        .setStartVelocity(velocityY)
			        .setStartValue(mY)
			        .setFriction(ANIMATION_FLING_FRICTION)
			        .setMinimumVisibleChange(1.0f);
				mFlinging|=2;
				flingAnimationY.addEndListener(
					new DynamicAnimation.OnAnimationEndListener() {
						@Override
						public void onAnimationEnd(DynamicAnimation animation,
								boolean canceled, float value, float velocity) {
				        	if ((mFlinging & 2) != 0) {
				        		mFlinging&= ~2;
				        		mY=value;
							    onFlingFinished();
				        	}
						}
				    });
				flingAnimationY.addUpdateListener(
					new DynamicAnimation.OnAnimationUpdateListener() {
					    @Override
					    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
				        	if ((mFlinging & 2) != 0) {
				        		int valueInt=Math.round(value);
				        		mY=valueInt;
				        		Globals.LogD("PathAway","onFling onAnimationUpdate Y: x="+mX+" y="+mY);
						    	nativeLib.nativeTouchMove(1,mPointerCount,(int)mX, (int)mY);
								if (mView != null) {
		   							mView.invalidate();
		   							mView.refreshDrawableState();
								}
				            }
					    }
	   		    });
	 		}
			// Starting only after both animations are set up means both bits are already set when
			// the first frame of either axis arrives.
			if (velocityX!=0) {
				flingAnimationX.start();
			}
			if (velocityY!=0) {
				flingAnimationY.start();
			}
		}

	    
		/**
		 * Notified of a fling event when it occurs with the initial on down {@link MotionEvent} 
		 * and the matching up {@link MotionEvent}. The calculated velocity is supplied along the x and y axis in pixels per second.
		 * 
		 * @param down The down motion event that started the fling.
		 * @param up The up motion event that triggered the fling.
		 * @param velocityX The velocity of this fling measured in pixels per second along the x axis.
		 * @param velocityY The velocity of this fling measured in pixels per second along the y axis.
		 * 
		 * @return true if the event is consumed, false if the event is to be passed to the next handler.
		 */
		public boolean onFling(MotionEvent down, MotionEvent up, float velocityX,float velocityY) 
		{

			Globals.LogD("PathAway","onFling: velocityX="+velocityX+" velocityY="+velocityY+ " "+down.toString()+up.toString());

			try {
				// A touch the licence check refused (touch_start) is not flung on either
				if(!((PathAwayApp)getApplicationContext()).isLicenseValid())
					return false;
				float absVelocityX=Math.abs(velocityX);
				float absVelocityY=Math.abs(velocityY);
				float absX=Math.abs(up.getX()-down.getX());
				float absY=Math.abs(up.getY()-down.getY());
				// A fling is ignored, and the event is not consumed, if neither axis is faster
				// than 600 px/s or neither axis moved more than 100 px. For example, velocity
				// 800,0 with a move of 50 px by 20 px is rejected, because neither move exceeds
				// 100.
				if ((absVelocityX<=600.0f && absVelocityY<=600.0f) ||  
						(absX<=100 && absY<=100))   {
					return false;
				}
				
				Globals.LogD("PathAway","onFling: Starting Animation velocityX="+velocityX+" velocityY="+velocityY+ " "+down.toString()+up.toString());
				startFlingAnimation(velocityX,velocityY);				
				return true;
			} catch (Exception E) {
				return false;
			}
		}

		/**
		 * Notified when a double-tap occurs.
		 *
		 * @param event The down motion event of the first tap of the double-tap.
		 * @return true if the event is consumed, else false
		 */
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			float x=event.getX();
			float y=event.getY();
			// Double taps always count as consumed, and the result of the native call is kept in
			// mTappedOn.
			mTappedOn=nativeLib.nativeTouchStart(2,1, (int)x, (int)y);
			return true;
		}

		/**
		 * Notified when an event within a double-tap gesture occurs, including
		 * the down, move, and up events.
		 *
		 * @param event The motion event that occurred during the double-tap gesture.
		 * @return true if the event is consumed, else false
		 */
		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			return false;
		}

		/**
		 * Notified when a tap occurs with the up {@link MotionEvent}
		 * that triggered it.
		 *
		 * @param event The up motion event that completed the first tap
		 * @return true if the event is consumed, else false
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return false;
		}
    }

    public void notifyUSBDeviceChange(String usbPath, String action )
    {
    }

    private int       iViewLogFiles(String dir)
    {
        return 0;
    }

    // *****************************************************************************************************
    // Collects the diagnostic log files ('Log*.txt') of a folder. A non-zero dayOnly restricts the list to
    // today's log file on Crawfisher PRO or debug builds.
    // *****************************************************************************************************
    void  getDiagnosticsFiles( String folder, int dayOnly )
    {
        class FileFilter implements FilenameFilter
        {
            int specificDayOnly = 0;

            FileFilter( int b )
            {
                specificDayOnly = b;
            }

            @Override
            public boolean accept(File dir, String filename) {

                // The day restriction applies only on Crawfisher PRO or debug builds; elsewhere
                // dayOnly is ignored and all logs are listed.
                if (specificDayOnly != 0 && (Globals.isCrawfisherPRO() || Globals.DEBUG))
                {
                    // Locale.US keeps the digits of the date ASCII whatever the device locale is.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date today = new Date();

                    String curDate = dateFormat.format(today);

                    // This needs an exact match against the storage-dir prefix, "Log_", today's
                    // date and ".txt".
                    return(filename.equals(Globals.getStorageDir()+"Log_"+curDate+".txt"));
                }
                else
                {
                    return filename.startsWith(Globals.getStorageDir()+"Log") && filename.endsWith(".txt");
                }
            }
        }

        // The index is reset so the next upload starts again at the first listed file.
        mLogFileIndex  = 0;
        // listFiles() returns null when the folder is missing or not a directory, so every reader
        // of mLogFiles checks for null.
        mLogFiles      = new File(folder).listFiles(new FileFilter(dayOnly));
    }

    int        uploadLogFile()
    {
        return 0;
    }

    boolean doUploadNextDiagnosticFile()
    {
        // This returns false when no list exists or every file has been sent, which ends the
        // upload sequence.
        if (mLogFiles != null && mLogFileIndex < mLogFiles.length)
        {
            File logFile = mLogFiles[mLogFileIndex];
            String fullPath = logFile.getAbsolutePath();
            String fileName = mLogFiles[mLogFileIndex].getName();
            String fileExt = "txt";

            // start the upload
            doUpload(fullPath, fileName, fileExt);
            // prepare for the next file upload

            mLogFileIndex++;
            return true;
        }
        return false;
    }

    void doUploadDiagnostics(int specificDayOnly)
    {
        try {

            PathAwayApp.createProgressDialog(PathAwayPro.this, "Uploading Diagnostics", "Uploading Diagnostics");

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked cancel so do some stuff */
                    dialog.dismiss();
                    PathAwayApp.finishProgress();
                }
            });

            PathAwayApp.progressDialog.show();
            PathAwayApp.progressDialog.setMax(100);
        }
        catch( Exception e )
        {
            Globals.LogException("PathAway", "Error Downloading Data: ", e );
            PathAwayApp.finishProgress();
            return;
        }

        getDiagnosticsFiles(Globals.getMassDir(), specificDayOnly);

        // When there is nothing to upload, the progress dialog is closed at once.
        if( !doUploadNextDiagnosticFile() )
        {
            PathAwayApp.finishProgress();
        }
    }

    void  PurgeAllDiagnostics()
    {
        // Passing 0 for dayOnly lists every log file, not just today's.
        getDiagnosticsFiles(Globals.getMassDir(), 0);

        if( mLogFiles == null )
        {
            return;
        }

        for( File f : mLogFiles )
        {
            // Directories and unreadable entries are skipped.
            if( f.canRead() && !f.isDirectory() )
            {
                f.delete();
            }
        }
    }

    public void    requestCurrentActiveUserState(Context c)
    {
    }

    // ************************************************************************
    // Recalculate all databases. Returns 0, or -1 when the database cannot be opened.
    // ************************************************************************
    public int recalcAllDatabases( Context c )
    {
        return pathAwayDB.recalcAllDatabases(c);
    }

    // **********************************************************************************
    //  Interstitial management section
    // **********************************************************************************
    
    private void interstitialADPoint()
    {
    }

    void InitializeAds()
    {
       
    }

    private void Interstitial_SHOW()
    {
    }

    // **************************************************************
    // Correct a compass direction value to be within the acceptable
    // range [0 <= direction < 360]
    // **************************************************************
    private int CorrectCourse( int direction )
    {
        // Only one wrap of 360 is applied, so the input must lie in [-360, 720). For example, -30
        // gives 330 and 370 gives 10, but -400 gives -40.
        if( direction < 0 ) direction = direction + 360;
        else if( direction >=360 ) direction = direction - 360;
        return direction;
    }
    
    private View findSecondToolViewById( int id )
    {
        return null;
    }

    void  iPurgeDisabled()
    {
        confirmDeleteAllDisabledDatabases();
    }
    
    void    iDoDash(int startY, int endY, int direction)
    {
    }

    void    iDeleteXX()
    {
        confirmDeleteAllXXTraps(true);
    }

    void  iDeleteTrackLogs()
    {
    }

    private int  createFlashDrive()
    {
    	return -1;
    }

    private void  setButtonsState(boolean buttonsState)
    {
    }

    boolean   needToMigrateOldDatabase()
    {
        // A database in the old private place and none in the data folder yet: it is copied over
        return dbContext().getDatabasePath(PathAwayDB.getOldProtectedDatabaseName()).exists()
                && !new File(PathAwayDB.getDatabaseFullName()).exists();
    }

    // **********************************************************************
    // Watches a folder for PathAway map files (.prc, .kap) being added or
    // removed and reports the changes through notifyFileChange().
    // **********************************************************************
    private class Observer extends FileObserver
    {
        String folder;

        /**
         * A dot at index 0 does not count, so a name such as ".kap" is not a map. A name without a
         * dot is not a map either. The check ignores case, so ".PRC" is accepted.
         */
        boolean isPathAwayMap(String filePath)
        {
        	int pos = filePath.lastIndexOf('.');
        	if( pos > 0 )
        	{
                if (filePath.substring(pos).compareToIgnoreCase(".prc") == 0 ) return true;
                if (filePath.substring(pos).compareToIgnoreCase(".kap") == 0 ) return true;
        	}
            return false;
        }
        
        public Observer(String path, int mask)
        {
            super(path, mask);

            folder = path;
        }

        public void onEvent(int event, String path)
        {
            // A move out of the folder counts as a removal and a move into it as an addition, so a
            // rename is reported as remove then add. All other events are ignored.
            switch (event)
            {
                case FileObserver.CREATE:
                    if (isPathAwayMap(path))
                    {
                        notifyFileChange(folder, path, "addmap");
                    }
                    break;
                case FileObserver.DELETE:
                    if( isPathAwayMap(path) )
                    {
                        notifyFileChange( folder, path, "removemap" );
                    }
                    break;
                case FileObserver.MOVED_FROM:
                    if( isPathAwayMap(path) )
                    {
                        notifyFileChange( folder, path, "removemap" );
                    }
                    break;
                case FileObserver.MOVED_TO:
                    if( isPathAwayMap(path) )
                    {
                        notifyFileChange( folder, path, "addmap" );
                    }
                    break;
            }
        }
    }

    void  iUpdateZoomToolbar(boolean updateToolbar, boolean forceHide)
    {
        if (Globals.gInJNIBackgroundThread || zoomToolbarMainLayout == null) return;  // not suitable thread
        if (updateToolbar) {
            // the buttons are built again from the engine's zoom bar items
            zoomToolbarMainLayout.removeAllViews();
            initZoomToolbarControls();
        }
        if (forceHide)
            zoomToolbarMainLayout.setVisibility(View.INVISIBLE);
        else
            showToolbar(!mToolbarsAreHidden);
    }

    //****************************************************************
    // Dual database upload/backup/download management section START
    //****************************************************************
    void  doUploadDatabase(int modeCnt)
    {

        // modeCnt is the total number of upload phases. The "(1 of N)" suffix is shown only when
        // there is more than one; modeCnt 3 gives "Uploading X (1 of 3)".
        mDBUploadPhase = modeCnt;

        String dbFullName = PathAwayDB.getDatabaseFullName();
        String dbNameNoExt = PathAwayDB.getDatabaseNameNoExt();

        try
        {
            String sMessage = "Uploading " + dbNameNoExt;
            if (mDBUploadPhase > 1)
            {
                sMessage += " (1 of "+mDBUploadPhase+")";
            }
            PathAwayApp.createProgressDialog( PathAwayPro.this, "Upload Database", sMessage );

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    /* User clicked cancel so do some stuff */
                    Toast.makeText(getBaseContext(), "Upload Database cancelled.", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                    PathAwayApp.finishProgress();
                }
            });

            PathAwayApp.progressDialog.show();
            PathAwayApp.progressDialog.setMax(100);
            PathAwayApp.progressDialog.setProgress(0);
        }
        catch( Exception e )
        {
            Globals.LogException("PathAway", "Error Uploading Data: ", e );
            // If the dialog cannot be built, nothing is uploaded.
            return;
        }
        doUpload(dbFullName, dbNameNoExt + "-Database-" + Globals.mEdition, "db");
    }
    
    boolean  doUploadDatabaseArchive()
    {
        // Each later phase checks for cancellation first and returns false, which stops the chain.
        if( PathAwayApp.isProgressCancelled() ) return false;

        String massDir = Globals.getMassDir();
        String dbName = PathAwayDB.getDatabaseNameNoExt();
        String fileName = dbName+"Archive.db";
        String dbFullName = massDir+fileName;
        File dbFile = new File(dbFullName);

        // The archive is phase 2 of 3. When it is missing, the phase count drops to 1 and the
        // backup is uploaded directly.
        if( dbFile.exists() )
        {
            // upload the database
            String sMessage = "Uploading " + dbName +" (2 of 3)";
            PathAwayApp.setProgressMessage(sMessage);
            PathAwayApp.setProgress(0);
            doUpload(dbFullName, dbName + "Archive-" + Globals.mEdition, "db");
            return true;
        }
        // The archive does not exist; go on with the backup file.
        mDBUploadPhase = 1;
        return doUploadDatabaseBackup();
    }

    boolean  doUploadDatabaseBackup()
    {
        if( PathAwayApp.isProgressCancelled() ) return false;

        String backupDir = Globals.getBackupFolder();
        // The backup file is named after the operator mode's database, not after the PathAwayDB
        // name used in the earlier phases.
        String dbName    = Globals.getDBNameForOperatorMode(nativeLib.getOperatorMode());

        String fileName = dbName+".bak";
        String dbFullName = backupDir+fileName;
        File dbFile = new File(dbFullName);

        if( dbFile.exists() )
        {
            // upload the database
            String sMessage = "Uploading " + fileName +" (3 of 3)";
            PathAwayApp.setProgressMessage(sMessage);
            PathAwayApp.setProgress(0);
            doUpload(dbFullName, dbName + "Backup-" + Globals.mEdition, "db");
            return true;
        }
        return false;
    }

    /**
     * dbIndex starts at 0. The message shows dbIndex + 1 of gDatabaseUploadCount, and an index
     * past the list returns false.
     */
    boolean doUploadDatabaseBackupIndex(int dbIndex)
    {
        if( PathAwayApp.isProgressCancelled() ) return false;

        mUploadBackupIndex = dbIndex;

        File backupFile = getBackupFileFromIndex(mUploadBackupIndex, nativeLib.getOperatorMode());

        if( backupFile==null ) return false;

        String fileName = backupFile.getName();
        String backupFullName = backupFile.getAbsolutePath();

        // upload the database
        String sMessage = "Uploading Database Backup: "+fileName+" ("+(mUploadBackupIndex+1)+" of "+gDatabaseUploadCount+")";
        PathAwayApp.setProgressMessage(sMessage);
        PathAwayApp.setProgress(0);
        doUpload(backupFullName, fileName + "-" + Globals.mEdition + "-Backup", "histbak");
        return true;
    }

     void  doUploadDatabaseBackups(long startDate, long endDate)
    {
        int       databaseCount = getBackups(Globals.getBackupFolder(), nativeLib.getOperatorMode(), startDate, endDate);

        if( databaseCount > 0 )
        {
            try
            {
                PathAwayApp.createProgressDialog(PathAwayPro.this, "Upload Backups", "Uploading Backups");

                PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        /* User clicked cancel so do some stuff */
                        Toast.makeText(getBaseContext(), "Backup Databases cancelled.", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        PathAwayApp.finishProgress();
                    }
                });

                PathAwayApp.progressDialog.show();
                PathAwayApp.progressDialog.setMax(100);
            }
            catch (Exception e)
            {
                Globals.LogException("PathAway", "Error Backup Data: ", e);
                return;
            }

            // The total is stored before the first upload so that its progress message can show
            // it.
            gDatabaseUploadCount = databaseCount;
            
            doUploadDatabaseBackupIndex(0);
        }
        else
        {
            iMessageBoxOK("PathAway", "No Backup files found");
        }
    }

    // Collects the backups in a folder into mBackupFileList and returns their count
    int  getBackups(String folder, int operatorMode, long startDate, long endDate)
    {
        // A null listing is handled inside getBackupFileList, which always replaces
        // mBackupFileList with a new list.
        getBackupFileList(new File(folder).listFiles(), operatorMode, startDate, endDate);
        mBackupFilesCount = mBackupFileList.size();
        return mBackupFilesCount;
    }

    File  getBackupFileFromIndex(int index, int operatorMode)
    {
        // The index is checked against mBackupFilesCount, set by the latest getBackups call; it
        // must not be negative.
        if( index < mBackupFilesCount )
        {
            return mBackupFileList.get(index);
        }
        return null;
    }

    // *****************************************************************************
    // Adds the database and backup files of the operator mode whose modification
    // time (in seconds) lies within [startDate, endDate] to mBackupFileList. A
    // limit of 0 is not checked.
    // *****************************************************************************
    int  getBackupFileList(File[] files, int operatorMode, long startDate, long endDate)
    {
        // The list is rebuilt on every call, so earlier results are discarded.
        mBackupFileList = new ArrayList<>();
        String dbName = Globals.getDBNameForOperatorMode(operatorMode);
        int count = 0;

        if( files != null )
        {
            for( File f : files )
            {
                if( f.canRead() && !f.isDirectory() )
                {
                    String name = f.getName();
                    String fileExt = Globals.getFileExt(name);

                    // The extension is matched as a substring of this list, not by equality, so
                    // any extension that appears inside it passes. Files named with dbName +
                    // ".BAD" are taken whatever their extension.
                    if( name.startsWith(dbName) && (".db;.bak;.bak1;.bak2;.bak3;.bak4;.bak5".contains(fileExt) || name.endsWith(dbName+".BAD")) )
                    {
                        // lastModified() is in milliseconds and the limits are in seconds, so it
                        // is divided down first; 5,432,100 ms becomes 5,432 s. Both limits are
                        // inclusive, and a limit of 0 is not checked.
                        long modified = f.lastModified() / 1000L;
                        boolean include = !(startDate > 0L && modified < startDate);

                        if( endDate > 0L && modified > endDate )
                        {
                            include = false;
                        }
                        if( include )
                        {
                            mBackupFileList.add(f);
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    void  doDeleteHistoricalBackups()
    {
        // Limits of 0 and 0 select every backup of the current operator mode, whatever its time.
        int backupCount = getBackups(Globals.getBackupFolder(), nativeLib.getOperatorMode(), 0L, 0L);

        if( backupCount > 0 && mBackupFileList != null )
        {
            int deleted = 0;
            for( int i = 0; i < backupCount; i++ )
            {
                try
                {
                    mBackupFileList.get(i).delete();
                    deleted++;
                }
                catch( Exception e )
                {
                    Globals.LogException("PathAway", "Failed to Delete Database", e);
                }
            }
            iMessageBoxOK("PathAway", deleted + " of " + backupCount + " Backups deleted");
        }
        else
        {
            iMessageBoxOK("PathAway", "No Backups found");
        }
    }

    // Deletes the database file, or its archive when deleteArchive is 1, and restarts the database
    void  doDeleteDatabase(int deleteArchive)
    {
        int result;

        try
        {
            PathAwayApp app = (PathAwayApp)getApplicationContext();
            String dbName = PathAwayDB.getDatabaseName();
            // Only a value of 1 selects the archive; any other value deletes the main database
            // file.
            String fileName = (deleteArchive == 1) ? PathAwayDB.getDatabaseNameNoExt()+"Archive.db" : dbName;
            String massDir = Globals.getMassDir();

            // The operation flag, the lock state and the native lock are all set, and both
            // database references dropped, before the file is deleted.
            Globals.gDatabaseOperationInProgress = true;
            pathAwayDB.setDBLockedState(2);
            pathAwayDB = null;
            app.setPathAwayDB(null);
            nativeLib.setDatabaseLock(1);

            String dbFullName = massDir+fileName;
            new File(dbFullName).delete();
            result = 0;
        }
        catch( Exception e )
        {
            Globals.LogException("PathAway", "Failed to Delete Entire Database", e);
            // This error code is shown in the failure toast below.
            result = -4;
        }

        // This runs on both success and failure, so the database is always restarted and unlocked
        // after a delete attempt.
        startPathAwayDB();
        Globals.gDatabaseOperationInProgress = false;
        pathAwayDB.setDBLockedState(0);
        nativeLib.setDatabaseLock(0);
        nativeLib.reloadAllData(true, true);

        if( result != 0 )
        {
            String sMessage = "Delete Database Failed. Error: " + result;
            Toast.makeText(getBaseContext(), sMessage, Toast.LENGTH_LONG).show();
            Globals.Log("PathAway", sMessage);
            pathAwayDB.setDBLockedState(0);
            nativeLib.setDatabaseLock(0);
        }
    }

    void  doDownloadDatabase(String fileExt)
    {
        // A download has two steps, the database and then its archive, so the phase and the
        // progress maximum are both 2.
        mDBUploadPhase = 2;

        String dbFullName = PathAwayDB.getDatabaseFullName();
        String dbName     = PathAwayDB.getDatabaseName();

       try
       {
            PathAwayApp.createProgressDialog( PathAwayPro.this, "Download Database", "Downloading "+dbName);

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    /* User clicked cancel so do some stuff */
                    Toast.makeText(getBaseContext(), "Download Database cancelled.", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                    PathAwayApp.finishProgress();
                }
            });

            PathAwayApp.progressDialog.show();
            PathAwayApp.progressDialog.setMax(2);
        }
        catch( Exception e )
        {
            Globals.LogException("PathAway", "Error Downloading Data: ", e );
            PathAwayApp.finishProgress();
            return;
        }

        // "db" picks one window mode and any other extension the other; the archive step uses its
        // own pair.
        int wndMode = fileExt.equals("db") ? 322 : 325;

        doDownloadFile( dbFullName, dbName, fileExt, wndMode );
    }

    boolean doDownloadDatabaseArchive(String fileExt)
    {
        if( PathAwayApp.isProgressCancelled() ) return false;

        // The archive is the last step, so the phase drops to 1 and progress is shown at 1 of 2.
        mDBUploadPhase = 1;

        String massDir = Globals.getMassDir();           // Only fetch this once
        String dbName  = PathAwayDB.getDatabaseNameNoExt();
        String dbFullName = massDir+dbName+"Archive.db";

        PathAwayApp.setProgressMessage("DownloadIng Archive "+dbName+"Archive.db");
        PathAwayApp.setProgress( 1 );
        PathAwayApp.setProgressMax(2);

        int wndMode = fileExt.equals("db") ? 323 : 326;

        doDownloadFile( dbFullName, dbName+"Archive.db", fileExt, wndMode);
        return true;
    }
    
    private int iDBRecordUnlock(DBInfoType dbInfo)
    {
    	return 0;
    }
    
    private long iDBSeekRecordByName(DBInfoType dbInfo, String oName, int mode)
    {
    	// Seek from the first record to the one named oName and return its IndexID
    	int result = pathAwayDB.seekPointFirst(dbContext(), dbInfo);
    	while (result == 0) {
    		if (oName.equals(pathAwayDB.getPointName(dbInfo)))
    			return dbInfo.onRecordID;
    		result = pathAwayDB.seekPointNext(dbContext(), dbInfo, 1);
    	}
    	return -1L;
    }
    
    public void  finishResizeTiledHelpWidth(int width)
    {
    }

    public void  finishResizeTiledHelpHeight(int height)
    {
    }
    
    private void pwInvalidateToolbarRect(int left, int top, int right, int bottom )
    {
    }

    //****************************************************************
    // Dual database upload/backup/download management section END
    //****************************************************************

    private void doPowerOff()
    {
    }

    private void setEditionIcon(String actionBarTitle)
    {
    }

	public static int initUsb() {
		return 0;
	}

    private void confirmAngogService()
    {
    }

    private void displayWeatherTime(int weatherTime)
    {
    }

    private void drawMapOffset(int xOffset, int yOffset)
    {
    }

    private void editNudgeFactor()
    {
    }

    private int iDrawPictureThumbnail(int x, int y)
    {
        return -1;
    }

    private int iSendSMS(String number, String message, boolean confirm)
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
            return iSendSMSWithPermission(number, message, confirm);
        // kept for onRequestPermissionsResult, which sends it once the user allows SMS
        mSMSphoneNumber = number;
        mSMSmessage = message;
        mSMSdeliveryReport = confirm;
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.SEND_SMS }, 12944);
        return 0;
    }

    private int iSendSMSWithPermission(String number, String message, boolean confirm)
    {
        try {
            SmsManager.getDefault().sendTextMessage(number, null, message, null, null);
            if (confirm)
                Toast.makeText(getBaseContext(), "SMS sent to " + number, Toast.LENGTH_SHORT).show();
            return 0;
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed sending SMS", e);
            return -1;
        }
    }

    private int iSetEmulatePlayingState(int state)
    {
        return state;
    }

    private void iSetWeatherType(int weatherType)
    {
        if (!Globals.featureWeather) return;
        // the spinner entry hands the type on to the engine: 15 is the combined entry, a single
        // type the position of its bit (as startWeatherMode selects it)
        if (weatherType == 15)
            setWeatherTypeSpinner(weatherMultipleIndex);
        else
            setWeatherTypeSpinner(Integer.SIZE - Integer.numberOfLeadingZeros(weatherType));
    }

    private void iShowContextMenu(int menuId, int x, int y)
    {
        // onCreateContextMenu builds the menu from this ID; a chosen item goes to onContextItemSelected
        mContextMenuID = menuId;
        registerForContextMenu(mView);
        mView.showContextMenu(x, y);
        unregisterForContextMenu(mView);
    }

    private void scaledZoomFactor(float factor)
    {
    }

    private void scaledZoomIn()
    {
    }

    private void scaledZoomOut()
    {
    }

    private void startAngogService(PathAwayApp app)
    {
    }

    boolean hasBottomRightToolbar()
    {
        return true;
    }

    void saveFenronorEnabledState(boolean enabled)
    {
    }

    void saveFenronorPromptShowState()
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("showFenronorOptInPrompt", Globals.gFenronorOptInPrompt);
        editor.commit();
    }

    void setFenronorPromptShowState(Dialog dialog)
    {
    }

	private class PWMapLayout extends RelativeLayout
	{
		public PWMapLayout(Context context) {
			super(context);
		}

		private void resizeChildren(ViewGroup group, int width, int height) {
			int childCount=group.getChildCount();
			for (int i=0;i<childCount;i++) {
				View child=group.getChildAt(i);
				if (child instanceof ViewGroup) {
					ViewGroup.LayoutParams params=mView.getLayoutParams();
					params.width=width;
					params.height=height;
					child.setLayoutParams(params);
				}
			}
		}

		@Override
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			PathAwayApp app=(PathAwayApp)PathAwayPro.this.getApplicationContext();
			// Resizes the map view's existing layout params in place to match this layout, before
			// the base class handles the change.
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)mView.getLayoutParams();
			params.width=width;
			params.height=height;
			super.onSizeChanged(width, height, oldWidth, oldHeight);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Called before the map width is worked out from canvasWidth.
			calcDisplayCoords();
			int mapWidth;
			// Leave room for the tiled dashboard and its sizer bar when they are shown beside the map
			if (nativeLib.isTiledDashVisible() && Globals.gDashSpecialOptions!=1
					&& Globals.gDashSpecialOptions!=0) {
				int tiledDashWidth=nativeLib.getTiledDashWidth();
				int sizerWidth=tiledDashVerticalSizerView.getWidth();
				// The sizer reports width 0 until it has been laid out, so 15 dp is used as a
				// fallback. For example, with canvasWidth 1080, a dashboard 300 wide, and density
				// 2.625, the sizer is 39 and mapWidth is 1080-300-39 = 741.
				if (sizerWidth==0) {
					sizerWidth=(int)(Globals.gScreenDensity*15.0f);
				}
				mapWidth=canvasWidth-tiledDashWidth-sizerWidth;
			} else {
				mapWidth=canvasWidth;
			}
			View.MeasureSpec.getSize(widthMeasureSpec);
			View.MeasureSpec.getSize(heightMeasureSpec);
			// AT_MOST caps the measured width at mapWidth. The height spec is passed through
			// unchanged.
			int mapWidthSpec=View.MeasureSpec.makeMeasureSpec(mapWidth, View.MeasureSpec.AT_MOST);
			getLayoutParams().width=mapWidth;
			nativeLib.reportZoomBarSize(0,0,0,0);
			super.onMeasure(mapWidthSpec, heightMeasureSpec);
		}
	}

	private class MyLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location) {
			reportNewLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Provider changes reported while gInJNIBackgroundThread is set are ignored.
			if (Globals.gInJNIBackgroundThread) {
				return;
			}
			nativeLib.setGPSStatusChange(-1);
			nativeLib.turnOffGPS();
			reportGPSDisabled();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Status changes are ignored when GPS is not in use, which is when mUseGPS is 0.
			if (mUseGPS==0) {
				return;
			}
			if (Globals.gInJNIBackgroundThread) {
				return;
			}
			// OUT_OF_SERVICE turns GPS off and reports it disabled. TEMPORARILY_UNAVAILABLE only
			// flags the status and leaves GPS on. AVAILABLE changes nothing.
			if (status!=LocationProvider.AVAILABLE) {
				if (status==LocationProvider.OUT_OF_SERVICE) {
					nativeLib.setGPSStatusChange(-1);
					nativeLib.turnOffGPS();
					reportGPSDisabled();
				} else if (status==LocationProvider.TEMPORARILY_UNAVAILABLE) {
					nativeLib.setGPSStatusChange(-1);
				}
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
		}
	}
		
    /**
	 *  private class DatabaseMigrator runs database backup, restore, transfer,
	 *  migration and upgrade operations on a background thread, since moving
	 *  a lot of data can take a long time, and shows their progress in a
	 *  progress dialog.
	 **/
    private class DatabaseMigrator {

		/**
		 * Set only by the dialog's Cancel button and polled by iCopyDatabase between blocks, so
		 * only a migration copy stops partway.
		 */
        boolean cancelled = false;
        String lastErrorMessage = "";

        Context ctx;

        public DatabaseMigrator(Context ctx) {
            this.ctx=ctx;
        }

        /**
         * Falls back to the local database. It marks the transfer as cancelled and completed, and
         * clears the lock in both the database and the native layer, so later steps do not wait on
         * a transfer that will never run.
         */
        void restoreDataTransferCancelled() {
            Toast.makeText(ctx, "Transfer Database Cancelled. "+ Globals.whachamacallit+" Database will be used.",Toast.LENGTH_LONG).show();
            needToRestoreDatabaseFromUSB=false;
            Globals.gDatabaseOperationInProgress=false;
            needToRestoreDatabaseCancelled=true;
            needToRestoreDatabaseFromUSBCancelled=true;
            needToRestoreDatabaseFromUSBCompleted=true;
            if (pathAwayDB!=null) {
                pathAwayDB.setDBLockedState(0);
            }
            nativeLib.setDatabaseLock(0);
            if (mView != null) mView.pwInvalidate();
            saveSwitchedOverMasterBackup();
        }

    	
    	// Asks the user whether to migrate, restore or merge the database before starting
    	
        private void migrateOldDatabase() {
            // When a backup is pending, migration starts right away with no dialog. Otherwise the
            // dialog checks the cases in priority order: restore, then merge from USB, then
            // restore from USB, then upgrade.
            if (needToBackupBeforeExit) {
            	startMigrateOldDatabase();
            } else {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PathAwayPro.this);
                    String name = "Start";
                    if (needToRestoreDatabase) {
                        name = "Restore";
                        builder.setTitle("Database needs to be restored");
                        builder.setMessage("Database backup is newer. Restore Database from Backup?");
                        builder.setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(ctx, "Restore Database Cancelled. "+ Globals.whachamacallit+" Database will be used.",Toast.LENGTH_LONG).show();
                                needToRestoreDatabase=false;
                                Globals.gDatabaseOperationInProgress=false;
                                needToRestoreDatabaseCancelled=true;
                                if (mView != null) mView.pwInvalidate();
                                gAllDataLoading= false;
                                if (pathAwayDB!=null) {
                                    pathAwayDB.setDBLockedState(0);
                                }
                                dialog.cancel();
                            }
                        });
                    } else if (needToMergeDatabaseFromUSB!=0) {
                        name = "Merge from Flash Drive";
                        builder.setTitle("Merge Database from Flash Drive - " + getUSBVolumeName());
                        builder.setMessage("This operation will merge any changes on the Flash drive to the " + Globals.whachamacallit + " Database on the "+ Globals.whachamacallit +".\n");
                        builder.setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(ctx, "Merge Database Cancelled. "+ Globals.whachamacallit+" Database will be used.",Toast.LENGTH_LONG).show();
                                needToMergeDatabaseFromUSB=0;
                                Globals.gDatabaseOperationInProgress=false;
                                needToRestoreDatabaseCancelled=true;
                                needToRestoreDatabaseFromUSBCancelled=true;
                                needToRestoreDatabaseFromUSBCompleted=true;
                                saveSwitchedOverMasterBackup();
                                gAllDataLoading= false;
                                if (pathAwayDB!=null) {
                                    pathAwayDB.setDBLockedState(0);
                                }
                                if (mView != null) mView.pwInvalidate();
                                dialog.cancel();
                            }
                        });
                    } else if (needToRestoreDatabaseFromUSB) {
                        // lastShutdown is set to true below once the warning has been shown, so
                        // the user is asked at most once and later calls start the migration
                        // directly.
                        if (Globals.lastShutdown) {
                            nativeLib.getOperatorMode();
                            startMigrateOldDatabase();
                            return;
                        }
                        int operatingMode=nativeLib.getOperatorMode();
                        String dbFileName=Globals.getDBNameForOperatorMode(operatingMode);
                        long masterDatabaseDateStamp=Globals.gUSBSupport.getDatabaseDateStamp(dbFileName);
                        long masterDatabaseSize=Globals.gUSBSupport.getDatabaseSize(dbFileName);
                        String dbPath=PathAwayDB.getDatabaseFullName();
                        File file= new File(dbPath);
                        long masterDatabase2DateStamp=0;
                        long masterDatabase2Size=0;
                        try {
                            // If the local database file is missing, its stamp and size stay 0 and
                            // its label in the message is left empty.
                            if (file.exists()) {
                                masterDatabase2DateStamp=file.lastModified();
                                masterDatabase2Size=file.length();
                            }
                        } catch (Exception E) {
                        }
                        // A flash database with no date stamp or no size cannot be used, so this
                        // case is handled as a cancel and the local database is kept.
                        if ((masterDatabaseDateStamp<=0 || masterDatabaseSize<=0)) {
                            needToRestoreDatabaseFromUSBCompleted=true;
                            restoreDataTransferCancelled();
                            if (pathAwayDB!=null) {
                                pathAwayDB.setDBLockedState(0);
                            }
                            return;
                        }
                        String tstamp="";
                        // Stamps are in milliseconds and are divided by 1000 for the date text.
                        if (masterDatabaseDateStamp!=0) tstamp="("+ Globals.getPrettyDateTime(masterDatabaseDateStamp/1000,false) + " " + getPrettySizeString(masterDatabaseSize)+") ";
                        String tstamp2="";
                        if (masterDatabase2DateStamp!=0) tstamp2="("+ Globals.getPrettyDateTime(masterDatabase2DateStamp/1000,false) + " "+ getPrettySizeString(masterDatabase2Size)+") ";
                        Globals.lastShutdown=true; // The user knows. Don't ask again.
                        builder.setTitle("*** WARNING ***");
                        // The local database must be more than 5 s newer before the flash copy is
                        // called OLDER. For example, a flash stamp of 1,000,000 ms and a local
                        // stamp of 1,004,000 ms differ by only 4 s, so the flash copy is reported
                        // as NEWER.
                        if (masterDatabase2DateStamp > (masterDatabaseDateStamp+5000)) {
                            builder.setMessage("App was not shutdown properly.\nThe database on the Flash drive \""+ getUSBVolumeName()+"\" " + tstamp + " is OLDER than the " + Globals.whachamacallit + " Database" + tstamp2 +".\nIt is recommended that you use the "+ Globals.whachamacallit+" Database.");
                        } else {
                            builder.setMessage("App was not shutdown properly.\nThe database on the Flash drive \""+ getUSBVolumeName()+"\"" + tstamp + " is NEWER than the " + Globals.whachamacallit +" Database" + tstamp2+ ".\nIt is recommended that you use the Flash Drive Database.");
                        }
                        name = "Use Flash Data";
                        builder.setNeutralButton("Use " + Globals.whachamacallit+" Data", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                inSubActivity=false;
                                needToRestoreDatabaseFromUSBCompleted=true;
                                gAllDataLoading=false;
                                restoreDataTransferCancelled();
                                if (pathAwayDB!=null) {
                                    pathAwayDB.setDBLockedState(0);
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                DatabaseMigrator.this.restoreDataTransferCancelled();
                                needToRestoreDatabaseFromUSBCompleted=true;
                                PathAwayPro.this.gAllDataLoading=false;
                                inSubActivity=false;
                                if (pathAwayDB!=null) {
                                    pathAwayDB.setDBLockedState(0);
                                }
                                dialog.cancel();
                            }
                        });
                    } else {
                        builder.setTitle(R.string.pw59upgradedatabase);
                        builder.setMessage(R.string.pw59dbrequiresupgrade);
                        builder.setNegativeButton(R.string.exitstring, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(ctx, loadStringRes(R.string.pw59dbupgradecancelled),Toast.LENGTH_LONG).show();
                                inSubActivity=false;
                                if (pathAwayDB!=null) {
                                    pathAwayDB.setDBLockedState(0);
                                }
                                saveLastShutdownState();
                                // Declining the upgrade saves the shutdown state and closes the
                                // activity.
                                finish();
                            }
                        });
                        // This variant shows a dialog the user cannot cancel and returns before
                        // the shared positive button is added, so the only choices are exit or
                        // download, and no migration can be started from it.
                        if (Globals.isCrawfisherPRO()) {
                            builder.setPositiveButton("Download New", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    gAllDataLoading=false;
                                    showSupportDialog();
                                    dialog.dismiss();
                                }
                            });
                            builder.setMessage("This version of the Database is incompatible with the current App. Please Download the new database, or the contact Acme Mapping.");
                            builder.setCancelable(false);
                            inSubActivity=true;
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            return;
                        }
                    }

                    // The positive button of every other branch starts the migration, labelled
                    // with the name chosen above.
                    builder.setPositiveButton(name,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            startMigrateOldDatabase();
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    // Set while the dialog is open. The cancel handlers of the USB and upgrade
                    // branches clear it again.
                    inSubActivity=true; 
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } catch (Exception e) {
                    // If the dialog cannot be built, the failure is only logged and none of the
                    // pending flags are changed.
                    Globals.LogException("PathAway","migrateOldDatabase AlertDialog Failed",
                            e);	    						
                }
            }
        }

		/**
		 * Callable from any thread. A null msg keeps the current message and a negative pct keeps
		 * the current progress, so either can be updated alone.
		 */
		public void setProgressState(final String msg, final int pct) {
			if( PathAwayApp.progressDialog == null ) {
				return;	// No progress dialog to update
			}
	    	// The Thread is never started. runOnUiThread only calls its run(), so the dialog is
	    	// always touched on the UI thread.
	    	Thread uiTask = new Thread() {
			      public void run() {
			    	if( msg != null ) {
			    		PathAwayApp.progressDialog.setMessage(msg);
			    	}
					if( pct >= 0 ) {
						PathAwayApp.progressDialog.setProgress(pct);
					}
			      }
			};
			PathAwayPro.mainActivity.runOnUiThread(uiTask);
		}

		/**
		 * Must be called on the UI thread, since it creates and shows the dialog. The work itself
		 * runs in bgMigrateOldDatabase, which clears the lock and dismisses the dialog when done.
		 */
		public void startMigrateOldDatabase() {

			if ( pathAwayDB != null ) {
				pathAwayDB.setDBLockedState(1);
			}

			PathAwayApp.progressDialog = new ProgressDialog(ctx);
	    	// The title follows the first pending flag, the same way bgMigrateOldDatabase picks
	    	// its branch for backup and restore.
	    	if( needToBackupBeforeExit ) {
		    	PathAwayApp.progressDialog.setMessage("Backing up Databases");
	    	} else if( needToRestoreDatabase ) {
		    	PathAwayApp.progressDialog.setMessage("Restoring Database");
	    	} else if( needToRestoreDatabaseFromUSB ) {
				PathAwayApp.progressDialog.setMessage("Transferring Database from Flash Drive " + getUSBVolumeName());
			} else if ( needToMergeDatabaseFromUSB != 0 ) {
				PathAwayApp.progressDialog.setMessage("Merging Database from Flash Drive " + getUSBVolumeName());
			} else {
		    	PathAwayApp.progressDialog.setMessage(loadStringRes(R.string.pw59upgradingdb));
			}
			PathAwayApp.progressDialog.setIndeterminate(false);
			// Back and outside touches cannot close the dialog. The Cancel button is the only way
			// out.
			PathAwayApp.progressDialog.setCancelable(false);
			PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);
			PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			nativeLib.setProgressState(0);
			PathAwayApp.progressDialog.setMax(100);

			PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
				            cancelled = true;
				            inSubActivity = true;
				            PathAwayApp pathAwayApp = (PathAwayApp)getApplicationContext();
				            // Backup before exit leaves its flags as they are, so the completion
				            // handler still reports it as a backup.
				            if( needToBackupBeforeExit ) {
				            	// Do not allow cancel/exit now!
				            }
				            else if( needToRestoreDatabase ) {
								if ( pathAwayDB != null) {
									pathAwayDB.setDBLockedState(0);
								}
								needToRestoreDatabase = false;
			            		Globals.gDatabaseOperationInProgress = false;
								Toast.makeText(ctx, "Restore Database Cancelled. " + Globals.whachamacallit + " Database will be used.", Toast.LENGTH_LONG).show();
								dialog.dismiss();
				            } else if ( needToRestoreDatabaseFromUSB || needToMergeDatabaseFromUSB != 0) {
								if ( pathAwayDB != null) {
									pathAwayDB.setDBLockedState(0);
								}
								if ( needToRestoreDatabaseFromUSB ) {
									needToRestoreDatabaseFromUSB = false;
								} else {
									needToMergeDatabaseFromUSB = 0;
								}
								needToRestoreDatabaseFromUSBCancelled = true;
								needToRestoreDatabaseFromUSBCompleted = true;
			            		saveSwitchedOverMasterBackup();
			            		Globals.gDatabaseOperationInProgress = false;
								Toast.makeText(ctx, "Transfer Database Cancelled. " + Globals.whachamacallit + " Database will be used.", Toast.LENGTH_LONG).show();
								dialog.dismiss();
				            } else {
					            Toast.makeText(ctx, loadStringRes(R.string.pw59dbupgradecancelled), Toast.LENGTH_LONG).show();
					            saveLastShutdownState();
					            finish();
				            }
			        }
				});
			inSubActivity = true;
			PathAwayApp.progressDialog.show();

			Thread thread = new Thread() {
				public void run() {
					bgMigrateOldDatabase();
				}
			};

			// setPriority can throw, for example a SecurityException. The error is only logged and
			// the thread still starts.
			try {
				// Run the database operation at maximum thread priority.
				if( thread.getPriority() < Thread.MAX_PRIORITY ) {
					thread.setPriority(Thread.MAX_PRIORITY);
				}
			}
			catch( Exception e ) {
				Globals.LogException("PathAway", "Could not set Thread Priority", e);
			}
			thread.start();
		}


		/**
		 *  Function bgMigrateOldDatabase runs the pending database operation
		 *  (backup, restore, flash drive transfer or merge, migration or
		 *  upgrade) and reports the result on the UI thread.
		 */
        public void bgMigrateOldDatabase() {
            lastErrorMessage = "";
            Globals.gDatabaseOperationInProgress = true;
            int backupErrorStatus = -1; // -1 if the SD Card backup failed
            // Assigned exactly once in every branch. Being final lets the UI runnable below read
            // it.
            final int result;

            if( needToBackupBeforeExit ) {
            	// Starts as a failure code so that an exception before the flash drive step counts
            	// as failed.
            	int workingBackupErrorStatus = -4;
            	int doubleBackupErrorStatus = 0;
        		try {
            		int operatorMode = nativeLib.getOperatorMode();
            		String dbName = Globals.getDBNameForOperatorMode(operatorMode);
                    if (Globals.isCrawfisherPRO() && Globals.gUSBSupport != null) { // Crawfisher Special backup to USB drive
                			setProgressState("Backing up Database to Flash Drive - " + getUSBVolumeName(), 0);
                			// Copy the working database to the flash drive
                    		String sourceFullPath = PathAwayDB.getDatabaseFullName();
                    		try {
                    			if ((workingBackupErrorStatus = Globals.gUSBSupport.copyToUSBFile(sourceFullPath, dbName, true)) != 0) {
                    				lastErrorMessage += Globals.gUSBSupport.lastErrorMessage + "\n";
                    			}
                    			// we always want to do the SD Card backup even if the USB backup fails.
                    			setProgressState("Backing up Database to SD Card", 100);
                    		} catch (Exception e) {
                    			Globals.LogException("PathAway", "Failed Double Backup to USB File", e);
                    			workingBackupErrorStatus = -4;
                    		}
                            // A failed flash drive copy, including one that threw, sets the
                            // combined status to -2 and skips the flash drive date stamp.
                            if (workingBackupErrorStatus != 0) {
                                doubleBackupErrorStatus = -2;
                            } else {
                    			saveBackupUSBDateStamp(0, operatorMode);
                                Globals.lastShutdown = true;
                                doubleBackupErrorStatus = 0;
                            }
                    } else {
                    	workingBackupErrorStatus = 0;
                    	doubleBackupErrorStatus = 0;
                    }
        			String dbBackupDirPath = Globals.getBackupFolder();
        			if( dbBackupDirPath != null ) {
        				if( dbBackupDirPath.equals(Globals.getMassDir()) ) {
        					setProgressState("Backing up Database to " + dbBackupDirPath, 0);
        				} else {
                			setProgressState("Backing up Database to SD Card", 0);
        				}
        		        DBFile dbFile = new DBFile();
        		        String sourceFullPath = PathAwayDB.getDatabaseFullName();
        		        int errorStatus = dbFile.backupDatabaseInline(sourceFullPath, dbBackupDirPath, dbName, ".bak");
        		        if( errorStatus != 0 ) {
        		        	lastErrorMessage += dbFile.lastErrorMessage+"\n";
        		        } else {
                			nativeLib.backupCompleted(0, false);
        		        }
        		        // backupErrorStatus starts at -1. A flash drive failure gives -2 whatever
        		        // the SD card did. Flash drive OK with SD status 0 gives 0. Flash drive OK
        		        // with a negative SD status keeps -1. With no backup folder, the result is
        		        // just the flash drive status.
        		        if( doubleBackupErrorStatus != 0 || errorStatus >= 0 ) {
        		        	backupErrorStatus = doubleBackupErrorStatus; // Flash drive failure takes precedence
        		        }
        		        doubleBackupErrorStatus = backupErrorStatus;
        		        saveBackupDateStamp(errorStatus, operatorMode);
        		        setProgressState("Completed", 100);
        			}
                }
        		catch( Exception e ) {
        			Globals.LogException("PathAway", "Error Double Backup", e);
        			workingBackupErrorStatus = -4;
        		}
        		if( workingBackupErrorStatus != 0 ) {
        			Globals.Log("PathAway", "Double Backup Failed. Error: " + workingBackupErrorStatus);
                }
        		result = doubleBackupErrorStatus;
            } else if( needToRestoreDatabase ) {
    			String dbBackupDirPath = Globals.getBackupFolder();
    			if( dbBackupDirPath != null ) {
    				// Lock the database...
    				if( pathAwayDB != null ) {
    					pathAwayDB.setDBLockedState(2);
    				}

    				// Determine filename and destination
    				int operatorMode = nativeLib.getOperatorMode();
            		String dbName = Globals.getDBNameForOperatorMode(operatorMode);

    		        DBFile dbFile = new DBFile();
    		        String toFileName = PathAwayDB.getDatabaseName();
        			String toDir = Globals.getMassDir();

    		        // Now copy it over...
        			result = dbFile.restoreDatabaseInline(dbBackupDirPath, dbName+".bak", toDir, toFileName);
    			} else {
    				// A missing backup folder is reported as success (0).
    				result = 0;	// No backup folder
    			}
            } else if ( needToMergeDatabaseFromUSB != 0 ) {
    			String dbBackupDirPath = Globals.getMassDir();
    			// The merge runs with the database unlocked and always reports 0.
    			if ( pathAwayDB != null ) {
    				pathAwayDB.setDBLockedState(0);
    			}
    			Globals.gUSBSupport.mergeActiveUSBDrive(PathAwayPro.this, dbBackupDirPath + "MergeMe.db",
						PathAwayDB.getDatabaseName(), gMergeDateStamp);
				iMessageBoxOK( "Merge single Flash drive", "Not Implemented Yet.");
				result = 0;
			} else if ( needToRestoreDatabaseFromUSB ) {
				// Restore the database file from the flash drive.
    			if( pathAwayDB != null ) {
    				pathAwayDB.setDBLockedState(2);
    			}
    			int operatorMode = nativeLib.getOperatorMode();
        		String dbName = Globals.getDBNameForOperatorMode(operatorMode);
        		String targetDatabaseName = PathAwayDB.getDatabaseFullName();
        		result = Globals.gUSBSupport.copyFromUSBFile(targetDatabaseName, dbName, true);
        		// The flash drive copy is deleted only after a successful restore, and only when
        		// no separate master backup name is used, no switch-over was recorded and operator
        		// mode is 3.
        		if( result == 0 && !Globals.gDifferentBackupNameForMaster && !Globals.gSwitchedOverMasterBackup && operatorMode == 3) {
        			Globals.gUSBSupport.deleteUSBFile(dbName);
        		}
    	    } else if( needToMigrateDatabase ) {
    	        String oldFileName = PathAwayDB.getOldProtectedDatabaseName();
    	        String oldDatabaseFullPath = dbContext().getDatabasePath(oldFileName).getAbsolutePath();
    	        // Copy the old database file to the current database location
    	        String newDatabaseFullPath = PathAwayDB.getDatabaseFullName();
    	        result = iCopyDatabase(oldDatabaseFullPath, newDatabaseFullPath);
    		} else {
    			// This is an upgrade from one schema version to the next
        		Globals.Log("PathAway", "Upgrading Database");
    			if( pathAwayDB == null ) {
    				// A database object is created on demand, because the upgrade path can run
    				// before one exists.
    				pathAwayDB = new PathAwayDB(dbContext());
    			}
				pathAwayDB.setDBLockedState(0);
    			// Tables are upgraded only if initDBTables succeeds. A negative return makes the
    			// result -1, and the UI then closes the app.
    			if( pathAwayDB.initDBTables(ctx) < 0 ) {
    				result = -1;
    				Globals.Log("PathAway", "Upgrading Database Failed");
    			} else {
    				pathAwayDB.upgradeDBTables(ctx);
    				Globals.Log("PathAway", "Upgrading Database Succeeded");
    				result = 0;
    			}
    		}
    		// Unlocks after every branch, including those that never locked.
    		if ( pathAwayDB != null ) {
				pathAwayDB.setDBLockedState(0); // We're done upgrading or whatever, set our DB Lock Var back to unlocked
			}

	    	Thread uiTask = new Thread() {
			      public void run() {
	            	// Dismissal and both locks are cleared before the outcome is handled, so
	            	// dialogs or navigation below see the operation as finished.
	            	PathAwayApp.finishProgress();
	            	nativeLib.setDatabaseLock(0);
	        		Globals.gDatabaseOperationInProgress = false;
	            	inSubActivity = false;
	            	// Outcomes are matched by the same pending flags, in order. Merge, migration
	            	// and upgrade all end in the final two branches.
	            	if( needToBackupBeforeExit ) {
	            		String stateToSaved = null;
	            		if( result == 0 ) {
	            			// Backup was successful.
	            	    	needToBackupBeforeExit = false;
            				stateToSaved = "Backup Completed Successfully";
	            		}
	            		else {
	            			// Backup failed. Ask the user if they want to shutdown without a double backup
	            			// or would you like to stay in the app (and wait for a backup)
	            			if( result == -1 ) {
	            				if( Globals.mLoginState != 0 ) {
	            					stateToSaved = "Backup to Flash Drive Succeeded but backup to SDCard Failed";
    							} else {
    								stateToSaved = "Backup to SDCard Failed";
    							}
	            			} else if ( result == -2 ) {
	            				// With login state 0 no message is set for -2, so the check below
	            				// exits as if the backup had succeeded.
	            				if( Globals.mLoginState != 0 ) {
									stateToSaved = "Backup to Flash Drive Failed. Please try again. Perhaps the Flash drive is not inserted correctly";
								}
	            			} else {
	            				if( Globals.mLoginState != 0 ) {
	            					stateToSaved = "Backup Failed on Flash Drive and SDCard";
    							} else {
    								stateToSaved = "Backup to SDCard Failed";
    							}
	            			}

	            			if( stateToSaved != null ) {
	        					stateToSaved = stateToSaved+".\n"+lastErrorMessage;
	        				}
    					}
	            		// On failure the user chooses between exiting and staying.
	            		// needToBackupBeforeExit stays set, so Back retries the backup.
	            		if( result != 0 && stateToSaved != null ) {
	            			// Ask the user if they want to exit anyway... if they do not then we must stay in this Activity and
		            		// wait for the user to click the Back Button to try the Double Backup again.
		            		showExitAnywayConfirm(stateToSaved, 2);
	            		} else {
	    	            	needToBackupBeforeExit = false;
	            			doBackPressed();
	            		}
    		            Globals.Log("PathAway", stateToSaved == null ? "" : stateToSaved);
	            	} else if( needToRestoreDatabase ) {
	            		if( result == 0 ) {
	            			int operatorMode = nativeLib.getOperatorMode();
	                    	needToRestoreDatabase = false;
	    	            	saveBackupDateStamp(result, operatorMode);
        		            Toast.makeText(getBaseContext(), "Restore Completed Successfully", Toast.LENGTH_LONG).show();
        		            Globals.Log("PathAway", "Restore Completed Successfully");
        		            gAllDataLoading = false;
	    	            } else {
	    	            	String msg = "Restore Failed. Error: " + result;
        		            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
        		            Globals.Log("PathAway", msg);
        		        }
	            	} else if ( needToRestoreDatabaseFromUSB ) {
	            		// Only success clears the transfer flag and records the switch-over and
	            		// flash drive date stamp. Failure marks it cancelled and completed.
	            		if ( result == 0 ) {
	            			int operatorMode = nativeLib.getOperatorMode();
	            			needToRestoreDatabaseFromUSB = false;
	            			needToRestoreDatabaseFromUSBCompleted = true;
	            			saveSwitchedOverMasterBackup();
	            			saveBackupUSBDateStamp( result, operatorMode );
	            			Globals.Log("PathAway", "Restore from USB MergeDateStamp: " + Config.gFlashDriveMergeDateStamp);
	            			Toast.makeText(getBaseContext(), "Transfer from Flash Drive Completed Successfully", Toast.LENGTH_LONG).show();
	            			Globals.Log("PathAway", "Transfer from Flash Drive Completed Successfully");
	            			gAllDataLoading = false;
	            		} else {
	            			String msg = "Transfer from Flash Drive Failed. Error: " + result;
	            			needToRestoreDatabaseFromUSBCancelled = true;
	            			needToRestoreDatabaseFromUSBCompleted = true;
	            			Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
	            			Globals.Log("PathAway", msg);
	            		}
	            	} else if ( result == 0 ) {
        		        //Migration is complete
    	            	String msg = loadStringRes(R.string.pw59dbmigrationcomplete);
			            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
 		            	Globals.Log("PathAway", msg);
        		        needToMigrateDatabase = false;
        		        needToUpgradeDatabase = 0;
        		        gAllDataLoading = false;
    	            } else {
			            Toast.makeText(ctx, "Database upgrade failed. App cannot run.", Toast.LENGTH_LONG).show();
	            		Globals.Log("PathAway", "Database upgrade failed. App cannot run.");
		                saveLastShutdownState();
		                finish();
        		    }
			      }
	         };
	         mainActivity.runOnUiThread(uiTask);
		}

		/**
		 * Returns 0 on success, -2 if cancelled and -1 on an I/O error. In both failure cases the
		 * partial target file is deleted.
		 */
		private int iCopyDatabase(String pathFrom, String pathTo) {
			int result = 0;

			try {
				File fileFrom = new File(pathFrom);

				long length = fileFrom.length();
				InputStream inputStream = new FileInputStream(pathFrom);
				OutputStream outputStream = new FileOutputStream(pathTo);

				byte[] buffer = new byte[1024];
				int length2;

				// Progress is counted in 1 KB blocks, rounded up. For example, a 2500-byte file
				// gives a max of (2500+1023)/1024 = 3.
				PathAwayApp.progressDialog.setMax((int)((length+1024-1)/1024));
				long runningTotal = 0;
				while ((length2 = inputStream.read(buffer)) > 0) {
					// Cancel is checked after each read, so a block already read is dropped rather
					// than written.
					if( cancelled ) {
						result = -2;
						break;
					}
					outputStream.write(buffer, 0, length2);
					runningTotal += length2;
					PathAwayApp.progressDialog.setProgress((int)((runningTotal)/1024));
				}

				outputStream.flush();
				outputStream.close();
				inputStream.close();
			} catch (IOException e) {
				Globals.LogException("PathAway", "Error iCopyDatabase", e);
				result = -1;
			}
			if( result != 0 ) {
				// Don't want to leave an incompletely copied database around should we fail to copy it.
				new File(pathTo).delete();
			}
			return result;
		}
    }
}
