package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import java.io.File;

public class PathAwayPro extends Activity
	implements View.OnTouchListener,
		ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener,      
	 	SharedPreferences.OnSharedPreferenceChangeListener,
		PWListener
	
{
	private float mX, mY;
	/**
	 * Friction applied to both fling axes. Higher values stop a fling sooner.
	 */
	private static float ANIMATION_FLING_FRICTION=0.8f;
	
    static private int canvasWidth;
    public NativeLib nativeLib;

    private TiledDashSizerView tiledDashVerticalSizerView;

    private PathAwayDB pathAwayDB;

	public boolean gAllDataLoading;
    private boolean needToBackupBeforeExit;
    private boolean needToRestoreDatabase;
	private boolean needToRestoreDatabaseFromUSB;
	private int needToMergeDatabaseFromUSB;
    private boolean needToRestoreDatabaseCancelled;
    private boolean needToRestoreDatabaseFromUSBCompleted;
    private boolean needToRestoreDatabaseFromUSBCancelled;
	public boolean inSubActivity;

	private static int mUseGPS = 0;
	
	private PathAwayView mView;

	
	private class PathAwayView extends View implements GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener
	{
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
		
						
		FlingAnimation flingAnimationX=null;
		FlingAnimation flingAnimationY=null;
		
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
	};

	private int mPointerCount=0;
	/**
	 * Bitmask of the running fling axes: 1 for X, 2 for Y, 0 when no fling is running.
	 */
	int mFlinging=0;
	private int mTappedOn=-1;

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

	private class LocationUpdatesReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Location location=intent.getParcelableExtra("com.galnevel.PathAwayPro.locationupdatesforegroundservice.location");
			// Broadcasts without the location extra are ignored.
			if (location!=null) {
				Globals.LogD("PathAway","locationUpdateService ("+LocationUtils.getLocationText(location)+") ");
				reportNewLocation(location);
			}
		}
	}
		
    private class DatabaseMigrator {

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
    }

}
