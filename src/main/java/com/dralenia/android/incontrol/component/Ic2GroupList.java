/*
 * A list of groups that identifies each entry by its int id, which the base list's diffing in
 * createRecyclerRecipes relies on. It sorts by name, ascending or descending, and records which
 * sort it used.
 */
package com.dralenia.android.incontrol.component;

import java.util.Collections;
import java.util.Comparator;

public class Ic2GroupList extends Ic2ObjectArrayList<Ic2Group> {
    public static final int SORT_BY_UNSORTED = 0;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_NAME_REVERSED = 2;

    public Ic2GroupList(Ic2Group[] array) {
        super(array);
    }

    public Ic2GroupList() {
        super();
    }

    @Override
    Ic2ObjectArrayList<Ic2Group> copy() {
        Ic2GroupList newList = new Ic2GroupList();
        // The copy holds the same group objects, so adding to or removing from the copy leaves
        // this list untouched.
        newList.addAll(this);
        return newList;
    }

    @Override
    int findIndex(Ic2Group group) {
        // Matching by id means a changed group with the same id is found at its old position.
        return group != null ? findIndexById(group.getId()) : -1;
    }

    @Override
    int findIndexById(String s) {
        // Groups have no string ids, so contains(String) is always false here.
        return -1;
    }

    @Override
    public int findIndexById(int id) {
        // Negative ids never match.
        if (id >= 0) {
            for (int i = 0; i < size(); i++) {
                if (get(i).getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void sort(int sortType) {
        Comparator<Ic2Group> comparator;

        switch (sortType) {
            case SORT_BY_NAME:
                comparator = new Ic2Group.NameComparator();
                break;
            case SORT_BY_NAME_REVERSED:
                comparator = new Ic2Group.NameComparatorReversed();
                break;
            default:
                // For unsorted or unknown types, the order and lastSortByType stay unchanged.
                return;
        }
        Collections.sort(this, comparator);
        // createRecyclerRecipes compares this value with the shown list's value to decide on a
        // full refresh.
        lastSortByType = sortType;
    }
}
