/*
 * Lets the user either launch the app with package MAENGELMELDER_APP_PACKAGE or, when that package
 * is absent, use a camera shortcut and a link to its store page. onViewCreated binds the six views
 * and tries to show the icon of the device's camera app. onActivityCreated, which the fragment
 * lifecycle runs after it, checks the package and picks which layouts are visible and which click
 * listeners are set, so the view fields are only usable from onViewCreated on.
 */
package de.sytatro.kommuneapp.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.sytatro.kommuneapp.R;

import java.util.List;

public class MMFragment extends Fragment {

	private static final String MAENGELMELDER_APP_PACKAGE = "de.sytatro.mmapp";

	/**
	 * These stay null until onViewCreated binds them to the inflated layout.
	 */
	private LinearLayout cameraLayout = null;
	private LinearLayout startMMLayout = null;
	private LinearLayout installMMLayout = null;
	private ImageView takePhoto = null;
	private ImageView goToMarket = null;
	private ImageView startMMApp = null;

	public MMFragment() { }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the inflated view gets no layout parameters from container, and the
		// fragment machinery attaches it itself.
		return inflater.inflate(R.layout.fragment_maengelmelder, null, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		takePhoto = (ImageView) view.findViewById(R.id.take_photo);
		goToMarket = (ImageView) view.findViewById(R.id.install_mm);
		startMMApp = (ImageView) view.findViewById(R.id.start_mm_app);
		cameraLayout = (LinearLayout) view.findViewById(R.id.take_photo_layout);
		startMMLayout = (LinearLayout) view.findViewById(R.id.start_mm_layout);
		installMMLayout = (LinearLayout) view.findViewById(R.id.install_mm_layout);

		// The camera intent only supplies the icon here; the takePhoto listener starts the same
		// action.
		PackageManager pm = getActivity().getPackageManager();
		Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
		try {
			List<ResolveInfo> list = pm.queryIntentActivities(cameraIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
			// If several camera apps match, the first entry supplies the icon; if none match, the
			// layout's own drawable stays.
			if (list.size() != 0) {
				takePhoto.setImageDrawable(list.get(0).activityInfo.loadIcon(pm));
			}
		}
		catch (Exception ignored ) {
			/* ignoring exceptions for NullPointers to no camera in the device.
			There is no reason to throw an exception here because it is only for visual feedback.
			App is able to run without camera.
			 */
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        /*
		 * Check if the Maengelmelder app is installed
		 */
		if (isMMAppInstalled(getActivity())) {
			// When the app is installed, only the launch button shows, so the camera and store
			// buttons never get listeners.
			startMMLayout.setVisibility(View.VISIBLE);
			cameraLayout.setVisibility(View.GONE);
			installMMLayout.setVisibility(View.GONE);
			startMMApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PackageManager manager = getActivity().getPackageManager();
					Intent launchIntent = manager.getLaunchIntentForPackage(MAENGELMELDER_APP_PACKAGE);
					// getLaunchIntentForPackage returns null when the package has no launchable
					// activity; the tap then does nothing.
					if (launchIntent != null) {
						startActivity(launchIntent);
					}
				}
			});
		} else {
			// When the app is not installed, the camera and install buttons show and the launch
			// button stays hidden with no listener.
			startMMLayout.setVisibility(View.GONE);
			cameraLayout.setVisibility(View.VISIBLE);
			installMMLayout.setVisibility(View.VISIBLE);
			takePhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No camera app: the app runs without a camera, so the tap does nothing.
					}
				}
			});
			goToMarket.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The market: scheme opens the package's details page in whichever store app
					// handles it.
					Intent intent = new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse("market://details?id="
									+ MAENGELMELDER_APP_PACKAGE));
					try {
						startActivity(intent);
					} catch (final ActivityNotFoundException e) {
						// No activity handles the market: URI, so a message with a single cancel
						// button is shown instead.
						new AlertDialog.Builder(getActivity())
								.setMessage(R.string.app_store_fail)
								.setNeutralButton(android.R.string.cancel,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}

										}).create().show();
					}
				}
			});
		}
	}

	/**
	 * Check if the Maengelmelder app is installed
	 *
	 * @param context context used to query the package manager
	 * @return true if the app package is found
	 */
	private boolean isMMAppInstalled(Context context) {
		// The only signal used is whether getPackageInfo throws NameNotFoundException for a
		// package that isn't installed; the returned info is discarded.
		PackageManager pm = context.getPackageManager();
		boolean app_installed;
		try {
			pm.getPackageInfo(MAENGELMELDER_APP_PACKAGE,
					PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
}
