/*
 * Flattens a Wrapper into one list of rows and renders them: a header row for each group with a
 * non-empty header, followed by that group's cells. The constructor checks once whether any cell
 * has a label or an image name containing a dot, which picks a single layout for every cell, with
 * the imaged layout taking precedence over the labeled one. getView sets an action icon from the
 * cell's subview, action or label, loads thumbnails asynchronously, and highlights the position
 * stored by setSelectedPos in dual pane.
 */
package de.sytatro.kommuneapp.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.Util;
import de.sytatro.kommuneapp.fragments.CellListFragment;
import de.sytatro.kommuneapp.model.Cell;
import de.sytatro.kommuneapp.model.Group;
import de.sytatro.kommuneapp.model.Wrapper;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;

public class WrapperAdapter extends BaseAdapter {

    private static final int TYPE_GROUP = 0;
    private static final int TYPE_ELEMENT = 1;
    private static final int TYPE_ELEMENT_IMAGED = 2;
    private static final int TYPE_ELEMENT_LABELED = 3;
    
    private final LayoutInflater inflater;
    /**
     * Mix of Group and Cell objects in display order; positions index into it.
     */
    private final List<Object> linearized;
    private final Wrapper wrapper;
    private final boolean hasImage;
    private final boolean hasLabel;
    private final Resources resources;
	private final CellListFragment fragment;
	private View _firstView;
    
	/**
	 * -1 means no cell is highlighted.
	 */
	private int selectedPos= -1;

    public WrapperAdapter(final LayoutInflater inflater, final Wrapper wrapper, Resources resources, CellListFragment fragment) {
        this.inflater = inflater;
        this.linearized = new ArrayList<Object>();
        // A group with an empty header adds no header row, and its cells follow the previous
        // group's cells directly.
        for (final Group group : wrapper.getGroups()) {
            if (Util.isNotEmpty(group.getHeader())) {
                this.linearized.add(group);
            }
            for (final Cell cell : group.getCells()) {
                this.linearized.add(cell);
            }
        }

        boolean hasLabelCheck = false;
        boolean hasImageCheck = false;

        for (final Object element : this.linearized) {
            if (element instanceof Cell) {
                final Cell cell = (Cell) element;
                if (Util.isNotEmpty(cell.getLabel())) {
                    hasLabelCheck = true;
                }
                // Only an image value containing a dot counts, e.g. "logo.png" does but "logo"
                // does not.
                if (Util.isNotEmpty(cell.getImage()) && cell.getImage().contains(".")) {
                    hasImageCheck = true;
                }
            }
        }

        this.hasLabel = hasLabelCheck;
        this.hasImage = hasImageCheck;
        this.wrapper = wrapper;
        this.resources = resources;
        this.fragment = fragment;
    }
    
    @Override
    public int getCount() { return this.linearized.size(); }

    @Override
    public Object getItem(final int position) { return this.linearized.get(position); }

    @Override
    public long getItemId(final int position) { return position; }

    @Override
    public int getViewTypeCount() { return 4; }

    @Override
    public int getItemViewType(final int position) { return getItemViewType(getItem(position)); }

    private int getItemViewType(final Object item) {
        // Every cell gets the same type, e.g. one image anywhere in the wrapper puts all cells in
        // the imaged layout.
        return (item instanceof Group) ? TYPE_GROUP : (this.hasImage ? TYPE_ELEMENT_IMAGED : (this.hasLabel ? TYPE_ELEMENT_LABELED : TYPE_ELEMENT));
    }

    private View createViewWithType(final int type) {
        switch (type) {
        case TYPE_GROUP:
            return this.inflater.inflate(R.layout.wrapper_list_group, null);
        case TYPE_ELEMENT_IMAGED:
            return this.inflater.inflate(R.layout.wrapper_list_element_imaged, null);
        case TYPE_ELEMENT_LABELED:
            return this.inflater.inflate(R.layout.wrapper_list_element_labeled, null);
        default:
            return this.inflater.inflate(R.layout.wrapper_list_element, null);
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final Object item = getItem(position);
        final View row;
        if (convertView != null) {
            row = convertView;
        } else {
            // A convertView from the list was inflated for the same type, so only new rows need a
            // layout chosen.
            row = createViewWithType(getItemViewType(item));
        }

        // The tag lets the image callback check that the row still shows this cell.
        row.setTag(item);

        final TextView headline = (TextView) row.findViewById(R.id.cell_title);
        if (item instanceof Group) {
            final Group group = (Group) item;
            headline.setText(group.getHeader());
            // Group rows keep this grey background; they are never recycled as cell rows because
            // their type differs.
            row.setBackgroundColor(Color.rgb(226, 229, 234));
        } else {
            final Cell cell = (Cell) item;
            headline.setText(cell.getText());
            ImageView action = (ImageView) row.findViewById(R.id.cell_action_image);
            if (Util.isNotEmpty(cell.getSubview())) {
            	// A subview that is an http URL, or an https URL containing "inappcontent", gets a
            	// 36-pixel share icon; any other subview gets a 16-pixel arrow.
            	if (cell.getSubview().startsWith("http://") ||
            	    (cell.getSubview().startsWith("https://") && cell.getSubview().contains("inappcontent"))) {
            		action.setBackgroundResource(android.R.drawable.ic_menu_share);
            		action.getLayoutParams().width = 36;
            		action.getLayoutParams().height = 36;
            	} else {
            		// show a more arrow
            		action.setBackgroundResource(R.drawable.more);
            		action.getLayoutParams().width = 16;
            		action.getLayoutParams().height = 16;
            	}
            } else if (Util.isNotEmpty(cell.getAction()) && (cell.getAction().startsWith("http://") || cell.getAction().startsWith("https://"))) {
                // set share icon
            	action.setBackgroundResource(android.R.drawable.ic_menu_share);
        	    action.getLayoutParams().width = 36;
        	    action.getLayoutParams().height = 36;
            } else if ("Telefon".equals(cell.getLabel()) || "Fax".equals(cell.getLabel())) {
                // set call icon
            	action.setBackgroundResource(android.R.drawable.ic_menu_call);
        	    action.getLayoutParams().width = 36;
        	    action.getLayoutParams().height = 36;
            } else if ("E-Mail".equals(cell.getLabel())) {
                // set email icon
            	action.setBackgroundResource(android.R.drawable.ic_menu_send);
        	    action.getLayoutParams().width = 36;
        	    action.getLayoutParams().height = 36;
            } else if ("www".equals(cell.getLabel())) {
                // set www icon
            	action.setBackgroundResource(android.R.drawable.ic_menu_share);
        	    action.getLayoutParams().width = 36;
        	    action.getLayoutParams().height = 36;
            } else if ("Postadresse".equals(cell.getLabel())) {
                // set location icon
            	action.setBackgroundResource(android.R.drawable.ic_menu_mapmode);
        	    action.getLayoutParams().width = 36;
        	    action.getLayoutParams().height = 36;
            } else {
        	    // Clears the icon left by a recycled row.
        	    action.setBackgroundResource(0);
            }
            
            // Imaged layout: cells without an image show the app icon so rows stay aligned.
            if (this.hasImage) {
                final ImageView imageView = (ImageView) row.findViewById(R.id.cell_image);
                final String imageUrl = cell.getImage();
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    imageView.setImageDrawable(this.resources.getDrawable(R.drawable.thumbnail_placeholder));
                    
                    // Thumbnails are cropped to 100 pixels; the placeholder stays until the bitmap
                    // arrives.
                    Util.promiseToLoadBitmapFromUrl(cell.getImage(), 100, -1, Util.Operation.Crop)
                    .then(new DoneCallback<Bitmap>() {
						
						@Override
						public void onDone(Bitmap bitmap) {
							// A row recycled for another cell meanwhile keeps that cell's image.
							if (row.getTag() == cell) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
                } else {
                    Drawable drawable = this.resources.getDrawable(R.drawable.icon);
                    imageView.setImageDrawable(drawable);
                }
                if (position == getSelectedPos() && this.fragment.isDualPane()) {
                	row.setBackgroundResource(R.color.item_selected_background);
                } else {
                	row.setBackgroundResource(R.color.item_background);
                }
            } else {
                // Labeled and plain layouts; only the labeled layout has a label view.
                if (this.hasLabel) {
                    final TextView label = (TextView) row.findViewById(R.id.cell_label);
                    label.setText(cell.getLabel());
                  }
                if (position == getSelectedPos() && this.fragment.isDualPane()) {
                	setCellSelectionState(position, row, true);
                } else {
                	setCellSelectionState(position, row, false);
                }
            }
        }

        return row;
    }

    /**
     * Sets the background on every call, because a recycled row may still carry the other state.
     */
    private void setCellSelectionState(final int position,
			final View row, boolean isSelected) {
        // group headers keep their own background
        Object obj = getItem(position);
        if (obj instanceof Group) {
          return;
        }
        
        if (isSelected) {
            row.setBackgroundResource(R.color.item_selected_background);
        } else {
            row.setBackgroundResource(R.color.item_background);
        }
    }
    
    /**
     * Get the title of this wrapper.
     */
    public String getTitle() {
        // Returns the wrapper's title.
        return this.wrapper.getTitle();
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
		// Does not redraw; the highlight changes when the rows are next drawn.
		this.selectedPos = pos;
	}
}
