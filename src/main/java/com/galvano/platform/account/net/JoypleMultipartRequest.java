/*
 * Builds a multipart/form-data POST body from the request's parameters plus one file, and sends it
 * through the inherited Request flow. post sets the method and handler; Request.execute then calls
 * contentType for the header and body for the bytes, so both use the same boundary.
 */
package com.galvano.platform.account.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Uploads one file as the "file" part of a multipart/form-data POST, with the request's
 * parameters as form parts.
 */
public class JoypleMultipartRequest extends Request {
	private static final String BOUNDARY = "----JoypleMultipartBoundary";
	private final String filePath;

	public JoypleMultipartRequest(String uri, String filePath) {
		super(uri);
		this.filePath = filePath;
	}

	public void post(JoypleAppResponse response) {
		send(Method.POST, response);
	}

	@Override
	protected String contentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	@Override
	protected byte[] body() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each parameter becomes a plain text part ahead of the file part, including the access
		// token, client secret and game code that allParams adds.
		for (Map.Entry<String, String> entry : allParams().entrySet()) {
			write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
					+ entry.getValue() + "\r\n");
		}
		File file = new File(filePath);
		write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			// Copies the file in 8 KB chunks. A missing file throws from the FileInputStream
			// constructor, and execute turns that into a response with code -1.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		// The leading CRLF ends the file's bytes, and the trailing two dashes mark the closing
		// delimiter.
		write(out, "\r\n--" + BOUNDARY + "--\r\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.write(bytes, 0, bytes.length);
	}
}
