/*
 * A two-level map from organization id to group id to push settings. It creates organization
 * entries when they are needed, returns an empty settings map on a failed lookup, and drops an
 * organization once its last group is removed.
 */
package com.dralenia.android.incontrol.component;

import androidx.collection.ArrayMap;

public class Ic2PushSettingsOrganizationMap extends ArrayMap<String, ArrayMap<Integer, Ic2PushSettingsMap>> {
    public Ic2PushSettingsOrganizationMap(Ic2PushSettingsOrganizationMap source) {
        // Only the top level is copied, so the inner group maps are the same objects as those in
        // source.
        super(source);
    }

    public Ic2PushSettingsOrganizationMap() {
        super();
    }

    public void put(String orgId, int groupId, Ic2PushSettingsMap settings) {
        // By default, any settings already stored for this organization and group are replaced.
        put(orgId, groupId, settings, true);
    }

    public void put(String orgId, int groupId, Ic2PushSettingsMap settings, boolean overrideWhenExists) {
        ArrayMap<Integer, Ic2PushSettingsMap> group = get(orgId);
        if (group == null) {
            // The organization entry is created even when overrideWhenExists is false and nothing
            // ends up stored under it.
            group = new ArrayMap<>();
            put(orgId, group);
        }

        // With overrideWhenExists false, settings already stored for this group are kept.
        if (overrideWhenExists || !group.containsKey(groupId)) {
            group.put(groupId, settings);
        }
    }

    public Ic2PushSettingsMap getGroupSettings(String orgId, int groupId) {
        if (orgId != null) {
            ArrayMap<Integer, Ic2PushSettingsMap> group = get(orgId);
            if (group != null) {
                Ic2PushSettingsMap result = group.get(groupId);
                if (result != null) {
                    return result;
                }
            }
        }
        // A null orgId or a missing entry gives a new empty map that is not stored, so changes to
        // it are lost unless they are put back.
        return new Ic2PushSettingsMap();
    }

    public Ic2PushSettingsMap removeFor(String orgId, int groupId) {
        ArrayMap<Integer, Ic2PushSettingsMap> group = get(orgId);
        if (group != null) {
            Ic2PushSettingsMap removed = group.remove(Integer.valueOf(groupId));
            // An organization with no groups left is removed, so no empty inner maps stay behind.
            if (group.isEmpty()) {
                remove(orgId);
            }
            return removed;
        }
        // Returns null when the organization is unknown. A known organization without this group
        // also gives null, through group.remove.
        return null;
    }
}
