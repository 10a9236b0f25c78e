/*
 * A LinearLayout whose setEnabled and setSelected overrides restyle two child views found by id.
 * The image is fully opaque when selected, 0.9 when enabled but not selected, and 0.2 when
 * disabled. The text is set to solid_white in all three cases.
 */
package com.obnefen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nabby.babyalarm.R;
import com.obnefen.nabby.ViewHelper;

/**
 * An indicator button that shows its image fully when selected and dims it when not selected or disabled.
 * 
 */
public class IndicatorButton extends LinearLayout {

	@SuppressLint("NewApi")
	public IndicatorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IndicatorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndicatorButton(Context context) {
		super(context);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		refreshState();
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		refreshState();
	}

	/**
	 * Refresh the visuals.
	 */
	public void refreshState() {

		// Both children are looked up on every refresh, so the layout needs both ids present
		// whenever the enabled or selected state changes.
		final TextView txtState = (TextView) super.findViewById(R.id.tab_element_button);
		final ImageView imgState = (ImageView) super.findViewById(R.id.tab_element_image);

		// selected
		if (super.isSelected()) {
			applyAlpha(imgState, 1F);
			txtState.setTextColor(getResources().getColor(R.color.solid_white));
		} else if (super.isEnabled()) {
			applyAlpha(imgState, 0.9F);
			txtState.setTextColor(getResources().getColor(R.color.solid_white));
		} else {
			applyAlpha(imgState, 0.2F);
			txtState.setTextColor(getResources().getColor(R.color.solid_white));
		}
	}

	/**
	 * Set image alpha in a way that also works before API level 11.
	 */
	protected void applyAlpha(ImageView imgView, float alpha) {
		// Older releases take an integer alpha from 0 to 255, so 0.9 becomes 229 and 0.2 becomes
		// 51.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			ViewHelper.setViewAlpha(imgView, alpha);
		else
			imgView.setAlpha((int) (255 * alpha));
	}

}
