/*
 * Shows an HTML page (an offer or news page, a privacy policy, or an upgrade notice) in a WebView
 * and returns the user's choice in a result intent. onCreate snapshots the license state from the
 * native library and the app version, decides whether ad controls apply, reads the extras, and
 * picks a layout and button wiring by activityName. displayResults then loads the page. The page
 * can end the activity through the "deviceCallback" object, via doUpgrade or closePage. After
 * every non-privacy page load it receives a series of setter script calls whose string values pass
 * through jsEscape. Failures to build the layout or WebView finish with finishOK's "ACCEPT".
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Locale;

public class ViewHtmlAd extends Activity {

	public ProgressDialog pd;

	private String id = "";
	private boolean showOnline = false;
	private boolean downloadIfMissing = false;

	String title = "";
	String html = null;
	String url = null;
	String mEdition = "";

	String mSection = null;

	boolean isMarketApp = true;
	boolean showAds = true;

	String activityName = "news";

	String mLanguageCode = "en";

	NativeLib nativeLib;

	boolean isRegistered;
	boolean isExpired = false;

	String subscriptionType = "";
	int gWeatherSubscription = 0;

	String appVersionName = "";
	String mEditionName = "";
	String gRegKey;
	int totalTrialDays;
	int daysUsed;
	int gTracking = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PathAwayApp appState = ((PathAwayApp) this.getApplicationContext());

		// The title bar is hidden only when getAppLoading returns 0; both window features must be
		// requested before setContentView.
		if (Globals.getAppLoading() == 0) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		requestWindowFeature(Window.FEATURE_PROGRESS);

		// ISO language code such as "en", sent to the page through setLanguage.
		mLanguageCode = Locale.getDefault().getLanguage();

		nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);

		// One-time snapshot of license state; the page only ever sees these values, not later
		// changes.
		isRegistered = nativeLib.isRegistered();
		isExpired = nativeLib.isExpired();
		totalTrialDays = nativeLib.getTotalTrialDays();
		daysUsed = nativeLib.getDaysUsed();
		gRegKey = nativeLib.getCurrentRegKey();

		gWeatherSubscription = nativeLib.getWeatherSubscription();

		mEditionName = Globals.getEditionStr(this);

		PackageManager manager = getPackageManager();
		PackageInfo info;

		try {
			info = manager.getPackageInfo(
					this.getPackageName(), 0);

			appVersionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Ad controls apply to free registrations that need no key, to edition 5, and to edition
		// 20 when Globals.showAds is set. Combined with the showAds extra, this only decides which
		// bottom bar gets hidden.
		boolean showAdControls = false;
		if (Globals.regtype.equalsIgnoreCase("free") && !Globals.REGKEYREQUIRED) {
			showAdControls = true;
		} else if (Globals.edition == 5) {
			showAdControls = true;
		} else if (Globals.edition == 20) {
			if (Globals.showAds) {
				showAdControls = true;
			}
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mEdition = (String) extras.getString("edition");
			title = extras.getString("title");
			html = extras.getString("html");
			url = extras.getString("url");
			mSection = (String) extras.getString("section");
			isMarketApp = (boolean) extras.getBoolean("isMarketApp", true);
			showAds = (boolean) extras.getBoolean("showAds", true);

			// Mode switch: "privacy", "upgradenotice", or any other value for the general page.
			activityName = (String) extras.getString("activity", "news");
		}

		// A layout that cannot be inflated ends the activity with an ACCEPT result instead of
		// crashing.
		try {

			if (activityName.equals("privacy")) {
				setContentView(R.layout.viewhtmlprivacy);
			} else {
				setContentView(R.layout.viewhtmlad);
			}

		} catch (Exception e) {

			Globals.LogException("PathAway",
					"Failed to load ViewHtmlAd Resources.", e);

			finishOK();
			return;
		}

		final CheckBox dontshowMsg = (CheckBox) findViewById(R.id.dontshowthis);

		Button ok = (Button) findViewById(R.id.ok);

		if (activityName.equals("privacy")) {

			Button accept = (Button) findViewById(R.id.accept);
			Button decline = (Button) findViewById(R.id.decline);

			// When the policy was already accepted, only OK is shown, and it returns RESULT_OK
			// with no "result" key.
			Boolean prevAccepted = (boolean) extras.getBoolean("accepted", false);

			if (prevAccepted) {

				accept.setVisibility(View.GONE);
				decline.setVisibility(View.GONE);
				ok.setVisibility(View.VISIBLE);

				ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						Bundle bundle = new Bundle();

						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						setResult(RESULT_OK, mIntent);
						finish();

					}
				});
			} else {
				// Accept returns RESULT_OK with "ACCEPT"; decline returns RESULT_CANCELED with
				// "DECLINE".
				accept.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						Bundle bundle = new Bundle();
						bundle.putString("result", "ACCEPT");

						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						setResult(RESULT_OK, mIntent);
						finish();

					}
				});

				decline.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						Bundle bundle = new Bundle();
						bundle.putString("result", "DECLINE");

						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						setResult(RESULT_CANCELED, mIntent);
						finish();

					}
				});
			}

		} else if (activityName.equals("upgradenotice")) {

			// The upgrade notice hides the checkbox and finishes through finishOK, the same
			// "ACCEPT" result used on failures.
			dontshowMsg.setVisibility(View.GONE);
			ok.setText(R.string.pw4dashunitscontinuestring);
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finishOK();
				}

			});

		} else {

			LinearLayout bb = (LinearLayout) findViewById(R.id.bottombar_layout);

			// A section shows the full bottom bar without the checkbox. Without one, ads hide the
			// bottom bar and checkbox, otherwise the command bar is hidden.
			if (mSection != null) {
				dontshowMsg.setVisibility(View.GONE);
				bb.setVisibility(View.VISIBLE);
			} else {

				if (showAds || showAdControls) {
					bb.setVisibility(View.GONE);
					dontshowMsg.setVisibility(View.GONE);
				} else {
					LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottomcommandbar);
					bottomBar.setVisibility(View.GONE);
				}
			}

			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// -1 equals RESULT_OK, so a section page returns its section name as a
					// positive result. Otherwise "CONTINUE" comes back with RESULT_CANCELED. In
					// both cases showagain is the inverse of the checkbox.
					int results = -1;
					Bundle bundle = new Bundle();

					if (mSection != null) {
						results = -1;
						bundle.putString("result", mSection);
					} else {
						bundle.putString("result", "CONTINUE");
						results = RESULT_CANCELED;
					}

					bundle.putBoolean("showagain", !dontshowMsg.isChecked());

					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);
					setResult(results, mIntent);
					finish();

				}
			});

		}

		displayResults(html, url, title);

	}

	void finishOK() {
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent();

		bundle.putString("result", "ACCEPT");
		mIntent.putExtras(bundle);

		setResult(RESULT_OK, mIntent);
		finish();
	}

	/**
	 * Fades in over 500 ms in both directions. When showing, the bar slides up from one own-height
	 * below; when hiding, it slides down by one height. Visibility is set before the animation
	 * starts.
	 */
	public void showBottomBar(boolean show) {

		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				show ? 1.0f : 0.0f, Animation.RELATIVE_TO_SELF,
				show ? 0.0f : 1.0f);
		animation.setDuration(500);

		set.addAnimation(animation);

		RelativeLayout bb = (RelativeLayout) findViewById(R.id.bottombar);
		bb.setVisibility(show ? View.VISIBLE : View.GONE);

		bb.startAnimation(set);
	}

	/**
	 * Called from the page's onClick; the edition string chosen in the page becomes the result
	 * with RESULT_OK.
	 */
	private void doUpgrade(String editionStr) {

		Bundle bundle = new Bundle();

		bundle.putString("result", editionStr);
		final CheckBox dontshowMsg = (CheckBox) findViewById(R.id.dontshowthis);
		bundle.putBoolean("showagain", !dontshowMsg.isChecked());

		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);

		finish();
	}

	/**
	 * Returns the section name, or "" when there is none, with RESULT_OK and the showagain flag.
	 */
	private void closePage() {
		Bundle bundle = new Bundle();

		bundle.putString("result", "");
		if (mSection != null) {
			bundle.putString("result", mSection);
		}

		final CheckBox dontshowMsg = (CheckBox) findViewById(R.id.dontshowthis);
		bundle.putBoolean("showagain", !dontshowMsg.isChecked());

		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);

		finish();
	}

	/**
	 * Stores the tracking choice the page reports through setValue.
	 */
	private void setTracking(int tracking) {
		gTracking = tracking;
	}

	private static String jsEscape(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '.' || c == '_'
					|| c == '-') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	private void displayResults(String html, String url, String title) {

		try {

			WebView webView = (WebView) findViewById(R.id.webView);

			webView.getSettings().setJavaScriptEnabled(true);

			// Exposed to page scripts as deviceCallback; only methods marked @JavascriptInterface
			// are callable from the page.
			webView.addJavascriptInterface(new Object() {

				@JavascriptInterface
				public void onClick(String editionStr) {

					doUpgrade(editionStr);

				}

				@JavascriptInterface
				public void exit(int n) {

					closePage();

				}

				@JavascriptInterface
				public void setValue(String name, String value) {

					// Only "tracking" is handled: "1" sets 1, any other value sets 0, and other
					// names are ignored.
					if (name.equals("tracking")) {

						if (value.equals("1")) {
							setTracking(1);
						} else {
							setTracking(0);
						}
					}

				}

			}, "deviceCallback");

			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {

					try {
						// The privacy page receives none of these setters.
						if (!activityName.equals("privacy")) {
							view.loadUrl("javascript:setLanguage('"
									+ jsEscape(mLanguageCode) + "')");
							view.loadUrl("javascript:setIsMarketApp('"
									+ (isMarketApp ? "1" : "0") + "')");
							// Licensed is reported as the inverse of showAds: "1" when ads are
							// off.
							view.loadUrl("javascript:setEditionIsLicensed('"
									+ (showAds ? "0" : "1") + "')");
							// Reports "1" when bit 0x20 of the subscription value is set.
							view.loadUrl("javascript:setWeatherSubscription('"
									+ (((gWeatherSubscription & (int) 0x20) != 0) ? "1"
											: "0") + "')");
							view.loadUrl("javascript:setAppVersion('"
									+ jsEscape(appVersionName) + "')");
							view.loadUrl("javascript:setEdition('" + jsEscape(mEdition)
									+ "')");
							view.loadUrl("javascript:setEditionName('"
									+ jsEscape(mEditionName) + "')");
							view.loadUrl("javascript:setWeatherPrices('"
									+ jsEscape(Globals.mPWWEAPREMONPrice) + "', '"
									+ jsEscape(Globals.mPWWEAPREANNPrice) + "')");
							// Flags and key are quoted strings while trial days and days used are
							// bare numbers, e.g. setRegistrationInfo('1','','0',30,5,'KEY').
							view.loadUrl("javascript:setRegistrationInfo('"
									+ (isRegistered ? 1 : 0) + "','"
									+ jsEscape(subscriptionType) + "','"
									+ (isExpired ? 1 : 0) + "',"
									+ totalTrialDays + "," + daysUsed + ",'"
									+ jsEscape(gRegKey) + "')");

							if (mSection != null) {
								view.loadUrl("javascript:setSection('"
										+ jsEscape(mSection) + "')");
							}
						}

					} catch (Exception e) {

						Globals.LogException("PathAway",
								"Failed ViewHtmlAd Javaascript Calls", e);

						// A failing setter call ends the activity with the ACCEPT result.
						finishOK();
					}
				}

			});

			// Inline html takes precedence; the url is loaded only when no html was passed.
			if (html == null) {
				webView.loadUrl(url);
			} else {

				webView.loadData(html, "text/html", "utf-8");
			}

		} catch (Exception e) {

			Globals.LogException("PathAway", "Failed to load ViewHtmlAd WebView.", e);

			finishOK();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Routes every link back into the same WebView and clears the cache after each page finishes.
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

}
