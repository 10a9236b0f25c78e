/*
 * Click handler that makes its SupportPage compose a support email.
 */
package com.obnefen.nabby;

import android.view.View;

class SupportEmailClickListener implements View.OnClickListener {
    final SupportPage page;

    SupportEmailClickListener(SupportPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.sendSupportEmail();
    }
}
