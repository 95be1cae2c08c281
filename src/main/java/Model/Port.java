/*
 * Describes one port of a Device. Server values are filled from one JSON entry by getFromJson,
 * which also records the owning device. Device.getFromJson may also link a type-3 port to the
 * device's type-4 port. Besides server data, each port carries client-side values: a state
 * (STATE_CLOSE at first), two enabled flags (true at first) and a header flag (false at first).
 * These change only through setters and toggleState. getIconResource, getStateStr and getGPIO turn
 * the stored numbers into drawables, strings and a GPIO label.
 */
package Model;

import android.util.Log;

import com.seldelio.dapirpi.App;
import com.seldelio.dapirpi.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Port {
    int id;
    /**
     * The owning device's type-4 port, set by Device.getFromJson only on type-3 ports; on every
     * other port it stays null.
     */
    Port portType4;
    int rasberryDevice;
    int portNo;

    public Port getPortType4() {
        return portType4;
    }

    public void setPortType4(Port portType4) {
        this.portType4 = portType4;
    }

    /**
     * Marks the first port of a device, whose row shows the device name; setHeader returns this
     * so it can be chained.
     */
    boolean isHeader=false;

    public boolean isHeader() {
        return isHeader;
    }

    public Port setHeader(boolean header) {
        isHeader = header;return this;
    }

    /**
     * The owning device, set by getFromJson as a back-reference.
     */
    Device device;

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return "Port{" +
                "id=" + id +
                ", rasberryDevice=" + rasberryDevice +
                ", portNo=" + portNo +
                ", portDelay=" + portDelay +
                ", portType=" + portType +
                ", icon=" + icon +
                ", closePort=" + closePort +
                ", PortName='" + PortName + '\'' +
                '}';
    }

    /**
     * Port type values drive Device routing: 1 is the open port and starts in STATE_START, 3 gets
     * the type-4 link, and 4 and 5 are kept out of the device's list.
     */
    int portDelay;
    int portType;
    int icon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRasberryDevice() {
        return rasberryDevice;
    }

    public void setRasberryDevice(int rasberryDevice) {
        this.rasberryDevice = rasberryDevice;
    }

    public int getPortNo() {
        return portNo;
    }

    public void setPortNo(int portNo) {
        this.portNo = portNo;
    }

    public int getPortDelay() {
        return portDelay;
    }

    public void setPortDelay(int portDelay) {
        this.portDelay = portDelay;
    }

    public int getPortType() {
        return portType;
    }

    public void setPortType(int portType) {
        this.portType = portType;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * Maps icon codes 1 to 6 to app drawables. Any other code, including an unset icon of 0,
     * returns 0, which means no drawable.
     */
    public int getIconResource() {
        switch (icon) {
            case 1:
                return R.drawable.ic_light3;
            case 2:
                return R.drawable.ic_garage3;
            case 3:
                return R.drawable.ic_door2;
            case 4:
                return R.drawable.ic_home3;
            case 5:
                return R.drawable.ic_rav_barihach;
            case 6:
                return R.drawable.ic_other;

            default:
                return 0;
        }
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getClosePort() {
        return closePort;
    }

    public void setClosePort(int closePort) {
        this.closePort = closePort;
    }

    public String getPortName() {
        return PortName;
    }

    public void setPortName(String portName) {
        PortName = portName;
    }

    int closePort;
    String PortName;

    /**
     * Fills this port in place and returns it, and always records the owning device before
     * parsing. Keys are read only when present. A JSONException stops parsing at that point, is
     * printed, and the partly filled port is still returned.
     */
    public Port getFromJson(JSONObject json, Device device) {

        Log.d("f", "Region getFromJson json: " + json);
        this.device = device;
        try {
            if (json.has("id")) {
                id = json.getInt("id");
            }
            if (json.has("rasberryDevice")) {
                rasberryDevice = json.getInt("rasberryDevice");
            }
            if (json.has("portNo")) {
                portNo = json.getInt("portNo");
            }
            if (json.has("portDelay")) {
                portDelay = json.getInt("portDelay");
            }
            if (json.has("portType")) {
                portType = json.getInt("portType");
            }
            if (json.has("icon")) {
                icon = json.getInt("icon");
            }
            // getString returns a JSON null as the text "null", so this guard leaves closePort at
            // its current value instead of letting getInt throw and skip PortName.
            if (json.has("closePort") && !json.getString("closePort").equals("null")) {
                closePort = json.getInt("closePort");
            }

            if (json.has("PortName")) {
                PortName = json.getString("PortName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Numeric port states. STATE_OPEN_2 has the same value 1 as STATE_OPEN, so the two cannot be
     * told apart. STATE_CLOSE_2 (4) and STATE_START (5) are distinct values. New ports start in
     * STATE_CLOSE.
     */
    public static final int STATE_OPEN = 1;
    public static final int STATE_CLOSE = 3;
    public static final int STATE_OPEN_2 = 1;
    public static final int STATE_CLOSE_2 = 4;
    public static final int STATE_START = 5;
    int state = STATE_CLOSE;

    /**
     * Only state 1 flips to 3; every other value, including 4 and 5, becomes 1. Example: a type-1
     * port in STATE_START toggles to 1, then to 3, then back to 1.
     */
    public void toggleState() {
        if (state == STATE_OPEN)
            state = STATE_CLOSE;
        else
            state = STATE_OPEN;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * Picks the resource named closed only when the state is 1; any other state, including
     * STATE_START, gives the resource named open.
     */
    public String getStateStr() {
        if (state == STATE_OPEN)
            return App.app.getString(R.string.closed);
        else
            return App.app.getString(R.string.open);
    }

    /**
     * Both enabled flags start true and change only through their setters; nothing in the parsing
     * code touches them.
     */
    boolean enabled = true;

    public void setEnabled(boolean e) {
        enabled = e;
    }

    public boolean getEnabled() {
        return enabled;
    }

    boolean enabled2 = true;

    public void setEnabled2(boolean e) {
        enabled2 = e;
    }

    public boolean getEnabled2() {
        return enabled2;
    }


    /**
     * Pads single-digit port numbers with one zero: port 7 gives "GPIO07", and port 14 gives
     * "GPIO14".
     */
    public String getGPIO() {
        if (getPortNo() < 10)
            return "GPIO0" + getPortNo();
        else
            return "GPIO" + getPortNo();
    }

    public String getTopic() {
        return "";
    }
}
