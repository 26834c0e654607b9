/*
 * Navigation handler for a DetailsFragment's WebView. Office and PDF links are loaded through the
 * Google Docs viewer. If the fragment asks for styling, images are loaded directly, mail or
 * "formularserver" links go to another app, and pages are downloaded and given the asset
 * stylesheet. Without styling, external links can be offered to the browser by dialog. Errors and
 * finished pages are reported to the fragment, which controls the progress and error views.
 */
package de.sytatro.kommuneapp.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.Util;
import de.sytatro.kommuneapp.task.DeferredLoadURLTask;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class DetailsWebViewClient extends WebViewClient {
	/**
	 * True only while shouldOverrideLoadingUrlWithGoogleDocs builds and loads the viewer URL, so a
	 * nested call in that window skips the check.
	 */
	private boolean loading = false;

	private DetailsFragment fragment;

	private static final String GOOGLE_DOCS_URL_PREFIX = "https://docs.google.com/gview?embedded=true&url=";

	public DetailsWebViewClient(DetailsFragment fragment) {
		this.fragment = fragment;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// The code is appended in brackets; for example, error -2 gives "description[-2]".
		fragment.onException(new RuntimeException(description + "["
				+ errorCode + "]"));
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Wenn keine Activity vorhanden ist, URL ignorieren
		if (fragment.getActivity() == null)
			return true;
		

		// Returning true stops the WebView from loading the URL itself, because each branch has
		// already loaded or handed off the URL.
		boolean googleDocsLoaded = shouldOverrideLoadingUrlWithGoogleDocs(view, url);
		if (!googleDocsLoaded) {
			if (fragment.shouldAddStyle(url)) {
				return shouldOverrideUrlLoadingInjectingCSS(view, url);
				
			} else {
				return shouldOverrideUrlLoadingWithoutInjectingCSS(view, url);
			}

		}else{
		 return true;
		}
	}

	private boolean shouldOverrideUrlLoadingWithoutInjectingCSS(final WebView webView, final String url) {
		boolean result = false;
        // These URLs return false, so the WebView loads them itself without a dialog.
        if ((url.contains("viewport")) || (url.contains("/inappcontent/"))) {
            result = false;
        }else if (fragment.isAllowedToOpenExternalLinksInBrowser()) {

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						fragment.startActivity(intent);
						fragment.onFinishedLoading();
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						// "Nein" loads the link in place and stops later links in this fragment
						// from asking again.
						fragment.setAllowedToOpenExternalLinksInBrowser(false);
						webView.loadUrl(url);
					}
				}
			};
			AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity()).setTitle("Externer Link").setMessage("Möchten Sie den Link\n<" + url+ ">\nim Webbrowser öffnen?").create();

			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ja", listener);
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Nein", listener);

			alertDialog.show();
        	// The dialog is asynchronous, so the WebView is kept from navigating until the user
        	// answers.
        	result = true;
        }

		return result;
	}

	
	private boolean shouldOverrideUrlLoadingInjectingCSS(final WebView webView, final String url){
		// Always true: each branch loads the URL itself or gives it to another app.
		boolean result = true;

        if(isImage(url)){
			
			webView.loadUrl(url);
			// Images get a wide viewport and overview mode so the whole picture fits; the page
			// branch below turns both off again.
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			
        }else if ((url.contains("@")) || (url.contains("formularserver"))) {
            // Die URL ist keine WebSite, sondern etwas bei im sich
            // eine Applikation startet

			FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
			Fragment listFragment = fragmentManager.findFragmentById(R.id.fragment_item);
			// Looks for the list in the static pane first, then in the dynamic container.
			if (listFragment == null)
			listFragment = fragmentManager.findFragmentById(R.id.dynamic_fragment_aux);
			
			if(listFragment instanceof ItemListFragment){
				ItemListFragment itemFrag = (ItemListFragment) listFragment;
				// Marks that the user left for another app from here; only done when the found
				// fragment is an ItemListFragment.
				itemFrag.setWasFromPicker(true);
			}
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
                // If the activity is already in the task, the activities above it are cleared.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                fragment.getActivity().startActivity(i);
            
        } else {
			// An image shown before leaves its wide viewport behind; pages use the default view.
			webView.getSettings().setUseWideViewPort(false);
			webView.getSettings().setLoadWithOverviewMode(false);
			// Seite laden und das Stylesheet aus den Assets einfügen
			DeferredLoadURLTask.promiseToLoadURL(url)
					.then(new DonePipe<HttpURLConnection, String, Throwable, Void>() {
						@Override
						public Promise<String, Throwable, Void> pipeDone(HttpURLConnection conn) {
							// Inhalt der Antwort lesen
							return DeferredLoadURLTask.promiseToLoadStringFromResponse(conn);
						}
					})
					.<String, Throwable, Void>then(new DoneFilter<String, String>() {
						@Override
						public String filterDone(String html) {
							String css = Util.getPlainTextFromAssets(fragment.getActivity(), "style.css");

							if (html != null) {
								// String.replace changes every exact lowercase "<head>". A head
								// written as "<HEAD>" or with attributes doesn't match, so the
								// page is wrapped in a new document instead. A null body passes
								// through unchanged.
								if (html.contains("<head>")) {
									// neues style in einen fertigen Kopf mit <head>...</head> einbauen
									html = html.replace("<head>",
											"<head><style type=\"text/css\">" + css + "</style>" +
													"<style type=\"text/css\">\n" +
													"html, body {\n" +
													"    margin: 5pt;\n" +
													"}\n" + "</style>");
								} else {
									// komplettes html mit Kopf bauen und html in den Body legen
									html = "<html><head><style type=\"text/css\">" + css + "</style>" +
											"<style type=\"text/css\">\n" +
											"html, body {\n" +
											"    margin: 5pt;\n" +
											"}\n" + "</style>" +
											"</head><body>" + html + "</body></html>";
								}
							}

							return html;
						}
					})
					.then(new DoneCallback<String>() {
						@Override
						public void onDone(String html) {
							// The original url serves as base URL, so relative links and images in
							// the page still resolve.
							webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
						}
					}, new FailCallback<Throwable>() {
						@Override
						public void onFail(Throwable result) {
							// As for an error of the WebView itself: the error layout shows why.
							fragment.onException(new RuntimeException(result.getLocalizedMessage(), result.getCause()));
						}
					})
			;
        }
		
		return result;
	}
	
	private boolean isImage(String url){

		// Only these four lowercase endings at the very end of the URL count; a query string after
		// the name prevents a match.
		return url.endsWith(".png")||url.endsWith(".gif")||url.endsWith(".jpg")||
				url.endsWith(".jpeg");
	}
	
	

	public boolean shouldOverrideLoadingUrlWithGoogleDocs(WebView view,
			String url) {
		boolean result = false;
		if (!loading) {

			String u = url.toLowerCase();
			// Matches anywhere in the lowercased URL, so ".docx" and ".xlsx" count too.
			// "ressource.do" counts unless it carries "_type=image".
			if ((u.indexOf("ressource.do") != -1 && u.indexOf("_type=image") == -1)
					|| (u.indexOf(".pdf") != -1) || (u.indexOf(".xls") != -1)
					|| (u.indexOf(".doc") != -1)) {
				loading = true;
				
				// neuen Link zusammenbauen
				try {
					String googleDocsUrl = GOOGLE_DOCS_URL_PREFIX + URLEncoder.encode(url, "UTF-8");
					view.loadUrl(googleDocsUrl);

					result = true;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				loading = false;
			}
		}
		return result;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Every finished page lowers the fragment's loading count and shows the WebView.
		fragment.onFinishedLoading();
	}

}
