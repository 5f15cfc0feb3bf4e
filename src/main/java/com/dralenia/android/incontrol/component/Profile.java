/*
 * Represents one server profile: its domain and alias, the login session tokens and timing, and
 * whether untrusted certificates are allowed. The Ic2DomainType parsed from the domain supplies
 * the client credentials, the DraleniaID details and whether unsafe connections may be permitted.
 * Session fields change only through updateSession and clearSession. The profile can travel in a
 * Parcel, where domainType is rebuilt from the domain rather than written.
 */
package com.dralenia.android.incontrol.component;

import android.os.Parcel;
import android.os.Parcelable;

public class Profile implements Parcelable {
  public static final Creator<Profile> CREATOR = new Creator<Profile>() {
    @Override
    public Profile createFromParcel(Parcel in) {
      return new Profile(in);
    }

    @Override
    public Profile[] newArray(int size) {
      return new Profile[size];
    }
  };
  private final int id;
  /**
   * Parsed from the domain only in the constructors. updateDomain and setDomain change domain
   * without re-parsing it, so the credentials keep following the earlier domain until the profile
   * is rebuilt, for example by a Parcel round trip.
   */
  private Ic2DomainType domainType;
  private String domain;
  private String alias;
  private String accessToken;
  private String refreshToken;
  private int expiresIn;
  /**
   * ProfileManager sets this to seconds since the epoch at the moment the session was stored.
   */
  private int lastRefreshTime;
  private boolean allowUntrustedCert;

  // called by ProfileManager
  public Profile(int id, String domain, String alias, String accessToken, String refreshToken, int expiresIn, int lastRefreshTime, boolean allowUntrustedCert) {
    this.id = id;
    this.domain = domain;
    this.domainType = Ic2DomainType.parse(domain);
    this.alias = alias;
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.expiresIn = expiresIn;
    this.lastRefreshTime = lastRefreshTime;
    this.allowUntrustedCert = allowUntrustedCert;
  }

  // called by ProfileManager
  public Profile(int id, String domain, String alias, boolean allowUntrustedCert) {
    // Creates a profile with no session: both tokens are null and both timing values are 0, so
    // hasLoggedIn is false.
    this(id, domain, alias, null, null, 0, 0, allowUntrustedCert);
  }

  protected Profile(Parcel in) {
    this.id = in.readInt();
    this.domain = in.readString();
    this.domainType = Ic2DomainType.parse(this.domain);
    this.alias = in.readString();
    this.accessToken = in.readString();
    this.refreshToken = in.readString();
    this.expiresIn = in.readInt();
    this.lastRefreshTime = in.readInt();
    this.allowUntrustedCert = in.readInt() != 0;
  }

  public String getClientId() {
    return this.domainType.getClientId();
  }

  public String getClientSecret() {
    return this.domainType.getClientSecret();
  }

  public int getId() {
    return id;
  }

  public void updateDomain(String domain, String alias) {
    this.domain = domain;
    this.alias = alias;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public boolean isMasterServer() {
    return this.domainType == Ic2DomainType.MASTER;
  }

  public boolean isUsingDraleniaID() {
    return getDraleniaIDDomain() != null;
  }

  public Ic2DomainType.DraleniaIDInfo getDraleniaIDInfo() {
    return this.domainType.getDraleniaIDInfo();
  }

  /**
   * Each DraleniaID getter returns null when the domain type carries no DraleniaID info, and
   * isUsingDraleniaID relies on that null.
   */
  public String getDraleniaIDDomain() {
    return this.domainType.getDraleniaIDInfo() != null ? this.domainType.getDraleniaIDInfo().getDomain() : null;
  }

  public String getDraleniaIDClientId() {
    return this.domainType.getDraleniaIDInfo() != null ? this.domainType.getDraleniaIDInfo().getClientID() : null;
  }

  public String getDraleniaIDClientSecret() {
    return this.domainType.getDraleniaIDInfo() != null ? this.domainType.getDraleniaIDInfo().getClientSecret() : null;
  }


  public String getAlias() {
    return alias;
  }

  /**
   * Falls back to the domain only when alias is null; an empty alias is returned as it is.
   */
  public String getDisplayName() {
    return this.alias == null ? this.domain : this.alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  // called by ProfileManager
  public void updateSession(String accessToken, String refreshToken, int expiresIn, int lastRefreshTime) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.expiresIn = expiresIn;
    this.lastRefreshTime = lastRefreshTime;
  }

  // called by ProfileManager
  public void clearSession() {
    updateSession(null, null, 0, 0);
  }

  /**
   * Both tokens must be present; expiry is not checked here.
   */
  public boolean hasLoggedIn() {
    return accessToken != null && refreshToken != null;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public boolean isDomainAllowUnsafeConnection() {
    return this.domainType.isAllowUnsafeConnection();
  }

  /**
   * Both the domain type and this profile's flag must allow it. For example, a stored true flag
   * still yields false for a domain type that forbids unsafe connections.
   */
  public boolean isAllowUntrustedCert() {
    return isDomainAllowUnsafeConnection() && allowUntrustedCert;
  }

  public void setAllowUntrustedCert(boolean allowUntrustedCert) {
    this.allowUntrustedCert = allowUntrustedCert;
  }

  public boolean isAppleSignInSupported() {
    return true;
  }

  public boolean isGoogleSignInSupported() {
    return true;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.id);
    dest.writeString(this.domain);
    dest.writeString(this.alias);
    dest.writeString(this.accessToken);
    dest.writeString(this.refreshToken);
    dest.writeInt(this.expiresIn);
    dest.writeInt(this.lastRefreshTime);
    // The boolean travels as an int, matching readInt() != 0 in the Parcel constructor.
    dest.writeInt(this.allowUntrustedCert ? 1 : 0);
  }
}
