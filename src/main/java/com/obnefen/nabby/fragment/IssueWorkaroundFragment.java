package com.obnefen.nabby.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base fragment that adds a marker entry to the saved state and offers a
 * refresh hook for its subclasses.
 */
public class IssueWorkaroundFragment extends Fragment {

	/**
	 * Stores a marker entry referring to Android issue 19917 in the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		// The superclass's own state is written before the marker entry is added.
		super.onSaveInstanceState(savedState);
		// The saved state must never be left empty; this entry guarantees at least one key.
		savedState.putString("bug19917", "https://code.google.com/p/android/issues/detail?id=19917");
	}

	/**
	 * Override this method to refresh the fragment's UI. Does nothing by default.
	 */
	public void refresh() {
	}

}
