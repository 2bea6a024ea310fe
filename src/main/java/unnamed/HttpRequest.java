/*
 * Wraps one HttpURLConnection that is opened lazily. The first call to getInputStream or
 * getResponseCode runs connect, which also sends the body as UTF-8 when post data was set, and
 * later calls reuse that connection. setPostData only takes effect if it is called before either
 * of those reads.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * One HTTP request to a camera: a GET, or a POST once post data is set. The connection is made when
 * the response is first read.
 */
public class HttpRequest {

	private final URL url;
	private String contentType;
	private String postData;
	private HttpURLConnection connection;

	public HttpRequest(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	public void setPostData(String contentType, String postData) {
		this.contentType = contentType;
		this.postData = postData;
	}

	private HttpURLConnection connect() throws IOException {
		if (connection == null) {
			connection = (HttpURLConnection) url.openConnection();
			if (postData != null) {
				try {
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", contentType);
					OutputStream out = connection.getOutputStream();
					try {
						out.write(postData.getBytes("UTF-8"));
					} finally {
						out.close();
					}
				} catch (IOException e) {
					connection.disconnect();
					// Clearing the field lets a later read try the whole request again instead of
					// reusing a half-written connection.
					connection = null;
					throw e;
				}
			}
		}
		return connection;
	}

	public InputStream getInputStream() throws IOException {
		return connect().getInputStream();
	}

	public int getResponseCode() throws IOException {
		return connect().getResponseCode();
	}

	public void disconnect() {
		// Before any read there is no connection, so this does nothing.
		if (connection != null)
			connection.disconnect();
	}

	@Override
	public String toString() {
		return (postData != null ? "POST " : "GET ") + url;
	}
}
