/*
 * Timer history page whose list is dimmed behind a buy panel until timer access is owned.
 * onCreateView starts DatabaseInitThread, which posts setupAdapter when the first cursor is ready.
 * refresh reloads the list through CursorLoadThread, and a long click deletes an entry through
 * DeleteEntryThread. The fields cursor, historyDb, rootView and adapter are shared with those
 * helpers. Their posted reload and delete results close the cursor instead of showing it once
 * onDestroyView has cleared the adapter.
 */
package com.obnefen.nabby.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nabby.babyalarm.R;
import com.obnefen.nabby.AppPreferences;
import com.obnefen.nabby.NabbyActivity;
import com.obnefen.nabby.ViewHelper;
import com.obnefen.nabby.TimerHistoryStorage;

import java.util.Locale;

/**
 * Shows the stored timer history; the database and cursor are opened off the main thread and
 * closed in onDestroyView().
 */
public class TimerHistoryFragment extends IssueWorkaroundFragment {
	/**
	 * Set first by DatabaseInitThread and replaced by the reload and delete posts. It is null
	 * after onDestroyView.
	 */
	Cursor cursor;
	/**
	 * Opened by DatabaseInitThread. It is null after onDestroyView, and the worker threads check
	 * for that under the fragment's lock.
	 */
	TimerHistoryStorage historyDb;
	View rootView;
	/**
	 * Null until setupAdapter runs and again after onDestroyView.
	 */
	CursorAdapter adapter;

	/** --- android life cycle callbacks --- */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// inflate view
		rootView = inflater.inflate(R.layout.timer_history_layout, container, false);
		setLongClickListener((ListView) rootView.findViewById(R.id.timer_listview));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ViewHelper.enableHardwareLayer(rootView);
		}
		setupBuySection();
		loadHistory();

		return rootView;
	}

	private void setupBuySection() {
		View entriesView = rootView.findViewById(R.id.timer_listview);
		if (isUnlocked()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ViewHelper.setViewAlpha(entriesView, 1);
			}
			rootView.findViewById(R.id.timer_buy_view).setVisibility(View.GONE);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ViewHelper.setViewAlpha(entriesView, 0.2f);
				rootView.findViewById(R.id.timer_legacy_overlay).setVisibility(View.GONE);
			}
			TextView priceTextView = ((TextView) rootView.findViewById(R.id.timer_buy_text_price));
			String priceText = AppPreferences.getCachedTimerPrice();
			priceTextView.setText(priceText);
			// The button gets a listener only when the cached price text is non-empty.
			if ( ! "".equals(priceText)) {
				rootView.findViewById(R.id.timer_buy_button).setOnClickListener(new TimerBuyClickListener(this));
			}
		}
	}

	@Override
	public void refresh() {
		setupBuySection();
		// Reloads the list on a worker thread. The new cursor reaches the adapter through a
		// main-thread post.
		new CursorLoadThread(this).start();
	}

	protected static LayoutInflater layoutInflaterFrom(Context context) {
		return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The cursor is closed before the storage that produced it.
		if (cursor != null) {
			cursor.close();
		}
		cursor = null;
		// Under the lock that the worker threads hold while they use the storage.
		synchronized (this) {
			if (historyDb != null) {
				historyDb.close();
			}
			historyDb = null;
		}
		// Once the adapter is cleared, pending reload and delete posts close their cursors instead
		// of using them.
		adapter = null;
	}

	private void loadHistory() {
		new DatabaseInitThread(this).start();
	}

	/** --- Data type helper methods --- */

	protected boolean isTimerRunning() {
		// Counts the timer as running while the host activity reports its service as connected.
		return ((NabbyActivity) getActivity()).isServiceConnected();
	}

	/** --- Timer action methods ---- */

	final void purchase() {
		AppPreferences.purchaseTimer();
	}

	private boolean isUnlocked() {
		return AppPreferences.hasTimerAccess();
	}

	public String getDateFormatPattern() {
		if ("da".equals(Locale.getDefault().getLanguage())) {
			return "EEEE 'd.' d. MMMM - yyyy";
		}
		return "EEEE, MMMM d. - yyyy";
	}

	public String getTimeFormatPattern() {
		// Only the system value "12" selects the 12-hour pattern. Any other value, or no value,
		// gives the 24-hour pattern.
		if ("12".equals(Settings.System.getString(getActivity().getContentResolver(), Settings.System.TIME_12_24))) {
			return "h:mm a";
		} else {
			return "HH:mm";
		}
	}

	final void setupAdapter() {
		// Needs both rootView and cursor, so it runs after onCreateView and after the database
		// thread's query.
		adapter = new TimerHistoryAdapter(this, rootView.getContext(), cursor, 0);
		((ListView) rootView.findViewById(R.id.timer_listview)).setAdapter(adapter);
	}

	private void setLongClickListener(ListView list) {
		list.setOnItemLongClickListener(new TimerLongClickListener(this));
	}

	void deleteEntry(long id) {
		// The delete and the new query run on a worker thread. The list updates when the post
		// swaps in the new cursor.
		new DeleteEntryThread(this, id).start();
	}

	@SuppressLint("DefaultLocale")
	protected String capitalize(String s) {
		// Upper-cases only the first character, using the default locale. Null and empty strings
		// are returned unchanged.
		if (s != null && s.length() > 0) {
			s = s.substring(0, 1).toUpperCase() + s.substring(1);
		}
		return s;
	}
}
