/*
 * Stand-in for the SingleDateAndTimePicker wheel view, which is not served here. The stand-in
 * dialog picks with Android's own date and time dialogs, so this view is empty; it only exists to
 * be handed to SingleDateAndTimePickerDialog.DisplayListener.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.widget.LinearLayout;

public class SingleDateAndTimePicker extends LinearLayout {

    public SingleDateAndTimePicker(Context context) {
        super(context);
    }
}
