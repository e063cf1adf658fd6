package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PathAwayPro extends Activity implements View.OnTouchListener, 
    ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
		PWListener
{
	private static int canvasWidth = 0, canvasHeight = 0, canvasLeft = 0, canvasTop = 0, mapOffsetX = 0, mapOffsetY = 0, gScreenPivotY = 0;
  private static int offScreenBitmapSize = 0;
	private PathAwayView mView;
  LinearLayout mainLayout;
	private TiledDashView tiledDashView = null;
  private TiledDashSizerView tiledDashVerticalSizerView = null;
  
	private boolean mPathAwayLoginWaiting = false;
  
  public NativeLib nativeLib;

  public boolean gStopped = false, gPaused = false, showingTrialDialog = false, 
        showingFullScreenAdDialog = false, inSubActivity = false;

  ArrayList<Uri> gInputFileArray = null;
  boolean gImportingAFile = false;
  boolean gWaitForNextDraw = false;
	
	private int mLoginChecked = 0;
  boolean mIsFirstDraw = true;
  
  private boolean isTouchDown = false;
  private float mX, mY, mStartX, mStartY;
  float newDist = 0, startDist = 0, startAngle = 0, currentAngle = 0;
	int pointerMode = 1, mFlinging = 0;
  private int mTappedOn = -1;
  
	private Bitmap mMapBitmap = null;
	private Bitmap mVectorBitmap = null;
	private Canvas mMapCanvas = null;
	private Paint mMapBitmapPaint = null;
	private boolean mMapLayerReady = false;
	private boolean mMapDrawInProgress = false;
	private boolean mDashLayerReady = false;
	
	private boolean mVectorLayerReady = false;
	private Canvas mVectorCanvas = null;
	private Paint mVectorBitmapPaint = null;
	private boolean mVectorDrawInProgress = false;
  MotionEvent mSavedMotionEvent = null;
  
  private class PathAwayView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    Rect dstRect = new Rect();
    Rect srcRect = new Rect();
   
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
	}
  
}
