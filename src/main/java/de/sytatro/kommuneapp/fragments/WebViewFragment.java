/*
 * Shows an item's web page in a WebView. showDetails records the item, resolves its URL
 * asynchronously with DeferredResolveURLTask, and loads the result once the promise is done.
 */
package de.sytatro.kommuneapp.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.model.Item;
import de.sytatro.kommuneapp.task.DeferredResolveURLTask;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class WebViewFragment extends DetailsFragment {

	WebViewFragment getFragment() {
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_webview_detail, null, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shows an item stored earlier, because showDetails only records the item while there is
		// no activity.
		if (currentItem != null) {
			showDetails(currentItem);
		}
		// The arguments must exist here; in single-pane mode the holder's search layout is hidden.
		if (getArguments().getBoolean("singlePane")) {
			getHolderFragment().setSearchLayoutVisibility(View.GONE);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void showDetails(final Item item) {
		currentItem = item;

		if ((getActivity() != null) && (item != null)) {
			getActivity().supportInvalidateOptionsMenu();

			final WebView webView = getWebView();
			final WebViewClient webViewClient = getWebViewClient();
			String url = item.getFullUrl();
			if (url != null) {
				DeferredResolveURLTask.promiseToResolveURL(url).then(new DoneCallback<String>() {
					@Override
					public void onDone(String result) {
						// The resolved URL is loaded only when the client doesn't take it over
						// itself. The WebView is the one captured when showDetails ran, not when
						// the promise finishes.
						if (webView != null && !webViewClient.shouldOverrideUrlLoading(webView, result)) {
							webView.loadUrl(result);
						}
					}
				}, new FailCallback<Throwable>() {
					@Override
					public void onFail(Throwable result) {
						// String.valueOf turns a missing message into the text "null".
						Log.e("WebViewFragment", String.valueOf(result.getLocalizedMessage()));
					}
				});
			}
		}
	}

}
