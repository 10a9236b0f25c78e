package com.obnefen.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nabby.babyalarm.R;

/**
 * Adapter for the 'how long should we listen?' list.
 */
public class ListenOptionAdapter extends ArrayAdapter {

	/**
	 * Row positions map directly to this array, so selectedIndex must be 0 to 3.
	 */
	private static final Integer[] options = { R.string.listen_option_15seconds,
			R.string.listen_option_1minute, R.string.listen_option_15minutes,
			R.string.listen_option_untill_turned_off };

	int selectedIndex = 0;
	boolean enabled = true;
	Context context;

	/**
	 * Create the adapter.
	 * 
	 * @param context
	 *            the context to operate in
	 */
	public ListenOptionAdapter(Context context) {
		super(context, R.layout.listen_list_item, options);
		this.context = context;
	}

	/**
	 * Activate a specific item
	 * 
	 * @param index
	 *            the zero-based index of the item to activate
	 */
	public void setSelectedIndex(int index) {
		// Does not refresh the list; the caller must notify the adapter for the highlight to move.
		selectedIndex = index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The cast requires the adapter to be built with an Activity context.
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.listen_list_item, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.txtTitle);
		textView.setText(options[position]);
		if (!enabled) {
			// Only show a ghost of disabled list items
			int color = textView.getCurrentTextColor();
			// Alpha 20 out of 255 leaves the item faintly visible in its current color.
			textView.setTextColor(Color.argb(20, Color.red(color), Color.green(color), Color.blue(color)));
		} else {
			textView.setTextColor(context.getResources().getColor(R.color.solid_black));
		}
		// Recycled rows must always reset their background, or a stale highlight would show.
		int selectedColor = selectedIndex == position ? R.color.selector_green : android.R.color.transparent;
		convertView.setBackgroundColor(context.getResources().getColor(selectedColor));
		return convertView;
	}
}
