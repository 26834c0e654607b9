/*
 * Hosts the item list screen: it supplies HolderFragment with the list layout and container ids,
 * and holds the dynamic_fragment container view only between onViewCreated and onDestroyView. A
 * reload swaps in a fresh ItemListFragment carrying this holder's arguments and, in the same
 * transaction, removes any detail fragment shown in the dynamic container. For search it hides the
 * visible detail view, or the empty container when no detail is shown.
 */
package de.sytatro.kommuneapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.util.ConstantsAndCache;

public class ItemFragmentHolder extends HolderFragment {

	private View dynamicFragmentContainerView = null;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		dynamicFragmentContainerView = view.findViewById(R.id.dynamic_fragment);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the reference so the destroyed view hierarchy is not kept alive.
		dynamicFragmentContainerView = null;
	}
	
	@Override
	protected int getInflaterId() {
		return R.layout.fragment_item_list;
	}
	
	@Override
	protected int getLeftFragmentInflatedId() {
		return R.id.fragment_item;
	}
	
	@Override
	public void onReload(FragmentTransaction transaction) {
		ItemListFragment itemList = new ItemListFragment();
		itemList.setArguments(getArguments());

		// Looked up before the replace so it can be removed within the same caller-owned
		// transaction.
		Fragment detailsFragment = getFragmentManager().findFragmentById(R.id.dynamic_fragment);
		transaction.replace(getLeftFragmentInflatedId(), itemList, ConstantsAndCache.LIST_FRAGMENT);
		if (detailsFragment != null) {
			transaction.remove(detailsFragment);
		}
	}
	
    public void setupDynamicFragmentContainerViewForSearch() {
    	// The cast assumes that whatever occupies the dynamic container is a DetailsFragment.
    	DetailsFragment frag = (DetailsFragment) getFragmentManager().findFragmentById(R.id.dynamic_fragment);
    	if (frag != null && frag.getView() != null) {
    		frag.getView().setVisibility(View.GONE);
    	} else if (dynamicFragmentContainerView != null){
    		dynamicFragmentContainerView.setVisibility(View.GONE);
    	}
    }
}
