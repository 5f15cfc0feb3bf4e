/*
 * Holds Ic2Client records, finds them by their string id, and reorders them with one of six
 * comparators chosen by an int code. Each lookup is a linear scan comparing ids, so duplicates
 * resolve to the first match. sort records the last code it applied in lastSortByType, and any
 * code it does not know leaves the list and that field unchanged. removeByUsage filters the list
 * in place by whether each client currently reports traffic.
 */
package com.dralenia.android.incontrol.component;

import java.util.Collections;
import java.util.Comparator;

public class Ic2ClientList extends Ic2ObjectArrayList<Ic2Client> {
    public static final int SORT_BY_UNSORTED = 0;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_NAME_REVERSED = 2;
    public static final int SORT_BY_IP = 3;
    public static final int SORT_BY_IP_REVERSED = 4;
    public static final int SORT_BY_USAGE_DESC = 5;
    public static final int SORT_BY_USAGE_ASC = 6;

    /**
     * Finds the client in this list with the same id as the given one
     */
    public Ic2Client find(Ic2Client target) {
        // A null target, or one whose id appears nowhere, returns null. The target's id must be
        // non-null because equals is called on it.
        if (target != null) {
            for (Ic2Client client : this) {
                if (target.getId().equals(client.getId())) {
                    return client;
                }
            }
        }

        return null;
    }

    @Override
    int findIndex(Ic2Client target) {
        return target != null
                ? findIndexById(target.getId())
                : -1;
    }

    @Override
    int findIndexById(String tid) {
        if (tid != null) {
            for (int i = 0; i < size(); i++) {
                Ic2Client p = get(i);
                if (p.getId().equals(tid))
                    return i;
            }
        }

        return -1;
    }

    @Override
    int findIndexById(int tid) {
        // Clients are keyed by string id, so an int lookup never matches.
        return -1;
    }

    @Override
    public void sort(int sortBy) {
        Comparator<Ic2Client> comparator;
        switch (sortBy) {
            case SORT_BY_NAME:
                comparator = new Ic2Client.NameComparator();
                break;
            case SORT_BY_NAME_REVERSED:
                comparator = new Ic2Client.NameComparatorReversed();
                break;
            case SORT_BY_IP:
                comparator = new Ic2Client.IpComparator();
                break;
            case SORT_BY_IP_REVERSED:
                comparator = new Ic2Client.IpComparatorReversed();
                break;
            case SORT_BY_USAGE_DESC:
                comparator = new Ic2Client.NetworkUsageComparatorDesc();
                break;
            case SORT_BY_USAGE_ASC:
                comparator = new Ic2Client.NetworkUsageComparatorAsc();
                break;
            default:
                // SORT_BY_UNSORTED and any unknown code return here, before lastSortByType is
                // updated.
                return;
        }
        Collections.sort(this, comparator);
        lastSortByType = sortBy;
    }

    @Override
    Ic2ObjectArrayList<Ic2Client> copy() {
        Ic2ClientList list = new Ic2ClientList();
        list.addAll(Ic2ClientList.this);
        return list;
    }

    /**
     * Filter out clients with or without networking
     *
     * @param busy if true, removes all the clients with networking; otherwise removes those without
     */
    public void removeByUsage(boolean busy) {
        // Iterating over a clone lets remove run on this list without disturbing the loop. remove
        // drops the first element that Ic2Client.equals matches, and getNetworkKbps reports 0 for
        // unknown speeds, so such clients count as idle.
        for (Ic2Client client : (Ic2ClientList) this.clone()) {
            if (busy == (client.getNetworkKbps() > 0))
                remove(client);
        }
    }
}
