/*
 * Holds a listing of devices and adds lookup by device id, in-place sorting by a mode constant,
 * and removal of offline devices. sort picks one of Ic2Device's nested comparators. It records the
 * mode in the inherited lastSortByType only when a comparator was chosen.
 */
package com.dralenia.android.incontrol.component;

import java.util.Collections;
import java.util.Comparator;

public class Ic2DeviceList extends Ic2ObjectArrayList<Ic2Device> {

    public static final int SORT_BY_UNSORTED = 0;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_NAME_REVERSED = 2;
    public static final int SORT_BY_UPTIME_DESC = 3;
    public static final int SORT_BY_UPTIME_ASC = 4;

    public Ic2DeviceList() {
         super();
    }

    public Ic2DeviceList(Ic2Device[] devices) {
        super(devices);
    }

    /**
     * Looks up by id only, so a device whose other fields changed still finds its old slot; a null
     * device gives -1.
     */
    int findIndex(Ic2Device device) {
        return device != null ? findIndexById(device.getId()) : -1;
    }

    /**
     * Scans from the start and returns the first position whose id matches, or -1 when none does.
     */
    int findIndexById(int id) {
        for (int i = 0; i < size(); i ++) {
            if (get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public void sort(int mode) {
        Comparator<Ic2Device> comparator = null;
        // getUptime() is the time the device came up, so a longer uptime means a smaller value
        switch (mode) {
            case SORT_BY_NAME:
                comparator = new Ic2Device.NameComparator();
                break;
            case SORT_BY_NAME_REVERSED:
                comparator = new Ic2Device.NameComparatorReversed();
                break;
            case SORT_BY_UPTIME_ASC:
                comparator = new Ic2Device.UptimeComparatorDesc();
                break;
            case SORT_BY_UPTIME_DESC:
                comparator = new Ic2Device.UptimeComparatorAsc();
                break;
            default:
                break;
        }
        // SORT_BY_UNSORTED and unknown modes leave both the order and lastSortByType unchanged.
        if (comparator != null) {
            Collections.sort(this, comparator);
            lastSortByType = mode;
        }
    }

    /**
     * The new list holds the same device objects, not copies of them.
     */
    Ic2ObjectArrayList<Ic2Device> copy() {
        Ic2DeviceList list = new Ic2DeviceList();
        list.addAll(this);
        return list;
    }

    public void removeAllOffline() {
        // Iterates a clone so that removing from this list does not disturb the loop; remove uses
        // Ic2Device.equals and drops the first equal entry.
        Ic2DeviceList list = (Ic2DeviceList) clone();
        for (Ic2Device device : list) {
            if (!device.isOnline()) {
                remove(device);
            }
        }
    }

    int findIndexById(String snOrId) {
        return -1;
    }
}
