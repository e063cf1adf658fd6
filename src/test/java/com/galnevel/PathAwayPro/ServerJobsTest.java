/*
 * Starts a local HTTP server on a free port whose handler records every request and answers from
 * the replies map. It points the app's account-server preference at that server, then drives the
 * started app's network jobs. Each test checks both what the server received and what came back:
 * toasts, alert dialogs, started activities and, through the Engine shadow, the native callbacks.
 * Replies are handled on the requests' threads and posted to the main looper, so tests poll with
 * waitFor. setUp clears Engine.told before the app starts, and tearDown stops the server before
 * ending the app.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The jobs that talk to servers (account, app update, files, the engine's requests), against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerJobsTest.Engine.class)
public class ServerJobsTest {
	/**
	 * Replaces the native library's completion callbacks with ones that record a line each, so
	 * tests can compare the exact sequence the engine would have been told.
	 */
	@Implements(value = NativeLib.class, isInAndroidSdk = false)
	public static class Engine extends ShadowNativeLib {
		/**
		 * Static and shared by every shadow instance, so it is cleared in setUp rather than per
		 * instance.
		 */
		static final List<String> told = new CopyOnWriteArrayList<>();

		@Implementation
		protected void httpRequestCompleted(int resultCode, String url, String file) {
			// Only the code and URL are recorded; the local file name is not compared.
			told.add(resultCode + " " + url);
		}

		@Implementation
		protected void httpStringRequestCompleted(int resultCode, String url, String reply, int requestType, int historyType, long id) {
			// historyType is left out of the line; only result, reply, request type and id are
			// compared.
			told.add(resultCode + " " + reply + " " + requestType + " " + id);
		}

		@Implementation
		protected void getDirectionsCompleted(int type, long id, String points) {
			told.add(type + " " + id + " " + points);
		}
	}

	final Map<String, String> replies = new ConcurrentHashMap<>();	// by path; none: 404
	/**
	 * Each request is recorded as "METHOD URI", a newline, then the body, in arrival order.
	 */
	final List<String> requests = new CopyOnWriteArrayList<>();
	HttpServer server;
	String url;
	PathAwayPro app;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when building url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + new String(ex.getRequestBody().readAllBytes()));
			// A path with no entry, or one mapped to "", has an empty reply and is answered 404.
			byte[] reply = replies.getOrDefault(ex.getRequestURI().getPath(), "").getBytes();
			// -1 as the length tells the server there is no body; otherwise the exact length is
			// sent with 200.
			ex.sendResponseHeaders(reply.length > 0 ? 200 : 404, reply.length > 0 ? reply.length : -1);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		Engine.told.clear();
		app = StartedApp.start();
		// Account requests are directed at the local server through this preference.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverURL", url).commit();	// the account server
	}

	@After
	public void tearDown() {
		server.stop(0);
		// The tile list is static, so clearing it keeps one test's leftover requests out of the
		// next.
		Globals.mWebMapTileList = null;
		StartedApp.end();
	}

	/** Runs the main looper until done holds, for 10 s at most: the replies come on the requests' threads. */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, 10 s in all; each round idles the main looper so replies
		// posted from request threads get handled.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more so a condition that became true in the last idle still counts.
		return done.getAsBoolean();
	}

	static boolean alertSays(String message) throws InterruptedException {
		// Passes once the newest alert's message contains the text, even if the same text appeared
		// in an earlier dialog.
		return waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(message));
	}

	Intent lastStarted() {
		// Idling first lets starts from posted work be recorded; clearing afterwards means the
		// next call sees only newer starts. The result is null when nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		shadowOf(app).clearNextStartedActivities();
		return intent;
	}

	/** Logs in on the account screen as the app opens it; returns the next screen (the account screen again, or none). */
	Intent login(String user, String password) throws Exception {
		// The app starts its account screen by intent. The test builds that activity from the
		// intent, fills it in, clicks login and hands the result back as the system would.
		app.showPathAwayLoginDialog(app, "login", "PW", "", "", "");
		Intent intent = lastStarted();
		AccountLoginDialog screen = Robolectric.buildActivity(AccountLoginDialog.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.accountusername)).setText(user);
		((EditText) screen.findViewById(R.id.accountpassword)).setText(password);
		screen.findViewById(R.id.accountlogin).performClick();
		shadowOf(app).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// The app resets mPathAwayLoginWaiting once the server's reply is handled, so this waits
		// for the login to finish.
		assertTrue(waitFor(() -> !(Boolean) ReflectionHelpers.getField(app, "mPathAwayLoginWaiting")));
		return lastStarted();
	}

	@Test
	public void accountLogin() throws Exception {
		replies.put("/account/login", "{\"result_num\":0,\"result_text\":\"\",\"userID\":\"77\",\"purchases\":[]}");
		// null means no screen was reopened, so the login succeeded.
		assertNull(login("ann@mail.example", "secret"));
		assertEquals(0, Globals.mLoginState);
		assertEquals("77", Globals.mLoginUserID);
		// The user name is form-encoded (@ as %40) and followed by a sha1 parameter.
		assertTrue(requests.get(0).contains("username=ann%40mail.example&sha1=e5e9fa1ba31ecd1ae84f75caaa474f3a663f05f4&"));

		// Refused: asked again, and the last good login kept; with no server, that one signs in offline
		replies.put("/account/login", "{\"result_num\":-10,\"result_text\":\"Wrong password\"}");
		// A refusal opens the account screen again and shows the server's number and text as a
		// toast.
		assertNotNull(login("ann@mail.example", "guess"));
		assertEquals(1, Globals.mLoginState);
		assertEquals("Account Retrieval - Error: -10\nWrong password", ShadowToast.getTextOfLatestToast());
		// With the server gone, the earlier good login is accepted offline.
		server.stop(0);
		assertNull(login("ann@mail.example", "secret"));
		assertEquals(0, Globals.mLoginState);
	}

	/** A download tagged as the app tags it, its reply handed to the app's handler. */
	void download(String path, String file, int tag) throws Exception {
		// The app's own handler is read by reflection so the reply is handled as the app's
		// downloads are. The tag set below picks the handling: 289 is used here for the version
		// file, 320 for the update package.
		HttpGetToFile request = new HttpGetToFile(app, (Handler) ReflectionHelpers.getField(app, "handler"), url + path, file);
		request.setarg(tag);
		request.start();
		// Waits up to 10 s for the request thread, then idles so the message it posted is
		// delivered.
		request.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateCheckSaleAndInstall() throws Exception {
		replies.put("/v", "{\"latestVersion\":1020304,\"PWWEAPREMONPrice\":\"1\",\"PWWEAPREANNPrice\":\"9\",\"PROMOEARLY\":0,\"PROMOALL\":30}");
		download("/v", app.getCacheDir() + "/LatestVersion.json", 289);
		// latestVersion is shown two digits per part: 1020304 is read as 01 02 03 04 and shown as
		// 1.02.03.04.
		assertEquals(app.getString(R.string.pw59newupdateavailablestring) + " 1.02.03.04", ShadowToast.getTextOfLatestToast());

		// The sale it announced, as the account check offers it
		ReflectionHelpers.callInstanceMethod(app, "processDaysUsedPromotion", ClassParameter.from(int.class, 5));
		assertTrue(alertSays("are now on sale at 30% off."));

		// The downloaded update asks to be installed, which needs the user's leave first
		replies.put("/apk", "apk");
		download("/apk", app.getCacheDir() + "/Install.apk", 320);
		// Accepting the install opens the unknown-app-sources settings screen, which is what
		// lastStarted returns.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, lastStarted().getAction());
	}

	@Test
	public void databaseOnTheAccountServer() throws Exception {
		replies.put("/account/uploadfile", "{\"status\":\"OK\",\"outputName\":\"db\",\"dataType\":\"db\"}");
		// Request code 65 with result "sendDatabase" stands for the screen's answer that asks for
		// an upload.
		app.onActivityResult(65, Activity.RESULT_OK, new Intent().putExtra("result", "sendDatabase"));
		assertTrue(alertSays("Databases have been uploaded successfully."));
		// The multipart file name starts with the database name followed by "-Database-".
		assertTrue(requests.get(0).contains("filename=\"" + PathAwayDB.getDatabaseNameNoExt() + "-Database-"));

		// Download: a missing file is reported, a found one offered to replace the database
		Intent download = new Intent().putExtra("result", "downloadDatabase");
		app.onActivityResult(65, Activity.RESULT_OK, download);
		// No reply is set yet, so the server's 404 is reported as -404.
		assertTrue(alertSays("Failed downloading Database. Error: -404"));
		replies.put("/account/downloadfile", "db");
		app.onActivityResult(65, Activity.RESULT_OK, download);
		assertTrue(waitFor(() -> "Replace Database".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// Index 1 is the first, failed download; both attempts ask for the same file and app.
		assertTrue(requests.get(1).startsWith("GET /account/downloadfile?file=" + PathAwayDB.getDatabaseName() + "&app="));
	}

	/** Calls one of the activity's methods as the engine does. */
	Object engine(String method, Object... args) {
		// Boxed Integer and Long map to int and long so reflection finds methods declared with
		// primitives. Other arguments use their runtime class and must match the declared type
		// exactly.
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++)
			params[i] = ClassParameter.from(args[i] instanceof Integer ? int.class : args[i] instanceof Long ? long.class : args[i].getClass(), args[i]);
		return ReflectionHelpers.callInstanceMethod(app, method, params);
	}

	@Test
	public void trackerShareStateNamesTheUserByIDOrElseByEmail() throws Exception {
		RemoteDB remotes = new RemoteDB(app);
		// Every remote service's retrieve address is pointed at the local /tracker path.
		remotes.getWritableDatabase().execSQL("update remoteservices set retrieveaddress=?", new Object[] {url + "/tracker"});
		RemoteDBInfoType remote = new RemoteDBInfoType();
		remote.service = "PWGPSTracker";
		remote.accountName = "ann@mail.test";
		// The user ID travels in accountPassword; "0" is sent as the e-mail instead, as the
		// assertions below show.
		String[] userIDs = {"42", "0"};
		for (int i = 0; i < userIDs.length; i++) {
			remote.accountPassword = userIDs[i];
			engine("updateRemoteStateOnServer", remotes, remote, 0);
			int sent = i + 1;
			// Waiting for each request before sending the next keeps requests in the same order as
			// userIDs.
			assertTrue(waitFor(() -> requests.size() == sent));
		}
		assertTrue(requests.get(0).contains("&shareaccountid=42&state=0"));
		assertTrue(requests.get(1).contains("&shareemail=ann@mail.test&state=0"));
	}

	@Test
	public void engineRequests() throws Exception {
		replies.put("/0.png", "tile");
		HttpReadInfo[] tiles = {new HttpReadInfo(), new HttpReadInfo()};
		for (int i = 0; i < 2; i++) {
			tiles[i].httpRequestURL = url + "/" + i + ".png";
			tiles[i].outFileName = app.getCacheDir() + "/" + i + ".png";
			tiles[i].idRef = 256;	// a web-map tile
		}
		// One tile at a time: the second waits for the first; a failed one stays listed
		assertEquals(1, engine("iAddWebMapTileRequest", tiles[0]));
		assertEquals(0, engine("iAddWebMapTileRequest", tiles[1]));
		// /1.png has no reply, so it is reported as -404 and stays in Globals.mWebMapTileList.
		assertTrue(waitFor(() -> Engine.told.size() == 2));
		assertEquals(List.of(tiles[1]), Globals.mWebMapTileList);

		replies.put("/find", "found");
		replies.put("/route", "{\"routes\":[{\"legs\":[],\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}}]}");
		// The query "q=main st" is sent as q=main+st with request type 280, history type 3 and id
		// 99, as the final assertions show. It is requests index 2, after the two tile requests.
		engine("iIssueHTTPGetString", url + "/find", "q=main st", 280, 3, 99L);
		assertTrue(waitFor(() -> Engine.told.size() == 3));
		// Posted with type 281 and id 7; the reply "found" comes back the same way as for the GET.
		engine("iIssueHTTPPostString", url + "/find", "<q/>", 281, 0, 7L);
		assertTrue(waitFor(() -> Engine.told.size() == 4));
		// Type 290 is reported as getDirectionsCompleted with type 1 and id 42. The points from
		// overview_polyline come back as a "lat,lon," string.
		engine("iIssueHTTPGetString", url + "/route", "", 290, 1, 42L);	// directions
		assertTrue(waitFor(() -> Engine.told.size() == 5));
		assertEquals(List.of("0 " + tiles[0].httpRequestURL, "-404 " + tiles[1].httpRequestURL, "0 found 280 99",
				"0 found 281 7", "1 42 38.5,-120.2,40.7,-120.95,"), Engine.told);
		assertEquals("GET /find?q=main+st\n", requests.get(2));
	}
}
