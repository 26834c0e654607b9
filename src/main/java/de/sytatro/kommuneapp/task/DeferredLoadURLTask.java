package de.sytatro.kommuneapp.task;

import de.sytatro.kommuneapp.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.jdeferred.Promise;

public class DeferredLoadURLTask extends KommAppDeferredAsyncTask<HttpURLConnection> {
    private static int stuff=0;
	private String urlString;

	private DeferredLoadURLTask(String urlString) {
		this.urlString = urlString;
	}

	@Override
	protected HttpURLConnection doInBackgroundSafe(Void...voids) throws Exception {

		HttpURLConnection connection = null;
		try {
			final URL url = new URL(urlString);

			final Proxy urlProxy = Util.getProxyForURL(url);
			connection = (HttpURLConnection) url.openConnection(urlProxy);
			connection.setRequestMethod("GET");
			connection.setInstanceFollowRedirects(true);
			connection.setDoInput(true);
			connection = followProtocolRedirects(connection);
			int responseCode = connection.getResponseCode();
			// Any status but 200 becomes a FileNotFoundException, after redirects have been
			// followed.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new FileNotFoundException(urlString);
			}
			return connection;
		} catch (Exception ex) {
			// Every failure reaches the promise as a RuntimeException with the original exception
			// as its cause; the connection the caller never gets is released here.
			if (connection != null) {
				connection.disconnect();
			}
			throw new RuntimeException("Laden von " + urlString + " fehlgeschlagen", ex);
		}
	}

	/**
	 * HttpURLConnection does not follow a redirect that changes the protocol (http to https or back).
	 * Such a redirect is followed here with the same request method, a few times at most; the
	 * connection that answered last is returned, the others are disconnected.
	 */
	static HttpURLConnection followProtocolRedirects(HttpURLConnection connection) throws IOException {
		for (int hops = 0; hops < 5 && connection.getResponseCode() / 100 == 3 && connection.getHeaderField("Location") != null; hops++) {
			URL next = new URL(connection.getURL(), connection.getHeaderField("Location"));
			String method = connection.getRequestMethod();
			connection.disconnect();
			connection = (HttpURLConnection) next.openConnection(Util.getProxyForURL(next));
			connection.setRequestMethod(method);
		}
		return connection;
	}

	/**
	 * Lade die Url in einem Async-Task Stil.
	 * Erhalte eine HttpURLConnection, die geoeffent ist. Man muss sie schliessen !
	 * @return Promise of HttpURLConnection
	 */
	public static Promise<HttpURLConnection, Throwable, Void> promiseToLoadURL(String urlString) {
		final DeferredLoadURLTask task = new DeferredLoadURLTask(urlString);
		return task.promiseToExecute();
	}


	/**
	 * Reads the whole body and always closes the stream and disconnects, so it consumes a
	 * connection from promiseToLoadURL.
	 */
	public static Promise<String, Throwable, Void> promiseToLoadStringFromResponse(final HttpURLConnection connection) {
		final KommAppDeferredAsyncTask<String> task = new KommAppDeferredAsyncTask<String>() {
			@Override
			protected String doInBackgroundSafe(Void... voids) throws Exception {
				try {
					// The charset is the Content-Type's parameter, e.g. "text/html; charset=iso-8859-1";
					// without one the default charset is used.
					String contentType = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
					String charset = contentType.contains("charset=")
							? contentType.substring(contentType.indexOf("charset=") + 8).split(";")[0].replace("\"", "").trim() : null;
					return IOUtils.toString(connection.getInputStream(),charset);
				} finally {
					// Runs even if reading fails, so the connection is released on error too.
					IOUtils.closeQuietly(connection.getInputStream());
					connection.disconnect();
				}

			}
		};
		return task.promiseToExecute();
	}
}
