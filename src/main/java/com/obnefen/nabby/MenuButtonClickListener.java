/*
 * Click handler for the menu button that opens the activity's menu.
 */
package com.obnefen.nabby;

import android.view.View;

class MenuButtonClickListener implements View.OnClickListener {
    final NabbyActivity activity;

    MenuButtonClickListener(NabbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showMenu();
    }

}
