package com.dralenia.android.incontrol.component;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Base list whose subclasses define item identity (findIndex) and ordering (sort). lastSortByType
 * records the last order applied.
 */
public abstract class Ic2ObjectArrayList<T> extends ArrayList<T> {

    int lastSortByType = Ic2GroupList.SORT_BY_UNSORTED;

    Ic2ObjectArrayList() { }

    Ic2ObjectArrayList(T[] array) {
        Collections.addAll(this, array);
    }

    /**
     * Negative ids short-circuit to false without searching.
     */
    public boolean contains(int id) {
        return id >= 0 && findIndexById(id) >= 0;
    }

    public boolean contains(String id) {
        return findIndexById(id) >= 0;
    }

    /**
     * Adopts the source's sort type along with its items, so later diffs compare lists in the same
     * order.
     */
    public void set(Ic2ObjectArrayList<T> newList) {
        clear();
        addAll(newList);
        lastSortByType = newList.lastSortByType;
    }

    abstract Ic2ObjectArrayList<T> copy();

    abstract int findIndex(T t);

    abstract int findIndexById(String id);

    abstract int findIndexById(int id);

    public T findById(int id) {
        int index = findIndexById(id);
        return index >= 0 ? get(index) : null;
    }

    /**
     * Merges list into this one. An equal item already present is kept in place. A differing item
     * with the same identity is removed and appended at the end, so a sort must follow.
     */
    private void addOrUpdate(ArrayList<T> list) {
        for (T item : list) {
            int index = findIndex(item);
            if (index >= 0) {
                T valueInList = get(index);
                if (valueInList.equals(item)) {
                    continue;
                }
                remove(valueInList);
            }
            add(item);
        }
    }

    public abstract void sort(int sortType);

    /**
     * Builds adapter notifications that turn newList, the list shown now, into this list. Recipe
     * fields are position, count and type. Example: shown [A,B], this [B,C] by name gives union
     * [A,B,C], which yields remove(0,1) and then insert(1,1).
     */
    public ArrayList<RecyclerNotifyRecipe> createRecyclerRecipes(Ic2ObjectArrayList<T> newList) {
        ArrayList<RecyclerNotifyRecipe> recipes = new ArrayList<>();

        // Recipe types: 0 = item(s) removed, 1 = item(s) inserted, 2 = item changed, 3 = range cleared, 4 = full rebuild
        do {
            // && binds tighter than ||. A null or empty shown list falls through to inserting
            // every item of this list.
            if (newList == null || newList.size() == 0 && size() >= 1) {
                break;
            }

            // When this list is empty, one range clear covers the whole shown list.
            if (newList.size() >= 1 && size() == 0) {
                recipes.add(new RecyclerNotifyRecipe(0, newList.size(), 3));
                break;
            }

            // Positions under different orders are not comparable, so a full rebuild is requested.
            if (lastSortByType != newList.lastSortByType) {
                recipes.add(new RecyclerNotifyRecipe(0, 0, 4));
                break;
            }

            // Union of both lists in the current order. Working on a copy leaves newList
            // unchanged.
            Ic2ObjectArrayList<T> newListTmp = newList.copy();
            newListTmp.addOrUpdate(this);
            newListTmp.sort(lastSortByType);

            int newListIdx = 0;
            int existingListIdx = 0;
            for (T item : newListTmp) {
                int newListItemIdx = newList.findIndex(item);
                // Only in this list: inserted at the running position. existingListIdx advances
                // for every item that this list holds.
                if (newListItemIdx < 0) {
                    recipes.add(new RecyclerNotifyRecipe(existingListIdx, 1, 1));
                    existingListIdx++;
                    continue;
                }

                int existingListItemIdx = findIndex(item);
                if (existingListItemIdx < 0) {
                    recipes.add(new RecyclerNotifyRecipe(existingListIdx, 1, 0));
                } else {
                    T newListItem = newList.get(newListItemIdx);
                    T existingListItem = get(existingListItemIdx);
                    // Reported as changed if its position moved or its content differs by equals.
                    if (newListIdx != newListItemIdx || !existingListItem.equals(newListItem)) {
                        recipes.add(new RecyclerNotifyRecipe(existingListIdx, 1, 2));
                    }
                    existingListIdx++;
                }
                newListIdx++;
            }
            return recipes;
        } while (false);

        recipes.add(new RecyclerNotifyRecipe(0, this.size(), 1));
        return recipes;
    }
}
