package com.telteno.mobile.sync;

import android.support.v4.app.Fragment;

/**
 * Base class of the fragments shown in the main activity.
 */
public abstract class MainFragment extends Fragment {
	
	public void updateStatusCloud () {
	  // MainFragment base class implements nothing
	}

	/**
	 * These hooks do nothing by default, and MainActivity calls them only when a fragment is
	 * present.
	 */
	public void refresh(boolean mediaFileSetChanged, boolean filterActive) {
	}

	public void onFilterCleared() {
	}
}
