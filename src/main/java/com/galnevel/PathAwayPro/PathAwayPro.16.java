package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.widget.ExpandableListView;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class PathAwayPro extends Activity implements View.OnTouchListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener
{
	private static final String TAG = "PathAway";
	
	private PathAwayView mView;
	private TiledDashView tiledDashView=null;
	private PathAwayDB pathAwayDB = null;
 	public boolean gStopped=false;
 	public boolean gPaused=false;
 	
 	int lastError=0;
 	private HashMap<Integer, Object> bitmapCache = null;
 	private int bitmapCacheCount=0;
 	Paint drawPaint=null;
 	Paint textPaint=null;
    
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

    // Current font height and metrics, set by pwSetFont.
    int mCurrentFontHeight;
    Paint.FontMetrics mCurrentFontMetrics;
    
    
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

}
