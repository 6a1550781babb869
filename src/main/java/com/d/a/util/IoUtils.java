package com.d.a.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

	public static interface CopyListener {

		public boolean shouldContinue(int current, int total);
	}

	/**
	 * Copies stream, fires progress events by listener, can be interrupted by listener.
	 * 
	 * @param is
	 *            Input stream
	 * @param os
	 *            Output stream
	 * @param listener
	 *            null-ok; Listener of copying progress and controller of copying interrupting
	 * @param bufferSize
	 *            not used; a fixed buffer of 32768 bytes is used
	 * @return <b>true</b> - if stream copied successfully; <b>false</b> - if copying was
	 *         interrupted by listener
	 * @throws IOException
	 */
	public static boolean copyStream(InputStream is, OutputStream os, CopyListener listener,
			int bufferSize) throws IOException {

		int current = 0;
		// total is only what available() reports, which may be less than the full length.
		int total = is.available();
		// The listener is consulted once before any read, with current at 0.
		if (shouldStopLoading(listener, current, total)) {
			return false;
		}

		byte[] bytes = new byte[32768];
		int count;
		while ((count = is.read(bytes, 0, 32768)) != -1) {
			os.write(bytes, 0, count);
			current += count;
			if (shouldStopLoading(listener, current, total)) {
				return false;
			}
		}
		return true;
	}

	// Stops only when the listener refuses and less than 75% was copied, or the total is unknown
	private static boolean shouldStopLoading(CopyListener listener, int current, int total) {

		// With total 1000 and 800 copied, 800 * 100 / 1000 = 80 >= 75, so a refusal is ignored and
		// copying continues.
		return listener != null && !listener.shouldContinue(current, total) && (total <= 0 || current * 100 / total < 75);
	}

	/** Closes the given closeable, ignoring any error */
	public static void closeSilently(Closeable closeable) {

		try {
			// A null argument throws inside the try and is swallowed too.
			closeable.close();
		} catch (Exception e) {
			// Do nothing
		}
	}

}
