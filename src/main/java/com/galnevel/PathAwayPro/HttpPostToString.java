/*
 * Extends HttpGetToString by overriding sendRequest, which run calls after opening the connection
 * and before finish reads the reply. The request takes one of two forms. Without a file, postMsg
 * is written as UTF-8 under contentType. With a file, the body is multipart: the pairs from
 * postMsg come first, then the upload fields, the file part and the closing boundary. The setters
 * must be called before start, because sendRequest reads these fields on the worker thread.
 */
package com.galnevel.PathAwayPro;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * POSTs to a URL on its own thread and reports the reply as HttpGetToString does. The body is
 * sent as it is (a form query unless setContentType says otherwise); once setFileName names a
 * file, the request is a multipart/form-data upload instead: the body's name=value pairs and the
 * upload details set here as form fields, then the file as the "file" part.
 */
public class HttpPostToString extends HttpGetToString {
	/**
	 * This string separates the multipart parts. Each part opens with "--" plus it, and the body
	 * closes with it followed by "--".
	 */
	private static final String BOUNDARY = "----HttpPostToStringBoundary7d41";

	String postMsg;
	String contentType = "application/x-www-form-urlencoded";
	String fileName, fileType, fileTitle, dataType;
	String appName, companyName, companyID, userName, userID, shareUserID, uid;

	public HttpPostToString(Handler handler, String urlAddress, String postMsg, int idRef) {
		super(handler, urlAddress, idRef);
		this.postMsg = postMsg;
	}

	public void setContentType(String contentType) { this.contentType = contentType; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public void setFileType(String fileType) { this.fileType = fileType; }
	public void setFileTitle(String fileTitle) { this.fileTitle = fileTitle; }
	public void setDataType(String dataType) { this.dataType = dataType; }
	public void setAppName(String appName) { this.appName = appName; }
	public void setCompanyName(String companyName) { this.companyName = companyName; }
	public void setCompanyID(String companyID) { this.companyID = companyID; }
	public void setUserName(String userName) { this.userName = userName; }
	public void setUserID(String userID) { this.userID = userID; }
	public void setShareUserID(String shareUserID) { this.shareUserID = shareUserID; }
	public void setUID(String uid) { this.uid = uid; }

	@Override
	void sendRequest(HttpURLConnection conn) throws Exception {
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Only fileName chooses the form. fileType, fileTitle and the user fields take effect only
		// in the multipart body.
		if (fileName == null) {
			// The charset is always appended, so the default header becomes
			// "application/x-www-form-urlencoded; charset=UTF-8".
			conn.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				// A null postMsg still opens the output stream, so an empty POST body is sent.
				if (postMsg != null)
					out.write(postMsg.getBytes("UTF-8"));
			}
			return;
		}

		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		try (OutputStream out = conn.getOutputStream()) {
			if (postMsg != null && postMsg.length() > 0) {
				// postMsg is split on '&', and each pair is cut at its first '='. For example,
				// "a=1&b=x=y&c" gives field a = "1" and field b = "x=y". "c" has no '=' and is
				// dropped, and so is any "=v" with an empty name. Values are sent as they stand,
				// without URL decoding.
				for (String pair : postMsg.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						writeField(out, pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
			// writeField skips null values, so only the fields that were set are sent, after the
			// pairs taken from the body.
			writeField(out, "app", appName);
			writeField(out, "dataType", dataType);
			writeField(out, "companyName", companyName);
			writeField(out, "companyID", companyID);
			writeField(out, "userName", userName);
			writeField(out, "userID", userID);
			writeField(out, "shareUserID", shareUserID);
			writeField(out, "uid", uid);

			File file = new File(fileName);
			// With no title set, the part's filename is the file's own name, e.g. "track.gpx" for
			// "/sdcard/x/track.gpx". With no type set, application/octet-stream is used.
			String title = fileTitle != null ? fileTitle : file.getName();
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + title + "\"\r\n"
					+ "Content-Type: " + (fileType != null ? fileType : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8"));
			// The file is streamed into the request in 8 KB chunks. If the file cannot be opened,
			// the exception reaches run, which reports -1 with the exception text.
			try (InputStream in = new FileInputStream(file)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			}
			// The leading CRLF ends the file data before the closing boundary.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		}
	}

	/**
	 * Each field becomes its own part: the boundary line, a Content-Disposition header carrying
	 * the name, a blank line, the value and a CRLF.
	 */
	private static void writeField(OutputStream out, String name, String value) throws Exception {
		if (value == null)
			return;
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ value + "\r\n").getBytes("UTF-8"));
	}
}
