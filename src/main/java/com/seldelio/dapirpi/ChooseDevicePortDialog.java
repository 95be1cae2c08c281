/*
 * Dialog that lists a device's ports and collects the chosen port numbers into a comma-separated
 * string. The adapter's select and delete callbacks add or remove entries in arrPorts. The string
 * keeps a leading comma so that every entry sits between commas for matching. The next button
 * strips that comma, passes the string to onRespons.onSuccess and dismisses the dialog.
 */
package com.seldelio.dapirpi;

import Adapters.ChooseDevicePortsAdapter;

import Interfaces.IDeleteSelected;
import Interfaces.ISelected;
import Interfaces.OnRespons;

import Model.Device;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

public class ChooseDevicePortDialog extends Dialog {

    private static final String TAG = "AddressDialog";
    public Dialog d;
    ListView choose_device_port_listview;
    ISelected iSelected;
    ViewGroup container;

    /**
     * Entries are stored as ",3,7". If nothing is selected it stays empty, and onSuccess then
     * receives an empty string.
     */
    String arrPorts = "";

    Device device;
    public Activity activity;
    OnRespons onRespons;

    public ChooseDevicePortDialog(Activity activity, Device device , OnRespons onRespons) {
        super(activity);

        this.device = device;
        this.onRespons = onRespons;
        this.activity = activity;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_device_port_dialog);

        choose_device_port_listview = (ListView) findViewById(R.id.choose_device_port_listview);
        container = (ViewGroup) findViewById(R.id.container);

        ChooseDevicePortsAdapter adapter = new ChooseDevicePortsAdapter(activity, device);
        adapter.setSelectedCallback(new ISelected() {
            @Override
            public void OnSelected(Object caller, int portNo) {

                // match whole entries so that e.g. port 1 is not found inside ",12"
                if (!(arrPorts + ",").contains(","+portNo+",")){
                    arrPorts += ","+portNo;
                }
            }
        });

        adapter.setDeleteSelectedCallback(new IDeleteSelected() {
            @Override
            public void OnSelected(Object caller, int portNo) {

                // Appending a comma lets the last entry match too. For example, ",3,7" becomes
                // ",3,7,"; removing 3 gives ",7,", and cutting the trailing comma leaves ",7".
                if ((arrPorts + ",").contains(","+portNo+",")){
                    arrPorts = (arrPorts + ",").replace("," + portNo + ",",",");
                    arrPorts = arrPorts.substring(0, arrPorts.length() - 1);
                }
            }
        });

        findViewById(R.id.add_guest_next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the leading separator is dropped, so ",3,7" is reported as "3,7".
                if (arrPorts.startsWith(",")){
                    arrPorts = arrPorts.replaceFirst(",","");
                }

                onRespons.onSuccess(arrPorts);
                dismiss();
            }
        });

        choose_device_port_listview.setAdapter(adapter);
        Utils.setListViewHeightBasedOnChildren(choose_device_port_listview);
    }

    public void setSelectedCallback(ISelected iSelected) {
        this.iSelected = iSelected;
    }

}
