/*
 * Saves the trimmed text from the name field as the baby name, but skips empty input and the
 * literal "Nabby". It hides the keyboard in every case.
 */
package com.obnefen.nabby;

import android.widget.EditText;

class NameSaveRunnable implements Runnable {
    final EditText editText;
    final NabbyActivity activity;

    NameSaveRunnable(NabbyActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void run() {
        String newName = editText.getText().toString().trim();
        if (!"Nabby".equals(newName) && newName.trim().length() > 0) {
            activity.setBabyName(newName);
        }
        activity.hideKeyboard();
    }
}
