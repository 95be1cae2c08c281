/*
 * A password-gated dialog for setting up a device or for removing the user from one. Both action
 * buttons first compare the typed text with the password held in LocalData. Setup then hands off
 * to the main fragment and closes the dialog. Remove swaps the form for a list of locally stored
 * devices. Each row asks for confirmation, calls DataApi.removeUserFromDevice with that row's
 * hardware id and, on success, closes the dialog and refreshes the main fragment. The list is
 * written into the static DataApi.devices, so any other code reading that field sees the same
 * list.
 */
package Fragments;

import Model.Device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldelio.dapirpi.App;
import com.seldelio.dapirpi.DataApi;
import com.seldelio.dapirpi.LocalData;
import com.seldelio.dapirpi.MainActivity;
import com.seldelio.dapirpi.R;

import java.util.ArrayList;

/**
 * Acts as the click listener for all three buttons; onClick picks the action from the view id.
 */
public class DialogCellularPassword extends Dialog implements View.OnClickListener {

    /**
     * Typed as MainActivity so that alerts and string lookups run against the hosting activity; it
     * is also handed to the row adapter.
     */
    public MainActivity activity;
    public Dialog d;
    public Button btnCancel, btnSetup, btnRemove;
    private TextView txtPassword, etPhoneNaumber;
    public static final String PASSWORD = "CHANGE_ME";

    public DialogCellularPassword(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Adds nothing to Dialog.show(); the views are wired in onCreate, which the platform runs on
     * the first show.
     */
    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cellular_password);
        btnRemove = (Button) findViewById(R.id.btnRemove);
        btnSetup = (Button) findViewById(R.id.btnSetup);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        txtPassword = (TextView) findViewById(R.id.etPassword);
        etPhoneNaumber = (TextView) findViewById(R.id.etPhoneNaumber);
        btnCancel.setOnClickListener(this);
        btnSetup.setOnClickListener(this);
        btnRemove.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnSetup:
            case R.id.btnRemove:
                // Setup and Remove share the password check; once it passes, the id is tested
                // again below to pick the action.
                String password = txtPassword.getText().toString();
                // Runs before the check, so the phone field disappears on any Setup or Remove
                // press, even when the password is rejected.
                etPhoneNaumber.setVisibility(View.GONE);
                // Compares against the value RegisterFragment stores with setUserPassword after a
                // successful validation. On a mismatch, an error alert is shown and the dialog
                // stays open for another try.
                if (!LocalData.getUserPassword().equals(password)) {
                    App.alertUserWithTitleAndMessageAndClick(activity, activity.getString(R.string.error), activity.getString(R.string.password_not_match), null);
                    return;
                }
                // Calls setupNewDevice(false) on the main fragment and closes the dialog;
                // mainFragment is not null-checked here, unlike in the removal path below.
                if (v.getId() == R.id.btnSetup) {
                    App.getViewManager().mainFragment.setupNewDevice(false);
                    dismiss();
                }
                // Removal keeps the dialog open and turns it into a device picker; the dialog is
                // dismissed only after a removal succeeds.
                if (v.getId() == R.id.btnRemove) {
                    setList();
                }

                break;
            default:
                break;
        }

    }

    /**
     * Loads the devices from LocalData into the shared static DataApi.devices, hides the password
     * form container lin1 and shows the list. Calling it again builds a new adapter from a fresh
     * load.
     */
    private void setList() {
        DataApi.devices = LocalData.getDevices();
        ListView list = (ListView) findViewById(R.id.device_list);
        findViewById(R.id.lin1).setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        MyAdapter m = new MyAdapter(activity, DataApi.devices);
        list.setAdapter(m);
    }

    /**
     * A minimal ListAdapter over the device list; each row shows a name and a hardware id, and
     * taps go to a listener set on each row view rather than to the ListView's item-click
     * callback.
     */
    class MyAdapter implements ListAdapter {

        ArrayList<Device> devices;
        Activity activity;

        public MyAdapter(Activity context, ArrayList<Device> devices1) {
            devices = devices1;
            activity = context;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Every position reports itself as disabled; row taps are handled by the listener that
         * getView attaches to each row view.
         */
        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        /**
         * Inflates a new row on every call, ignoring the recycled view, and fills tv_name and
         * tv_id from the device at that position. The captured position is read again inside the
         * click callbacks, so they index into devices as it stands at the time of the tap.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(R.layout.list_item_layout, null);
            TextView tvId = (TextView) rowView.findViewById(R.id.tv_id);
            TextView tvName = (TextView) rowView.findViewById(R.id.tv_name);
            tvName.setText(devices.get(position).getDevice_name());
            tvId.setText(devices.get(position).getHardwareId());
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The confirmation text is the remove prompt, a newline, then the device name
                    // and hardware id separated by two spaces, e.g. name "Hall" and id "7" give
                    // "…\nHall  7".
                    App.alertUserWithTitleAndMessageAndClickYN(activity, activity.getString(R.string.confirm),
                            activity.getString(R.string.remove_user_from_device) + "\n" + devices.get(position).getDevice_name() + "  " + devices.get(position).getHardwareId(),
                            activity.getString(R.string.ok), activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Progress is shown before the network call and hidden in both
                                    // the success and the error callback.
                                    MainActivity.showProgress();
                                    DataApi.removeUserFromDevice(devices.get(position).getHardwareId(), new DataApi.OnResponsCallBack() {
                                        @Override
                                        public void onSuccess(Object object) {
                                            MainActivity.hideProgress();
                                            // The alert's click handler, not the removal itself,
                                            // is what closes the dialog and refreshes the main
                                            // fragment.
                                            App.alertUserWithTitleAndMessage(activity, activity.getString(R.string.success), activity.getString(R.string.user_removed), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dismiss();
                                                    // Skips the refresh when no main fragment is set;
                                                    // the dialog is dismissed either way. closeMenu runs
                                                    // before getUserData(true).
                                                    if(App.getViewManager().mainFragment!=null){
                                                        App.getViewManager().mainFragment.closeMenu();
                                                        App.getViewManager().mainFragment.getUserData(true);
                                                    }

                                                }
                                            },true);
                                        }

                                        @Override
                                        public void onError(String error) {
                                            MainActivity.hideProgress();
                                            App.alertOnError(error, activity, null);
                                        }
                                    });
                                }
                            }, null);

                }
            });
            return rowView;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // every row uses view type 0
            return 1;
        }

        /**
         * Reports non-empty even when devices has no entries; getCount then returns 0 and no rows
         * are drawn.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * Observer registration is ignored, so the ListView is never told about changes to
         * devices; a refresh needs a new adapter, as setList builds.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public int getCount() {
            return devices.size();
        }

        /**
         * getItem returns null and getItemId returns 0 for every position; rows read from devices
         * directly instead.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
