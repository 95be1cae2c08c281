/*
 * Collects a guest's phone, name, date range, optional time range, weekdays and device ports, then
 * registers the guest through DataApi.addGuestUser for the device passed in the fragment
 * arguments. onCreateView binds the views and connects the date and time rows to pickers whose
 * limits depend on the values already in the opposite fields. It also opens the port dialog right
 * away. sendGuest validates the form, builds a seven-character day mask and submits it together
 * with sendGuestPorts. It then shows the returned link with share and copy buttons. The static
 * isOnTop flag is kept in step with onResume and onPause.
 */
package Fragments;

import Interfaces.OnBackPressedFragment;
import Interfaces.OnRespons;

import Model.Device;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.raltalin.timeParse.TimeParse;
import com.seldelio.dapirpi.App;
import com.seldelio.dapirpi.ChooseDevicePortDialog;
import com.seldelio.dapirpi.DataApi;
import com.seldelio.dapirpi.MainActivity;
import com.seldelio.dapirpi.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AddGuestFragment extends Fragment implements OnBackPressedFragment {
    TextView main_name_tv;

    View view;
    /**
     * Static, so it is shared by every instance; it is true from onResume until onPause, marking
     * this form as the foreground screen.
     */
    public static boolean isOnTop = false;
    private static final String TAG = "MainFragment";
    public static boolean started = false;

    Activity mContext;
    ViewGroup containerView;
    Device device;
    TextView add_guest_from_date_tv;
    TextView add_guest_from_time_tv;
    TextView add_guest_name_ed;
    TextView add_guest_phone_ed;
    TextView add_guest_to_date_tv;
    TextView add_guest_to_time_tv;
    TextView add_guest_day_1_tv;
    TextView add_guest_day_2_tv;
    TextView add_guest_day_3_tv;
    TextView add_guest_day_4_tv;
    TextView add_guest_day_5_tv;
    TextView add_guest_day_6_tv;
    TextView add_guest_day_7_tv;
    Spinner gate_spinner;

    /**
     * Holds the seven weekday toggles in a fixed order. Each toggle's selected state becomes one
     * character of the days string in sendGuest, so changing this order changes which day each
     * character stands for.
     */
    public ArrayList<TextView> add_guest_day_tvs = new ArrayList<>();
    String startTimeServer;
    String endTimeServer;
    /**
     * Ports chosen in ChooseDevicePortDialog. An empty string means none have been chosen yet, and
     * sendGuest will not submit until the dialog's onSuccess has filled it.
     */
    String sendGuestPorts = "";
    /**
     * Pattern used only by showTimeDialod_ to fill startTimeServer and endTimeServer.
     */
    String dateFormatServer = "yyyy/MM/dd HH:mm:ss";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.add_quest_fragment, container, false);
        mContext = getActivity();
        containerView = (ViewGroup) view.findViewById(R.id.container);
        add_guest_from_date_tv = (TextView) view.findViewById(R.id.add_guest_from_date_tv);
        add_guest_from_time_tv = (TextView) view.findViewById(R.id.add_guest_from_time_tv);
        add_guest_name_ed =  (TextView) view.findViewById(R.id.add_guest_name_ed);
        add_guest_phone_ed =  (TextView) view.findViewById(R.id.add_guest_phone_ed);

        add_guest_to_date_tv = (TextView) view.findViewById(R.id.add_guest_to_date_tv);
        add_guest_to_time_tv = (TextView) view.findViewById(R.id.add_guest_to_time_tv);
        // Disables the activity's shared swipe view while this form is shown; nothing in this
        // class enables it again.
        MainActivity.swipe.setEnabled(false);
        view.findViewById(R.id.add_guest_from_time_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value of -1 means no upper bound. A bound is set only when both dates are
                // filled in and equal and an end time exists, because on different days any start
                // time is valid.
                long maxtime = -1;
                if (!add_guest_from_date_tv.getText().toString().equals("") &&
                        add_guest_from_date_tv.getText().toString().equals(add_guest_to_date_tv.getText().toString()) &&
                !add_guest_to_time_tv.getText().toString().equals("")) {
                    maxtime = TimeParse.getDateInMillisecond(add_guest_to_time_tv.getText().toString());
                }
                showTimeDialod(add_guest_from_time_tv, -1, maxtime);
            }
        });
        view.findViewById(R.id.add_guest_to_time_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the start-time row. A lower bound applies only when both dates are
                // the same and a start time has already been picked.
                long mintime = -1;
                if (!add_guest_from_date_tv.getText().toString().equals("") &&
                        add_guest_from_date_tv.getText().toString().equals(add_guest_to_date_tv.getText().toString()) &&
                        !add_guest_from_time_tv.getText().toString().equals("")) {
                    mintime = TimeParse.getDateInMillisecond(add_guest_from_time_tv.getText().toString());
                }
                showTimeDialod(add_guest_to_time_tv, mintime, -1);
            }
        });

        view.findViewById(R.id.add_guest_to_date_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The earliest end date is now, or the start date once one is picked; in that case
                // the latest is one calendar month after the start. A maxDate of 0 leaves the
                // picker unbounded, because showDateDialod skips zero limits.
                long minDate = System.currentTimeMillis();
                long maxDate = 0;
                if (!add_guest_from_date_tv.getText().toString().equals("")) {
                    minDate = TimeParse.getDateInMillisecond(add_guest_from_date_tv.getText().toString());
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(minDate);
                    c.add(Calendar.MONTH,1);
                    maxDate = c.getTimeInMillis();
                }
                showDateDialod(add_guest_to_date_tv, minDate, maxDate);
            }
        });
        view.findViewById(R.id.add_guest_from_date_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The earliest start date is now, or one month before the end date if that is
                // later. For example, with now at 01/05 and the end at 20/06, the minimum becomes
                // 20/05. The end date is the latest allowed start.
                long minate = System.currentTimeMillis();
                long maxDate = 0;
                if (!add_guest_to_date_tv.getText().toString().equals("")) {
                    maxDate = TimeParse.getDateInMillisecond(add_guest_to_date_tv.getText().toString());
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(maxDate);
                    c.add(Calendar.MONTH, -1);
                    if (c.getTimeInMillis() > minate) {
                        minate = c.getTimeInMillis();
                    }
                }
                showDateDialod(add_guest_from_date_tv, minate, maxDate);
            }
        });
        view.findViewById(R.id.add_guest_next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGuest();
            }
        });
        add_guest_day_1_tv = (TextView) view.findViewById(R.id.add_guest_day_1_tv);

        add_guest_day_2_tv = (TextView) view.findViewById(R.id.add_guest_day_2_tv);

        add_guest_day_3_tv = (TextView) view.findViewById(R.id.add_guest_day_3_tv);

        add_guest_day_4_tv = (TextView) view.findViewById(R.id.add_guest_day_4_tv);

        add_guest_day_5_tv = (TextView) view.findViewById(R.id.add_guest_day_5_tv);
        add_guest_day_6_tv = (TextView) view.findViewById(R.id.add_guest_day_6_tv);

        add_guest_day_7_tv = (TextView) view.findViewById(R.id.add_guest_day_7_tv);

        // Cleared before refilling because the fragment's view can be recreated on the same
        // instance, and the list would otherwise grow past seven entries.
        add_guest_day_tvs.clear();
        add_guest_day_tvs.add(add_guest_day_1_tv);
        add_guest_day_tvs.add(add_guest_day_2_tv);
        add_guest_day_tvs.add(add_guest_day_3_tv);
        add_guest_day_tvs.add(add_guest_day_4_tv);
        add_guest_day_tvs.add(add_guest_day_5_tv);
        add_guest_day_tvs.add(add_guest_day_6_tv);
        add_guest_day_tvs.add(add_guest_day_7_tv);

        View.OnClickListener dayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        };
        for (int i = 0; i < add_guest_day_tvs.size(); i++) {
            // Each toggle is tagged 1 to 7 and only flips its own selected state on click; nothing
            // is sent until sendGuest reads those states.
            add_guest_day_tvs.get(i).setTag(i+1);
            add_guest_day_tvs.get(i).setOnClickListener(dayClickListener);
        }
        LinearLayout dayLin = (LinearLayout) view.findViewById(R.id.add_guest_day_lin);
        LinearLayout dateLin = (LinearLayout) view.findViewById(R.id.add_guest_date_lin);
        LinearLayout hourLin = (LinearLayout) view.findViewById(R.id.add_guest_hour_lin);
        // Reverse the child order for right-to-left layout
        if (getString(R.string.lang).equals("he")) {
            // Removing child i and inserting it at index 0 reverses the row step by step. Children
            // A B C become A B C, then B A C, then C B A.
            for (int i = 0; i < dayLin.getChildCount(); i++) {
                View v = dayLin.getChildAt(i);
                dayLin.removeViewAt(i);
                dayLin.addView(v, 0);
            }
            for (int i = 0; i < dateLin.getChildCount(); i++) {
                View v = dateLin.getChildAt(i);
                dateLin.removeViewAt(i);
                dateLin.addView(v, 0);
            }
            for (int i = 0; i < hourLin.getChildCount(); i++) {
                View v = hourLin.getChildAt(i);
                hourLin.removeViewAt(i);
                hourLin.addView(v, 0);
            }
        }
        Bundle bundle = this.getArguments();

        // When a device is passed, the port dialog opens at once. If the user leaves it without
        // choosing, sendGuestPorts stays empty and sendGuest reopens the dialog.
        if (bundle != null && bundle.containsKey("device")) {
            device = bundle.getParcelable("device");
            if (sendGuestPorts.equals("")) {
                new ChooseDevicePortDialog(mContext, device, new OnRespons() {
                    @Override
                    public void onSuccess(Object result) {
                        sendGuestPorts = (String) result;
                    }
                    @Override
                    public void onError(String message) {

                    }
                }).show();
            }
        }
        // Hides any progress indicator left showing by the screen that opened this fragment.
        MainActivity.hideProgress();

        return view;
    }
    /**
     * Validation runs in a fixed order, and the first failure shows an alert and stops. The order
     * is phone, name, both dates, then the time pair, and the check for chosen ports comes only
     * after all of those pass.
     */
    private void sendGuest() {
        String dateTo = add_guest_to_date_tv.getText().toString();
        String dateFrom = add_guest_from_date_tv.getText().toString();
        String timeTo = add_guest_to_time_tv.getText().toString();
        String timrFrom = add_guest_from_time_tv.getText().toString();
        String name = add_guest_name_ed.getText().toString();
        String phone = add_guest_phone_ed.getText().toString();
        // Only lengths are checked here: a phone needs at least 10 characters and a name at least
        // 3, with no check on the characters themselves.
        if (phone.length()<10) {
            App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_missing), getString(R.string.phone_not_valid));
            return;
        }
        if (name.length()<3) {
            App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_missing), getString(R.string.name_not_valid));
            return;
        }
        if (  (dateTo.equals("") || dateFrom.equals("")) ) {
            App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_missing), getString(R.string.all_date_fields));
            return;
        }
        // Times are optional as a pair. Both empty or both filled passes, but exactly one filled
        // is rejected.
        if ((timeTo.equals("") && !timrFrom.equals("")) || (!timeTo.equals("") && timrFrom.equals(""))){
            App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_missing), getString(R.string.all_time_fields));
            return;
        }

        // A selected toggle gives '1' and an unselected one gives '0', in list order. For example,
        // toggles 1 and 3 selected give "1010000".
        boolean isSelected = false;
        String daysData = "";
        for (int i = 0; i < add_guest_day_tvs.size(); i++) {
            if (add_guest_day_tvs.get(i).isSelected()) {
                daysData+= "1";
                isSelected = true;
            } else {
                daysData+= "0";
            }
        }
        // No day selected means every day
        if (! isSelected) {
            daysData = "1111111";
        }
        int deviceId = device.getRasberryId();
        // With no ports chosen, the dialog is shown and this call returns without sending. The
        // user must press the next button again after choosing.
        if (sendGuestPorts.equals("")) {
            new ChooseDevicePortDialog(mContext, device, new OnRespons() {
                @Override
                public void onSuccess(Object result) {
                    sendGuestPorts = (String) result;
                }

                @Override
                public void onError(String message) {

                }
            }).show();
            return;
        }
        // Shows the progress indicator until a reply arrives. Both callbacks hide it before
        // showing a dialog.
        MainActivity.showProgress();
        long timeZoneOffset = App.getTimeZoneOffset();
        DataApi.addGuestUser ( phone, name, deviceId, dateFrom, dateTo, daysData.replace(",,",","), timrFrom, timeTo, sendGuestPorts, timeZoneOffset, new DataApi.OnResponsCallBack() {

            @Override
            public void onSuccess(final Object result) {
                MainActivity.hideProgress();

                // The reply is treated as a link string. It is wrapped in an anchor for the
                // message body, while the share and copy buttons receive the raw text.
                final String response = (String) result;
                Spanned message = Html.fromHtml(mContext.getString(R.string.guest_added) + "<br><br>" + "<a href='"+ response +"'>"  + response +"</a>");

                App.alertUserWithTitleAndMessageAndClicks3(mContext, message, response, mContext.getString(R.string.success), mContext.getString(R.string.guest_added) + response, mContext.getString(R.string.ok), mContext.getString(R.string.share), mContext.getString(R.string.copy_link),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each of the three buttons leaves the screen first, unless the user has
                        // left it already. Share and copy then act on the response text.
                        if (isAdded()) mContext.onBackPressed();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isAdded()) mContext.onBackPressed();
                        // The share runs after the back press, so it uses mContext, which still
                        // refers to the activity.
                        App.share("", response, mContext);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isAdded()) mContext.onBackPressed();
                        App.copyText(response, mContext);
                    }
                });
            }

            @Override
            public void onError(String message) {

                MainActivity.hideProgress();

                // The server's error text is passed on to the shared alert helper.
                App.alertOnError(message, mContext, null);

            }
        });
    }
    /**
     * The picker opens on today's date, and limits passed as 0 are left unset. The chosen value is
     * written to textView only if the same-day order checks below pass.
     */
    private void showDateDialod(final TextView textView, final long miDate, final long maxDate) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        DatePickerDialog dateDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The date is built as dd/MM/yyyy with zero padding; day 5 of month index 2 in
                // 2024 gives "05/03/2024". DatePicker.getMonth is 0-based, hence the +1.
                String date = view.getDayOfMonth() + "";
                if (view.getDayOfMonth() <10) {
                    date = "0"+view.getDayOfMonth();
                }
                String month_ = "";
                if (view.getMonth()+1 <10) {
                    month_ = "/0"+(view.getMonth() + 1);
                } else {
                    month_ = "/" + (view.getMonth() + 1);
                }
                date += month_ + "/" + view.getYear();


                // For the start-date picker: if the chosen start date equals the end date and both
                // times are set, the start moment must not come after the end moment.
                if (textView == add_guest_from_date_tv) {
                    if ( !add_guest_to_time_tv.getText().toString().equals("")
                            &&!add_guest_from_time_tv.getText().toString().equals("")
                    &&  add_guest_to_date_tv.getText().toString().equals(date) ) {
                      long datef = TimeParse.getDateInMillisecond(date+" "+add_guest_from_time_tv.getText().toString());
                        long datet = TimeParse.getDateInMillisecond(add_guest_to_date_tv.getText().toString()+" "+add_guest_to_time_tv.getText().toString());
                        if (datef>datet) {
                            App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_missmatch), getString(R.string.start_time_after_end));
                            return;
                        }
                    }

                }
                // For the end-date picker: the chosen end date plus the end time must not fall
                // before the start date plus the start time.
                if (textView == add_guest_to_date_tv) {
                    if ( !add_guest_to_time_tv.getText().toString().equals("")
                            &&!add_guest_from_time_tv.getText().toString().equals("")
                            &&  add_guest_from_date_tv.getText().toString().equals(date) ) {
                        long datet = TimeParse.getDateInMillisecond(date+" "+add_guest_to_time_tv.getText().toString());
                        long datef = TimeParse.getDateInMillisecond(add_guest_from_date_tv.getText().toString()+" "+add_guest_from_time_tv.getText().toString());
                        if (datet<datef) {
                            App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_missmatch), getString(R.string.end_time_after_start));
                            return;
                        }
                    }
                }
                // This line is reached only when no check returned early. A rejected date
                // therefore leaves the field's previous text unchanged.
                textView.setText(date);
            }
        }, year, month, day);
        // A value of 0 is the "no limit" marker used by both date-row listeners.
        if (miDate != 0) {
            dateDialog.getDatePicker().setMinDate(miDate);
        }
        if (maxDate != 0) {
            dateDialog.getDatePicker().setMaxDate(maxDate);
        }
        dateDialog.show();
    }

    /**
     * Bounds of -1 disable the checks. For any other value, the new time is compared with the
     * current text of the opposite time field rather than with the value passed in, so only
     * whether the bound is -1 matters.
     */
    private void showTimeDialod(final TextView textView, final long minTime, final long maxTime) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        boolean is24HourFormat = DateFormat.is24HourFormat(App.app);
        TimePickerDialog timeDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
                String mhour = timePicker.getHour() + "";
                if (timePicker.getHour() <10) {
                    mhour = "0"+timePicker.getHour();
                }
                // The hour and minute are zero-padded to HH:mm. For example, 9:05 becomes "09:05"
                // and 14:30 stays "14:30".
                String time = mhour +":"+timePicker.getMinute();
                if (timePicker.getMinute() <10) {
                    time = mhour +":"+"0" +timePicker.getMinute();
                }
                // This check is active only for the start-time row and rejects a start later than
                // the current end time.
                if (maxTime != -1 && TimeParse.getDateInMillisecond(time) > TimeParse.getDateInMillisecond(add_guest_to_time_tv.getText().toString()) ) {
                    App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_missmatch), getString(R.string.end_time_after_start));
                    return;
                }
                // This check is active only for the end-time row and rejects an end earlier than
                // the current start time.
                if (minTime != -1 && TimeParse.getDateInMillisecond(time) < TimeParse.getDateInMillisecond(add_guest_from_time_tv.getText().toString()) ) {
                    App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_missmatch), getString(R.string.start_time_after_end));
                    return;
                }
                // This line runs only when both bound checks pass, so a rejected time leaves the
                // field as it was.
                textView.setText(time);
            }
        }, hour, minutes,is24HourFormat);
        timeDialog.show();
    }

    /**
     * Opens an inline date-and-time picker inside containerView. An i of 1 targets the start field
     * and defaults to now; any other value targets the end field and defaults to one hour later.
     * Each selection fills a display field and a server-format string.
     */
    private void showTimeDialod_(final int i) {
        App.keyboardDown(mContext);
        Date now = new Date();
        Date tillDate = new Date();
        // The picker range is from now to seven days ahead.
        tillDate.setTime(tillDate.getTime() + (7 * 24 * 60 * 60 * 1000));
        Date minutDate = new Date();
        Date def = new Date();
        // The default for the end picker is one hour after now.
        def.setTime((now.getTime()  + ( 60 * 60 * 1000)));

        SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM");
        // The container must be visible before the builder displays the picker inside it.
        containerView.setVisibility(View.VISIBLE);
        boolean is24HourFormat = DateFormat.is24HourFormat(App.app);
        new SingleDateAndTimePickerDialog.Builder(mContext, containerView).minDateRange(minutDate).maxDateRange(tillDate).displayAmPm(is24HourFormat).displayListener(new SingleDateAndTimePickerDialog.DisplayListener() {
            @Override
            public void onDisplayed(SingleDateAndTimePicker picker) {
            }
        }).setDayFormatter(format).defaultDate(i == 1 ? now : def).title(i == 1 ? mContext.getString(R.string.from_time) : mContext.getString(R.string.to_time)).listener(new SingleDateAndTimePickerDialog.Listener() {
            @Override
            public void onDateSelected(Date date) {
                // A start selection sets the from-date text and startTimeServer; any other
                // selection sets the to-date text and endTimeServer, both using dateFormatServer.
                if (i == 1 ) {
                    add_guest_from_date_tv.setText(TimeParse.getDateFull(date.getTime()));
                    startTimeServer = TimeParse.getDateByFormatStatic(date.getTime(),dateFormatServer);
                } else {
                    add_guest_to_date_tv.setText(TimeParse.getDateFull(date.getTime()));
                    endTimeServer =  TimeParse.getDateByFormatStatic(date.getTime(),dateFormatServer);
                }
            }
        }).display();
    }

    @Override
    public void onPause() {
        // The flag is cleared before the superclass call, so it is already false during the rest
        // of the pause.
        isOnTop = false;
        super.onPause();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onResume() {
        // The flag is set before the superclass call, marking this form as the visible screen.
        isOnTop = true;
        super.onResume();
    }
    @Override
    public boolean onBackPressedFragment() {
        return false;
    }
}
