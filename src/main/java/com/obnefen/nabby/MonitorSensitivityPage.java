/*
 * Sensitivity dialog whose five radio buttons stand for the fixed levels 1, 25, 75, 88 and 100.
 * The level array and the button id array are aligned by index, so they must keep the same length
 * and order.
 */
package com.obnefen.nabby;

import android.widget.RadioGroup;

import com.nabby.babyalarm.R;

public class MonitorSensitivityPage extends OverlayDialog {
    private static final int[] sensitivityLevels = {
        1,25,75,88,100
    };
    private static final int[] radioButtonIds = {
        R.id.monitor_sensitivity_0,
        R.id.monitor_sensitivity_1,
        R.id.monitor_sensitivity_2,
        R.id.monitor_sensitivity_3,
        R.id.monitor_sensitivity_4,
    };
    private RadioGroup radioGroup;

    public MonitorSensitivityPage(NabbyActivity activity) {
        super(activity, R.layout.settings_monitor_sensitivity);

        radioGroup = (RadioGroup) findView(R.id.monitor_sensitivity_radio_group);
    }

    /**
     * Checks the first button whose level is at least value: 30 selects the 75 button, and
     * anything up to 1 selects the first button. Values above 100 leave the current selection
     * unchanged.
     */
    public void setSensitivity(int value) {
        for (int i=0; i<radioButtonIds.length; ++i) {
            if (value <= sensitivityLevels[i]) {
                radioGroup.check(radioButtonIds[i]);
                break;
            }
        }
    }

    public int getSensitivity() {
        int checkedButton = radioGroup.getCheckedRadioButtonId();
        // A level of 1 is returned when no button is checked or the checked id is not one of these
        // five.
        int sensitivity = 1;
        for (int i=0; i<radioButtonIds.length; ++i) {
            if (checkedButton == radioButtonIds[i]) {
                sensitivity = sensitivityLevels[i];
                break;
            }
        }
        return sensitivity;
    }
}
