/*
 * Shows one device's ports as a list of checkboxes and keeps the port numbers the user has ticked.
 * The constructor copies the device's ports into myDevicePorts. getView sets each row's name and
 * checkbox from checkedPorts. Each checkbox change updates checkedPorts and reports the port
 * number to the select or delete callback. The listener calls both callbacks without a null check,
 * so setSelectedCallback and setDeleteSelectedCallback must be called before the user toggles a
 * box.
 */
package Adapters;

import Interfaces.IDeleteSelected;
import Interfaces.ISelected;

import Model.Device;
import Model.Port;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.seldelio.dapirpi.App;
import com.seldelio.dapirpi.R;

import java.util.ArrayList;

public class ChooseDevicePortsAdapter extends BaseAdapter {
    private final static String TAG = "DevicePortsAdapter";
    private LayoutInflater inflater;
    private Context context;
    ISelected iSelected;
    ISelected iSelectedAddGuest;
    IDeleteSelected iDeleteSelected;
    int pad = (App.dpiToPixels(15));
    Device device;
    /**
     * Rows follow the device's port order. checkedPorts holds port numbers, not row positions, so
     * a tick stays with its port when rows are reused.
     */
    ArrayList<Port> myDevicePorts = new ArrayList<Port>();
    ArrayList<Integer> checkedPorts = new ArrayList<Integer>();

    public ChooseDevicePortsAdapter(Context context, Device device) {
        this.device = device;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Only the first port (i == 0) is marked as a header, and the list holds whatever
        // setHeader returns.
        for (int i = 0; i < device.getArrPorts().size(); i++) {
            myDevicePorts.add(device.getArrPorts().get(i).setHeader(i == 0));
        }
    }

    /**
     * Holds the row's checkbox and label. They are looked up once when the row is inflated and
     * kept in the view's tag, so a reused row skips the lookups.
     */
    public static class ViewHolder {
        CheckBox device_port_cell_cb;
        TextView device_port_cell_tv;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return myDevicePorts.size();
    }

    @Override
    public Port getItem(int i) {
        return myDevicePorts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Any exception while filling the row is printed, and the view is still returned as far as
        // it got filled.
        try {
            final ViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.choose_device_port_cell, viewGroup, false);
                holder = new ViewHolder();
                holder.device_port_cell_cb = (CheckBox) view.findViewById(R.id.device_port_cell_cb);
                holder.device_port_cell_tv = (TextView) view.findViewById(R.id.device_port_cell_tv);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final Port myPort = getItem(i);

            holder.device_port_cell_tv.setText(myPort.getPortName());

            // The listener is replaced before the checked state is set from checkedPorts, so a
            // recycled row never fires the callback of the port it showed before.
            holder.device_port_cell_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        // The contains check keeps each port number in checkedPorts at most once,
                        // however often its box is ticked.
                        if (!checkedPorts.contains(myPort.getPortNo())) checkedPorts.add(myPort.getPortNo());
                        iSelected.OnSelected(null, myPort.getPortNo());
                    } else {
                        // Integer.valueOf makes this remove by value. With checkedPorts [5, 3] and
                        // port 3, remove(3) on an int would target index 3, while this removes the
                        // element 3 and leaves [5].
                        checkedPorts.remove(Integer.valueOf(myPort.getPortNo()));
                        iDeleteSelected.OnSelected(null, myPort.getPortNo());
                    }
                }
            });
            holder.device_port_cell_cb.setChecked(checkedPorts.contains(myPort.getPortNo()));


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    public void setDeleteSelectedCallback(IDeleteSelected iDeleteSelected) {
        this.iDeleteSelected = iDeleteSelected;
    }

    public void setSelectedCallback(ISelected iSelected) {
        this.iSelected = iSelected;
    }

    public void setSelectedAddGuestCallback(ISelected iSelectedAddGuest) {
        this.iSelectedAddGuest = iSelectedAddGuest;
    }

    public static String getTAG() {
        return "";
    }
}
