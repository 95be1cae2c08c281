/*
 * Stand-in for the SingleDateAndTimePicker library's dialog, which is not served here: only the
 * builder chain AddGuestFragment uses. display() shows Android's DatePickerDialog (within the min
 * and max dates, starting at the default date), then a TimePickerDialog (12-hour with AM/PM when
 * displayAmPm(true), else 24-hour; the system setting when never set), and hands the chosen moment,
 * kept within the min and max dates, to the listener. Cancelling either dialog picks nothing. The
 * container view is not used: the dialogs are windows of their own.
 */
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The builder only records its settings; display() seeds one Calendar with the default date (or
 * now) pulled into the min–max range. The date dialog's callback writes the chosen day into that
 * Calendar and opens the time dialog through showTime, whose callback sets hour and minute, zeroes
 * seconds and milliseconds, and passes the clamped moment to the listener. The display listener
 * gets a new empty picker right after the date dialog is shown, before anything is chosen.
 */
public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public interface DisplayListener {
        void onDisplayed(SingleDateAndTimePicker picker);
    }

    public static class Builder {

        private final Context context;
        private Date minDate;
        private Date maxDate;
        private Date defaultDate;
        private Boolean amPm;
        private SimpleDateFormat dayFormatter;
        private String title;
        private DisplayListener displayListener;
        private Listener listener;

        public Builder(Context context, ViewGroup container) {
            this.context = context;
        }

        public Builder minDateRange(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder maxDateRange(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public Builder displayAmPm(boolean displayAmPm) {
            amPm = displayAmPm;
            return this;
        }

        public Builder displayListener(DisplayListener displayListener) {
            this.displayListener = displayListener;
            return this;
        }

        /** Formats the chosen day in the time dialog's title. */
        public Builder setDayFormatter(SimpleDateFormat dayFormatter) {
            this.dayFormatter = dayFormatter;
            return this;
        }

        public Builder defaultDate(Date defaultDate) {
            this.defaultDate = defaultDate;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public void display() {
            final Calendar chosen = Calendar.getInstance();
            chosen.setTime(clamp(defaultDate != null ? defaultDate : new Date()));
            DatePickerDialog dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    chosen.set(year, month, dayOfMonth);
                    showTime(chosen);
                }
            }, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
            if (minDate != null) {
                dateDialog.getDatePicker().setMinDate(minDate.getTime());
            }
            if (maxDate != null) {
                dateDialog.getDatePicker().setMaxDate(maxDate.getTime());
            }
            if (title != null) {
                dateDialog.setTitle(title);
            }
            dateDialog.show();
            if (displayListener != null) {
                displayListener.onDisplayed(new SingleDateAndTimePicker(context));
            }
        }

        private void showTime(final Calendar chosen) {
            boolean is24Hour = amPm != null ? !amPm : DateFormat.is24HourFormat(context);
            TimePickerDialog timeDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    chosen.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    chosen.set(Calendar.MINUTE, minute);
                    chosen.set(Calendar.SECOND, 0);
                    chosen.set(Calendar.MILLISECOND, 0);
                    if (listener != null) {
                        listener.onDateSelected(clamp(chosen.getTime()));
                    }
                }
            }, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), is24Hour);
            String day = dayFormatter != null ? dayFormatter.format(chosen.getTime()) : null;
            if (title != null || day != null) {
                timeDialog.setTitle(title == null ? day : day == null ? title : title + " " + day);
            }
            timeDialog.show();
        }

        private Date clamp(Date date) {
            if (minDate != null && date.before(minDate)) {
                return new Date(minDate.getTime());
            }
            if (maxDate != null && date.after(maxDate)) {
                return new Date(maxDate.getTime());
            }
            return date;
        }
    }
}
