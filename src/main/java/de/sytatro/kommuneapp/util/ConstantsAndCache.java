/*
 * Holds shared string keys, a viewer prefix to which a document URL is appended, and one mutable
 * static flag.
 */
package de.sytatro.kommuneapp.util;

public final class ConstantsAndCache {
	public static final String GOOGLE_DOCS_URL = "http://docs.google.com/viewer?url=";
	public static final String SELECTED_ITEM_POSITION = "selectedItemPosition";
	public static final String WEBVIEW_FRAGMENT = "WEBVIEW_FRAGMENT";
	public static final String CELL_LIST_FRAGMENT_AUX = "CELL_LIST_FRAGMENT_AUX";
	public static final String CELL_LIST_FRAGMENT_MAIN = "CELL_LIST_FRAGMENT_MAIN";
	public static final String LIST_FRAGMENT = "LIST_FRAGMENT";
	public static final String DETAIL_FRAGMENT = "DETAIL_FRAGMENT";
	public static final String SELECTED_TAB_POSITION = "selectedTabPosition";
	public static final String SELECTED_URL = "selectedUrl";
	/**
	 * Not final, so any code can change it; it starts as true and is shared across the whole
	 * process.
	 */
	public static boolean applicationStart=true;

}
