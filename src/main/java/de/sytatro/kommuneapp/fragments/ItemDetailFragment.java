/*
 * Shows one Item in a WebView, either as HTML built here from the item's title, image, summary and
 * date, or by loading its full URL once that URL has been resolved asynchronously. showDetails is
 * the entry point: it stores the item in currentItem so onActivityCreated can show it again once
 * the activity exists, and it renders nothing while the fragment lacks an activity or arguments.
 * The arguments bundle steers the result: "inAppContentTakesPrecedence" and "dates" are read as
 * strings, "singlePane" as a boolean. The WebView and its client come from the superclass, and
 * each shown item is marked as seen.
 */
package de.sytatro.kommuneapp.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.Util;
import de.sytatro.kommuneapp.model.Item;
import de.sytatro.kommuneapp.task.DeferredResolveURLTask;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class ItemDetailFragment extends DetailsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_item_detail, null, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// An item handed over with setCurrentItem before the view existed is rendered here, now
		// that an activity is attached.
		if (currentItem != null) showDetails(currentItem);
		// In single-pane mode the detail fills the screen, so the holder's search bar is hidden.
		if (getArguments() != null && getArguments().getBoolean("singlePane")) {
	        HolderFragment holderFragment = getHolderFragment();
	        if (holderFragment != null) {
	        	holderFragment.setSearchLayoutVisibility(View.GONE);
	        }
		}
	}

	@Override
	public void showDetails(final Item item) {
		currentItem = item;
		if (getActivity() != null && getArguments() != null) {
			getActivity().supportInvalidateOptionsMenu();
			final WebView webView = getWebView();
			final WebViewClient webViewClient = getWebViewClient();
			String summary = item.getSummary();
			String fullUrl = item.getFullUrl();
			boolean forceOnPageFinished = false;
	
			// Because && binds tighter than ||, local HTML is used when the flag is off and a
			// summary exists, or whenever fullUrl is null. Example: flag "true", summary "x",
			// fullUrl null gives local HTML; flag "true" with a fullUrl resolves the URL.
			if (!inAppContentTakesPrecedence() && !(Util.isEmpty(summary)) || fullUrl == null) {
				// Render the item's content as locally built HTML
				String htmlData = createFeedItemHTML(item);
				webView.loadDataWithBaseURL(item.getBaseurl(), htmlData, "text/html", "UTF-8", null);
				// If it is manually loaded with htmlData the onPageFinished method of the WebViewClient
				// is not invoked and therefore should be forced
				forceOnPageFinished = true;
			} else {
				// Resolve the redirect URL and if that is complete load the resolved URL
				DeferredResolveURLTask.promiseToResolveURL(fullUrl).then(new DoneCallback<String>() {
					@Override
					public void onDone(String resolvedURL) {
						// The resolved URL goes to the client's shouldOverrideUrlLoading first, so
						// the WebView loads it itself only when the client declines it.
						if (webView != null && !webViewClient.shouldOverrideUrlLoading(webView, resolvedURL)) {
							webView.loadUrl(resolvedURL);
						}
					}
				}, new FailCallback<Throwable>() {
					@Override
					public void onFail(Throwable result) {
						// String.valueOf logs "null" instead of throwing when the error has no
						// message.
						Log.e("WebViewFragment", String.valueOf(result.getLocalizedMessage()));
					}
				});
			}
			
			webView.requestLayout();
			if (forceOnPageFinished) {
				webViewClient.onPageFinished(webView, "");
			}
	
			// Runs in both branches, so the item counts as seen even before an async load has
			// finished.
			markItemAsSeen(item.getId());
		}
	}

	private boolean inAppContentTakesPrecedence() {
		Bundle args = getArguments();
		// The flag is stored as a String, so it is parsed: only "true" in any letter case gives
		// true, and a missing key gives false.
		return (args != null && args.containsKey("inAppContentTakesPrecedence")) ? Boolean.parseBoolean(args.getString("inAppContentTakesPrecedence")) : false;
	}

	private boolean showDates() {
		Bundle args = getArguments();
		// Dates are shown unless the "dates" argument is present and does not parse as true.
		return (args != null && args.containsKey("dates")) ? Boolean.parseBoolean(args.getString("dates")) : true;
	}

	private String createFeedItemHTML(Item item) {
		String imageTag;
		if (item.getImage() == null) {
			imageTag = null;
		} else {
			// The image URL is HTML-escaped because it sits inside a quoted src attribute.
			imageTag = "<img class='teaser' src='" + TextUtils.htmlEncode(String.valueOf(item.getImage())) + "' style='max-width: 100%' />";
		}
		
		// The title is escaped, while the summary below is inserted as-is so that its own markup
		// renders.
		String content = "<div id='title'><h1>" + TextUtils.htmlEncode(String.valueOf(item.getTitle())) + "</h1></div>";
		// ImageTag
		if (imageTag != null) {
			content += "<div id='image'>" + imageTag + "</div>";
		}
	
		// Content
		content += "<div id='summary'>" + (item.getSummary() != null ? item.getSummary() : "") + "</div>";
	
		// Modification date
		String modificationDateString = getItemModificationDateString(item);
		// The date block is added only when dates are enabled and a formatted date exists.
		if (showDates() && modificationDateString != null) {
			content += "<div id='date'>" + modificationDateString + "</div>";
		}
	
		return wrapWithLayout(content);
	}

	private String wrapWithLayout(String content) {
		// Wraps the content in a page with a fixed 1.0 viewport scale, a script and a stylesheet
		// from the app's assets, and body handlers that call reloadImages() on load and on
		// orientation change.
		return "<html><head>" + 
			"<meta name='viewport' content='initial-scale=1.0; maximum-scale=1.0;'>" +
			"<script type='text/javascript' src='file:///android_asset/resize.js'></script>" +
			"<link href='file:///android_asset/style.css' rel='stylesheet' type='text/css'/>" +
			"</head><body onload='reloadImages();' onorientationchange='reloadImages();'>" + 
			content
			+ "</body></html>";
	}

	private String getItemModificationDateString(Item item) {
		String modificationDateString = null;
		if (item.getDate() != null) {
			// Format date & time
			String itemDate = DateUtils.formatDateTime(getActivity(), item.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
			// The label and the date are joined with no separator, so any spacing has to come from
			// the string resource.
			if (!Util.isEmpty(itemDate)) {
				// Prefix with the "last changed" label
				modificationDateString = getResources().getString(R.string.last_changed) + itemDate;
			}
		}
		// Null when the item has no date or when formatting yields an empty string; the caller
		// then leaves out the date block.
		return modificationDateString;
	}
}
