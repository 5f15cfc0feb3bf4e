/*
 * Holds one WAN interface's reported state as an immutable value that Android components can pass
 * through a Parcel. Both constructors derive the Type enum and the InetAddress from the type and
 * ip strings, so only the strings cross the Parcel. For that reason writeToParcel and the Parcel
 * constructor must keep the same field order. compareTo orders interfaces by group, then type,
 * then id, and the WWAN checks decide whether the cellular standard and the signal bars are
 * exposed.
 */
package com.dralenia.android.incontrol.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.InetAddress;

public class Ic2WanInterface implements Parcelable {
  public static final Creator<Ic2WanInterface> CREATOR = new Creator<Ic2WanInterface>() {
    @Override
    public Ic2WanInterface createFromParcel(Parcel in) {
      return new Ic2WanInterface(in);
    }

    @Override
    public Ic2WanInterface[] newArray(int size) {
      return new Ic2WanInterface[size];
    }
  };
  private final int id;
  private final int group;
  /**
   * The raw type string is kept beside the parsed enum because equality, ordering and parcelling
   * use the string, while the type checks use the enum.
   */
  private final String typeString;
  private final Type type;
  private final String status;
  private final StatusColor statusColor;
  private final boolean isEnabled;
  private final String name;
  private final String adapterType;
  private final String wWanStandard;
  private final int signalBars;
  private final String ip;
  private final InetAddress inetAddress;
  private final String ddnsName;
  private final boolean ddnsEnabled;

  public Ic2WanInterface(int id, int group, String type, String status, String statusColor, boolean isEnabled, String name, String adapterType,
                         String wWanStandard, int signalBars, String ip, String ddnsName, boolean ddnsEnabled) {
    this.id = id;
    this.group = group;
    this.typeString = type;
    this.type = Type.find(type);
    this.status = status;
    // A USB or modem interface whose status is exactly "No Device Detected" counts as failed, and
    // that forces isEnabled to false. For example, type "usb" with that status and isEnabled true
    // stores false.
    boolean hasError = ((this.type == Type.USB) || (this.type == Type.MODEM)) && (status.equals("No Device Detected"));
    this.statusColor = StatusColor.parse(statusColor);
    this.isEnabled = isEnabled && !hasError;
    this.name = name;
    this.adapterType = adapterType;
    this.wWanStandard = wWanStandard;
    this.signalBars = signalBars;
    this.ip = ip;
    this.inetAddress = Util.getInetAddressByName(ip);
    this.ddnsName = ddnsName;
    this.ddnsEnabled = ddnsEnabled;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.id);
    dest.writeInt(this.group);
    dest.writeString(this.typeString);
    dest.writeString(this.status);
    // Written as the ordinal and read back with values()[ordinal], so reordering the StatusColor
    // constants changes how parcelled colours are decoded.
    dest.writeInt(this.statusColor.ordinal());
    dest.writeByte((byte) (this.isEnabled ? 1 : 0));
    dest.writeString(this.name);
    dest.writeString(this.adapterType);
    dest.writeString(this.wWanStandard);
    dest.writeInt(this.signalBars);
    // inetAddress and type are not written; the reading constructor rebuilds them from ip and
    // typeString.
    dest.writeString(this.ip);
    dest.writeString(this.ddnsName);
    dest.writeByte((byte) (this.ddnsEnabled ? 1 : 0));
  }

  protected Ic2WanInterface(Parcel in) {
    this.id = in.readInt();
    this.group = in.readInt();
    this.typeString = in.readString();
    this.type = Type.find(this.typeString);
    this.status = in.readString();
    this.statusColor = StatusColor.values()[in.readInt()];
    this.isEnabled = in.readByte() != 0;
    this.name = in.readString();
    this.adapterType = in.readString();
    this.wWanStandard = in.readString();
    this.signalBars = in.readInt();
    this.ip = in.readString();
    this.inetAddress = Util.getInetAddressByName(ip);
    this.ddnsName = in.readString();
    this.ddnsEnabled = in.readByte() != 0;
  }

  /**
   * Lower group comes first. Within a group, different types are ordered by their raw strings,
   * with a null string last; otherwise by id. Two different unrecognised strings both map to
   * UNKNOWN, so they fall through to the id comparison.
   */
  public int compareTo(Ic2WanInterface wanInterface) {
    // group first, then type, then id
    if (this.group != wanInterface.group) {
      return this.group < wanInterface.group ? -1 : 1;
    }
    // group is equal since here
    if (this.type != wanInterface.type) {
      if (wanInterface.typeString == null) return -1;
      if (this.typeString == null) return 1;
      return this.typeString.compareTo(wanInterface.typeString);
    }
    // group and type are both equal since here
    return Integer.compare(this.id, wanInterface.id);
  }

  public int getId() {
    return id;
  }

  public String getType() {
    return typeString;
  }

  public String getStatus() {
    return status;
  }

  public StatusColor getStatusColor() {
    return statusColor;
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  /**
   * The standard is appended only for GOBI or MODEM types with a non-empty standard. For example,
   * name "Cellular" with standard "LTE" gives "Cellular (LTE)"; other types return the name alone.
   */
  public String getDisplayName() {
    String extString = "";
    if (isWWanType() && !TextUtils.isEmpty(wWanStandard)) {
      extString = " (" + wWanStandard + ")";
    }
    return name + extString;
  }

  public String getIp() {
    return ip;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Ic2WanInterface)) {
      return false;
    }
    Ic2WanInterface wanInterface = (Ic2WanInterface) obj;
    return wanInterface.id == this.id && wanInterface.group == this.group && Util.stringEquals(wanInterface.typeString, this.typeString)
      && Util.stringEquals(wanInterface.status, this.status) && wanInterface.statusColor == this.statusColor && Util.stringEquals(wanInterface.name, this.name)
      && Util.stringEquals(wanInterface.ip, this.ip) && Util.stringEquals(wanInterface.ddnsName, this.ddnsName) && wanInterface.ddnsEnabled == this.ddnsEnabled
      && Util.stringEquals(wanInterface.adapterType, this.adapterType) && Util.stringEquals(wanInterface.wWanStandard, this.wWanStandard)
      && wanInterface.signalBars == this.signalBars;
  }

  /**
   * An enabled USB or modem interface with no device detected is hidden, because the constructor
   * already cleared isEnabled.
   */
  public boolean isVisible() {
    return this.isEnabled;
  }

  public boolean isWWanType() {
    return type == Type.GOBI || type == Type.MODEM;
  }

  public boolean isWLanType() {
    return type == Type.WIFI;
  }

  public String getWWanStandardString() {
    if (!isWWanType() || wWanStandard == null) {
      return null;
    }
    return wWanStandard;
  }

  /**
   * Returns -1 for non-WWAN types; WWAN types return the stored count unchanged.
   */
  public int getSignalBars() {
    if (!isWWanType()) return -1;
    return signalBars;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public enum StatusColor {
    GREEN, RED, GRAY;

    /**
     * Matching is exact and case-sensitive; null or any other text, such as "Green", yields GRAY.
     */
    static StatusColor parse(String value) {
      if (value != null) {
        switch (value) {
          case "green":
            return GREEN;
          case "red":
            return RED;
          case "gray":
            return GRAY;
        }
      }
      return GRAY;
    }
  }

  enum Type {
    UNKNOWN(""), ETHERNET("ethernet"), ADSL("adsl"), WIFI("wifi"), GOBI("gobi"), MODEM("modem"), USB("usb");

    private final String name;

    Type(String name) {
      this.name = name;
    }

    /**
     * Null and any unmatched or differently cased string return UNKNOWN, and the empty string
     * matches UNKNOWN's own name.
     */
    static Type find(String type) {
      for (Type t : Type.values()) {
        if (type != null && type.equals(t.name)) {
          return t;
        }
      }
      return UNKNOWN;
    }
  }
}
