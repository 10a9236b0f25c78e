/*
 * Store page for the listen-duration option. Once the activity exists, it builds a list of
 * durations with the stored choice selected. setupListenSettings then either shows the settings
 * fully or dims them behind a buy panel, depending on listen access. refresh repeats only that
 * locked or unlocked step and leaves the list as it is.
 */
package com.obnefen.nabby.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nabby.babyalarm.R;
import com.obnefen.nabby.AppPreferences;
import com.obnefen.nabby.ViewHelper;
import com.obnefen.view.ListenOptionAdapter;

public class ListenStoreFragment extends IssueWorkaroundFragment {

	ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listen_store_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupListenList();
	}

	@Override
	public void refresh() {
		setupListenSettings();
	}

	private void setupListenList() {
		ListenOptionAdapter adapter = new ListenOptionAdapter(getActivity());
		// Row 3 is the default and is used for 0 or any value other than 15, 60 and 900. For
		// example, a stored 60 selects row 1.
		int currentselect = 3;
		switch (AppPreferences.getListenDuration()) {
		case 15:
			currentselect = 0;
			break;
		case 60:
			currentselect = 1;
			break;
		case 15 * 60:
			currentselect = 2;
			break;
		}
		adapter.setSelectedIndex(currentselect);
		listView = (ListView) getActivity().findViewById(R.id.listen_store_listview);
		// Hardware layers and view alpha are used only on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ViewHelper.enableHardwareLayer(listView);
		}
		listView.setAdapter(adapter);
		// The click listener gets the same adapter, so it can move the selection and redraw the
		// rows.
		listView.setOnItemClickListener(new ListenItemClickListener(this, adapter));
		setupListenSettings();
	}

	private void setupListenSettings() {

		View settings_view = getActivity().findViewById(R.id.listen_settings_view);
		View buy_all_view = getActivity().findViewById(R.id.listen_buy_view);

		// When unlocked, the settings are shown at full opacity and the buy panel is hidden.
		// Otherwise, on Honeycomb and later, the settings are dimmed to 0.2 alpha and the legacy
		// overlay is hidden. The panel also gets the cached price and a buy listener.
		if (isUnlocked()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ViewHelper.setViewAlpha(settings_view, 1);
			}
			buy_all_view.setVisibility(View.GONE);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ViewHelper.setViewAlpha(settings_view, 0.2f);
				getActivity().findViewById(R.id.listen_legacy_overlay).setVisibility(View.GONE);
			}
			((TextView) buy_all_view.findViewById(R.id.listen_buy_text_price)).setText(AppPreferences.getCachedListenPrice());
			buy_all_view.findViewById(R.id.listen_buy_button).setOnClickListener(new ListenBuyClickListener(this));
		}
	}

	void purchase() {
		AppPreferences.purchaseListen();
	}

	private boolean isUnlocked() {
		return AppPreferences.hasListenAccess();
	}

}
