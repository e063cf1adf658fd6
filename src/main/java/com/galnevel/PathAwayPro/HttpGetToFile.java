package com.galnevel.PathAwayPro;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file on its own thread, then sends the handler a message: arg1 is the
 * caller's tag (setarg), arg2 the result code (0 on success, minus the HTTP status for an error
 * reply, -1 when the server could not be read) and obj an HttpGetFileInfo. The file is written
 * under a temporary name and takes its own name once complete, so a failed download leaves no
 * partial file; errorMsg tells why the last one failed.
 */
public class HttpGetToFile extends Thread {
	// Set by a caller just before start(): the next download shows its progress there
	public static ProgressDialog progressDialog = null;
	public static String errorMsg = "";

	private Handler mHandler;
	private String urlAddress;
	private String outFileName;
	private int arg = 0;
	private int type = 0;
	private ProgressDialog mDialog = null;

	public HttpGetToFile(Context context, Handler handler, String urlAddress, String outFileName) {
		mHandler = handler;
		this.urlAddress = urlAddress;
		this.outFileName = outFileName;
	}

	public void setarg(int arg) {
		this.arg = arg;
	}

	public void settype(int type) {
		this.type = type;
	}

	@Override
	public synchronized void start() {
		mDialog = progressDialog;
		progressDialog = null;
		super.start();
	}

	@Override
	public void run() {
		final ProgressDialog dialog = mDialog;
		int err = 0;
		File outFile = new File(outFileName);
		File partFile = new File(outFileName + ".part");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlAddress).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			int status = conn.getResponseCode();
			if (status / 100 != 2) {
				err = -status;
				errorMsg = "HTTP " + status + " " + conn.getResponseMessage();
			} else {
				long total = conn.getContentLengthLong();
				File dir = outFile.getParentFile();
				if (dir != null)
					dir.mkdirs();
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
					byte[] buf = new byte[8192];
					long done = 0;
					int lastPercent = -1;
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						done += n;
						if (dialog != null && total > 0 && (int) (done * 100 / total) != lastPercent) {
							final int percent = lastPercent = (int) (done * 100 / total);
							mHandler.post(() -> dialog.setProgress(percent));
						}
					}
				}
				outFile.delete();
				if (!partFile.renameTo(outFile))
					throw new IOException("Cannot write " + outFileName);
			}
		} catch (Exception e) {
			err = -1;
			errorMsg = e.toString();
			Globals.LogException("PathAway", "HttpGetToFile failed: " + urlAddress + " ", e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		if (err != 0)
			partFile.delete();

		HttpGetFileInfo info = new HttpGetFileInfo();
		info.urlAddress = urlAddress;
		info.outFileName = outFileName;
		info.err = err;
		info.type = type;
		Message msg = mHandler.obtainMessage();
		msg.arg1 = arg;
		msg.arg2 = err;
		msg.obj = info;
		mHandler.sendMessage(msg);
	}
}
