/* Stand-in for wdullaer's MaterialDateTimePicker DatePickerDialog (3.x, a framework DialogFragment):
 * shows the framework date picker dialog and hands the chosen date to its OnDateSetListener. */
package com.wdullaer.materialdatetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener callback;
    private int year;
    private int month;
    private int day;
    private boolean themeDark;
    private Integer accentColor;
    private Calendar maxDate;

    public DatePickerDialog() {
    }

    public static DatePickerDialog newInstance(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.callback = callback;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public void setThemeDark(boolean themeDark) {
        this.themeDark = themeDark;
    }

    public void setAccentColor(int color) {
        accentColor = color;
    }

    public void setMaxDate(Calendar calendar) {
        maxDate = calendar;
    }

    /**
     * The library draws its own Material calendar, but this stub shows the platform
     * DatePickerDialog instead. So the accent colour reaches only the OK and Cancel buttons, and
     * setThemeDark only picks a device-default dialog theme.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int theme = themeDark ? android.R.style.Theme_DeviceDefault_Dialog
                : android.R.style.Theme_DeviceDefault_Light_Dialog;
        final android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), theme,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        if (callback != null) callback.onDateSet(DatePickerDialog.this, year, month, dayOfMonth);
                    }
                }, year, month, day);
        if (maxDate != null) dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        if (accentColor != null) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor);
                }
            });
        }
        return dialog;
    }
}
