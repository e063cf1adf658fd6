/*
 * Shows one photo, whose path comes from the launching intent's "photo" extra, as an img tag on an
 * HTML page loaded into a WebView, with the point name in the title view. The back button and the
 * system back key both end the activity through cancelButtonPressed. Screen metrics are measured
 * at start and kept in fields.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ShowPhotoViewer extends AppCompatActivity {
	
	private static String TAG = "VideoPlayer";
	
	WebView mSurfaceView;
	public String newID;
	public String sImagePlacement;
	public String sMaxImageWidth;
	public String finalResult=null;
	public Boolean newStart=true;
	
	public String id="";
	String name;
	long mDBID =0l;	
	
	int screenDPI=150;
	int screenWd=150;
	int screenHt=150;
	int sizeMedia=150;
	Uri photoFileUri = null;
	String photoFilePath = null;
	
    @Override public void onCreate( Bundle savedInstanceState ) {
    	super.onCreate(savedInstanceState);
    	
    	    
    	Intent intent = getIntent();
    	Bundle extras = intent.getExtras();

    	
    	id = "0";

		// Without extras, name and photoFilePath stay null, and the page then gets the literal
		// text "null" as its image source.
		if( extras != null ) {
			mDBID = (long) extras.getLong("dbID",  0L);
			name = extras.getString("PointName");
			photoFilePath = extras.getString("photo");
			if(photoFilePath!=null)
			{
				photoFileUri = Uri.parse(photoFilePath );
			}
			
		}
    	
		setContentView(R.layout.photoviewer);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		screenDPI=(int)metrics.xdpi;
		screenWd=metrics.widthPixels;
		screenHt=metrics.heightPixels;
		// The shorter screen side; for example, 1080 by 1920 pixels gives 1080.
		sizeMedia=(screenWd <= screenHt)?screenWd:screenHt;
		setTitle("Photo");
		PathAwayApp appState = (PathAwayApp)getApplicationContext();
		mSurfaceView = (WebView)findViewById(R.id.surfaceView1);
		
		mSurfaceView.setVisibility(View.VISIBLE);
		
		WebView mWebView;
		mWebView = (WebView) findViewById(R.id.webView);

		// File access is enabled so that a local file path in the img src can load; zoom controls
		// let the user enlarge the image.
		mSurfaceView.getSettings().setAllowFileAccess(true);
		mSurfaceView.getSettings().setJavaScriptEnabled(true);
		mSurfaceView.getSettings().setBuiltInZoomControls(true);
		
		// escape the path so it cannot break out of the src attribute
		String photoSrc = (photoFilePath != null) ? TextUtils.htmlEncode(photoFilePath) : "null";
		String rawLink = "<html><head></head><body style='width:100%;height:100%'><img src='"+photoSrc+"' style='width:100%;margin:auto;background-color:#000;'></body></html>";
		// The HTML is passed as a string with an empty base URL, so the image path is used as
		// written.
		mSurfaceView.loadDataWithBaseURL("", rawLink, "text/html", "utf-8","");
			
			
			TextView tv;
		    
		    tv = (TextView) findViewById( R.id.title );
		    // When the name is null or empty, the title view keeps the text from the layout.
		    if( name != null && name.length() > 0)
		    	tv.setText( name );	
		
			ImageButton ibNo = (ImageButton)findViewById(R.id.back);
			ibNo.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	cancelButtonPressed();
	            }
	        });
			showPhoto();
	}
    
    /**
     * The result code is RESULT_OK even here; callers tell a cancel apart by the "returnStatus"
     * extra.
     */
    void cancelButtonPressed() {
		Bundle bundle = new Bundle();

		bundle.putString("returnStatus", "CANCELLED" );

		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
    }
    
    @Override
    public void onBackPressed() {
    	cancelButtonPressed();
    }
    
    
  
    //======================
    // iMessageBoxOK()
    //=======================
  	private int iMessageBoxOK( String title, String msg) {
  		int iRet = 0;
  		  	
  		AlertDialog.Builder builder = new AlertDialog.Builder( ShowPhotoViewer.this );
  		builder.setTitle( title );
  		builder.setMessage( msg );

  		// Dialog is cancelable by touching outside of it
  		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
              }
  		});	  
  		  
  		builder.setCancelable(true);
  		AlertDialog alertDialog = builder.create();
  		alertDialog.show();
  	        
  		return iRet;
  	}
 	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Returns early on a null intent unless the request code is 4.
    	if( data == null && requestCode != 4 ) return;  
    	if( requestCode == 0 ) {
    		data.getExtras();
    	}
    }

    /**
     * Parses the path again without keeping the result; any exception from the parse is logged and
     * shown to the user in a long toast.
     */
    void showPhoto()
    {
    	
    	try {
    		
    		Uri uri = Uri.parse(photoFilePath );
    		
		} catch (Exception ex) {
			Globals.LogException( "PathAway", getResources().getString( R.string.pw59viewernotfoundstring ), ex);
    		Toast.makeText(getBaseContext(), getResources().getText(R.string.pw59viewernotfoundstring), Toast.LENGTH_LONG).show();
		}
    }

}
