/*
 * Base for fragments that show an item's details in a WebView, with a progress view and an error
 * layout taken from the fragment's own layout. onActivityCreated sets up the WebView and attaches
 * a DetailsWebViewClient. That client calls back into onFinishedLoading, onException and
 * shouldAddStyle, which swap the progress view for the WebView or fill the error layout.
 * currentItem, set through setCurrentItem, decides which calendar entries onPrepareOptionsMenu
 * shows. markItemAsSeen stores an item id in the seen table at most once.
 */
package de.sytatro.kommuneapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.sytatro.kommuneapp.DatabaseOpenHelper;
import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.Util;
import de.sytatro.kommuneapp.model.Item;

public abstract class DetailsFragment extends BaseFragment {

	/**
	 * Count of pending loads; onFinishedLoading lowers it and clamps it back to 0 once it reaches
	 * 0 or less.
	 */
	private int loadingLevel = 0;

	private View errorLayout = null;

	private View progressView = null;

	private WebView webView = null;
	private WebViewClient webViewClient = null;

	protected Item currentItem;

	
	/**
	 * Read by DetailsWebViewClient before asking whether a link should open in the browser;
	 * answering "Nein" there turns it off.
	 */
	private boolean allowedToOpenExternalLinksInBrowser = true;
	
	
	WebView getWebView(){
		return webView;
	}

	
	WebViewClient getWebViewClient(){
		return webViewClient;
	}

	
	public boolean isAllowedToOpenExternalLinksInBrowser() {
		return allowedToOpenExternalLinksInBrowser;
	}


	public void setAllowedToOpenExternalLinksInBrowser(
			boolean allowedToOpenExternalLinksInBrowser) {
		this.allowedToOpenExternalLinksInBrowser = allowedToOpenExternalLinksInBrowser;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on every creation, so a "Nein" answer lasts only for this fragment instance.
		allowedToOpenExternalLinksInBrowser = true;
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without this flag onPrepareOptionsMenu would never be called for this fragment.
		setHasOptionsMenu(true);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are looked up here rather than in onCreateView, so the subclass's layout must
		// contain all three ids.
		errorLayout = getView().findViewById(R.id.loading_error_layout);
		progressView = getView().findViewById(R.id.progress_layout);

		webView = (WebView) getView().findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);
		}
		webSettings.setSupportZoom(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		// The WebView shows no JavaScript alert by itself; this client shows it as a dialog the
		// user can't cancel. The page stays blocked until OK confirms the result, and returning
		// true marks the alert as handled.
		webView.setWebChromeClient(new WebChromeClient() {

			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				new AlertDialog.Builder(getActivity()).setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();

				return true;
			}
		});
		webViewClient = new DetailsWebViewClient(this);
		
		webView.setWebViewClient(webViewClient);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropped along with the view; onFinishedLoading checks them for null, so late callbacks
		// after this point do nothing.
		progressView = null;
		webView = null;
		webViewClient = null;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem itemOpenInBrowser = menu.findItem(R.id.open_in_browser);
		if (itemOpenInBrowser != null)
			itemOpenInBrowser.setVisible(true);

		MenuItem itemMarkAsRead = menu.findItem(R.id.mark_as_read);
		if (itemMarkAsRead != null)
			itemMarkAsRead.setVisible(false);

		MenuItem itemAddEvent = menu.findItem(R.id.addEvent);
		MenuItem itemEditEvent = menu.findItem(R.id.editEvent);
		MenuItem itemUpdateTimeEvent = menu.findItem(R.id.updateEventTime);
		// Only changed when the menu holds all three calendar entries.
		if ((itemAddEvent != null) && (itemEditEvent != null) && (itemUpdateTimeEvent != null)) {
			if ((currentItem != null) && (currentItem.getEventInfo() != null)) {
				// -1 means no calendar event exists yet for the item, so only "add" is offered.
				// Otherwise "edit" is offered, plus "update time" when the item's date differs
				// from the event.
				if (Util.getCalendarEventId(getActivity(), currentItem) == -1) {
					itemAddEvent.setVisible(true);
					itemEditEvent.setVisible(false);
					itemUpdateTimeEvent.setVisible(false);
				} else {
					itemEditEvent.setVisible(true);
					itemAddEvent.setVisible(false);
					itemUpdateTimeEvent.setVisible(false);
					if (currentItem.isDateDifferentFromEvent())
						itemUpdateTimeEvent.setVisible(true);
				}
			} else {
				itemAddEvent.setVisible(false);
				itemEditEvent.setVisible(false);
				itemUpdateTimeEvent.setVisible(false);
			}
		}
	}

	/**
	 * Opens its own database helper and closes the database in every case. The transaction is
	 * marked successful only when a row is inserted; if the id is already present, endTransaction
	 * closes it with nothing changed. Calling it twice with the same id leaves one row.
	 */
	protected void markItemAsSeen(final String id) {
		DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(getActivity());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			try {

				String selectQuery = "select item_id from seen where item_id = ?";

				Cursor c = db.rawQuery(selectQuery, new String[] { id });
				if (c != null) {
					if (!c.moveToFirst()) {
						ContentValues values = new ContentValues();
						values.put("item_id", id);
						db.insert("seen", null, values);
						db.setTransactionSuccessful();
					}
					c.close();
				}

			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}
	}

	public abstract void showDetails(Item item);
	
	
	
	public void setCurrentItem(Item currentItem) {
		this.currentItem = currentItem;
	}


	public Item getCurrentItem() {
		return currentItem;
	}


	/**
	 * The url is not used; only the "addStyle" argument counts. Only the exact string "false"
	 * disables styling, and a missing or other value keeps it on. Arguments must be set, because
	 * getArguments() is dereferenced.
	 */
	public boolean shouldAddStyle(String url) {
		boolean addStyle = true;
		String addStyleStr = getArguments().getString(
				"addStyle");

		if ("false".equals(addStyleStr))
			addStyle = false;
		return addStyle;
	}

	/**
	 * Called from the client's onPageFinished, from onException and after a link is handed to the
	 * browser. Once the count is at or below 0, the progress view is hidden and the WebView shown.
	 */
	public void onFinishedLoading() {
		loadingLevel--;
		if (loadingLevel <= 0) {
			if (progressView != null)
				progressView.setVisibility(View.GONE);
			if (webView != null)
				webView.setVisibility(View.VISIBLE);
			loadingLevel = 0;
		}
	}

	public void onException(Exception e) {
		onFinishedLoading();
		// The message joins the exception's text and its cause's text. For example, "Timeout" with
		// cause "refused" becomes "Timeout; refused.".
		if (errorLayout != null) {
			TextView errorTextView = (TextView) errorLayout
					.findViewById(R.id.loading_error_text);
			String msg = e.getLocalizedMessage();
			if ((e.getCause() != null)
					&& (e.getCause().getLocalizedMessage() != null))
				msg += "; "+e.getCause().getLocalizedMessage();
			errorTextView.setText(msg + ".");

			errorLayout.setVisibility(View.VISIBLE);
		}
	}
}
