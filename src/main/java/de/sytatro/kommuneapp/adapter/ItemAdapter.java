/*
 * Backs a paged list of items fetched as JSON from a URL, loading pages of ten only when the list
 * asks for a position that is not loaded yet. getCount, getItem, getItemId and getItemViewType
 * call promiseToLoadItemsWithPage for missing positions; it keeps one promise per page, built by
 * promiseToLoadJsonFromURL, which adds offset and limit to the URL, downloads, parses through
 * createItemsFromJson and records the server's total. Finished pages are stored in items by
 * absolute position and notifyDataSetChanged redraws, so getView shows item rows for loaded
 * positions and loading rows for the rest. setUrl swaps both maps, and callbacks compare the map
 * they captured with the current one to drop results for a replaced list. setInflater must be
 * called before the list asks for views.
 */
package de.sytatro.kommuneapp.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.Util;
import de.sytatro.kommuneapp.fragments.HolderFragment;
import de.sytatro.kommuneapp.fragments.ItemListFragment;
import de.sytatro.kommuneapp.model.Address;
import de.sytatro.kommuneapp.model.EventInfo;
import de.sytatro.kommuneapp.model.Item;
import de.sytatro.kommuneapp.task.DeferredLoadURLTask;
import de.sytatro.kommuneapp.task.KommAppDeferredAsyncTask;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemAdapter extends BaseAdapter {

	
	
	/**
	 * Values returned by getItemViewType; the list requires them to be below getViewTypeCount,
	 * here 0 and 1 with a count of 2.
	 */
	static final int ITEM_ELEMENT_VIEW_TYPE = 0;
	static final int LOADING_ELEMENT_VIEW_TYPE = 1;
	
	static
	final int VIEW_TYPE_COUNT = 2;

	private String url;
	/**
	 * Ids whose titles render in the normal typeface instead of bold; addSeen adds to this same
	 * set object.
	 */
	private Set<String> seen;
	private final boolean showImages;
	private final boolean showDates;
	private final Resources resources;
	private final ItemListFragment fragment;
	/**
	 * Loaded items keyed by absolute list position. setUrl replaces it with a new map, so
	 * callbacks holding the old map can tell their results are stale.
	 */
	private Map<Integer, Item> items;
	/**
	 * One promise per page number, kept after it resolves or fails, so a failed page is not
	 * requested again until reload or setUrl clears the map.
	 */
	private Map<Integer, Promise<List<Item>, Throwable, Void>> pageLoadPromises;
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedPos = -1;

	/**
	 * Total item count reported by the server; 0 until a response arrives, and while it is 0
	 * getCount returns 0 and requests page 0.
	 */
	private int totalCount;
	private boolean containsEvents;

	/**
	 * Set until the first page result handled while the fragment is visible has opened or hidden
	 * the details view.
	 */
	private boolean isFirstLoad = true;
	
	/**
	 * Positions map to pages by integer division, e.g. position 23 is page 2, fetched with offset
	 * 20 and limit 10.
	 */
	static
	final int NUMBER_OF_ITEMS_IN_PAGE = 10;
	
	/**
	 * Null until setInflater; getView inflates with it whenever it gets no view to reuse.
	 */
	private LayoutInflater inflater = null;
	
	public ItemAdapter(String url, Set<String> seen, boolean showImages, boolean showDates, Resources resources, ItemListFragment fragment) {
		this.seen = seen;
		this.showImages = showImages;
		this.showDates = showDates;
		this.resources = resources;
		this.fragment = fragment;
		this.url = url;
		this.totalCount = 0;
		this.containsEvents = false;
		this.items = new HashMap<Integer, Item>();
		this.pageLoadPromises = new HashMap<Integer, Promise<List<Item>, Throwable, Void>>();
	}
	
	/**
	 * New maps instead of clearing the old ones, so in-flight callbacks holding the old maps skip
	 * their writes. The notify makes the list call getCount, which starts page 0 because
	 * totalCount is 0 again.
	 */
	public void setUrl(String url) {
		this.url = url;
		this.totalCount = 0;
		this.items = new HashMap<Integer, Item>();
		this.pageLoadPromises = new HashMap<Integer, Promise<List<Item>, Throwable, Void>>();
		this.notifyDataSetChanged();
	}
	
	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	public boolean containsEvents() {
		return this.containsEvents;
	}
	
	public int getTotalCount() {
		return this.totalCount;
	}
	
	/**
	 * Drops the loaded pages and their promises, a failed one included, and fetches page 0 again.
	 */
	public void reload() {
		this.setUrl(this.url);
		// Whichever of this call and a getCount call comes first starts the request; the other
		// gets the cached page-0 promise.
		this.promiseToLoadItemsWithPage(0);
	}
	
	@Override
    public int getCount() {
        // Returns 0 until a response sets totalCount, so the list shows nothing while page 0
        // loads; repeated calls reuse the cached page-0 promise.
        int count = 0;
        if (this.totalCount > 0) {
            count = this.totalCount;
        } else {
            this.promiseToLoadItemsWithPage(0);
        }
        return count;
    }
	
	public void putItem(final int position, final Item item) {
		this.items.put(position, item);
	}

    @Override
    public Object getItem(int position) {
    	// Returns null for a position that is not loaded and starts its page, e.g. position 37
    	// requests page 3.
    	Object item = null;
    	if (this.items.containsKey(position)) {
        	item = this.items.get(position);
        } else {
        	this.promiseToLoadItemsWithPage(position / NUMBER_OF_ITEMS_IN_PAGE);
        }
		return item;
    }
    
    @Override
    public long getItemId(int position) {
    	// The id is the position itself, and 0 for an unloaded position, so ids are only distinct
    	// among loaded rows.
    	long itemId = 0;
    	if (this.items.containsKey(position)) {
        	itemId = position;
        } else {
        	this.promiseToLoadItemsWithPage(position / NUMBER_OF_ITEMS_IN_PAGE);
        }
		return itemId;
    }
    
    /**
     * Returns a new promise chained onto the cached page promise, so every caller gets its own
     * callbacks while the download runs at most once per page and map. Example: page 2 asks for
     * offset 20, limit 10.
     */
    private Promise<List<Item>, Throwable, Void> promiseToLoadItemsWithPage(final int pageNumber) {
    	final int offset = pageNumber * NUMBER_OF_ITEMS_IN_PAGE;
    	final int limit = NUMBER_OF_ITEMS_IN_PAGE;
    	Promise<List<Item>, Throwable, Void> loadPromise;
    	if (this.pageLoadPromises.containsKey(pageNumber)) {
    		loadPromise = this.pageLoadPromises.get(pageNumber);
    	} else {
    		loadPromise = this.promiseToLoadJsonFromURL(this.url, offset, limit);
    		this.pageLoadPromises.put(pageNumber, loadPromise);
    	}
    	
    	final int totalCount = this.totalCount;
    	// Captured so onDone can tell whether setUrl replaced the list while the page was loading.
    	final Map<Integer, Item> pageItems = this.items;
    	// Passes the list through a KommAppDeferredAsyncTask that only returns it, so the
    	// callbacks below run when that task's promise resolves.
    	return loadPromise.then(new DonePipe<List<Item>, List<Item>, Throwable, Void>() {

			@Override
			public Promise<List<Item>, Throwable, Void> pipeDone(List<Item> items) {
				KommAppDeferredAsyncTask<List<Item>> asyncTask = new KommAppDeferredAsyncTask<List<Item>>() {
					protected List<Item> doInBackgroundSafe(Void... params) throws Exception {
						return items;
					};
				};
				return asyncTask.promiseToExecute();
			}
    	})
    	.then(new DoneCallback<List<Item>>() {

			@Override
			public void onDone(List<Item> items) {
				// Results are dropped while the fragment is hidden, and once setUrl has replaced the
				// list. The promise stays cached, so a later request for the page replays the same list.
				if (ItemAdapter.this.fragment.isVisible() && pageItems == ItemAdapter.this.items) {
					// A "notificationItemId" argument names an item to select once its page
					// arrives.
					String notificationItemId = null;
					if (ItemAdapter.this.fragment.getArguments() != null) {
						notificationItemId = ItemAdapter.this.fragment.getArguments().getString("notificationItemId");
					}
					
					int selectedPosition = 0;
					if (items != null && !items.isEmpty()) {
						for (int index = 0; index < items.size(); index++) {
							// Page items go to absolute positions, e.g. index 3 of page 1 is
							// position 13.
							int position = index + offset;
							Item item = items.get(index);
							ItemAdapter.this.putItem(position, item);
							
							if (notificationItemId != null && notificationItemId != "" && item.getId().compareTo(notificationItemId) == 0) {
								selectedPosition = position;
								// Removing the argument stops later pages or reloads from
								// selecting the item again.
								ItemAdapter.this.fragment.getArguments().remove("notificationItemId");
								break;
							}
						}
						// Only a non-empty page triggers a redraw.
						ItemAdapter.this.notifyDataSetChanged();
					}
					
					// show or hide the text showing "there are no elements"
					ItemAdapter.this.fragment.showListview(ItemAdapter.this.getTotalCount() == 0);
					
					// On the first load, dual pane outside the search tab opens the details for
					// the notified item, or position 0, or the position saved across rotation by
					// the holder; the search tab hides the details container; single pane opens
					// details only when a notification id was passed.
					if (ItemAdapter.this.isFirstLoad) {
						// open details view
						if (ItemAdapter.this.fragment.isDualPane() && !ItemAdapter.this.fragment.isSearchTab()) {
							try {
								HolderFragment holder = ItemAdapter.this.fragment.getHolderFragment();
								if (holder != null) {
									int currentIndex = holder.getRotationSelectedPos();
									if (currentIndex != -1) {
										selectedPosition = currentIndex;
									}
								}
								if (ItemAdapter.this.fragment.getListView() != null) {
									ItemAdapter.this.fragment.getListView().setSelection(selectedPosition);
								}
								ItemAdapter.this.fragment.onListItemClick(ItemAdapter.this.fragment.getListView(), ItemAdapter.this.fragment.getListView(), selectedPosition, 0);
							} catch (IllegalStateException e) {
								Log.e(e.getMessage(), e.getMessage(), e);
							}
						} else if (ItemAdapter.this.fragment.isSearchTab()) { 
							if (ItemAdapter.this.fragment.getActivity() != null) {
								View dynamicView = ItemAdapter.this.fragment.getActivity().findViewById(R.id.dynamic_fragment);
								if (dynamicView != null) {
									dynamicView.setVisibility(View.GONE);
								}
							}
						} else {
							if (notificationItemId != null) {
								ItemAdapter.this.fragment.onListItemClick(ItemAdapter.this.fragment.getListView(), ItemAdapter.this.fragment.getListView(), selectedPosition, 0);
							}
						}
						ItemAdapter.this.isFirstLoad = false;
					}
				}
			}
    		
		}, new FailCallback<Throwable>() {

			@Override
			public void onFail(Throwable error) {
				// Receives rejections from the download and from the parse chain; a JSON error
				// does not arrive here because filterDone turns it into an empty list.
				ItemAdapter.this.fragment.showErrorHandler();
			}
			
		});
	}
	
    @Override
    public int getViewTypeCount() {
    	return VIEW_TYPE_COUNT;
    }
    	
    
    @Override
    public int getItemViewType(int position) {
    	// Asking for the view type of an unloaded position also starts its page, so drawing a
    	// loading row is what triggers fetching it.
    	int viewType = ITEM_ELEMENT_VIEW_TYPE;
    	if (!this.items.containsKey(position)) {
    		viewType = LOADING_ELEMENT_VIEW_TYPE;
    		this.promiseToLoadItemsWithPage(position / NUMBER_OF_ITEMS_IN_PAGE);
        }
		
    	return viewType;
    }
    
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
    	// The type is decided first because the list only hands back a convertView inflated for
    	// the same type.
    	int viewType = this.getItemViewType(position);
    	
    	final View row;
    	
    	if(convertView == null) {
			row = this.inflater.inflate(viewType == ITEM_ELEMENT_VIEW_TYPE ? R.layout.item_list_element : R.layout.loading_list_element, null, false);
    	} else {
    		row = convertView;
    	}
    	
    	if (viewType == ITEM_ELEMENT_VIEW_TYPE) {
    		View item = row.findViewById(R.id.item);    	
			final ImageView imageView = (ImageView) row.findViewById(R.id.item_image);
			TextView titleText = (TextView) row.findViewById(R.id.item_title);
			final TextView dateText = (TextView) row.findViewById(R.id.item_date);
			
			
			// Not null here, because the type check above found the position in items.
			final Item data = (Item) this.getItem(position);
			if (data == null) {
				throw new RuntimeException("Item must not be null for regular item view");
			}
			// The tag lets the image callback check that this row still shows the same item.
			row.setTag(data);
			
			// A recycled row may still hold another item's image or animation.
			imageView.setImageDrawable(null);
			imageView.clearAnimation();
			int imageSize = 120;
			if (this.showImages) {
				imageView.setVisibility(View.VISIBLE);
				if (data.getImage() != null && data.getImage().length() > 0) {
					Drawable thumbDrawable = this.resources.getDrawable(R.drawable.thumbnail_placeholder);
					imageView.setImageDrawable(thumbDrawable);

					Util.promiseToLoadBitmapFromUrl(data.getImage(), imageSize, -1, Util.Operation.Crop)
					.then(new DoneCallback<Bitmap>() {
						
						@Override
						public void onDone(Bitmap bitmap) {
							// A row recycled for another item meanwhile keeps that item's image.
							if (row.getTag() == data) {
								imageView.setImageBitmap(bitmap);
							}
							
						}
					});

				} else {
					Drawable drawable = this.resources.getDrawable(R.drawable.icon);
					imageView.setImageDrawable(drawable);
				}
			} else {
				imageView.setVisibility(View.GONE);
			}

			String id = data.getId();
			// Items whose id is in seen render in the normal typeface, unseen ones bold.
			titleText.setTypeface(this.seen.contains(id) ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
			titleText.setText(data.getTitle());
			
			// The highlight is only shown in dual pane, where the details sit beside the list.
			this.fragment.setItemViewSelectionStatus(item, this.fragment.isDualPane() && position == this.getSelectedPos()); 
					
			if (this.showDates && data.getDate() != null) {
				// Relative time at minute resolution, switching to an absolute date for items
				// older than a week.
				CharSequence timeFormatted = DateUtils.getRelativeDateTimeString(this.fragment.getActivity(), data.getDate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
				String publishedLabel = this.resources.getString(R.string.published);
				dateText.setText(publishedLabel + ": " + timeFormatted);
			} else {
				dateText.setText("");
			}
			
			
			// Both icons are hidden first, and for an item without event info, because the row may
			// be recycled. A calendar id of -1 means no calendar entry exists, and then neither icon
			// shows.
			if (this.fragment != null && data.hasEventInfo()) {
				ImageView eventImage = (ImageView) row.findViewById(R.id.event_image);
				ImageView eventUpdatedImage = (ImageView) row.findViewById(R.id.event_updated_image);
				
				if (eventImage != null && eventUpdatedImage != null) {
					eventImage.setVisibility(View.GONE);
					eventUpdatedImage.setVisibility(View.GONE);
					
					long calendarEventId = Util.getCalendarEventId(this.fragment.getActivity(), data);
					
					if (calendarEventId != -1) {
						if (data.isDateDifferentFromEvent()) {
							eventUpdatedImage.setVisibility(View.VISIBLE);
						} else {
							eventImage.setVisibility(View.VISIBLE);
						}
					} 
				}
				
				// For events the published date is replaced by the event's date range, even when
				// showDates is off.
				dateText.setText(this.resources.getString(R.string.event) + ": " + data.getEventInfo().getDateRangeFormatted(this.fragment.getActivity()));
				
			} else {
				row.findViewById(R.id.event_image).setVisibility(View.GONE);
				row.findViewById(R.id.event_updated_image).setVisibility(View.GONE);
			}
    	}

    	return row;
    }

	/**
	 * Adds that an item with the passed id was seen by the user.
	 */
	public void addSeen(final String id) {
		// Changes the typeface at the next getView for that row; it does not redraw by itself.
		this.seen.add(id);
	}
	
	/**
	 * Returns the position of the selected item.
	 */
	public int getSelectedPos() {
		return this.selectedPos;
	}

	/**
	 * Set the selected position
	 */
	public void setSelectedPos(int pos) {
		this.selectedPos = pos;
	}
	
	/*************************** Operation *********************************/
    /**
     * Load list of items from the server
     */
    public Promise<List<Item>, Throwable, Void> promiseToLoadJsonFromURL(String url, final int offset, final int pageSize) {
    		
		// The progress view is shown only while no total is known, that is, on the first page of a
		// URL.
		if (this.getTotalCount() == 0 && this.fragment != null) {
			this.fragment.setProgressViewVisibility(View.VISIBLE);
		}
	    
		// Captured so a response arriving after setUrl does not overwrite the new list's totals.
		final Map<Integer, Item> requestItems = this.items;
		try {
			URI uri = new URI(url);
			
			// Appends paging to any existing query, e.g. "cat=3" becomes
			// "cat=3&offset=20&limit=10" and no query becomes "offset=20&limit=10".
			String query = uri.getQuery();
			if (query != null) {
				query += "&";
			} else {
				query = "";
			}
			query = query + "offset=" + offset + "&limit=" + pageSize;
			
			// getQuery returns the decoded query and this URI constructor quotes characters that
			// are illegal in a URI.
			URI newuri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment());
			
			// Connects, then reads the body as a string, then parses it into items.
			Promise<List<Item>, Throwable, Void> promise = DeferredLoadURLTask.promiseToLoadURL(newuri.toString())
			
			.then(new DonePipe<HttpURLConnection, String, Throwable, Void>() {

				@Override
				public Promise<String, Throwable, Void> pipeDone(HttpURLConnection response) {
					return DeferredLoadURLTask.promiseToLoadStringFromResponse(response);
				}
				
			})
			
			.then(new DoneFilter<String, List<Item>>() {

				@Override
				public List<Item> filterDone(String result) {
					if(result == null) {
						// no content; return empty list
			        	return Collections.emptyList();
				    } 
				    
				    try {
						JSONObject json = new JSONObject(result);
						
						// Every page response overwrites these values, unless setUrl has replaced
						// the list since the request. A missing key gives 0 and false.
						if (requestItems == ItemAdapter.this.items) {
							ItemAdapter.this.totalCount = json.optInt("totalItems");
							ItemAdapter.this.containsEvents = json.optBoolean("containsEvents");
						}
						
						// Uses the adapter's current containsEvents flag, which is this response's
						// value unless the list was replaced meanwhile.
						return ItemAdapter.createItemsFromJson(json, ItemAdapter.this.containsEvents);
					} catch (JSONException e) {
						Log.w("ItemAdapter", "JSON error: " + e.getLocalizedMessage());
						return Collections.emptyList();
					}
				}
				
			});
			
			// Hides the progress view whether the chain resolves or rejects, and logs the
			// rejection.
			promise.always(new AlwaysCallback<List<Item>, Throwable>() {

				@Override
				public void onAlways(Promise.State state, List<Item> resolved,
						Throwable rejected) {
					
					if (rejected != null) {
						Log.e(rejected.getMessage(), rejected.getMessage(), rejected);
					}
					ItemAdapter.this.fragment.setProgressViewVisibility(View.GONE);
				}
				
			});
			
			return promise;
			
		} catch (final Exception ex) {
			// A bad URL or other setup error becomes a rejected promise by rethrowing it inside a
			// task, so callers see the same failure path as a failed download.
			KommAppDeferredAsyncTask<List<Item>> asyncTask = new KommAppDeferredAsyncTask<List<Item>>() {
				protected List<Item> doInBackgroundSafe(Void... params) throws Exception {
					throw ex;
				};
			};
			
			return asyncTask.promiseToExecute();
		}
    }
    
	/**
	 * Parses the "items" array of one response page into Item objects. "baseUrl", "id", "date",
	 * "title" and "link" are required: a missing one throws, the exception is logged, and the
	 * items parsed before it are returned. The other fields fall back to null, or to an empty
	 * string for "summary".
	 */
	public static List<Item> createItemsFromJson(JSONObject json,
			boolean containsEvents) {
		List<Item> items = new ArrayList<Item>();
		
		try {
			String baseurl = json.getString("baseUrl");
			
			if (json.has("items")) {
				JSONArray jsonItems = json.getJSONArray("items");
				for (int i = 0; i < jsonItems.length(); i++) {
					JSONObject jsonItem = jsonItems.getJSONObject(i);
					Item item = new Item();
					
					item.setId(jsonItem.getString("id"));
					item.setDate(Util.jsonToDate(jsonItem.getString("date")));
					item.setImage(jsonItem.optString("image", null));
					item.setTitle(jsonItem.getString("title"));
					item.setSummary(jsonItem.optString("summary"));
					item.setLink(jsonItem.getString("link"));
					item.setContentType(jsonItem.optString("contentType", null));
					item.setBaseurl(baseurl);
					
					// index of the item within the loaded page
					item.setPosition(i);
					
					JSONObject location = jsonItem.optJSONObject("location");
					if (location != null) {
						Address address = new Address();
						address.setOrt(location.optString("city", null));
						address.setPlz(location.optString("zip", null));
						address.setStrasse(location.optString("street", null));
						address.setLat(location.optString("lat", null));
						address.setLon(location.optString("lon", null));
						
						item.setAddress(address);
					}
					
					JSONObject event = jsonItem.optJSONObject("event");
						// Event info is read only when the response flags containsEvents.
						if (containsEvents && event != null) {
							EventInfo eventInfo = new EventInfo();
							
							boolean allDay = event.optBoolean("allDay", false);
							
							Date startDate = Util.jsonToDate(event.optString("dtstart", null));
							Date endDate = Util.jsonToDate(event.optString("dtend", null));
							
							if(allDay) {
								// strip the local time of day from the dates, keeping UTC midnight of
								// the local day, as the calendar and getDateRangeFormatted read
								// all-day dates in UTC
								long start = startDate.getTime() + TimeZone.getDefault().getOffset(startDate.getTime());
								long end = endDate.getTime() + TimeZone.getDefault().getOffset(endDate.getTime());
								// Example in a zone two hours ahead: local midnight plus thirty
								// minutes on day D is 22:30 UTC on the previous day; adding the
								// offset gives 00:30 UTC on day D, and the modulo step cuts it to
								// 00:00 UTC on day D.
								startDate = new Date(start - (start % DateUtils.DAY_IN_MILLIS));
								endDate = new Date(end - (end % DateUtils.DAY_IN_MILLIS));
							}
							
							eventInfo.setAllDay(allDay);
							eventInfo.setStartDate(startDate);
							eventInfo.setEndDate(endDate);
							
							item.setEventInfo(eventInfo);
						}
					items.add(item);
				}
			}
		} catch (JSONException e) {
			Log.e("KommuneApp", e.getMessage(), e);
		}
		
		return items;
    }
}
