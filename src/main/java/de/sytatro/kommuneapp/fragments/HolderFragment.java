/*
 * Base for container fragments that read their settings (url, label, thumbnails and search flags)
 * from string arguments in onCreate. In onCreateView they let the subclass fill a fragment
 * transaction through onReload, commit it, and then inflate the layout the subclass names. The
 * search layout found after the view exists backs the search visibility and input getters, which
 * return null once the view is gone.
 */
package de.sytatro.kommuneapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.Util;

public abstract class HolderFragment extends Fragment {

	protected String label = null;

	protected String url;

	/**
	 * Defaults to true whenever arguments exist; an explicit value other than "true" (any case)
	 * turns it off.
	 */
	protected boolean thumbnails;

	/**
	 * -1 means no position has been stored.
	 */
	private int rotationSelectedPos = -1;

	protected boolean isDualPane = false;

	protected boolean searchEnabled = false;
	protected boolean searchTab = false;

	private View searchLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fields are read before super.onCreate runs; without arguments they all keep their
		// defaults.
		Bundle arguments = getArguments();
		if (arguments != null) {
			thumbnails = true;
			if(arguments.containsKey("thumbnails")){
				thumbnails = Boolean.parseBoolean(arguments
						.getString("thumbnails"));
			}
			label = arguments.getString("__label");

			isDualPane = getResources().getBoolean(R.bool.is_dual_pane);
			
			searchEnabled = false;
			if(arguments.containsKey("withSearch"))
				searchEnabled = Boolean.parseBoolean(arguments.getString("withSearch"));

			searchTab = false;
			if(arguments.containsKey("searchTab"))
				searchTab = Boolean.parseBoolean(arguments.getString("searchTab"));
            // A search tab keeps a url set through setUrl before onCreate and writes it back into
            // the arguments. Otherwise it takes the url from the arguments as other tabs do.
            if(searchTab){
                if(Util.isEmpty(url))
                    url = arguments.getString("url");
                else{
                    arguments.putString("url",url);
                }
            }else {
                url = arguments.getString("url");
            }
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// The subclass adds its child fragments before the commit. The transaction comes from the
		// manager that holds this fragment, not from the child manager.
		onReload(fragmentTransaction);

		fragmentTransaction.commit();
		return inflater.inflate(getInflaterId(), null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		searchLayout = view.findViewById(R.id.search_layout);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		searchLayout = null;
	}



	protected abstract int getInflaterId();

	public abstract void onReload(FragmentTransaction fragmentTransaction);

	public void setRotationSelectedPos(int rotationSelectedPos) {
		this.rotationSelectedPos = rotationSelectedPos;
	}

	public int getRotationSelectedPos() {
		return rotationSelectedPos;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public boolean isSearchTab() {
		return searchTab;
	}
	
	protected abstract int getLeftFragmentInflatedId();
	

	public void setSearchLayoutVisibility(int visible){
		if(searchLayout != null)
			searchLayout.setVisibility(visible);
	}
	
	public Button getSearchAbortButton(){
		// Null until onViewCreated and again after onDestroyView.
		return searchLayout!=null?(Button)searchLayout.findViewById(R.id.search_abort):null;
	}
	
	public EditText getSearchEditText(){
		return searchLayout!=null?(EditText)searchLayout.findViewById(R.id.search_input):null;
	}
		

}
