/*
 * Holds one controller device, built either from a server JSON object or from a scanned iBeacon,
 * and can be passed between Android components as a Parcelable. getFromJson fills the scalar
 * fields and wifi and beacon data in place. It then turns every entry of arrPorts into a Port,
 * routes each one by its port type and links type-3 ports to the device's type-4 port. The parcel
 * constructor and writeToParcel have to handle the same fields in the same order. Ports are not
 * parcelled. The remaining members are plain accessors, with getOpenPort and the two toString
 * forms reading the port list.
 */
package Model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Parcelable {

    /**
     * Rebuilds a device through the protected parcel constructor; newArray only allocates an array
     * of the requested size, with every slot null.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
    /**
     * Keeps the last object passed to getFromJson exactly as it was given; it is not written to
     * the parcel.
     */
    JSONObject json;
    String hardwareId;
    int id;
    int rasberryId;
    int AdminUserId;
    int UserId;
    int numberPorts;
    String created;
    String fromDate;
    String toDate;
    String weekDays;
    String fromHour;
    String toHour;
    String code;
    String name;
    String lastIp;
    String device_name;
    boolean isAdmin;
    boolean allowGuest;
    boolean isGuest;
    /**
     * Holds every port except types 4 and 5, in JSON order. getFromJson appends to this list
     * without clearing it, and getArrPorts returns this same list, so changes made by callers show
     * up here.
     */
    public ArrayList<Port> arrPorts = new ArrayList<>();

    /**
     * Holds the type-4 port from parsing; it is kept out of arrPorts and linked to each type-3
     * port instead. If the JSON lists several type-4 ports, the last one overwrites the others.
     */
    Port portType4;
    /**
     * The iBeacon identity, set from the JSON iBeacon block or by the IBeaconDevice constructor.
     */
    String uuid;
    int major;
    int minor;

    /**
     * Leaves every field at its default (null strings, zero ints, false flags, an empty port
     * list); getFromJson is normally called next to fill it.
     */
    public Device() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with wifi_id and wifi_password
     * between toHour and uuid. Any field added, removed or moved must change both methods
     * together, or later values land in the wrong fields. arrPorts, portType4 and json are not
     * read, so a device rebuilt from a parcel has an empty port list.
     */
    protected Device(Parcel in) {
        hardwareId = in.readString();
        id = in.readInt();
        rasberryId = in.readInt();
        AdminUserId = in.readInt();
        UserId = in.readInt();
        numberPorts = in.readInt();
        created = in.readString();
        fromDate = in.readString();
        toDate = in.readString();
        weekDays = in.readString();
        fromHour = in.readString();
        toHour = in.readString();
        wifi_id = in.readString();
        wifi_password = in.readString();
        uuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        code = in.readString();
        name = in.readString();
        lastIp = in.readString();
        device_name = in.readString();
        // Each boolean travels as one byte: it is written as 1 or 0, and any nonzero byte reads
        // back as true.
        isAdmin = in.readByte() != 0;
        allowGuest = in.readByte() != 0;
        isGuest = in.readByte() != 0;
    }

    /**
     * Sets only uuid, major and minor from the scanned beacon, and every other field stays at its
     * default. toStringBeacon prints just these three fields.
     */
    public Device(IBeaconDevice iBeaconDevice) {

        uuid = iBeaconDevice.getProximityUUID().toString();
        minor = iBeaconDevice.getMinor();
        major = iBeaconDevice.getMajor();
    }

    public String getWifi_id() {
        return wifi_id;
    }

    public void setWifi_id(String wifi_id) {
        this.wifi_id = wifi_id;
    }

    public String getWifi_password() {
        return wifi_password;
    }

    public void setWifi_password(String wifi_password) {
        this.wifi_password = wifi_password;
    }

    /**
     * Walks arrPorts in order and returns the port number of the first port whose type is 1. An
     * empty list, or one with no type-1 port, gives 0. Example: types [3, 1, 1] with numbers [4,
     * 17, 22] return 17.
     */
    public int getOpenPort() {
        for (int i = 0; i < arrPorts.size(); i++) {
            if (arrPorts.get(i).getPortType() == 1) {
                return arrPorts.get(i).getPortNo();
            }
        }
        return 0;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRasberryId() {
        return rasberryId;
    }

    public void setRasberryId(int rasberryId) {
        this.rasberryId = rasberryId;
    }

    public int getAdminUserId() {
        return AdminUserId;
    }

    public void setAdminUserId(int adminUserId) {
        AdminUserId = adminUserId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public int getNumberPorts() {
        return numberPorts;
    }

    public void setNumberPorts(int numberPorts) {
        this.numberPorts = numberPorts;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getWeekDays() {
        return weekDays;
    }

    public void setWeekDays(String weekDays) {
        this.weekDays = weekDays;
    }

    public String getFromHour() {
        return fromHour;
    }

    public void setFromHour(String fromHour) {
        this.fromHour = fromHour;
    }

    public String getToHour() {
        return toHour;
    }

    public void setToHour(String toHour) {
        this.toHour = toHour;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastIp() {
        return lastIp;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public boolean isAllowGuest() {
        return allowGuest;
    }

    public void setAllowGuest(boolean allowGuest) {
        this.allowGuest = allowGuest;
    }

    public boolean isGuest() {
        return isGuest;
    }

    public void setGuest(boolean guest) {
        isGuest = guest;
    }

    public ArrayList<Port> getArrPorts() {
        return arrPorts;
    }

    public Port getPort(int portType) {
        for (Port port : arrPorts) {
            if (port.getPortNo() == 14)
                return port;
        }
        return null;
    }

    public void setArrPorts(ArrayList<Port> arrPorts) {
        this.arrPorts = arrPorts;
    }

    /**
     * Fills this instance in place and returns it, so it can follow the no-arg constructor in one
     * expression. Each scalar key is read only when present, so an absent key keeps the field's
     * current value. A JSONException anywhere (a wrong type, a missing wifi subkey, a missing
     * arrPorts) ends parsing at that point. The exception is printed, and the partly filled device
     * is still returned.
     */
    public Device getFromJson(JSONObject json) {
        this.json = json;
        // optString gives an empty string for an absent key, so this log line does not throw.
        Log.d("f", "Region getFromJson hardwareId: " + json.optString("hardwareId"));

        try {
            if (json.has("hardwareId")) {
                hardwareId = json.getString("hardwareId");
            }
            if (json.has("id")) {
                id = json.getInt("id");
            }
            if (json.has("rasberryId"))
                rasberryId = json.getInt("rasberryId");
            if (json.has("AdminUserId")) {
                AdminUserId = json.getInt("AdminUserId");
            }
            if (json.has("UserId")) {
                UserId = json.getInt("UserId");
            }
            if (json.has("numberPorts")) {
                numberPorts = json.getInt("numberPorts");
            }
            if (json.has("created")) {
                created = json.getString("created");
            }
            if (json.has("fromDate")) {
                fromDate = json.getString("fromDate");
            }
            if (json.has("toDate")) {
                toDate = json.getString("toDate");
            }
            if (json.has("weekDays")) {
                weekDays = json.getString("weekDays");
            }
            if (json.has("fromHour")) {
                fromHour = json.getString("fromHour");
            }
            if (json.has("toHour")) {
                toHour = json.getString("toHour");
            }
            if (json.has("code")) {
                code = json.getString("code");
            }
            if (json.has("name")) {
                name = json.getString("name");
            }
            if (json.has("lastIp")) {
                lastIp = json.getString("lastIp");
            }
            if (json.has("device_name")) {
                device_name = json.getString("device_name");
            }
            if (json.has("isAdmin")) {
                // Flags arrive as numbers: only 1 gives true, and 0 or any other integer gives
                // false.
                isAdmin = json.getInt("isAdmin")==1;
            }
            if (json.has("allowGuest")) {
                allowGuest = json.getInt("allowGuest")==1;
            }
            if (json.has("isGuest")) {
                isGuest = json.getInt("isGuest")==1;
            }
            // Once wifi is present, both subkeys are required; a missing one throws and skips the
            // beacon block and all ports.
            if (json.has("wifi")) {
                JSONObject wifi = json.getJSONObject("wifi");
                wifi_id = wifi.getString("wifi_id");
                wifi_password = wifi.getString("wifi_password");
            }
            if (json.has("iBeacon")) {
                JSONObject beacon = json.getJSONObject("iBeacon");
                uuid = beacon.getString("uuid");
                // getString returns a JSON null as the text "null". This check therefore leaves
                // major and minor unchanged when the beacon has no uuid, while uuid itself holds
                // the text "null".
                if (uuid != null && !uuid.equals("null")) {
                    // The inner try means a bad major or minor only prints its trace, and parsing
                    // still goes on to the ports.
                    try {
                        major = beacon.getInt("major");
                        minor = beacon.getInt("minor");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Unlike the other keys, arrPorts is not checked with has. A missing or non-array
            // value throws here and leaves the port list and portType4 untouched.
            JSONArray arr = json.getJSONArray("arrPorts");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.getJSONObject(i);
                // Each parsed port gets this device as its owner before it is routed.
                Port port = new Port().getFromJson(p, this);
                // Type-1 ports start in STATE_START instead of Port's default STATE_CLOSE.
                if (port.getPortType() == 1)
                    port.setState(Port.STATE_START);
                // Routes each port by type: type 4 is held in portType4, type 5 is dropped, and
                // every other type is appended to arrPorts. Example: types [1, 3, 4, 5] leave
                // arrPorts holding the type-1 and type-3 ports, with the type-4 port in portType4.
                if (port.getPortType() == 4) {
                    portType4 = port;
                }else if (port.getPortType() != 5) {
                        arrPorts.add(port);
                    }
            }
            // Linking runs only after the whole array has been read, so a type-4 port that comes
            // after the type-3 ports in JSON order is still attached to them.
            if (portType4 != null)
                for (int i = 0; i < arrPorts.size(); i++) {
                    if (arrPorts.get(i).getPortType() == 3)
                        arrPorts.get(i).setPortType4(portType4);
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Filled from the JSON wifi block and carried through the parcel, but left out of both
     * toString forms.
     */
    String wifi_id;
    String wifi_password;

    public String toStringBeacon() {
        String portStr = "";
        for (int i = 0; i < arrPorts.size(); i++) {
            portStr += "\n" + i + ": " + arrPorts.get(i).toString();
        }
        return "Device{" +
                ", uuid=" + uuid +
                ", major=" + major +
                ", minor=" + minor +
                '}';
    }

    /**
     * Lists every scalar field except the wifi values, then the ports one per line, each prefixed
     * with a newline and its index, for example "\n0: Port{id=...".
     */
    @Override
    public String toString() {
        String portStr = "";
        for (int i = 0; i < arrPorts.size(); i++) {
            portStr += "\n" + i + ": " + arrPorts.get(i).toString();
        }
        return "Device{" +
                "hardwareId='" + hardwareId + '\'' +
                ", id=" + id +
                ", rasberryId=" + rasberryId +
                ", AdminUserId=" + AdminUserId +
                ", UserId=" + UserId +
                ", numberPorts=" + numberPorts +
                ", created='" + created + '\'' +
                ", fromDate='" + fromDate + '\'' +
                ", toDate='" + toDate + '\'' +
                ", weekDays='" + weekDays + '\'' +
                ", fromHour='" + fromHour + '\'' +
                ", toHour='" + toHour + '\'' +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", lastIp='" + lastIp + '\'' +
                ", device_name='" + device_name + '\'' +
                ", isAdmin=" + isAdmin +
                ", allowGuest=" + allowGuest +
                ", isGuest=" + isGuest +
                ", arrPorts=" + portStr +
                ", uuid=" + uuid +
                ", major=" + major +
                ", minor=" + minor +
                '}';
    }




    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    /**
     * Writes fields in the order the parcel constructor reads them. Strings may be null, and
     * booleans become single bytes of 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hardwareId);
        dest.writeInt(id);
        dest.writeInt(rasberryId);
        dest.writeInt(AdminUserId);
        dest.writeInt(UserId);
        dest.writeInt(numberPorts);
        dest.writeString(created);
        dest.writeString(fromDate);
        dest.writeString(toDate);
        dest.writeString(weekDays);
        dest.writeString(fromHour);
        dest.writeString(toHour);
        dest.writeString(wifi_id);
        dest.writeString(wifi_password);
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(lastIp);
        dest.writeString(device_name);
        dest.writeByte((byte) (isAdmin ? 1 : 0));
        dest.writeByte((byte) (allowGuest ? 1 : 0));
        dest.writeByte((byte) (isGuest ? 1 : 0));
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
