/*
 * Loads the user's info, the user's active organizations and the user's favourite groups through
 * CommandManager, and skips any part already passed to the constructor. Each run of the runnable
 * starts whichever of the three requests is still missing and not in flight. Favourite groups need
 * the user id, so they wait until the user-info success calls startNow. onInfoUpdated fires only
 * when both user info and organizations are present, from whichever request completes second or
 * from the constructor. Failures are reported to the listener with no automatic retry.
 */
package com.dralenia.android.incontrol.communication.updater;

import android.content.Context;
import android.text.TextUtils;

import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Ic2FavoriteGroupList;
import com.dralenia.android.incontrol.component.Ic2Organization;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.UserInfo;

import java.util.ArrayList;

public class Ic2UserInfoUpdater extends Ic2BaseUpdater {
	public interface Ic2UserInfoUpdaterListener {
		void onInfoUpdated(UserInfo userInfo, ArrayList<Ic2Organization> organizations);
		void onGetUserInfoFailed(String errorMsg);
		void onGetOrganizationInfoFailed(String errorMsg);
		
		void onFavoriteGroupsUpdated(Ic2FavoriteGroupList favGroups);
		void onGetFavoriteGroupsFailed(String errorMsg);
	}
	
	/**
	 * A null value in these three fields means the part is still to be loaded; each isFetching
	 * flag stops a run from sending a duplicate request for its part.
	 */
	private UserInfo userInfo;
	private ArrayList<Ic2Organization> organizationArrayList;
	private Ic2FavoriteGroupList favoriteGroupList;
	
	private boolean isFetchingUserInfo;
	private boolean isFetchingOrganization;
	private boolean isFetchingFavorite;

	public Ic2UserInfoUpdater(final Context context, final Profile profile, final UserInfo userInfo, final ArrayList<Ic2Organization> organizationArrayList, final Ic2UserInfoUpdaterListener listener) {
		super();
		this.userInfo = userInfo;
		this.organizationArrayList = organizationArrayList;
		
		favoriteGroupList = null;
		isFetchingUserInfo = false;
		isFetchingOrganization = false;
		isFetchingFavorite = false;

		// With both parts supplied, the listener is called during construction, before any run.
		if (this.userInfo != null && this.organizationArrayList != null) {
			listener.onInfoUpdated(this.userInfo, this.organizationArrayList);
		}
		
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Case: UserInfo not loaded
				if (!isFetchingUserInfo && Ic2UserInfoUpdater.this.userInfo == null) {
					isFetchingUserInfo = true;
					CommandManager.getInstance(context)
						.getUserInfo(profile.getDomain(), profile.getAccessToken(), new CommandManager.UserInfoListener() {
							@Override
							public void onSuccess(UserInfo userInfo) {
								isFetchingUserInfo = false;
								// The result is stored before the isEnabled check, so a reply that
								// arrives while paused is kept and not fetched again.
								Ic2UserInfoUpdater.this.userInfo = userInfo;
								
								if (!isEnabled()) {
									return;
								}
								
								if (Ic2UserInfoUpdater.this.organizationArrayList != null) {
									listener.onInfoUpdated(userInfo, Ic2UserInfoUpdater.this.organizationArrayList);
								}
								
								// Running again lets the favourite-groups request start now that
								// the user id is known.
								startNow();
							}

							@Override
							public void onFailed(int errorCode, String errorMsg) {
								isFetchingUserInfo = false;
								
								if (!isEnabled()) {
									return;
								}
								
								// userInfo stays null, so the next run requests it again.
								listener.onGetUserInfoFailed(errorMsg);
							}
						});
				}
				
				// Case: Organizations not loaded
				if (!isFetchingOrganization && Ic2UserInfoUpdater.this.organizationArrayList == null) {
					isFetchingOrganization = true;
					CommandManager.getInstance(context)
							.getOrganizationNames(profile.getDomain(), profile.getAccessToken(), new CommandManager.OrganizationNamesListener() {
						@Override
						public void onSuccess(ArrayList<Ic2Organization> organizations) {
							isFetchingOrganization = false;
							
							ArrayList<Ic2Organization> ic2OrganizationArrayList = new ArrayList<>();
							for (Ic2Organization organization : organizations) {
								// Only organizations whose status is exactly "active" are kept;
								// for example, statuses active, inactive and active give a list of
								// two, and a null status is dropped.
								if (TextUtils.equals(organization.getStatus(), "active")) {
									ic2OrganizationArrayList.add(organization);
								}
							}
							
							Ic2UserInfoUpdater.this.organizationArrayList = ic2OrganizationArrayList;
							
							if (!isEnabled()) {
								return;
							}
							
							if (Ic2UserInfoUpdater.this.userInfo != null) {
								listener.onInfoUpdated(Ic2UserInfoUpdater.this.userInfo, Ic2UserInfoUpdater.this.organizationArrayList);
							}
						}

						@Override
						public void onFailed(int errorcode, String errormsg) {
							isFetchingOrganization = false;
							
							if (!isEnabled()) {
								return;
							}
							
							listener.onGetOrganizationInfoFailed(errormsg);
						}
					});
				}
				
				// Case: FavoriteGroupList not loaded
				if (!isFetchingFavorite && Ic2UserInfoUpdater.this.userInfo != null && favoriteGroupList == null) {
					isFetchingFavorite = true;
					CommandManager.getInstance(context)
							.getFavoriteGroups(profile.getDomain(), profile.getAccessToken(), Ic2UserInfoUpdater.this.userInfo.getId(), new CommandManager.FavoriteGroupsListener() {
						@Override
						public void onSuccess(Ic2FavoriteGroupList fgList) {
							isFetchingFavorite = false;
							
							if (!isEnabled()) {
								return;
							}
							
							// Unlike the other two parts, favourites are stored only while
							// enabled, so a reply that arrives while paused is dropped and the
							// next run fetches again.
							favoriteGroupList = fgList;
							listener.onFavoriteGroupsUpdated(favoriteGroupList);
						}

						@Override
						public void onFailed(int errorcode, String errormsg) {
							isFetchingFavorite = false;
							
							if (!isEnabled()) {
								return;
							}
							
							listener.onGetFavoriteGroupsFailed(errormsg);
						}
					});
				}
			}
		};
		
		setRunnable(runnable);
	}

	/**
	 * Clearing the cache makes the next run fetch the favourites again; while a fetch is in
	 * flight, the call does nothing and that fetch's result is used.
	 */
	public void getFavoriteGroups() {
		if (!isFetchingFavorite) {
			favoriteGroupList = null;
			startNow();
		}
	}
}
