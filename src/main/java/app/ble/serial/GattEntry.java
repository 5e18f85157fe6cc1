/*
 * Holds the six strings that describe one row of a GATT listing and carries them through a Parcel,
 * so a list of rows can be passed between Android components. The Parcel constructor reads the
 * fields in the same order writeToParcel writes them, and CREATOR is how the platform rebuilds
 * instances and arrays.
 */
package app.ble.serial;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the characteristic screen: a service ("SERVICE", with empty charUuid and properties)
 * or one of its characteristics ("CHARACTERISTIC").
 */
public class GattEntry implements Parcelable {

    /**
     * getCharacteristics in the manager sets this to "SERVICE" or "CHARACTERISTIC", and it tells
     * the two row kinds apart.
     */
    public String entryType;
    public String serviceUuid;
    public String serviceType;
    public String charUuid;
    public String properties;
    public String charType;

    public GattEntry(String entryType, String serviceUuid, String serviceType,
                     String charUuid, String properties, String charType) {
        this.entryType = entryType;
        this.serviceUuid = serviceUuid;
        this.serviceType = serviceType;
        this.charUuid = charUuid;
        this.properties = properties;
        this.charType = charType;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so reordering only one side would shift
     * every value into its neighbour's field.
     */
    protected GattEntry(Parcel in) {
        entryType = in.readString();
        serviceUuid = in.readString();
        serviceType = in.readString();
        charUuid = in.readString();
        properties = in.readString();
        charType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(entryType);
        dest.writeString(serviceUuid);
        dest.writeString(serviceType);
        dest.writeString(charUuid);
        dest.writeString(properties);
        dest.writeString(charType);
    }

    /**
     * No file descriptors are written, so no special contents flag is reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GattEntry> CREATOR = new Creator<GattEntry>() {
        @Override
        public GattEntry createFromParcel(Parcel in) {
            return new GattEntry(in);
        }

        @Override
        public GattEntry[] newArray(int size) {
            return new GattEntry[size];
        }
    };
}
