/*
 * Holds one entry of the favorites menu: a display name, an organization id and a group id, where
 * -1 marks an organization heading. createMenuItems flattens favorite groups into a list in which
 * each organization's heading comes before its groups.
 */
package com.dralenia.android.incontrol.ui;

import com.dralenia.android.incontrol.component.Ic2FavoriteGroupList;

import java.util.ArrayList;

class Ic2MenuFavoriteItem {
    private String displayName;
    private String organizationId;
    private int groupId;

    Ic2MenuFavoriteItem(String displayName, String organizationId, int groupId) {
        this.displayName = displayName;
        this.organizationId = organizationId;
        this.groupId = groupId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Returns null when there is no favorites list or it has no organizations, but an empty list
     * when organizations exist yet none match or all are empty. A null selectedOrganizationId
     * takes every organization. Example: organization A with groups 3 and 5 and organization B
     * with none give A(-1), 3, 5, with no heading for B.
     */
    static ArrayList<Ic2MenuFavoriteItem> createMenuItems(Ic2FavoriteGroupList ic2FavoriteGroupList, String selectedOrganizationId) {
        if (ic2FavoriteGroupList == null || ic2FavoriteGroupList.getOrganizations().isEmpty()) {
            return null;
        } else {
            ArrayList<Ic2MenuFavoriteItem> ic2MenuFavoriteItems = new ArrayList<>();
            for (Ic2FavoriteGroupList.Organization organization : ic2FavoriteGroupList.getOrganizations()) {
                if (selectedOrganizationId == null || organization.getId().equals(selectedOrganizationId)) {
                    ArrayList<Ic2FavoriteGroupList.Group> groups = organization.getGroups();
                    // Organizations without favorite groups get no heading.
                    if (!groups.isEmpty()) {
                        ic2MenuFavoriteItems.add(new Ic2MenuFavoriteItem(organization.getName(), organization.getId(), -1));

                        for (Ic2FavoriteGroupList.Group group : groups) {
                            ic2MenuFavoriteItems.add(new Ic2MenuFavoriteItem(group.getName(), organization.getId(), group.getId()));
                        }
                    }
                }
            }
            return ic2MenuFavoriteItems;
        }
    }

}
