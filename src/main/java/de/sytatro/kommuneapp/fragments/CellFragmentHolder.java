/*
 * Holder for the cell list screen, inflating fragment_cell_list with a main container and an aux
 * container. onReload stages its changes in the caller's transaction, so nothing changes until the
 * caller commits. It builds a fresh CellListFragment with this holder's own arguments and back
 * stack off. It then drops any fragment in the aux container and puts the new list into the main
 * container under the CELL_LIST_FRAGMENT_MAIN tag. The main container view is held only between
 * onViewCreated and onDestroyView.
 */
package de.sytatro.kommuneapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.util.ConstantsAndCache;

public class CellFragmentHolder extends HolderFragment {

    private View dynamicFragmentContainerView = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // attach to our layout fragment container
        dynamicFragmentContainerView = view.findViewById(R.id.dynamic_fragment_main);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dynamicFragmentContainerView = null;
    }

    @Override
    protected int getInflaterId() {
        return R.layout.fragment_cell_list;
    }

    @Override
    protected int getLeftFragmentInflatedId() {
        return R.id.dynamic_fragment_main;
    }

    @Override
    public void onReload(FragmentTransaction transaction) {
        CellListFragment mlf = new CellListFragment();
        mlf.setArguments(getArguments());
        mlf.setBackStack(false);

        // Clearing the aux container keeps a detail view from an earlier list from staying beside
        // the new one.
        Fragment auxFragment = getFragmentManager().findFragmentById(R.id.dynamic_fragment_aux);
        if (auxFragment != null) {
            transaction.remove(auxFragment);
        }
        transaction.replace(getLeftFragmentInflatedId(), mlf, ConstantsAndCache.CELL_LIST_FRAGMENT_MAIN);
    }

    public void setupDynamicFragmentContainerViewForSearch() {
        // Does nothing before the view exists or after it is destroyed. Otherwise the container is
        // hidden exactly when no fragment occupies the main slot.
        if (dynamicFragmentContainerView != null) {
            Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.dynamic_fragment_main);
            if (f == null) {
                dynamicFragmentContainerView.setVisibility(View.GONE);
            } else {
                dynamicFragmentContainerView.setVisibility(View.VISIBLE);
            }
        }
    }

}
