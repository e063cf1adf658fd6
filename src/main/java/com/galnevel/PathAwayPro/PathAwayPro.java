package com.galnevel.PathAwayPro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import java.io.File;
import java.util.ArrayList;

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

    /**
     * Being static, this field outlives any single activity instance and is shared by all of them.
     * It stays null until assigned, so readers must check it for null.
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
    private static float            gsMaxSpeedForCompassMPS = 1.2f; //Meters per second
    private static int              offScreenBitmapSize;

    /**
     * canvasWidth and canvasHeight keep Java's default of 0 until assigned.
     */
    private static int              canvasWidth;//PathAwayView canvas interior size (excluding menu bar)
    private static int              canvasHeight;
    private static int              canvasLeft = 0; //X offset of PathAwayView canvas
    private static int              canvasTop = 0; //Y offset of PathAwayView canvas
    private static int              mapOffsetX = 0; //horizontal offset of map drawn during pan operation.
    private static int              mapOffsetY = 0; //vertical offset of map drawn during pan operation.
	private static int              gScreenPivotY = 0;
	
	/**
	 * 160 dpi is the Android baseline density, where one density-independent pixel equals one
	 * physical pixel.
	 */
	private static int              gScreenDPI = 160;	// how many dots per inch for the screen
	private static int              mUseGPS = 0;
	private static boolean			mIsEmulatingGPS = false;
	
	private static boolean   mIsAnimatingWeather = false;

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
    private PathAwayView mView = null;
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
    private LocationListener 		  	locationListener = null;
    GpsStatus.Listener				  	gpsStatusListener = null;
    /**
     * GnssStatus.Callback exists only from API level 24. GpsStatus.Listener is the older
     * interface, deprecated from that level on.
     */
    GnssStatus.Callback      mGnssStatusCallback = null;
    private Sensor                    mSensor;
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
	public  boolean inSubActivity = false;
	public  boolean inSubDialog = false;

	ImageView offlineBanner = null;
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

    private static boolean gBottomScrollingZoombar = true;
    private float mX, mY;
    private float mStartX;
    private float mStartY;
    private float mStartX2;
    private float mStartY2;

    Paint.FontMetrics mCurrentFontMetrics;
    int mCurrentFontHeight;

    /**
     * This is created in a field initializer, so each activity instance gets its own listener
     * object.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult result) {
            // A response code of 0 is the Play Billing OK code. Every other code, including
            // errors, falls through with no log and no further action.
            if (result.getResponseCode() == 0) {
                Globals.LogD("PathAway", "Purchase Acknowledged");
            }
        }
    };

}
