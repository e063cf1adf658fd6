/*
 * A form screen for creating or editing a map point: onCreate copies the caller's extras into
 * fields, fills the views from them on the UI thread and wires three buttons. The icon button
 * starts SelectIcon with request code 5, and onActivityResult writes the chosen icon back into
 * iconStr and the views. Save runs saveData, which reads the views back into the same fields and,
 * given a non-empty name, returns them together with the caller's own extras. Cancel returns only
 * a status string, and because both paths set RESULT_OK the caller must read the returnStatus
 * extra to tell them apart.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class EditPointTest extends Activity {
	
    public String imgHTML;
    public String sImagePlacement;
  	public String sMaxImageWidth;
	public String newID;
	public String thumbnailPath = null;
	public String imagePath = null;
	public String imageTitle = null;
	public String finalResult = null;
	public Boolean newStart = true;
	private int selectedImageCtr = 0;
	private int ID_DIALOG_POSTING = 1;
	private int ID_DIALOG_LOADING = 2;
	/**
	 * Taken from the isNew extra; it picks the window title and whether saveData reports
	 * POINT_ADDED or POINT_SAVED.
	 */
	private Boolean isNew = false;
	
	public Boolean isLargeScreen = false;
	public Boolean isCustomPubDate = false;
	
    int styleStart = -1;
    int cursorLoc = 0;
    int screenDensity = 0;
    int coordIndex = 0;

    /**
     * These are the form defaults; once extras are present, each getString below replaces its
     * field, with null when that key is absent.
     */
    String name = "Point Name";
    String notes = "";
    String iconStr = "";
    String gridStr = "";
    String northingStr = "";
    String eastingStr = "";
    String eleStr = "";
    Boolean isGrid = false;

	//On Activity Create
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Bundle extras = getIntent().getExtras();
        
        if (extras != null) {
        	isNew = extras.getBoolean("isNew", false);
    		name = extras.getString("PointName");
    		notes = extras.getString("notes");
    		iconStr = extras.getString("iconStr");
    		
    		isGrid = extras.getBoolean("isGrid", false);
    		String datumName = extras.getString("datumName"); 
    		gridStr = extras.getString("gridStr");
    		northingStr = extras.getString("northingStr");
    		eastingStr = extras.getString("eastingStr");
    		eleStr = extras.getString("eleStr");
        }
        // The layout has to be set before the findViewById calls that follow, or they would find
        // no views.
        setContentView(R.layout.editpoint);
        if (isNew == true) {
            this.setTitle("New Point");
        } else { 
            this.setTitle("Edit Point");
        }
        
		// The Thread is used only as a Runnable: it is never started, and runOnUiThread runs its
		// body at once because onCreate is already on the UI thread.
		Thread mThread = new Thread() {
			public void run() {
				// fill the form fields with the point's current values
			    EditText nameET = (EditText) findViewById(R.id.name); 
		    	EditText notesET = (EditText) findViewById(R.id.notes);
		    	TextView iconTV = (TextView)findViewById(R.id.icon);
			    
			    EditText gridET = (EditText) findViewById(R.id.grid); 
			    EditText northingET = (EditText) findViewById(R.id.northing); 
			    EditText eastingET = (EditText) findViewById(R.id.easting);
			    EditText eleET = (EditText) findViewById(R.id.elevation);	    

		    	nameET.setText(name);
		    	// Notes travel as HTML; Html.fromHtml turns them into styled text, and the null
		    	// guard keeps a missing notes extra from reaching it.
		    	notesET.setText(notes == null ? null : Html.fromHtml(notes));
		    	iconTV.setText(Util.getPOITitle(iconStr));		    	
		    	
		    	gridET.setText(gridStr);
		    	eastingET.setText(eastingStr);
		    	northingET.setText(northingStr);
		    	eleET.setText(eleStr);
		    	
		    	
				ImageView lImg = (ImageView)findViewById(R.id.avatar);		    	
		    	// The same iconStr drives both the title text and the image resource, and
		    	// onActivityResult repeats this pair after a new icon is picked.
		    	int resID = (int)Util.getPOIResID(iconStr);
		    	lImg.setImageResource(resID);
			}
		};
	     
		runOnUiThread(mThread);
		
		//adding the handler for the icon selection button
		Button selectIcon = (Button) findViewById(R.id.selectIconButton);
		selectIcon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
    			// start helper activity for selecting an icon
    	    	Bundle myBundle = new Bundle();
    	    	myBundle.putString("selectedID", iconStr);		
    	     	Intent i = new Intent(EditPointTest.this, SelectIcon.class);
    	    	i.putExtras(myBundle);
    	    	startActivityForResult(i, 5);  // 5 indicates that the result from the activity
    	    	// will be returning the id for the selected icon  
			}});

		Button saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveData();		
			}});
		
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	Bundle myBundle = new Bundle();
		    	myBundle.putString("returnStatus", "POINTEDIT_CANCELLED");		
		    	Intent mIntent = new Intent();
		    	
		    	mIntent.putExtras(myBundle);
		    	// Cancelling still reports RESULT_OK, so callers tell it apart from a save only by
		    	// returnStatus POINTEDIT_CANCELLED.
		    	setResult(RESULT_OK, mIntent);
		    	finish();			
			}});

	
        
	}
    
    public boolean checkSettings() {
        return true;
    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results pass with data attached, or with request code 4 even without data; code 4 falls
		// to default, so only cases 0 and 5 read data.
		if (data != null || requestCode == 4) {
			  switch(requestCode) { 
		      case (0) : { 
		    	  Bundle retveriens = (Bundle)data.getExtras();
		          break; 
		       }
		      case (5) : { 
		    	  //User has returned from the "Select Icon" activity
		    	  Bundle retveriens = (Bundle)data.getExtras();
  		    	  String selectedID = retveriens.getString("selectedIcon");
	    	  
  		    	  // Stored so that a later save returns the new icon and a second visit to
  		    	  // SelectIcon starts from it.
  		    	  iconStr = selectedID;
  		    	  TextView iconTV = (TextView)findViewById(R.id.icon);
				  iconTV.setText(Util.getPOITitle(iconStr));
				  ImageView lImg = (ImageView)findViewById(R.id.avatar);		    	
			      int resID = (int)Util.getPOIResID(iconStr);
			      lImg.setImageResource(resID);
  		    	  break;
		       } 

		      default: {
			    	  break;}
		      
		   } 	
		}
	}
	
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    // Only ID_DIALOG_LOADING (2) gets a custom indeterminate, cancelable spinner; any other
	    // id, ID_DIALOG_POSTING included, is left to the superclass.
	    if (id == ID_DIALOG_LOADING) { 
			ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getResources().getText(R.string.jloading));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setCancelable(true);
	        dialog = progressDialog;	    	
            
	    } else {
	    	dialog = super.onCreateDialog(id);
	    	
	    }
	    return dialog;
	}

    
 	// Reads the form, and if a name was entered returns the point data to the caller on a separate thread
    public boolean saveData()
    {
    	EditText nameET = (EditText) findViewById(R.id.name); 
    	EditText notesET = (EditText) findViewById(R.id.notes);
	    EditText gridET = (EditText) findViewById(R.id.grid); 
	    EditText northingET = (EditText) findViewById(R.id.northing); 
	    EditText eastingET = (EditText) findViewById(R.id.easting);
	    EditText eleET = (EditText) findViewById(R.id.elevation);	    
    	
    	// Nothing sets result later, so saveData returns false on every path; the outcome reaches
    	// the caller through setResult instead.
    	boolean result = false;
    	name = nameET.getText().toString();
    	notes = Html.toHtml(notesET.getText());
    	gridStr = gridET.getText().toString();
    	northingStr = northingET.getText().toString();
    	eastingStr = eastingET.getText().toString();
    	eleStr = eleET.getText().toString();

    	notes = EscapeUtils.unescapeHtml(notes);
    	
    	//have to remove the added paragraph tags and replace
        notes = notes.replace("<p><p>", "<p>");
        notes = notes.replace("</p></p>", "</p>");
        notes = notes.replace("<br><br>", "<br>");
    	
        // checkSettings returns true, so the invalidSettings branch is not taken and the name
        // check decides the outcome.
        boolean enteredSettings = this.checkSettings();
    	if (enteredSettings == false) {
    		finalResult = "invalidSettings";
    	} else {
        	// Only an exactly empty name is rejected, so a name made of spaces passes. The alert's
        	// OK button does nothing, which leaves the activity open for correction.
        	if (name.equals("")) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Incomplete Entry");
                dialog.setMessage("Point name required");
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                }});
                dialog.setCancelable(true);
                dialog.create().show();              		
        	} else {
	    		Thread mThread = new Thread() {
	    			public void run() {
	    				Bundle myBundle = new Bundle();
    					myBundle.putString("returnStatus", isNew ? "POINT_ADDED" : "POINT_SAVED");
    					myBundle.putString("PointName", name);
    					myBundle.putString("notes", notes);
    					myBundle.putString("iconStr", iconStr);
    						
    					myBundle.putString("gridStr", gridStr);
    					myBundle.putString("northingStr", northingStr); 
    					myBundle.putString("eastingStr", eastingStr); 
    					myBundle.putString("eleStr", eleStr);
    					// isGrid goes back exactly as it arrived, since nothing on this form
    					// changes it.
    					myBundle.putBoolean("isGrid", isGrid);
    					
    						
    					Intent mIntent = new Intent();
    					// the caller's own extras (EditScope, pointType, dbID, images) go back with the edits
    					mIntent.putExtras(getIntent());
    					// This bundle is added after the caller's extras, so keys present in both,
    					// such as PointName and notes, take the edited values.
    					mIntent.putExtras(myBundle);
    					setResult(RESULT_OK, mIntent);
    					EditPointTest.this.finish();
				    				
	    	    	}};
	    	    	
    	    	// The bundle is built and finish is called on this new thread, so saveData returns
    	    	// before the activity closes.
    	    	mThread.start();

        	}
    	}
    	return result;
    }

}
