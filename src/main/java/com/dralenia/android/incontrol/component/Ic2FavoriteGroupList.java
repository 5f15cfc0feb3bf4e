/*
 * Holds the favorite groups answer as a list of organizations, each carrying its own list of id
 * and name pairs. Both nested constructors are package-private, so outside this package put is the
 * only way entries are made.
 */
package com.dralenia.android.incontrol.component;

import androidx.collection.ArrayMap;

import java.util.ArrayList;

/**
 * Favorite groups per organization. Organizations keep the order in which they were put; the groups
 * of each keep the order of the map they were put with.
 */
public class Ic2FavoriteGroupList {
    private final ArrayList<Organization> organizations = new ArrayList<>();

    /**
     * Each call appends, so putting one organization id twice yields two entries; an empty map
     * yields an organization with no groups.
     */
    public void put(String organizationId, String organizationName, ArrayMap<Integer, String> groups) {
        ArrayList<Group> groupList = new ArrayList<>();

        for (int i = 0; i < groups.size(); i++) {
            groupList.add(new Group(groups.keyAt(i), groups.valueAt(i)));
        }
        organizations.add(new Organization(organizationId, organizationName, groupList));
    }

    public ArrayList<Organization> getOrganizations() {
        // The live list is returned, so changes made by the caller show in this object.
        return organizations;
    }

    public static class Organization {
        private final String id;
        private final String name;
        private final ArrayList<Group> groups;

        Organization(String id, String name, ArrayList<Group> groups) {
            this.id = id;
            this.name = name;
            this.groups = groups;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public ArrayList<Group> getGroups() {
            return groups;
        }
    }

    public static class Group {
        private final int id;
        private final String name;

        Group(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
