/*
 * Store page that sells every feature in one purchase. It inflates its layout, and both
 * onActivityCreated and refresh call setupBuyView, which shows the cached price and attaches the
 * buy listener.
 */
package com.obnefen.nabby.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nabby.babyalarm.R;
import com.obnefen.nabby.AppPreferences;

public class BuyAllFragment extends IssueWorkaroundFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached to the container here, because the fragment manager adds it.
		return inflater.inflate(R.layout.buy_all_store_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the activity exists, since getActivity() is used to find the views.
		setupBuyView();
	}

	@Override
	public void refresh() {
		setupBuyView();
	}

	private void setupBuyView() {
		// Views are found through the activity, so this layout must already be in the activity's
		// view tree.
		View buy_all_view = getActivity().findViewById(R.id.buy_all_buy_view);
		((TextView) buy_all_view.findViewById(R.id.buy_all_buy_text_price)).setText(AppPreferences.getCachedAllPrice());
		// Each refresh sets a new listener, which replaces the old one, so repeated calls don't
		// stack handlers.
		buy_all_view.findViewById(R.id.buy_all_buy_button).setOnClickListener(new BuyAllClickListener(this));
	}
}
