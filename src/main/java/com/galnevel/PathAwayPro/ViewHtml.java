/*
 * Shows an HTML page in a WebView for a database record, a point, a log or an HTML file, and ends
 * by handing the user's choice back to the caller as a result intent ("edit", "share", "delete" or
 * "CONTINUE"). onCreate copies the intent extras into the g* fields, sets the title and the button
 * visibility, then calls loadPostFromPermalink. That method picks a content source by gInfoType
 * and renders it through displayResults. A Handler polls Globals.refreshPreview every 3 seconds,
 * and refreshPreview asks the loaded page to reload its preview. onDestroy removes any pending
 * poll.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ViewHtml extends Activity {

	public ProgressDialog pd;

	private String id = "";
	private boolean showOnline = false;
	private boolean downloadIfMissing = false;

	boolean allowSharing = false;

	long gDBIndex = 0;
	int gDataType = 0;
	String gActivity = "";
	String gDBType = "";
	String gInfoType = null;
	String gDBName = null;
	String gPointName = null;

	long gDBID = 0;

	String title = null;
	String html = null;

	public String[] authors;
	NativeLib nativeLib;

	private Handler mHandler = new Handler();
	/**
	 * Reposts itself every 3000 ms only while Globals.refreshPreview is false. Once a refresh
	 * runs, nothing posts it again, so polling stops after the first refresh.
	 */
	Runnable handleRefreshTimer = new Runnable() {
		@Override
		public void run() {
			if (Globals.refreshPreview)
				refreshPreview();
			else
				mHandler.postDelayed(this, 3000);
		}
	};

	/**
	 * Passed to the page's reloadPreview and incremented after each use, so the first call passes
	 * 1 and the second passes 2.
	 */
	int mDrawTimeStamp = 1;

	public void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.Theme_AppCompat_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewhtml);

		PathAwayApp appState = ((PathAwayApp) this.getApplicationContext());

		nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);
		boolean canEdit = false;
		boolean canDiscard = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id = extras.getString("id", "");
			// -2 marks a missing index; it is later cast to int for the native lookups.
			gDBIndex = (long) extras.getLong("index", -2);
			gDataType = (int) extras.getInt("dataType", 0);
			// Selects the content source in loadPostFromPermalink; "database" falls through to its
			// final branch.
			gInfoType = (String) extras.getString("infoType", "database");
			gDBName = extras.getString("DBName", "");
			gDBType = extras.getString("DBType", "");
			gDBID = (long) extras.getLong("dbID", 0);
			gPointName = extras.getString("pointName", null);
			gActivity = extras.getString("activity", "");
			canEdit = (boolean) extras
					.getBoolean("canEdit", false);
			canDiscard = (boolean) extras.getBoolean(
					"canDiscard", false);
			allowSharing = (boolean) extras.getBoolean(
					"sharing", false);
		}

		// Covers the case of no extras at all, where the field keeps its initial null.
		if (gInfoType == null)
			gInfoType = "database";

		if (gActivity != "") {
			Util.getActivityIconResID(gActivity);
			Util.getActivityIconTitle(gActivity);
		}

		// The point name wins; otherwise only the file-name part of DBName is shown, e.g.
		// "/data/trips/report.html" gives "report.html".
		if (gPointName != null)
			setBarTitle(gPointName);
		else if (gDBName != null) {
			try {
				File f = new File(gDBName);
				setBarTitle(f.getName());
			} catch (Exception e) {
				setBarTitle(gDBName);
			}
		} else
			setBarTitle("");

		RelativeLayout bb;

		bb = (RelativeLayout) findViewById(R.id.bottombar);
		Button editButton = (Button) findViewById(R.id.edit);
		bb.setVisibility(View.VISIBLE);

		Button ok = (Button) findViewById(R.id.ok);
		if (canEdit) {
			editButton.setVisibility(View.VISIBLE);
		} else {
			editButton.setVisibility(View.GONE);
		}

		// In edition 17 the discard and share buttons are left as the layout defines them, with no
		// listeners attached here.
		if (Globals.edition != 17) {
			ImageButton discardButton = (ImageButton) findViewById(R.id.discard);

			if (canDiscard) {
				discardButton.setVisibility(View.VISIBLE);
				discardButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmDelete();
					}
				});
			} else {
				discardButton.setVisibility(View.GONE);
			}

			ImageButton shareButton = (ImageButton) findViewById(R.id.share);

			if (allowSharing) {
				shareButton.setVisibility(View.VISIBLE);
				shareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						shareFile();
					}
				});
			} else {
				shareButton.setVisibility(View.GONE);
			}
		}

		// OK reports "CONTINUE" with RESULT_CANCELED; closeDialog then sets the same result before
		// finishing.
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Bundle bundle = new Bundle();
				bundle.putString("result", "CONTINUE");

				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_CANCELED, mIntent);
				closeDialog();

			}
		});

		// In edition 17 the text back button replaces the image one when the layout has it. Any
		// exception here is swallowed so onCreate goes on to load the content.
		try {
			ImageButton backButton = (ImageButton) findViewById(R.id.back);
			Button backButton2 = (Button) findViewById(R.id.backtextbutton);
			if (backButton2 != null
					&& Globals.edition == 17) {
				backButton.setVisibility(View.GONE);
				backButton2.setVisibility(View.VISIBLE);
				backButton2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						closeDialog();
					}
				});
			} else {
				backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						closeDialog();
					}
				});
			}
		} catch (Exception e) {

		}

		// Returns RESULT_OK with the record keys (name, type, dbID, index) so the caller can tell
		// which record to edit.
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Bundle bundle = new Bundle();

				bundle.putString("result", "edit");

				bundle.putString("DBName", gDBName);
				bundle.putString("DBType", gDBType);
				bundle.putLong("dbID", gDBID);
				bundle.putLong("index", gDBIndex);

				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_OK, mIntent);
				finish();

			}
		});

		// Content is loaded before the timer starts, so a refresh always targets a page that has
		// already been requested.
		loadPostFromPermalink();

		startRefreshTimer();

	}

	/**
	 * Sets both the custom bar's TextView and the activity title.
	 */
	void setBarTitle(String title) {
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(title);

		this.setTitle(title);
	}

	/**
	 * Used by the back buttons and OK: finishing with RESULT_CANCELED and "CONTINUE" tells the
	 * caller nothing was chosen.
	 */
	void closeDialog() {
		Bundle bundle = new Bundle();
		bundle.putString("result", "CONTINUE");

		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_CANCELED, mIntent);
		finish();

	}

	/**
	 * Edition 17 shares the file directly through a FileProvider content URI with authority
	 * "<package>.provider". The read-grant flag lets the receiving app open it. Other editions
	 * return "share" plus the record keys, and pointName when set, for the caller to act on.
	 */
	void shareFile() {

		if (Globals.edition == 17) {

			String pn = getApplicationContext().getPackageName();
			String authority = pn + ".provider";

			Uri uri = FileProvider.getUriForFile(getBaseContext(), authority,
					new File(gDBName));

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			shareIntent.setType("text/html");
			startActivity(Intent.createChooser(shareIntent,
					"Share Report to..."));

		} else {

			Bundle bundle = new Bundle();

			bundle.putString("result", "share");

			bundle.putString("DBName", gDBName);
			bundle.putString("DBType", gDBType);
			bundle.putLong("dbID", gDBID);
			bundle.putLong("index", gDBIndex);

			if (gPointName != null) {
				bundle.putString("pointName", gPointName);
			}

			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			setResult(RESULT_OK, mIntent);

			finish();
		}
	}

	/**
	 * "html" reads the gDBName file unchanged and "log" reads it with line breaks. "remote" and
	 * "point" use the same native point call. Anything else asks the native library by dbID when
	 * it is non-zero, otherwise by name and index. Nothing is shown when html stays null, e.g.
	 * after a failed file read.
	 */
	protected void loadPostFromPermalink() {

		if (gInfoType.equals("html")) {
			title = gDBName;
			html = fileToHtml(false);
		} else if (gInfoType.equals("log")) {
			title = "Log";
			html = fileToHtml(true);
		} else if (gInfoType.equals("remote")) {
			title = (String) getResources().getText(R.string.pointstring);
			html = nativeLib.getPointInfoData(gDBType, gDBName, gDBID,
					(int) gDBIndex, gDataType, "html");
		} else if (gInfoType.equals("point")) {
			title = (String) getResources().getText(R.string.pointstring);
			html = nativeLib.getPointInfoData(gDBType, gDBName, gDBID,
					(int) gDBIndex, gDataType, "html");
		} else {

			if (gDBID != 0) {
				title = nativeLib.getDataInfoStringByDBID(gDBType, gDBID,
						"name", 0);

				html = nativeLib.getDataInfoStringByDBID(gDBType, gDBID,
						"html", 0);
			} else {
				title = nativeLib.getDataInfoString(gDBType, gDBName,
						(int) gDBIndex, gDataType, "name", 0);

				html = nativeLib.getDataInfoString(gDBType, gDBName,
						(int) gDBIndex, gDataType, "html", 0);
			}

		}

		if (html != null) {
			displayResults();
		}

	}

	void startRefreshTimer() {

		mHandler.postDelayed(handleRefreshTimer, 3000);
	}

	/**
	 * Runs the page's own reloadPreview script with the current counter, then clears the global
	 * flag so the next poll does not refresh again.
	 */
	void refreshPreview() {

		Globals.LogD("PathAway", "refreshPreview");

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl("javascript:reloadPreview(" + mDrawTimeStamp++ + ")");

		Globals.refreshPreview = false;
	}

	/**
	 * An empty base URL is used; JavaScript is enabled so the javascript: call from refreshPreview
	 * can run in the page.
	 */
	private void displayResults() {

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setAllowFileAccess(true);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);

		webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
	}

	/**
	 * readLine drops line terminators, so HTML lines are joined with no separator. In log mode
	 * each line gets "<br/>", e.g. "a\nb" becomes "a<br/>b<br/>". Any IOException yields null,
	 * which loadPostFromPermalink treats as nothing to show.
	 */
	private String fileToHtml(boolean isLog) {
		String result = "";

		StringBuilder builder = new StringBuilder();

		BufferedReader in;
		try {

			File file = new File(gDBName);
			in = new BufferedReader(new FileReader(file));
			String line;

			while ((line = in.readLine()) != null) {
				builder.append(line);
				if (isLog) {
					builder.append("<br/>");
				}
			}

			in.close();
		} catch (IOException e) {
			return null;
		}
		result = builder.toString();
		return result;
	}

	/**
	 * Back steps through WebView history and then reloads the stored html string. When there is no
	 * history the activity finishes without setting a result. Returning true consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		WebView webView = (WebView) findViewById(R.id.webView);

		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {

			if (webView.canGoBack()) {
				webView.goBack();
				displayResults();
			} else {
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Routes every link back into the same WebView and clears the cache, including disk files,
	 * after each page finishes.
	 */
	private class SBWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			view.loadUrl(url);
			return true;
		}

		public void onPageFinished(WebView view, String url) {

			view.clearCache(true);

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Removes the pending poll so the Runnable cannot touch the WebView after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(handleRefreshTimer);
		super.onDestroy();
	}

	/**
	 * The alert string is split on '|', with element 1 as the title and element 2 as the message,
	 * so it needs at least three pipe-separated parts.
	 */
	private void confirmDelete() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		String str = getResources().getString(R.string.deleteconfirmalert);
		String[] subStr;

		String delimiter = "\\|";
		subStr = str.split(delimiter);

		alert.setTitle(subStr[1]);
		alert.setMessage(subStr[2]);

		alert.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					// Confirming returns RESULT_OK with "delete" and the record keys; the caller
					// does the deletion.
					public void onClick(DialogInterface dialog, int whichButton) {

						Bundle bundle = new Bundle();

						bundle.putString("result", "delete");

						bundle.putString("DBName", gDBName);
						bundle.putString("DBType", gDBType);
						bundle.putLong("dbID", gDBID);
						bundle.putLong("index", gDBIndex);

						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						setResult(RESULT_OK, mIntent);
						finish();

					}
				});

		alert.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					// An empty handler, so "No" just dismisses the dialog.
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		alert.setCancelable(true);

		alert.create().show();
	}

}
