/*
 * Binds timer history rows from a cursor whose column 1 holds a start date string and column 2 a
 * duration in minutes. Each row compares its start day with the previous row to decide whether to
 * show a date header. The first row also shows a top icon and title. While the fragment reports
 * the timer as running, the first row uses the active style and shows no end time. The two
 * Calendar fields are scratch values reused by every bind.
 */
package com.obnefen.nabby.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nabby.babyalarm.R;
import com.obnefen.nabby.TimerHistoryStorage;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class TimerHistoryAdapter extends CursorAdapter {
	final TimerHistoryFragment		fragment;
	private DecimalFormat			numberFormat	= new DecimalFormat();
	/**
	 * Scratch calendars shared by all binds. During the day check, endTime holds the previous
	 * row's start, not an end.
	 */
	Calendar						startTime;
	Calendar						endTime;
	DateFormat						timeFormat;
	DateFormat						dateFormat;

	TimerHistoryAdapter(TimerHistoryFragment fragment, Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.fragment = fragment;
		// Each part of the duration gets at least two integer digits and no decimals.
		numberFormat.setMinimumIntegerDigits(2);
		numberFormat.setMaximumFractionDigits(0);
		startTime = Calendar.getInstance();
		endTime = Calendar.getInstance();
		// The patterns come from the fragment, so the 12/24-hour setting and the locale are read
		// once, when the adapter is built.
		timeFormat = new SimpleDateFormat(fragment.getTimeFormatPattern());
		dateFormat = new SimpleDateFormat(fragment.getDateFormatPattern());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return TimerHistoryFragment.layoutInflaterFrom(context).inflate(R.layout.timer_history_row, parent, false);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		boolean topRow = false;
		boolean showLine = false;

		Log.d("TIMER HISTORY", "bindview isBeforeFirst=" + cursor.isBeforeFirst() + ",isAfterLast=" + cursor.isAfterLast());
		fragment.rootView.findViewById(R.id.timer_emptylistheader).setVisibility(View.GONE);

		// The current row is read before the cursor moves, because the day comparison below moves
		// it.
		Date start = TimerHistoryStorage.parseDate(cursor.getString(1));
		startTime.setTime(start);
		int durationMinutes = cursor.getInt(2);

		// Compare with the previous row to see whether a new day begins here
		if (cursor.moveToPrevious()) {
			// The previous row is read and the cursor is moved back. bindView must leave the
			// cursor on the same row, and it throws if it cannot return.
			Date nextStart = TimerHistoryStorage.parseDate(cursor.getString(1));
			if ( ! cursor.moveToNext()) {
				throw new RuntimeException();
			}
			endTime.setTime(nextStart);
			// A new day starts when either the day of year or the year differs. Checking both
			// keeps day 40 of one year apart from day 40 of the next.
			if (startTime.get(Calendar.DAY_OF_YEAR) != endTime.get(Calendar.DAY_OF_YEAR)
					|| startTime.get(Calendar.YEAR) != endTime.get(Calendar.YEAR)) {
				showLine = true;
			}
			view.findViewById(R.id.timer_history_row_top_icon).setVisibility(View.GONE);
			view.findViewById(R.id.timer_history_row_top_title).setVisibility(View.GONE);
		} else {
			// With no previous row this is the top row, which always shows its header and is the
			// only row that can be drawn as running.
			view.findViewById(R.id.timer_history_row_top_icon).setVisibility(View.VISIBLE);
			view.findViewById(R.id.timer_history_row_top_title).setVisibility(View.VISIBLE);
			topRow = true;
			showLine = true;
		}

		// Set day separator
		TextView dateHeader = ((TextView) view.findViewById(R.id.timer_history_row_day_header));
		View divider = view.findViewById(R.id.timer_history_row_day_header_line);
		if (showLine) {
			divider.setVisibility(View.VISIBLE);
			dateHeader.setVisibility(View.VISIBLE);
			dateHeader.setText(fragment.capitalize(dateFormat.format(start)));
		} else {
			divider.setVisibility(View.GONE);
			dateHeader.setVisibility(View.GONE);
		}

		// Set starttime & duration
		TextView startText = ((TextView) view.findViewById(R.id.timer_history_row_starttime));
		TextView durationTextView = ((TextView) view.findViewById(R.id.timer_history_row_duration));

		// A row counts as running only when it is the top row and the fragment reports the timer
		// as running.
		boolean runningRow = fragment.isTimerRunning() && topRow;
		if (runningRow) {
			startText.setTextAppearance(fragment.getActivity(), R.style.AppTheme_timerrow_active);
			durationTextView.setTextAppearance(fragment.getActivity(), R.style.AppTheme_timerrow_active);
		} else {
			startText.setTextAppearance(fragment.getActivity(), R.style.AppTheme_timerrow);
			durationTextView.setTextAppearance(fragment.getActivity(), R.style.AppTheme_timerrow);
		}

		String startString = timeFormat.format(start);
		if (runningRow) {
			// A running row shows only its start time followed by a dash.
			startText.setText(startString + " -");
		} else {
			// This also changes startTime for the next bind.
			startTime.add(Calendar.MINUTE, durationMinutes);
			// The end time is the start plus the duration. For example, 22:50 plus 30 minutes
			// gives 23:20.
			startText.setText(startString + " - " + timeFormat.format(startTime.getTime()));
		}
		// Shown as hours and minutes in two-digit parts, e.g. 125 gives "02:05".
		durationTextView.setText(numberFormat.format(durationMinutes / 60) + ":"
				+ numberFormat.format(durationMinutes % 60));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Reports position 0, the top row, as disabled. Because areAllItemsEnabled returns false,
		// the list asks about each row.
		return position > 0;
	}
}
