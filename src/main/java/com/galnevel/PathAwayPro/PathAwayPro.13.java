package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import androidx.core.content.ContextCompat;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PathAwayPro extends Activity implements View.OnTouchListener, ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener {
    public NativeLib nativeLib;
    boolean mShowSelectCompanyDialog = false;
    boolean showingSelectCompanyDialog = false;

    public void httpStringRequestCompleted(int msgID, HttpGetStringInfo result) {
        // Replies tagged 290 are parsed right here on the calling thread and never go through the
        // UI thread. If parseJsonForDirections returns null, native code gets no callback.
        if( result.idRef == 290 ) { // Directions reply is handled on the calling thread
            String sDirections = parseJsonForDirections(result.outString);
            if( sDirections != null )
                nativeLib.getDirectionsCompleted(result.type, result.callbackPtr, sDirections);
            return;
        }
        // Every other reply is handled on the UI thread. The Thread object is only used as a
        // Runnable and is never started, so run() executes on the UI thread itself.
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                if( result.idRef == 265 ) { // Tracker locations
                    try {
                        JSONObject reply = new JSONObject(result.outString);
                        if( reply.getString("status").equals("SUCCESS")
                                && reply.getString("format").equals("PWGPSTracker") ) {
                            JSONArray data = reply.getJSONArray("data");
                            if( data != null ) {
                                RemoteDBInfoType[] remoteItems = new RemoteDBInfoType[data.length()];
                                for (int ii = 0; ii < data.length(); ++ii) {
                                    // Each tracker is parsed inside its own try, so one malformed
                                    // entry is logged and skipped without dropping the rest of the
                                    // list.
                                    try {
                                        JSONObject tracker = data.getJSONObject(ii);
                                        RemoteDBInfoType remoteItem = new RemoteDBInfoType();
                                        remoteItem.accountName = tracker.getString("email");
                                        remoteItem.accountPassword = tracker.getString("userID");
                                        // A tracker with no location array, or with a missing
                                        // location field, is logged and never passed to native
                                        // code. Native code only sees trackers whose location
                                        // parsed completely.
                                        try {
                                            JSONObject location = tracker.getJSONArray("location").getJSONObject(0);
                                            // A missing userName is logged but not fatal. The item
                                            // keeps its default name and is still delivered.
                                            try {
                                                remoteItem.name = location.getString("userName");
                                            } catch (JSONException e) {
                                                Globals.LogException("PathAway", "Failed parseJson userName", e);
                                            }
                                            remoteItem.latitude = location.getDouble("latitude");
                                            remoteItem.longitude = location.getDouble("longitude");
                                            remoteItem.elevation = location.getDouble("elevation");
                                            // gpsTime is taken as UTC. The same epoch-second value
                                            // goes into both locationTime and timeStamp.
                                            remoteItem.locationTime = remoteItem.timeStamp = ZonedDateTime.parse(location.getString("gpsTime"),
                                                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                                                    .withZone(ZoneOffset.UTC)).toEpochSecond();
                                            String sTZ = location.getString("timezoneoffset");
                                            int nTZMinutes;
                                            // Anything shorter than five characters, including an
                                            // empty string, counts as offset 0. For example,
                                            // "-05:30" gives 5*60 + 30 = 330, which is negated to
                                            // -330 minutes.
                                            if( sTZ.length() > 4 ) { // Format [+-]hh:mm
                                                nTZMinutes = Integer.parseInt(sTZ.substring(1, 3)) * 60 + Integer.parseInt(sTZ.substring(4));
                                                if( sTZ.charAt(0) == '-' )
                                                    nTZMinutes = -nTZMinutes;
                                            }
                                            else
                                                nTZMinutes = 0;
                                            remoteItem.timeZoneOffset = nTZMinutes;
                                            remoteItem.iCourse = location.getInt("direction");
                                            remoteItem.speed = location.getDouble("speed");
                                            remoteItem.iHDOP = location.getInt("accuracy");
                                            // Trackers are handed to native code one at a time, as
                                            // each one parses.
                                            PathAwayPro.this.nativeLib.remoteReceived(remoteItem, result.callbackPtr);
                                        } catch (JSONException e) {
                                            Globals.Log("PathAway",
                                                    "PWGPSTracker No location for " + remoteItem.accountName + ": "
                                                    + e.getMessage());
                                        }
                                    } catch (JSONException e) {
                                        Globals.LogException("PathAway", "PWGPSTracker Failed parse json location", e);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed parse json location", e);
                    } catch (Exception e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed", e);
                    }
                }
                else if( result.idRef == 266 ) { // Sharing users
                    // This branch is all-or-nothing. Any parse failure, including a timezone
                    // offset shorter than five characters, skips remoteReceivedSharingUsers for
                    // the whole list.
                    try {
                        JSONObject reply = new JSONObject(result.outString);
                        if( reply.getString("status").equals("SUCCESS")
                                && reply.getString("format").equals("PWGPSTracker") ) {
                            JSONArray data = reply.getJSONArray("data");
                            RemoteDBInfoType[] remoteItems = new RemoteDBInfoType[data.length()];
                            for (int ii = 0; ii < data.length(); ++ii) {
                                JSONObject sharingUser = data.getJSONObject(ii);
                                RemoteDBInfoType remoteItem = new RemoteDBInfoType();
                                remoteItem.name = sharingUser.getString("name");
                                remoteItem.accountName = sharingUser.getString("accountName");
                                String sExpiryDate = sharingUser.getString("expiryDate");
                                // SimpleDateFormat parses in the device's default time zone.
                                // Dividing getTime() by 1000 turns milliseconds into epoch
                                // seconds.
                                remoteItem.timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sExpiryDate).getTime() / 1000L;
                                String sTZ = sharingUser.getString("timezoneoffset");
                                // Expects "[+-]hh:mm". For example, "+02:00" gives 120 minutes.
                                // substring(4) takes everything after the colon.
                                int nTZMinutes = Integer.parseInt(sTZ.substring(1, 3)) * 60 + Integer.parseInt(sTZ.substring(4));
                                if( sTZ.charAt(0) == '-' )
                                    nTZMinutes = -nTZMinutes;
                                remoteItem.timeZoneOffset = nTZMinutes;
                                remoteItems[ii] = remoteItem;
                            }
                            PathAwayPro.this.nativeLib.remoteReceivedSharingUsers(remoteItems, result.callbackPtr);
                        }
                    } catch (ParseException e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed parse location", e);
                    } catch (JSONException e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed parse json location", e);
                    } catch (Exception e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed", e);
                    }
                }
                else if( result.idRef == 267 ) { // Bing imagery metadata
                    try {
                        JSONObject reply = new JSONObject(result.outString);
                        String sStatusCode = reply.getString("statusCode");
                        // "-1" is sent when the status code isn't "200" or when no resource set or
                        // resource is present. Native code is still called in that case.
                        String sReply = "-1";
                        if( sStatusCode.equals("200") ) {
                            JSONArray resourceSets = reply.getJSONArray("resourceSets");
                            if( resourceSets != null && resourceSets.length() > 0 ) {
                                JSONArray resources = resourceSets.getJSONObject(0).getJSONArray("resources");
                                if( resources != null && resources.length() > 0 ) {
                                    JSONObject resource = resources.getJSONObject(0);
                                    int nImageHeight = resource.getInt("imageHeight");
                                    int nImageHeight2 = resource.getInt("imageHeight");
                                    int nZoomMin = resource.getInt("zoomMin");
                                    int nZoomMax = resource.getInt("zoomMax");
                                    String sImageUrl = resource.getString("imageUrl");
                                    JSONArray subdomains = resource.getJSONArray("imageUrlSubdomains");
                                    // The reply is "0", the quoted imageUrl, two height fields,
                                    // zoomMin, zoomMax, the subdomain count, then each subdomain.
                                    // With subdomains a and b it ends in ",2,a,b".
                                    sReply = String.format("0,\"%s\",%d,%d,%d,%d,%d", sImageUrl, nImageHeight2,
                                            nImageHeight, nZoomMin, nZoomMax, subdomains.length());
                                    for (int ii = 0; ii < subdomains.length(); ++ii)
                                        sReply = sReply + "," + subdomains.getString(ii);
                                }
                            }
                        }
                        // If JSON parsing throws, this call is skipped and native code gets no
                        // reply for the request.
                        PathAwayPro.this.nativeLib.httpStringRequestCompleted(msgID, result.urlAddress, sReply,
                                result.idRef, result.type, result.callbackPtr);
                    } catch (JSONException e) {
                        if( result != null )
                            Globals.LogException("PathAway", "Bing Init Failed parse json location:" + result.outString, e);
                        else
                            Globals.LogException("PathAway", "Bing Init Failed parse json location:", e);
                    } catch (Exception e) {
                        Globals.LogException("PathAway", "Bing Init Failed", e);
                    }
                }
                else if( result.idRef == 266 ) {
                    try {
                        JSONObject reply = new JSONObject(result.outString);
                        if( reply.getString("status").equals("SUCCESS")
                                && reply.getString("format").equals("PWGPSTracker") ) {
                            JSONArray data = reply.getJSONArray("data");
                            RemoteDBInfoType[] remoteItems = new RemoteDBInfoType[data.length()];
                            for (int ii = 0; ii < data.length(); ++ii) {
                                JSONObject sharingUser = data.getJSONObject(ii);
                                RemoteDBInfoType remoteItem = new RemoteDBInfoType();
                                remoteItem.name = sharingUser.getString("name");
                                remoteItem.accountName = sharingUser.getString("accountName");
                                String sExpiryDate = sharingUser.getString("expiryDate");
                                remoteItem.timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sExpiryDate).getTime() / 1000L;
                                String sTZ = sharingUser.getString("timezoneoffset");
                                int nTZMinutes = Integer.parseInt(sTZ.substring(1, 3)) * 60 + Integer.parseInt(sTZ.substring(4));
                                if( sTZ.charAt(0) == '-' )
                                    nTZMinutes = -nTZMinutes;
                                remoteItem.timeZoneOffset = nTZMinutes;
                                remoteItems[ii] = remoteItem;
                            }
                            PathAwayPro.this.nativeLib.remoteReceivedSharingUsers(remoteItems, result.callbackPtr);
                        }
                    } catch (ParseException e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed parse location", e);
                    } catch (JSONException e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed parse json location", e);
                    } catch (Exception e) {
                        Globals.LogException("PathAway", "PWGPSTracker Failed", e);
                    }
                }
                else
                    PathAwayPro.this.nativeLib.httpStringRequestCompleted(msgID, result.urlAddress, result.outString,
                            result.idRef, result.type, result.callbackPtr);
            }
        });
    }

    /**
     * Android refuses to enqueue a Message that is already in use, so a copy is posted instead.
     * sec is in seconds and is converted to milliseconds.
     */
    private void deferBackgroundMsg( Message msg, int sec ) {
        Message msgDefer = new Message();
        msgDefer.copyFrom(msg);
        handler.sendMessageDelayed(msgDefer, sec*1000);
    }

    private void showSelectCompanyMessage(boolean bShow )  {
        // This flag is set whether the dialog is shown now or deferred.
        showingSelectCompanyDialog = true;
        if (bShow)
            selectCompanyDialog(bShow);
        else { // Defer the select company dialog
            // The deferred path marks the dialog as pending and posts message 38 to the handler
            // 100 ms later.
            mShowSelectCompanyDialog = true;
            Message msg = new Message();
            msg.obj = null;
            msg.arg1 = 38;
            handler.sendMessageDelayed(msg, 100);
        }
    }

    private void setNewStartDate(int startDate )  {
        // Expiry is only re-checked when the start date actually changes.
        if( nativeLib.getTrialStartDate() != startDate ) {
            nativeLib.setTrialStartDate(startDate);
            if (nativeLib.isExpired())
                actionExpired();
        }
    }

    private void closeProgressBar() {
        // The state is set to -1 first, then message 99 is posted to the handler half a second
        // later.
        nativeLib.setProgressState(-1);
        Message msg = new Message();
        msg.obj = null;
        msg.arg1 = 99;
        handler.sendMessageDelayed( msg, 500 );
    }

     private int iIssueHTTPGet( String sServerAddress, String sRequestMsg, String sFile, int idRef, int type ) {
        // The query is appended only when non-empty and is not URL-encoded here. The method always
        // returns 1 once the request is started.
        if(sRequestMsg != null && sRequestMsg.length() > 0 ) {
            sServerAddress += '?';
            sServerAddress += sRequestMsg;
        }
        HttpGetToFile request = new HttpGetToFile(this, handler, sServerAddress, sFile);
        request.setarg(idRef);
        request.settype(type);
        request.start();
        return 1;
    }

    /**
     * idRef here is the result code, where 0 means success. A failed tile stays in the list with
     * err set, so downloadNextWebmapTile skips it and iAddWebMapTileRequest does not issue it
     * again.
     */
    void httpRequestCompleted( int idRef, String sURL, String sFile ) {
        int ii = getWebMapTileListIndex(sFile);
        if( ii >= 0 ) {
            if (idRef == 0) // Success delete from list and download next
                Globals.mWebMapTileList.remove(ii);
            else {
                HttpReadInfo requestItem = Globals.mWebMapTileList.get(ii);
                if( requestItem != null ) {
                    requestItem.isActive = false;
                    requestItem.isDownloading = false;
                    requestItem.err = idRef;
                }
            }
        }
        // The finished item must be cleared first. If it were still marked downloading,
        // downloadNextWebmapTile would return -1 and the queue would stall.
        downloadNextWebmapTile();
        nativeLib.httpRequestCompleted(idRef, sURL, sFile);  // Fail or success, notify native code
    }

    /**
     * At most one tile downloads at a time. Returns -1 when the list is empty or a download is
     * running, 1 when a new download starts, and 0 when only failed items remain.
     */
    int downloadNextWebmapTile() {
        if( Globals.isDownloadWebMapsListEmpty() ) {
            if( Globals.mPreviewDBID != 0 ) {
                Message msg = new Message();
                msg.obj = null;
                msg.arg1 = 49;
                // The preview id is truncated to int to fit arg2. The list is cleared after the
                // message is queued.
                msg.arg2 = (int)Globals.mPreviewDBID;
                handler.sendMessageDelayed(msg, 1000);
                iWebMapReset();
            }
        }
        else {// Start download if item found not served
            HttpReadInfo httpItem;
            int ii;
            int nIndexFound = -1;
            for (ii = 0; nIndexFound == -1 && ii < Globals.mWebMapTileList.size(); ++ii) {
                HttpReadInfo it = Globals.mWebMapTileList.get(ii);
                if (it.isDownloading)
                    return -1; // One is downloading - start download will be called in completion
                if (it.err == 0) // Found item unserved
                    nIndexFound = ii;
            }
            if( nIndexFound >= 0 ) {
                httpItem = Globals.mWebMapTileList.get(nIndexFound);
                httpItem.isDownloading = true;
                return iIssueHTTPGet(httpItem.httpRequestURL, httpItem.httpRequestMsg, httpItem.outFileName, httpItem.idRef, httpItem.type);
            }
            return 0;
        }
        return -1;
    }

    /**
     * Matches on outFileName, so entries need a non-null name. Returns the first match, or -1 when
     * the list is null or nothing matches.
     */
    int getWebMapTileListIndex(String sFile) {
        int ii;
        if (Globals.mWebMapTileList != null) {
            for (ii = 0; ii < Globals.mWebMapTileList.size(); ++ii) {
                HttpReadInfo it = Globals.mWebMapTileList.get(ii);
                if( it.outFileName.equals(sFile) )
                    return ii;
            }
        }
        return -1;
    }

    /**
     * The output file is the deduplication key. If a request for the same file is already listed,
     * the new item is not added.
     */
    int iAddWebMapTileRequest( HttpReadInfo requestItem ) {
        if( Globals.mWebMapTileList == null )
            Globals.mWebMapTileList = new ArrayList<HttpReadInfo>();

        int nActiveFound = -1;
        int nIndexFound = -1;
        for (int ii = 0; ii < Globals.mWebMapTileList.size(); ++ii) {
            HttpReadInfo it = Globals.mWebMapTileList.get(ii);
            // This ends up holding the last downloading index. Only "any download active" matters
            // below.
            if (it.isDownloading)
                nActiveFound = ii;
            if( nIndexFound == -1 ) {
                if (it.outFileName.equals(requestItem.outFileName))
                    nIndexFound = ii;
            }
        }
        if( nIndexFound == -1 )
        {
            Globals.mWebMapTileList.add(requestItem);
            nIndexFound = Globals.mWebMapTileList.size() - 1;
        }
        // Returns 1 when this request's download starts, 0 when it waits behind an active
        // download, and -1 when its entry has already failed.
        if( nActiveFound < 0 ) { // None are downloading
            HttpReadInfo reqItem = Globals.mWebMapTileList.get(nIndexFound);
            if(reqItem.err == 0) {
                reqItem.isDownloading = true;
                return iIssueHTTPGet(requestItem.httpRequestURL, requestItem.httpRequestMsg, requestItem.outFileName, requestItem.idRef, requestItem.type);
            }
            // A failed entry is not retried here. This only starts the next entry that has no
            // error.
            downloadNextWebmapTile();  // Looks for a file to retry;
            return -1;
        }
        return 0;
    }
    /**
     * Clears every entry, including one still downloading.
     */
    int iWebMapReset() {
        if (Globals.mWebMapTileList != null)
            Globals.mWebMapTileList.clear();
        return 0;
    }
    /**
     * Keeps downloading and failed entries and drops pending ones. The index only advances when an
     * entry is kept, because remove shifts later items down.
     */
    int iHttpWebMapResetTileRequests() {
        if (Globals.mWebMapTileList != null) {
            for (int ii = 0; ii < Globals.mWebMapTileList.size(); ) {
                HttpReadInfo it = Globals.mWebMapTileList.get(ii);
                if( it.isDownloading || it.err != 0 )
                    ++ii;
                else {
                    Globals.mWebMapTileList.remove(ii);
                    continue;
                }
            }
        }
        return 0;
    }
    private int iIssueHTTPGetString( String sServerAddress, String sRequestMsg, int idRef, int type, long callbackPtr) {
        if(sRequestMsg != null && sRequestMsg.length() > 0 ) {
            try {
                sServerAddress += '?';
                // Only spaces are encoded, as '+'. Any other reserved character must already be
                // encoded by the caller.
                String sParams = sRequestMsg.replace(" ", "+");
                sServerAddress += sParams;
            }catch (Exception e) {
                Globals.LogException("PathAway", "iIssueHTTPGetString URLEncoder Failed: ", e);
                // On failure nothing is sent and -1 is returned.
                return -1;
            }
        }
        HttpGetToString request = new HttpGetToString(handler, sServerAddress, idRef );
        request.setarg(290);
        request.setType(type);
        request.setCallbackPtr( callbackPtr );
        request.start();
        return 1;
    }

    private int iIssueHTTPPostString( String sServerAddress, String PostMsg, int idRef, int type, long callbackPtr ) {
         HttpPostToString request = new HttpPostToString( handler, sServerAddress, PostMsg, idRef );
        request.setarg(291);
        // The body is always sent as text/xml.
        request.setContentType("text/xml");
        request.setCallbackPtr( callbackPtr );
        request.setType(type);
       request.start();
        return 1;
    }

    /**
     * The update check runs asynchronously, so 1 is returned before any result is known. Both "no
     * update" and a failed query fall back to mTechStoreCheckAppUpdate with "play".
     */
    private int playStoreCheckAppUpdate(  ) {
        try {
            Globals.Log("PathAway", "Play Store Checking for Updates");
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            Task<AppUpdateInfo> updateInfoTask = appUpdateManager.getAppUpdateInfo();
            updateInfoTask.addOnSuccessListener((AppUpdateInfo updateInfo) ->
                            {
                                Globals.Log("PathAway", "Play Store updateInfo Callback updateAvailability:"
                                        + updateInfo.updateAvailability() + " Flexible: " + updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                                + " Immediate: " + updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) );
                                if( updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ) {
                                    Globals.Log("PathAway", "Play Store Update is Available" );
                                    confirmMarketAppUpdate( updateInfo );
                                }
                                else
                                    mTechStoreCheckAppUpdate( "play" );
                            }
            );
            updateInfoTask.addOnFailureListener((Exception e) ->
                    {
                        Globals.Log("PathAway", "Play Store updateInfo Callback FAILED:" );
                        mTechStoreCheckAppUpdate( "play" );
                    }
            );


        }catch(Exception e){
            // If setup throws, the exception is only logged and no fallback check runs.
            Globals.LogException("PathAway", "Play Store Billing failed", e );
        }
        return 1;
    }
    /**
     * Editions not listed here return 0 and send no request. The Crawfisher URL has no market path
     * segment, but mkt is still sent in the query.
     */
    private int mTechStoreCheckAppUpdate( String mkt ) {
        String url;
        if( Globals.mBaseEdition.equals("Crawfisher") )
            url = "https://updates.example/appsAndroidCrawfisher/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("CrawfisherLE") )
            url = "https://updates.example/appsAndroidCrawfisherLE/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayFree") )
            url = "https://updates.example/appsAndroidPW5Trial/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayLE") )
            url = "https://updates.example/appsAndroidPW5LE/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayExp") )
            url = "https://updates.example/appsAndroidPW5Exp/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayPro") )
            url = "https://updates.example/appsAndroidPW5Pro/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayPrk") )
            url = "https://updates.example/appsAndroidPW5Prk/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayWea") )
            url = "https://updates.example/appsAndroidPW5Wea/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayPho") )
            url = "https://updates.example/appsAndroidPW5Pho/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwayMarine") )
            url = "https://updates.example/appsAndroidPW5Marine/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else if( Globals.mBaseEdition.equals("PathAwaySport") )
            url = "https://updates.example/appsAndroidPW5Sport/"+mkt+"/PWVersion.php?purchEdition="+Globals.edition;
        else
            return 0;

        String ssaid = Util.getUID(this);
        // mLoginUserName must be non-null. It is sent as hex of its bytes in the default charset.
        String unhx = Globals.bytesToHex(Globals.mLoginUserName.getBytes());
        int curVersion = getCurrentAppVersion();
        url += "&uid="+ssaid;
        url += "&unhx="+unhx;
        url += "&mkt="+mkt;
        url += String.format("&ver=%d",curVersion);
        url += "&reg="+(nativeLib.isRegistered() ? "1" : "0");
        // The reply is written to a per-edition file in the cache directory and tagged 289.
        String sFile = this.getCacheDir().getAbsolutePath() + "/"+Globals.mEdition+"LatestVersion.json";
        HttpGetToFile request = new HttpGetToFile(this, handler, url, sFile);
        request.setarg(289);
        request.start();
        return 1;
    }

    private int issueHTTPGetLatestVersion( ) {
        // Only "market" installs query the Play Store. All others go straight to the "MTech"
        // server check.
        if( Globals.regtype.equals("market"))
            playStoreCheckAppUpdate();
        else
            mTechStoreCheckAppUpdate("MTech");
        // Two ad files, indexes 0 and 4, are fetched into the cache directory. Both are tagged
        // 292.
        if( Globals.edition != 17 ) { // Download ad updates
            String sFName = Globals.getAdFilename(0);
            String sFile = this.getCacheDir().getAbsolutePath() + "/"+sFName;
            String sURL = "https://updates.example/android/deviceads/"+sFName;
            HttpGetToFile request = new HttpGetToFile(this, handler, sURL, sFile);
            request.setarg(292);
            request.start();
            sFName = Globals.getAdFilename(4);
            sFile = this.getCacheDir().getAbsolutePath() + "/" + sFName;
            sURL = "https://updates.example/android/deviceads/" + sFName;
            HttpGetToFile request2 = new HttpGetToFile(this, handler, sURL, sFile);
            request2.setarg(292);
            request2.start();
        }
        return 1;
    }

    private String loadStringRes(int nResID) {
        return getResources().getString(nResID);
    }

    /**
     * The bitmap is sized to the drawable's intrinsic size, which must be positive or createBitmap
     * throws. Bounds must be set, because a Drawable with empty bounds draws nothing.
     */
    private static Bitmap getVectorBitmapRes(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }
    private static Bitmap getBitmapRes(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        final Bitmap bitmap;
        // Bitmap drawables are decoded again from the resource rather than reusing the drawable's
        // own bitmap.
        if (drawable instanceof BitmapDrawable) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        } else if (drawable instanceof VectorDrawable) {
            bitmap = getVectorBitmapRes((VectorDrawable) drawable);
        } else {
            // A null drawable or any other drawable type, such as a shape, ends up here.
            throw new IllegalArgumentException("unsupported drawable type");
        }
        return bitmap;
    }

}
