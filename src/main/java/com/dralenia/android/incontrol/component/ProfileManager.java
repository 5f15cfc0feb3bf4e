/*
 * Keeps the app-wide set of server profiles in memory, loaded once from ProfileManagerStore and
 * kept in step with it. Id 0 is the master server, whose domain and alias come from
 * Ic2DomainType.MASTER; other ids are custom profiles read from the store. Each change writes to
 * the store first and then updates the cached Profile objects. Adding or removing a profile
 * reloads the ordered id list from the store, and the active profile id is stored persistently and
 * resolved against that list.
 */
package com.dralenia.android.incontrol.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import java.util.ArrayList;

public class ProfileManager {
  private static final String tag = "InControl";
  /**
   * Created lazily by getInstance and reused afterwards, so later Context arguments are ignored.
   */
  private static ProfileManager ourInstance;
  private final ProfileManagerStore savedData;
  private final ArrayMap<Integer, Profile> profileArrayMap;
  private UserInfo userInfo;
  /**
   * Display order is 0 first, then custom ids in store order. The list may contain ids that have
   * no entry in profileArrayMap.
   */
  private ArrayList<Integer> profileIdArrayList;

  private ProfileManager(Context context) {
    this.savedData = new ProfileManagerStore(context);
    this.userInfo = null;
    this.profileArrayMap = new ArrayMap<>();
    this.profileIdArrayList = loadProfileIdArrayList();
    for (int id : this.profileIdArrayList) {
      String domain = (id == 0) ? Ic2DomainType.MASTER.getDomain() : this.savedData.getCustomProfileAddress(id);
      String alias = (id == 0) ? Ic2DomainType.MASTER.getName() : this.savedData.getCustomProfileAlias(id);
      String accessToken = this.savedData.getSessionAccessToken(id);
      String refreshToken = this.savedData.getSessionRefreshToken(id);
      int expiresIn = this.savedData.getSessionExpiresIn(id);
      int lastRefreshTime = this.savedData.getSessionLastRefreshTime(id);
      boolean allowUntrustedCert = this.savedData.getUntrustedCertAllowed(id);

      // A custom id with no stored address stays in the id list but gets no Profile, so lookups
      // for it return null.
      if (domain != null) {
        this.profileArrayMap.put(id, new Profile(id, domain, alias, accessToken, refreshToken, expiresIn, lastRefreshTime, allowUntrustedCert));
      } else {
        Log.w(tag, "Profile " + id + " domain information missing");
      }
    }
  }

  public static ProfileManager getInstance(Context context) {
    if (ourInstance == null) {
      ourInstance = new ProfileManager(context);
    }
    return ourInstance;
  }

  private ArrayList<Integer> loadProfileIdArrayList() {
    ArrayList<Integer> idList = new ArrayList<>();
    idList.add(0); // for the master server
    idList.addAll(this.savedData.getCustomProfileIdArrayList());
    return idList;
  }

  public void addProfile(String address, String alias, boolean allowUntrustedCert) {
    int profileId = this.savedData.addCustomProfile(address, alias);
    // Only a positive id from the store counts as a successful add; otherwise nothing else
    // changes.
    if (profileId > 0) {
      this.savedData.setUntrustedCertAllowed(profileId, allowUntrustedCert);
      this.profileArrayMap.put(profileId, new Profile(profileId, address, alias, allowUntrustedCert));
      this.profileIdArrayList = loadProfileIdArrayList();
    }
  }

  public void editProfile(int profileID, String address, String alias, boolean allowUntrustedCert) {
    // Ids of 0 or below are ignored, so the master profile can never be edited or removed through
    // these methods.
    if (profileID > 0) {
      Profile profile = this.profileArrayMap.get(profileID);
      if (profile != null) {
        this.savedData.editCustomProfile(profileID, address, alias, allowUntrustedCert);
        profile.setDomain(address);
        profile.setAlias(alias);
        profile.setAllowUntrustedCert(allowUntrustedCert);
        this.profileArrayMap.put(profileID, profile);
      }
    }
  }

  public void editProfile(int profileID, boolean allowUntrustedCert) {
    if (profileID > 0) {
      Profile profile = this.profileArrayMap.get(profileID);
      if (profile != null) {
        this.savedData.editCustomProfile(profileID, allowUntrustedCert);
        profile.setAllowUntrustedCert(allowUntrustedCert);
        this.profileArrayMap.put(profileID, profile);
      }
    }
  }

  public void removeProfile(int id) {
    if (id > 0) {
      this.savedData.removeCustomProfile(id);
      this.profileArrayMap.remove(Integer.valueOf(id));
      this.profileIdArrayList = loadProfileIdArrayList();
    }
  }

  /**
   * Returns the live list; add and remove replace it with a new list rather than modifying it.
   */
  public ArrayList<Integer> getProfileIdArrayList() {
    return this.profileIdArrayList;
  }

  public Profile getProfile(int id) {
    return profileArrayMap.get(id);
  }

  public ArrayMap<Integer, Profile> getProfileArrayMap() {
    return profileArrayMap;
  }

  /**
   * Follows profileIdArrayList order and skips ids that have no loaded profile.
   */
  public ArrayList<Profile> createProfileArrayList() {
    ArrayList<Profile> profileArrayList = new ArrayList<>();
    for (int id : this.profileIdArrayList) {
      Profile profile = this.profileArrayMap.get(id);
      if (profile != null) {
        profileArrayList.add(profile);
      }
    }
    return profileArrayList;
  }

  public void setProfileSession(int id, String accessToken, String refreshToken, int expiresIn) {
    // Seconds since the epoch, truncated to int; this value is stored and cached together with the
    // tokens.
    int lastRefreshTime = (int) (System.currentTimeMillis() / 1000);
    // The store is updated even when no cached Profile exists for the id; in that case only a
    // warning is logged.
    this.savedData.setLoginSession(id, accessToken, refreshToken, expiresIn, lastRefreshTime);
    Profile item = profileArrayMap.get(id);
    if (item != null) {
      item.updateSession(accessToken, refreshToken, expiresIn, lastRefreshTime);
      this.profileArrayMap.put(id, item);
    } else {
      Log.w(tag, "Profile " + id + " not found for updating");
    }
  }

  public void removeProfileSession(int id) {
    this.savedData.removeLoginSession(id);
    Profile item = profileArrayMap.get(id);
    if (item != null) {
      item.clearSession();
      this.profileArrayMap.put(id, item);
    } else {
      Log.w(tag, "Profile " + id + " not found for removal");
    }
  }

  public void setActiveProfileId(int activeProfileId) {
    this.savedData.setActiveProfileId(activeProfileId);
  }

  public boolean setActiveProfileId(String domain) {
    // Stores the first key the map yields whose profile's domain equals the argument exactly, with
    // null matching null. Returns false without storing anything when no profile matches.
    for (int i : this.profileArrayMap.keySet()) {
      Profile item = profileArrayMap.get(i);
      if (TextUtils.equals(domain, (item != null) ? item.getDomain() : null)) {
        this.savedData.setActiveProfileId(i);
        return true;
      }
    }
    return false;
  }

  private int getActiveProfileId() {
    int activeProfileId = this.savedData.getActiveProfileId();
    // A stored id that is no longer in the list, such as a removed profile 7, falls back to 0, the
    // master server.
    return this.profileIdArrayList.contains(activeProfileId) ? activeProfileId : 0;
  }

  public Profile getActiveProfile() {
    int profileId = getActiveProfileId();
    // Can return null when the resolved id has no loaded profile.
    return profileArrayMap.get(profileId);
  }
}
