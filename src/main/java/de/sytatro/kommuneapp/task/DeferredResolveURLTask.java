/*
 * Resolves a URL, in the background, to the address that finally answers and returns it through a
 * promise. A HEAD request follows redirects, including those that switch between http and https.
 * The final URL is returned only if the answer is 200.
 */
package de.sytatro.kommuneapp.task;

import de.sytatro.kommuneapp.Util;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.jdeferred.Promise;

public class DeferredResolveURLTask extends KommAppDeferredAsyncTask<String> {
	private String urlString;

	private DeferredResolveURLTask(String urlString) {
		// Only null is rejected; an empty string passes here and fails later in new URL, which
		// ends up wrapped in the RuntimeException.
		if (urlString == null) {
			throw new IllegalArgumentException("Parameter urlString must not be empty.");
		}
		this.urlString = urlString;
    }

	@Override
	protected String doInBackgroundSafe(Void... voids) throws Exception {

		try {
			//Urls mit viewportWidth= werden ohne Aufloesung zurueckgegeben
			if (urlString.contains("viewportWidth=")) {
				return urlString;
			}
			final URL url = new URL(urlString);

			final Proxy urlProxy = Util.getProxyForURL(url);
			HttpURLConnection con = (HttpURLConnection) url.openConnection(urlProxy);
			con.setRequestMethod("HEAD");

			con.setInstanceFollowRedirects(true);

			con.setRequestProperty("Accept-Encoding", "");
			try {
				con = DeferredLoadURLTask.followProtocolRedirects(con);
				int responseCode = con.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new FileNotFoundException(urlString);
				}
				// getURL reflects the redirects already followed, so this stores the final
				// address.
				urlString = con.getURL().toString();
			} finally {
				// This runs even when the status check throws, so the connection is always
				// released.
				con.disconnect();

			}
			return urlString;
		} catch (Exception ex) {
			// Any failure, including a status other than 200, reaches the promise as a
			// RuntimeException whose cause is the original exception.
			throw new RuntimeException("Laden von " + urlString + " fehlgeschlagen", ex);
		}
	}

	public static Promise<String, Throwable, Void> promiseToResolveURL(String urlString) {
		final DeferredResolveURLTask task = new DeferredResolveURLTask(urlString);
		return task.promiseToExecute();
	}

}
