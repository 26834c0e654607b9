/*
 * Parses one "|"-separated configuration line into a Configline and turns it into a fragment.
 * fromLine fills the fields, and getFragment creates the named class by reflection and hands it
 * the bundle from getExtras. That bundle holds the alias, the resolved label, the icon name and
 * the parsed extras. Label and icon names are looked up as field names of the generated R classes,
 * so they must match existing resource names.
 */
package de.sytatro.kommuneapp.model;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.sytatro.kommuneapp.R;

import java.io.Serializable;

public class Configline implements Serializable {
	private static final long serialVersionUID = 1L;

	public String className;
	public String alias;
	public String labelResource;
	public String iconResource;
	public Bundle intentExtras;

	public static Configline fromLine(String line) {
		// The fields are class, alias, label, icon and an optional fifth field; a line with fewer
		// than four fields makes the index access throw.
		String[] tabcontent = line.split("\\|");
		Configline configline = new Configline();
		configline.className = tabcontent[0];
		configline.alias = tabcontent[1];
		configline.labelResource = tabcontent[2];
		configline.iconResource = tabcontent[3];
		configline.intentExtras = new Bundle();
		if (tabcontent.length >= 5)
			for (String intentExtra : tabcontent[4].split(";")) {
				if (intentExtra.split("=").length != 0
						&& intentExtra.split("=")[0].equals("url"))
					configline.intentExtras.putString("url",
							intentExtra.replace("url=", ""));
				else {
					String[] split = intentExtra.split("=");
					configline.intentExtras.putString(split[0], split[1]);
				}
			}

		return configline;
	}

	public Fragment getFragment(Activity activity)
			throws ClassNotFoundException, Resources.NotFoundException,
			IllegalArgumentException, SecurityException, IllegalAccessException,
			NoSuchFieldException, InstantiationException {
		// className is a simple name resolved inside the fragments package, and the class needs a
		// public no-argument constructor for newInstance.
		Class<?> c = Class
				.forName("de.sytatro.kommuneapp.fragments." + className);

		Fragment fragment = (Fragment) c.newInstance();
		fragment.setArguments(getExtras(activity));

		return fragment;
	}

	public Bundle getExtras(Activity activity) throws Resources.NotFoundException,
			IllegalArgumentException, SecurityException, IllegalAccessException,
			NoSuchFieldException {
		Resources res = activity.getResources();

		CharSequence label = getLabel(res);

		Bundle extras = new Bundle();
		extras.putString("__alias", alias);
		extras.putCharSequence("__label", label);
		extras.putString("__iconId", iconResource);
		// These are added last, so an extra whose key is "__alias", "__label" or "__iconId"
		// overrides the value set above.
		extras.putAll(intentExtras);

		return extras;
	}

	public CharSequence getLabel(Resources res) throws Resources.NotFoundException,
			IllegalArgumentException, SecurityException, IllegalAccessException,
			NoSuchFieldException {
		// The static int value of the field is the resource id; an unknown name throws
		// NoSuchFieldException.
		return res.getText(R.string.class.getDeclaredField(labelResource)
				.getInt(null));
	}

	public Drawable getDrawable(Resources res) throws Resources.NotFoundException, IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException {
		return res.getDrawable(R.drawable.class.getDeclaredField(iconResource).getInt(null));
	}
}
