/*
 * Opens an HttpURLConnection, treats any status but 200 as a failure, and reads the whole body
 * into memory before disconnecting. retrieve decodes those bytes to text with the charset parsed
 * from Content-Type, while retrieveStream wraps them in a ByteArrayInputStream. Both public
 * methods go through open and then readBody, log any exception together with the URL, and return
 * null rather than throw, so callers need only a null check.
 */
package jake.r.EFConbookApp.services;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL over HTTP. Every failure, and every status other than OK, gives null.
 */
public class HttpRetriever {

	/**
	 * HTTP's default charset, used when the response names none.
	 */
	private static final String DEFAULT_CHARSET = "ISO-8859-1";

	/**
	 * Returns the response body decoded with the charset that its Content-Type names.
	 */
	public String retrieve(String url) {
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			if (connection == null) {
				return null;
			}
			// An unknown charset name makes new String throw UnsupportedEncodingException, which
			// the catch below turns into null.
			return new String(readBody(connection), charsetOf(connection.getContentType()));
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "Error for " + url + ": " + e);
			return null;
		} finally {
			// Also covers a failure partway through readBody, where is.close() is never reached.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returns the response body read whole, so the connection is already closed and the caller
	 * has nothing to release.
	 */
	public InputStream retrieveStream(String url) {
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			// A null from open means a non-OK status, which open has already logged and
			// disconnected.
			return (connection == null) ? null : new ByteArrayInputStream(readBody(connection));
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "Error for " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] readBody(HttpURLConnection connection) throws IOException {
		InputStream is = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Copies in 4096-byte chunks until read returns -1; only the n bytes actually read are
		// written, so a short final chunk adds no stale bytes.
		while ((n = is.read(buffer)) != -1) {
			body.write(buffer, 0, n);
		}
		is.close();
		return body.toByteArray();
	}

	/**
	 * Connects, or returns null when the status is not OK.
	 */
	private HttpURLConnection open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// getResponseCode sends the request and waits for the status line, so network errors
		// surface here as exceptions for the callers' catch blocks.
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			Log.w(getClass().getSimpleName(), "Error " + status + " for " + url);
			connection.disconnect();
			return null;
		}
		return connection;
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String parameter : contentType.split(";")) {
				// Each parameter is split at its first '=' only, and a part without '=' such as
				// text/xml is skipped. So text/xml; charset="UTF-8" yields charset and "UTF-8",
				// and stripping the quotes gives UTF-8.
				String[] pair = parameter.trim().split("=", 2);
				if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
					return pair[1].trim().replace("\"", "");
				}
			}
		}
		// Also reached when Content-Type has parameters but none of them is charset.
		return DEFAULT_CHARSET;
	}
}
