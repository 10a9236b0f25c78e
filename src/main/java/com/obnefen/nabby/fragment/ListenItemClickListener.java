/*
 * Saves the listen duration chosen in the option list and marks the chosen row as selected.
 */
package com.obnefen.nabby.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.obnefen.nabby.AppPreferences;
import com.obnefen.view.ListenOptionAdapter;

class ListenItemClickListener implements AdapterView.OnItemClickListener {

	final ListenStoreFragment	fragment;
	final ListenOptionAdapter	adapter;

	ListenItemClickListener( ListenStoreFragment fragment, ListenOptionAdapter adapter ) {
		this.fragment = fragment;
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Row 0 stores 15, row 1 stores 60, row 2 stores 15 * 60 = 900, and any other row stores
		// 0. ListenStoreFragment maps these values back to rows in the same way.
		switch (position) {
		case 0:
			AppPreferences.setListenDuration(15);
			break;
		case 1:
			AppPreferences.setListenDuration(60);
			break;
		case 2:
			AppPreferences.setListenDuration(15 * 60);
			break;
		default:
			AppPreferences.setListenDuration(0);
			break;
		}
		adapter.setSelectedIndex(position);
		// Redraws the rows so that the selection mark moves to the clicked row.
		adapter.notifyDataSetChanged();
	}

}
