/*
 * Shows an imprint page in a WebView: the "url" argument if one is given, otherwise the bundled
 * asset. Back presses first step back through the WebView's history. A load error is shown in a
 * dialog, and a failed dynamic URL falls back to the asset. Links open in another app unless the
 * "inApp" argument is the string "true". The app's version name is shown below the page in
 * readable form.
 */
package de.sytatro.kommuneapp.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.Util;

public class ImprintFragment extends Fragment {

	WebView imprintView = null;
	TextView imprintVersionText = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_imprint, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		imprintView = (WebView) view.findViewById(R.id.fragment_imprint_text);

		// Must be set before onActivityCreated loads the page, so errors and link clicks reach the
		// handler.
		imprintView.setWebViewClient(new WebViewErrorhandler());
		imprintView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN)
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// The key event is consumed only when there is history to go back to;
						// otherwise back goes on to the activity.
						if ((imprintView != null) && (imprintView.canGoBack())) {
							imprintView.goBack();
							return true;
						}
					}
				return false;
			}
		});
		WebSettings webSettings = imprintView.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		imprintVersionText = (TextView) view
				.findViewById(R.id.fragment_imprint_version);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		imprintView = null;
		imprintVersionText = null;
	}

	protected class WebViewErrorhandler extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
			alert.setTitle("Fehler");
			alert.setMessage(description);
			alert.show();
			// Only a failed dynamic URL falls back to the asset page; a failing asset shows just
			// the dialog.
			if (failingUrl.equals(getDynamicUrl()))
				imprintView.loadUrl(getStaticUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			boolean result = false;

			// Returning false lets the WebView open the link itself. When not in app, the link is
			// given to another app and true keeps the WebView on its page.
			if(!isInApp()){
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setData(request.getUrl());
	            startActivity(i);
	            result = true;
	        }
			return result;
		}

	}

	protected String getStaticUrl() {
		return "file:///android_asset/imprint.html";
	}

	protected String getDynamicUrl() {
		return (String) getArguments().get("url");
	}
	
	protected Boolean isInApp() {
		Object inAppValue = getArguments().get("inApp");
		// Only the String "true" counts; a Boolean argument or any other value means not in app.
		return "true".equals(inAppValue);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String url = getStaticUrl();
		// A non-null "url" argument takes precedence over the bundled asset.
		if (getDynamicUrl() != null)
			url = getDynamicUrl();
		imprintView.loadUrl(url);
		try {
			PackageInfo info = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			imprintVersionText.setText(toReadableVersion(info.versionName));
		} catch (PackageManager.NameNotFoundException e1) {
			imprintVersionText.setText(0);
		}
	}
	
    /**
     * Splits off the last dot-separated part as the build: "1.2.3" becomes "1.2 build 3". A
     * version without a dot, or an empty one, is returned unchanged.
     */
    private static String toReadableVersion(final String version) {
        String rdbleVersion = version;
        if (!Util.isEmpty(version)) {
            int buildIndex = version.lastIndexOf('.');
            if (buildIndex >= 0) {
                rdbleVersion = version.substring(0, buildIndex) + " build " + version.substring(buildIndex + 1);
            }
        }
        return rdbleVersion;
    }

}
