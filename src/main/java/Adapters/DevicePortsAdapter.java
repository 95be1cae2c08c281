/*
 * Lists the ports of several devices in one scrolling list, grouped under device-name bars, and
 * turns taps into callbacks. The constructor flattens every device's ports into myDevicesPorts in
 * device order. getView refills each reused row from its Port: name, icon, one or two switches
 * styled by port type and state, the add-guest button and the header bar. Enabled switch taps
 * report the Port with 1 or 2 to iSelected, and add-guest taps report the device to
 * iSelectedAddGuest. Callbacks are read at tap time, so they may be set after the list is shown.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldelio.dapirpi.App;
import com.seldelio.dapirpi.DataApi;
import com.seldelio.dapirpi.R;

import java.util.ArrayList;

public class DevicePortsAdapter extends BaseAdapter {
    private final static String TAG = "DevicePortsAdapter";
    private LayoutInflater inflater;
    private Context context;
    ISelected iSelected, iSelectedAddGuest;
    IDeleteSelected iDeleteSelected;
    int pad = (App.dpiToPixels(15));
    int padStart = (App.dpiToPixels(5));
    /**
     * This keeps the caller's list reference; rows come only from myDevicesPorts.
     */
    ArrayList<Device> myDevices = new ArrayList<Device>();
    ArrayList<Port> myDevicesPorts = new ArrayList<Port>();

    public DevicePortsAdapter(Context context, ArrayList<Device> devices) {
        this.myDevices = devices;
        this.context = context;
        this.inflater = LayoutInflater.from(context);


        // For example, device A with 2 ports and device B with 3 ports give 5 rows. Rows 0 and 2
        // are headers because i restarts at 0 for each device, so each device's name bar sits
        // above its first port.
        for (int c = 0; c < devices.size(); c++) {
            for (int i = 0; i < devices.get(c).getArrPorts().size(); i++) {
                myDevicesPorts.add(devices.get(c).getArrPorts().get(i).setHeader(i == 0));
            }
        }
    }

    /**
     * Caches every view a row touches, looked up once on inflation and stored in the view's tag
     * for reuse.
     */
    public static class ViewHolder {
        ImageView port_ic_iv;
        TextView port_name_tv, port_switch_1_label_tv, port_switch_1_center_tv, port_switch_2_label_tv, port_switch_2_center_tv, adapter_device_name_tv;

        RelativeLayout switch_1_rel_disabled, switch_1_rel_click, switch_2_rel_disabled, switch_2_rel_click;
        RelativeLayout device_name_top_rel, port_switch_1_center_rel, port_switch_2_center_rel;
        LinearLayout switch_2_lin;

        Button adapter_add_guest_btn;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return myDevicesPorts.size();
    }

    @Override
    public Port getItem(int i) {
        return myDevicesPorts.get(i);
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

        try {
            final ViewHolder holder;

            // A row is inflated and its views looked up only when no reused view is passed in.
            // Otherwise the holder in the tag is reused, which is why each call below has to set
            // every part of the row again.
            if (view == null) {
                view = inflater.inflate(R.layout.device_port_cell, viewGroup, false);
                holder = new ViewHolder();
                holder.port_ic_iv = (ImageView) view.findViewById(R.id.port_ic_iv);
                holder.port_name_tv = (TextView) view.findViewById(R.id.port_name_tv);
                holder.port_switch_1_center_tv = (TextView) view.findViewById(R.id.port_switch_1_center_tv);
                holder.port_switch_1_label_tv = (TextView) view.findViewById(R.id.port_switch_1_label_tv);
                holder.adapter_device_name_tv = (TextView) view.findViewById(R.id.adapter_device_name_tv);
                holder.port_switch_2_center_tv = (TextView) view.findViewById(R.id.port_switch_2_center_tv);
                holder.port_switch_2_label_tv = (TextView) view.findViewById(R.id.port_switch_2_label_tv);

                holder.switch_2_lin = (LinearLayout) view.findViewById(R.id.switch_2_lin);

                holder.device_name_top_rel = (RelativeLayout) view.findViewById(R.id.device_name_top_rel);
                holder.port_switch_1_center_rel = (RelativeLayout) view.findViewById(R.id.port_switch_1_center_rel);
                holder.port_switch_2_center_rel = (RelativeLayout) view.findViewById(R.id.port_switch_2_center_rel);


                holder.switch_1_rel_disabled = (RelativeLayout) view.findViewById(R.id.switch_1_rel_disabled);
                holder.switch_2_rel_disabled = (RelativeLayout) view.findViewById(R.id.switch_2_rel_disabled);
                holder.adapter_add_guest_btn = (Button) view.findViewById(R.id.adapter_add_guest_btn);

                holder.switch_1_rel_click = (RelativeLayout) view.findViewById(R.id.switch_1_rel_click);
                holder.switch_2_rel_click = (RelativeLayout) view.findViewById(R.id.switch_2_rel_click);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final Port myPort = getItem(i);


            holder.port_name_tv.setText(myPort.getPortName());
            holder.port_ic_iv.setImageResource(myPort.getIconResource());

            // Tapping the icon asks DataApi for this port's status. Both result callbacks are
            // empty, so the row does nothing with the reply.
            holder.port_ic_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataApi.broadcastMessageGetStatus(myPort.getDevice(), myPort, new DataApi.OnResponsCallBack() {
                        @Override
                        public void onSuccess(Object object) {

                        }

                        @Override
                        public void onError(String errorMsg) {

                        }
                    });
                }
            });
            // The add-guest button shows only when the port's device returns true from
            // isAllowGuest(), and a tap passes that device with 0 as the number.
            holder.adapter_add_guest_btn.setVisibility(myPort.getDevice().isAllowGuest() ? View.VISIBLE : View.GONE);
            holder.adapter_add_guest_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (iSelectedAddGuest != null) {
                        iSelectedAddGuest.OnSelected(myPort.getDevice(), 0);
                    }
                }
            });
            // Paddings are cleared first, so a row reused from a type 1, 3 or 4 port does not keep
            // that spacing when it now shows a type 2 port. The paired cases below add pad back.
            holder.port_switch_1_center_rel.setPadding(0, 0, 0, 0);
            holder.port_switch_2_center_rel.setPadding(0, 0, 0, 0);
            holder.port_switch_1_center_tv.setPadding(0, 0, 0, 0);
            holder.port_switch_2_center_tv.setPadding(0, 0, 0, 0);
            // Port type picks the layout: 1 is an on/off pair coloured by state, 3 and 4 are an
            // on/off pair with fixed colours, and 2 is a single push button.
            switch (myPort.getPortType()) {

                case 1:
                    holder.port_switch_1_label_tv.setText(R.string.turn_on);
                    holder.port_switch_2_label_tv.setText(R.string.turn_off);

                    holder.port_switch_1_center_tv.setText(R.string.on);
                    holder.port_switch_2_center_tv.setText(R.string.off);

                    // STATE_START and any other state give the first switch the plain background
                    // and gray text. STATE_OPEN instead gives the first switch the blue background
                    // and the second switch black text.
                    if (myPort.getState() == Port.STATE_START) {
                        holder.port_switch_2_center_tv.setTextColor(App.getMyColor(R.color.white));
                        holder.port_switch_1_center_tv.setTextColor(App.getMyColor(R.color.app_gray_border));
                        holder.port_switch_1_center_tv.setBackgroundResource(R.drawable.switch_squer_bg_on);
                        holder.port_switch_2_center_tv.setBackgroundResource(R.drawable.switch_squer_bg_off);
                    } else if (myPort.getState() == Port.STATE_OPEN) {
                        holder.port_switch_1_center_tv.setTextColor(App.getMyColor(R.color.white));
                        holder.port_switch_2_center_tv.setTextColor(App.getMyColor(R.color.Black));

                        holder.port_switch_1_center_tv.setBackgroundResource(R.drawable.switch_squer_bg_on_blue);
                        holder.port_switch_2_center_tv.setBackgroundResource(R.drawable.switch_squer_bg_on);
                    } else {
                        holder.port_switch_2_center_tv.setTextColor(App.getMyColor(R.color.White));
                        holder.port_switch_1_center_tv.setTextColor(App.getMyColor(R.color.app_gray_border));
                        holder.port_switch_1_center_tv.setBackgroundResource(R.drawable.switch_squer_bg_on);
                        holder.port_switch_2_center_tv.setBackgroundResource(R.drawable.switch_squer_bg_off);
                    }
                    holder.port_switch_1_center_rel.setPadding(pad, pad, pad, pad);
                    holder.port_switch_2_center_rel.setPadding(pad, pad, pad, pad);

                    holder.switch_2_lin.setVisibility(View.VISIBLE);
                    break;
                case 3:

                    holder.port_switch_1_label_tv.setText(R.string.turn_on);
                    holder.port_switch_2_label_tv.setText(R.string.turn_off);

                    holder.port_switch_1_center_tv.setText(R.string.on);
                    holder.port_switch_2_center_tv.setText(R.string.off);

                    holder.port_switch_1_center_tv.setBackgroundResource(R.drawable.switch_squer_bg_on);
                    holder.port_switch_2_center_tv.setBackgroundResource(R.drawable.switch_squer_bg_off);


                    // Both switch text colours are set here, so a recycled row keeps none of its
                    // previous port's colours.
                    holder.port_switch_1_center_tv.setTextColor(App.getMyColor(R.color.app_gray_border));
                    holder.port_switch_2_center_tv.setTextColor(App.getMyColor(R.color.white));
                    holder.port_switch_1_center_rel.setPadding(pad, pad, pad, pad);
                    holder.port_switch_2_center_rel.setPadding(pad, pad, pad, pad);
                    holder.switch_2_lin.setVisibility(View.VISIBLE);


                    break;
                case 4:
                    holder.port_switch_1_label_tv.setText(R.string.turn_on);
                    holder.port_switch_2_label_tv.setText(R.string.turn_off);
                    holder.port_switch_1_center_tv.setText(R.string.on);
                    holder.port_switch_2_center_tv.setText(R.string.off);

                    holder.port_switch_1_center_tv.setBackgroundResource(R.drawable.switch_squer_bg_on);
                    holder.port_switch_2_center_tv.setBackgroundResource(R.drawable.switch_squer_bg_off);


                    holder.port_switch_1_center_tv.setTextColor(App.getMyColor(R.color.app_gray_border));
                    holder.port_switch_2_center_tv.setTextColor(App.getMyColor(R.color.white));
                    holder.port_switch_1_center_rel.setPadding(pad, pad, pad, pad);
                    holder.port_switch_2_center_rel.setPadding(pad, pad, pad, pad);


                    holder.switch_2_lin.setVisibility(View.VISIBLE);


                    break;
                // The push type uses the port's state text as the label. It hides the second
                // switch with INVISIBLE, which, unlike GONE, keeps that switch's space in the
                // layout.
                case 2:
                    holder.port_switch_1_center_tv.setText(R.string.push);
                    holder.port_switch_1_center_tv.setBackgroundResource(R.drawable.switch_circle_bg_);
                    holder.port_switch_1_label_tv.setText(myPort.getStateStr());

                    holder.switch_2_lin.setVisibility(View.INVISIBLE);
                    holder.port_switch_1_center_rel.setPadding(0, 0, 0, 0);
                    holder.port_switch_2_center_rel.setPadding(0, 0, 0, 0);
                    break;

            }


            // A disabled switch loses its click listener and gets a translucent gray overlay. An
            // enabled one clears the overlay with colour 0, which is fully transparent, and on tap
            // reports the Port with 1 to iSelected.
            if (!myPort.getEnabled()) {
                holder.switch_1_rel_click.setOnClickListener(null);
                holder.switch_1_rel_disabled.setBackgroundColor(App.getMyColor(R.color.app_gray_transparent));
            } else {
                holder.switch_1_rel_disabled.setBackgroundColor(0);
                holder.switch_1_rel_click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (iSelected != null) {
                            iSelected.OnSelected(myPort, 1);
                        }
                    }
                });
            }


            //1=on
            //2=off


            if (!myPort.getEnabled2()) {
                // The second switch is governed by getEnabled2, independently of the first, and
                // reports the Port with 2.
                holder.switch_2_rel_click.setOnClickListener(null);
                holder.switch_2_rel_disabled.setBackgroundColor(App.getMyColor(R.color.app_gray_transparent));
            } else {
                holder.switch_2_rel_disabled.setBackgroundColor(0);
                holder.switch_2_rel_click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (iSelected != null) {
                            iSelected.OnSelected(myPort, 2);
                        }

                    }
                });
            }


            // Only the first port of each device, as marked in the constructor, shows the name
            // bar. The name text is set on every row, so a reused header row always shows its own
            // device.
            holder.device_name_top_rel.setVisibility(myPort.isHeader() ? View.VISIBLE : View.GONE);

            holder.adapter_device_name_tv.setText(myPort.getDevice().getDevice_name());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    public void setDeleteSelectedCallback(IDeleteSelected iDeleteSelected) {
        this.iDeleteSelected = iDeleteSelected;
    }

    /**
     * Only stores the callback. The click listeners read the field when a tap happens and skip the
     * call while it is null.
     */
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
