/*
 * Lists items through an ItemAdapter, records read items in the "seen" SQLite table, and opens an
 * item in a detail fragment or an external viewer. The adapter is built in onCreate with the seen
 * IDs read once from the database; it holds an inflater only while the view exists and becomes the
 * list adapter in onViewCreated. onParentViewCreated, run on each resume when a holder exists,
 * wires the holder's search field and abort button, which change the adapter's URL. Clicks route
 * by content type, and wasFromPicker carries the external-viewer case over to the next
 * onParentViewCreated so that the search-tab detail view is not hidden.
 */
package de.sytatro.kommuneapp.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.sytatro.kommuneapp.DatabaseOpenHelper;
import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.Util;
import de.sytatro.kommuneapp.adapter.ItemAdapter;
import de.sytatro.kommuneapp.model.Item;
import de.sytatro.kommuneapp.util.ConstantsAndCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemListFragment extends BaseListFragment {

	private boolean wasFromPicker = false;
	private ItemAdapter itemAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
     	// url, thumbnails and dates are inherited fields; the seen set is loaded here once, and
     	// later reads are reported to the adapter through addSeen.
     	itemAdapter = new ItemAdapter(url, getSeen(), thumbnails, dates, getResources(), this);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The adapter needs the inflater to create rows; it is cleared again in onDestroyView.
    	itemAdapter.setInflater(inflater);
    	return super.onCreateView(inflater, container, savedInstanceState);
    }
	
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListAdapter(itemAdapter);
	}
	
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	itemAdapter.setInflater(null);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
     }
    
    @Override
    public void onResume() {
    	super.onResume();
     	if (getHolderFragment() != null) {
     		// Runs on every resume, so the search listeners are set again each time.
     		onParentViewCreated();
     	}
     	itemAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // "Mark as read" adds every listed item to the adapter's seen set and to the seen table.
        if (item.getItemId() == R.id.mark_as_read) {
            DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(getActivity());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ItemAdapter listAdapter = (ItemAdapter) getListAdapter();
            try {
				// All inserts share one transaction; endTransaction in the finally block commits
				// only if setTransactionSuccessful was reached, otherwise it rolls back.
				db.beginTransaction();
				try {
	                for (int i = 0; i < listAdapter.getCount(); i++) {
	                    Item currentItem = (Item) listAdapter.getItem(i);
	                    if (currentItem != null) {
	                        String id = currentItem.getId();
	                        listAdapter.addSeen(id);
	                        // A row is inserted only when this lookup finds none, so the table
	                        // never gets duplicate item IDs.
	                        Cursor cursor = db.rawQuery("select item_id from seen where item_id = ?", new String[]{id});
	                        if (cursor != null) {
	                            if (!cursor.moveToFirst()) {
	                                ContentValues values = new ContentValues();
	                                values.put("item_id", id);
	                                db.insert("seen", null, values);
	                            }
	                            cursor.close();
	                        }
	                    }
	                }
    				db.setTransactionSuccessful();
	            } finally {
    				db.endTransaction();
    			}
            } finally {
                db.close();
            }

            listAdapter.notifyDataSetChanged();
        }
        // Always falls through to the superclass, even after handling mark-as-read.
        return super.onOptionsItemSelected(item);
    }

	public void onParentViewCreated() {
		// Requires arguments holding "url"; the captured baseUrl lets each search and each abort
		// start again from the unfiltered URL.
		final String baseUrl = getArguments().getString("url");
		
		HolderFragment holderFragment = getHolderFragment();
		if (holderFragment != null) {
			// The search bar is shown when either search is enabled or this is the search tab.
			if (!searchEnabled && !searchTab) {
				holderFragment.setSearchLayoutVisibility(View.GONE);
			} else {
				holderFragment.setSearchLayoutVisibility(View.VISIBLE);
				final Button abortButton = holderFragment.getSearchAbortButton();
				final EditText searchField = holderFragment.getSearchEditText();
				if (searchField != null) {
					searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							 // The abort button is visible only while the search field has focus.
							 abortButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
						}
					});
		
					searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean consumed = true;

							// Enter arrives as IME_NULL with a key event; acting only on ACTION_UP
							// keeps the key's down and up from running the search twice.
							if (actionId == EditorInfo.IME_NULL) {
								if (event.getAction() == KeyEvent.ACTION_UP) {
									String suchwort = v.getText().toString().trim();
									if (suchwort.length() > 0) {
										String encodedSuchwort;
										try {
											// Example: "Rat haus" encodes to "Rat+haus", giving
											// baseUrl + "?searchTerm=Rat+haus".
											encodedSuchwort = URLEncoder.encode(suchwort, "UTF-8");
										} catch (UnsupportedEncodingException e) {
											encodedSuchwort = URLEncoder.encode(suchwort);
										}
										// A blank or whitespace-only term resets the list to the
										// base URL.
										url = baseUrl + "?searchTerm=" + encodedSuchwort;
									} else {
										url = baseUrl;
									}
									itemAdapter.setUrl(url);
								}
								hideSoftKeyboard(getActivity());
							} else {
								hideSoftKeyboard(getActivity());
								// Other editor actions only hide the keyboard and are left
								// unconsumed for default handling.
								consumed = false;
							}
							return consumed;
						}
		
					});
				}
		
				if (abortButton != null) {
					abortButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clears the term and restores the base URL; only a detail fragment
							// tagged WEBVIEW_FRAGMENT is removed.
							searchField.setText("");
							url = baseUrl;
							itemAdapter.setUrl(url);
					        DetailsFragment detailFragment = (DetailsFragment) getFragmentManager().findFragmentByTag(ConstantsAndCache.WEBVIEW_FRAGMENT);
					        if (detailFragment != null) {
					        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
					        	transaction.remove(detailFragment);
					        	transaction.commit();
					        }
						}
					});
				}
		        if (searchTab) {
	        		// In the search tab the detail view is hidden, unless the last click opened an
	        		// external viewer; that flag is reset so it applies once.
	        		if (!wasFromPicker) {
	        			((ItemFragmentHolder) holderFragment).setupDynamicFragmentContainerViewForSearch();
	        		} else {
	        			wasFromPicker = false;
	        		}
	        	}
			}
		}
		// Single-choice mode and a context menu on the list are set up on every call.
		getListView().setSelector(R.drawable.item_selector);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		registerForContextMenu(getListView());
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// The calendar context menu exists only on API 14 and above.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		if (v.getId() == android.R.id.list) {
    			Item item = (Item) itemAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
    			// Only items with event info get a menu; an eventId of -1 means no calendar event
    			// exists yet, so "add" is offered, otherwise "edit" plus "update time" when the
    			// item's date differs from the event.
    			if (item.hasEventInfo()) {
    				long eventId = Util.getCalendarEventId(getActivity(), item);
    				// Just show the option to create the calendar event if it does not already exist
    				menu.setHeaderTitle(getResources().getString(R.string.actions));

    				if (eventId == -1) {
    					menu.add(getResources().getString(R.string.add_to_calendar));
    				} else {
    					menu.add(getResources().getString(R.string.edit_calendar_event));
    					if (item.isDateDifferentFromEvent()) {
    						menu.add(getResources().getString(R.string.update_event_time));
    					}
    				}
    			}
    		}
    	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean returnValue;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	// The item comes from the row view's tag rather than from the adapter position.
        	Item actualItem = (Item) (((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView.getTag());
        	// The chosen entry is identified by comparing its title with the string resources; any
        	// other title falls through to updating the event times.
        	if (item.getTitle().toString().equals(getResources().getString(R.string.add_to_calendar))) {
        		// Create the event
        		Util.createCalendarEvent(getActivity(), actualItem);
				itemAdapter.notifyDataSetChanged();
        		returnValue = true;
        	} else if (item.getTitle().toString().equals(getResources().getString(R.string.edit_calendar_event))) {
        		Util.editCalendarEvent(getActivity(), actualItem);
        		returnValue = true;
        	} else {
        		Util.updateEventTimes(getActivity(), actualItem);
        		Util.addEventUpdatedMessage(getActivity().getApplicationContext(), getResources());
				itemAdapter.notifyDataSetChanged();
        		returnValue = true;
        	}
    	} else {
    		// Below API 14 no menu was built, so nothing is handled.
    		returnValue = false;
    	}
		return returnValue;
	}

    @Override
	protected void reloadData() {
    	itemAdapter.reload();
    	itemAdapter.notifyDataSetChanged();
	}

	/**
     * Gets the ID of the items that have been marked as read.
     * 
     * @return A list with the IDs of the read items.
     */
    private Set<String> getSeen() {
        DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(getActivity());
        SQLiteDatabase db;
        // If opening the database throws a NullPointerException, the method returns an empty set
        // and no item counts as seen.
        try {
        	db = dbHelper.getReadableDatabase();
        } catch (NullPointerException e) {
        		return Collections.emptySet();
        }
        try {
            Set<String> read = new HashSet<String>();
            Cursor readCursor = null;
            try {
            	readCursor = db.query("seen", new String[]{"item_id"}, null, null, null, null, null);
            	if (readCursor != null)
            		if (readCursor.moveToFirst()) {
            			do {
            				// Column 0 is item_id, the only column queried.
            				read.add(readCursor.getString(0));
            			} while (readCursor.moveToNext());
            		}
            } finally {
            	if (readCursor != null) readCursor.close();
            }

            return read;
        } finally {
            db.close();
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (getListAdapter() != null) {
            int count = getListAdapter().getCount();
            // Clicks on an empty list are ignored; otherwise the selection is recorded before
            // routing.
            if (count != 0) {
	        	ItemAdapter listAdapter = (ItemAdapter) getListAdapter();
	        	listAdapter.setSelectedPos(position);
	        	
                Item item = (Item) listAdapter.getItem(position);
                if (item != null) {
                	listAdapter.addSeen(item.getId());
                    // An empty type or "text/html" opens in-app; any other, for example
                    // "application/pdf", goes to an external viewer.
                    if (Util.isNotEmpty(item.getContentType()) && !"text/html".equals(item.getContentType())) {
                    	createAndStartActionActivity(item, position);
                    } else {
                    	transitionToDetailFragment(item, position);
                    }
                }
            }

        }
    }

	private void createAndStartActionActivity(Item item, int position) {
		// Mark that it came from pressing on the picker to not change the behaviour of the detailFragment
		wasFromPicker = true;
		// ACTION_VIEW with the item's link and MIME type lets any installed app that handles that
		// type open it.
		Intent detailIntent = new Intent(Intent.ACTION_VIEW);
		detailIntent.setDataAndType(Uri.parse(item.getLink()), item.getContentType());
		detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		List<ResolveInfo> lri = getActivity().getPackageManager().queryIntentActivities(detailIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// When some activity matches, a chooser titled with the type's extension is shown, for
		// example "(pdf)" for application/pdf.
		if (!lri.isEmpty()) {
			// Wenn es vorhanden ist, FileSource öffnen
			detailIntent = Intent.createChooser(detailIntent, getResources().getString(R.string.show_file) + " (" + MimeTypeMap.getSingleton().getExtensionFromMimeType(item.getContentType()) + ")");
			getActivity().startActivity(detailIntent);
		} else {
			// Ansonsten mit Googles Document Viewer Seite aufrufen
			item.setLink(ConstantsAndCache.GOOGLE_DOCS_URL + item.getLink());
			// Clearing the summary makes transitionToDetailFragment pick WebViewFragment, which
			// shows the prefixed link.
			item.setSummary("");
			transitionToDetailFragment(item, position);
		}
	}
	
    private void transitionToDetailFragment(Item item, int position) {
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        // Slide animations are used only in single-pane mode.
        if (!isDualPane) {
        	trans.setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_back_in, R.animator.slide_away);
        }

        Fragment details;
        String detailFragmentTag;
        // An empty summary selects WebViewFragment tagged WEBVIEW_FRAGMENT, otherwise
        // ItemDetailFragment tagged DETAIL_FRAGMENT; both get this fragment's arguments with
        // "singlePane" set true.
        if (Util.isEmpty(item.getSummary())) {
            details = new WebViewFragment();
            details.setArguments(getArguments());
            details.getArguments().putBoolean("singlePane", true);
            ((DetailsFragment) details).setCurrentItem(item);
            detailFragmentTag = ConstantsAndCache.WEBVIEW_FRAGMENT;
        } else {
        	details = new ItemDetailFragment();
            detailFragmentTag = ConstantsAndCache.DETAIL_FRAGMENT;
            details.setArguments(getArguments());
            details.getArguments().putBoolean("singlePane", true);
            ((DetailsFragment) details).setCurrentItem(item);
        }
        
        int transResId;
        // Dual pane replaces the right-hand container and updates the row at once; single pane
        // replaces the list itself and is added to the back stack so that Back returns to the
        // list.
        if (isDualPane) {
            transResId = R.id.dynamic_fragment;
            updateVisualSeenStatus(position, item);
        } else {
            transResId = R.id.fragment_item;
            trans.addToBackStack(null);
        }
        
        trans.replace(transResId, details, detailFragmentTag);
        trans.commit();        	
    }

	private void updateVisualSeenStatus(int position, Item item) {
		int firstVisible = getListView().getFirstVisiblePosition();
        // The child index is the position minus the first visible one, for example position 12
        // with first visible 10 gives child 2.
        View convertView = getListView().getChildAt(position - firstVisible);
        // The row view is null if it is not currently visible, and a loading row until the list
        // is laid out with the item
        if (convertView != null && convertView.getTag() == item) {
        	// Every visible row is unhighlighted before this row is highlighted, and its title
        	// drops the bold face to show it as read.
        	resetSelectedStatus(getListView());
            setItemViewSelectionStatus(convertView.findViewById(R.id.item), true);
           
            TextView headLine = (TextView) convertView.findViewById(R.id.item_title);
            headLine.setTypeface(Typeface.DEFAULT);
           	headLine.setText(item.getTitle());

           	// Format time and date in text if it is present
           	if (item.getEventInfo() != null) {
           		// Event items show "Title (start - end)" with both times formatted for the device
           		// locale.
           		String fromString = DateUtils.formatDateTime(getActivity(), item.getEventInfo().getStartDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
           		String toString = DateUtils.formatDateTime(getActivity(), item.getEventInfo().getEndDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
           		headLine.setText(item.getTitle() + " (" + fromString + " - " + toString + ")");
           	}
        }
	}

	public void setItemViewSelectionStatus(View itemView, boolean selectionStatus) {
		if (itemView != null) {
			// The arrow that marks the selected row is only used in dual pane.
			itemView.setBackgroundResource(selectionStatus ? R.color.item_selected_background : R.color.item_background);
			if (isDualPane()) {
				View selectedArrow = itemView.findViewById(R.id.selectedArrow);
				if (selectedArrow != null) {
					selectedArrow.setVisibility(selectionStatus ? View.VISIBLE : View.INVISIBLE);
				}
			}
		}
	}

	@Override
	protected int getInflateResourceId() {
		return R.layout.fragment_item; 
	}

	/**
	 * Lets other code set the picker flag so the next onParentViewCreated does not hide the search
	 * detail view.
	 */
	public void setWasFromPicker(boolean wasFromPicker) {
		this.wasFromPicker = wasFromPicker;
	}

	public void resetSelectedStatus(ListView listView) {
		if (listView != null && listView.getAdapter() != null) {
			View itemView;
	    	for (int i = 0; i < listView.getAdapter().getCount(); i++) {
	    		// getChildAt returns only visible rows, so indices past them yield null and are
	    		// skipped.
	    		if (listView.getChildAt(i) != null) {
					itemView = listView.getChildAt(i).findViewById(R.id.item);
					setItemViewSelectionStatus(itemView, false);
	    		}
			}    		
		}
	}

	public void reloadList() {
		// Only redraws the rows with the current data, unlike reloadData, which also reloads the
		// adapter first.
		itemAdapter.notifyDataSetChanged();
	}

}
