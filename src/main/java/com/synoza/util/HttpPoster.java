package com.synoza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends form data to the server and returns its answer
 */
public class HttpPoster {

	/**
	 * Sends the form-encoded data with the given method ("POST" sends it as the body,
	 * any other method appends it to the url) and returns the response body.
	 * @throws ProtocolException when the server answers with another status than 200
	 * @throws IOException when the server can't be reached
	 */
	public String post(String url, String method, Map<String, String> data) throws IOException {
		String form = encode(data);
		boolean isPost = "POST".equals(method);
		if (!isPost && form.length() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + form;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(isPost ? "POST" : "GET");
			if (isPost) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.toString().getBytes("UTF-8"));
				}
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ProtocolException("Server answered " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					body.write(buffer, 0, read);
				}
				return body.toString("UTF-8");
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Returns the data form-encoded, as "key=value&key2=value2"
	 */
	public static String encode(Map<String, String> data) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8"));
		}
		return form.toString();
	}
}
