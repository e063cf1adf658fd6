package com.galnevel.PathAwayPro;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a URL into a string on its own thread, then sends the handler a message: arg1 is the
 * caller's tag (setarg), arg2 the result code (0 on success, minus the HTTP status for an error
 * reply, -1 when the server could not be read) and obj an HttpGetStringInfo carrying the
 * reply, or the error text, with the caller's idRef, type and callback pointer.
 */
public class HttpGetToString extends Thread {
	Handler mHandler;
	HttpGetStringInfo info = new HttpGetStringInfo();
	int arg = 0;

	public HttpGetToString(Handler handler, String urlAddress, int idRef) {
		mHandler = handler;
		info.urlAddress = urlAddress;
		info.idRef = idRef;
	}

	public void setarg(int arg) {
		this.arg = arg;
	}

	public void setType(int type) {
		info.type = type;
	}

	public void setCallbackPtr(long callbackPtr) {
		info.callbackPtr = callbackPtr;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(info.urlAddress).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			sendRequest(conn);
			finish(conn);
		} catch (Exception e) {
			Globals.LogException("PathAway", "HTTP request failed: " + info.urlAddress + " ", e);
			info.outString = e.toString();
			sendResult(-1);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Writes the request; a GET has nothing to send. */
	void sendRequest(HttpURLConnection conn) throws Exception {
	}

	/** Reads the reply, or the error reply with its status, and reports it. */
	void finish(HttpURLConnection conn) throws Exception {
		int status = conn.getResponseCode();
		boolean ok = status / 100 == 2;
		InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
		String reply = null;
		if (in != null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				reply = out.toString("UTF-8");
			} finally {
				in.close();
			}
		}
		if (!ok && (reply == null || reply.length() == 0))
			reply = "HTTP " + status + " " + conn.getResponseMessage();
		info.outString = reply;
		sendResult(ok ? 0 : -status);
	}

	void sendResult(int result) {
		Message msg = mHandler.obtainMessage();
		msg.arg1 = arg;
		msg.arg2 = result;
		msg.obj = info;
		mHandler.sendMessage(msg);
	}
}
