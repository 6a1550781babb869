/*
 * Sends a multipart/form-data POST over HttpURLConnection and hands back the response stream. post
 * writes each text field as its own part, then each UploadFilePart with its form name, file name,
 * content type and raw bytes. The final boundary closes the body.
 */
package com.pt.app;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 以 multipart/form-data 方式提交表单和文件
 */
public final class MultipartHttpClient {

	private static final String LINE_END = "\r\n";

	/**
	 * Posts the text fields, then the files, and returns the response body. A status of 400 or
	 * more throws IOException.
	 */
	public static InputStream post(String url, Map<String, String> params, UploadFilePart[] files) throws IOException {
		// The boundary is built from wall-clock and nanosecond time in hex, so it differs from
		// call to call.
		String boundary = "----" + Long.toHexString(System.currentTimeMillis()) + Long.toHexString(System.nanoTime());
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Each text part is the boundary line, its headers, a blank line and then the
				// value; a null value is sent as an empty string.
				out.write(("--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
						+ "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
						+ (entry.getValue() == null ? "" : entry.getValue()) + LINE_END).getBytes("UTF-8"));
			}
		}
		if (files != null) {
			for (UploadFilePart file : files) {
				out.write(("--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + file.formName + "\"; filename=\"" + file.fileName + "\"" + LINE_END
						+ "Content-Type: " + file.contentType + LINE_END + LINE_END).getBytes("UTF-8"));
				// The file bytes are written as they are, with no encoding, and a line break ends
				// the part.
				out.write(file.data);
				out.write(LINE_END.getBytes("UTF-8"));
			}
		}
		// The trailing "--" after the boundary marks the end of the whole body.
		out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
		out.flush();
		out.close();
		// Reading the response completes the request; HttpURLConnection throws here on an error
		// status instead of returning a stream.
		return conn.getInputStream();
	}
}
