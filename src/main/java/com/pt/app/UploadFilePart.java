/*
 * Holds one file part of a multipart upload exactly as MultipartHttpClient.post writes it;
 * readBytes loads a whole stream into memory.
 */
package com.pt.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 上传的文件：一个 multipart/form-data 的文件部分
 */
public final class UploadFilePart {

	public final String fileName;
	public final byte[] data;
	public final String formName;
	public final String contentType;

	public UploadFilePart(String fileName, byte[] data, String formName, String contentType) {
		this.fileName = fileName;
		this.data = data;
		this.formName = formName;
		this.contentType = contentType;
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 only at the end of the stream; each chunk is copied only as far as
			// it was filled.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The stream is closed in finally, so it is freed even when a read fails.
			in.close();
		}
		return out.toByteArray();
	}
}
