package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import java.io.InputStream;

/**
 * Activity that forwards touch gestures to nativeLib and shows the fatal, exit and database
 * dialogs. The touch handlers do nothing while Globals.gInJNIBackgroundThread is set.
 */
public class PathAwayPro extends Activity implements View.OnTouchListener,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        PWListener
{
    
    private PathAwayView mView;
    public NativeLib nativeLib;

    public boolean showingRegistrationDialog = false;
    public boolean showingPurchaseDialog = false;
    public boolean showingFullScreenAdDialog = false;
    private boolean needToBackupBeforeExit = false;
    private boolean isTapAndHold = false;
    public boolean inSubActivity = false;
    int mDBUploadPhase = 0;
    boolean mIsFirstDraw = true;
    private static int offScreenBitmapSize;
    private static int canvasHeight;
    int gForceQuit = 0;
    private AlertDialog fatalMsgBox = null;

    private int mPointerCount = 0;
    private float mX, mY;
    private float mStartX, mStartY;
    private long mStartTime = 0;
    private boolean isTouchDown = false;
    boolean gReportedDatabaseCorrupted = false;
    boolean mWaitingOnExpiredMessage = false;
    int mFlinging = 0;
    private int mTappedOn = -1;
    /**
     * Sentinel meaning no previous scale sample. touch_scale tests it by exact float equality, so
     * every reset must use this same literal.
     */
    float mLastDist = 629145.0f;
    private int memFailCount = 0;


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
}
