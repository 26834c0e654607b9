package de.sytatro.kommuneapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.Util;
import de.sytatro.kommuneapp.adapter.WrapperAdapter;
import de.sytatro.kommuneapp.model.Cell;
import de.sytatro.kommuneapp.model.Group;
import de.sytatro.kommuneapp.model.Item;
import de.sytatro.kommuneapp.model.Wrapper;
import de.sytatro.kommuneapp.task.DeferredLoadURLTask;
import de.sytatro.kommuneapp.util.ConstantsAndCache;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * The CellListFragment controls the menu fragment and all fragments used within the cities drawer.
 * Function of this class includes:
 * <ul>
 * <li>Defines all fragments used within the drawer</li>
 * <li>For that is contains several fragment transitions.</li>
 * <li>Loads data of the cities menu and sets it into a list view.</li>
 * <li>Controls that the menu is adapted to the current screen size (eg. list and detail view or only a list view.)</li>
 * </ul>
 *
 */
public class CellListFragment extends BaseListFragment {

	// defines if transition is for forwards or backwards
	private boolean isBackStack = true;
	// the view on particalur time
	private View lastView;
	private View firstView;
	// set when the list view wasn't created yet
	private boolean viewWasNotCreated = false;
	// the selected position within the menu list
	private int backStackPosition = -1;
	private int firstPosition = -1;
	// the tapped position within the menu list
	private int selectedPosition = -1;
	// the current url which has been called
	private String currentUrl = null;
	// the current selected cell
	private Cell lastCell;
	// the last list view being selected.
	private ListView lastListView;
	// this fragment's one listener on the back stack, removed when the fragment is destroyed
	private FragmentManager.OnBackStackChangedListener backStackListener;

	public CellListFragment() {
	}

	/**
	 * Sets last list view
	 */
	public void setLastListView(ListView lastListView) {
		this.lastListView = lastListView;
	}

	/**
	 * Returns last clicked list view.
	 *
	 * @return
	 */
	public ListView getLastListView() {
		return lastListView;
	}

	public void setFirstPosition(int firstPosition){
		this.firstPosition = firstPosition;
	}
	/**
	 * Returns last clicked backStackPosition.
	 *
	 * @return
	 */
	public int getBackStackPosition() {
		return backStackPosition;
	}

	/**
	 * Sets backStackPosition
	 *
	 * @param backStackPosition
	 */
	public void setBackStackPosition(int backStackPosition) {
		this.backStackPosition = backStackPosition;
	}

	/**
	 * @param selectedPosition
	 *            to be set
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	/**
	 * Returns true if back stack transition will be used.
	 *
	 * @return
	 */
	public boolean isBackStack() {
		return isBackStack;
	}

	/**
	 * Returns the selected position.
	 *
	 * @return
	 */
	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Sets the last clicked itemView
	 *
	 * @param lastView
	 */
	public void setLastView(View lastView) {
		this.lastView = lastView;
	}

	/**
	 * Returns the last clicked itemView
	 *
	 * @return
	 */
	public View getLastView() {
		return lastView;
	}

	public void setFirstView(View firstView){
		this.firstView = firstView;
	}

	public View getFirstView(){
		return firstView;
	}

	/**
	 * Returns the current url of the fragment
	 *
	 * @return
	 */
	public String getCurrentUrl() {
		return currentUrl;
	}

	/**
	 * Prepares data for handling backstack gracefully.
	 */
	private void prepareDataForBackstack() {
		// When a fragment is shown again from the back stack in dual pane, the selection of the
		// main pane is restored and any web view left in the main container is removed.
		if ((isBackStack && isDualPane)) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment f = getFragmentManager().findFragmentById(R.id.dynamic_fragment_main);
			if (f instanceof CellListFragment) {
				// A value of -1 means no position was recorded when the fragment was pushed, so
				// firstPosition is used instead.
				int position =
						((CellListFragment) f).getBackStackPosition() != -1 ? ((CellListFragment) f).getBackStackPosition()
								: firstPosition;
				updateItemClickInformation(((CellListFragment) f).getLastView(), position, true);
			}
			f = getFragmentManager().findFragmentByTag(ConstantsAndCache.WEBVIEW_FRAGMENT);
			if (f != null) {
				ft.remove(f);
			}
			ft.commit();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		prepareDataForBackstack();

		/*
		 * If Cells can be load from server load it, if not open WebView.
		 */
		if (currentUrl == null && !isBackStack) {
			loadDataImmediately(url, true, true, selectedPosition, false);
		}

		// defines base url
		onParentViewCreated();

		// indicate that transitions are backstake ones
		setBackStack(true);

		// handles backward transitions in a smart manner; a return from the back stack replaces
		// the listener added before
		getFragmentManager().removeOnBackStackChangedListener(backStackListener);
		getFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				// The listener can fire after this fragment has been detached, when no fragment
				// manager is available.
				if (getFragmentManager() != null) {
					Fragment cellFragmentMain =
							getFragmentManager().findFragmentById(R.id.dynamic_fragment_main);
					if (cellFragmentMain != null && cellFragmentMain instanceof CellListFragment) {
						WrapperAdapter adapter =
								(WrapperAdapter) ((ListFragment) cellFragmentMain)
										.getListAdapter();
						if (adapter != null) {
							// After any back stack change, the highlight in the main pane list is
							// cleared.
							adapter.setSelectedPos(-1);
						}
					}

					// This applies a selection that could not be set earlier because the list view
					// had not been created (see updateItemClickInformation).
					if (viewWasNotCreated) {
						viewWasNotCreated = false;
						Fragment cellFragmentAux =
								getFragmentManager()
										.findFragmentById(R.id.dynamic_fragment_aux);
						if (cellFragmentAux != null && cellFragmentAux instanceof CellListFragment) {
							WrapperAdapter adapter =
									(WrapperAdapter) ((ListFragment) cellFragmentAux)
											.getListAdapter();
							if (adapter != null) {
								adapter.setSelectedPos(selectedPosition);
							}
						}

					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getFragmentManager().removeOnBackStackChangedListener(backStackListener);
	}

	/**
	 * Defines the correct base url for calling the last and current url
	 */
	public void onParentViewCreated() {
		if (getArguments() != null) {
			final String baseUrl = getArguments().getString("url");

			HolderFragment parentFragment = getHolderFragment();
			// A list restored after the directory tab was left finds another tab's holder here.
			if (parentFragment instanceof CellFragmentHolder) {
				// The search field is offered only in single pane.
				searchEnabled = searchEnabled && !isDualPane;
				if (searchEnabled) {
					parentFragment.setSearchLayoutVisibility(View.VISIBLE);
					final EditText searchField = parentFragment.getSearchEditText();
					final Button abortButton = parentFragment.getSearchAbortButton();
					if (searchField != null) {
						searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								abortButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
							}
						});
						searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

							@Override
							public boolean onEditorAction(TextView v, int actionId,
									KeyEvent event) {
								boolean handled = true;
								// IME_NULL is reported for the Enter key. Reacting only to
								// ACTION_UP starts one load per key press instead of two.
								if (actionId == EditorInfo.IME_NULL) {
									if (event.getAction() == KeyEvent.ACTION_UP) {
										String suchwort = v.getText().toString().trim();
										if (suchwort.length() > 0) {
											try {
												// URLEncoder encodes spaces as "+". For example,
												// "Amt Nord" gives "suche/Amt+Nord/".
												url =
														baseUrl + "suche/"
																+ URLEncoder.encode(suchwort,
																"UTF-8") + "/";
											} catch (UnsupportedEncodingException e) {
												url = baseUrl + "suche/" + suchwort + "/";
											}
										} else {
											// call baseUrl of menu
											url = baseUrl;
										}
										deferredLoadURL(url, false, true, -1, false);
									}
									hideSoftKeyboard(getActivity());
								} else {
									handled = false;
									hideSoftKeyboard(getActivity());
								}
								return handled;
							}
						});
					}
					/*
					 * Define button behaviour
					 */
					if (abortButton != null) {
						abortButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								searchField.setText("");
								url = baseUrl;
								deferredLoadURL(url, false, true, -1, false);
							}
						});
					}
				} else {
					parentFragment.setSearchLayoutVisibility(View.GONE);
				}

				if (isDualPane) {
					CellFragmentHolder cellHolderFragment = (CellFragmentHolder) parentFragment;
					cellHolderFragment.setupDynamicFragmentContainerViewForSearch();
				}
			}

			// defines base url for menu
			url = baseUrl;
		}

		getListView().setSelector(R.drawable.item_selector);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.sytatro.kommuneapp.fragments.BaseListFragment#reloadData()
	 */
	@Override
	protected void reloadData() {
		loadDataImmediately(url, true, true, selectedPosition, true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.sytatro.kommuneapp.fragments.BaseListFragment#getInflateResourceId()
	 */
	@Override
	protected int getInflateResourceId() {
		return R.layout.fragment_item;
	}

	/**
	 * Load the given Servers url immediately.
	 *
	 * @param whereTo
	 *            to be loaded
	 * @param firstTime
	 *            true indicates the initial call of the method
	 * @param transition
	 *            true if backstack will be used.
	 * @param itemPosition
	 *            selected one
	 * @param isRetry
	 *
	 */
	public void loadDataImmediately(String whereTo, boolean firstTime, boolean transition,
			int itemPosition, boolean isRetry) {
		// Only the initial load records the URL and the starting position of this fragment.
		if (firstTime) {
			currentUrl = whereTo;
			firstPosition = itemPosition;
		}

		// A position set beforehand through setSelectedPosition takes priority over the argument.
		// It is reset after use so that a later load does not reuse it.
		if (selectedPosition != -1) {
			itemPosition = selectedPosition;
		}

		if (getListAdapter() != null && itemPosition != -1) {
			((WrapperAdapter) getListAdapter()).setSelectedPos(itemPosition);
		}

		deferredLoadURL(whereTo, firstTime, transition, itemPosition, isRetry);

		selectedPosition = -1;
	}

	/**
	 * Creates promise to load data asynchronously into the list view in all aspects of the app.
	 *
	 * @param url
	 *            to be called
	 * @param firstTime
	 *            true indicates the initial call of the method
	 * @param transition
	 *            true if backstack will be used.
	 * @param itemPosition
	 *            selected one
     * @param isRetry
     *
     */
	private void deferredLoadURL(final String url, final boolean firstTime,
			final boolean transition, final int itemPosition, boolean isRetry) {

		if (firstTime) {
			setProgressViewVisibility(View.VISIBLE);
		}

		// An empty URL starts no request, and neither the done callback nor the fail callback
		// runs.
		if (Util.isNotEmpty(url)) {

			DeferredLoadURLTask.promiseToLoadURL(url)
					.then(new DonePipe<HttpURLConnection, Pair<String, URL>, Exception, Void>() {
						@Override
						public Promise<Pair<String, URL>, Exception, Void> pipeDone(final HttpURLConnection connection) {
							// After redirects the connection reports the URL it finally fetched,
							// so relative subviews are resolved against that address rather than
							// the one requested.
							final URL finalUrl = connection.getURL();
							return DeferredLoadURLTask.promiseToLoadStringFromResponse(connection)
									.then(new DoneFilter<String, Pair<String, URL>>() {
										@Override
										public Pair<String, URL> filterDone(String content) {
											return new Pair<String, URL>(content, finalUrl);
										}
									});
						}
					}).then(new DoneCallback<Pair<String, URL>>() {
						public void onDone(Pair<String, URL> contentAndURL) {
							// skip when the fragment is no longer visible, also after a tab change
							// that is committed but not yet carried out
							if (isAdded()) {
								getFragmentManager().executePendingTransactions();
							}
							if (isVisible()) {
								final String finalUrl = contentAndURL.second.toString();
								Wrapper wrapper = Wrapper.createWrapperFromJsonString(contentAndURL.first,
										contentAndURL.second.toString());
								WrapperAdapter listAdapter = new WrapperAdapter(inflater,
										wrapper, getActivity().getResources(), CellListFragment.this);

								setProgressViewVisibility(View.GONE);

								// ListFragment is already visible
								if (!firstTime) {
									if (isLebenslage(finalUrl)) {
										transitionToWebViewFragment(finalUrl, transition);
									} else if (!listAdapter.isEmpty()) {
										transitionToCellListFragment(finalUrl, listAdapter, transition, listAdapter.getSelectedPos());
									}
								} else {
									setListAdapter(listAdapter);

									if (isDualPane() && !isSearchEnabled() && !isSearchTab()
											&& !listAdapter.isEmpty()) {
										String subView;
										int pos = 0;
										// Item 0 may be a non-Cell row, such as a Group header. In
										// that case item 1 is treated as the first cell.
										if (listAdapter.getItem(0) instanceof Cell) {
											subView = ((Cell) listAdapter.getItem(0)).getSubview();
										} else {
											// the first item is not a cell, use the second one
											subView = ((Cell) listAdapter.getItem(1)).getSubview();
											pos		= 1;
										}

										// This runs only when no item was chosen and the fragment
										// is a root one. In dual pane it opens the first cell
										// automatically, so the detail side is not left empty.
										if(itemPosition == -1 && isBackStack()){
											setFirstPosition(pos);

											if (Util.isEmpty(subView)) {
												subView = ((Cell) listAdapter.getItem(pos)).getAction();
												// no subview, open the action in a web view
												transitionToWebViewFragment(subView, true);
											} else if(subView.endsWith("/sitemap.json")){
												String baseUrl = ((Cell)listAdapter.getItem(pos)).getGroup()
														.getWrapper().getBaseUrl();
												// This drops the trailing "sitemap.json" (12
												// characters) from the wrapper base URL. For
												// example, "a/b/sitemap.json" becomes "a/b/", and
												// subView is then appended to that directory.
												baseUrl = baseUrl.substring(0,
														baseUrl.length() - "sitemap.json".length());
												loadDataImmediately(baseUrl + subView, false, false,
														pos, false);
											} else {
												String whereTo = finalUrl + subView;

												// An absolute subview is used as it is, instead of
												// being appended to the current URL.
												if (subView != null && !subView.isEmpty() && subView.startsWith("http")) {
													whereTo = subView;
												}

												loadDataImmediately(whereTo, false, false, pos, false);
											}

											listAdapter.setSelectedPos(pos);
										} else {
											listAdapter.setSelectedPos(itemPosition);
										}
									}
								}
								if (!isLebenslage(finalUrl)) {
									showListview(listAdapter.isEmpty());
								}
							}
						}
					}, new FailCallback<Exception>() {
						// This is reached when either the connection stage or the reading stage
						// fails.
						public void onFail(Exception e) {
							showErrorHandler();
						}
					});
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView,
	 * android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cell cell;

		// update item click information
		lastView = v;
		if (lastView != null) {
			cell = updateItemClickInformation(lastView, position, false);
			if (cell != null) {
				// stores subView
				String subview = lastCell.getSubview();

				// fires non-fragment activities
				if (!performNonFragmentActivities(cell)) {
					// Subviews containing "inappcontent" are not lists. They are handled in the
					// web view branch below.
					if (Util.isNotEmpty(subview) && !subview.contains("inappcontent")) {
						// signals that another ListFragment should be invoked
						if (Util.isEmpty(currentUrl)) {
							currentUrl = url;
						}

						// handles the special themenbereiche/lebenslagen cases
						StringBuilder buffer = new StringBuilder();
						buffer.append(calculateActualUrlFallCases(subview)).append(subview);
						// A path ending in "/sitemap.json" is resolved against the directory of
						// the wrapper's own base URL instead of currentUrl. For example, base
						// "a/b/sitemap.json" with subview "c/sitemap.json" gives
						// "a/b/c/sitemap.json".
						if (buffer.toString().endsWith("/sitemap.json")) {
							buffer = new StringBuilder();
							String baseUrl = cell.getGroup().getWrapper().getBaseUrl();
							buffer.append(baseUrl.substring(0,
									baseUrl.length() - "sitemap.json".length()));
							buffer.append(subview);
						}

						loadDataImmediately(buffer.toString(), false, true, position, false);
					} else if (Util.isNotEmpty(cell.getAction())
							|| (!Util.isEmpty(lastCell.getSubview()) && lastCell.getSubview().contains("inappcontent"))) {
						// signals that a WebViewFragment should be catch up.
						String action = cell.getAction();
						// Only absolute http or https actions are opened directly in the web view.
						if(!Util.isEmpty(action) && (action.startsWith("http://") || action.startsWith("https://"))){
							transitionToWebViewFragment(action, true);
						} else {
							if (!Util.isEmpty(lastCell.getSubview()) && lastCell.getSubview().contains("inappcontent")) {
								DisplayMetrics metrics = new DisplayMetrics();
								getWindowManager().getDefaultDisplay().getMetrics(metrics);
								StringBuilder buffer = new StringBuilder();
								buffer.append(subview);
								// The width is passed in density-independent pixels. For example,
								// 1080 px at density 3.0 gives 360.
								buffer.append("?viewportWidth=").append((int) (metrics.widthPixels / metrics.density));
								transitionToWebViewFragment(buffer.toString(), true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles selection of the current item.
	 *
	 * @param cellView
	 *            to be clicked
	 * @param position
	 *            of the selected item
	 * @param reloadAdapter
	 *
	 * @return a cell element of the current item
	 */
	public Cell updateItemClickInformation(View cellView, int position, boolean reloadAdapter) {
		Cell cell = null;

		if (cellView != null) {
			Object tag = cellView.getTag();
			if (tag instanceof Cell) {
				selectedPosition = position;
				cell = (Cell) tag;

				// getListView() throws IllegalStateException while the content view does not exist
				// yet. The catch records this so the back stack listener can apply the selection
				// later.
				try {
					// check if listView is already instantiated
					ListView listView = getListView();
					lastListView = listView;
					// requires a listview object for aux fragment selection.
					((WrapperAdapter) listView.getAdapter()).setSelectedPos(position);
					if (isDualPane) {
						listView.setSelection(position);
					}

					// handles images
					if (!Util.isEmpty(cell.getImage()) && (cell.getImage().startsWith("http")
																									|| cell.getImage().startsWith("https"))
																									&& !reloadAdapter) {
						// In Dual pane state the first image won't be displayed immediately.
						resetSelectedStatus(listView);
						cellView.setBackgroundResource(R.color.item_selected_background);
					} else {
						((WrapperAdapter) listView.getAdapter()).notifyDataSetChanged();
					}

					// updates last view
					int visiblePosition = listView.getFirstVisiblePosition();
					// Child indexes are relative to the first visible row. Position 12 with row 10
					// first visible gives child 2. For a row scrolled out of view the result is
					// null, and lastView is kept.
					View newView = listView.getChildAt(position - visiblePosition);
					if (newView != null) {
						lastView = cellView;
					}

					// tracks executed information
					lastCell = cell;
				} catch (IllegalStateException e) {
					// tracks that the list view wasn't created yet.
					viewWasNotCreated = true;

					// In Dual pane state the first image won't be displayed immediately.
					if (lastListView != null) {
						resetSelectedStatus(lastListView);
						if (isDualPane) {
							lastListView.setSelection(position);
						}
					}

					// tracks executed information
					lastCell = cell;
				}
			}
		}
		return cell;
	}

	/**
	 * Handles two special function calls that defines the current url. Although such calls aren't
	 * directly related to reach the next list view.
	 *
	 * @param subview
	 *            which represents the url of the next item
	 * @return the url the subview is appended to; currentUrl itself stays as it is
	 */
	private String calculateActualUrlFallCases(String subview) {
		// This keeps the two sibling sections from being nested. With currentUrl
		// "x/themenbereiche/" and subview "lebenslagen/", the result is "x/", so the next URL
		// is "x/lebenslagen/" rather than "x/themenbereiche/lebenslagen/". The reverse case is
		// handled the same way.
		String actualUrl = currentUrl;
		boolean subViewIsThemenbereich = subview.endsWith("themenbereiche/");
		boolean subViewIsLebenslagen = subview.endsWith("lebenslagen/");
		// deals with faulty subview descriptions...
		if (subViewIsThemenbereich || subViewIsLebenslagen) {
			if (currentUrl.endsWith("themenbereiche/")) {
				// special URL handling for case themenbereiche.
				if (subViewIsLebenslagen) {
					actualUrl = currentUrl.substring(0,
							currentUrl.length() - "themenbereiche/".length());
				}
			} else if (currentUrl.endsWith("lebenslagen/")) {
				// special URL handling for case lebenslagen.
				if (subViewIsThemenbereich) {
					actualUrl = currentUrl.substring(0,
							currentUrl.length() - "lebenslagen/".length());
				}
			}
		}
		return actualUrl;
	}

	/**
     * Verifies if a the given url represents a Lebenslage.
     *
     * @param url
	 *            to be verified
     * @return a flag value indicating if it represents a Lebenslage
	 */
	public boolean isLebenslage(String url) {
        // A URL counts as a Lebenslage when it ends in "html/" or contains "/anliegenblock/" or
        // "inappcontent". Such URLs are shown in a web view, not a list.
        return (url != null && (url.endsWith("html/") || url.contains("/anliegenblock/") ||
                url.contains("inappcontent")));
	}

	/**
	 * Transitions to a CellListFragment
	 *
	 * @param nextLinkUrl
	 *            of the clicked item
	 */
	private void transitionToCellListFragment(String nextLinkUrl, WrapperAdapter nextLinkAdapter,
                                              boolean transition, int selectedPosition) {
		CellListFragment cellFragment = new CellListFragment();
		cellFragment.setArguments(getArguments());
		cellFragment.setBackStack(false);
		cellFragment.setCurrentUrl(nextLinkUrl);
		cellFragment.setListAdapter(nextLinkAdapter);
        cellFragment.setSelectedPosition(selectedPosition);
		cellFragment.setLastView(lastView);
		cellFragment.setFirstPosition(firstPosition);
		// This records which row of this list led to the new fragment, for use when navigating
		// back.
		cellFragment.setBackStackPosition(((WrapperAdapter) getListAdapter()).getSelectedPos());

		transitionToFragment(cellFragment, ConstantsAndCache.CELL_LIST_FRAGMENT_MAIN, transition);
	}

	/**
	 * Transitions to a WebViewFragment
	 *
	 * @param nextLinkUrl
	 *            of the clicked item
	 */
	private void transitionToWebViewFragment(String nextLinkUrl, boolean transition) {
		WebViewFragment webViewFragment = new WebViewFragment();
		Item item = new Item();
		item.setBaseurl(nextLinkUrl);
		item.setLink(nextLinkUrl);
		webViewFragment.setCurrentItem(item);
		webViewFragment.setArguments(getArguments());

		transitionToFragment(webViewFragment, ConstantsAndCache.WEBVIEW_FRAGMENT, transition);
	}

	/**
	 * Invokes the fragment transition between CellListFragments and WebViewFragments. Uses the
	 * given transition parameter to indicate if the transition will be backwards.
	 *
	 * @param fragment
	 *            the fragment to be invoked
	 * @param fragmentTag
	 *            the fragements tag
	 * @param transition
	 *            indicates if the transition will be backwards.
	 */
	private void transitionToFragment(Fragment fragment, String fragmentTag, boolean transition) {
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		if (fragmentManager != null) {
			boolean isLeftFragmentTappedInDualPane =
					this == fragmentManager.findFragmentById(R.id.dynamic_fragment_main);
			boolean isRightFragmentVisibleInDualPane =
					fragmentManager.findFragmentById(R.id.dynamic_fragment_aux) != null;

			// check if backstack can be invoked
			boolean backStack =
					transition
							&& (!isDualPane || (isLeftFragmentTappedInDualPane && isRightFragmentVisibleInDualPane));

			FragmentTransaction ft = fragmentManager.beginTransaction();
			if (backStack) {
				// set transition animations
				ft.setCustomAnimations(R.animator.slide_in, R.animator.slide_out,
						R.animator.slide_back_in, R.animator.slide_away);
			}

			// call fragment
			ft.replace(R.id.dynamic_fragment_main, fragment, fragmentTag);

			// call only CellListFragments in dualPane aux
			if (isDualPane) {
				// When the left list is tapped in dual pane, the main container gets the new
				// content and a copy of the current list moves into the aux pane.
				if (isLeftFragmentTappedInDualPane) {
					CellListFragment auxFragment = new CellListFragment();
					auxFragment.setArguments(getArguments());
					auxFragment.setCurrentUrl(currentUrl);
					auxFragment.setBackStack(false);
					auxFragment.setFirstPosition(firstPosition);
					auxFragment.setLastListView(lastListView);
					auxFragment.setListAdapter(getListAdapter());

					ft.replace(R.id.dynamic_fragment_aux, auxFragment, ConstantsAndCache.CELL_LIST_FRAGMENT_AUX);
					if (backStack) {
						ft.addToBackStack(null);
					}
				}
			} else {
				// In single pane every transition is added to the back stack, whatever the
				// transition flag says.
				ft.addToBackStack(null);
			}

			// commit transitions
			ft.commit();
		}
	}

	/**
	 * Handles opening of email, telephone, postal address or webpage. Cell's label detects the
	 * activity to open.
	 *
	 * @return true if the new activity has been opened
	 */
	private boolean performNonFragmentActivities(Cell cell) {
		boolean isNonFragmentAction = false;
		// Labels are matched exactly and case-sensitively. Cells with any other label return false
		// and are handled by the caller.
		if ("Telefon".equals(cell.getLabel()) || "Fax".equals(cell.getLabel())) {
			Intent callIntent =
					new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cell.getText()));
			startActivity(callIntent);
			isNonFragmentAction = true;
		} else if ("E-Mail".equals(cell.getLabel())) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { cell.getText() });
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, "");
			startActivity(Intent.createChooser(intent,
					getResources().getString(R.string.send_email)));
			isNonFragmentAction = true;
		} else if ("www".equals(cell.getLabel())) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cell.getText()));
			startActivity(intent);
			isNonFragmentAction = true;
		} else if ("Postadresse".equals(cell.getLabel())) {
			// convert address into url
			String cellText;
			try {
				// The address becomes a query parameter, with spaces encoded as "+".
				cellText = URLEncoder.encode(cell.getText(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				cellText = URLEncoder.encode(cell.getText());
			}

			// invoke activity
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
					"http://maps.google.de/maps?q=" + cellText));
			startActivity(intent);
			isNonFragmentAction = true;
		}
		return isNonFragmentAction;
	}

	/**
	 * Sets the current url.
	 *
	 * @param currentUrl
	 *            to be set
	 */
	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	/**
	 * Sets the back stack flag;
	 *
	 * @param isBackStack
	 *            the transition type of the boolean.
	 */
	public void setBackStack(boolean isBackStack) {
		this.isBackStack = isBackStack;
	}

	/**
	 * Resets the selected status of the cells in the given list view.
	 *
	 */
	public void resetSelectedStatus(ListView listView) {
		if (listView != null && listView.getAdapter() != null) {
			// getChildAt covers only the rows that are currently laid out. Indexes beyond them
			// return null and are skipped, so rows scrolled out of view are not reset here.
			for (int i = 0; i < listView.getAdapter().getCount(); i++) {
				View cellView = listView.getChildAt(i);
				if (cellView != null) {
					Object tag = cellView.getTag();
					// Group header rows keep their own background.
					if (!(tag instanceof Group)) {
						// update background color
						cellView.setBackgroundResource(R.color.item_background);
						if (isDualPane()) {
							View arrowView = cellView.findViewById(R.id.selectedArrow);
							if (arrowView != null) {
								arrowView.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		}
	}
}
